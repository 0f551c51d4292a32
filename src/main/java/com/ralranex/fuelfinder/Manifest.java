/*
 * Holds the app's custom permission name as a string constant inside a nested permission class.
 */
package com.ralranex.fuelfinder;

public final class Manifest {
    public static final class permission {

        /**
         * Custom permission
         */
        public static final String ApplicationEntryActivity = "com.ralranex.fuelfinder_lib.ApplicationEntryActivity";
    }
}
