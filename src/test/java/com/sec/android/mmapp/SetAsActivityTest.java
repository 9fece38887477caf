/*
 * Drives SetAsActivity under Robolectric with three scanned files, a WAV, a float WAV and a
 * non-audio .mp3, reached as media ids 1, 2 and 3. Each test opens the activity on one URI and
 * taps a destination row (phone ringtone, caller ringtone or alarm) and a play row (normal or
 * recommend). It then presses OK through onOptionsItemSelected and checks MediaStore flags,
 * Settings values, started intents and toasts. A ShadowMediaPlayer create listener collects every
 * player so the latest preview can be inspected. The phone type is set to GSM so the phone rows
 * show.
 */
package com.sec.android.mmapp;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;

import com.sec.android.mmapp.host.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetAsActivityTest {
    private static final Uri TRACK = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
    private static final Uri FLOAT_TRACK = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/2");
    private static final Uri NOISE_TRACK = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/3");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every MediaPlayer the activity creates, in creation order; the last one is the current
     * preview.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private File track;
    private ActivityController<SetAsActivity> controller;
    private SetAsActivity setAs;

    @Before
    public void scanMusic() throws Exception {
        TestFiles.grantStorage();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        File album = tmp.newFolder("Artist", "Album");
        track = TestFiles.wav(album, "a.wav", 12, 7);
        TestFiles.floatWav(album, "b.wav", 2);
        TestFiles.file(album, "noise.mp3", "not a sound");
        MediaStoreStandIn.install(tmp.getRoot());
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private SetAsActivity open(Uri uri) {
        // extra_uri names the track the activity acts on; setup takes the activity through create,
        // start and resume.
        controller = Robolectric.buildActivity(SetAsActivity.class, new Intent().putExtra("extra_uri", uri)).setup();
        setAs = controller.get();
        return setAs;
    }

    private void tap(int row) {
        setAs.findViewById(row).performClick();
        // A short idle lets work the click posts, such as starting a preview, run before the test
        // checks state.
        idle(10);
    }

    private boolean checked(int radio) {
        return ((RadioButton) setAs.findViewById(radio)).isChecked();
    }

    private MenuItem ok() {
        // The menu is the one Robolectric captured from the activity, so its enabled state follows
        // the activity's latest menu update.
        return shadowOf(setAs).getOptionsMenu().findItem(R.id.menu_ok);
    }

    private void pressOk() {
        setAs.onOptionsItemSelected(ok());
        idle(10);
    }

    /**
     * Reads one integer column, such as IS_RINGTONE, of TRACK's row from the content resolver.
     */
    private int flag(String column) {
        try (Cursor c = app.getContentResolver().query(TRACK, new String[] { column }, null, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private void waitForHighlight() throws InterruptedException {
        // Polls up to 50 times, each a real 100 ms sleep plus a 10 ms idle, until a player exists
        // and the latest one plays; on timeout it returns quietly and the test's own asserts fail.
        for (int i = 0; i < 50 && (players.isEmpty() || !players.get(players.size() - 1).isPlaying()); i++) {
            Thread.sleep(100);
            idle(10);
        }
    }

    @Test
    public void setAsPhoneRingtone() {
        open(TRACK);
        // OK stays disabled until both a destination row and a play row are chosen.
        assertFalse(ok().isEnabled());
        tap(R.id.phone_ringtone);
        assertFalse(ok().isEnabled());
        tap(R.id.normal);
        assertTrue(ok().isEnabled());
        // Choosing normal starts a preview at once.
        assertTrue(players.get(players.size() - 1).isPlaying());

        pressOk();
        assertEquals(1, flag(MediaStore.Audio.Media.IS_RINGTONE));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone points at TRACK's media path, and the activity toasts and finishes.
        assertEquals(TRACK.getPath(), ringtone.getPath());
        assertEquals("Ringtone set", ShadowToast.getTextOfLatestToast());
        assertTrue(setAs.isFinishing());
    }

    @Test
    public void bothSimsReadyAskWhichSlot() {
        // With both SIM states READY the activity asks for a slot instead of finishing; the list
        // shows the names from select_name_1 and select_name_2, so item 1 is "Work" and picking it
        // writes ringtone_2.
        ShadowSystemProperties.override("gsm.sim.state", "READY");
        ShadowSystemProperties.override("gsm.sim.state2", "READY");
        Settings.System.putString(app.getContentResolver(), "select_name_1", "Home");
        Settings.System.putString(app.getContentResolver(), "select_name_2", "Work");
        open(TRACK);
        tap(R.id.normal);
        tap(R.id.phone_ringtone);
        pressOk();
        assertFalse(setAs.isFinishing());
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Work", chooser.getListView().getAdapter().getItem(1).toString());
        shadowOf(chooser).clickOnItem(1);
        idle(10);
        assertEquals(TRACK.getPath(), Uri.parse(Settings.System.getString(app.getContentResolver(), "ringtone_2")).getPath());
        assertTrue(setAs.isFinishing());
    }

    @Test
    public void onlySlotTwoSetsTheSecondSimRingtone() {
        // ril.MSIMM set to 1 sends the ringtone straight to ringtone_2 with no chooser and leaves
        // the main RINGTONE setting unset.
        ShadowSystemProperties.override("ril.MSIMM", "1");
        open(TRACK);
        tap(R.id.normal);
        tap(R.id.phone_ringtone);
        pressOk();
        assertEquals(TRACK.getPath(), Uri.parse(Settings.System.getString(app.getContentResolver(), "ringtone_2")).getPath());
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void setAsCallerRingtoneOpensTheContactEditor() {
        open(TRACK);
        tap(R.id.caller_ringtone);
        tap(R.id.normal);
        pressOk();
        // Caller ringtone hands off to the contacts editor with the track URI as ringtone_uri, and
        // still flags the row as a ringtone.
        Intent editor = shadowOf(setAs).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, editor.getAction());
        assertEquals(TRACK.toString(), editor.getStringExtra("ringtone_uri"));
        assertEquals(1, flag(MediaStore.Audio.Media.IS_RINGTONE));
    }

    @Test
    public void setAsAlarmToneOpensTheClock() {
        open(TRACK);
        tap(R.id.alarm_tone);
        tap(R.id.normal);
        pressOk();
        Intent clock = shadowOf(setAs).getNextStartedActivity();
        // Alarm tone opens the clock's alarm list with the track as alarm_uri and sets IS_ALARM.
        assertEquals("alarm://com.sec.android.app.clockpackage/alarmlist/", clock.getDataString());
        assertEquals(TRACK.toString(), clock.getStringExtra("alarm_uri"));
        assertEquals(1, flag(MediaStore.Audio.Media.IS_ALARM));
    }

    @Test
    public void aFileDeletedAfterOpeningSetsNothing() {
        open(TRACK);
        tap(R.id.normal);
        tap(R.id.phone_ringtone);
        // The file is deleted after the activity opened, so OK finds nothing: it toasts and
        // finishes, and writes no flag or setting.
        assertTrue(track.delete());
        pressOk();
        assertEquals("Unable to find item", ShadowToast.getTextOfLatestToast());
        assertTrue(setAs.isFinishing());
        assertEquals(0, flag(MediaStore.Audio.Media.IS_RINGTONE));
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void withoutVoiceOnlyTheAlarmRowShowsPreChecked() {
        // With no voice capability the phone rows are hidden and the alarm radio starts checked,
        // yet OK stays disabled because no play row has been chosen.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        open(TRACK);
        assertEquals(View.GONE, setAs.findViewById(R.id.phone_ringtone).getVisibility());
        assertEquals(View.GONE, setAs.findViewById(R.id.caller_ringtone).getVisibility());
        assertTrue(checked(R.id.alarm_tone_radio));
        assertFalse(ok().isEnabled());
    }

    @Test
    public void recommendPlaysTheHighlightAndSetsItsOffset() throws Exception {
        open(TRACK);
        tap(R.id.phone_ringtone);
        tap(R.id.recommend);
        assertTrue(checked(R.id.recommend_radio));
        waitForHighlight();
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        // The highlight plays from the 7000..7999 ms window, and OK stores 7000 both as the
        // ringtone URI's highlight_offset and as recommendation_time.
        assertTrue(player.getCurrentPosition() >= 7000 && player.getCurrentPosition() < 8000);
        assertEquals(View.VISIBLE, setAs.findViewById(R.id.progress_info).getVisibility());

        pressOk();
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertEquals("7000", ringtone.getQueryParameter("highlight_offset"));
        assertEquals(7000, Settings.System.getInt(app.getContentResolver(), "recommendation_time", 0));
    }

    @Test
    public void recommendRefusesAnUnsupportedFile() {
        open(FLOAT_TRACK);
        tap(R.id.recommend);
        // The float WAV cannot be analysed, so recommend is refused with a toast.
        assertEquals("Unsupported file type", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingWhileTheHighlightIsSoughtClosesTheProcessingDialog() {
        open(TRACK);
        tap(R.id.recommend);
        // Recommend shows a processing dialog while the highlight is sought, and pausing the
        // activity dismisses it.
        android.app.Dialog processing = ShadowDialog.getLatestDialog();
        assertTrue(processing.isShowing());
        controller.pause();
        assertFalse(processing.isShowing());
    }

    @Test
    public void playingAnUndecodableFileToastsAndStaysOpen() {
        open(NOISE_TRACK);
        tap(R.id.normal);
        assertEquals("Playback failed", ShadowToast.getTextOfLatestToast());
        // The player for the undecodable .mp3 ends in State.END, the released state, after the
        // failure toast, and the activity stays open.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 1)).getState());
        assertFalse(setAs.isFinishing());
    }
}
