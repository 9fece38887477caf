/*
 * Hosts a picker whose action bar has one tab per list type in TAB_LISTS; choosing a tab shows a
 * SoundPickerListFragment for that list, built anew unless the container already holds one tagged
 * for it. The activity owns the state its pages read and write, the play mode and a set of
 * selected track ids kept as strings, and saves both with the chosen tab index so they survive
 * recreation. Before any tabs are built, onCreate goes through the permission flow: a
 * PermissionCheckActivity subclass only requests what is missing and handles the answer in
 * onRequestPermissionsResult, while any other instance finishes when
 * PermissionCheckActivity.startPermissionActivity returns true. A freshly built all-tracks page
 * preselects the caller's existing ringtone once its list has loaded.
 */
package com.sec.android.mmapp;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;

import com.sec.android.mmapp.library.iLog;
import com.sec.android.mmapp.util.MusicListUtils;
import com.sec.android.mmapp.util.PermissionCheckActivity;
import com.sec.android.mmapp.util.PermissionCheckUtil;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Sound picker: action bar tabs of all tracks, albums, artists and folders, each a
 * SoundPickerListFragment page.
 */
public class SoundPickerTabActivity extends Activity implements ActionBar.TabListener {
    private static final String CLASSNAME = SoundPickerTabActivity.class.getSimpleName();

    /**
     * Tab order. The index saved under SAVED_TAB is a position in this array, so reordering it
     * changes which list a restored activity opens. Each value is also the tab's tag, and its
     * decimal string is the fragment tag.
     */
    private static final int[] TAB_LISTS = {
        MusicListUtils.ALL_TRACK, MusicListUtils.ALBUM_TAB, MusicListUtils.ARTIST_TAB, MusicListUtils.FOLDER_TAB
    };

    private static final int PERMISSION_REQUEST_CODE = 1;
    protected static final int PERMISSION_GRANTED = 1;
    protected static final int PERMISSION_DENIED = 2;
    private static final int PERMISSION_DENIED_FOR_GOOD = 3;

    private static final String SAVED_PLAY_MODE = "play_mode";
    private static final String SAVED_SELECTED_IDS = "selected_ids";
    private static final String SAVED_TAB = "selected_tab";

    /**
     * Replaced by the saved value when the activity is recreated.
     */
    private int mPlayMode = SoundPickerListFragment.NORMAL_PLAY_MODE;
    /**
     * Holds track ids as decimal strings. Because it is a set, selecting the same id twice counts
     * once.
     */
    private final HashSet<String> mSelectedIds = new HashSet<String>();
    /**
     * True only on a fresh create, and only until the first onTabSelected uses it.
     */
    private boolean mIsFirstCreated;

    /**
     * True only when every listed permission is granted. An empty array gives true.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (!PermissionCheckUtil.hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the system details screen for this package, where permissions refused for good can
     * still be granted.
     */
    public static void launchApplicationDetailsSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    /**
     * Hooks for subclasses. Denial of a required permission closes the picker; desired permissions
     * are requested but never decide the result.
     */
    protected String[] getRequiredPermissions() {
        return new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
    }

