/*
 * Stand-in for AppHomeContext of the maker's io.wellazo.core library, which no registry serves:
 * only the members this project calls.
 */
package io.wellazo.core.context;

/**
 * Holds the application's home folder for the whole JVM. AppHomeConfiguration sets it.
 */
public class AppHomeContext {
    private static String appHome;

    /**
     * The home folder, or null before AppHomeConfiguration has run.
     */
    public static String getAppHome() {
        return appHome;
    }

    public static void setAppHome(String appHome) {
        AppHomeContext.appHome = appHome;
    }
}
