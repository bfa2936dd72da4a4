/*
 * Holds the app's custom push-message permission name as a string constant.
 */
package com.talrivan.manku;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.talrivan.manku.permission.JPUSH_MESSAGE";
    }
}
