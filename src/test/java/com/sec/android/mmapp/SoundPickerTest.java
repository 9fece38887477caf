/*
 * Drives SoundPickerTabActivity on PickerTestBase's scan plus two files: p.wav under
 * Private/Me/Mine in external storage and d.dcf in AlbumB, giving tracks a, b, c, d, p. Tests
 * cover single and multiple picking with previews, result intents, and the four tabs (all, albums,
 * artists, folders) with drill-down and back. They also cover album art loading, the ringtone
 * recommender play mode, the storage permission screen, the index strip and refusal of personal
 * and DRM rows. A ShadowMediaPlayer listener collects every created player, so lastPlayer is the
 * current preview.
 */
package com.sec.android.mmapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sec.android.mmapp.util.AlbumArtLoader;
import com.sec.android.mmapp.util.PermissionCheckActivity;
import com.sec.android.mmapp.util.PermissionCheckUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundPickerTest extends PickerTestBase {
    private final List<MediaPlayer> players = new ArrayList<>();

    @Override
    protected void addFiles() throws Exception {
        // The listener is set in addFiles, which runs before the scan and before any activity
        // starts, so no player is missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // This file lies under external storage, not the temp root; the base class scans both, and
        // it shows up as row 4 with the personal icon.
        TestFiles.wav(new File(Environment.getExternalStorageDirectory(), "Private/Me/Mine"), "p.wav", 2, 0);
        TestFiles.file(albumB, "d.dcf", "locked");
    }

    private static Intent pick() {
        // A plain GET_CONTENT for audio; tests add extras such as isMultiple, isMusic or
        // enable_ringtone_recommender.
        return new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*");
    }

    private MediaPlayer lastPlayer() {
        return players.get(players.size() - 1);
    }

    private static Uri resultUri(Activity a) {
        return shadowOf(a).getResultIntent().getData();
    }

    @Test
    public void pickOneSoundPreviewsItAndDoneReturnsIt() {
        Activity a = startPicker(pick()).get();
        assertEquals(4, a.getActionBar().getTabCount());
        assertEquals("All", a.getActionBar().getTabAt(0).getText());
        // Titles run alphabetically across both albums and the private folder, with the count row
        // last.
        assertEquals("a|b|c|d|p|5 songs", rows(a));

        // The id is read before clicking because it forms the returned URI.
        long id = list(a).getItemIdAtPosition(1);
        // The first click previews and checks row 1, a second click pauses, and a third resumes.
        click(a, 1);
        assertTrue(lastPlayer().isPlaying());
        assertTrue(list(a).isItemChecked(1));
        click(a, 1);
        assertFalse(lastPlayer().isPlaying());
        click(a, 1);
        assertTrue(lastPlayer().isPlaying());

        shadowOf(a).clickMenuItem(R.id.menu_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Done returns EXTERNAL_CONTENT_URI with the checked row's id appended.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + id, resultUri(a).toString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void aLongTrackShowsHowFarItHasPlayed() {
        // The a.wav preview is given an 80 minute length, so a seek to 40 minutes, half way, reads
        // as progress 500 on row 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(albumA, "a.wav").getPath()),
                new ShadowMediaPlayer.MediaInfo(80 * 60000, 0));
        Activity a = startPicker(pick()).get();
        click(a, 0);
        lastPlayer().seekTo(40 * 60000);
        ProgressBar progress = list(a).getChildAt(0).findViewById(R.id.progress);
        idle();
        assertEquals(500, progress.getProgress());
    }

    @Test
    public void theCallersCurrentChoiceShowsSelected() {
        // The existing-URI extra names media id 3, which sits at row 2, so only that row's radio
        // is checked.
        Uri existing = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/3");
        Activity a = startPicker(pick().putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                existing)).get();
        assertEquals(3, list(a).getItemIdAtPosition(2));
        assertTrue(((android.widget.RadioButton) list(a).getChildAt(2).findViewById(R.id.radio)).isChecked());
        assertFalse(((android.widget.RadioButton) list(a).getChildAt(1).findViewById(R.id.radio)).isChecked());
    }

    @Test
    public void cancelFinishesWithoutResult() {
        Activity a = startPicker(pick()).get();
        click(a, 0);
        // Cancel finishes with RESULT_CANCELED even after a preview was started.
        shadowOf(a).clickMenuItem(R.id.menu_cancel);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void musicOnlyQueriesLeaveOutNonMusic() {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.IS_MUSIC, 0);
        // Media 1 is marked non-music, so with isMusic it drops out: a goes and the count falls to
        // four.
        RuntimeEnvironment.getApplication().getContentResolver().update(
                Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1"), v, null, null);
        assertEquals("b|c|d|p|4 songs", rows(startPicker(pick().putExtra("isMusic", true)).get()));
    }

    @Test
    public void browseAlbumsArtistsAndFoldersIntoTheirTracks() throws Exception {
        AlbumArtLoader.getAlbumArtLoader().release();
        // a loader quit by an earlier list gives way to a new one
        AlbumArtLoader.getAlbumArtLoader().quit();
        // An 11 x 6 solid red PNG in AlbumA serves as its art, and pixel (5, 3) lies inside it;
        // AlbumB has no image and gets the default cover resource.
        BufferedImage cover = new BufferedImage(11, 6, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics paint = cover.getGraphics();
        paint.setColor(java.awt.Color.RED);
        paint.fillRect(0, 0, 11, 6);
        ImageIO.write(cover, "png", new File(albumA, "cover.png"));
        Activity a = startPicker(pick()).get();
        ImageView artA = list(a).getChildAt(0).findViewById(R.id.albumart);
        ImageView artB = list(a).getChildAt(2).findViewById(R.id.albumart);
        // Polls up to 50 times with a real 50 ms sleep plus an idle, giving the loader time until
        // both rows have a drawable.
        for (int i = 0; i < 50 && (artA.getDrawable() == null || artB.getDrawable() == null); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(Color.RED, ((BitmapDrawable) artA.getDrawable()).getBitmap().getPixel(5, 3));
        assertEquals(R.drawable.music_default_cover_img,
                shadowOf(((BitmapDrawable) artB.getDrawable()).getBitmap()).getCreatedFromResId());

        // Tab 1 lists albums; clicking one pushes its track list onto the fragment back stack, and
        // back pops it to the album list.
        a.getActionBar().setSelectedNavigationItem(1);
        idle();
        assertEquals("AlbumA|AlbumB|Mine|3 albums", rows(a));
        click(a, 0);
        assertEquals("a|b|2 songs", rows(a));
        back(a);
        assertEquals("AlbumA|AlbumB|Mine|3 albums", rows(a));

        a.getActionBar().setSelectedNavigationItem(2);
        idle();
        assertEquals("Artist1|Artist2|Me|3 artists", rows(a));
        // Artist2 at row 1 holds c and d.
        click(a, 1);
        assertEquals("c|d|2 songs", rows(a));

        a.getActionBar().setSelectedNavigationItem(3);
        idle();
        assertEquals("AlbumA|AlbumB|Mine|3 folders", rows(a));
        click(a, 0);
        // The folder view labels tracks by file name with extension rather than by title.
        assertEquals("a.wav|b.wav|2 songs", rows(a));
    }

    /** What the platform's Back does with a fragment back stack (Robolectric's Activity only finishes). */
    private static void back(Activity a) {
        a.getFragmentManager().popBackStackImmediate();
        idle();
    }

    @Test
    public void anEmptyTrackListPopsItself() {
        Activity a = startPicker(pick()).get();
        a.getActionBar().setSelectedNavigationItem(1);
        idle();
        ContentValues v = new ContentValues();
        // Blanking the titles of media 1..5 leaves AlbumA's track list empty, so opening it pops
        // itself and the back stack is empty again.
        v.put(MediaStore.Audio.Media.TITLE, "");
        for (int i = 1; i <= 5; i++) {
            RuntimeEnvironment.getApplication().getContentResolver().update(
                    Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + i), v, null, null);
        }
        click(a, 0);
        assertEquals(0, a.getFragmentManager().getBackStackEntryCount());
    }

    private Activity pickSeveral(boolean hiddenPersonal) {
        // isMultiple switches to checkbox selection; checking rows 0 and 2, a and c, sets the
        // header to "2 selected".
        Activity a = startPicker(pick().putExtra("isMultiple", true).putExtra("isHiddenPersonal", hiddenPersonal)).get();
        click(a, 0);
        click(a, 2);
        TextView title = a.getActionBar().getCustomView().findViewById(R.id.select_all_text);
        assertEquals("2 selected", title.getText().toString());
        return a;
    }

    @Test
    public void pickSeveralAndSelectAll() {
        Activity a = pickSeveral(false);
        // Select all takes all five tracks and checks the header box; OK then returns their ids as
        // a long array under selectedList.
        a.getActionBar().getCustomView().findViewById(R.id.list_main_header_select_all_layout).performClick();
        assertEquals("5 selected", ((TextView) a.getActionBar().getCustomView()
                .findViewById(R.id.select_all_text)).getText().toString());
        assertTrue(((CheckBox) a.getActionBar().getCustomView().findViewById(R.id.select_all_checkbox)).isChecked());

        shadowOf(a).clickMenuItem(R.id.menu_ok);
        long[] ids = shadowOf(a).getResultIntent().getLongArrayExtra("selectedList");
        assertEquals(5, ids.length);
    }

    @Test
    public void pickSeveralHiddenPersonalReturnsPaths() {
        Activity a = pickSeveral(true);
        shadowOf(a).clickMenuItem(R.id.menu_ok);
        // With isHiddenPersonal the same selectedList extra holds file paths instead of ids, in
        // list order.
        ArrayList<String> paths = shadowOf(a).getResultIntent().getStringArrayListExtra("selectedList");
        assertEquals(new File(albumA, "a.wav").getPath(), paths.get(0));
        assertEquals(new File(albumB, "c.wav").getPath(), paths.get(1));
    }

    @Test
    public void selectionIsKeptAcrossTabs() {
        Activity a = pickSeveral(false);
        a.getActionBar().setSelectedNavigationItem(1);
        idle();
        // Opening AlbumB shows c and d; c is already checked from the All tab, and checking d
        // brings the selection to three.
        click(a, 1);
        assertTrue(list(a).isItemChecked(0));
        click(a, 1);
        assertEquals(3, ((SoundPickerTabActivity) a).getSelectedItemsCount());
    }

    private void waitForHighlight(Activity a) throws InterruptedException {
        // Polls up to 50 times at 100 ms until the latest player plays, stopping early once the
        // list view is gone.
        for (int i = 0; i < 50 && page(a).getListView() != null; i++) {
            Thread.sleep(100);
            idle();
            if (lastPlayer().isPlaying()) {
                return;
            }
        }
    }

    @Test
    public void recommendedHighlightPlaysAndReturnsItsOffset() throws Exception {
        Activity a = startPicker(pick().putExtra("enable_ringtone_recommender", true)).get();
        View toggle = a.findViewById(R.id.auto_recommendation_selection);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        // The recommender extra shows the auto-recommendation toggle, and the picker starts in
        // recommender play mode.
        assertEquals(SoundPickerListFragment.RECEOMMENDER_PLAY_MODE, ((SoundPickerTabActivity) a).getPlayMode());

        click(a, 0);
        waitForHighlight(a);
        assertTrue(lastPlayer().isPlaying());
        // a.wav's highlight plays from the 9000..9999 ms window, and OK returns the track URI with
        // highlight_offset=9000.
        assertTrue(lastPlayer().getCurrentPosition() >= 9000 && lastPlayer().getCurrentPosition() < 10000);
        shadowOf(a).clickMenuItem(R.id.menu_ok);
        assertEquals("9000", resultUri(a).getQueryParameter("highlight_offset"));
    }

    @Test
    public void playModeIsKeptAcrossRecreation() {
        org.robolectric.android.controller.ActivityController<SoundPickerTabActivity> c =
                startPicker(pick().putExtra("enable_ringtone_recommender", true));
        // The toggle switches to normal mode; recreate then shows that the mode, the unchecked box
        // and the list survive a configuration change.
        c.get().findViewById(R.id.auto_recommendation_selection).performClick();
        assertEquals(SoundPickerListFragment.NORMAL_PLAY_MODE, c.get().getPlayMode());
        c.recreate();
        idle();
        assertEquals(SoundPickerListFragment.NORMAL_PLAY_MODE, c.get().getPlayMode());
        assertFalse(((CheckBox) c.get().findViewById(R.id.auto_recommendation_check_box)).isChecked());
        assertEquals("a|b|c|d|p|5 songs", rows(c.get()));
    }

    @Test
    public void recommenderRefusesWhatItCannotRead() throws Exception {
        // The rescan adds a float WAV as row 4 "float", which the recommender refuses with a
        // toast; toggling afterwards leaves normal mode with the box unchecked.
        TestFiles.floatWav(albumA, "float.wav", 2);
        com.sec.android.mmapp.host.MediaStoreStandIn.install(tmp.getRoot(), Environment.getExternalStorageDirectory());
        Activity a = startPicker(pick().putExtra("enable_ringtone_recommender", true)).get();
        assertEquals("a|b|c|d|float|p|6 songs", rows(a));
        click(a, 4);
        assertEquals("Unsupported file type", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.auto_recommendation_selection).performClick();
        assertEquals(SoundPickerListFragment.NORMAL_PLAY_MODE, ((SoundPickerTabActivity) a).getPlayMode());
        assertFalse(((CheckBox) a.findViewById(R.id.auto_recommendation_check_box)).isChecked());
    }

    private PermissionCheckActivity permissionScreen() {
        // With both storage permissions denied, the picker finishes at once and starts
        // PermissionCheckActivity, which asks for WRITE_EXTERNAL_STORAGE first. Its pending
        // started intent is consumed so later getNextStartedActivity calls see only what the
        // answer starts.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity picker = Robolectric.buildActivity(SoundPickerTabActivity.class, pick()).setup().get();
        assertTrue(picker.isFinishing());
        Intent next = shadowOf(picker).getNextStartedActivity();
        PermissionCheckActivity check = Robolectric.buildActivity(PermissionCheckActivity.class, next).setup().get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(check).getLastRequestedPermission()
                .requestedPermissions[0]);
        shadowOf(check).getNextStartedActivity();
        return check;
    }

    private void answer(PermissionCheckActivity check, int grant) {
        // Request code 1 with a result of 0 (PERMISSION_GRANTED) or -1 (PERMISSION_DENIED) is
        // passed as the system's reply.
        check.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { grant });
        idle();
    }

    @Test
    public void grantedPermissionStartsTheOriginalIntentAgain() {
        PermissionCheckActivity check = permissionScreen();
        TestFiles.grantStorage();
        answer(check, 0);
        assertTrue(check.isFinishing());
        Intent again = shadowOf(check).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, again.getAction());
        assertEquals("audio/*", again.getType());
    }

    @Test
    public void deniedPermissionFinishes() {
        PermissionCheckActivity check = permissionScreen();
        // With the rationale still showable the denial is not final, so the screen only finishes
        // and starts nothing.
        shadowOf(check.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        answer(check, -1);
        assertTrue(check.isFinishing());
        assertNull(shadowOf(check).getNextStartedActivity());
    }

    @Test
    public void permissionDeniedForGoodOffersTheAppSettings() {
        // The permission is marked as already requested and no rationale is set, so the denial
        // reads as permanent and a dialog's positive button opens this package's app details
        // settings.
        PermissionCheckUtil.setPermissionRequested(RuntimeEnvironment.getApplication(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PermissionCheckActivity check = permissionScreen();
        answer(check, -1);
        assertFalse(check.isFinishing());
        DialogFragment dialog = (DialogFragment) check.getFragmentManager().findFragmentByTag("permissions_dialog");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(check).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.sec.android.mmapp", settings.getData().toString());
    }

    @Test
    public void indexStripJumpsToTheTappedLetter() throws Exception {
        for (char c = 'e'; c <= 'o'; c++) {
            TestFiles.wav(albumB, c + ".wav", 1, 0);
        }
        // Only AlbumB is scanned, so the list runs c, d, e ... o and k sits at position 8.
        com.sec.android.mmapp.host.MediaStoreStandIn.install(albumB);
        Activity a = startPicker(pick()).get();
        ViewGroup root = (ViewGroup) page(a).getView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(260, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 260);
        // The last child of the page's root view is the index strip.
        View strip = root.getChildAt(root.getChildCount() - 1);
        // The strip is split into 26 equal letter slots with A at slot 0, so 10.5 slots down is
        // the middle of K.
        float yOfK = strip.getHeight() * 10.5f / 26;
        long now = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, yOfK, 0));
        ListView lv = page(a).getListView();
        assertEquals(8, lv.getSelectedItemPosition());
    }

    @Test
    public void personalAndDrmFilesAreNotPreviewed() {
        Activity a = startPicker(pick()).get();
        ListView lv = list(a);
        // Row 4 is p, under Private, and carries the personal icon; row 0 does not.
        assertEquals(View.VISIBLE, lv.getChildAt(4).findViewById(R.id.personal_icon).getVisibility());
        assertEquals(View.GONE, lv.getChildAt(0).findViewById(R.id.personal_icon).getVisibility());
        // A personal row is refused with a toast and the d.dcf row fails playback; neither leaves
        // a player running.
        click(a, 4);
        assertEquals("Personal items cannot be set as sounds", ShadowToast.getTextOfLatestToast());
        assertFalse(lastPlayer().isPlaying());

        click(a, 3);
        assertEquals("Playback failed", ShadowToast.getTextOfLatestToast());
        assertFalse(lastPlayer().isPlaying());
    }
}
