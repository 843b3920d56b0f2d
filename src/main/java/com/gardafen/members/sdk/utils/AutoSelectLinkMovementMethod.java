/*
 * A LinkMovementMethod that, once attached to a TextView, moves the text selection onto a
 * clickable span so that a link starts out selected. initialize runs the parent setup and then the
 * selection pass. getInstance hands out one shared instance, created lazily.
 */
package com.gardafen.members.sdk.utils;

import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.widget.TextView;

public class AutoSelectLinkMovementMethod extends LinkMovementMethod {

    private static AutoSelectLinkMovementMethod sInstance;

    @Override
    public void initialize(TextView widget, Spannable text) {

        super.initialize(widget, text);
        selectTheFirstClickableSpanIfAny(text);
    }

    private void selectTheFirstClickableSpanIfAny(Spannable buffer) {
        int selectionStart, selectionEnd;
        ClickableSpan[] spans = buffer.getSpans(0, buffer.length(),
                ClickableSpan.class);

        selectionStart = Selection.getSelectionStart(buffer);
        selectionEnd = Selection.getSelectionEnd(buffer);

        int start, end;
        start = end = Integer.MAX_VALUE;

        int min, max;
        min = Math.min(selectionStart, selectionEnd);
        max = Math.max(selectionStart, selectionEnd);

        for (ClickableSpan span : spans) {
            int spanStart = buffer.getSpanStart(span);
            // A collapsed or absent selection (min == max) lets every span compete, so the
            // earliest span wins. Otherwise only spans starting after min count; with selection
            // 5..9 and spans at 3 and 12, the span at 12 is chosen.
            if (((min < spanStart) || (min == max)) && spanStart < start) {
                start = spanStart;
                end = buffer.getSpanEnd(span);
            }

        }

        // end is still MAX_VALUE when no span qualified, so the selection stays as it was.
        if (end < Integer.MAX_VALUE)
            Selection.setSelection(buffer, start, end);
    }

    public static MovementMethod getInstance() {
        if (sInstance == null)
            sInstance = new AutoSelectLinkMovementMethod();

        return sInstance;
    }
}
