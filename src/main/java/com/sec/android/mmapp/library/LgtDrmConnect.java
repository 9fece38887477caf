/*
 * Requests a rights object for protected content from a fixed set of servers over HTTP and hands
 * the returned ROAP message back to LgtDrmManager. post refuses to run in airplane mode or while
 * roaming. It rebuilds a local number from the line-1 phone number, builds a form for either a
 * content or a parent request, and posts it to the URL chosen by getMusicONROURL. The reply is
 * scanned as text for an ErrorCode element and, on success, an HTML-escaped roResponse block;
 * getHtmlString unescapes that block before LgtDrmManager.handleRoap processes it. The outcome is
 * reported to the caller as one of the RO_* codes.
 */
package com.sec.android.mmapp.library;

import android.app.AlertDialog;
import android.content.Context;
import android.os.NetworkOnMainThreadException;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.URLUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

class LgtDrmConnect
{
	private String TAG = LgtDrmConnect.class.getSimpleName();

	private final static String PARAMETER_SEPARATOR = "&";
	private final static String NAME_VALUE_SEPARATOR = "=";
	private static final String CLASSNAME = LgtDrmConnect.class.getSimpleName();
	/**
	 * Result codes of post; only RO_REGISTERED means the DRM library accepted the returned rights
	 * object.
	 */
	public static final int RO_ERROR = -1;
	public static final int RO_REGISTERED = 0;
	public static final int RO_AIRPLANE = -2;
	public static final int RO_NOT_REGISTERED_USER = -3;

	static final String digits = "0123456789ABCDEF";

	/**
	 * Request kinds passed as roType to post; any other value posts a form with no fields.
	 */
	public static int CONTENT_RO = 0;
	public static int PARENT_RO = 1;

	/**
	 * Parallel lists: the same index selects the matching entry in getMusicONROURL and
	 * getMusicONWAPURL.
	 */
	private static String[] ROServerUrl = { "http://203.0.113.10:6708/musicon/ngb.NgbRo.web",
			"http://www.store.example/musicon/ngb.NgbRo.web",
			"http://203.0.113.20/musicon/ngb.NgbRo.web" };

	private static String[] WAPServerUrl = { "wapurl://203.0.113.10:6708/musicon/wap.WAPMain.web",
			"wapurl://wapstore.store.example/musicon/wap.WAPMain.web",
			"wapurl://203.0.113.20/musicon/wap.WAPMain.web" };

	/**
	 * Index into both server lists when the secure setting names none of the known hosts; 1
	 * selects the second entry.
	 */
	private static int sSelectServer = 1;

	private Context mContext;

	private boolean mIsActivity = false;
	private AlertDialog mDialog = null;

	/**
	 * Replaces the calling thread's StrictMode policy with one that only detects network access,
	 * so any earlier thread policy is dropped.
	 */
	public LgtDrmConnect(Context context)
	{
		mContext = context;

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectNetwork().build();
		StrictMode.setThreadPolicy(policy);
	}

