package org.galdatra.androidapp;

/**
 * Holds the app's custom permission names, such as the one for receiving messages.
 */
public final class Manifest {
    /**
     * C2D_MESSAGE is prefixed with this app's package name.
     */
    public static final class permission {
        /** Used to receive Google Cloud Messaging
         */
        public static final String C2D_MESSAGE="org.galdatra.androidapp.permission.C2D_MESSAGE";
    }
}
