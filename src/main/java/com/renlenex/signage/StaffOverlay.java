/*
 * Runs a full-screen dimmed staff panel that starts hidden and, when opened, shows a PIN keypad
 * first unless the host's PIN is null or empty, in which case it goes straight to the menu. Keypad
 * keys and hardware keys both feed key() and submit(), which check the entry against host.pin();
 * five wrong submits lock entry for 60 s. Menu buttons call back into Host, and the settings,
 * rescan and link actions close the panel first. Every touch, key or button press restarts a 45 s
 * idle timer on the shared handler that calls close(), which tells the host. onMeasure resizes
 * everything when the area changes and picks a one- or two-column menu.
 */
package com.renlenex.signage;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Staff overlay: PIN keypad first, then the menu; closes after 45 s idle. */
final class StaffOverlay extends FrameLayout {

    /**
     * Callbacks from the owner; pin() is read on open, on each typed digit and on each submit, so
     * a changed PIN applies at once, and onForgetComputers returns a count whose zero value picks
     * the "no computer" message.
     */
    interface Host {
        String pin();
        boolean isLinked();
        String linkSummary();
        void onLinkScreen();
        void onUnlink();
        void onRescan();
        void onStaffClosed();
        void openSystem(String action, boolean toApp);
        int onForgetComputers();
        String aboutText();
    }

    private static final long IDLE_MS = 45_000;
    /**
     * Length of the lockout started after MAX_TRIES wrong submits.
     */
    private static final long LOCK_MS = 60_000;
    /**
     * Counted across submits; the count goes back to zero when a lockout starts or the menu is
     * shown.
     */
    private static final int MAX_TRIES = 5;

    private final Host host;
    private final Handler handler;
    private final LinearLayout card;
    private final Ui.Mark mark;
    private final TextView title, message, dots;
    private final LinearLayout keypad, menu;
    private final TextView about;
    private final ScrollView aboutScroll;
    private final Button unlink, aboutBack;
    private final List<Button> keys = new ArrayList<>();
    private final List<Button> menuButtons = new ArrayList<>();
    /**
     * Digits typed so far, capped at 12 in key(); cleared on open, close, Clear and every wrong
     * submit.
     */
    private final StringBuilder entered = new StringBuilder();
    /**
     * menuCols starts at -1 so the constructor's arrangeMenu(1) is not skipped by the
     * equal-columns check.
     */
    private int wrong, menuCols = -1;
    /**
     * Last measured size; applySizes runs only when it changes.
     */
    private int sizedW, sizedH;
    private boolean landscape, menuMode;
    /**
     * elapsedRealtime() deadline of the lockout; at 0 no lock is in force.
     */
    private long lockedUntil;
    // Closes the overlay once nothing has been touched for IDLE_MS.
    private final Runnable idle = this::close;

