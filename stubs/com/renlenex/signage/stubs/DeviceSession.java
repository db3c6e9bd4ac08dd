/*
 * STAND-IN FOR THE DEVICE: the session Device runs inside Robolectric. It mounts the card, grants
 * the all-files access a technician would grant, tells Robolectric's media player how long each
 * video on the card runs (read from the file's mvhd box) and that it draws a picture, launches
 * MainActivity, gives its video views the surface a display would give them, feeds the actions
 * and saves the screenshot, which is refreshed every 2 s of screen time, so the file always shows
 * what the screen shows (a connect code, for instance).
 */
package com.renlenex.signage.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renlenex.signage.MainActivity;
import com.renlenex.signage.core.SLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class DeviceSession {
    private static DeviceSession live;
    private MainActivity activity;
    private File shot;

    @Test
    public void run() throws Exception {
        final SLog.Sink appLog = SLog.sink;
        SLog.sink = (level, message, error) -> {
            appLog.write(level, message, error);
            System.out.println(level + " " + message + (error == null ? "" : " : " + error));
        };
        String card = System.getProperty("device.card");
        prepare(card == null ? null : new File(card));

        ActivityController<MainActivity> controller = launch();
        activity = controller.get();
        shot = new File(System.getProperty("device.shot", "screen.png"));
        live = this;
        run(Double.parseDouble(System.getProperty("device.seconds", "10")));
        for (String action : System.getProperty("device.actions", "").split("\n")) {
            if (!action.isEmpty()) act(action.trim());
        }
        screenshot();
        System.out.println("device: screenshot " + shot);
        live = null;
        controller.pause().stop().destroy();
    }

    /** The unit as a technician leaves it, with the card (or none) in its reader. */
    public static void prepare(File card) {
        Context app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard"); // the unit's own storage
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowMediaPlayer.setMediaInfoProvider(DeviceSession::mediaInfo);
        if (card != null) mount(app, card);
    }

    /** Starts MainActivity; once setup() has laid it out, each TextureView gets a surface, as from a display. */
    public static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        giveSurfaces(controller.get().getWindow().getDecorView());
        return controller;
    }

    private static void giveSurfaces(View v) {
        if (v instanceof TextureView) {
            TextureView t = (TextureView) v;
            if (t.getSurfaceTextureListener() != null) {
                t.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), t.getWidth(), t.getHeight());
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) giveSurfaces(((ViewGroup) v).getChildAt(i));
        }
    }

    /** A removable, mounted volume at dir, as a card reader would report it. */
    static void mount(Context app, File dir) {
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("card", dir, "Card", UserHandle.getUserHandleForUid(Process.myUid()), "mounted")
                        .setIsRemovable(true).setIsPrimary(false).build());
        System.out.println("device: card mounted at " + dir);
    }

    private void act(String action) {
        System.out.println("device: " + action);
        View root = activity.getWindow().getDecorView();
        if (action.equals("corner")) {
            long t = SystemClock.uptimeMillis();
            root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
            run(0.3);
        } else if (action.equals("ctrl-alt-s")) {
            key(KeyEvent.KEYCODE_S, KeyEvent.META_CTRL_ON | KeyEvent.META_ALT_ON);
        } else if (action.equals("esc") || action.equals("esc-hold")) {
            activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE, 0));
            run(action.equals("esc") ? 0.1 : 3.5);
            activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE, 0));
            run(0.5);
        } else if (action.startsWith("keys:")) {
            for (char c : action.substring(5).toCharArray()) key(KeyEvent.KEYCODE_0 + (c - '0'), 0);
        } else if (action.startsWith("tap:")) {
            View v = find(root, action.substring(4));
            if (v == null) System.out.println("device: nothing shows \"" + action.substring(4) + "\"");
            else v.performClick();
            run(0.5);
        } else if (action.startsWith("wait:")) {
            run(Double.parseDouble(action.substring(5)));
        } else {
            System.out.println("device: unknown action " + action);
        }
    }

    private void key(int code, int meta) {
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, meta));
        run(0.2);
    }

    /** The visible view showing text, the topmost first; null when there is none. */
    public static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View hit = find(g.getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Runs the main looper for seconds of screen time, giving the worker threads real time too. */
    public static void run(double seconds) {
        int step = 0;
        for (long left = (long) (seconds * 1000); left > 0; left -= 100) {
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, left)));
            if (live != null && ++step % 20 == 0) live.screenshot();
        }
    }

    private void screenshot() {
        View root = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(shot)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            System.out.println("device: cannot save the screenshot: " + e);
        }
    }

    /**
     * Robolectric cannot decode video; the length comes from the MP4's mvhd box, 0 if none. A video
     * with a length reports its first frame at once, as a decoder does.
     */
    static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        int ms = 0;
        try (RandomAccessFile f = new RandomAccessFile(path(source), "r")) {
            byte[] all = new byte[(int) Math.min(f.length(), 4 << 20)];
            f.readFully(all);
            for (int i = 0; i + 28 < all.length; i++) {
                if (all[i] == 'm' && all[i + 1] == 'v' && all[i + 2] == 'h' && all[i + 3] == 'd') {
                    boolean wide = all[i + 4] == 1;
                    int at = i + 8 + (wide ? 16 : 8);
                    long scale = u32(all, at);
                    long length = wide ? (u32(all, at + 4) << 32 | u32(all, at + 8)) : u32(all, at + 4);
                    if (scale > 0) ms = (int) (length * 1000 / scale);
                    break;
                }
            }
        } catch (Exception e) {
            System.out.println("device: cannot read " + source + ": " + e);
        }
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(ms, 100);
        // 1 ms in: Robolectric runs only the events past the position where playback starts.
        if (ms > 0) info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        return info;
    }

    /** The path the player set: Robolectric's DataSource keeps it in a private field, not in toString. */
    private static String path(DataSource source) throws ReflectiveOperationException {
        Field path = DataSource.class.getDeclaredField("dataSource");
        path.setAccessible(true);
        return (String) path.get(source);
    }

    private static long u32(byte[] b, int at) {
        return (b[at] & 0xffL) << 24 | (b[at + 1] & 0xffL) << 16 | (b[at + 2] & 0xffL) << 8 | (b[at + 3] & 0xffL);
    }
}
