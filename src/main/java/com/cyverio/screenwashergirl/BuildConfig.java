package com.cyverio.screenwashergirl;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