    protected String[] getDesiredPermissions() {
        return new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A subclass only sends the request, and only on a fresh create; a recreated instance
        // relies on the request already made. It returns without building tabs, and the answer
        // arrives in onRequestPermissionsResult.
        if (this instanceof PermissionCheckActivity) {
            if (savedInstanceState == null) {
                requestMissingPermissions();
            }
            return;
        }
        // When this returns true the instance finishes at once and never builds its UI.
        if (PermissionCheckActivity.startPermissionActivity(this, getRequiredPermissions(), getDesiredPermissions())) {
            finish();
            return;
        }

        int selectedTab = 0;
        // Read before the bundle is restored; onTabSelected passes it to the first page and then
        // clears it.
        mIsFirstCreated = savedInstanceState == null;
        if (savedInstanceState != null) {
            mPlayMode = savedInstanceState.getInt(SAVED_PLAY_MODE, SoundPickerListFragment.NORMAL_PLAY_MODE);
            ArrayList<String> ids = savedInstanceState.getStringArrayList(SAVED_SELECTED_IDS);
            // getStringArrayList returns null when the key is absent, so a bundle without ids
            // leaves the set empty.
            if (ids != null) {
                mSelectedIds.addAll(ids);
            }
            selectedTab = savedInstanceState.getInt(SAVED_TAB, 0);
        }

        setContentView(R.layout.music_picker_action_tab_activity);

        ActionBar bar = getActionBar();
        // The first tab added to an empty bar becomes selected, so onTabSelected runs for tab 0
        // inside this loop, before the saved tab is selected below. If the saved tab is 0 the
        // second call only reselects it, which does nothing.
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        for (int list : TAB_LISTS) {
            bar.addTab(bar.newTab().setText(MusicListUtils.getTabName(list)).setTag(list).setTabListener(this));
        }
        bar.setSelectedNavigationItem(selectedTab);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVED_PLAY_MODE, mPlayMode);
        outState.putStringArrayList(SAVED_SELECTED_IDS, new ArrayList<String>(mSelectedIds));
        ActionBar bar = getActionBar();
        // The bar is in tab mode only when onCreate got past the permission checks. Otherwise no
        // tab is saved and a restore starts at tab 0.
        if (bar != null && bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
            outState.putInt(SAVED_TAB, bar.getSelectedNavigationIndex());
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        int list = (Integer) tab.getTag();
        String tag = Integer.toString(list);
        // Pops every back stack entry so the chosen tab shows its own top-level list.
        getFragmentManager().popBackStack(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment current = getFragmentManager().findFragmentById(R.id.music_picker_list_view);
        SoundPickerListFragment fg;
        // Reuses the fragment already in the container when its tag matches this tab, for example
        // one the fragment manager restored after recreation, so its state is kept.
        if (current instanceof SoundPickerListFragment && tag.equals(current.getTag())) {
            fg = (SoundPickerListFragment) current;
        } else {
            fg = SoundPickerListFragment.getNewInstance(list, null);
            // Only the all-tracks page preselects the caller's URI, and only when it is built
            // here.
            if (list == MusicListUtils.ALL_TRACK) {
                selectExistingUriOnLoad(fg);
            }
            // ft is the action bar's transaction and is not committed in this method.
            ft.replace(R.id.music_picker_list_view, fg, tag);
        }
        // a page retained across recreation is told too: only the activity's first page is first
        fg.setFirstCreated(mIsFirstCreated);
        mIsFirstCreated = false;
        // onTabUnselected clears this flag on the page that is leaving.
        fg.setFragmentSelected(true);
        iLog.d(CLASSNAME, "onTabSelected : " + tag);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // At this point the container still holds the outgoing tab's page; the incoming page is
        // only swapped in by onTabSelected's transaction.
        Fragment current = getFragmentManager().findFragmentById(R.id.music_picker_list_view);
        if (current instanceof SoundPickerListFragment) {
            ((SoundPickerListFragment) current).setFragmentSelected(false);
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    /**
     * Selects the track that the caller names as its current choice once the list has loaded.
     */
    private void selectExistingUriOnLoad(SoundPickerListFragment fg) {
        Uri existing = getIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);
        if (existing == null || getIntent().getBooleanExtra("isMultiple", false)
                || !existing.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
            return;
        }
        final long id;
        try {
            // A last segment that is not a number throws. The bare external table URI passes the
            // prefix check but ends up here and is ignored.
            id = ContentUris.parseId(existing);
        } catch (NumberFormatException e) {
            return;
        }
        fg.setOnLoadFinishListener(new SoundPickerListFragment.OnLoadFinishListener() {
            @Override
            public void onLoadFinished(SoundPickerListFragment f) {
                // Unregistered before selecting, so later loads of the same page do not select the
                // id again.
                f.setOnLoadFinishListener(null);
                f.setSelected(id);
            }
        });
    }

    public int getPlayMode() {
        return mPlayMode;
    }

    public void setPlayMode(int playMode) {
        mPlayMode = playMode;
    }

    /**
     * Ids are matched as strings; updateSelectedIDs stores String.valueOf(id), so callers must
     * pass that same decimal form.
     */
    public boolean isItemSelected(String id) {
        return mSelectedIds.contains(id);
    }

    /**
     * Adding an id already present, or removing one that is absent, leaves the set unchanged.
     */
    public void updateSelectedIDs(boolean selected, long id) {
        if (selected) {
            mSelectedIds.add(String.valueOf(id));
        } else {
            mSelectedIds.remove(String.valueOf(id));
        }
    }

    public int getSelectedItemsCount() {
        return mSelectedIds.size();
    }

    /**
     * Gathers required and then desired permissions that are not granted, without duplicates, and
     * asks for all of them in one request under PERMISSION_REQUEST_CODE.
     */
    private void requestMissingPermissions() {
        ArrayList<String> missing = new ArrayList<String>();
        for (String[] permissions : new String[][] { getRequiredPermissions(), getDesiredPermissions() }) {
            for (String permission : permissions) {
                if (!PermissionCheckUtil.hasPermission(this, permission) && !missing.contains(permission)) {
                    missing.add(permission);
                }
            }
        }
        requestPermissions(missing.toArray(new String[missing.size()]), PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are ignored.
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }
        // Starts as granted and looks only at required permissions, checking the live grant state
        // rather than grantResults.
        int result = PERMISSION_GRANTED;
        ArrayList<String> denied = new ArrayList<String>();
        for (String required : getRequiredPermissions()) {
            if (PermissionCheckUtil.hasPermission(this, required)) {
                continue;
            }
            denied.add(required);
            // Refused for good means the permission was asked for in an earlier round and no
            // rationale is shown any more. The else-if keeps 3 above 2: with two required
            // permissions, one refused for good and one plainly refused, the result is 3 in either
            // order.
            if (PermissionCheckUtil.isPermissionAlreadyRequested(this, required)
                    && !shouldShowRequestPermissionRationale(required)) {
                result = PERMISSION_DENIED_FOR_GOOD;
            } else if (result == PERMISSION_GRANTED) {
                result = PERMISSION_DENIED;
            }
        }
        // Recorded after the check above, so that check only sees earlier rounds; the first
        // refusal always gives PERMISSION_DENIED.
        for (String permission : permissions) {
            PermissionCheckUtil.setPermissionRequested(this, permission);
        }
        onRequestRequiredPermissionGranted(result, denied.toArray(new String[denied.size()]));
    }

    /**
     * @param result 1 when the required permissions are granted, 2 when denied, 3 when denied for
     *            good
     * @param permissions the required permissions that are still denied
     */
    protected void onRequestRequiredPermissionGranted(int result, String[] permissions) {
        // recreate runs onCreate again with a saved state.
        if (result == PERMISSION_GRANTED) {
            recreate();
        } else {
            finish();
        }
    }
}
