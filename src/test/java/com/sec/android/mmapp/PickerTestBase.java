/*
 * Shared Robolectric fixture for sound picker tests. Before each test it calls
 * TestFiles.grantStorage and makes AsyncTasks run on the calling thread. It then writes three WAV
 * files under a temporary folder, lets a subclass add more through addFiles, and installs
 * MediaStoreStandIn over the temporary root and external storage. The helpers start
 * SoundPickerTabActivity and find its list fragment. They lay the ListView out at a fixed size so
 * rows exist as child views, read row labels and click rows, idling the main looper after each
 * action so posted work completes before assertions.
 */
package com.sec.android.mmapp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.sec.android.mmapp.host.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/** Scanned music (Artist1/AlbumA: b.wav, a.wav; Artist2/AlbumB: c.wav) and picker helpers. */
public abstract class PickerTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected File albumA;
    protected File albumB;

    @Before
    public void scanMusic() throws Exception {
        TestFiles.grantStorage();
        // Running AsyncTasks inline makes background loads finish on the test thread before the
        // next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        albumA = new File(tmp.getRoot(), "Artist1/AlbumA");
        albumB = new File(tmp.getRoot(), "Artist2/AlbumB");
        TestFiles.wav(albumA, "b.wav", 3, 2);
        TestFiles.wav(albumA, "a.wav", 12, 9);
        TestFiles.wav(albumB, "c.wav", 2, 0);
        // addFiles runs before install so files a subclass adds are part of the scan.
        addFiles();
        MediaStoreStandIn.install(tmp.getRoot(), android.os.Environment.getExternalStorageDirectory());
    }

    /** Adds more files before the scan. */
    protected void addFiles() throws Exception {
    }

    protected ActivityController<SoundPickerTabActivity> startPicker(Intent intent) {
        ActivityController<SoundPickerTabActivity> c = Robolectric.buildActivity(SoundPickerTabActivity.class,
                intent).setup();
        idle();
        return c;
    }

    /** Runs the main looper, delayed messages included, for half a second. */
    protected static void idle() {
        // idleFor also runs messages posted with a delay of up to 500 ms, not only those already
        // due.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    protected SoundPickerListFragment page(Activity a) {
        return (SoundPickerListFragment) a.getFragmentManager().findFragmentById(R.id.music_picker_list_view);
    }

    protected ListView list(Activity a) {
        ListView lv = page(a).getListView();
        // Without measure and layout the ListView has no child views, so getChildAt in rows and
        // click would find nothing; the 2000 px height lets every row of these short lists be laid
        // out at once.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 2000);
        return lv;
    }

    /** The text1 of each row, the count row last. */
    protected String rows(Activity a) {
        ListView lv = list(a);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getChildCount(); i++) {
            android.widget.TextView t = lv.getChildAt(i).findViewById(R.id.text1);
            // Labels are joined with '|', giving strings such as "a|b|c|d|p|5 songs".
            sb.append(i == 0 ? "" : "|").append(t.getText());
        }
        return sb.toString();
    }

    protected void click(Activity a, int position) {
        ListView lv = list(a);
        // The position doubles as the child index, which holds because layout starts at the top of
        // the list.
        lv.performItemClick(lv.getChildAt(position), position, lv.getItemIdAtPosition(position));
        idle();
    }
}
