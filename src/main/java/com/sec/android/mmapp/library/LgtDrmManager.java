/*
 * Uses the native DRM interface to decide whether a protected .odf file may be played, and obtains
 * rights over the network when needed. The constructor loads and initialises the library, and
 * release destroys it; no calls may follow release. isValid reads the content id and device info,
 * then branches on the library's error code: it checks the expiry date, clears stored rights or
 * restarts the library. It then calls registerCRO and registerPRO, which post through
 * LgtDrmConnect and receive the reply through handleRoap. Failures set mPopupType, which
 * getInvalidDrmPopupInfo maps to popup details.
 */
package com.sec.android.mmapp.library;

import DigiCAP.LGT.DRM.DRMInterface;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;

class LgtDrmManager
{
	private static final String CLASSNAME = LgtDrmManager.class.getSimpleName();

	/**
	 * isValid creates this directory if it is missing and fails if the directory cannot be made.
	 */
	public static final String LGT_DRM_SAVE_PATH = Environment.getExternalStorageDirectory().getPath() + "/Music/DRM";

	public static final int LGT_DRM_ERROR_CODE_OK = 0;
	public static final int LGT_DRM_ERROR_CODE_FAIL_INIT = 0x00070001;

	private Context mContext;
	/**
	 * Reason from the last failed registration or date check, read by getInvalidDrmPopupInfo;
	 * registerCRO resets it to 0 at its start.
	 */
	private int mPopupType = 0;

	private DRMInterface mDRMInterface;

	/**
	 * The init result is only logged on success; the object is built either way.
	 */
	LgtDrmManager(Context context)
	{
		mContext = context;

		mDRMInterface = new DRMInterface();
		mDRMInterface.loadLibrary();

		int res = mDRMInterface.LDRMInitDRMLib();

		if(res == LGT_DRM_ERROR_CODE_OK) {
			iLog.d(CLASSNAME, "LGT DRM LIB Init Success!!!!");
		}
	}

	/**
	 * mDRMInterface is null afterwards, so any later method call on this object throws
	 * NullPointerException.
	 */
	void release()
	{
		mDRMInterface.LDRMDestroyDRMLib();
		mDRMInterface = null;
		mContext = null;
	}

	/**
	 * Checks only the extension, ignoring case; the file is not opened.
	 */
	boolean isDrm(String filePath) {
		return filePath != null && filePath.toLowerCase().endsWith(".odf");
	}

	/**
	 * Called back from LgtDrmConnect.post with the unescaped ROAP reply; 0 means the library
	 * accepted it.
	 */
	int handleRoap(String responseString)
	{
		return mDRMInterface.LDRMHandleROAP(responseString);
	}

	/**
	 * 31 maps to 6, 32 to 7, 33 to 2, and anything else, including 0, to 5.
	 */
	DrmManager.PopupInfo getInvalidDrmPopupInfo() {
		DrmManager.PopupInfo info = new DrmManager.PopupInfo();
		info.type = mPopupType;
		switch (info.type) {
			case 31:
				info.text1 = 6;
				break;
			case 32:
				info.text1 = 7;
				break;
			case 33:
				info.text1 = 2;
				break;
			default:
				info.text1 = 5;
				break;
		}
		return info;
	}

