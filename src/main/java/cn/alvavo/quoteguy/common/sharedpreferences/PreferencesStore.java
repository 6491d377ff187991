/*
 * Declares a contract for objects that save themselves into SharedPreferences, with a builder that
 * rebuilds or clears them.
 */
package cn.alvavo.quoteguy.common.sharedpreferences;

import android.content.SharedPreferences;

public interface PreferencesStore {

    String BUILDER_FIELD = "BUILDER";

    void writeToPreferences(SharedPreferences preferences);

    interface Builder<T> {

        T buildFromPreferences(SharedPreferences preferences);

        void clearToPreferences(SharedPreferences preferences);

    }
}