    /**
     * Builds every view once; later states only switch visibility. Being clickable, the backdrop
     * consumes touches that miss the card, so they do not reach views beneath.
     */
    StaffOverlay(Context c, Handler handler, Host host) {
        super(c);
        this.host = host;
        this.handler = handler;
        setBackgroundColor(0xEB0F1113);
        setOutlineProvider(null);
        setClickable(true);
        setVisibility(GONE);

        card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(Ui.round(Ui.NIGHT, Ui.LINE));
        mark = new Ui.Mark(c);
        title = Ui.heading(c, "Staff menu");
        title.setGravity(Gravity.CENTER);
        message = Ui.text(c, "", Ui.MUTED, false);
        message.setGravity(Gravity.CENTER);
        dots = Ui.text(c, "", Ui.PAPER, true);
        dots.setGravity(Gravity.CENTER);
        dots.setLetterSpacing(0.3f);
        card.addView(mark);
        card.addView(title);
        card.addView(message);
        card.addView(dots);

        keypad = new LinearLayout(c);
        keypad.setOrientation(LinearLayout.VERTICAL);
        // The keys list follows this order, so keys.get(0) is "1", the key showPin focuses.
        String[][] rows = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"},
                {"Clear", "0", "OK"}, {"Cancel"}};
        for (String[] row : rows) {
            LinearLayout r = new LinearLayout(c);
            r.setOrientation(LinearLayout.HORIZONTAL);
            for (String k : row) {
                Button b = Ui.button(c, k);
                b.setOnClickListener(v -> key(k));
                keys.add(b);
                // Zero width with weight 1 splits each row equally among its keys.
                r.addView(b, new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.MATCH_PARENT, 1));
            }
            keypad.addView(r);
        }
        card.addView(keypad);

        // Menu buttons only go into menuButtons here; arrangeMenu places them into this layout.
        menu = new LinearLayout(c);
        menu.setOrientation(LinearLayout.VERTICAL);
        addMenu(c, "Back to playback", this::close);
        addMenu(c, "Connect to IMD Signage Studio", this::link);
        addMenu(c, "Forget computers on this network", this::forgetComputers);
        addMenu(c, "Rescan content", () -> { close(); host.onRescan(); });
        addMenu(c, "About this player", this::showAbout);
        addMenu(c, "Android Settings", () -> system(Settings.ACTION_SETTINGS, false));
        addMenu(c, "Default home app", () ->
                system(Settings.ACTION_HOME_SETTINGS, false));
        // Only on API 30 and up, so the menu has 9 buttons there and 8 below.
        if (Build.VERSION.SDK_INT >= 30)
            addMenu(c, "All files access", () -> system(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, true));
        addMenu(c, "Display over other apps", () ->
                system(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, true));
        card.addView(menu);
        about = Ui.text(c, "", Ui.PAPER, false);
        about.setTypeface(Ui.SANS);
        aboutScroll = new ScrollView(c);
        aboutScroll.addView(about);
        aboutScroll.setVisibility(GONE);
        card.addView(aboutScroll);

        unlink = Ui.button(c, "Disconnect this screen");
        // showMenu sets "Staff menu" as the message, so the disconnect text must be set after it.
        unlink.setOnClickListener(v -> {
            poke();
            host.onUnlink();
            showMenu();
            message.setText("Disconnected. Content keeps playing; connect again from this menu.");
        });
        unlink.setVisibility(GONE);
        card.addView(unlink);
        aboutBack = Ui.button(c, "Back to the menu");
        aboutBack.setOnClickListener(v -> { poke(); showMenu(); });
        aboutBack.setVisibility(GONE);
        card.addView(aboutBack);
        addView(card, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Single column until the first measure picks the real layout.
        arrangeMenu(1);
    }

    private void addMenu(Context c, String text, Runnable action) {
        Button b = Ui.button(c, text);
        // poke() runs before the action, so an action that closes the panel then cancels the timer
        // just posted.
        b.setOnClickListener(v -> { poke(); action.run(); });
        menuButtons.add(b);
    }

    /**
     * Closing first hides the panel and notifies the host before the system screen opens.
     */
    private void system(String action, boolean toApp) {
        close();
        host.openSystem(action, toApp);
    }

    /**
     * The panel stays open and only the message reports the result.
     */
    private void forgetComputers() {
        int forgotten = host.onForgetComputers();
        message.setText(forgotten == 0
                ? "No computer was connected on this network."
                : "Done. A computer on this network must connect again with a new code.");
    }

    /**
     * When unlinked, the panel closes and hands over to the host's link flow; when linked, the
     * about scroll area is reused to show the link summary with Disconnect and Back buttons.
     */
    private void link() {
        if (!host.isLinked()) {
            close();
            host.onLinkScreen();
            return;
        }
        about.setText(host.linkSummary());
        title.setText("IMD Signage Studio");
        message.setText("This screen is connected");
        menu.setVisibility(GONE);
        aboutScroll.setVisibility(VISIBLE);
        unlink.setVisibility(VISIBLE);
        aboutBack.setVisibility(VISIBLE);
        aboutBack.requestFocus();
    }

    boolean isOpen() { return getVisibility() == VISIBLE; }

    /**
     * Clearing entered stops digits left from an earlier session from counting; poke() starts the
     * idle timer.
     */
    void open() {
        entered.setLength(0);
        String pin = host.pin();
        setVisibility(VISIBLE);
        if (pin == null || pin.isEmpty()) showMenu();
        else showPin("Enter the staff PIN");
        poke();
    }

    /**
     * The early return makes a second call do nothing, so onStaffClosed fires only when an open
     * panel closes.
     */
    void close() {
        if (!isOpen()) return;
        handler.removeCallbacks(idle);
        setVisibility(GONE);
        aboutScroll.setVisibility(GONE);
        aboutBack.setVisibility(GONE);
        unlink.setVisibility(GONE);
        entered.setLength(0);
        host.onStaffClosed();
    }

    private void poke() {
        handler.removeCallbacks(idle);
        handler.postDelayed(idle, IDLE_MS);
    }

    /**
     * Every touch anywhere on the panel, including the backdrop, restarts the idle timer before
     * normal dispatch.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        poke();
        return super.dispatchTouchEvent(ev);
    }

    private void showPin(String text) {
        menuMode = false;
        title.setText("Staff menu");
        message.setText(text);
        dots.setVisibility(VISIBLE);
        updateDots();
        keypad.setVisibility(VISIBLE);
        menu.setVisibility(GONE);
        aboutScroll.setVisibility(GONE);
        aboutBack.setVisibility(GONE);
        unlink.setVisibility(GONE);
        keys.get(0).requestFocus();
    }

    /**
     * Reaching the menu also resets the wrong-try count.
     */
    private void showMenu() {
        menuMode = true;
        wrong = 0;
        title.setText("IMD Signage Player");
        message.setText("Staff menu");
        dots.setVisibility(GONE);
        keypad.setVisibility(GONE);
        menu.setVisibility(VISIBLE);
        aboutScroll.setVisibility(GONE);
        aboutBack.setVisibility(GONE);
        unlink.setVisibility(GONE);
        menuButtons.get(0).requestFocus();
    }

    /**
     * Only shows the about panel; leaving it goes through aboutBack or the back key, both of which
     * call showMenu.
     */
    private void showAbout() {
        about.setText(host.aboutText());
        message.setText("About");
        menu.setVisibility(GONE);
        aboutScroll.setVisibility(VISIBLE);
        unlink.setVisibility(GONE);
        aboutBack.setVisibility(VISIBLE);
        aboutBack.requestFocus();
    }

    /**
     * One dot per digit; when nothing is entered the text is a single space rather than empty.
     */
    private void updateDots() {
        StringBuilder d = new StringBuilder();
        for (int i = 0; i < entered.length(); i++) d.append('●');
        if (d.length() == 0) d.append(' ');
        dots.setText(d.toString());
    }

    /**
     * Cancel is handled before the lock check, so it works during a lockout while Clear, OK and
     * digits do not.
     */
    private void key(String k) {
        poke();
        if (k.equals("Cancel")) { close(); return; }
        long now = SystemClock.elapsedRealtime();
        if (now < lockedUntil) {
            // Remaining seconds round up, e.g. 12 300 ms left gives 12 + 1 = 13 s.
            message.setText("Too many tries. Wait " + ((lockedUntil - now) / 1000 + 1) + " s");
            return;
        }
        if (k.equals("Clear")) entered.setLength(0);
        else if (k.equals("OK")) { submit(); return; }
        else if (entered.length() < 12) {
            entered.append(k);
            // Exact-length PIN submits itself.
            String pin = host.pin();
            // Typing as many digits as the PIN has submits without OK: with a 4-digit PIN the
            // fourth digit calls submit, and a mismatch clears the entry.
            if (pin != null && entered.length() == pin.length()) {
                updateDots();
                submit();
                return;
            }
        }
        updateDots();
    }

    private void submit() {
        String pin = host.pin();
        // contentEquals compares the builder's characters directly; a null PIN never matches.
        if (pin != null && pin.contentEquals(entered)) {
            showMenu();
            return;
        }
        entered.setLength(0);
        updateDots();
        wrong++;
        // On the fifth miss the counter resets, so another five tries are allowed once the lock
        // expires.
        if (wrong >= MAX_TRIES) {
            wrong = 0;
            lockedUntil = SystemClock.elapsedRealtime() + LOCK_MS;
            message.setText("Too many tries. Wait 60 s");
        } else {
            message.setText("Wrong PIN, try again");
        }
    }

    /** Hardware keys: back/escape leave, digits type into the PIN, enter submits. */
    boolean handleKey(KeyEvent e) {
        // Returns true when the key is consumed; a closed panel lets the caller handle every key.
        if (!isOpen()) return false;
        poke();
        int code = e.getKeyCode();
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
        if (code == KeyEvent.KEYCODE_ESCAPE || code == KeyEvent.KEYCODE_BACK) {
            // Only the first down event acts; the up event and repeats are still consumed. In the
            // about or link panel back returns to the menu, and elsewhere it closes.
            if (down && e.getRepeatCount() == 0) {
                if (aboutScroll.getVisibility() == VISIBLE) showMenu();
                else close();
            }
            return true;
        }
        // In the menu, focus and D-pad keys go to the buttons; only back and escape are taken
        // here.
        if (menuMode) return false; // menu buttons handle focus natively
        // Up events of digit keys are consumed to match their consumed down events; other up
        // events pass through.
        if (!down) return code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9
                || code >= KeyEvent.KEYCODE_NUMPAD_0 && code <= KeyEvent.KEYCODE_NUMPAD_9;
        if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) {
            // Keycodes 0–9 are consecutive, so KEYCODE_7 − KEYCODE_0 gives "7".
            key(String.valueOf(code - KeyEvent.KEYCODE_0));
            return true;
        }
        if (code >= KeyEvent.KEYCODE_NUMPAD_0 && code <= KeyEvent.KEYCODE_NUMPAD_9) {
            key(String.valueOf(code - KeyEvent.KEYCODE_NUMPAD_0));
            return true;
        }
        // Deletes the last digit; this path skips the lockout check in key().
        if (code == KeyEvent.KEYCODE_DEL) {
            if (entered.length() > 0) entered.setLength(entered.length() - 1);
            updateDots();
            return true;
        }
        // With OK, Clear or Cancel focused, the key is left to the button's own click; with a
        // digit key or nothing focused, it submits the current entry rather than typing the
        // focused digit.
        if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            View f = findFocus();
            if (f instanceof Button && keys.contains(f)
                    && !((Button) f).getText().toString().matches("\\d"))
                return false; // OK/Cancel/Clear press natively
            // Through key, so a lockout holds as it does for OK.
            key("OK");
            return true;
        }
        return false;
    }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        int w = MeasureSpec.getSize(wSpec), h = MeasureSpec.getSize(hSpec);
        // applySizes runs before super.onMeasure, so the children are measured with the new params
        // in this same pass.
        if (w > 0 && h > 0 && (w != sizedW || h != sizedH)) {
            sizedW = w;
            sizedH = h;
            applySizes(w, h);
        }
        super.onMeasure(wSpec, hSpec);
    }

    /** Regroup the menu rows: one column or two, to suit the area's shape. */
    private void arrangeMenu(int cols) {
        // Rebuilding is skipped when the column count is unchanged.
        if (cols == menuCols) return;
        menuCols = cols;
        // Buttons must be detached from the old row layouts first, because Android refuses to add
        // a view that still has a parent.
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof LinearLayout) ((LinearLayout) child).removeAllViews();
        }
        menu.removeAllViews();
        if (cols == 1) {
            for (Button b : menuButtons) menu.addView(b);
            return;
        }
        // A new row starts every cols buttons: 9 buttons in two columns give rows of 2, 2, 2, 2,
        // 1. With weight 1 from applySizes, the lone last button fills its row.
        LinearLayout row = null;
        for (int i = 0; i < menuButtons.size(); i++) {
            if (i % cols == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                menu.addView(row);
            }
            row.addView(menuButtons.get(i));
        }
    }

    private void applySizes(int w, int h) {
        // Scale against a 1080 px short side: 1920×1080 gives s = 1, and 1280×720 gives about
        // 0.667.
        float s = Math.min(w, h) / 1080f;
        // A wide area becomes a two-column menu; a tall one stays single.
        landscape = w >= h * 1.15f;
        // 1920×1080: 1080 × 1.15 = 1242 ≤ 1920, so two columns; 1200×1080 stays single.
        arrangeMenu(landscape ? 2 : 1);
        int pad = (int) (44 * s);
        card.setPadding(pad, pad, pad, pad);
        // 1920×1080 gives min(1382.4, 1566) ≈ 1382 px; portrait 1080×1920 gives 0.84 × 1080 ≈ 907
        // px.
        float cardW = (landscape ? Math.min(w * 0.72f, Math.min(w, h) * 1.45f)
                : Math.min(w, h) * 0.84f);
        card.setLayoutParams(new FrameLayout.LayoutParams((int) cardW,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        LinearLayout.LayoutParams markLp = new LinearLayout.LayoutParams(
                (int) (40 * s), (int) (56 * s));
        markLp.gravity = Gravity.CENTER_HORIZONTAL;
        markLp.bottomMargin = (int) (14 * s);
        mark.setLayoutParams(markLp);
        Ui.px(title, 48 * s);
        Ui.px(message, 30 * s);
        Ui.px(dots, 60 * s);
        Ui.px(about, 25 * s);
        about.setLineSpacing(0, 1.15f);
        // Keypad rows get a fixed height, and keys keep the equal split with side margins.
        int rowH = (int) (112 * s);
        for (int i = 0; i < keypad.getChildCount(); i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, rowH);
            lp.topMargin = (int) (12 * s);
            keypad.getChildAt(i).setLayoutParams(lp);
            LinearLayout r = (LinearLayout) keypad.getChildAt(i);
            for (int j = 0; j < r.getChildCount(); j++) {
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.MATCH_PARENT, 1);
                bp.leftMargin = bp.rightMargin = (int) (7 * s);
                r.getChildAt(j).setLayoutParams(bp);
            }
        }
        for (Button b : keys) Ui.px(b, 40 * s);
        int btn = (int) (94 * s);
        for (Button b : menuButtons) {
            Ui.px(b, 32 * s);
            LinearLayout.LayoutParams lp;
            // menuCols was just set by arrangeMenu above, so these params match the current
            // grouping.
            if (menuCols == 1)
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, btn);
            else {
                lp = new LinearLayout.LayoutParams(0, btn, 1);
                // Half the gap on each side: at s = 1, 7 px each, 14 px between neighbours.
                lp.leftMargin = lp.rightMargin = (int) (14 * s) / 2;
            }
            lp.topMargin = (int) (14 * s);
            b.setLayoutParams(lp);
        }
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof LinearLayout)
                child.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // At 1920×1080 in landscape the scroll area is 0.46 × 1080 ≈ 496 px tall.
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (h * (landscape ? 0.46f : 0.55f)));
        scrollLp.topMargin = (int) (16 * s);
        aboutScroll.setLayoutParams(scrollLp);
        // Disconnect and Back share one full-width style.
        for (Button b : new Button[] {unlink, aboutBack}) {
            Ui.px(b, 32 * s);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, btn);
            lp.topMargin = (int) (18 * s);
            b.setLayoutParams(lp);
        }
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mp.topMargin = (int) (8 * s);
        mp.bottomMargin = (int) (10 * s);
        message.setLayoutParams(mp);
    }
}
