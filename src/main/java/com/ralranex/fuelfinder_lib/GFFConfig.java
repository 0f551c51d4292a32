/*
 * SharedPreferences file names used across the app; COPY_KEY names the file where BaseActivity
 * caches copy text along with its languageId.
 */
package com.ralranex.fuelfinder_lib;

public class GFFConfig {

    // ------------------------------------------------------------------------
    // Keys
    // ------------------------------------------------------------------------
    public static final String COPY_KEY = "copydeck";
    public static final String SETTINGS_KEY = "gffus";
    public static final String FAVORITES_KEY = "gffusfavorites";
    public static final String PROMOS_KEY = "promokey";
}