	/**
	 * msgArry holds the '|'-separated fields from the DRM library: index 1 is sent as deviceID
	 * and, for PARENT_RO, index 2 as offerId. Returns RO_AIRPLANE before any network work, and
	 * RO_ERROR on short input, a missing number, an unrecognised reply or a caught exception.
	 * Server code 1124 gives RO_NOT_REGISTERED_USER, and RO_REGISTERED is returned only when
	 * handleRoap returns 0.
	 */
	public int post(LgtDrmManager drmManager, int roType, ArrayList<String> msgArry, String ContId)
	{
		if (checkAirplaneMode(mContext) || checkRoaming(mContext))
		{
			return RO_AIRPLANE;
		}

		if (msgArry.size() < 2)
		{
			return RO_ERROR;
		}

		iLog.d(TAG, "devId : " + msgArry.get(1) + " roType : " + roType + " ContId : " + ContId);

		int ro_result = RO_ERROR;

		HttpPost httppost = new HttpPost(getMusicONROURL(mContext));

		HttpParams httpParam = new BasicHttpParams();
		// Connect and read timeouts are both 10 seconds, which bounds how long each phase can
		// block the caller.
		HttpConnectionParams.setConnectionTimeout(httpParam, 10000);
		HttpConnectionParams.setSoTimeout(httpParam, 10000);

		HttpClient httpclient = new DefaultHttpClient(httpParam);

		TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNumber = telephonyManager.getLine1Number();
		String ctn;

		// The request cannot be built without a number, so a null from getLine1Number ends here.
		if (phoneNumber == null)
		{
			return RO_ERROR;
		}

		try
		{
			// Example: +821012345678 gives "0" + "10" + "0" + "12345678" = 010012345678, and
			// 01012345678 gives "010" + "0" + "12345678" = 010012345678.
			if (phoneNumber.substring(0, 3).equals("+82"))
			{
				ctn = "0" + phoneNumber.substring(3, 5) + "0" + phoneNumber.substring(5);
			}
			else
			// korea
			{
				ctn = phoneNumber.substring(0, 3) + "0" + phoneNumber.substring(3);
			}
		}
		catch (StringIndexOutOfBoundsException e)
		{
			// Numbers too short for the substring bounds end up here.
			return RO_ERROR;
		}

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		if (roType == CONTENT_RO)
		{
			params.add(new BasicNameValuePair("CMD", "CN_CONTENT_RO"));
			params.add(new BasicNameValuePair("phoneNumber", ctn));
			params.add(new BasicNameValuePair("dcid", ContId));
			params.add(new BasicNameValuePair("proxy", "false"));
			params.add(new BasicNameValuePair("deviceURI", ctn));
			params.add(new BasicNameValuePair("deviceID", msgArry.get(1)));
			params.add(new BasicNameValuePair("isRegistered", "Y"));

			iLog.d(TAG, String.format("LGT param : CN_CONTENT_RO, ctn : %s, dcid : %s, deviceURI : %s, DeviceID : %s", ctn, ContId, ctn, msgArry.get(1)));
		}
		else if (roType == PARENT_RO)
		{
			// A default offer id is appended when index 2 is missing, so the caller's list is
			// changed.
			if (msgArry.size() < 3)
			{
				msgArry.add("LGT_DRM_OFFER_000002");
			}

			params.add(new BasicNameValuePair("CMD", "CN_PARENT_RO"));
			params.add(new BasicNameValuePair("phoneNumber", ctn));
			params.add(new BasicNameValuePair("dcid", ContId));
			params.add(new BasicNameValuePair("proxy", "false"));
			params.add(new BasicNameValuePair("deviceURI", ctn));
			params.add(new BasicNameValuePair("deviceID", msgArry.get(1)));
			params.add(new BasicNameValuePair("offerId", msgArry.get(2)));
			params.add(new BasicNameValuePair("isRegistered", "Y"));
		}

		UrlEncodedFormEntity ent;

		try
		{
			// The fields are form-encoded using the entity's default ISO-8859-1 charset.
			ent = new UrlEncodedFormEntity(params);
			httppost.setEntity(ent);

			HttpResponse responsePOST = httpclient.execute(httppost);
			HttpEntity entity = responsePOST.getEntity();

			if (entity != null)
			{
				String response = EntityUtils.toString(entity);
				// The reply is not parsed as XML; the first ErrorCode element is found by string
				// search. For <ErrorCode>0000</ErrorCode>, start moves past the 11-character open
				// tag and the substring is 0000.
				int start = response.indexOf("<ErrorCode>");
				int end = response.indexOf("</ErrorCode>");

				if (start < 0 || end < 0)
				{
					return RO_ERROR;
				}
				start += "<ErrorCode>".length();

				String ErrorCode_ro = response.substring(start, end);
				iLog.d(TAG, "ErrorCode : " + ErrorCode_ro);
				if ("0000".equals(ErrorCode_ro))
				{
					// The rights object arrives HTML-escaped. The block runs from the opening
					// roResponse tag to the end of its closing tag, so end moves past that
					// 24-character closing tag.
					start = response.indexOf("&lt;roap:roResponse ");
					end = response.indexOf("&lt;/roap:roResponse&gt;");

					if (start < 0 || end < 0)
					{
						return RO_ERROR;
					}
					end += "&lt;/roap:roResponse&gt;".length();

					String token = response.substring(start, end);
					token = getHtmlString(token);

					// Any nonzero result from the library leaves ro_result at RO_ERROR.
					int lgt_ret = drmManager.handleRoap(token);

					if (lgt_ret == 0)
					{
						ro_result = RO_REGISTERED;
					}
				}
				else
				{
					// Codes other than 0000 and 1124 fall through to RO_ERROR.
					if ("1124".equals(ErrorCode_ro))
					{
						return RO_NOT_REGISTERED_USER;
					}
				}
			}

		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (NetworkOnMainThreadException onMain)
		{
			onMain.printStackTrace();
		}
		finally
		{
			// Runs after the execute call on every path, including the returns inside the try, so
			// the client's connections are released.
			httpclient.getConnectionManager().shutdown();
		}

		if (mIsActivity && mDialog != null)
		{
			mDialog.dismiss();
			mDialog = null;
		}

		return ro_result;
	}

	/**
	 * Replaces only &lt;, &gt;, &quot; and &nbsp;; other entities such as &amp; stay as they are.
	 * replaceAll treats each pattern as a regex, but none contains special characters, so each
	 * matches literally.
	 */
	private String getHtmlString(String devId)
	{
		String htmlDev = new String(devId);

		if (htmlDev.contains("&lt;"))
		{
			String repVal = "<";
			htmlDev = htmlDev.replaceAll("&lt;", repVal);
		}

		if (htmlDev.contains("&gt;"))
		{
			String repVal = ">";
			htmlDev = htmlDev.replaceAll("&gt;", repVal);
		}

		if (htmlDev.contains("&quot;"))
		{
			String repVal = "\"";
			htmlDev = htmlDev.replaceAll("&quot;", repVal);
		}

		// Html space character
		if (htmlDev.contains("&nbsp;"))
		{
			String repVal = " ";
			htmlDev = htmlDev.replaceAll("&nbsp;", repVal);
		}

		return htmlDev;
	}

	/**
	 * Any exception from the telephony query is logged and treated as not roaming.
	 */
	public static boolean checkRoaming(Context context)
	{
		boolean roamingArea = false;
		TelephonyManager mPhone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		try
		{
			roamingArea = mPhone.isNetworkRoaming();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return roamingArea;
	}

	/**
	 * A missing setting or a read failure leaves the state 0, which counts as not in airplane
	 * mode; only the value 1 counts as on.
	 */
	public static boolean checkAirplaneMode(Context context)
	{
		boolean isAirplaneMode = false;

		int airPlaneState = 0;

		try
		{
			airPlaneState = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (airPlaneState == 1)
		{
			isAirplaneMode = true;
		}

		return isAirplaneMode;
	}

	/**
	 * A value in the secure setting overrides sSelectServer: the first of the three known hosts
	 * found in it selects the matching ROServerUrl entry and is returned unchecked. Otherwise the
	 * sSelectServer entry is checked with URLUtil and java.net.URL, and entry 1 is used instead if
	 * either check rejects it.
	 */
	public static String getMusicONROURL(Context context)
	{
		String result = ROServerUrl[sSelectServer];

		final String LGT_MUSICON_SERVER_URL = "lgt_musicOn_serverUrl";
		String userDefineURL = Settings.Secure.getString(context.getContentResolver(), LGT_MUSICON_SERVER_URL);

		if (userDefineURL != null)
		{
			iLog.d(CLASSNAME, "UserURL : " + userDefineURL);
			if (userDefineURL.contains("http://203.0.113.10"))
			{
				result = ROServerUrl[0];
				return result;
			}
			else if (userDefineURL.contains("http://www.store.example"))
			{
				result = ROServerUrl[1];
				return result;
			}
			else if (userDefineURL.contains("http://203.0.113.20"))
			{
				result = ROServerUrl[2];
				return result;
			}
		}

		if (!URLUtil.isValidUrl(result))
		{
			result = ROServerUrl[1];
		}

		try
		{
			// The URL object is built only so that its constructor can throw on a malformed
			// string.
			URL newUrl = new URL(result);
		}
		catch(MalformedURLException e)
		{
			result = ROServerUrl[1];
			e.printStackTrace();
		}

		iLog.d(CLASSNAME, "MusicON url : " + result);

		return result;
	}

	/**
	 * Same selection as getMusicONROURL, but over WAPServerUrl and without the validity checks;
	 * these entries use a wapurl scheme.
	 */
	public static String getMusicONWAPURL(Context context)
	{
		String result = WAPServerUrl[sSelectServer];

		final String LGT_MUSICON_SERVER_URL = "lgt_musicOn_serverUrl";
		String userDefineURL = Settings.Secure.getString(context.getContentResolver(), LGT_MUSICON_SERVER_URL);

		if (userDefineURL != null)
		{
			iLog.d(CLASSNAME, "UserURL : " + userDefineURL);
			if (userDefineURL.contains("http://203.0.113.10"))
			{
				result = WAPServerUrl[0];
				return result;
			}
			else if (userDefineURL.contains("http://www.store.example"))
			{
				result = WAPServerUrl[1];
				return result;
			}
			else if (userDefineURL.contains("http://203.0.113.20"))
			{
				result = WAPServerUrl[2];
				return result;
			}
		}

		iLog.d(CLASSNAME, "MusicON url : " + result);

		return result;
	}

	/**
	 * Joins the pairs in list order as name=value separated by &. A null value becomes empty, so
	 * {a=1, b=null} gives a=1&b=.
	 */
	public static String format(final List<? extends NameValuePair> parameters)
	{
		final StringBuilder result = new StringBuilder();
		for (final NameValuePair parameter : parameters)
		{
			final String encodedName = encode(parameter.getName());
			final String value = parameter.getValue();
			final String encodedValue = value != null ? encode(value) : "";
			if (result.length() > 0)
			{
				result.append(PARAMETER_SEPARATOR);
			}
			result.append(encodedName);
			result.append(NAME_VALUE_SEPARATOR);
			result.append(encodedValue);
		}
		return result.toString();
	}

	/**
	 * URL-encodes with ISO-8859-1, then turns %3D back into =, so "a=b c" gives a=b+c. Returns
	 * null only if the charset is reported as unsupported.
	 */
	public static String encode(final String content)
	{
		String result = null;
		try
		{
			result = URLEncoder.encode(content, "ISO-8859-1").replace("%3D", "=");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return result;
	}

}
