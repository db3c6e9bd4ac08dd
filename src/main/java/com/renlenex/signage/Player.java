/*
 * Runs a signage screen's playback loop. next() asks pickNext for the following item the gate
 * allows, then either decodes an image and cross-fades it across two alternating ImageViews, or
 * opens a MediaPlayer onto the TextureView's surface. Each path ends in shown() and then a timed
 * advance, a rule re-check or, for a video, its completion callback. A playback token, incremented
 * by setPlaylist and stop, is captured by every decode, prefetch, watchdog and player callback, so
 * work from an earlier playlist is ignored when it lands. Consecutive failures are counted, and
 * once they reach the list size playback stops and the listener is told.
 */
package com.renlenex.signage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renlenex.signage.core.MediaFiles;
import com.renlenex.signage.core.Playlist;
import com.renlenex.signage.core.SLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Owns everything that is on screen: images are decoded on a background thread and cross-faded
 * in on the main thread, and videos play on a *TextureView* overlay kept at alpha 0 until the
 * first frame is actually rendered.
 *
 * All playback state and UI work runs on {@code main}; only decoding is off-thread, and its
 * results are tagged with the playback token so stale work is dropped.
 */
final class Player implements TextureView.SurfaceTextureListener {

    /** No rule permit for anything: how long black waits between re-checks of the gate. */
    static final long IDLE_RECHECK_MS = 30_000;
    /** Hard cap on a decoded bitmap's larger side. */
    private static final int MAX_BITMAP_SIDE = 4096;

    /**
     * Callbacks to the owner: onItemShown fires once an item is actually visible, with its
     * position and the list size. onAllFailed fires after playback has already stopped because
     * every item in a row failed. onIdle fires once, when the gate first leaves nothing playable.
     */
    interface Listener {
        void onItemShown(Playlist.Item item, int index, int total);
        /**
         * The count passed here is always at least the size of the list at that moment.
         */
        void onAllFailed(int consecutive);
        void onIdle();
    }

    /** The rule engine as the player sees it: what may play now, and when to look again. */
    interface Gate {
        /**
         * Asked for each candidate in pickNext, and for the item on screen in recheck; false skips
         * or replaces the item.
         */
        boolean allows(Playlist.Item item);
        /**
         * Only consulted to decide whether a lone item, which has no timed advance, should be
         * re-checked periodically.
         */
        boolean active();
    }

    private final Context ctx;
    private final Handler main;
    private final FrameLayout stage;
    private final Listener listener;
    /**
     * One thread, so decodes and prefetches run one at a time in the order they were submitted.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();

    /**
     * The two image views swap roles: the one that is not front receives the next bitmap and fades
     * in over the other.
     */
    private final ImageView imgA;
    private final ImageView imgB;
    /**
     * Lies beneath both image views, so an image fading in covers it and a video is only seen once
     * the image above it fades out.
     */
    private final TextureView video;

    /**
     * Selects crop or letterbox for the images and the video alike.
     */
    private boolean cover;
    private boolean sound;
    /**
     * Zero or less makes every swap instant, because display and reveal only animate when it is
     * positive.
     */
    private int transitionMs = 600;

    private List<Playlist.Item> items = new ArrayList<>();
    /**
     * -1 means nothing has been picked yet, so pickNext starts with the first item.
     */
    private int index = -1;
    /** When the rules window closes for the whole list: nothing plays; black; re-checks on a timer. */
    private boolean idle;
    private Gate gate;
    /**
     * Reset by shown(); once it reaches items.size(), next() stops playback.
     */
    private int failuresInRow;
    /**
     * Incremented by setPlaylist and stop; async work captures it and gives up if it has changed.
     */
    private int token;
    private boolean running;
    private boolean paused;

    /**
     * Null when nothing is on screen; display then fades in over black and picks imgA.
     */
    private ImageView front;       // the ImageView currently showing
    private Runnable pendingDone;  // cleanup deferred until an animation ends
    /**
     * Null until onSurfaceTextureAvailable; while it is null, playVideo parks the item in
     * pendingVideo.
     */
    private Surface surface;
    private MediaPlayer mp;
    private Playlist.Item pendingVideo;   // requested before the surface was ready
    /**
     * Set only by reveal(), so it means a frame of the current video has been drawn.
     */
    private boolean videoShowing;
    /**
     * The last item passed to shown(); recheck tests it against the gate.
     */
    private Playlist.Item current;

    /** Next item, decoded while the current one shows — so the cut carries no decode delay. */
    private Prefetch prefetched;

