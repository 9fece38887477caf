/*
 * Robolectric tests that drive AudioPreview through view clicks, touches, keys, broadcasts, audio
 * focus and motion callbacks, then check the title, times, play state, toasts and dialogs. Before
 * each test, a temporary tree gets one folder with three playable WAV files (20, 10 and 10
 * seconds) and a cover image, and a sibling folder with an unplayable WAV and two DRM-type files.
 * Every MediaPlayer the preview creates is recorded, and player() returns the newest one. The main
 * looper runs queued and delayed work only as idle advances its clock, so each checked step is
 * preceded by an idle long enough for the preview's delayed work.
 */
package com.sec.android.mmapp;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.GateConfig;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.samsung.android.motion.MotionRecognitionManager;
import com.sec.android.app.IWSpeechRecognizer.BargeInRecognizer;
import com.sec.android.mmapp.host.MediaStoreStandIn;
import com.sec.android.mmapp.library.DrmManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioPreviewTest {
    /**
     * Gives each test a fresh root, removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener in the order the players are built.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Registered as the motion service, so a test can raise motion events itself.
     */
    private final MotionRecognitionManager motion = new MotionRecognitionManager();
    private File folder;
    private ActivityController<AudioPreview> controller;
    private AudioPreview preview;

    @Before
    public void scanMusic() throws Exception {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        shadowOf(app).setSystemService("motion_recognition", motion);
        // Creates Artist/Album. openFile falls back to the sibling Artist/Other.
        folder = tmp.newFolder("Artist", "Album");
        TestFiles.wav(folder, "one.wav", 20, 0);
        TestFiles.wav(folder, "two.wav", 10, 0);
        TestFiles.wav(folder, "three.wav", 10, 0);
        // A 7 by 5 image; the first test expects the album art bitmap to have exactly these
        // dimensions.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "cover.png"));
        File other = tmp.newFolder("Artist", "Other");
        // Text content makes this WAV unplayable, which is what the failure test needs.
        TestFiles.file(other, "broken.wav", "not a wave");
        TestFiles.file(other, "locked.dcf", "locked");
        TestFiles.file(other, "licensed.pya", "licensed");
        // Runs after every file exists; the first test opens a track by content URI and expects it
        // to resolve to two.wav.
        MediaStoreStandIn.install(tmp.getRoot());
    }

    private static void idle(long ms) {
        // Runs the main-looper tasks that fall due within ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * With a null keyFilename only the URI is sent; otherwise key_filename and sort_order 2 are
     * added. setup runs create through resume, and the 100 ms idle lets posted start-up work
     * finish.
     */
    private AudioPreview open(Uri uri, String keyFilename) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/*");
        if (keyFilename != null) {
            intent.putExtra("key_filename", keyFilename).putExtra("sort_order", 2);
        }
        controller = Robolectric.buildActivity(AudioPreview.class, intent).setup();
        preview = controller.get();
        idle(100);
        return preview;
    }

    private AudioPreview openFile(String name) {
        // Uses the Album folder when the name exists there, otherwise Other; for example,
        // broken.wav resolves to Artist/Other/broken.wav.
        File f = new File(new File(folder, name).exists() ? folder : new File(folder.getParentFile(), "Other"), name);
        return open(Uri.fromFile(f), name);
    }

    private MediaPlayer player() {
        // Throws IndexOutOfBoundsException if the preview has not yet built a player.
        return players.get(players.size() - 1);
    }

    private String text(int id) {
        return ((TextView) preview.findViewById(id)).getText().toString();
    }

    private String playPause() {
        return preview.findViewById(R.id.play_pause_btn).getContentDescription().toString();
    }

    /**
     * holdMs separates a tap (100 ms) from a held press (1000 ms in the seek test).
     */
    private void tap(int id, long holdMs) {
        View v = preview.findViewById(id);
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle(holdMs);
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        idle(10);
    }

    @Test
    public void previewPlaysByItselfPausesResumesAndCloses() {
        open(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/3"), null);
        assertEquals("two.wav", text(R.id.title));
        // At the start the remaining time equals the full 10 second length.
        assertEquals("00:10", text(R.id.remain_time));
        BitmapDrawable art = (BitmapDrawable) ((ImageView) preview.findViewById(R.id.album_art)).getDrawable();
        assertEquals(7, art.getBitmap().getWidth());
        assertEquals(5, art.getBitmap().getHeight());
        assertTrue(player().isPlaying());
        assertEquals("Pause", playPause());

        preview.findViewById(R.id.play_pause_btn).performClick();
        assertFalse(player().isPlaying());
        assertEquals("Play", playPause());
        preview.findViewById(R.id.play_pause_btn).performClick();
        assertTrue(player().isPlaying());
        // Two seconds of simulated time move the play time to 00:02.
        idle(2000);
        assertEquals("00:02", text(R.id.play_time));

        preview.findViewById(R.id.close_btn).performClick();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void aFailingFileClosesWithAToast() {
        openFile("broken.wav");
        assertEquals("Playback failed", ShadowToast.getTextOfLatestToast());
        assertTrue(preview.isFinishing());

        // Cleared so the second check cannot pass on the first toast.
        ShadowToast.reset();
        // readme.txt is never created, so a missing file must fail the same way.
        open(Uri.fromFile(new File(tmp.getRoot(), "readme.txt")), null);
        assertEquals("Playback failed", ShadowToast.getTextOfLatestToast());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void aCallInProgressClosesWithAToast() {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
        // The audio mode was set to MODE_IN_CALL before opening.
        openFile("one.wav");
        assertEquals("Unable to play during a call", ShadowToast.getTextOfLatestToast());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void folderPlaylistStepsAndWrapsAround() {
        // With sort_order 2 the folder plays as three, two, one. ff steps forward and rew steps
        // back, and rew from three wraps to one.
        openFile("three.wav");
        assertEquals("three.wav", text(R.id.title));
        tap(R.id.ff_btn, 100);
        assertEquals("two.wav", text(R.id.title));
        tap(R.id.ff_btn, 100);
        assertEquals("one.wav", text(R.id.title));
        // Keeps the position under three seconds, so rew moves to the previous track instead of
        // restarting this one.
        idle(500);
        tap(R.id.rew_btn, 100);
        assertEquals("two.wav", text(R.id.title));
        tap(R.id.rew_btn, 100);
        tap(R.id.rew_btn, 100);
        assertEquals("one.wav", text(R.id.title));
        assertTrue(player().isPlaying());
    }

    @Test
    public void rewTapMoreThanThreeSecondsInRestartsTheTrack() {
        openFile("one.wav");
        // Five seconds in, past the three-second limit, so rew restarts the current track.
        idle(5000);
        tap(R.id.rew_btn, 100);
        assertEquals("one.wav", text(R.id.title));
        // Only the 110 ms the tap takes have passed since the restart.
        assertTrue(player().getCurrentPosition() < 1000);
    }

    private SeekBar dragToTheMiddle() {
        SeekBar bar = preview.findViewById(R.id.progress_bar);
        View root = preview.getWindow().getDecorView();
        // Views are not laid out on their own here; a 1000 by 1000 layout gives the bar a width to
        // aim the touch at.
        root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1000, 1000);
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // Middle of the track between the paddings; for example, width 1000 with no padding gives
        // x 500.
        float mid = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, mid, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, mid, y, 0));
        idle(10);
        return bar;
    }

    @Test
    public void seekBarDragAndHeldFastForwardSeek() {
        openFile("one.wav");
        dragToTheMiddle();
        // The middle of the 20 second track is 10000 ms, with 100 ms tolerance.
        assertEquals(10000, player().getCurrentPosition(), 100);
        assertEquals("00:10", text(R.id.play_time));

        player().seekTo(0);
        // Held for 1000 ms. A held ff seeks within the track, so the title stays the same.
        tap(R.id.ff_btn, 1000);
        // ticks at 0, 300, 600 and 900 ms seek 1, 2, 4 and 8 s forward
        assertEquals(15000, player().getCurrentPosition(), 1100);
        assertEquals("one.wav", text(R.id.title));
    }

    @Test
    public void dpadOnTheSeekBarStepsTracks() {
        openFile("three.wav");
        SeekBar bar = preview.findViewById(R.id.progress_bar);
        long t = SystemClock.uptimeMillis();
        // On the seek bar, D-pad right steps to the next track (three to two) and left steps back.
        bar.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0));
        bar.dispatchKeyEvent(new KeyEvent(t, t + 100, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT, 0));
        idle(10);
        assertEquals("two.wav", text(R.id.title));
        bar.dispatchKeyEvent(new KeyEvent(t, t + 200, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0));
        bar.dispatchKeyEvent(new KeyEvent(t, t + 300, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT, 0));
        idle(10);
        assertEquals("three.wav", text(R.id.title));
    }

    private void mediaKey(int keyCode) {
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            // Down and up go out as separate broadcasts, each followed by an idle so the preview
            // handles them in order.
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                    new KeyEvent(down, SystemClock.uptimeMillis(), action, keyCode, 0)));
            idle(10);
        }
    }

    @Test
    public void remoteControlKeysAndDisconnectReachThePreview() {
        openFile("three.wav");
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player().isPlaying());
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(player().isPlaying());
        mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("two.wav", text(R.id.title));
        // One second into two.wav, under the three-second limit, so rewind steps back to three.
        idle(1000);
        mediaKey(KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals("three.wav", text(R.id.title));

        // A Bluetooth audio connection-state broadcast pauses playback and switches the button
        // back to Play.
        app.sendBroadcast(new Intent(android.bluetooth.BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED));
        idle(10);
        assertFalse(player().isPlaying());
        assertEquals("Play", playPause());

        // closed while the screen is off: the remote keys no longer reach it
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        // Once destroyed, no receiver is left for the preview's own media-button action.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("com.sec.android.mmapp.audiopreview.MEDIA_BUTTON")).isEmpty());
    }

    @Test
    public void seekingAPausedLongTrackMovesTheBar() {
        File one = new File(folder, "one.wav");
        // Gives one.wav an 80 minute length for the player created from this data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(one).toString()),
                new ShadowMediaPlayer.MediaInfo(80 * 60000, 0));
        openFile("one.wav");
        dragToTheMiddle();
        // Paused after the first drag, then dragged to the middle again.
        preview.findViewById(R.id.play_pause_btn).performClick();
        // paused 40 minutes in
        assertEquals(500, dragToTheMiddle().getProgress());
    }

    @Test
    public void noisyOutputPausesAndFocusLossPausesUntilRegained() {
        openFile("one.wav");
        // The becoming-noisy broadcast pauses playback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(10);
        assertFalse(player().isPlaying());

        // Resumes with the button before the focus checks.
        preview.findViewById(R.id.play_pause_btn).performClick();
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        // The listener from the most recent focus request the preview made.
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Three seconds after regaining focus, playback has resumed at left volume 1.0.
        idle(3000);
        assertTrue(player().isPlaying());
        assertEquals(1.0f, shadowOf(player()).getLeftVolume(), 0.001f);

        // After a permanent loss, a later gain does not restart playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(100);
        assertFalse(player().isPlaying());
    }

    @Test
    public void drmFileWithoutRightsOffersToDeleteIt() {
        openFile("locked.dcf");
        // The delete offer is titled with the file name; its positive button removes the file and
        // closes the preview.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("locked.dcf", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertFalse(new File(folder.getParentFile(), "Other/locked.dcf").exists());
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void aNewIntentForOtherContentLeavesTheEarlierDrmFileBehind() {
        openFile("locked.dcf");
        Uri other = Uri.parse("content://com.example.files/track");
        // The newest player must take the new URI as its data source, not the DRM file.
        controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(other, "audio/*"));
        idle(10);
        assertEquals(DataSource.toDataSource(other.toString()), shadowOf(player()).getDataSource());
    }

    @Test
    public void playReadyLicenseAcquisitionShowsProgressThenFailure() throws Exception {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With mobile data reported as connected, licence acquisition is attempted.
        shadowOf(telephony).setDataState(TelephonyManager.DATA_CONNECTED);
        // one DRM manager a process: an earlier test's would ask an earlier test's host for the network
        ReflectionHelpers.setStaticField(DrmManager.class, "sDrmManager", null);
        openFile("licensed.pya");
        // Acquisition finishes off the main thread, so this polls up to 50 times (50 ms sleep and
        // 10 ms idle each, about three seconds) for an AlertDialog.
        for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(50);
            idle(10);
        }
        // A progress dialog appeared at some point during the attempt.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.ProgressDialog));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Failed to acquire licence", shadowOf(dialog).getMessage().toString());
        // The failure is held in a dialog fragment tagged dialog.
        assertNotNull(preview.getFragmentManager().findFragmentByTag("dialog"));

        // no mobile data and Wi-Fi without an address: no acquisition, the popup says why
        shadowOf(telephony).setDataState(TelephonyManager.DATA_DISCONNECTED);
        // Opened again without clearing the static manager; this time the popup gives the reason
        // instead of trying.
        openFile("licensed.pya");
        assertEquals("No data connection", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void overturnMotionPauses() {
        openFile("one.wav");
        // Raised directly through the registered manager; playback stops.
        motion.onMotion(131072, 10);
        assertFalse(player().isPlaying());
    }

    @Test
    public void voiceCommandsStepAndPause() throws Exception {
        // Makes the barge-in settings action resolvable and sets both voice settings to 1 before
        // opening the preview.
        Intent bargeIn = new Intent("android.intent.action.VOICE_SETTING_BARGEIN");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "voice";
        info.activityInfo.name = "BargeInSettings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bargeIn, info);
        Settings.System.putInt(app.getContentResolver(), "voice_input_control", 1);
        Settings.System.putInt(app.getContentResolver(), "voice_input_control_music", 1);

        openFile("three.wav");
        // Each hear call delivers one recognised command to the preview.
        BargeInRecognizer.hear("next");
        idle(10);
        assertEquals("two.wav", text(R.id.title));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        BargeInRecognizer.hear("volume up");
        // The volume changes asynchronously, so this polls instead of checking once.
        waitForMusicVolume(audio, volume + 1);
        BargeInRecognizer.hear("volume down");
        waitForMusicVolume(audio, volume);
        BargeInRecognizer.hear("pause");
        idle(10);
        assertFalse(player().isPlaying());

        // left again at once: the voice notification due 200 ms after the start never shows
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Pause, clear what is shown, then resume and pause straight away; the 300 ms idle covers
        // the notification's 200 ms delay.
        controller.pause();
        notifications.cancelAll();
        controller.resume().pause();
        idle(300);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    /** The volume key is injected on a thread of its own: waits up to two seconds for its step. */
    private static void waitForMusicVolume(AudioManager audio, int volume) throws InterruptedException {
        // At most 40 tries of 10 ms idle plus 50 ms sleep, about 2.4 s, before the final check.
        for (int i = 0; i < 40 && audio.getStreamVolume(AudioManager.STREAM_MUSIC) != volume; i++) {
            idle(10);
            Thread.sleep(50);
        }
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void gateLogsThePlayingLine() {
        // Gate logging is switched on only here; the finally block turns it off so other tests run
        // without it.
        GateConfig.setGateEnabled(true);
        try {
            openFile("one.wav");
            boolean logged = false;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GATE")) {
                // Any one matching log line is enough.
                logged |= item.msg.contains("<GATE-M> AUDI_PLAYING: " + new File(folder, "one.wav").getPath());
            }
            assertTrue(logged);
        } finally {
            GateConfig.setGateEnabled(false);
        }
    }

    @Test
    public void storageUnmountClosesThePreview() {
        openFile("one.wav");
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard")));
        idle(10);
        assertTrue(preview.isFinishing());
    }
}
