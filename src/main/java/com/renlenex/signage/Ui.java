/*
 * Supplies shared colour constants, typefaces and factory methods for styled text views and a
 * button, helpers that turn the device's IPv4 addresses into display lines, and a small view that
 * draws the brand mark. The factories build on one another: heading and eyebrow start from text
 * and then change typeface, spacing and case. networkLine checks ipAddresses and then calls
 * ipLine, which enumerates the interfaces again; nothing is cached between calls.
 */
package com.renlenex.signage;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;

/** Shared colours, type, widgets and the brand mark. */
@SuppressWarnings("deprecation")
final class Ui {
    /**
     * No instances; the class holds only static members.
     */
    private Ui() {}

    /**
     * Colours are ARGB with full alpha.
     */
    static final int NIGHT = 0xFF0F1113;
    static final int INK = 0xFF15171A;
    static final int LINE = 0xFF33373C;
    static final int PAPER = 0xFFF7F6F3;
    static final int PAPER2 = 0xFFEDEAE4;
    static final int MUTED = 0xFFA9ADB2;
    static final int QUIET = 0xFF80868C;
    static final int SIGNAL = 0xFFFF4F18;
    static final int OK = 0xFF28C76F;
    static final int WARN = 0xFFF2C14E;

    /**
     * howTo() bolds two phrases found by searching this exact text.
     */
    static final String HOW_TO =
            "Open IMD Signage Studio on your computer. Go to My screens, press Connect a screen and type this code.";

