package org.fenvavia.ngn;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
