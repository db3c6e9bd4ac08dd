/*
 * Builds a centred card of text views that serves two pairing flows by rewriting the same views.
 * open shows the cloud screen code, which update keeps refreshing, and openLan shows a one-time
 * LAN code and address. showLinked and showLanConnected replace either view with a short
 * confirmation. The lan and linked flags decide whether update may write and whether close reports
 * to the host, which it does only for the cloud flow. One autoClose runnable on the shared handler
 * times every state, and onMeasure rescales all sizes from the screen dimensions.
 */
package com.renlenex.signage;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlenex.signage.core.Pairing;

/**
 * Pairing panel. Shows either the cloud screen code or a LAN pairing window
 * with a one-time code and the network address, and confirms a completed
 * link before closing itself.
 */
final class LinkPanel extends FrameLayout {
    /** The cloud panel closes itself after thirty minutes. */
    private static final long OPEN_MS = 30 * 60_000;
    private final Handler handler;
    /**
     * A single shared Runnable lets each state cancel the previous timer with removeCallbacks
     * before posting its own. Every path that posts it removes it first, so only one close is ever
     * pending.
     */
    private final Runnable autoClose = new Runnable() {
        @Override public void run() { close(); }
    };

    private final LinearLayout card;
    private final Ui.Mark mark;
    private final TextView heading;
    private final TextView label;
    private final TextView code;
    private final TextView howTo;
    private final TextView download;
    private final TextView net;
    private final TextView state;
    private final Button close;

    /** True while a LAN (code+IP) window is open rather than the cloud code. */
    private boolean lan;
    /** True once connected; the cloud refresh must not overwrite that. */
    private boolean linked;

    /**
     * Implemented by the panel's owner. It is called only when a cloud panel closes, whether by
     * button, key or timer, and never for a LAN window.
     */
    interface Host {
        /** Panel closed (cloud panel). */
        void onLinkPanelClosed();
    }

    private final Host host;