    static final Typeface SANS = Typeface.create("sans-serif", Typeface.NORMAL);
    static final Typeface SANS_MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    static final Typeface DISPLAY = Typeface.create("sans-serif-black", Typeface.NORMAL);
    static final Typeface MONO = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
    static final Typeface MONO_BOLD = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);

    /**
     * Base factory: every text view starts here with the sans face, or its medium weight when bold
     * is true.
     */
    static TextView text(Context c, String s, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextColor(color);
        t.setIncludeFontPadding(true);
        t.setTypeface(bold ? SANS_MEDIUM : SANS);
        return t;
    }

    static TextView heading(Context c, String s) {
        TextView t = text(c, s, PAPER, false);
        t.setTypeface(DISPLAY);
        t.setLetterSpacing(-0.02f);
        return t;
    }

    /**
     * Small all-caps monospace label in QUIET, used for footers and the code label.
     */
    static TextView eyebrow(Context c, String s) {
        TextView t = text(c, s, QUIET, false);
        t.setTypeface(MONO);
        t.setAllCaps(true);
        t.setLetterSpacing(0.08f);
        return t;
    }

    /** Set a text size in device pixels, so screen scaling stays predictable. */
    static void px(TextView t, float size) {
        // COMPLEX_UNIT_PX bypasses density and the user's font scale, so sizes computed from the
        // short edge map straight to pixels.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /** A rectangular button drawn entirely from shell colours. */
    static Button button(Context c, String label) {
        Button b = new Button(c);
        b.setText(label);
        b.setAllCaps(false);
        b.setGravity(Gravity.CENTER);
        b.setTypeface(SANS_MEDIUM);
        b.setFocusable(true);
        b.setFocusableInTouchMode(false); // touch never shows a focus ring; the D-pad still does
        StateListDrawable bg = new StateListDrawable();
        // A StateListDrawable uses the first entry whose states match, so pressed wins over
        // focused and the empty set is the fallback. The text colours follow the same order: INK
        // text on the light pressed and focused fills, PAPER on the dark default.
        bg.addState(new int[]{android.R.attr.state_pressed}, round(PAPER2, PAPER2));
        bg.addState(new int[]{android.R.attr.state_focused}, round(PAPER, PAPER));
        bg.addState(new int[]{}, round(INK, LINE));
        b.setBackground(bg);
        b.setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_pressed}, {android.R.attr.state_focused}, {}},
                new int[]{INK, INK, PAPER}));
        // Removes the default press elevation animation so the button stays flat.
        b.setStateListAnimator(null);
        return b;
    }

    /**
     * The corner radius of 10 and stroke width of 3 are in pixels and do not scale with the
     * screen.
     */
    static GradientDrawable round(int fill, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(10f);
        d.setStroke(3, stroke);
        return d;
    }

    /** Every IPv4 address worth showing a human, so nobody has to go find one. */
    static java.util.List<String> ipAddresses() {
        java.util.List<String> out = new java.util.ArrayList<>();
        try {
            for (NetworkInterface ni : java.util.Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Down and loopback interfaces are skipped; on the rest, only IPv4 addresses that
                // are neither link-local nor loopback are kept, each written as the address
                // followed by the interface name in parentheses.
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : java.util.Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && !a.isLinkLocalAddress() && !a.isLoopbackAddress())
                        out.add(a.getHostAddress() + " (" + ni.getName() + ")");
                }
            }
        } catch (Exception ignored) {}
        // Any exception during enumeration is swallowed, so the list holds whatever was gathered
        // before the failure, possibly nothing.
        return out;
    }

    static String ipLine() {
        java.util.List<String> addrs = ipAddresses();
        if (addrs.isEmpty()) return "Network: offline";
        // With two addresses the result is the prefix followed by both entries separated by a
        // comma and a space.
        StringBuilder sb = new StringBuilder("Network: ");
        for (int i = 0; i < addrs.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(addrs.get(i));
        }
        return sb.toString();
    }

    static CharSequence howTo() {
        android.text.SpannableString s = new android.text.SpannableString(HOW_TO);
        for (String phrase : new String[]{"My screens", "Connect a screen"}) {
            // indexOf finds the first occurrence of each phrase; SPAN_EXCLUSIVE_EXCLUSIVE keeps
            // text inserted at either edge from turning bold.
            int at = HOW_TO.indexOf(phrase);
            s.setSpan(new android.text.style.StyleSpan(Typeface.BOLD), at, at + phrase.length(),
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }

    static String networkLine() {
        // The empty check replaces ipLine's offline text with a hint about connecting a network or
        // using a card.
        return ipAddresses().isEmpty()
                ? "No network: connect Wi-Fi or Ethernet, or use a card"
                : ipLine();
    }

    /** The brand mark as a small view, scaled to fit and centred in its bounds. */
    static final class Mark extends View {
        /**
         * The bezel paints the rounded frame in PAPER and the glass paints the glyph in SIGNAL.
         */
        private final Paint bezel = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint glass = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path outer = new Path();
        private final Path glyph = new Path();
        private final Matrix m = new Matrix();
        /**
         * Scratch paths that onDraw fills with the transformed shapes, so no new paths are
         * allocated per frame.
         */
        private final Path tmpA = new Path();
        private final Path tmpB = new Path();

        Mark(Context c) {
            super(c);
            bezel.setColor(PAPER);
            glass.setColor(SIGNAL);
            setOutlineProvider(null);
            // Unit grid: outer 40x56 frame from (12,4); the glyph is drawn inside it.
            outer.addRoundRect(new RectF(12, 4, 52, 60), 6, 6, Path.Direction.CW);
            // The glyph is one closed outline between x 18 and 46 and y 10 and 54, inside the
            // frame's 6-unit border; each arcTo uses a 4-unit box, giving 2-unit rounded inner
            // corners where the bars meet.
            glyph.moveTo(18, 10);
            glyph.lineTo(46, 10);
            glyph.lineTo(46, 18);
            glyph.lineTo(28, 18);
            glyph.arcTo(new RectF(26, 18, 30, 22), -90, -90, false);
            glyph.lineTo(26, 26);
            glyph.arcTo(new RectF(26, 24, 30, 28), 180, -90, false);
            glyph.lineTo(46, 28);
            glyph.lineTo(46, 54);
            glyph.lineTo(18, 54);
            glyph.lineTo(18, 46);
            glyph.lineTo(36, 46);
            glyph.arcTo(new RectF(34, 42, 38, 46), 90, -90, false);
            glyph.lineTo(38, 38);
            glyph.arcTo(new RectF(34, 36, 38, 40), 0, -90, false);
            glyph.lineTo(18, 36);
            glyph.close();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int W = getWidth(), H = getHeight();
            if (W <= 0 || H <= 0) return;
            // Uniform scale that fits the 40x56 grid: a 92x128 view gives s = min(2.3, 2.2857),
            // about 2.286, leaving roughly 0.3 px on each side horizontally.
            float s = Math.min(W / 40f, H / 56f);
            m.reset();
            // Order matters: move the frame's (12,4) corner to the origin, scale, then offset to
            // centre the scaled 40x56 box in the view.
            m.setTranslate(-12f, -4f);
            m.postScale(s, s);
            m.postTranslate((W - 40f * s) / 2f, (H - 56f * s) / 2f);
            outer.transform(m, tmpA);
            glyph.transform(m, tmpB);
            // The frame is drawn first so the glyph paints over it.
            canvas.drawPath(tmpA, bezel);
            canvas.drawPath(tmpB, glass);
        }
    }
}
