package com.dordetor.softstarsdk;

/**
 * The SDK's build constants, as a release build of the SDK would generate them: DEBUG is off, so
 * the screens write no debug log.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