    LinkPanel(Context context, Handler handler, Host host) {
        super(context);
        this.handler = handler;
        this.host = host;
        setOutlineProvider(null);
        setVisibility(GONE);

        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(Ui.round(Ui.NIGHT, Ui.LINE));
        card.setClickable(true);  // swallow taps so they never reach the scene

        mark = new Ui.Mark(context);
        heading = Ui.heading(context, "Connect this screen");
        label = Ui.eyebrow(context, "Screen code");
        code = Ui.text(context, StatusView.CODE_NONE, Ui.PAPER, false);
        code.setTypeface(Ui.MONO_BOLD);
        code.setLetterSpacing(0.04f);
        code.setSingleLine(true);
        code.setIncludeFontPadding(false);
        howTo = Ui.text(context, "", Ui.PAPER, false);
        howTo.setText(Ui.howTo());
        download = Ui.text(context, "Free download: showmaker.example/studio",
            Ui.MUTED, true);
        net = Ui.text(context, "", Ui.QUIET, false);
        state = Ui.text(context, "", Ui.QUIET, false);
        close = Ui.button(context, "Close");
        close.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) { close(); }
        });

        // The card's gravity only positions its children, so each view also centres its own text.
        for (TextView view : new TextView[] {
            heading, label, code, howTo, download, net, state }) {
            view.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        card.addView(mark);
        card.addView(heading);
        card.addView(label);
        card.addView(code);
        card.addView(howTo);
        card.addView(download);
        card.addView(net);
        card.addView(state);
        card.addView(close);
        addView(card, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    boolean isOpen() {
        return getVisibility() == VISIBLE;
    }

    /** True only while the CLOUD code panel is open. */
    boolean isCloudOpen() {
        return isOpen() && !lan;
    }

    /**
     * Resets both flags so that a cloud panel opened after a LAN or confirmation state accepts
     * update again. It also restores the views the confirmation screens hid, leaving the code text
     * for update to fill.
     */
    void open() {
        linked = false;
        lan = false;
        heading.setText("Connect this screen");
        label.setText("Screen code");
        label.setVisibility(VISIBLE);
        code.setVisibility(VISIBLE);
        download.setVisibility(VISIBLE);
        howTo.setText(Ui.howTo());
        setVisibility(VISIBLE);
        close.requestFocus();
        // Calling open while already open restarts the thirty-minute timer instead of adding a
        // second one.
        handler.removeCallbacks(autoClose);
        handler.postDelayed(autoClose, OPEN_MS);
    }

    /**
     * On a hidden panel this does nothing, so the host hears about each open cloud panel at most
     * once.
     */
    void close() {
        if (!isOpen()) return;
        handler.removeCallbacks(autoClose);
        setVisibility(GONE);
        // lan is read before it is cleared because the host callback depends on which flow was
        // open.
        boolean wasLan = lan;
        lan = false;
        label.setText("Screen code");  // restore after a LAN connect
        if (!wasLan) host.onLinkPanelClosed();
    }

    /** Refresh the cloud code; no-op once LAN/linked owns the panel. */
    void update(String screenCode, String netLabel, String status) {
        // Once a LAN window or either confirmation is showing, cloud refreshes are dropped so they
        // cannot repaint the code or status over it.
        if (linked || lan) return;
        boolean has = screenCode != null && !screenCode.isEmpty();
        // A null or empty code shows the placeholder in the dark border colour instead of the
        // bright text colour.
        code.setText(has ? screenCode : StatusView.CODE_NONE);
        code.setTextColor(has ? Ui.PAPER : Ui.LINE);
        net.setText(netLabel);
        state.setText(status == null ? "" : status);
        // The status line collapses entirely when empty, so it takes no space in the card.
        state.setVisibility(status == null || status.isEmpty() ? GONE : VISIBLE);
    }

    /** Cloud link completed; briefly confirm, then close. */
    void showLinked(String name) {
        // A link that completes after the panel closed does not reopen it. Setting linked also
        // freezes update.
        if (!isOpen()) return;
        linked = true;
        heading.setText("Connected");
        label.setVisibility(GONE);
        code.setVisibility(GONE);
        download.setVisibility(GONE);
        howTo.setText(name == null || name.isEmpty()
            ? "Connected to IMD Signage Studio. The show arrives in a moment."
            : "Connected to IMD Signage Studio as \u201c" + name
                + "\u201d. The show arrives in a moment.");
        state.setVisibility(GONE);
        handler.removeCallbacks(autoClose);
        // Eight seconds replaces the thirty-minute timer. lan stays false, so this close still
        // notifies the host.
        handler.postDelayed(autoClose, 8000);
    }

    /**
     * LAN pairing window: shows a one-time code and our LAN address, and
     * closes itself after the given number of seconds (at least five).
     */
    void openLan(String pairCode, String ip, int seconds) {
        // Setting lan blocks update from writing cloud data into this window and stops close from
        // notifying the host.
        lan = true;
        linked = false;
        heading.setText("Connect to a computer");
        label.setText("Code");
        label.setVisibility(VISIBLE);
        code.setText(Pairing.formatCode(pairCode));
        code.setTextColor(Ui.PAPER);
        code.setVisibility(VISIBLE);
        howTo.setText("Type this code in IMD Signage Studio.");
        download.setVisibility(GONE);
        net.setText(ip);
        state.setVisibility(GONE);
        setVisibility(VISIBLE);
        close.requestFocus();
        handler.removeCallbacks(autoClose);
        // The delay is clamped to at least five seconds: 0 or a negative value gives 5000 ms, and
        // 30 gives 30000 ms. Multiplying by a long keeps large values from overflowing int.
        handler.postDelayed(autoClose, Math.max(5, seconds) * 1000L);
    }

    /** Confirm a completed LAN pairing, then close. */
    void showLanConnected(String level) {
        // Unlike showLinked, this opens the panel even if it was hidden. It marks the panel both
        // lan and linked, so closeLan and update leave it alone for its five seconds.
        lan = true;
        linked = true;
        heading.setText("Connected");
        label.setVisibility(GONE);
        code.setVisibility(GONE);
        download.setVisibility(GONE);
        howTo.setText(level == null || level.isEmpty()
            ? "IMD Signage Studio on this network can put shows on this screen now."
            : "This screen is \u201c" + level + "\u201d. IMD Signage Studio"
                + " on this network can put shows on it now.");
        state.setVisibility(GONE);
        setVisibility(VISIBLE);
        handler.removeCallbacks(autoClose);
        handler.postDelayed(autoClose, 5000);
    }

    /** Close a LAN window the player is no longer waiting in. */
    void closeLan() {
        // Only an unconfirmed LAN window closes here. A cloud panel or a connected confirmation
        // runs to its own timer.
        if (lan && !linked) close();
    }

    /**
     * Returns true when the panel consumed the key, meaning the caller should not pass it on. Only
     * Escape and Back are taken, and only while the panel is visible.
     */
    boolean handleKey(KeyEvent event) {
        if (!isOpen()) return false;
        int key = event.getKeyCode();
        if (key == KeyEvent.KEYCODE_ESCAPE || key == KeyEvent.KEYCODE_BACK) {
            // Both the down and up events are reported as handled, but only the first down closes.
            // Holding the key therefore does not act again.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                close();
            }
            return true;
        }
        return false;
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int w = MeasureSpec.getSize(widthSpec);
        int h = MeasureSpec.getSize(heightSpec);
        // Layout is rebuilt only when the measured size changes and both sides are non-zero, not
        // on every measure pass.
        if (w > 0 && h > 0 && (w != sizedW || h != sizedH)) {
            sizedW = w;
            sizedH = h;
            scale(w, h);
        }
        super.onMeasure(widthSpec, heightSpec);
    }

    private int sizedW;
    private int sizedH;

    /**
     * Every size is in units of the shorter screen side divided by 1080. A 1080p screen gets the
     * written values as pixels, and a 2160-pixel short side doubles them.
     */
    private void scale(int w, int h) {
        float u = Math.min(w, h) / 1080f;
        // Screens at least 1.15 times wider than tall get the smaller of 60% of the width and 1.15
        // times the short side; others get 86% of the short side. At 1920x1080 this is min(1152,
        // 1242) = 1152 px; at 1080x1920 it is 928 px.
        int cardW = (int) (w >= h * 1.15f
            ? Math.min(w * 0.60f, Math.min(w, h) * 1.15f)
            : Math.min(w, h) * 0.86f);
        card.setLayoutParams(new FrameLayout.LayoutParams(cardW,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        int pad = (int) (52 * u);
        card.setPadding(pad, (int) (44 * u), pad, (int) (40 * u));

        LinearLayout.LayoutParams markLp = new LinearLayout.LayoutParams(
            pad, (int) (72 * u));
        markLp.gravity = Gravity.CENTER_HORIZONTAL;
        markLp.bottomMargin = (int) (22 * u);
        mark.setLayoutParams(markLp);

        Ui.px(heading, 60 * u);
        Ui.px(label, 22 * u);
        Ui.px(howTo, 34 * u);
        Ui.px(download, 30 * u);
        Ui.px(net, 24 * u);
        Ui.px(state, 24 * u);
        Ui.px(close, 30 * u);
        howTo.setLineSpacing(0, 1.15f);

        heading.setLayoutParams(lp(0, (int) (30 * u)));
        label.setLayoutParams(lp(0, (int) (8 * u)));
        code.setLayoutParams(lp(0, (int) (30 * u)));
        howTo.setLayoutParams(lp(0, (int) (12 * u)));
        download.setLayoutParams(lp(0, (int) (28 * u)));
        net.setLayoutParams(lp(0, (int) (4 * u)));
        state.setLayoutParams(lp(0, 0));
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(
            (int) (300 * u), (int) (88 * u));
        closeLp.gravity = Gravity.CENTER_HORIZONTAL;
        closeLp.topMargin = (int) (30 * u);
        close.setLayoutParams(closeLp);

        // Fit the code to a sample measured at a fixed size, so a wider
        // monospace font shrinks the text rather than overflowing the card.
        Paint probe = new Paint(code.getPaint());
        probe.setTextSize(100f);
        probe.setTypeface(Ui.MONO_BOLD);
        probe.setLetterSpacing(0.04f);
        float natural = Math.max(1f, probe.measureText("K7P 4QX"));
        // Scales the sample's width at size 100 to 95% of the card's inner width, capped at 180
        // units. For example, a 1152 px card with 52 px padding has 1048 px inside, and a sample
        // 500 px wide gives about 199, which the cap lowers to 180.
        float codePx = Math.min(180 * u, (cardW - pad * 2) * 0.95f * 100f / natural);
        Ui.px(code, codePx);
    }

    /**
     * Full-width, wrap-height params with only vertical margins. The full width lets each text
     * view centre its own text.
     */
    private static LinearLayout.LayoutParams lp(int top, int bottom) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = top;
        lp.bottomMargin = bottom;
        return lp;
    }
}
