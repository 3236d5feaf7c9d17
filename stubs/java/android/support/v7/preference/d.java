// Stand-in for the Android support library (v7 PreferenceFragmentCompat), on the framework
// android.app.Fragment: inflates the preference XML, shows the screen of the root key
// ("...PREFERENCE_ROOT" argument) as a list of rows and handles their clicks.
package android.support.v7.preference;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

public abstract class d extends Fragment {
    /** The activity shows a dialog for a preference (false: the preference shows its own). */
    public interface b {
        boolean a(d caller, Preference pref);
    }

    /** The activity opens a nested screen. */
    public interface d_2 {
        boolean a(d caller, PreferenceScreen pref);
    }

    private static final String ROOT = "android.support.v7.preference.PreferenceFragmentCompat.PREFERENCE_ROOT";

    private PreferenceScreen screen;
    private RecyclerView list;

    /** Shows each stored change in its row. */
    private final SharedPreferences.OnSharedPreferenceChangeListener changes = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            Preference p = key == null ? null : a(key);
            if (p != null) {
                p.refresh();
            }
        }
    };

    /** Builds the screen: calls a(int, String) with the preference XML. */
    public abstract void b(Bundle state, String rootKey);

    /** Inflates the XML and shows the screen of the key (null: the root). */
    public void a(int xml, String rootKey) {
        PreferenceScreen root = PreferenceInflater.inflate(o(), xml);
        root.storeDefaults(g.a(o()));
        Preference found = rootKey == null ? root : root.b(rootKey);
        if (!(found instanceof PreferenceScreen)) {
            throw new IllegalArgumentException("no screen " + rootKey);
        }
        screen = (PreferenceScreen) found;
    }

    /** The preference of the key on this screen. */
    public Preference a(String key) {
        return screen == null ? null : screen.b(key);
    }

    /** The screen shown. */
    public PreferenceScreen b() {
        return screen;
    }

    /** A click on a preference of this screen: true when handled. */
    public boolean a(Preference preference) {
        // This stub always returns false. The library's version hands a preference that has a
        // fragment attribute to the activity's start-fragment callback.
        return false;
    }

    /** Attached. */
    public void a(Context context) {
    }

    /** Resumed. */
    public void f() {
    }

    /** View created. */
    public void a(View view, Bundle state) {
    }

    /** Permission answer (handed on by android.support.v7.app.c). */
    public void a(int requestCode, String[] permissions, int[] grantResults) {
    }

    /** The list. */
    public RecyclerView aa() {
        return list;
    }

    /** The divider between rows (null: none). */
    public void a(Drawable divider) {
        list.setDivider(divider);
    }

    /** Sets the arguments. */
    public void g(Bundle args) {
        setArguments(args);
    }

    public Context n() {
        return getContext();
    }

    public Activity o() {
        return getActivity();
    }

    public Resources p() {
        return getResources();
    }

    public String a(int id) {
        return getString(id);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        a(context);
    }

    @Override
    public void onCreate(Bundle state) {
        // There is no preferenceTheme check here. The library's onCreate throws when the theme
        // lacks that attribute.
        super.onCreate(state);
        b(state, getArguments() == null ? null : getArguments().getString(ROOT));
        g.a(o()).registerOnSharedPreferenceChangeListener(changes);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        list = new RecyclerView(o());
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // a fragment without preferences (the profile list) shows no rows of its own
                return screen == null ? 0 : screen.children.size();
            }

            @Override
            public Object getItem(int position) {
                return screen.children.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getItemViewType(int position) {
                // each preference keeps its own row
                return AdapterView.ITEM_VIEW_TYPE_IGNORE;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return screen.children.get(position).row(parent);
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                screen.children.get(position).performClick(d.this);
            }
        });
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);
        a(view, state);
    }

    @Override
    public void onDestroyView() {
        for (int i = 0; screen != null && i < screen.children.size(); i++) {
            screen.children.get(i).dropRow();
        }
        list = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        f();
    }

    @Override
    public void onDestroy() {
        g.a(o()).unregisterOnSharedPreferenceChangeListener(changes);
        super.onDestroy();
    }
}
