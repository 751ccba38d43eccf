package es.valridor.taximeter;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
