/*
 * Builds one full-screen view holding two alternative layouts, a centred prompt column and a
 * pairing layout, and toggles which one is visible. Callers pick the mode with show() or
 * showLink(), may then add a button with setAction(), refresh the pairing lines with updateLink(),
 * and remove the surface with hide(). All sizing comes from the short edge of the measured size:
 * onMeasure records the size and calls applySizes, which sizes the prompt column and rebuilds the
 * pairing layout through layoutLink and fitCode. The recorded size is shared with updateLink, so a
 * new code is refitted only once a size is known.
 */
package com.renlenex.signage;

import android.content.Context;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Full-screen status surface with two modes:
 *
 *   - show()     a standard prompt (title, body, detail, footer) with an
 *                optional button
 *   - showLink() the pairing screen with this screen's code
 */
@SuppressWarnings("deprecation")
final class StatusView extends FrameLayout {

    private final TextView title;
    private final TextView body;
    private final TextView detail;
    private final TextView footer;
    private final Button action;
    /**
     * Prompt-mode container; its first child is the mark, which applySizes reaches by index.
     */
    private final LinearLayout column;

    // Link-mode layout.
    private final LinearLayout linkRoot;
    /**
     * Holds the pairing content; layoutLink re-parents the pairing views into it directly or into
     * colA and colB, depending on orientation.
     */
    private final LinearLayout linkMain;
    /**
     * Left and right columns used only in landscape; colB holds the code block and gets the larger
     * weight.
     */
    private final LinearLayout colA;
    private final LinearLayout colB;
    private final Ui.Mark linkMark;
    private final TextView linkHeading;
    private final TextView codeLabel;
    private final TextView code;
    private final TextView howTo;
    private final TextView download;
    private final TextView net;
    private final TextView state;
    private final TextView cardHelp;
    private final TextView linkFooter;
    /**
     * Which of the two layouts was last selected; read by setLinkMode and linkShowing.
     */
    private boolean linkMode;
    /**
     * Set in applySizes when width is at least 1.15 times height, and read by layoutLink and
     * fitCode.
     */
    private boolean landscape;

    /**
     * Callback for the prompt button; cleared by show and hide so a stale action cannot run after
     * the prompt changes.
     */
    private Runnable onAction;
    /**
     * Last measured size, zero until the first measure with positive dimensions; updateLink refits
     * the code only when sizedW is nonzero.
     */
    private int sizedW, sizedH;

    @SuppressWarnings("deprecation")
    StatusView(Context context) {
        super(context);
        setBackgroundColor(Ui.NIGHT);
        setOutlineProvider(null);
        // Being clickable makes this view consume touches, so taps do not fall through to views
        // beneath the surface.
        setClickable(true);

        column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);

        Ui.Mark mark = new Ui.Mark(context);

        title = Ui.heading(context, "");
        body = Ui.text(context, "", Ui.PAPER, false);
        detail = Ui.text(context, "", Ui.MUTED, false);
        footer = Ui.eyebrow(context, "");

