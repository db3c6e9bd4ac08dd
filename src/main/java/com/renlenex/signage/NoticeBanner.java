/*
 * Shows one message in a bar along the bottom of its parent and fades it away after a timeout. It
 * restarts cleanly whenever a new message arrives. onMeasure derives every size and the width left
 * for text from the screen, and fitText shrinks the message until it fits two lines. The hide
 * runnable, shared with dismiss, runs the fade and finally hides the view.
 */
package com.renlenex.signage;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * On-screen notice banner. A bar at the bottom edge shows one message,
 * holds for its duration, then fades out. It takes no input.
 */
final class NoticeBanner extends FrameLayout {
    private final Handler handler;
    private final LinearLayout bar;
    private final View accent;
    private final TextView label;
    private final TextView text;

    private float u;
    private int sizedW;
    private int sizedH;
    private int textW;

    /**
     * Fades over 400 ms and only then sets GONE, so showing() stays true during the fade.
     */
    private final Runnable hide = new Runnable() {
        @Override public void run() {
            animate().alpha(0f).setDuration(400).withEndAction(new Runnable() {
                @Override public void run() { setVisibility(GONE); }
            }).start();
        }
    };

    NoticeBanner(Context context, Handler handler) {
        super(context);
        this.handler = handler;
        setOutlineProvider(null);
        setVisibility(GONE);

        bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackground(Ui.round(Ui.NIGHT, Ui.NIGHT));

        accent = new View(context);
        accent.setBackgroundColor(Ui.SIGNAL);

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        label = Ui.eyebrow(context, "IMD Signage Studio");
        text = Ui.heading(context, "");
        body.addView(label);
        body.addView(text);

        bar.addView(accent);
        bar.addView(body, new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        addView(bar, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    void show(String message, int seconds) {
        text.setText(message);
        fitText();
        // Cancelling the pending hide and any running fade, then restoring full alpha, lets a new
        // message interrupt an old one mid-fade. The old fade's end action then never hides the
        // new message.
        handler.removeCallbacks(hide);
        animate().cancel();
        setAlpha(1f);
        setVisibility(VISIBLE);
        // Durations under one second are raised to one, so 0 gives 1000 ms.
        handler.postDelayed(hide, Math.max(1, seconds) * 1000L);
    }

    void dismiss() {
        if (getVisibility() != VISIBLE) return;
        handler.removeCallbacks(hide);
        hide.run();
    }

    boolean showing() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Starts at 76 units and steps down by 2 until the message wraps to at most two lines,
     * stopping at 48, where up to three lines show. Before the first measure textW is 0 and
     * nothing happens; onMeasure calls this again once the width is known.
     */
    private void fitText() {
        if (textW <= 0) return;
        float size = 76 * u;
        float min = 48 * u;
        CharSequence content = text.getText();
        android.text.TextPaint paint = new android.text.TextPaint(text.getPaint());
        while (size > min) {
            paint.setTextSize(size);
            if (lines(content, paint) <= 2) break;
            size -= 2 * u;
        }
        Ui.px(text, Math.max(size, min));
        text.setMaxLines(3);
    }

    /**
     * Builds a throwaway StaticLayout at the text width with no extra line spacing, only to count
     * the wrapped lines.
     */
    private int lines(CharSequence content, android.text.TextPaint paint) {
        return new android.text.StaticLayout(content, paint, textW,
            android.text.Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true).getLineCount();
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int w = MeasureSpec.getSize(widthSpec);
        int h = MeasureSpec.getSize(heightSpec);
        if (w > 0 && h > 0 && (w != sizedW || h != sizedH)) {
            sizedW = w;
            sizedH = h;
            u = Math.min(w, h) / 1080f;
            int margin = (int) (48 * u);
            int pad = (int) (40 * u);
            int accentW = (int) (12 * u);
            int gap = (int) (36 * u);
            // Text width is the full width minus both side margins, the accent, the gap and the
            // right padding. At 1920x1080, u is 1 and this gives 1920 - 96 - 12 - 36 - 40 = 1736
            // px.
            textW = (int) (w - margin * 2 - 12 * u - 36 * u - 40 * u);

            FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            barLp.leftMargin = margin;
            barLp.rightMargin = margin;
            barLp.bottomMargin = margin;
            bar.setLayoutParams(barLp);
            bar.setPadding(0, 0, pad, 0);

            LinearLayout.LayoutParams accentLp = new LinearLayout.LayoutParams(
                accentW, LinearLayout.LayoutParams.MATCH_PARENT);
            accentLp.rightMargin = gap;
            accent.setLayoutParams(accentLp);

            View body = (View) text.getParent();
            body.setPadding(0, (int) (28 * u), 0, (int) (32 * u));
            Ui.px(label, 24 * u);
            // The base size is reapplied before fitting because textW and u may have changed.
            Ui.px(text, 76 * u);
            fitText();
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
