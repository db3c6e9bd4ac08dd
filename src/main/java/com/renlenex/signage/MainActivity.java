/*
 * Runs a full-screen kiosk player that finds media on removable cards, in the internal mirror or
 * through network sync, plays it through Player and keeps it on the screen. Lifecycle callbacks,
 * broadcasts and timers on the main handler call rescan, which resolves Sources on the scan thread
 * and passes the result back to apply. apply then drives the player, the card mirror, the sync or
 * check-in loop, the schedule blackout, pairing and the LAN snapshot. Blocking work runs on three
 * HandlerThreads (scan, io, net), and its results return through main.post. The started flag gates
 * every loop: onStart begins them and onStop cancels them.
 */
package com.renlenex.signage;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.renlenex.signage.core.FileOps;
import com.renlenex.signage.core.Json;
import com.renlenex.signage.core.LanBeacon;
import com.renlenex.signage.core.LanServer;
import com.renlenex.signage.core.LinkStore;
import com.renlenex.signage.core.MediaFiles;
import com.renlenex.signage.core.Mirror;
import com.renlenex.signage.core.Pairing;
import com.renlenex.signage.core.Playlist;
import com.renlenex.signage.core.Rules;
import com.renlenex.signage.core.SLog;
import com.renlenex.signage.core.Schedule;
import com.renlenex.signage.core.Settings;
import com.renlenex.signage.core.SyncEngine;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The player screen: finds content, plays it and keeps it on the screen.
 * It also runs the network sync, the cloud pairing and the LAN server that
 * lets Studio put shows on this screen.
 */
