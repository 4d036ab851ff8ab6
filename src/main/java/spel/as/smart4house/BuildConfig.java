package spel.as.smart4house;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
