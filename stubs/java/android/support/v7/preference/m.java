// Stand-in for the Android support library (v7 preference): the preference fragment base the
// settings fragments extend.
package android.support.v7.preference;

public abstract class m extends d {
}
