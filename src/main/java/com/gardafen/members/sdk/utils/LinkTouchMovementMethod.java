/*
 * On touch down, the BoldClickableSpan under the finger is marked pressed and its text is
 * selected. Moving off that span clears both the pressed state and the selection. Up, cancel and
 * any other action clear the pressed state and pass the event to LinkMovementMethod, which fires
 * the click on up. pressedSpan carries the span from one event of a gesture to the next. Each
 * branch invalidates the view so the pressed styling is redrawn.
 */
package com.gardafen.members.sdk.utils;

import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import com.gardafen.members.sdk.views.BoldClickableSpan;

/**
 * Link movement method that shows a bold link as pressed while the finger is on it. The click
 * itself is dispatched by LinkMovementMethod when the finger is lifted.
 */
public class LinkTouchMovementMethod extends LinkMovementMethod {

    /**
     * The span pressed in the current gesture, or null once the finger has left it or the gesture
     * has ended.
     */
    private BoldClickableSpan pressedSpan;

    @Override
    public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent event) {
        int action = event.getAction();
        // Down and move always return true and consume the event, whether or not a span was hit.
        if (action == MotionEvent.ACTION_DOWN) {
            pressedSpan = getPressedSpan(textView, spannable, event);
            if (pressedSpan != null) {
                pressedSpan.setPressed(true);
                Selection.setSelection(spannable, spannable.getSpanStart(pressedSpan),
                        spannable.getSpanEnd(pressedSpan));
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            BoldClickableSpan touchedSpan = getPressedSpan(textView, spannable, event);
            // Moving back onto the span does not press it again, because pressedSpan is already
            // null by then.
            if (pressedSpan != null && touchedSpan != pressedSpan) {
                pressedSpan.setPressed(false);
                pressedSpan = null;
                Selection.removeSelection(spannable);
            }
        } else {
            if (pressedSpan != null) {
                pressedSpan.setPressed(false);
                pressedSpan = null;
            }
            // The base class sees only up, cancel and other actions. The selection is removed
            // afterwards so no highlight stays behind.
            boolean handled = super.onTouchEvent(textView, spannable, event);
            Selection.removeSelection(spannable);
            textView.invalidate();
            return handled;
        }
        textView.invalidate();
        return true;
    }

    private BoldClickableSpan getPressedSpan(TextView textView, Spannable spannable, MotionEvent event) {
        // Touch coordinates become layout coordinates by removing the padding and adding the
        // scroll. Example: touch x 120, left padding 20, scrollX 0 gives x 100.
        int x = (int) event.getX() - textView.getTotalPaddingLeft() + textView.getScrollX();
        int y = (int) event.getY() - textView.getTotalPaddingTop() + textView.getScrollY();
        android.text.Layout layout = textView.getLayout();
        // The layout is null until the view has been laid out.
        if (layout == null) {
            return null;
        }
        int line = layout.getLineForVertical(y);
        int offset = layout.getOffsetForHorizontal(line, x);
        BoldClickableSpan[] spans = spannable.getSpans(offset, offset, BoldClickableSpan.class);
        // When spans overlap, the first one returned is used.
        return spans.length > 0 ? spans[0] : null;
    }
}
