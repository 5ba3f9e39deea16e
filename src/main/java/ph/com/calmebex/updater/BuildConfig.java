package ph.com.calmebex.updater;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