	/**
	 * Returns true only when, after any re-registration, the file's expiry date is later than now.
	 * A content-id failure returns false at once, and the save directory must exist. Most branches
	 * register a content RO, then a parent RO, then confirm device info, each step
	 * short-circuiting the rest, and finally recheck the date.
	 */
	boolean isValid(String filePath)
	{
		boolean result = false;
		StringBuffer contentID = new StringBuffer();
		StringBuffer RONI = new StringBuffer();

		int ret = mDRMInterface.LDRMGetContentID(filePath, contentID);

		if (ret != 0)
		{
			return false;
		}

		File drmDirectory = new File(LGT_DRM_SAVE_PATH);
		if (!drmDirectory.exists())
		{
			if (!drmDirectory.mkdirs())
			{
				iLog.d(CLASSNAME, "Can't make directory");
				return false;
			}
		}

		int errorCode = mDRMInterface.LDRMGetDeviceInfo(RONI, contentID.toString());

		iLog.d(CLASSNAME, "LGT DRM! error code : " + errorCode + " MSG : " + RONI);

		if (errorCode == 0)
		{
			StringBuffer expireDate = new StringBuffer();
			int error = mDRMInterface.LDRMGetExpireDate(filePath, expireDate);

			// A still-valid date returns true without network use. An expired date first clears
			// the rights storage so that newly registered rights replace the stored ones.
			if (error == 0)
			{
				iLog.d(CLASSNAME, "Expire Date : " + expireDate);
				if (checkValidDate(filePath))
				{
					result = true;
				}
				else
				{
					// expired: drop the stored rights objects and register them again
					mDRMInterface.LDRMCleanupROStorage();
					if (registerCRO(RONI.toString(), contentID.toString()) && registerPRO(RONI.toString(), contentID.toString()) && getDeviceInfo(filePath))
					{
						result = checkValidDate(filePath);
					}
				}
			}
			else
			{
				// No readable expiry date: both rights objects are registered and the date is
				// checked again.
				if (registerCRO(RONI.toString(), contentID.toString()) && registerPRO(RONI.toString(), contentID.toString()) && getDeviceInfo(filePath))
				{
					result = checkValidDate(filePath);
				}
			}
		}
		else if (errorCode == -589975) //0x00090097
		{
			iLog.e("LGT", "0x00090097 : " + RONI);
			// The content RO alone may be enough. The parent RO is requested only if device info
			// still fails, using the fields of the new device-info reply.
			if (registerCRO(RONI.toString(), contentID.toString()))
			{
				StringBuffer RONI2 = new StringBuffer();
				int ret2 = mDRMInterface.LDRMGetDeviceInfo(RONI2, contentID.toString());
				if (ret2 == 0)
				{
					result = checkValidDate(filePath);
				}
				else
				{
					if (registerPRO(RONI2.toString(), contentID.toString()) && getDeviceInfo(filePath))
					{
						result = checkValidDate(filePath);
					}
				}
			}
		}
		else if (errorCode == -589976) //0x00090098
		{
			iLog.e("LGT", "0x00090098 : " + RONI);
			// Stored rights are cleared before registering again, as in the expired case.
			mDRMInterface.LDRMCleanupROStorage();
			if (registerCRO(RONI.toString(), contentID.toString()) && registerPRO(RONI.toString(), contentID.toString()) && getDeviceInfo(filePath))
			{
				result = checkValidDate(filePath);
			}
		}
		else if (errorCode == -458896) //0xFFF8FFF0;
		{
			// These two codes end validation without any registration attempt.
			iLog.e("LGT", "-458896");
			result = false;
		}
		else if (errorCode == -1376304) //0xFEBE0010
		{
			iLog.e("LGT", "-1376304");
			result = false;
		}
		else
		{
			iLog.e("LGT", "Else");

			// Any other code restarts the native library before both rights objects are
			// registered.
			mDRMInterface.LDRMDestroyDRMLib();
			mDRMInterface.LDRMInitDRMLib();

			if (registerCRO(RONI.toString(), contentID.toString()) &&
					registerPRO(RONI.toString(), contentID.toString()) &&
					getDeviceInfo(filePath))
			{
				result = checkValidDate(filePath);
			}
		}

		return result;
	}

	/**
	 * Splits the device-info reply on '|' into the fields post expects. StringTokenizer skips
	 * empty tokens, so "a||c" gives [a, c]. Failures set mPopupType: 31 for airplane mode or
	 * roaming, 33 for an unregistered user and 32 otherwise.
	 */
	private boolean registerCRO(String RONI, String ContID)
	{
		mPopupType = 0;

		StringTokenizer strToken = new StringTokenizer(RONI, "|");
		ArrayList<String> msgArry = new ArrayList<String>();

		while (strToken.hasMoreElements())
		{
			msgArry.add(strToken.nextElement().toString());
		}

		LgtDrmConnect connect = new LgtDrmConnect(mContext);

		boolean result = false;
		int ro_result = connect.post(LgtDrmManager.this, LgtDrmConnect.CONTENT_RO, msgArry, ContID);
		if (ro_result == LgtDrmConnect.RO_REGISTERED)
		{
			result = true;
		}
		else if (ro_result == LgtDrmConnect.RO_AIRPLANE)
		{
			mPopupType = 31;
			iLog.d("LGT", "AIRPLANE MODE");
			result = false;
		}
		else if (ro_result == LgtDrmConnect.RO_NOT_REGISTERED_USER)
		{
			mPopupType = 33;
			result = false;
		}
		else
		{
			mPopupType = 32;
			iLog.d("LGT", "REGISTER FAIL");
			result = false;
		}

		return result;
	}

