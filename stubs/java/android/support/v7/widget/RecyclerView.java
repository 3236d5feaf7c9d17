// Stand-in for the Android support library (v7 RecyclerView): the preference list, a ListView
// whose item decorations draw over the rows.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ListView {
    /** Item decoration: draws over the list after its rows. */
    public abstract static class g {
        public abstract void a(Canvas canvas, RecyclerView parent);
    }

    private final List<g> decorations = new ArrayList<>();

    public RecyclerView(Context context) {
        super(context);
    }

    /** Adds an item decoration. */
    public void a(g decoration) {
        decorations.add(decoration);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (g decoration : decorations) {
            decoration.a(canvas, this);
        }
    }
}