public final class MainActivity extends Activity implements Player.Listener, StaffOverlay.Host,
        LinkPanel.Host {

    /**
     * The periodic rescan interval. periodicRescan reposts itself with this delay after each run,
     * so media that appears without a broadcast is found within about a minute.
     */
    private static final long RESCAN_MS = 60_000;
    /**
     * The schedule is checked every 30 s, so a switch-on or switch-off time takes effect at most
     * about half a minute late.
     */
    private static final long SCHEDULE_MS = 30_000;
    /** Shown when the screen was removed in Studio and still has a show to play. */
    static final String DISCONNECTED_TEXT =
            "This screen was disconnected in IMD Signage Studio. It keeps playing the last show.";
    /** Shown instead when there is nothing local to play. */
    static final String DISCONNECTED_EMPTY_TEXT =
            "This screen was disconnected in IMD Signage Studio.";
    /** How long the 410 notice stays on the screen, in seconds. */
    static final int DISCONNECTED_SECONDS = 60;

    /**
     * Name of the SharedPreferences file that keeps last_sync, last_mirror and notice_id across
     * restarts of the activity.
     */
    private static final String PREFS = "status";

    /** The live player; null when no player screen is on. One at a time. */
    private static MainActivity instance;

    /**
     * Stamps for the status texts, at minute resolution. The US locale keeps the digits ASCII.
     * SimpleDateFormat is not thread-safe, and every use here runs in main-thread code, which must
     * stay so.
     */
    private final SimpleDateFormat clock = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    /**
     * A self-reposting chain. onStart removes any pending copy before posting, so only one chain
     * exists at a time, and onStop removes it.
     */
    private final Runnable periodicRescan = new Runnable() {
        @Override public void run() {
            rescan("periodic");
            main.postDelayed(this, RESCAN_MS);
        }
    };
    // Two rescans after the system reports a media change: one soon, and one
    // a few seconds later once the volume has settled.
    private final Runnable rescanSoon = new Runnable() {
        // Both runnables are posted with fixed delays by the media receiver, which cancels the
        // pending ones first.
        @Override public void run() { rescan("media event"); }
    };
    private final Runnable rescanLater = new Runnable() {
        @Override public void run() { rescan("media event (settle)"); }
    };
    /**
     * checkSchedule reposts scheduleTick itself, so this runnable does not. lanFacts keeps the LAN
     * snapshot fresh every 30 s, even when no scan runs.
     */
    private final Runnable scheduleTick = new Runnable() {
        @Override public void run() {
            checkSchedule();
            lanFacts();
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy, not per start and stop. A media event
     * that arrives while stopped still reaches rescan, which returns at once because started is
     * false.
     */
    private BroadcastReceiver mediaReceiver;
    /**
     * Wraps stage and applies the content rotation from settings. The stage inside it may be
     * larger than the root and is clipped.
     */
    private StageLayout stageLayout;
    private FrameLayout stage;
    private Player player;
    private StatusView status;
    private NoticeBanner banner;
    private StaffOverlay staff;
    private LinkPanel linkPanel;
    private View blackout;
    /**
     * Sources.resolve runs on this thread, so file system scanning never blocks the UI.
     */
    private HandlerThread scanThread;
    private Handler scan;
    private HandlerThread ioThread;
    /** Card mirroring, sync runs and LAN work run here, one after another. */
    private Handler io;
    /** Check-ins, pairing steps and the LAN sockets run here. */
    private HandlerThread netThread;
    /**
     * Separate from io, so a slow check-in or pairing request does not wait behind a long card
     * copy or sync download.
     */
    private Handler net;
    /** True between onStart and onStop. */
    private boolean started;
    /**
     * These two flags coalesce rescans. A request during a running scan only sets scanAgain, and
     * one follow-up scan runs when it finishes. Three requests during one scan therefore produce a
     * single extra scan.
     */
    private boolean scanning;
    private boolean scanAgain;
    /**
     * While a card copy is in flight, further mirrorCard calls are dropped, not queued. A copy
     * that changed the mirror triggers a rescan, and that rescan calls mirrorCard again for the
     * current card.
     */
    private boolean mirrorBusy;
    /**
     * True while the schedule has blanked the screen. apply, showEmptyStatus and onAllFailed
     * consult it so that nothing of theirs draws over the blackout.
     */
    private boolean scheduledOff;
    /** The full signature this playlist started from, for deciding whether a scan is real news. */
    private String contentKey;
    /** Only the paths: tells when the same content is now read from another place. */
    private String pathKey;
    /** True once the whole playlist failed to play; reported as the error state. */
    private boolean allFailed;

    /** Screen-shaping settings applied right now; compared against to avoid churn. */
    private int appliedOrientation = Integer.MIN_VALUE;

    // Last results, shown in the staff menu's About screen.
    private Sources.Found active = new Sources.Found();
    /**
     * Starts from defaults, so code that reads settings before the first scan finishes
     * (pairingWanted, pin, the gate) has values to work with.
     */
    private Settings settings = Settings.defaults();
    /**
     * Starts empty, so the first apply always logs the settings and their warnings once.
     */
    private String warningsKey = "";
    /**
     * Replaced in onCreate by the stored last_sync when one exists. The migration text is kept
     * only when nothing is stored.
     */
    private String lastSync = "never";
    private String lastMirror = "never";
    private String lastCheckIn = "never";

    // Link state, on the UI thread. The url picks between the two schedulers:
    // sync runs when it is not card-mode, check-ins run when it is.
    private LinkStore link;
    /**
     * The sync url, interval and card mode as of the last configureSync. That method compares the
     * new settings against them to tell whether the timers must be restarted.
     */
    private String syncUrl = "";
    /**
     * Default interval in minutes until settings or a sync answer supply one.
     */
    private int syncMinutes = 15;
    private String deviceId = "";
    /**
     * True when a card with content is the active source. Sync is paused and only check-ins run.
     */
    private boolean syncSuspended;
    /**
     * Set from runSync until its result is back on the main thread, so at most one sync is in
     * flight.
     */
    private boolean syncRunning;
    private final Runnable syncTick = new Runnable() {
        @Override public void run() { runSync(); }
    };
    private final Runnable checkInTick = new Runnable() {
        @Override public void run() { runCheckIn(); }
    };

    // Cloud connect panel.
    private Pairing pairing;
    /**
     * pairBusy is set while a pairing step runs on the net thread, and pairPending while pairTick
     * is posted. Together they keep at most one step running or queued.
     */
    private boolean pairBusy;
    private boolean pairPending;
    /**
     * Empty until the pairing service hands out a code. pairError holds the last step's error
     * text, used by pairStateText.
     */
    private String pairCode = "";
    private String pairError = "";
    private final Runnable pairTick = new Runnable() {
        @Override public void run() { pairStep(); }
    };

    // LAN: Studio pushes shows straight to this screen on the local network.
    // The server runs on its own threads and reads only the volatile copies
    // below, which are refreshed on the main thread.
    private LanServer lan;
    private LanBeacon beacon;
    /**
     * Written on the main thread by lanFacts and read by the LAN server threads through lanHost.
     * volatile makes each new value visible to those threads without locking.
     */
    private volatile int lanW;
    private volatile int lanH;
    private volatile boolean lanCloud;
    private volatile boolean lanCard;
    private volatile String lanState = "idle";
    /**
     * Replaced as a whole map, never edited in place, so a reader on another thread sees either
     * the old map or the new one.
     */
    private volatile Map<String, Object> lanBase = new LinkedHashMap<>();
    /**
     * The last decision of updateLan. The server is started or stopped only when this changes.
     */
    private boolean lanWanted;
    /**
     * The runtime read permission is requested at most once per activity instance.
     */
    private boolean readRequested;
    /** Keeps multicast packets coming in while the LAN finder runs. */
    private WifiManager.MulticastLock lanLock;
    /**
     * Pairing runs only while the screen is started, has no sync url, and shows a code, either on
     * the status screen or in the open cloud panel. A screen linked through settings gets false,
     * and updatePairing then stops the loop.
     */
    private boolean pairingWanted() {
        return started && settings.syncUrl.isEmpty()
                && (status.linkShowing() || linkPanel.isCloudOpen());
    }

    /**
     * All UI state, timers and results from the worker threads go through this handler, so the
     * plain fields are touched only on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    // Keyboard access: Esc/Back held 3 s opens the staff menu.
    private final Runnable escHold = new Runnable() {
        @Override public void run() { openStaff("Esc held 3 s"); }
    };
    /**
     * Timestamps of recent corner taps. cornerTap trims it to the last three seconds.
     */
    private final ArrayDeque<Long> taps = new ArrayDeque<>();
    private static final long CONFIRM_MS = 15_000;

    /**
     * 200 MiB (209,715,200 bytes), passed as the reserve argument to both Mirror.importFromCard
     * and SyncEngine.run.
     */
    private static final long RESERVE_BYTES = 200L * 1024 * 1024;

    /**
     * Builds the stores, the worker threads and the layered view tree. It registers the media
     * receiver and handles the launch intent. The loops do not start here; onStart starts them.
     */
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Two player screens must never both be alive: finish the older one.
        if (MainActivity.instance != null && MainActivity.instance != this
                && !MainActivity.instance.isFinishing()) {
            SLog.i("replacing an older player screen");
            MainActivity.instance.finish();
        }
        // From here on, a newer player created later finishes this one in the same way.
        MainActivity.instance = this;
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        if (Build.VERSION.SDK_INT >= 28) {
            // Let the window extend into a display cutout on the short edges.
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attrs);
        }

        // The mirror and the link store are created before LanServer, because the server takes the
        // mirror and lanHost reads deviceId.
        mirror = new Mirror(new File(getFilesDir(), "mirror"));
        link = new LinkStore(getFilesDir());
        deviceId = Pairing.deviceId(getFilesDir());
        // A 1.0.0 screen kept its sync_url in the settings; move it into the link store.
        if (link.migrate(mirror.currentSettingsRaw())) {
            lastSync = "kept the 1.0.0 sync_url";
        }
        // lanHost returns a callback object that reads this activity's fields later, from the
        // server threads.
        lan = new LanServer(mirror, getFilesDir(), lanHost());
        beacon = new LanBeacon(lan);

        // Each Handler is bound to its thread's looper. Runnables posted to one thread run one at
        // a time, in the order they were posted.
        scanThread = new HandlerThread("scan");
        scanThread.start();
        scan = new Handler(scanThread.getLooper());

        ioThread = new HandlerThread("io");
        ioThread.start();
        io = new Handler(ioThread.getLooper());

        netThread = new HandlerThread("net");
        netThread.start();
        net = new Handler(netThread.getLooper());

        // Posted before anything else reaches io, so the cleanup finishes before any card copy,
        // sync run or LAN commit queued later on the same thread.
        io.post(new Runnable() {
            @Override public void run() { mirror.cleanupStale(); }
        });

        // Layers on the stage, by Z: status 5, blackout 20, banner 22, corner 25, link panel 27,
        // staff menu 30. The blackout covers the status screen, a notice stays visible over the
        // blackout, and the staff menu is above everything.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        stageLayout = new StageLayout(this);
        root.addView(stageLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        stage = new FrameLayout(this);
        stage.setBackgroundColor(Color.BLACK);
        // The rotated stage may be larger than the root; clip what falls outside.
        stage.setClipChildren(true);
        stageLayout.addView(stage);

        player = new Player(this, main, stage, this);
        // The player asks allows for each item. active reports whether any play rules exist; with
        // none, every item is allowed anyway.
        player.setGate(new Player.Gate() {
            @Override public boolean allows(Playlist.Item item) { return ruleAllowsNow(item.name()); }
            @Override public boolean active() { return !settings.rules.isEmpty(); }
        });

        status = new StatusView(this);
        status.setZ(5);
        // Hidden until showEmptyStatus or onAllFailed has something to say.
        status.setVisibility(View.GONE);
        stage.addView(status, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        blackout = new View(this);
        blackout.setBackgroundColor(Color.BLACK);
        blackout.setZ(20);
        // Without an outline provider a raised Z casts no shadow, so the black layer does not draw
        // a visible edge.
        blackout.setOutlineProvider(null);
        blackout.setVisibility(View.GONE);
        stage.addView(blackout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        banner = new NoticeBanner(this, main);
        banner.setZ(22);
        stage.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The hidden tap target is 14% of the shorter display side. On a 1920x1080 display that is
        // (int)(0.14 × 1080) = 151 px square at the top-start corner.
        int cornerSize = (int) (0.14f * Math.min(dm.widthPixels, dm.heightPixels));
        final View corner = new View(this);
        corner.setZ(25);
        corner.setOutlineProvider(null);
        corner.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN counts as a tap. Returning true consumes every touch in the
                // corner, so views below never see it.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) cornerTap();
                return true;
            }
        });
        stage.addView(corner, new FrameLayout.LayoutParams(cornerSize, cornerSize, Gravity.TOP | Gravity.START));

        linkPanel = new LinkPanel(this, main, this);
        linkPanel.setZ(27);
        stage.addView(linkPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        staff = new StaffOverlay(this, main, this);
        staff.setZ(30);
        stage.addView(staff, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // setContentView comes after all views are built, and hideSystemUi after that so the decor
        // view exists.
        setContentView(root);
        hideSystemUi();

        // The stored texts survive a restart of the activity. lastCheckIn is not stored and starts
        // as "never".
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        lastSync = prefs.getString("last_sync", lastSync);
        lastMirror = prefs.getString("last_mirror", "never");

        // A debounce. Each event cancels the pending rescans and posts both again, so a burst of
        // mount and unmount events gives two rescans, 0.4 s and 4 s after the last event.
        mediaReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                SLog.i("media event " + intent.getAction() + " " + intent.getData());
                main.removeCallbacks(rescanSoon);
                main.removeCallbacks(rescanLater);
                main.postDelayed(rescanSoon, 400);
                main.postDelayed(rescanLater, 4_000);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry a file: URI. A filter without a data scheme would match none of
        // them.
        filter.addDataScheme("file");
        registerReceiver(mediaReceiver, filter);

        SLog.i("player screen created (API " + Build.VERSION.SDK_INT + ", "
                + dm.widthPixels + "x" + dm.heightPixels + ")"
                + (link.linked() ? ", linked to " + SyncEngine.redact(link.syncUrl)
                : ", not linked"));
        // The launch intent may ask for a rescan, the staff menu or the link panel.
        handleIntent(getIntent());
    }

    @Override
    protected void onStart() {
        // Starts everything that onStop cancels. The order matters: updateLan needs started set,
        // and rescan must not return early.
        super.onStart();
        started = true;
        // Reading SD cards and USB media through File requires permission on
        // Android 10 and below; ask once before the scan that needs it.
        requestReadIfNeeded();
        registerNetwork();
        updateLan();
        // onStop stopped the player. Clearing the key makes apply call setPlaylist again, even
        // when the scan finds the same content.
        contentKey = null;
        // onStop cancelled the sync and check-in loops. Clearing the url makes configureSync see
        // a change and start them again, even when the settings are the same.
        syncUrl = "";
        rescan("start");
        main.removeCallbacks(periodicRescan);
        main.postDelayed(periodicRescan, RESCAN_MS);
        // Starts the 30 s schedule loop and blanks the screen at once if it is outside the
        // on-window.
        checkSchedule();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another app may have shown the system bars while this one was paused.
        hideSystemUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // We are no longer in front; stop decoding so another app gets the GPU.
        started = false;
        // Every main-thread loop is cancelled, so a stopped player makes no network calls. The
        // media receiver stays registered until onDestroy.
        main.removeCallbacks(periodicRescan);
        main.removeCallbacks(scheduleTick);
        main.removeCallbacks(syncTick);
        main.removeCallbacks(checkInTick);
        main.removeCallbacks(pairTick);
        // pairTick was just removed. Left true, pairPending would stop updatePairing from ever
        // scheduling a step again.
        pairPending = false;
        unregisterNetwork();
        // Reset so that the next updateLan after onStart sees a change and starts the server
        // again.
        lanWanted = false;
        stopLan();
        staff.close();
        linkPanel.close();
        player.stop();
        contentKey = null;
        SLog.i("player screen stopped (another app is in front)");
    }

    @Override
    protected void onDestroy() {
        // Cleared only if this is still the live instance. A newer activity may already have
        // replaced it.
        if (MainActivity.instance == this) MainActivity.instance = null;
        // Unregistering a receiver that is not registered throws; that case is ignored here.
        try { unregisterReceiver(mediaReceiver); } catch (Exception ignore) {}
        // quitSafely lets messages that are already due finish before the loopers stop.
        scanThread.quitSafely();
        ioThread.quitSafely();
        netThread.quitSafely();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent, not the one that created the
        // activity.
        setIntent(intent);
        handleIntent(intent);
    }

    /** An intent that brings this app's home screen to the front. */
    static Intent homeIntent(Context context) {
        // Targets the HOME activity of this package only, in a new task.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setPackage(context.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private void handleIntent(Intent intent) {
        // Each extra is handled independently, so one intent can ask for a rescan and an overlay
        // together.
        if (intent == null) return;
        if (intent.getBooleanExtra("rescan", false)) {
            contentKey = null;
            rescan("intent");
        }
        // Give the screen a moment to settle before opening an overlay.
        if (intent.getBooleanExtra("staff", false)) {
            main.postDelayed(new Runnable() {
                @Override public void run() { openStaff("intent"); }
            }, 300);
        }
        if (intent.getBooleanExtra("link", false)) {
            main.postDelayed(new Runnable() {
                @Override public void run() {
                    // The link intent opens the link panel only on an unlinked screen. A sync url
                    // from any origin counts as linked.
                    if (settings.syncUrl.isEmpty()) onLinkScreen();
                    else SLog.i("link intent ignored: already linked");
                }
            }, 300);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hide the system bars again whenever the window gets focus back.
        if (hasFocus) hideSystemUi();
    }

    @Override
    public void onBackPressed() {
        // With no overlay open nothing happens, so Back does not leave the player this way.
        if (staff.isOpen()) staff.close();
        else if (linkPanel.isOpen()) linkPanel.close();
    }

    /** Hides the status and navigation bars. */
    private void hideSystemUi() {
        // API 30 and up use the insets controller. Older releases use the deprecated visibility
        // flags. In both cases a swipe shows the bars for a moment and they hide again.
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /** True when all files are readable (SD card, USB). */
    private boolean hasStorageAccess() {
        // API 30 and up need the all-files-access grant. Older releases only need the runtime read
        // permission.
        if (Build.VERSION.SDK_INT >= 30) return Environment.isExternalStorageManager();
        return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Android 10 and older only: ask for the read permission once. Newer
     * versions have no runtime grant; all files access is allowed on a
     * settings screen instead.
     */
    private void requestReadIfNeeded() {
        // The grant is requested once per instance. The answer arrives in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < 30 && !hasStorageAccess() && !readRequested) {
            readRequested = true;
            requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 7);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any answer, granted or not, triggers a full rebuild. The scan then shows content or the
        // permission hint on the status screen.
        contentKey = null;
        rescan("permission result");
    }

    // ---- the show ----------------------------------------------------------

    private void rescan(final String reason) {
        // Nothing is scanned while stopped. onStart scans itself.
        if (!started) return;
        if (scanning) { scanAgain = true; return; }
        scanning = true;
        scan.post(new Runnable() {
            @Override public void run() {
                Sources.Found found;
                try {
                    // Sources.resolve runs on the scan thread. The result is passed back to the
                    // main thread, and only there does apply touch the player and the fields.
                    found = Sources.resolve(MainActivity.this, mirror);
                } catch (Throwable e) {
                    // A failed scan counts as finding nothing.
                    SLog.e("content scan failed", e);
                    found = new Sources.Found();
                }
                final Sources.Found result = found;
                main.post(new Runnable() {
                    @Override public void run() {
                        scanning = false;
                        // The activity may have stopped during the scan. The result is then
                        // dropped, while the follow-up scan request is still honoured and returns
                        // early on its own.
                        if (started) apply(result, reason);
                        if (scanAgain) {
                            scanAgain = false;
                            // The reason grows with each follow-up, for example "periodic
                            // (again)", so the log shows why a scan ran.
                            rescan(reason + " (again)");
                        }
                    }
                });
            }
        });
    }

    /**
     * Called on the main thread with each scan result. It takes the settings, applies screen
     * settings, then decides about the playlist: stop on empty, hold while scheduled off, swap
     * paths on same content, and restart otherwise. Afterwards it mirrors cards and refreshes
     * sync, the schedule, pairing and the LAN snapshot.
     */
    private void apply(Sources.Found found, String reason) {
        active = found;
        // The settings object is replaced on every scan, and link.applyTo fills it in before
        // anything reads it.
        settings = found.settings;
        // The stored link fills in what the folder settings leave blank.
        link.applyTo(settings, found.settingsFromFolder());

        // Warnings are logged when they change, not on every rescan: the 60 s
        // loop must not grow the log.
        String key = settings.origin + settings.warnings + settings.syncUrl;
        if (!key.equals(warningsKey)) {
            warningsKey = key;
            SLog.i("settings from " + settings.origin + ": " + settings.summary());
            for (String warning : settings.warnings) SLog.w("settings: " + warning);
        }
        // Orientation, rotation and player config follow the new settings before the playlist is
        // judged.
        applySettings();

        // Decide from content, not from where it was read: the same show may
        // be found at another path, and that must not restart anything.
        String foundKey = contentKey(found);
        // The signature holds only the paths and is compared with pathKey. foundKey holds the
        // names, sizes, durations and settings, and is compared with contentKey.
        String foundPaths = found.playlist.signature();
        boolean empty = found.playlist.isEmpty();
        if (empty) {
            // Nothing to play: stop and show the status screen.
            if (player.isRunning()) player.stop();
            // The key is stored, so a repeated empty scan does not log or stop anything again. The
            // status text is still refreshed each time.
            contentKey = foundKey;
            pathKey = foundPaths;
            showEmptyStatus();
        } else if (scheduledOff) {
            // Off by schedule: the playlist starts when the screen turns on.
            contentKey = null;
        } else if (foundKey.equals(contentKey) && player.isRunning()) {
            // Example: the same card shows up under another mount path. The names, sizes and
            // durations match, so foundKey equals contentKey. The paths differ, so only the item
            // list is swapped.
            if (!foundPaths.equals(pathKey)) {
                // Same content read from another place: swap the items
                // without restarting the show.
                SLog.i("same content, now read from " + found.label);
                pathKey = foundPaths;
                player.swapItems(found.playlist.items);
            }
        } else {
            // Reached for new content, or for the same content while the player is not running,
            // for example after onStop or a failure.
            SLog.i("playing " + found.playlist.size() + " items ("
                    + found.playlist.count(MediaFiles.Kind.IMAGE) + " images, "
                    + found.playlist.count(MediaFiles.Kind.VIDEO) + " videos) from "
                    + found.label + " [" + reason + "]"
                    + (settings.rules.isEmpty() ? ""
                    : ", " + settings.rules.size() + " play rules"));
            contentKey = foundKey;
            pathKey = foundPaths;
            // A new playlist gets another chance; onAllFailed sets the flag again if it fails.
            allFailed = false;
            player.setPlaylist(found.playlist.items);
        }

        // Copy a card's content, or only its settings, into the internal mirror.
        if (found.kind == Sources.Kind.CARD) {
            // A card with media is copied as a whole. A card that carries only settings copies
            // just its settings file, with an empty media list.
            mirrorCard(found.label, found.cardMedia, found.settingsFile);
        } else if (found.settingsOnlyCard != null) {
            mirrorCard("settings card", Collections.emptyList(), found.settingsOnlyCard);
        }
        // Card mode follows the active source: a card with content pauses sync, and anything else
        // resumes it.
        configureSync(found.kind == Sources.Kind.CARD);
        checkSchedule();
        updatePairing();
        // Runs last, so the LAN server sees the state after all of the changes above.
        lanFacts();
    }

    /** The content of a scan as one string: two scans are the same show iff it is the same. */
    private static String contentKey(Sources.Found found) {
        // One line per item, "name|size|durationMs", followed by the settings as JSON without the
        // link. Example: a.jpg of 1000 bytes shown 8000 ms gives "a.jpg|1000|8000\n". A changed
        // transition time therefore counts as a new show, while a changed link does not.
        StringBuilder key = new StringBuilder();
        for (Playlist.Item item : found.playlist.items) {
            key.append(item.name()).append('|').append(item.size)
                    .append('|').append(item.durationMs).append('\n');
        }
        key.append(Json.write(Settings.withoutLink(found.settings.raw)));
        return key.toString();
    }

    /**
     * Unknown or empty orientation strings map to UNSPECIFIED. Rotation and player config are
     * pushed on every call; the orientation is requested only when it changes.
     */
    private void applySettings() {
        int orientation;
        switch (settings.orientation) {
            case "portrait": orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; break;
            case "reverse_landscape": orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE; break;
            case "reverse_portrait": orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT; break;
            case "landscape": orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; break;
            default: orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED; break;
        }
        // This skips setRequestedOrientation when the value is unchanged, so the 60 s rescan does
        // not request the same orientation every time.
        if (orientation != appliedOrientation) {
            appliedOrientation = orientation;
            setRequestedOrientation(orientation);
        }
        stageLayout.setContentRotation(settings.rotateContent);
        player.setConfig(settings.cover, settings.transitionMs, settings.sound);
    }

    private String footerText() {
        return "IMD Signage Player " + BuildInfo.versionName(this);
    }

    /**
     * Picks one of four screens. On API 30 and up without file access it shows the setup step and
     * nothing else. Unlinked, it shows the pairing code. Linked through the stored link, it shows
     * "Connected". With a sync url from settings, it waits for the first sync.
     */
    private void showEmptyStatus() {
        if (scheduledOff) return; // outside the window nothing of ours is on screen
        String footer = footerText();
        // The help text starts with the address line. The sync line is added only when a sync url
        // is active.
        StringBuilder help = new StringBuilder(Ui.ipLine());
        if (!syncUrl.isEmpty()) help.append("\nNetwork sync: ").append(lastSync);
        if (!hasStorageAccess() && Build.VERSION.SDK_INT >= 30) {
            status.show("One-time setup",
                    "Allow \u201cAll files access\u201d so the player can read microSD cards and USB sticks.",
                    help + "\nFrom a PC instead: adb shell appops set --uid "
                            + getPackageName() + " MANAGE_EXTERNAL_STORAGE allow", footer);
            status.setAction("Open the setting", new Runnable() {
                @Override public void run() {
                    openSystem(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, true);
                }
            });
            // No code on screen while this state holds: one thing to do at a time.
            return;
        }

        if (!hasStorageAccess()) help.append("\nStorage permission is off: allow it in Android Settings > Apps");
        if (settings.syncUrl.isEmpty()) {
            // Not linked: show the pairing code.
            String noComputer = hasStorageAccess()
                    ? "No computer? Insert a microSD card or USB stick with a folder named IMD_SIGNAGE."
                    : "No computer? Insert a microSD card or USB stick with a folder named IMD_SIGNAGE. (Storage permission is off: Android Settings > Apps.)";
            status.showLink(Pairing.formatCode(pairCode), Ui.networkLine(), pairStateText(),
                    noComputer, footer);
        } else {
            // The screen counts as ours only when the stored link is the url actually in use. A
            // url from folder settings gets the generic waiting text.
            boolean ours = link.linked() && settings.syncUrl.equals(link.syncUrl);
            if (ours) {
                String name = link.screenName;
                status.show("Connected", "This screen is connected to IMD Signage Studio"
                        + (name.isEmpty() ? "" : " as \u201c" + name + "\u201d")
                        + ". Waiting for a show: in Studio, press \u201cPut it on my screen\u201d.",
                        help.toString(), footer);
            } else {
                status.show("No content yet",
                        "Waiting for the first network sync. Or insert a microSD card or USB stick with a folder named IMD_SIGNAGE.",
                        help.toString(), footer);
            }
        }
    }

    // ---- Player.Listener ---------------------------------------------------

    @Override
    public void onItemShown(Playlist.Item item, int index, int total) {
        // Any shown item proves the playlist works, so the error state ends and the status screen
        // goes away.
        allFailed = false;
        if (status.showing()) status.hide();
        lanFacts();
    }

    @Override
    public void onIdle() {
        // The play rules allow no file right now: hide the status screen.
        if (status.showing()) status.hide();
        lanFacts();
    }

    @Override
    public void onAllFailed(int count) {
        // Called by the player once every file in the playlist has failed; count is the number of
        // files.
        SLog.w("none of the " + count + " files could be played from " + active.label);
        // Drop the content key so the next rescan rebuilds the playlist even
        // when the content is unchanged.
        contentKey = null;
        allFailed = true;
        lanFacts();
        // onAllFailed returns here while the schedule has the screen off. The flag and the cleared
        // key still take effect, so the LAN state reads "error" until an item is shown.
        if (scheduledOff) return; // the blackout stays on top
        status.show("Content could not be played",
                "Files were found but none could be opened. Use JPG, PNG or WebP images and H.264 MP4 videos.",
                "Source: " + active.label + "\n" + Ui.ipLine(), footerText());
    }

    /**
     * Files without a rule always play. Otherwise the current local time goes to Rules.allows: the
     * month is shifted from the 0-based Calendar value to 1–12, and the time becomes minutes since
     * midnight. For example, 14:30 becomes 14 × 60 + 30 = 870.
     */
    private boolean ruleAllowsNow(String name) {
        Rules.Rule rule = Rules.find(settings.rules, name);
        if (rule == null) return true;
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        return Rules.allows(rule,
                calendar.get(java.util.Calendar.YEAR),
                calendar.get(java.util.Calendar.MONTH) + 1,
                calendar.get(java.util.Calendar.DATE),
                calendar.get(java.util.Calendar.HOUR_OF_DAY) * 60
                        + calendar.get(java.util.Calendar.MINUTE));
    }

    // ---- sync and the file mirror -------------------------------------------

    private Mirror mirror;
    /**
     * The current settings without the link. configureSync sets it, and runSync captures it for
     * the sync engine.
     */
    private Map<String, Object> syncBase;
    /**
     * The reported version comes from the show_version setting when that is set, and from the
     * found content otherwise. It is empty when neither exists.
     */
    private String playingVersion() {
        // settings.show_version wins; otherwise the version of the content found.
        if (!settings.showVersion.isEmpty()) return settings.showVersion;
        return active.version == null ? "" : active.version;
    }

    /**
     * The shift by 20 divides by 1,048,576. For example, 5,368,709,120 usable bytes give 5120 MB.
     */
    private long freeMb() {
        return getFilesDir().getUsableSpace() >> 20;
    }

    /**
     * The check-in url carries the device id, the app version, the playing version, the screen
     * state and the free space. Both runSync and runCheckIn use it.
     */
    private String fetchUrl(String base, String state) {
        return SyncEngine.checkInUrl(base, deviceId, BuildInfo.versionName(this),
                playingVersion(), state, freeMb());
    }

    /**
     * Sent with every sync and check-in, and passed to Pairing for its requests.
     */
    private String userAgent() {
        return "IMD-Signage-Player/" + BuildInfo.versionName(this)
                + " (Android " + Build.VERSION.RELEASE + ")";
    }

    /**
     * Copies card content into the internal mirror on the io thread. The result is handled back on
     * the main thread, where it is logged, the card's settings are handed to the link store, and a
     * rescan follows when the mirror changed.
     */
    private void mirrorCard(final String label, final List<File> media, final File settingsFile) {
        if (mirrorBusy) return;
        mirrorBusy = true;
        io.post(new Runnable() {
            @Override public void run() {
                final Mirror.Result r = mirror.importFromCard(label, media, settingsFile, RESERVE_BYTES);
                Map<String, Object> cardSettings = null;
                // The card's settings are read only after a copy that changed something, with the
                // read capped at 256 KiB. A parse error leaves s null, and the link store is then
                // left alone.
                if (r.changed && settingsFile != null) {
                    try { cardSettings = Json.parseObject(FileOps.readText(settingsFile, 256 * 1024)); }
                    catch (RuntimeException ignore) {}
                }
                final Map<String, Object> s = cardSettings;
                main.post(new Runnable() {
                    @Override public void run() {
                        mirrorBusy = false;
                        // Logged and stored only on change or failure, so a card that is rescanned
                        // every 60 s and is unchanged leaves no trace.
                        if (r.changed || !r.ok) {
                            lastMirror = clock.format(new Date()) + " " + r;
                            save("last_mirror", lastMirror);
                            SLog.i("internal copy of " + label + ": " + r);
                        }
                        // The second argument tells the link store whether the card carried
                        // settings only, with no media.
                        if (s != null) link.adoptFromCard(s, media.isEmpty());
                        // A rescan follows only a change. The scan after a change copies again,
                        // finds nothing new, and stops there instead of looping.
                        if (r.changed) rescan("internal copy updated");
                    }
                });
            }
        });
    }

    /**
     * Set up sync from the current settings. With a card that has content,
     * sync pauses and only check-ins run.
     */
    private void configureSync(boolean cardMode) {
        // changed is true when the url, the interval or card mode differs from the last call.
        // Example: the same url with the interval going from 15 to 30 minutes posts a fresh sync
        // after 2 s. An unchanged call leaves the running timers alone.
        String url = settings.syncUrl;
        boolean changed = !url.equals(syncUrl) || settings.syncMinutes != syncMinutes
                || cardMode != syncSuspended;
        syncUrl = url;
        syncMinutes = settings.syncMinutes;
        syncSuspended = cardMode;
        // Refreshed on every call, so the next sync sends the current settings even when the
        // timers are not restarted.
        syncBase = Settings.withoutLink(settings.raw);
        // Without a url both loops are cancelled; they come back when a later scan supplies a url.
        if (url.isEmpty()) {
            main.removeCallbacks(syncTick);
            main.removeCallbacks(checkInTick);
            return;
        }
        if (cardMode) {
            main.removeCallbacks(syncTick);
            if (changed) {
                // Mode transitions are logged; every 60 s rescan re-derives the
                // link from settings and must not log a line every time.
                SLog.i("sync paused: a card with content is inserted (card wins);"
                        + " checking in every " + syncMinutes + " min");
                main.removeCallbacks(checkInTick);
                main.postDelayed(checkInTick, 10_000); // the first check-in after 10 s
            }
            return;
        }
        // In sync mode the check-in loop is cancelled, whether or not anything changed.
        main.removeCallbacks(checkInTick);
        if (changed) {
            SLog.i("sync on: " + SyncEngine.redact(url) + " every " + syncMinutes + " min");
            main.removeCallbacks(syncTick);
            main.postDelayed(syncTick, 2_000);
        }
    }

    /**
     * Only one state is reported, picked by the first matching test. A screen that has a card in
     * and is also scheduled off reports "card".
     */
    private String screenState() {
        // Severity: paused by a card beats a blanked screen beats an error beats playing.
        if (syncSuspended) return "card";
        if (scheduledOff) return "off";
        if (allFailed) return "error";
        if (active.playlist.isEmpty() || player.isIdle() || !player.isRunning()) return "idle";
        return "playing";
    }

    /**
     * Removing syncTick first keeps a direct call from leaving a second timer behind. The url,
     * fetch url, base settings and user agent are captured on the main thread, so the io thread
     * reads no main-thread fields.
     */
    private void runSync() {
        main.removeCallbacks(syncTick);
        if (!started || syncUrl.isEmpty() || syncSuspended) return;
        if (syncRunning) return;
        syncRunning = true;
        final String url = syncUrl;
        final String fetch = fetchUrl(url, screenState());
        final Map<String, Object> base = syncBase;
        final String ua = userAgent();
        io.post(new Runnable() {
            @Override public void run() {
                // Off the main thread: a sync may download a whole show.
                final Mirror.Result r = SyncEngine.run(mirror, url, fetch, base, ua, RESERVE_BYTES);
                main.post(new Runnable() {
                    @Override public void run() {
                        syncRunning = false;
                        onSyncResult(url, r);
                    }
                });
            }
        });
    }

    /** Handles the answer of one sync run. */
    private void onSyncResult(String url, Mirror.Result r) {
        // Three outcomes: 410 unlinks, an answer (ok or noShow) counts as connected, and anything
        // else is a failure. Each outcome is stamped into lastSync and stored.
        String stamp = clock.format(new Date());
        if (r.unlinked) {
            lastSync = stamp + " disconnected: the screen was removed in IMD Signage Studio (HTTP 410)";
            save("last_sync", lastSync);
            SLog.w("sync: HTTP 410 from " + SyncEngine.redact(url)
                    + ": unlinked, keeping the current show");
            // Only unlink if the loop is still on the url that answered 410.
            if (url.equals(syncUrl)) forgetLink(true, "HTTP 410", url);
            return;
        }
        // noShow is a definite answer, not a failure: it is logged and scheduled
        // like a success, and it scans too, so the status screen turns into
        // "connected".
        boolean connected = r.ok || r.noShow;
        if (connected) {
            // A sync_url that answered becomes the stored link.
            if (!url.equals(link.syncUrl)) {
                // The interval from the answer wins when it is positive; otherwise the current
                // interval is kept.
                link.link(url, r.syncMinutes > 0 ? r.syncMinutes : syncMinutes,
                        r.screenName, null, "folder settings.json");
            } else {
                link.update(r.syncMinutes, r.screenName);
            }
        }
        // A notice id in the answer is handed to showNotice, which acts at most once per id.
        if (r.noticeId != null) showNotice(r.noticeId, r.noticeText, r.noticeSeconds, r.noticeClear);
        lastSync = stamp + " " + (r.ok ? (r.changed ? "updated, " : "") + r.message
                : r.noShow ? "connected, no show sent yet" : "failed: " + r.message);
        save("last_sync", lastSync);
        if (r.ok) SLog.i("sync: " + r);
        else if (r.noShow) SLog.i("sync: no show published yet");
        else SLog.w("sync: " + r + " (still playing the current content)");

        // A changed mirror forces a rebuild. An answer with no change still rescans when the
        // status screen is up or the server answered, so "no content" can turn into "Connected".
        if (r.changed) {
            contentKey = null; // the mirror is ours; do not suppress the scan
            rescan("sync");
        } else if (status.showing() || connected) {
            rescan("sync answered"); // no show yet, or just turned away: look again
        }

        if (started && !syncUrl.isEmpty() && !syncSuspended) {
            // Examples with a 15-minute interval: a changed show gives 15 s, an unchanged answer
            // gives 15 min, and a failure gives min(15, 5) = 5 min. With a 2-minute interval a
            // failure gives 2 min.
            int minutes = r.syncMinutes > 0 ? r.syncMinutes : syncMinutes;
            // A new version is followed up after 15 s instead of waiting out
            // the interval. After a failure the next try comes within five minutes.
            long delay = r.changed ? 15_000L
                    : (connected ? minutes : Math.min(minutes, 5)) * 60_000L;
            main.removeCallbacks(syncTick);
            main.postDelayed(syncTick, delay);
        }
    }

    /**
     * Runs only in card mode: a card pauses sync, but the screen still reports itself. The
     * interval is the current syncMinutes, and no answer is needed to schedule the next one.
     */
    private void runCheckIn() {
        main.removeCallbacks(checkInTick);
        if (!started || syncUrl.isEmpty() || !syncSuspended) return;
        final String url = syncUrl; // captured: a check-in may not decide about a different url
        final String fetch = fetchUrl(url, "card");
        final String ua = userAgent();
        net.post(new Runnable() {
            @Override public void run() {
                // SyncEngine.checkIn returns the HTTP status, or a negative value when there was
                // no answer.
                final int code = SyncEngine.checkIn(fetch, ua);
                main.post(new Runnable() {
                    @Override public void run() {
                        lastCheckIn = clock.format(new Date())
                                + (code < 0 ? " no answer" : " HTTP " + code);
                        SLog.i("check-in (card inserted): " + (code < 0 ? "no answer" : "HTTP " + code));
                        // As with sync, a 410 unlinks only if the url is still the one in use.
                        if (code == 410 && url.equals(syncUrl)) {
                            lastSync = clock.format(new Date())
                                    + " disconnected: the screen was removed in IMD Signage Studio (HTTP 410)";
                            save("last_sync", lastSync);
                            forgetLink(true, "HTTP 410 on check-in", url);
                            return;
                        }
                        if (started && syncSuspended && !syncUrl.isEmpty()) {
                            main.postDelayed(checkInTick, syncMinutes * 60_000L);
                        }
                    }
                });
            }
        });
    }

    /**
     * Drops the link; the current show keeps playing. With showNotice the
     * screen was removed in Studio and a disconnect notice may be shown;
     * without it the staff menu asked.
     */
    private void forgetLink(boolean showNotice, String reason, String url) {
        // Drops the link, cancels both loops and any pairing, then rescans so that apply
        // re-derives the settings without the link. The running player is not stopped.
        SLog.i("unlinked (" + reason + "); the current show keeps playing");
        boolean shownHere = false;
        // link.disconnected decides whether the notice banner is shown on this screen.
        if (showNotice) shownHere = link.disconnected(url);
        else {
            link.unlink(false);
            lastSync = clock.format(new Date()) + " disconnected from the staff menu";
        }
        // The 410 callers store their own lastSync text before calling, so only the staff-menu
        // path saves here.
        if (!showNotice) save("last_sync", lastSync);
        if (shownHere) {
            SLog.i("disconnect notice shown for " + DISCONNECTED_SECONDS + " s");
            // The text depends on whether anything is still there to play.
            banner.show(active.playlist.isEmpty() ? DISCONNECTED_EMPTY_TEXT : DISCONNECTED_TEXT,
                    DISCONNECTED_SECONDS);
        }
        main.removeCallbacks(syncTick);
        main.removeCallbacks(checkInTick);
        pairing = null;
        pairCode = "";
        pairError = "";
        rescan("unlinked");
    }

    /** A notice from the sync answer, shown once per id; clear takes it off. */
    private void showNotice(String id, String text, int seconds, boolean clear) {
        // The last id is kept in preferences, so a notice repeated in every sync answer acts once,
        // even across restarts. A clear request is recorded by id in the same way.
        String shown = getSharedPreferences(PREFS, MODE_PRIVATE).getString("notice_id", "");
        if (id.equals(shown)) return;
        save("notice_id", id);
        if (clear) {
            SLog.i("notice " + id + ": take the message off");
            banner.dismiss();
            return;
        }
        SLog.i("notice " + id + ": \"" + text + "\" for " + seconds + " s");
        banner.show(text, seconds);
    }

    /**
     * Non-null only while registered; registerNetwork checks it to avoid registering twice.
     */
    private ConnectivityManager.NetworkCallback netCb;

    /** Registered while the player is in front. */
    private void registerNetwork() {
        // The callbacks arrive on a system thread and post their work to main. When a network
        // comes up, sync runs after 3 s and a pairing step after 2 s, unless one is already
        // running. Losing the network only refreshes texts and the LAN state.
        if (netCb != null) return;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) return;
        netCb = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                main.post(new Runnable() {
                    @Override public void run() {
                        // The status screen shows the address; refresh it.
                        if (status.showing()) showEmptyStatus();
                        refreshLinkUi();
                        updateLan();
                        // The pending sync timer is replaced, so a fresh network does not wait out
                        // a long interval.
                        if (!syncUrl.isEmpty() && !syncSuspended && !syncRunning) {
                            main.removeCallbacks(syncTick);
                            main.postDelayed(syncTick, 3_000);
                        }
                        if (pairingWanted() && !pairBusy) {
                            main.removeCallbacks(pairTick);
                            pairPending = true;
                            main.postDelayed(pairTick, 2_000);
                        }
                    }
                });
            }
            @Override public void onLost(Network network) {
                main.post(new Runnable() {
                    @Override public void run() {
                        if (status.showing()) showEmptyStatus();
                        refreshLinkUi();
                        updateLan();
                    }
                });
            }
        };
        try {
            // The registration is attempted inside a try, and an exception leaves netCb null.
            cm.registerDefaultNetworkCallback(netCb);
        } catch (Exception e) {
            SLog.w("network callback refused: " + e);
            netCb = null;
        }
    }

    /**
     * Errors while unregistering are ignored; netCb is cleared either way.
     */
    private void unregisterNetwork() {
        if (netCb == null) return;
        try {
            ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(netCb);
        } catch (Exception ignore) {}
        netCb = null;
    }

    private void save(String key, String value) {
        // apply writes asynchronously and does not block the main thread.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(key, value).apply();
    }

    // ---- cloud pairing -------------------------------------------------------

    /** Start pairing when the panel asks and retire it otherwise. */
    private void updatePairing() {
        // When pairing is not wanted, the pending step is cancelled. A running step finishes, and
        // pairStep does not schedule another.
        if (!pairingWanted()) {
            main.removeCallbacks(pairTick);
            pairPending = false;
            return;
        }
        // A new Pairing replaces the old one when none exists, when the cloud url changed, or when
        // the old one has finished. The code and the error are reset, and any pending step is
        // cancelled.
        if (pairing == null || !pairing.cloudUrl().equals(settings.cloudUrl)
                // A finished pairing is replaced by a fresh one.
                || pairing.state == Pairing.State.LINKED) {
            pairing = new Pairing(settings.cloudUrl, device(), userAgent());
            pairCode = "";
            pairError = "";
            main.removeCallbacks(pairTick);
            pairPending = false;
            SLog.i("pairing with " + settings.cloudUrl + " (device " + deviceId + ")");
        }
        // Never two steps at once: only schedule one when none is pending or running.
        if (!pairBusy && !pairPending) {
            pairPending = true;
            main.post(pairTick);
        }
    }

    /** What this device says about itself to the pairing service. */
    private Pairing.Device device() {
        // The stage size is used once it has been laid out, and the display metrics before that.
        Pairing.Device d = new Pairing.Device();
        d.id = deviceId;
        d.model = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        d.android = Build.VERSION.RELEASE;
        d.app = BuildInfo.versionName(this);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        d.width = stage.getWidth() > 0 ? stage.getWidth() : dm.widthPixels;
        d.height = stage.getHeight() > 0 ? stage.getHeight() : dm.heightPixels;
        return d;
    }

    private void pairStep() {
        // Cleared first, because this is the posted step running. The checks below may end the
        // loop here.
        pairPending = false;
        if (!pairingWanted() || pairBusy) return;
        final Pairing p = pairing;
        if (p == null) return;
        pairBusy = true;
        net.post(new Runnable() {
            @Override public void run() {
                // step runs on the net thread and returns the delay until the next step. Its
                // fields are copied there, before the result is posted back.
                final long delay = p.step(SystemClock.elapsedRealtime());
                final String code = p.code;
                final String err = p.lastError;
                final String url = p.syncUrl;
                final String name = p.name;
                final int minutes = p.syncMinutes;
                final boolean done = p.state == Pairing.State.LINKED;
                main.post(new Runnable() {
                    @Override public void run() {
                        pairBusy = false;
                        // The pairing was replaced while the step ran. The result is dropped, and
                        // updatePairing schedules a step for the new object.
                        if (p != pairing) { updatePairing(); return; }
                        pairCode = code;
                        pairError = err;
                        if (done) { onLinked(url, minutes, name); return; }
                        refreshLinkUi();
                        if (pairingWanted()) {
                            pairPending = true;
                            // A negative delay is clamped to 0, so the next step runs at once.
                            main.postDelayed(pairTick, Math.max(0, delay));
                        }
                    }
                });
            }
        });
    }

    /**
     * Stores the new link, closes the pairing and shows the linked panel. The rescan makes apply
     * pick up the link, and configureSync starts the first sync 2 s later.
     */
    private void onLinked(String url, int minutes, String name) {
        SLog.i("linked to IMD Signage Studio"
                + (name.isEmpty() ? "" : " as \"" + name + "\"") + "; syncing now");
        // Store the link the pairing service handed out, with the cloud it came from.
        link.link(url, minutes, name, settings.cloudUrl, "studio");
        pairing = null;
        pairCode = "";
        pairError = "";
        linkPanel.showLinked(name);
        save("last_sync", lastSync = clock.format(new Date())
                + " connected" + (name.isEmpty() ? "" : " as " + name) + ", first sync starting");
        // The next scan picks up the new link and starts the sync.
        rescan("linked");
    }

    // ---- the live panels -------------------------------------------------------

    private String pairStateText() {
        // With no code yet, the text says a code is being fetched or that the cloud cannot be
        // reached. Without any network address it is empty. With a code, only an error adds text.
        String cloud = SyncEngine.host(settings.cloudUrl);
        boolean hasNetwork = !Ui.ipAddresses().isEmpty();
        if (pairCode.isEmpty()) {
            if (!pairError.isEmpty())
                return hasNetwork ? "Cannot reach " + cloud + " yet. Trying again." : "";
            return hasNetwork ? "Getting a code from " + cloud + "\u2026" : "";
        }
        // A failing poll is not a failing pairing: the code stays valid and
        // the loop keeps trying. Say that, so nobody presses anything.
        if (!pairError.isEmpty()) return "Connection trouble, trying again. The code stays valid.";
        return "";
    }

    private void refreshLinkUi() {
        // Both places that can show a code are refreshed, each only while it is visible.
        String code = Pairing.formatCode(pairCode);
        String ip = Ui.networkLine();
        String state = pairStateText();
        if (status.linkShowing()) status.updateLink(code, ip, state);
        if (linkPanel.isCloudOpen()) linkPanel.update(code, ip, state);
    }

    // ---- LAN ----------------------------------------------------------

    /** Copy of what the LAN server needs, taken on the main thread. */
    private void lanFacts() {
        // Taken on the main thread and published through the volatile fields. The LAN server
        // threads read these copies, never the live objects.
        lanCloud = !settings.syncUrl.isEmpty();
        lanCard = active.kind == Sources.Kind.CARD;
        lanState = screenState();
        lanBase = new LinkedHashMap<>(Settings.withoutLink(settings.raw));
        DisplayMetrics dm = getResources().getDisplayMetrics();
        lanW = stage.getWidth() > 0 ? stage.getWidth() : dm.widthPixels;
        lanH = stage.getHeight() > 0 ? stage.getHeight() : dm.heightPixels;
    }

    /** The LAN runs while the player is in front and has a network address. */
    private void updateLan() {
        // True only while started and holding at least one address. The server is started or
        // stopped only when this decision changes.
        boolean wanted = started && !Ui.ipAddresses().isEmpty();
        if (wanted == lanWanted) return;
        lanWanted = wanted;
        if (wanted) startLan();
        else stopLan();
    }

    private void startLan() {
        // The snapshot is taken first, so the server starts with current facts.
        lanFacts();
        net.post(new Runnable() {
            @Override public void run() {
                try {
                    // The server and the beacon listen on fixed ports 47800 and 47801. The
                    // broadcast lock is taken after both have started.
                    lan.start(47800);
                    beacon.start(47801);
                    holdBroadcasts(true);
                } catch (Exception e) {
                    SLog.w("lan: could not start: " + e);
                }
            }
        });
    }

    private void stopLan() {
        // Posted to net like startLan, so a start and a stop run in the order they were requested.
        net.post(new Runnable() {
            @Override public void run() {
                // The beacon goes first, so nobody is pointed at a server that is stopping.
                beacon.stop();
                lan.stop();
                holdBroadcasts(false);
            }
        });
    }

    /** Multicast packets are dropped while the Wi-Fi radio sleeps; see {@link #lanLock}. */
    private void holdBroadcasts(boolean on) {
        // The lock is not reference counted, so one release undoes it. Asking to hold it while
        // already holding it does nothing.
        try {
            if (on && lanLock == null) {
                WifiManager wifi = (WifiManager) getApplicationContext()
                        .getSystemService(WIFI_SERVICE);
                if (wifi == null) return;
                lanLock = wifi.createMulticastLock("imds-find");
                lanLock.setReferenceCounted(false);
                lanLock.acquire();
            } else if (!on && lanLock != null) {
                lanLock.release();
                lanLock = null;
            }
        } catch (Exception e) {
            SLog.w("lan: broadcast lock: " + e);
        }
    }

    /** What the LAN server reads from this screen and reports back to it. */
    private LanServer.Host lanHost() {
        // The server calls these methods from its own threads. Getters return the volatile
        // snapshots, and every UI change is posted to main.
        return new LanServer.Host() {
            @Override public String deviceId() { return deviceId; }
            @Override public String appVersion() { return BuildInfo.versionName(MainActivity.this); }
            @Override public int width() { return lanW; }
            @Override public int height() { return lanH; }
            @Override public boolean cloudConnected() { return lanCloud; }
            @Override public boolean cardIn() { return lanCard; }
            @Override public String state() { return lanState; }
            @Override public Map<String, Object> baseSettings() {
                // A fresh copy per call, so the caller can change it without touching the
                // snapshot.
                return new LinkedHashMap<>(lanBase);
            }
            @Override public void showCode(final String code, final int seconds) {
                main.post(new Runnable() {
                    @Override public void run() {
                        // A null code means the request is over, and the panel closes.
                        if (code == null) { linkPanel.closeLan(); return; }
                        if (staff.isOpen()) staff.close(); // the code must be visible
                        SLog.i("lan: a computer asked to connect; the code is on the screen for "
                                + seconds + " s");
                        linkPanel.openLan(code, Ui.networkLine(), seconds);
                    }
                });
            }
            @Override public void connected(final String name) {
                main.post(new Runnable() { @Override public void run() { linkPanel.showLanConnected(name); } });
            }
            @Override public void committed(final String version) {
                main.post(new Runnable() {
                    @Override public void run() {
                        SLog.i("lan: show " + version + " is the internal copy now");
                        lastMirror = clock.format(new Date()) + " show " + version
                                + " from a computer on this network";
                        save("last_mirror", lastMirror);
                        // The mirror now holds a show from the network, so the playlist is rebuilt
                        // even if the key would match.
                        contentKey = null;
                        rescan("show from this network");
                    }
                });
            }

            /**
             * Runs the work on the io thread, so it never overlaps card copies
             * or sync runs, and waits up to ten minutes for the result.
             */
            @Override public <T> T onIo(Callable<T> work) throws Exception {
                // The FutureTask is queued on io behind any copy or sync, and the LAN thread
                // blocks in get. A timeout throws to the caller. Called from the io thread itself,
                // the task would wait behind its caller until the ten minutes ran out.
                FutureTask<T> task = new FutureTask<>(work);
                io.post(task);
                return task.get(10, TimeUnit.MINUTES);
            }
        };
    }

    // ---- scheduled off ---------------------------------------------

    private void checkSchedule() {
        // A stopped screen schedules nothing; onStart checks again.
        main.removeCallbacks(scheduleTick);
        // Recomputes on/off from the current minute of the day. It acts only on a change between
        // on and off, then reposts itself every 30 s.
        if (!started) return;
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        int now = calendar.get(java.util.Calendar.HOUR_OF_DAY) * 60
                + calendar.get(java.util.Calendar.MINUTE);
        // Without a schedule the screen counts as on. Otherwise Schedule.isOn decides from the on
        // and off minutes, for example 7:00 as 420 and 19:00 as 1140.
        boolean on = !settings.hasSchedule() || Schedule.isOn(settings.scheduleOn, settings.scheduleOff, now);
        if (!on && !scheduledOff) {
            scheduledOff = true;
            SLog.i("schedule: screen off until " + Schedule.formatHm(settings.scheduleOn));
            player.stop(); // stops decoding too; the files stay in the mirror
            blackout.setVisibility(View.VISIBLE);
            // Brightness 0 dims the backlight under the black layer. -1 hands brightness back to
            // the system setting.
            setBrightness(0f);
        } else if (on && scheduledOff) {
            scheduledOff = false;
            SLog.i("schedule: screen on");
            blackout.setVisibility(View.GONE);
            setBrightness(-1f);
            // The player was stopped at switch-off, so the playlist is rebuilt from a fresh scan.
            contentKey = null;
            rescan("schedule on"); // rebuild the playlist
        }
        main.postDelayed(scheduleTick, SCHEDULE_MS);
    }

    private void setBrightness(float value) {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.screenBrightness = value;
        getWindow().setAttributes(attrs);
    }

    // ---- staff menu -------------------------------------------------

    /** Five taps within three seconds open the staff menu. */
    private void cornerTap() {
        // Example: taps at 0, 0.6, 1.2, 1.8 and 2.4 s open the menu on the fifth. If the fifth
        // comes at 3.2 s, the tap at 0 is older than 3 s and is dropped, leaving four. The list is
        // cleared after opening, so a sixth tap starts a new count.
        long now = SystemClock.uptimeMillis();
        taps.addLast(now);
        while (!taps.isEmpty() && now - taps.peekFirst() > 3_000) taps.removeFirst();
        if (taps.size() >= 5) {
            taps.clear();
            openStaff("5 corner taps");
        }
    }

    private void openStaff(String reason) {
        // The staff menu takes the place of the link panel, and the show is paused until
        // onStaffClosed resumes it.
        if (staff.isOpen()) return;
        SLog.i("staff menu requested (" + reason + ")");
        if (linkPanel.isOpen()) linkPanel.close();
        player.pause();
        staff.open();
    }

    /**
     * The staff menu and then the link panel see each key first. Ctrl+Alt+S opens the menu. Esc
     * and Back are consumed: a first press starts the 3 s hold timer, release cancels it, and
     * auto-repeats are ignored.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The staff menu and the link panel get keys first.
        if (staff.handleKey(event)) return true;
        // While the staff menu is open, other keys are dispatched as usual.
        if (staff.isOpen()) return super.dispatchKeyEvent(event);
        if (linkPanel.handleKey(event)) return true;
        int code = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        if (down && code == KeyEvent.KEYCODE_S && event.isCtrlPressed() && event.isAltPressed()) {
            openStaff("Ctrl+Alt+S");
            return true;
        }
        if (code != KeyEvent.KEYCODE_ESCAPE && code != KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(event);
        }
        if (down && event.getRepeatCount() == 0) {
            main.removeCallbacks(escHold);
            main.postDelayed(escHold, 3_000);
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            main.removeCallbacks(escHold);
        }
        return true; // never exit the player on Esc: wall screens should not drop to the launcher
    }

    // ---- StaffOverlay.Host -------------------------------------------

    @Override public String pin() { return settings.pin; }

    @Override public void onStaffClosed() {
        // Resumes the show paused in openStaff.
        player.resume();
        hideSystemUi();
    }

    @Override public void onRescan() {
        // A manual rescan always rebuilds the playlist.
        contentKey = null; // the human asked: rebuild, even if nothing changed
        rescan("staff menu");
    }

    @Override
    public int onForgetComputers() {
        // The count is read before forgetting, so the caller learns how many were removed.
        int forgotten = lan.computers();
        lan.forgetComputers();
        SLog.i("lan: the staff menu forgot " + forgotten + " computers");
        return forgotten;
    }

    /**
     * Any sync url counts, including one from folder settings and not from a stored link.
     */
    @Override public boolean isLinked() { return !settings.syncUrl.isEmpty(); }

    @Override
    public String linkSummary() {
        // The screen name is shown only for the stored link. A url from settings instead names its
        // origin.
        StringBuilder s = new StringBuilder();
        boolean ours = link.linked() && settings.syncUrl.equals(link.syncUrl);
        if (!link.screenName.isEmpty() && ours) s.append("Screen name: ").append(link.screenName).append('\n');
        s.append("Sync: ").append(SyncEngine.host(settings.syncUrl))
                .append(", every ").append(syncMinutes).append(" min\n");
        // The sync_url is not the stored link: say where it comes from.
        if (!ours) s.append("(sync_url from ").append(settings.origin).append(")\n");
        s.append("Last sync: ").append(lastSync).append('\n');
        if (syncSuspended) {
            s.append("Card inserted: sync paused, last check-in ").append(lastCheckIn).append('\n');
        }
        return s.append("\nDisconnect: this screen stops getting shows from Studio and keeps "
                + "playing what it has. It can be connected again with a new code.").toString();
    }

    @Override public void onLinkScreen() {
        // Opening the panel makes pairingWanted true, so updatePairing starts the code loop.
        SLog.i("link panel opened");
        linkPanel.open();
        updatePairing();
        refreshLinkUi();
    }

    /**
     * The staff-menu path of forgetLink, with no notice.
     */
    @Override public void onUnlink() { forgetLink(false, "staff menu", null); }

    @Override public void onLinkPanelClosed() {
        // Closing the panel may end the wish to pair, so the loop is stopped or kept.
        updatePairing();
    }

    @Override
    public void openSystem(String action, boolean withOwnPackage) {
        // The package URI points the settings screen at this app. If the requested screen cannot
        // be opened, the general settings screen is tried, and a failure of that too is ignored.
        Intent intent = new Intent(action);
        if (withOwnPackage) intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
            SLog.i("opened " + action);
        } catch (Exception e) {
            SLog.w("cannot open " + action + ": " + e);
            try {
                startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ignored) {}
        }
    }

    @Override
    public String aboutText() {
        // Text for the About screen, built fresh on each call from live state: device, source,
        // playlist, rules, link, LAN, sync, permissions and logs.
        StringBuilder s = new StringBuilder();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        s.append("Version ").append(BuildInfo.versionName(this))
                .append("  (").append(getPackageName()).append(")\n");
        s.append("Android ").append(Build.VERSION.RELEASE).append(" / API ").append(Build.VERSION.SDK_INT)
                .append(", ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        s.append("Screen ").append(dm.widthPixels).append('x').append(dm.heightPixels)
                .append(", content rotation ").append(stageLayout.contentRotation()).append("\n\n");

        s.append("Source: ").append(active.label).append('\n');
        if (!settings.showName.isEmpty() || !playingVersion().isEmpty()) {
            s.append("Show: ").append(settings.showName.isEmpty() ? "-" : settings.showName)
                    .append(" (").append(playingVersion().isEmpty() ? "-" : playingVersion()).append(")\n");
        }
        s.append("Content: ").append(active.playlist.size()).append(" files (")
                .append(active.playlist.count(MediaFiles.Kind.IMAGE)).append(" images, ")
                .append(active.playlist.count(MediaFiles.Kind.VIDEO)).append(" videos)\n");
        Playlist.Item now = player.current();
        if (now != null) s.append("Now: ").append(now.name()).append('\n');
        else if (player.isIdle()) s.append("Now: nothing (play rules allow no file at this time)\n");
        s.append("Settings: ").append(settings.summary()).append('\n');
        s.append("  from ").append(settings.origin).append('\n');
        for (String warning : settings.warnings) s.append("  ! ").append(warning).append('\n');

        if (!settings.rules.isEmpty()) {
            s.append("Play rules (now ").append(clock.format(new Date())).append("):\n");
            // Each rule is checked against the current time with the same ruleAllowsNow the player
            // gate uses.
            for (Map.Entry<String, Rules.Rule> entry : settings.rules.entrySet()) {
                s.append("  ").append(entry.getKey()).append(": ")
                        .append(entry.getValue().describe())
                        .append(ruleAllowsNow(entry.getKey()) ? "  - plays now" : "  - not now")
                        .append('\n');
            }
        }

        s.append("\nIMD Signage Studio: ");
        boolean ours = link.linked() && settings.syncUrl.equals(link.syncUrl);
        if (ours) {
            s.append("connected")
                    .append(link.screenName.isEmpty() ? "" : " as \u201c" + link.screenName + "\u201d")
                    .append(" (").append(SyncEngine.host(link.syncUrl)).append(")\n");
        } else if (!settings.syncUrl.isEmpty()) {
            // The sync_url comes from the settings, not from a Studio link.
            s.append("not connected (sync_url from ").append(settings.origin).append(")\n");
        } else {
            s.append("not connected")
                    .append(pairCode.isEmpty() ? "" : " (code " + Pairing.formatCode(pairCode) + ")")
                    .append('\n');
        }
        s.append("Cloud: ").append(SyncEngine.host(settings.cloudUrl))
                .append(", device ").append(deviceId).append('\n');
        // The LAN state an operator cannot see otherwise: whether Studio can
        // reach this screen at all, at which address, and whether anyone is
        // connected to it right now.
        List<String> ips = Ui.ipAddresses();
        // Reported only while the server runs. The first address is shown, and the port matches
        // the one used in startLan.
        int connected = lan.computers();
        s.append("This network: ");
        if (!lan.running()) {
            s.append("off (no network address)\n");
        } else {
            s.append("Studio can put shows on this screen at ")
                    .append(ips.isEmpty() ? "-" : ips.get(0))
                    .append(" (port 47800), ")
                    .append(connected).append(connected == 1 ? " computer" : " computers")
                    .append(" connected")
                    .append(lan.name().isEmpty() ? "" : ", screen name \u201c" + lan.name() + "\u201d")
                    .append('\n');
        }
        s.append("Last card copy: ").append(lastMirror).append('\n');
        s.append("Last sync: ").append(syncUrl.isEmpty() ? "off (no sync_url)" : lastSync).append('\n');
        if (!syncUrl.isEmpty()) {
            s.append("Sync URL: ").append(SyncEngine.redact(syncUrl))
                    .append(syncSuspended ? " (paused: card inserted, last check-in " + lastCheckIn + ")" : "")
                    .append('\n');
        }

        s.append("\nStorage access: ").append(hasStorageAccess() ? "allowed" : "NOT allowed").append('\n');
        s.append("Default home app: ").append(isDefaultHome() ? "yes" : "NO").append('\n');
        s.append("Display over other apps: ")
                .append(android.provider.Settings.canDrawOverlays(this) ? "allowed" : "not allowed").append('\n');
        s.append("Removable volumes: ")
                .append(active.volumes.isEmpty() ? "none" : active.volumes.toString()).append('\n');
        s.append(Ui.ipLine()).append('\n');
        long lastCrash = CrashGuard.lastCrash(this);
        if (lastCrash > 0) s.append("Last crash restart: ").append(clock.format(new Date(lastCrash))).append('\n');
        s.append("Log: ").append(SignageApp.log != null ? SignageApp.log.file().getAbsolutePath() : "-").append('\n');
        return s.toString();
    }

    /**
     * Resolves the default HOME activity and compares its package with this one. With no resolved
     * activity the answer is false.
     */
    private boolean isDefaultHome() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolved = getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return resolved != null && resolved.activityInfo != null
                && getPackageName().equals(resolved.activityInfo.packageName);
    }
}
