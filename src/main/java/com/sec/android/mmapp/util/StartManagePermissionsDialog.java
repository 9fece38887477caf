/*
 * Builds a dialog that lists the permissions an activity still needs and sends the user to the
 * app's system settings page. newInstance stores the permission names in the fragment arguments.
 * onCreateDialog builds an AlertDialog around an inflated layout, then initView reads those
 * arguments back and adds one row per permission through getPermissionItemView. Rows whose
 * permission can't be resolved are left out. Both buttons act on the hosting activity: Settings
 * finishes it only while the static flag in PermissionCheckActivity is set, and Cancel always
 * finishes it.
 */
package com.sec.android.mmapp.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sec.android.mmapp.R;
import com.sec.android.mmapp.SoundPickerTabActivity;

public class StartManagePermissionsDialog extends DialogFragment {

    public static final String TAG = "permissions_dialog";

    /**
     * Bundle key shared by newInstance and initView.
     */
    private static String REQUIRED_PERMISSIONS = "required_permissions";

    /**
     * Keeping the array in the arguments, not a field, lets it survive the fragment being
     * re-created. Making the dialog non-cancelable means the user can only leave it through one of
     * the two buttons.
     */
    public static StartManagePermissionsDialog newInstance(String[] requiredPermissions) {

        StartManagePermissionsDialog dialog = new StartManagePermissionsDialog();

        Bundle data = new Bundle();
        data.putStringArray(REQUIRED_PERMISSIONS, requiredPermissions);
        dialog.setArguments(data);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        View rootView = LayoutInflater.from(activity).inflate(R.layout.dialog_permission_manage_common, null);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(rootView)
                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The flag is cleared before finishing, so it only affects a
                                    // single press; while it is false, the activity stays open
                                    // behind the settings screen.
                                    SoundPickerTabActivity.launchApplicationDetailsSettings(activity);
                                    if (PermissionCheckActivity.mfinishManagePermissionDialog) {
                                        PermissionCheckActivity.mfinishManagePermissionDialog = false;
                                        activity.finish();
                                    }
                                }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel always finishes the host activity, since it can't continue
                            // without the permissions.
                            dialog.cancel();
                            activity.finish();
                        }
                }).create();

        initView(rootView, dialog);
        return dialog;
    }

    private void initView(View rootView, AlertDialog dialog) {
        Bundle args = getArguments();
        String[] requriedPermissions = args.getStringArray(REQUIRED_PERMISSIONS);

        TextView mainText = (TextView) rootView.findViewById(R.id.dialog_main_text);
        // The app's own label from its manifest is put into the explanatory sentence.
        mainText.setText(String.format(getString(R.string.request_permission_dialog_content),
            getString(getActivity().getApplicationInfo().labelRes)));

        LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.dialog_permission_manage);
        for (String permission : requriedPermissions) {
            // The dialog's context is used so that rows are inflated with the dialog's theme.
            View permissionItemView = getPermissionItemView(permission, dialog.getContext());
            if (permissionItemView != null) {
                ll.addView(permissionItemView);
            }
        }
    }

    /**
     * Suppresses lint's API-level check for setTint and Context.getColor below.
     */
    @SuppressLint("NewApi")
    private View getPermissionItemView(String permission, Context context) {
        // Because a parent is passed, inflate attaches the item to that new LinearLayout and
        // returns the LinearLayout itself, so the row added to the dialog is this wrapper.
        View permissionItemView = LayoutInflater.from(context).inflate(R.layout.list_item_dialog_permission_manage_common, new LinearLayout(context));
        TextView nameView = (TextView) permissionItemView.findViewById(R.id.permission_name);
        ImageView iconView = (ImageView) permissionItemView.findViewById(R.id.permission_icon);
        Drawable icon = null;

        String label;
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null)
                return null;

            PermissionInfo pi = pm.getPermissionInfo(permission, PackageManager.GET_PERMISSIONS);
            // The row shows the permission's group label and icon rather than those of the
            // individual permission, so permissions in the same group render alike.
            PermissionGroupInfo pgi = pm.getPermissionGroupInfo(pi.group, PackageManager.GET_PERMISSIONS);
            label = context.getResources().getString(pgi.labelRes);
            // A group with no icon resource leaves the icon null, which clears the image view.
            if (pgi.icon != 0) {
                icon = pgi.loadIcon(pm);
                icon.setTint(context.getColor(R.color.winset_dialog_permission_item_icon));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A name the package manager doesn't know yields no row; initView skips null results.
            return null;
        }

        nameView.setText(label);
        iconView.setImageDrawable(icon);

        return permissionItemView;
    }
}
