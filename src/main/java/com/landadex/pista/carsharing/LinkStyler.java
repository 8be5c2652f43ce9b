package com.landadex.pista.carsharing;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Draws links inside a TextView in a given colour: either the URL links its text already holds, or
 * a phrase of its text made clickable.
 */
public class LinkStyler {

    public LinkStyler() {
    }

    /**
     * Recolours every URL link in the view's text. A text without spans is left as it is. The view
     * needs a LinkMovementMethod of its own for the links to answer taps.
     */
    public void styleLinks(TextView textView, final int color) {
        CharSequence text = textView.getText();
        if (!(text instanceof Spanned)) {
            return;
        }
        SpannableString styled = new SpannableString(text);
        for (URLSpan link : styled.getSpans(0, styled.length(), URLSpan.class)) {
            int start = styled.getSpanStart(link);
            int end = styled.getSpanEnd(link);
            int flags = styled.getSpanFlags(link);
            styled.removeSpan(link);
            styled.setSpan(new URLSpan(link.getURL()) {
                @Override
                public void updateDrawState(TextPaint paint) {
                    super.updateDrawState(paint);
                    paint.setColor(color);
                }
            }, start, end, flags);
        }
        textView.setText(styled);
    }

    /**
     * Makes the first occurrence of phrase in the view's text clickable and draws it in color. A tap
     * calls listener with the TextView. The phrase must match the text exactly; when it is absent
     * nothing changes.
     */
    public static void highlightText(TextView textView, String phrase, final int color,
                                     final View.OnClickListener listener) {
        CharSequence text = textView.getText();
        int start = text.toString().indexOf(phrase);
        if (start < 0) {
            return;
        }
        SpannableString styled = new SpannableString(text);
        styled.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                listener.onClick(widget);
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                super.updateDrawState(paint);
                paint.setColor(color);
            }
        }, start, start + phrase.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(styled);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