    /**
     * Builds the three layered views once; they live for the whole life of the player and are only
     * emptied, never removed.
     */
    Player(Context ctx, Handler main, FrameLayout stage, Listener listener) {
        this.ctx = ctx;
        this.main = main;
        this.stage = stage;
        this.listener = listener;

        // Kept invisible until reveal(), so a black or stale surface never covers the image
        // underneath.
        video = new TextureView(ctx);
        video.setSurfaceTextureListener(this);
        video.setAlpha(0f);
        // A transparent video view must not draw a shadow onto what is live on screen below it.
        video.setOutlineProvider(null);

        imgA = newImage();
        imgB = newImage();

        // Indices 0 to 2 put the video at the bottom; the explicit Z values that follow are what
        // display and playVideo later adjust.
        stage.addView(video, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        stage.addView(imgA, 1, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        stage.addView(imgB, 2, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Explicit Z on top of addView order.
        video.setZ(0f);
        imgA.setZ(1f);
        imgB.setZ(1f);
    }

    /**
     * Every image view starts fully transparent, so nothing shows until display fades it in.
     */
    private ImageView newImage() {
        ImageView v = new ImageView(ctx);
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setAlpha(0f);
        v.setOutlineProvider(null);
        return v;
    }

    /**
     * Scale type and volume change at once; the new transition length only applies to the next
     * fade started.
     */
    void setConfig(boolean cover, int transitionMs, boolean sound) {
        this.cover = cover;
        this.transitionMs = transitionMs;
        this.sound = sound;
        ImageView.ScaleType scale = cover ? ImageView.ScaleType.CENTER_CROP
                : ImageView.ScaleType.FIT_CENTER;
        imgA.setScaleType(scale);
        imgB.setScaleType(scale);
        MediaPlayer m = mp;
        if (m != null) {
            try {
                float v = sound ? 1f : 0f;
                m.setVolume(v, v);
            } catch (Exception ignored) {}
            // Cover switches between crop and letterbox, so a running video's matrix must be
            // recomputed.
            applyVideoTransform();
        }
    }

    /** The rule engine this player obeys when choosing what plays next. */
    void setGate(Gate gate) {
        this.gate = gate;
    }

    /** True while the rules leave nothing eligible to play. */
    boolean isIdle() {
        return idle;
    }

    /** Start playing a list, replacing whatever is running. */
    void setPlaylist(List<Playlist.Item> newItems) {
        // Everything in flight — a video swap, a decode, a prefetch — is from the old playlist.
        token++;
        main.removeCallbacks(advance);
        main.removeCallbacks(recheck);
        cancelWatchdog();
        // A copy, so later changes to the caller's list do not move navigation.
        items = new ArrayList<>(newItems);
        index = -1;
        idle = false;
        failuresInRow = 0;
        prefetched = null;
        // A video parked for the surface belongs to the old list.
        pendingVideo = null;
        paused = false;
        running = !items.isEmpty();
        // An empty list tears down through stop(), which bumps the token a second time.
        if (!running) {
            stop();
            return;
        }
        // With index at -1, this picks the first item the gate allows.
        next();
    }

    /**
     * Adopt a rebuilt playlist without interrupting what is on screen: only the navigation list
     * changes and any prefetched image is dropped. The rule gate judges the next advance, so
     * content edits take effect too.
     */
    void swapItems(List<Playlist.Item> newItems) {
        // The token is kept, so an in-flight decode or the running video still completes and is
        // shown.
        items = new ArrayList<>(newItems);
        // An index past the new end restarts from the top on the next advance; an index still in
        // range carries on from that position, even if a different item now sits there.
        if (index >= items.size()) index = -1;
        prefetched = null;
    }

    /** Fully tear down. */
    void stop() {
        // Bumping the token voids every pending decode, prefetch and watchdog from before the
        // stop.
        token++;
        running = false;
        paused = false;
        idle = false;
        main.removeCallbacks(advance);
        main.removeCallbacks(recheck);
        main.removeCallbacks(revealFallback);
        cancelWatchdog();
        // Runs any deferred fade cleanup before the views are cleared below, so it cannot later
        // blank a view that has been reused.
        flushPending();
        releaseVideo();
        video.setAlpha(0f);
        videoShowing = false;
        pendingVideo = null;
        // Snaps both images to transparent with no fade, unlike goIdle.
        for (ImageView v : new ImageView[] { imgA, imgB }) {
            v.animate().cancel();
            v.setImageDrawable(null);
            v.setAlpha(0f);
        }
        front = null;
        prefetched = null;
        current = null;
    }

    /**
     * Only timers and the video stop; images stay on screen, and a fade already under way is left
     * to finish.
     */
    void pause() {
        if (!running || paused) return;
        paused = true;
        main.removeCallbacks(advance);
        main.removeCallbacks(recheck);
        // A long pause must not be mistaken for a hung video; resume does not re-arm it.
        cancelWatchdog();
        MediaPlayer m = mp;
        if (m != null) {
            try {
                // A player still preparing is not playing, so pause() is skipped; its prepared
                // callback sees paused and does not start it.
                if (m.isPlaying()) m.pause();
            } catch (Exception ignored) {}
        }
    }

    void resume() {
        if (!paused) return;
        paused = false;
        MediaPlayer m = mp;
        if (m != null) {
            // A video on screen is simply continued. One that was still being prepared is started
            // by its prepared callback, which sees paused == false.
            if (!videoPrepared) return;
            try {
                m.start();
                // pause removed the re-check that watches the rules under a lone looping video.
                if (items.size() == 1 && gate != null && gate.active()) {
                    main.postDelayed(recheck, 1000);
                }
                // Started but never revealed before the pause: give it the same 2 s reveal
                // fallback as the prepared callback does.
                if (!videoShowing) {
                    awaitingFirstFrame = true;
                    main.postDelayed(revealFallback, 2000);
                }
            } catch (Exception e) {
                // A start failure moves straight on to the next item.
                main.post(advance);
            }
            return;
        }
        // The idle wait is cut to 1 s after a resume; goIdle then re-arms the 30 s cycle.
        if (idle) {
            // Still nothing to play: keep black and keep waking up to look again.
            main.postDelayed(advance, 1000);
            return;
        }
        // The overlays kept showing through the pause, so just give the timing back.
        if (items.size() > 1) {
            // The time left on the interrupted item is not tracked, so every resume gives a flat 3
            // s before advancing.
            main.postDelayed(advance, 3000);
        } else if (gate != null && gate.active()) {
            // A single item never advances on its own: without this re-check the rules windows
            // would stop applying to it after the first resume.
            main.postDelayed(recheck, 1000);
        }
    }

    boolean isRunning() { return running; }

    Playlist.Item current() { return current; }

    // ---------------------------------------------------------------------------------------

    private final Runnable advance = new Runnable() {
        // Posted and removed by identity: every removeCallbacks(advance) cancels all of its
        // pending posts at once.
        @Override public void run() { next(); }
    };

    /**
     * Watches the rule windows while a single item is on screen. With one item there is no
     * immediate advance, so without this the window would only ever be evaluated once.
     */
    private final Runnable recheck = new Runnable() {
        @Override public void run() {
            // A stale post after pause or stop does nothing and does not reschedule itself.
            if (!running || paused) return;
            if (current != null && gate != null && !gate.allows(current)) {
                SLog.i("rules: " + current.name() + " is outside its window now");
                // next() picks another allowed item, or goes idle if there is none.
                next();
            } else {
                // Still allowed: look again in 30 s.
                main.postDelayed(this, IDLE_RECHECK_MS);
            }
        }
    };

    /**
     * Returns the first item after from that the gate allows, wrapping around, with from itself
     * tried last. With 3 items and from 2, the order is 0, 1, 2; with from -1 it is 0, 1, 2 as
     * well. Returns -1 only when the gate rejects every item.
     */
    private int pickNext(int from) {
        int n = items.size();
        for (int step = 1; step <= n; step++) {
            // Any negative from is treated as -1, so step 1 lands on index 0.
            int i = ((from < 0 ? -1 : from) + step) % n;
            if (gate == null || gate.allows(items.get(i))) return i;
        }
        return -1;
    }

    private void next() {
        // Removing pending advances first means several scheduled advances cannot step more than
        // once.
        main.removeCallbacks(advance);
        if (!running || paused || items.isEmpty()) return;
        // With 3 items that each fail in turn, the third fail() posts an advance that finds 3 >= 3
        // and stops.
        if (failuresInRow >= items.size()) {
            // Everything failed: stop hammering the filesystem, surface a diagnostic.
            running = false;
            listener.onAllFailed(failuresInRow);
            return;
        }
        // The new item schedules its own re-check if it needs one.
        main.removeCallbacks(recheck);
        int i = pickNext(index);
        if (i < 0) {
            goIdle();
            return;
        }
        if (idle) {
            SLog.i("rules: " + items.get(i).name() + " may play again");
        }
        idle = false;
        index = i;
        Playlist.Item item = items.get(index);
        // Any kind other than IMAGE is treated as a video.
        if (item.kind == MediaFiles.Kind.IMAGE) showImage(item, token);
        else playVideo(item, token);
    }

    /**
     * Nothing may play. Everything on screen fades out, then the gate is re-checked on a timer
     * instead of hammering the filesystem.
     */
    private void goIdle() {
        // Only the first call tears down the screen; repeated calls while idle just reschedule the
        // next look.
        if (!idle) {
            idle = true;
            SLog.i("rules: nothing may play now; black, re-checking every "
                    + (IDLE_RECHECK_MS / 1000) + " s");
            flushPending();
            cancelWatchdog();
            releaseVideo();
            video.setAlpha(0f);
            videoShowing = false;
            pendingVideo = null;
            prefetched = null;
            for (ImageView v : new ImageView[] { imgA, imgB }) {
                v.animate().cancel();
                // At least 1 ms, so a zero transition still fades through the animator. The
                // drawable is only cleared if still idle, so an item shown in the meantime keeps
                // its picture.
                v.animate().alpha(0f).setDuration(Math.max(1, transitionMs))
                        .withEndAction(() -> { if (idle) v.setImageDrawable(null); }).start();
            }
            front = null;
            current = null;
            listener.onIdle();
        }
        // advance re-runs next(), which asks pickNext again; it returns here if still nothing is
        // allowed.
        main.postDelayed(advance, IDLE_RECHECK_MS);
    }

    private void shown(Playlist.Item item) {
        // Any success clears the run of failures, so onAllFailed needs a full list's worth of
        // failures in a row.
        failuresInRow = 0;
        current = item;
        SLog.d("show " + item.name());
        listener.onItemShown(item, index, items.size());
    }

    /**
     * Counts the failure and moves on after 300 ms; the retry goes through next(), which checks
     * the count.
     */
    private void fail(Playlist.Item item, String why) {
        SLog.w("skip " + item.file + ": " + why);
        failuresInRow++;
        // Make sure a half-started video never leaves the overlay showing until the next one.
        if (item.kind == MediaFiles.Kind.VIDEO) {
            releaseVideo();
            // A revealed video keeps the overlay at full alpha; only a video that never showed is
            // hidden again.
            if (!videoShowing) video.setAlpha(0f);
        }
        main.removeCallbacks(advance);
        main.postDelayed(advance, 300);
    }

    // ---------------------------------------------------------------------------------------
    // Images
    // ---------------------------------------------------------------------------------------

    private void flushPending() {
        // Clears the field before running the callback, so the animation end action's identity
        // check sees it is already done and does not run it twice.
        Runnable cb = pendingDone;
        pendingDone = null;
        if (cb != null) cb.run();
        // Freeze any interrupted fade: the front view ends at full opacity.
        for (ImageView v : new ImageView[] { imgA, imgB }) {
            v.animate().cancel();
            // The non-front view is left at whatever alpha the cancelled animation reached; the
            // pending cleanup above has already blanked it.
            if (v == front) v.setAlpha(1f);
        }
    }

    private void showImage(Playlist.Item item, int tok) {
        Prefetch pf = prefetched;
        prefetched = null;
        // Used only when it belongs to this token and the same file. A prefetch whose decode
        // returned null counts as a failure, without a second try.
        if (pf != null && pf.token == tok && pf.path.equals(item.file.getAbsolutePath())) {
            if (pf.bitmap == null) fail(item, "cannot decode image");
            else display(item, pf.bitmap, tok);
            return;
        }
        // Size and mode are read here on the main thread and passed to the decoder, which must not
        // touch views.
        int w = targetW(), h = targetH();
        boolean cov = cover;
        decoder.execute(() -> {
            Bitmap b = decode(item.file, w, h, cov);
            main.post(() -> {
                // Dropped if the playlist was replaced or stopped while decoding.
                if (tok != token) return;
                if (b == null) fail(item, "cannot decode image");
                else display(item, b, tok);
            });
        });
    }

    private void display(Playlist.Item item, Bitmap bitmap, int tok) {
        // Finishes any previous fade so both views are in a settled state before one is reused.
        flushPending();
        // The incoming view is whichever one is not in front; with nothing in front it is imgA.
        ImageView in = front == imgA ? imgB : imgA;
        ImageView out = front;
        // Coming off whatever is on screen, regardless of which kind: a video overlay may still be
        // at full alpha underneath and must not be left to pop.
        boolean fromVideo = videoShowing || mp != null;
        in.setImageBitmap(bitmap);
        in.setScaleType(cover ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        in.setZ(2f);
        // The outgoing image keeps its natural depth so the fade has something to reveal; the
        // incoming one is pushed in front from the start.
        if (out != null) out.setZ(1f);
        in.setAlpha(0f);
        in.setVisibility(View.VISIBLE);

        // Deferred until the fade completes, so the old picture stays visible underneath until it
        // is fully covered.
        Runnable done = () -> {
            if (out != null && out != in) {
                out.setImageDrawable(null);
                out.setAlpha(0f);
            }
            if (fromVideo) {
                releaseVideo();
                video.setAlpha(0f);
                videoShowing = false;
            }
        };
        front = in;

        if (transitionMs > 0) {
            // If flushPending runs this cleanup early, pendingDone no longer matches and the end
            // action skips it.
            pendingDone = done;
            in.animate().alpha(1f).setDuration(transitionMs).withEndAction(() -> {
                if (pendingDone == done) { pendingDone = null; done.run(); }
            }).start();
        } else {
            in.setAlpha(1f);
            done.run();
        }

        shown(item);
        // A single image has no timed advance; it either stays up indefinitely or is watched by
        // recheck.
        if (items.size() > 1 && !paused) {
            main.postDelayed(advance, item.durationMs);
        } else if (!paused && gate != null && gate.active()) {
            // Nothing scheduled to follow: keep re-checking the rules.
            main.postDelayed(recheck, IDLE_RECHECK_MS);
        }
        // Decodes the following image now, so the next cut need not wait for a decode.
        prefetchNext(tok);
    }

    /**
     * Only the single next image is prefetched; a later showImage consumes it and clears it.
     */
    private void prefetchNext(int tok) {
        if (items.size() < 2) return;
        int ni = pickNext(index);
        // ni equal to index means this item is the only one allowed, so there is nothing new to
        // prepare.
        if (ni < 0 || ni == index) return;
        Playlist.Item next = items.get(ni);
        // Videos are not prepared ahead.
        if (next.kind != MediaFiles.Kind.IMAGE) return;
        int w = targetW(), h = targetH();
        boolean cov = cover;
        decoder.execute(() -> {
            Bitmap b = decode(next.file, w, h, cov);
            main.post(() -> {
                // A null bitmap is stored as well, so showImage fails that item at once instead of
                // decoding it again.
                if (tok == token) prefetched = new Prefetch(next.file.getAbsolutePath(), tok, b);
            });
        });
    }

    /**
     * Before the stage is laid out its width is 0, so the display width is used; at least 1 keeps
     * the ratios in decode finite.
     */
    private int targetW() {
        int w = stage.getWidth();
        return w > 0 ? w : Math.max(ctx.getResources().getDisplayMetrics().widthPixels, 1);
    }

    private int targetH() {
        int h = stage.getHeight();
        return h > 0 ? h : Math.max(ctx.getResources().getDisplayMetrics().heightPixels, 1);
    }

    /**
     * Decode so the result is only a little larger than the screen. The inSampleSize loop can only
     * land on a power of two, so the decoded bitmap is scaled down afterwards when it is still
     * clearly larger than needed. {@code null} when the file cannot be decoded — the caller skips
     * such an item.
     */
    static Bitmap decode(File f, int maxW, int maxH, boolean cover) {
        // Returns null for any file that cannot be read or decoded, and also after three
        // out-of-memory errors in a row.
        String path = f.getAbsolutePath();
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            // The bounds-only pass allocates no pixels; non-positive sizes mean the format was not
            // recognised.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

            // Scale needed per axis, judged on the image as it will be displayed (after rotation);
            // cover fills the screen, otherwise the image fits inside it. Never upscale.
            int rot = exifRotation(f);
            // For a 4000x3000 image on a 1920x1080 screen, scaleW is 0.48 and scaleH 0.36; fit
            // takes 0.36 and cover 0.48. A 90 or 270 degree EXIF rotation swaps the two sides
            // first.
            double scaleW = maxW / (double) (wouldBeRotated(rot) ? bounds.outHeight : bounds.outWidth);
            double scaleH = maxH / (double) (wouldBeRotated(rot) ? bounds.outWidth : bounds.outHeight);
            double scale = cover ? Math.max(scaleW, scaleH) : Math.min(scaleW, scaleH);
            if (scale > 1.0) scale = 1.0;
            int sample = 1;
            while (sample * 2 <= 1.0 / scale) sample *= 2;
            // Keep the decoded larger side at no more than 8192 pixels.
            int maxSample = (1 << 13);
            while (Math.max(bounds.outWidth, bounds.outHeight) / sample > maxSample) sample *= 2;

            Bitmap scaled = null;
            // Up to three tries; each out-of-memory error doubles the sample size before the next
            // one.
            for (int attempt = 0; attempt < 3 && scaled == null; attempt++) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inSampleSize = sample;
                o.inPreferredConfig = Bitmap.Config.ARGB_8888;
                try {
                    scaled = BitmapFactory.decodeFile(path, o);
                } catch (OutOfMemoryError e) {
                    // Weak-memory fallback: shrink further rather than crash the looper.
                    sample *= 2;
                    continue;
                }
                // A null result without an error means the file is unreadable, so there is no
                // retry.
                if (scaled == null) return null;
            }
            if (scaled == null) return null;

            // Scale the rest of the way down to the needed size, and cap the result's larger side.
            double post = Math.min(1.0, Math.max(scale * bounds.outWidth / scaled.getWidth(), 0.0001));
            // Independently caps the larger side at 4096 pixels.
            post = Math.min(post, Math.min(1.0, MAX_BITMAP_SIDE
                    / (double) Math.max(scaled.getWidth(), scaled.getHeight())));
            if (post < 0.85) {
                int w2 = Math.max(1, (int) Math.round(scaled.getWidth() * post));
                int h2 = Math.max(1, (int) Math.round(scaled.getHeight() * post));
                Bitmap s = Bitmap.createScaledBitmap(scaled, w2, h2, true);
                // Recycled only if a new bitmap was actually made, since createScaledBitmap can
                // return its input.
                if (s != scaled) scaled.recycle();
                scaled = s;
            }

            // Bake the EXIF rotation into the pixels so the view only ever sees an upright image.
            if (rot != 0) {
                Matrix m = new Matrix();
                m.postRotate(rot);
                // Rotates after the downscale, so the matrix works on the smaller bitmap.
                Bitmap r = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(),
                        scaled.getHeight(), m, true);
                if (r != scaled) scaled.recycle();
                scaled = r;
            }
            // Prepare the bitmap for drawing here, on the decoder thread, rather than during the
            // transition frame.
            scaled.prepareToDraw();
            return scaled;
        } catch (Throwable t) {
            // Decoders fail on corrupt, truncated or unusual files.
            SLog.w("decode failed for " + path + ": " + t);
            // Catching Throwable also covers out-of-memory errors outside the retry loop.
            return null;
        }
    }

    /** EXIF orientation is only read for JPEG files. */
    private static int exifRotation(File f) {
        // Any other extension, or any failure reading the tag, gives 0, meaning no rotation.
        String ext = MediaFiles.extension(f.getName());
        if (!ext.equals("jpg") && !ext.equals("jpeg")) return 0;
        try {
            int o = new ExifInterface(f.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
            // Mirrored and other orientations fall to the default and are shown unrotated.
            switch (o) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Only quarter turns swap width and height.
     */
    private static boolean wouldBeRotated(int rot) {
        return rot == 90 || rot == 270;
    }

    /**
     * Holds a decoded bitmap together with the file path and token it was made for, so showImage
     * can tell whether it still fits.
     */
    private static final class Prefetch {
        final String path;
        final int token;
        final Bitmap bitmap;
        Prefetch(String path, int token, Bitmap bitmap) {
            this.path = path;
            this.token = token;
            this.bitmap = bitmap;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Videos
    // ---------------------------------------------------------------------------------------

    private Playlist.Item videoItem;
    /**
     * Together with videoItem, lets revealFallback and onSurfaceTextureUpdated call reveal for the
     * video currently loaded.
     */
    private int videoToken;
    /**
     * The decoder's picture size, used by applyVideoTransform; zero until known, which skips the
     * transform.
     */
    private int videoW;
    private int videoH;
    /**
     * Lets resume start a player that finished preparing while paused, and leave one still
     * preparing to its prepared callback.
     */
    private boolean videoPrepared;
    /**
     * True from start until reveal, while the image beneath stays in front.
     */
    private boolean awaitingFirstFrame;
    /**
     * At most one timeout is pending; arming a new one cancels the old one.
     */
    private Runnable watchdog;

    private void playVideo(Playlist.Item item, int tok) {
        flushPending();
        // Deferred rather than failed, so a video first in the list still plays once the surface
        // arrives.
        if (surface == null) {
            // The overlay has no surface yet; onSurfaceTextureAvailable starts it.
            pendingVideo = item;
            return;
        }
        // The last frame of the video on screen is kept on an image view as the fallback before
        // it is cut — never leave literally nothing on screen.
        if (videoShowing) {
            // Capturing the last frame into the back image view covers the gap while the new
            // player prepares.
            Bitmap snap = null;
            try { snap = video.getBitmap(); } catch (Exception ignored) {}
            if (snap != null) {
                ImageView dst = front == imgA ? imgB : imgA;
                dst.setImageBitmap(snap);
                dst.setScaleType(ImageView.ScaleType.FIT_XY); // same size; avoids double resampling
                dst.setZ(2f);
                if (front != null) front.setZ(1f);
                dst.setAlpha(1f);
                front = dst;
            }
        }
        // The old player is released only after its frame has been copied.
        releaseVideo();
        video.setAlpha(0f);
        videoShowing = false;
        videoItem = item;
        videoToken = tok;

        MediaPlayer m = new MediaPlayer();
        mp = m;
        try {
            m.setSurface(surface);
            m.setDataSource(item.file.getAbsolutePath());
            m.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override public void onPrepared(MediaPlayer mp) {
                    // A late callback from a replaced player or an old playlist is ignored.
                    if (mp != Player.this.mp || tok != token) return;
                    cancelWatchdog();
                    videoPrepared = true;
                    float v = sound ? 1f : 0f;
                    mp.setVolume(v, v);
                    // A lone item loops seamlessly; a playlist advances on completion instead.
                    mp.setLooping(items.size() == 1);
                    videoW = mp.getVideoWidth();
                    videoH = mp.getVideoHeight();
                    applyVideoTransform();
                    // Prepared while paused: resume() starts it, since videoPrepared is now true.
                    if (paused) return;
                    mp.start();
                    // Stay on the fallback until we know the picture is there.
                    awaitingFirstFrame = true;
                    // If no first-frame signal arrives within 2 s, revealFallback shows the
                    // overlay anyway.
                    main.postDelayed(revealFallback, 2000);
                    // For a 60 s clip in a list, the watchdog fires at 75 s if the video has not
                    // completed by then.
                    int dur = mp.getDuration();
                    if (dur > 0 && items.size() > 1) {
                        // Allow for the decoder's buffering before declaring it hung.
                        armWatchdog(dur + 15000L, item, "video did not finish in time");
                    }
                    // A lone video loops and never completes: keep watching the rule windows
                    // underneath it.
                    if (items.size() == 1 && gate != null && gate.active()) {
                        main.removeCallbacks(recheck);
                        main.postDelayed(recheck, IDLE_RECHECK_MS);
                    }
                }
            });
            m.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override public void onVideoSizeChanged(MediaPlayer mp, int w, int h) {
                    if (mp != Player.this.mp) return;
                    videoW = w;
                    videoH = h;
                    applyVideoTransform();
                }
            });
            m.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    // The platform's own signal that a frame is drawn; onSurfaceTextureUpdated and
                    // revealFallback are the other two ways in.
                    if (mp == Player.this.mp && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        reveal(item, tok);
                    }
                    // Returning false leaves the info event unhandled for any other listener.
                    return false;
                }
            });
            m.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) {
                    // Completion only fires for a non-looping player, so only in lists of more
                    // than one item.
                    if (mp != Player.this.mp || tok != token) return;
                    cancelWatchdog();
                    // Ended without ever rendering a frame: count it as a failure and skip it.
                    if (awaitingFirstFrame) fail(item, "video ended without a picture");
                    else next();
                }
            });
            m.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true for a stale player also keeps it from reporting completion
                    // afterwards.
                    if (mp != Player.this.mp || tok != token) return true;
                    cancelWatchdog();
                    fail(item, "video error " + what + "/" + extra);
                    return true; // we reported it; suppress the platform dialog
                }
            });
            // Time out instead of leaving the fallback up indefinitely.
            armWatchdog(15000, item, "video did not start");
            // Preparation runs asynchronously; the watchdog above fails the item if nothing starts
            // within 15 s.
            m.prepareAsync();
        } catch (Exception e) {
            fail(item, "cannot open video: " + e);
        }
    }

    /**
     * Shows the video after 2 s even without a first-frame signal, so a silent decoder does not
     * keep the snapshot up for good.
     */
    private final Runnable revealFallback = new Runnable() {
        @Override public void run() {
            if (awaitingFirstFrame && mp != null) reveal(videoItem, videoToken);
        }
    };

    /** First frame is on screen: only now does the fallback go away. */
    private void reveal(Playlist.Item item, int tok) {
        // Whichever of the three triggers comes first wins; awaitingFirstFrame then blocks the
        // others.
        if (tok != token || !awaitingFirstFrame || item == null) return;
        awaitingFirstFrame = false;
        main.removeCallbacks(revealFallback);
        video.setAlpha(1f);
        videoShowing = true;
        shown(item);
        // Drop the fallback once the overlay has covered it, then line up the next still.
        final ImageView f = front;
        // Clearing front makes the next display treat this as having no outgoing image; the old
        // view is handled by the cleanup below.
        front = null;
        if (f != null) {
            Runnable done = () -> {
                f.setImageDrawable(null);
                f.setAlpha(0f);
            };
            if (transitionMs > 0) {
                pendingDone = done;
                f.animate().alpha(0f).setDuration(transitionMs).withEndAction(() -> {
                    if (pendingDone == done) { pendingDone = null; done.run(); }
                }).start();
            } else {
                done.run();
            }
        }
        // With a video up, the next image is decoded now, in the same way as after an image.
        prefetchNext(tok);
    }

    private void applyVideoTransform() {
        // Skipped until the view is laid out and the video size is known; the size-change
        // callbacks call it again later.
        int vw = video.getWidth(), vh = video.getHeight();
        if (vw <= 0 || vh <= 0 || videoW <= 0 || videoH <= 0) return;
        // The texture is stretched to the view; scale it back to the video's aspect ratio.
        // Letterbox unless cover was asked for.
        float s = cover ? Math.max(vw / (float) videoW, vh / (float) videoH)
                : Math.min(vw / (float) videoW, vh / (float) videoH);
        Matrix m = new Matrix();
        // For a 640x480 video in a 1920x1080 view, fit gives s = 2.25, so x scales by 0.75 and y
        // by 1.0: a 1440 wide picture centred, with bars at the sides.
        m.setScale(s * videoW / vw, s * videoH / vh, vw / 2f, vh / 2f);
        video.setTransform(m);
    }

    private void releaseVideo() {
        cancelWatchdog();
        main.removeCallbacks(revealFallback);
        awaitingFirstFrame = false;
        videoPrepared = false;
        MediaPlayer m = mp;
        // Clearing mp first makes every callback's identity check fail, so a late event from this
        // player is ignored.
        mp = null;
        if (m != null) {
            // Listeners are removed before reset, so the reset cannot report completion or an
            // error.
            try { m.setOnCompletionListener(null); m.setOnErrorListener(null); m.reset(); }
            catch (Exception ignored) {}
            try { m.release(); } catch (Exception ignored) {}
        }
    }

    private void armWatchdog(long ms, Playlist.Item item, String why) {
        cancelWatchdog();
        // Captures the current token, so a playlist change or stop makes the timeout do nothing.
        int tok = token;
        watchdog = new Runnable() {
            @Override public void run() {
                // mp is null once the video has been released, so a timeout on an already
                // torn-down player does nothing.
                if (tok != token || mp == null) return;
                fail(item, why);
            }
        };
        main.postDelayed(watchdog, ms);
    }

    private void cancelWatchdog() {
        if (watchdog != null) main.removeCallbacks(watchdog);
        watchdog = null;
    }

    // SurfaceTextureListener

    @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int vw, int vh) {
        // A video requested before the surface existed is started here, but only if playback is
        // still running.
        surface = new Surface(st);
        Playlist.Item v = pendingVideo;
        if (v != null && running) {
            pendingVideo = null;
            playVideo(v, token);
        }
    }

    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
        // A new view size changes the scale that letterboxing or cropping needs.
        applyVideoTransform();
    }

    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        // The player must let go before the surface it draws into is released.
        releaseVideo();
        videoShowing = false;
        if (surface != null) surface.release();
        surface = null;
        // Returning true tells the TextureView to release the SurfaceTexture itself.
        return true;
    }

    /**
     * Called for each new frame; the first one after start is the picture.
     */
    @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {
        if (awaitingFirstFrame && mp != null) reveal(videoItem, videoToken);
    }
}
