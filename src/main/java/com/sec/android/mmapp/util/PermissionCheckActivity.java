/*
 * Holds an intent back until required permissions are granted, then replays it.
 * startPermissionActivity checks the permissions and, if any are missing, launches this activity
 * with the original intent, both permission lists and the sender kind stored as extras. onCreate
 * reads these extras before super.onCreate, so getRequiredPermissions and getDesiredPermissions
 * already return them when the base class runs. The base reports back through
 * onRequestRequiredPermissionGranted, which resends the saved intent as an activity start or a
 * broadcast, finishes on denial, or shows the manage-permissions dialog.
 */
package com.sec.android.mmapp.util;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sec.android.mmapp.SoundPickerTabActivity;

public class PermissionCheckActivity extends SoundPickerTabActivity {

    private static final String TAG = "Permission";

    /**
     * Extra keys shared by startPermissionActivity, which writes them, and onCreate, which reads
     * them. The intent-type extra holds an IntentType value.
     */
    private static final String PREVIOUS_RECEIVED_INTENT = "extra_previous_received_intent";
    private static final String REQUIRED_PERMISSIONS = "extra_required_permissions";
    private static final String DESIRED_PERMISSIONS = "extra_desired_permissions";
    private static final String PREVIOS_INTENT_TYPE = "extra_previous_intent_type";

    private Intent mPreviousIntent;
    private String[] mRequiredPermissions;
    private String[] mDesiredPermissions;
    private int mPreviousIntentMode;
    /**
     * Set to true by the Context overload of startPermissionActivity.
     */
    public static boolean mfinishManagePermissionDialog = false;

    /**
     * Tells onRequestRequiredPermissionGranted how to resend mPreviousIntent: ACTIVITY means
     * startActivity, and RECEIVER means sendBroadcast.
     */
    private class IntentType {
        public static final int ACTIVITY = 1;
        public static final int RECEIVER = 2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // getExtras() must be non-null. Both startPermissionActivity overloads always put extras,
        // and a missing type extra falls back to ACTIVITY.
        mPreviousIntent = (Intent) intent.getExtras().get(PREVIOUS_RECEIVED_INTENT);

        mRequiredPermissions = intent.getStringArrayExtra(REQUIRED_PERMISSIONS);
        mDesiredPermissions = intent.getStringArrayExtra(DESIRED_PERMISSIONS);
        mPreviousIntentMode = intent.getIntExtra(PREVIOS_INTENT_TYPE, IntentType.ACTIVITY);

        super.onCreate(savedInstanceState);
    }

    /**
     * Returns true only when it launched this activity, which tells the caller to stop. An empty
     * required array returns false without any check. The caller's own intent is saved so it can
     * be started again after the grant.
     */
    public static boolean startPermissionActivity(Activity activity, String[] requiredPermissions, String[] desiredPermissions) {
        if (requiredPermissions.length > 0 && !hasPermissions(activity, requiredPermissions)) {
            Intent intent = new Intent(activity, PermissionCheckActivity.class);
            intent.putExtra(PREVIOUS_RECEIVED_INTENT, activity.getIntent());
            intent.putExtra(REQUIRED_PERMISSIONS, requiredPermissions);
            intent.putExtra(DESIRED_PERMISSIONS, desiredPermissions);
            intent.putExtra(PREVIOS_INTENT_TYPE, IntentType.ACTIVITY);
            activity.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Overload for callers without an activity, whose intent is replayed with sendBroadcast.
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity Context.
     */
    public static boolean startPermissionActivity(Context context, String[] requiredPermissions, String[] desiredPermissions, Intent previousIntent) {
        if (requiredPermissions.length > 0 && !hasPermissions(context, requiredPermissions)) {
            mfinishManagePermissionDialog = true;
            Intent intent = new Intent(context, PermissionCheckActivity.class);
            intent.putExtra(PREVIOUS_RECEIVED_INTENT, previousIntent);
            intent.putExtra(REQUIRED_PERMISSIONS, requiredPermissions);
            intent.putExtra(DESIRED_PERMISSIONS, desiredPermissions);
            intent.putExtra(PREVIOS_INTENT_TYPE, IntentType.RECEIVER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    protected String[] getRequiredPermissions() {
        return mRequiredPermissions;
    }

    @Override
    protected String[] getDesiredPermissions() {
        return mDesiredPermissions;
    }

    @Override
    protected void onRequestRequiredPermissionGranted(int result, String[] permissions) {
        FragmentManager fm;
        Log.d(TAG, "onRequestRequiredPermissionGranted mPreviousIntentMode[" + mPreviousIntentMode + "], result - " + result);
        switch (result) {
        case PERMISSION_GRANTED:
            // finish() only schedules the close, so the resend below still runs from this
            // activity.
            finish();
            try {
                switch (mPreviousIntentMode) {
                    case IntentType.RECEIVER:
                        sendBroadcast(mPreviousIntent);
                        break;
                    // ACTIVITY and any unrecognised mode start the saved intent as an activity. If
                    // no activity matches, the error is logged and this activity still finishes.
                    case IntentType.ACTIVITY:
                    default:
                        startActivity(mPreviousIntent);
                        break;
                }
            } catch (ActivityNotFoundException e) {
                Log.e(TAG,"onRequestRequiredPermissionGranted() - Activity Not found!!!");
            }
            break;
        case PERMISSION_DENIED:
            finish();
            break;
        // Any other result shows StartManagePermissionsDialog for the given permissions. The check
        // skips this when a DialogFragment with the same tag is already showing, so repeated
        // callbacks do not stack dialogs.
        default:
            fm = getFragmentManager();
            Fragment fg = fm.findFragmentByTag("permissions_dialog");
            if (!(fg instanceof DialogFragment) || !((DialogFragment) fg).getShowsDialog()) {
                StartManagePermissionsDialog.newInstance(permissions).show(fm, "permissions_dialog");
            }
            break;
        }
    }
}