	/**
	 * Same as registerCRO for a parent RO, but it does not reset mPopupType and has no
	 * unregistered-user case, so server code 1124 also gives 32.
	 */
	private boolean registerPRO(String RONI, String ContID)
	{
		iLog.d("LGT", "registerPRO : " + RONI);

		StringTokenizer strToken = new StringTokenizer(RONI, "|");
		ArrayList<String> msgArry = new ArrayList<String>();

		while (strToken.hasMoreElements())
		{
			msgArry.add(strToken.nextElement().toString());
		}

		LgtDrmConnect connect = new LgtDrmConnect(mContext);

		boolean result = false;

		int ro_result = connect.post(LgtDrmManager.this, LgtDrmConnect.PARENT_RO, msgArry, ContID);
		if (ro_result == LgtDrmConnect.RO_REGISTERED)
		{
			result = true;
		}
		else if (ro_result == LgtDrmConnect.RO_AIRPLANE)
		{
			mPopupType = 31;
			iLog.d("LGT", "AIRPLANE MODE");
			result = false;
		}
		else
		{
			mPopupType = 32;
			iLog.d("LGT", "REGISTER FAIL");
			result = false;
		}

		return result;
	}


	/**
	 * Returns true only if the current time is strictly before the parsed expiry. A parse failure
	 * returns false, and a library error also sets mPopupType to 33.
	 */
	private boolean checkValidDate(String filePath)
	{
		boolean result = false;

		StringBuffer expireDate1 = new StringBuffer();
		int expireError = mDRMInterface.LDRMGetExpireDate(filePath, expireDate1);

		iLog.d("LGT", " checkValidDate() ExpireDate : " + expireDate1 + " error : " + expireError);

		if (expireError == 0)
		{
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

			// The zone is one millisecond ahead of UTC, and its ID is only a label. So
			// 2030-01-01T00:00:00Z is read as one millisecond before midnight UTC.
			int index = 1; // raw offset in milliseconds
			String zoneName = "Europe/London";
			Date date1 = new Date();

			SimpleTimeZone tz = new SimpleTimeZone(index, zoneName);
			sdf2.setTimeZone(tz);

			date1.setTime(System.currentTimeMillis()); // data1 to current date

			iLog.d("LGT", "CurrentDate : " + date1);

			Date ed = null;
			try
			{
				ed = sdf2.parse(expireDate1.toString());

				result = (date1.compareTo(ed) < 0);
			}
			catch (ParseException e1)
			{
				e1.printStackTrace();
			}

		}
		else
		{
			mPopupType = 33;
		}

		return result;
	}

	// when device is not registered, return false
	public boolean getDeviceInfo(String filePath)
	{
		iLog.d("LGT", "getDeviceInfo: " + filePath);

		StringBuffer contentID = new StringBuffer();
		StringBuffer RONI = new StringBuffer();

		int ret = mDRMInterface.LDRMGetContentID(filePath, contentID);
		int errorCode = mDRMInterface.LDRMGetDeviceInfo(RONI, contentID.toString());

		if (ret != 0 || errorCode != 0)
		{
			iLog.d("LGT", "Dev Info err : " + errorCode);
			return false;
		}

		return true;
	}

	/**
	 * Returns the expiry as a locale-formatted date, "unlimited" for the sentinel value, or the
	 * raw string if parsing fails. It returns null whenever the library call reported an error,
	 * whatever the parse result.
	 */
	String getExpireDate(String filePath)
	{
		iLog.d("LGT", "getExpireDate: " + filePath);

		StringBuffer expireDate1 = new StringBuffer();

		int expireError = mDRMInterface.LDRMGetExpireDate(filePath, expireDate1);
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

		int ind = 1; // raw offset in milliseconds
		String zoneName1 = "Europe/London";
		SimpleTimeZone st = new SimpleTimeZone(ind, zoneName1);

		sdf1.setTimeZone(st);

		String dateString = null;

		try
		{
			Date ed = sdf1.parse(expireDate1.toString());
			// The default lenient parser rolls the sentinel's out-of-range fields into a real
			// date. An expiry string equal to the sentinel rolls to the same instant, so the
			// comparison matches it.
			if (ed.compareTo(sdf1.parse("9999-99-99T99:99:99Z")) == 0)
			{
				dateString = "unlimited";
			}
			else
			{
				dateString = ed.toLocaleString();
			}

		}
		catch (ParseException ee)
		{
			ee.printStackTrace();
			dateString = expireDate1.toString();
		}

		if (expireError != 0)
		{
			dateString = null;
		}

		return dateString;
	}
}
