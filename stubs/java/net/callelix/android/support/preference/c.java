// Stand-in for the callelix preference library: the divider decoration of the preference list,
// the theme's list divider drawn between the rows (a) and after the last one (b).
package net.callelix.android.support.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class c extends RecyclerView.g {
    private final Drawable divider;
    private boolean between;
    private boolean last;

    public c(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.listDivider });
        divider = a.getDrawable(0);
        a.recycle();
    }

    /** Dividers between rows. */
    public c a(boolean between) {
        this.between = between;
        return this;
    }

    /** A divider after the last row. */
    public c b(boolean last) {
        this.last = last;
        return this;
    }

    @Override
    public void a(Canvas canvas, RecyclerView parent) {
        if (divider == null) {
            return;
        }
        int height = Math.max(divider.getIntrinsicHeight(), 1);
        for (int i = 0; i < parent.getChildCount(); i++) {
            boolean isLast = parent.getFirstVisiblePosition() + i == parent.getCount() - 1;
            if (isLast ? last : between) {
                View child = parent.getChildAt(i);
                divider.setBounds(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + height);
                divider.draw(canvas);
            }
        }
    }
}
