/*
 * The host's start command: starts one of the app's screens in Robolectric the way Android does,
 * on a folder of audio files scanned into the media store stand-in, lets the main looper run and
 * prints what the screen shows. Run through Maven (see README):
 *   -Dstart.folder=DIR   folder of audio files (required)
 *   -Dstart.screen=picker|preview|setas
 *   -Dstart.uri=URI      the preview's file:// or content:// URI, or the set-as track URI
 *   -Dstart.extras=k=v,...  intent extras (true/false and whole numbers are typed)
 */
package com.sec.android.mmapp.host;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.android.motion.MotionRecognitionManager;
import com.sec.android.mmapp.AudioPreview;
import com.sec.android.mmapp.R;
import com.sec.android.mmapp.SetAsActivity;
import com.sec.android.mmapp.SoundPickerTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        String folder = System.getProperty("start.folder");
        if (folder == null || !new File(folder).isDirectory()) {
            throw new IllegalArgumentException("-Dstart.folder=DIR must name a folder of audio files");
        }
        // Storage permissions are granted before start, unlike a device, where the user grants
        // them at run time.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // AsyncTasks run their background work at once on the calling thread, unlike Android,
        // which runs it on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).setSystemService("motion_recognition",
                new MotionRecognitionManager());
        MediaStoreStandIn.install(new File(folder));

        String screen = System.getProperty("start.screen", "picker");
        String uri = System.getProperty("start.uri");
        Intent intent;
        Class<? extends Activity> activity;
        if ("preview".equals(screen)) {
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), "audio/*");
            activity = AudioPreview.class;
        } else if ("setas".equals(screen)) {
            intent = new Intent().putExtra("extra_uri", Uri.parse(uri));
            activity = SetAsActivity.class;
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*");
            activity = SoundPickerTabActivity.class;
        }
        addExtras(intent, System.getProperty("start.extras", ""));
        intent.setClass(RuntimeEnvironment.getApplication(), activity);

        Activity a = Robolectric.buildActivity(activity, intent).setup().get();
        // Only the main looper's simulated clock moves here: no real second passes, and messages
        // due within that second run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("== " + activity.getSimpleName() + (a.isFinishing() ? " (finished)" : ""));
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (a.getActionBar() != null) {
            for (int i = 0; i < a.getActionBar().getTabCount(); i++) {
                System.out.println("tab: " + a.getActionBar().getTabAt(i).getText()
                        + (i == a.getActionBar().getSelectedNavigationIndex() ? " (selected)" : ""));
            }
        }
        View root = a.getWindow().getDecorView();
        // The window is laid out at a fixed 720 by 4000 pixels rather than a phone screen's size,
        // so a list builds and prints more rows than a phone would show.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 4000);
        print(a.findViewById(android.R.id.content), "");
        Menu menu = shadowOf(a).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            System.out.println("button: " + item.getTitle() + (item.isEnabled() ? "" : " (disabled)"));
        }
    }

    private static void addExtras(Intent intent, String extras) {
        for (String pair : extras.split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length < 2) {
                continue;
            }
            if ("true".equals(kv[1]) || "false".equals(kv[1])) {
                intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
            } else if (kv[1].matches("-?\\d+")) {
                intent.putExtra(kv[0], Integer.parseInt(kv[1]));
            } else if (kv[1].startsWith("content:") || kv[1].startsWith("file:")) {
                intent.putExtra(kv[0], Uri.parse(kv[1]));
            } else {
                intent.putExtra(kv[0], kv[1]);
            }
        }
    }

    /** Prints the shown texts and checkable states, a list's rows and clickable rows one a line. */
    private static void print(View v, String indent) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof ListView) {
            ListView lv = (ListView) v;
            for (int i = 0; i < lv.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                collect(lv.getChildAt(i), row);
                System.out.println(indent + "row " + (lv.getFirstVisiblePosition() + i) + ":" + row
                        + (lv.isItemChecked(lv.getFirstVisiblePosition() + i) ? " (checked)" : ""));
            }
        } else if (v instanceof ViewGroup && !v.isClickable()) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent);
            }
        } else {
            StringBuilder s = new StringBuilder();
            collect(v, s);
            if (s.length() > 0) {
                System.out.println(indent + s.toString().trim());
            }
        }
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        } else if (v instanceof CompoundButton) {
            out.append(" [").append(((CompoundButton) v).isChecked() ? "x" : " ").append("]");
            if (((CompoundButton) v).getText().length() > 0) {
                out.append(' ').append(((CompoundButton) v).getText());
            }
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(' ').append(((TextView) v).getText());
        } else if (v.getId() == R.id.play_pause_btn) {
            out.append(" <").append(v.getContentDescription()).append(">");
        } else if (v.getId() == R.id.album_art) {
            Drawable d = ((ImageView) v).getDrawable();
            Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
            out.append(b != null ? " [art " + b.getWidth() + "x" + b.getHeight() + "]" : " [default art]");
        }
    }
}
