/*
 * A plain View with the three standard constructors and no behaviour of its own, so it can be
 * created in code or inflated from layout XML.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public final class TableRowSeparator extends View {
    public TableRowSeparator(Context context) {
        super(context);
    }

    public TableRowSeparator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TableRowSeparator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
