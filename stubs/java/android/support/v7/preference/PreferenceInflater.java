// Stand-in for the Android support library (v7 preference): builds the preference tree from the
// preference XML. Tag names without a package are looked up in this library, then in the callelix
// preference library; <intent> children give their preference an intent.
package android.support.v7.preference;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

class PreferenceInflater {
    private static final String[] PACKAGES = { "android.support.v7.preference.", "net.callelix.android.support.preference." };

    static PreferenceScreen inflate(Context context, int xml) {
        XmlResourceParser parser = context.getResources().getXml(xml);
        try {
            int type;
            while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
            }
            PreferenceScreen root = (PreferenceScreen) create(context, parser);
            children(context, parser, root);
            return root;
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException(e);
        } finally {
            parser.close();
        }
    }

    private static void children(Context context, XmlResourceParser parser, Preference parent) throws XmlPullParserException, IOException {
        int depth = parser.getDepth();
        int type;
        while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth) && type != XmlPullParser.END_DOCUMENT) {
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            // Only <intent> is special here; the library also reads <extra> into the parent's
            // extras, which this stub would try to load as a class.
            if ("intent".equals(parser.getName())) {
                parent.intent = Intent.parseIntent(context.getResources(), parser, parser);
                continue;
            }
            Preference p = create(context, parser);
            ((PreferenceScreen) parent).children.add(p);
            children(context, parser, p);
        }
    }

    private static Preference create(Context context, XmlResourceParser parser) {
        String name = parser.getName();
        String[] prefixes = name.indexOf('.') >= 0 ? new String[] { "" } : PACKAGES;
        for (String prefix : prefixes) {
            Class<?> cls;
            try {
                cls = Class.forName(prefix + name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            try {
                return (Preference) cls.getConstructor(Context.class, android.util.AttributeSet.class).newInstance(context, parser);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + name, e);
            }
        }
        // Unknown tags throw IllegalStateException here, where the library throws
        // InflateException.
        throw new IllegalStateException("unknown preference " + name);
    }
}
