/*
 * Saves and restores the launcher UI language in the "launcher-ui" preferences. load passes the
 * saved tag, or null, together with the first system locale tag to LauncherText.resolve, and save
 * stores text.tag().
 */
package org.wa2.port;

import android.content.Context;
import android.os.LocaleList;

final class LauncherLocale {
    private static final String PREFERENCES = "launcher-ui";
    private static final String LANGUAGE = "language";

    static LauncherText load(Context context) {
        String saved = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(LANGUAGE, null);
        LocaleList locales = context.getResources().getConfiguration().getLocales();
        // An empty locale list gives a null system tag.
        String system = locales.isEmpty() ? null : locales.get(0).toLanguageTag();
        return LauncherText.resolve(saved, system);
    }

    static void save(Context context, LauncherText text) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(LANGUAGE, text.tag()).apply();
    }

    private LauncherLocale() {}
}
