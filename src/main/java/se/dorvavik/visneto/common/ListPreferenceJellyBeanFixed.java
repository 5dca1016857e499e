/*
 * List preference whose summary is a format string filled with the selected entry's label, and
 * which refreshes its display whenever the value is set.
 */
package se.dorvavik.visneto.common;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class ListPreferenceJellyBeanFixed extends ListPreference {

    public ListPreferenceJellyBeanFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getSummary() {
        final CharSequence entry = getEntry();
        CharSequence summary = super.getSummary();
        if (summary != null && entry != null) {
            // Example: summary "Server: %s" with entry "Main" gives "Server: Main". If either the
            // summary or the entry is missing, no summary is shown.
            return String.format(summary.toString(), entry);
        } else {
            return null;
        }
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        // Forces a redraw so the summary reflects the new entry at once.
        notifyChanged();
    }

}
