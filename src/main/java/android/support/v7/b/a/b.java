/*
 * Resolves color state lists and drawables for a resource id. On API 23 and above the framework
 * call handles color lookup. Below that, a per-context cache is checked first. On a miss, the
 * resource is inflated from XML with the context's theme, and the result is cached along with the
 * configuration in effect. If inflation yields nothing, the lookup goes to a_2.b. Cache reads and
 * writes are serialized on one lock, and the cache map holds its contexts weakly, so a context's
 * entries can be dropped once the context is no longer referenced. Drawable lookup is passed
 * straight to n.a().
 */
package android.support.v7.b.a;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.c.a_2;
import android.support.v7.widget.n;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

public final class b {

    /**
     * Each thread gets its own reusable TypedValue, so e needs no lock and allocates no new object
     * per check. Sharing one instance across threads would let concurrent checks overwrite each
     * other's result.
     */
    private static final ThreadLocal<TypedValue> a_3 = new ThreadLocal<>();
    /**
     * Maps each context to its inflated lists, keyed by resource id. Keys are held weakly by
     * WeakHashMap.
     */
    private static final WeakHashMap<Context, SparseArray<a>> b = new WeakHashMap<>(0);
    /**
     * Lock for b and for every SparseArray stored in it. Both the lookup in d and the insert in a
     * hold it for their whole body.
     */
    private static final Object c = new Object();

    // Framework on API 23+, otherwise the per-context cache, then XML inflation, then the compat fallback.
    public static ColorStateList a(Context context, int resId) {
        ColorStateList list;
        if (Build.VERSION.SDK_INT >= 23) {
            list = context.getColorStateList(resId);
        } else {
            list = d(context, resId);
            if (list == null) {
                list = c(context, resId);
                if (list != null) {
                    // Only lists inflated here are cached. The result of the fallback below is
                    // returned uncached, so it is looked up again on every call.
                    a(context, resId, list);
                } else {
                    list = a_2.b(context, resId);
                }
            }
        }
        return list;
    }

    /**
     * Returns this thread's TypedValue, creating and storing it on first use. The next call on the
     * same thread returns the same object, so callers must read it before calling again.
     */
    private static TypedValue a() {
        TypedValue value = a_3.get();
        if (value == null) {
            value = new TypedValue();
            a_3.set(value);
        }

        return value;
    }

    private static void a(Context context, int resId, ColorStateList list) {
        synchronized (c) {
            SparseArray<a> entries = b.get(context);
            if (entries == null) {
                entries = new SparseArray<>();
                b.put(context, entries);
            }
            // The configuration is stored next to the list so d can tell later whether it is still
            // valid. If the id is already present, SparseArray.append falls back to put and
            // replaces the old entry.
            entries.append(resId, new a(list, context.getResources().getConfiguration()));
            return;
        }
    }

    public static Drawable b(Context context, int resId) {
        return n.a().a(context, resId);
    }

    /**
     * Returns null without touching XML when e reports a plain color literal, which sends a on to
     * the fallback. Any exception from inflation is logged and also yields null.
     */
    private static ColorStateList c(Context context, int resId) {
        ColorStateList list = null;
        if (!e(context, resId)) {
            Resources resources = context.getResources();
            XmlResourceParser parser = resources.getXml(resId);

            try {
                list = android.support.v7.b.a.a.a(resources, parser, context.getTheme());
            } catch (Exception ex) {
                Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", ex);
            }
        }
        return list;
    }

    /**
     * Returns a cached list only when the context's current configuration equals the one stored
     * with it. A stale entry is removed here, so the caller re-inflates and a stores a fresh one.
     * A missing or empty map gives null.
     */
    private static ColorStateList d(Context context, int resId) {
        synchronized (c) {
            SparseArray<a> entries = b.get(context);
            if (entries != null && entries.size() > 0) {
                a entry = entries.get(resId);
                if (entry != null) {
                    // Cached lists are only valid for the configuration they were inflated with.
                    if (entry.b.equals(context.getResources().getConfiguration())) {
                        return entry.a;
                    }

                    entries.remove(resId);
                }
            }

            return null;
        }
    }

    // Color literal value types (28..31) are left to the framework rather than inflated.
    private static boolean e(Context context, int resId) {
        Resources res = context.getResources();
        TypedValue value = a();
        // Passing true for resolveRefs follows references, so a reference that ends at a color
        // literal is judged by the final type.
        res.getValue(resId, value, true);
        return value.type >= 28 && value.type <= 31;
    }

    /**
     * Cache entry pairing an inflated list with the configuration it was inflated under.
     */
    private static class a {
        final ColorStateList a;
        final Configuration b;

        a(ColorStateList value, Configuration config) {
            this.a = value;
            this.b = config;
        }
    }
}