        action = Ui.button(context, "");
        action.setVisibility(GONE);
        action.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The listener is bound once and reads onAction at click time, so setAction can
                // swap the callback without rebinding.
                if (onAction != null) onAction.run();
            }
        });

        for (TextView t : new TextView[]{title, body, detail, footer}) {
            t.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        // Child order sets the vertical stacking: mark, title, body, button, detail, footer;
        // applySizes relies on the mark being at index 0.
        column.addView(mark);
        column.addView(title);
        column.addView(body);
        column.addView(action);
        column.addView(detail);
        column.addView(footer);
        addView(column, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        linkRoot = new LinearLayout(context);
        linkRoot.setOrientation(LinearLayout.VERTICAL);
        linkMain = new LinearLayout(context);
        colA = new LinearLayout(context);
        colA.setOrientation(LinearLayout.VERTICAL);
        colB = new LinearLayout(context);
        colB.setOrientation(LinearLayout.VERTICAL);
        linkMark = new Ui.Mark(context);
        linkHeading = Ui.heading(context, "Connect this screen");
        codeLabel = Ui.eyebrow(context, "Screen code");
        // Starts on the placeholder until updateLink receives a real code.
        code = Ui.text(context, CODE_NONE, Ui.PAPER, false);
        code.setTypeface(Ui.MONO_BOLD);
        code.setLetterSpacing(0.04f);
        code.setSingleLine(true);
        code.setIncludeFontPadding(false);
        howTo = Ui.text(context, "", Ui.PAPER, false);
        howTo.setText(Ui.howTo());
        download = Ui.text(context, "Free download: example-screens.example/studio", Ui.MUTED, true);
        net = Ui.text(context, "", Ui.QUIET, false);
        state = Ui.text(context, "", Ui.QUIET, false);
        cardHelp = Ui.text(context, "", Ui.QUIET, false);
        linkFooter = Ui.eyebrow(context, "");
        linkRoot.addView(linkMain);
        // Starts hidden, matching linkMode false and the visible column, so the first
        // setLinkMode(false) returns early.
        linkRoot.setVisibility(GONE);
        addView(linkRoot, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /** Show the standard prompt, without a button. */
    void show(String titleText, String bodyText, String detailText, String footerText) {
        setLinkMode(false);
        title.setText(titleText);
        body.setText(bodyText);
        detail.setText(detailText);
        footer.setText(footerText);
        // Hiding the button and dropping its callback here means setAction must be called after
        // show, not before.
        action.setVisibility(GONE);
        onAction = null;
        setVisibility(VISIBLE);
    }

    /** Give the standard prompt a button, and move focus to it so the D-pad works. */
    void setAction(String label, Runnable onPressed) {
        action.setText(label);
        action.setVisibility(VISIBLE);
        this.onAction = onPressed;
        action.requestFocus();
    }

    /**
     * Writes both footers so the text is current whichever layout is visible or shown next.
     */
    void setFooter(String text) {
        footer.setText(text);
        linkFooter.setText(text);
    }

    /** Show the pairing screen. */
    void showLink(String screenCode, String networkLine, String stateLine,
                  String cardLine, String footerText) {
        setLinkMode(true);
        // Reuses updateLink for the three live lines so first display and later refreshes format
        // them the same way; the card line and footer are set only here.
        updateLink(screenCode, networkLine, stateLine);
        cardHelp.setText(cardLine);
        linkFooter.setText(footerText);
        setVisibility(VISIBLE);
    }

    /** Refresh the live parts of the link screen in place. */
    void updateLink(String screenCode, String networkLine, String stateLine) {
        // A null or empty code shows CODE_NONE in the dim LINE colour, so an empty string gives
        // the dashed placeholder dimmed, while a real code is drawn in PAPER.
        boolean hasCode = screenCode != null && !screenCode.isEmpty();
        code.setText(hasCode ? screenCode : CODE_NONE);
        code.setTextColor(hasCode ? Ui.PAPER : Ui.LINE);
        net.setText(networkLine);
        // A null or empty state line hides the view entirely, so it takes no space in the layout.
        state.setText(stateLine == null ? "" : stateLine);
        state.setVisibility(stateLine == null || stateLine.isEmpty() ? GONE : VISIBLE);
        // Skipped before the first measure, since fitCode needs real dimensions.
        if (sizedW > 0) fitCode(sizedW, sizedH);
    }

    /**
     * True only when the surface is visible and the pairing layout is the selected one.
     */
    boolean linkShowing() { return showing() && linkMode; }

    private void setLinkMode(boolean link) {
        // Returns early when the requested mode is already selected and its container is visible,
        // so repeated show or showLink calls do not request a relayout.
        if (linkMode == link && (link ? linkRoot : column).getVisibility() == VISIBLE) return;
        linkMode = link;
        column.setVisibility(link ? GONE : VISIBLE);
        linkRoot.setVisibility(link ? VISIBLE : GONE);
        // Leaving link mode hides the prompt button; it becomes visible again only through
        // setAction.
        if (!link) action.setVisibility(GONE);
        requestLayout();
    }

    void hide() {
        setVisibility(GONE);
        // With the callback cleared, a button click after hiding does nothing until setAction is
        // called again.
        onAction = null;
    }

    boolean showing() { return getVisibility() == VISIBLE; }

    /** Scale the whole surface off the short edge whenever the size changes. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // Reapplies sizes only when both dimensions are positive and differ from the last ones, so
        // repeated measure passes at 1920x1080 run applySizes once.
        if (w > 0 && h > 0 && (w != sizedW || h != sizedH)) {
            sizedW = w;
            sizedH = h;
            applySizes(w, h);
        }
        // Runs after applySizes so children are measured with the text sizes and layout params
        // just set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void applySizes(int w, int h) {
        // Design sizes assume a 1080-pixel short edge: 1920x1080 and 1080x1920 both give s = 1,
        // and 3840x2160 gives s = 2, doubling every size below.
        float s = Math.min(w, h) / 1080f;
        // 1920x1080 is landscape because 1920 >= 1242, while 1200x1080 is not and gets the single
        // centred pairing column.
        landscape = w >= h * 1.15f;
        int pad = (int) (88 * s);
        column.setPadding(pad, pad, pad, pad);

        // The 100x140 box matches the mark's 40x56 unit grid, so at s = 1 it is drawn at a uniform
        // 2.5x scale.
        LinearLayout.LayoutParams markLp = new LinearLayout.LayoutParams(
                (int) (100 * s), (int) (140 * s));
        markLp.gravity = Gravity.CENTER_HORIZONTAL;
        markLp.bottomMargin = (int) (56 * s);
        column.getChildAt(0).setLayoutParams(markLp);

        Ui.px(title, 72 * s);
        Ui.px(body, 38 * s);
        Ui.px(detail, 28 * s);
        Ui.px(footer, 22 * s);
        Ui.px(action, 34 * s);
        body.setLineSpacing(0, 1.2f);
        detail.setLineSpacing(0, 1.25f);

        // Each margins call replaces the child's layout params with full width and the given top
        // and bottom margins.
        margins(title, 0, (int) (28 * s));
        margins(body, 0, (int) (48 * s));
        margins(detail, 0, (int) (36 * s));
        margins(footer, 0, 0);
        // The button keeps its own params: wrap-content width, centred, with a fixed height of 110
        // px at s = 1.
        LinearLayout.LayoutParams al = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, (int) (110 * s));
        al.gravity = Gravity.CENTER_HORIZONTAL;
        al.bottomMargin = (int) (48 * s);
        action.setLayoutParams(al);
        action.setPadding((int) (48 * s), 0, (int) (48 * s), 0);

        // The pairing layout is rebuilt even while the prompt is showing, so a later mode switch
        // needs no resize.
        layoutLink(w, h, s);
    }

    private void layoutLink(int w, int h, float s) {
        // Every pairing view is detached before being re-added, since Android throws when a view
        // that still has a parent is added to a layout; clearing all four containers covers
        // whichever orientation built the tree last.
        linkMain.removeAllViews();
        colA.removeAllViews();
        colB.removeAllViews();
        linkRoot.removeAllViews();
        // Bottom padding is 80 percent of the rest: landscape at s = 1 gives 96 px on three sides
        // and 76 px at the bottom.
        int pad = (int) ((landscape ? 96 : 80) * s);
        linkRoot.setPadding(pad, pad, pad, (int) (pad * 0.8f));
        linkRoot.setGravity(Gravity.CENTER);

        Ui.px(linkHeading, (landscape ? 80 : 84) * s);
        Ui.px(codeLabel, 24 * s);
        Ui.px(howTo, (landscape ? 40 : 44) * s);
        Ui.px(download, (landscape ? 34 : 38) * s);
        Ui.px(net, 26 * s);
        Ui.px(state, 26 * s);
        Ui.px(cardHelp, 26 * s);
        Ui.px(linkFooter, 20 * s);
        howTo.setLineSpacing(0, 1.18f);
        cardHelp.setLineSpacing(0, 1.2f);

        // Landscape left-aligns text in two columns; portrait centres everything in one.
        int align = landscape ? Gravity.START : Gravity.CENTER_HORIZONTAL;
        for (TextView t : new TextView[]{linkHeading, codeLabel, code, howTo, download, net, state, cardHelp, linkFooter})
            t.setGravity(align);

        int markW = (int) ((landscape ? 92 : 104) * s);
        int markH = (int) ((landscape ? 128 : 146) * s);
        LinearLayout.LayoutParams markLp = new LinearLayout.LayoutParams(markW, markH);
        markLp.gravity = align;
        markLp.bottomMargin = (int) (44 * s);

        // Landscape splits the content: colA gets mark, heading, instructions, download line and
        // card help; colB gets the code block and status lines. Weights 1 and 1.15 share the row
        // width left after colB's 72 px margin.
        if (landscape) {
            linkMain.setOrientation(LinearLayout.HORIZONTAL);
            linkMain.setGravity(Gravity.CENTER_VERTICAL);
            colA.addView(linkMark, markLp);
            colA.addView(linkHeading, lp(0, (int) (28 * s)));
            colA.addView(howTo, lp(0, (int) (18 * s)));
            colA.addView(download, lp(0, (int) (52 * s)));
            colA.addView(cardHelp, lp(0, 0));
            colB.addView(codeLabel, lp(0, (int) (10 * s)));
            colB.addView(code, lp(0, (int) (36 * s)));
            colB.addView(net, lp(0, (int) (8 * s)));
            colB.addView(state, lp(0, 0));
            LinearLayout.LayoutParams a = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            LinearLayout.LayoutParams b = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.15f);
            b.leftMargin = (int) (72 * s);
            linkMain.addView(colA, a);
            linkMain.addView(colB, b);
            // linkMain takes weight 1 of linkRoot's height, which pushes the footer to the bottom
            // edge.
            linkRoot.addView(linkMain, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            linkRoot.addView(linkFooter, lp(0, 0));
        } else {
            // Portrait stacks every view in one column, with the code directly under its label.
            linkMain.setOrientation(LinearLayout.VERTICAL);
            linkMain.setGravity(Gravity.CENTER_HORIZONTAL);
            linkMain.addView(linkMark, markLp);
            linkMain.addView(linkHeading, lp(0, (int) (64 * s)));
            linkMain.addView(codeLabel, lp(0, (int) (14 * s)));
            linkMain.addView(code, lp(0, (int) (64 * s)));
            linkMain.addView(howTo, lp(0, (int) (20 * s)));
            linkMain.addView(download, lp(0, (int) (72 * s)));
            linkMain.addView(net, lp(0, (int) (8 * s)));
            linkMain.addView(state, lp(0, (int) (8 * s)));
            linkMain.addView(cardHelp, lp((int) (24 * s), 0));
            // This CENTER replaces the CENTER_HORIZONTAL set above, also centring the stack
            // vertically in the space above the footer.
            linkMain.setGravity(Gravity.CENTER);
            linkRoot.addView(linkMain, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            linkRoot.addView(linkFooter, lp(0, 0));
        }
        fitCode(w, h);
    }

    private void fitCode(int w, int h) {
        // Recomputes s and padding with the same formulas as applySizes and layoutLink, so it can
        // also run from updateLink without stored layout values.
        float s = Math.min(w, h) / 1080f;
        int pad = (int) ((landscape ? 96 : 80) * s);
        float textW = w - pad * 2f;
        // In landscape the code sits in colB, which takes 1.15 of the 2.15 row weight.
        if (landscape) textW = (textW - 72f * s) * 0.5348837f;
        // At 1920x1080 the usable width is (1728 - 72) x 0.5348837, about 886 px; at 1080x1920 it
        // is 1080 - 160 = 920 px. The height cap is 210 or 230 px times s.
        float maxH = (landscape ? 210 : 230) * s;
        // Measures on a copy of the code's paint, so fixing the size at 100 px does not touch the
        // view's own paint; typeface and spacing are set to match the code view.
        Paint p = new Paint(code.getPaint());
        p.setTextSize(100f);
        p.setTypeface(Ui.MONO_BOLD);
        p.setLetterSpacing(0.04f);
        // Width grows linearly with text size, so the sample's width at 100 px gives the size at
        // which it fills 96 percent of textW, capped at maxH; Math.max avoids division by zero.
        // Measuring a fixed seven-character sample instead of the live code makes the size depend
        // only on the screen.
        float size = Math.min(maxH, textW * 0.96f * 100f / Math.max(1f, p.measureText("K7P 4QX")));
        Ui.px(code, size);
    }

    /**
     * Full-width, wrap-height params with only vertical margins, used for every pairing child.
     */
    private static LinearLayout.LayoutParams lp(int top, int bottom) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = top;
        p.bottomMargin = bottom;
        return p;
    }

    private static void margins(View child, int top, int bottom) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = top;
        lp.bottomMargin = bottom;
        // Keep the mark centred in the column like the text around it.
        if (child instanceof Ui.Mark) lp.gravity = Gravity.CENTER_HORIZONTAL;
        child.setLayoutParams(lp);
    }

    /** Placeholder shown when there is no screen code. */
    static final String CODE_NONE = "--- ---";
}
