package cytevel.javacore.managers;

/**
 * Static access to the settings JavaCore installs. Without them automatic sync is off.
 */
public final class ApplicationSettings {

    private static volatile IApplicationSettings sSettings;

    private ApplicationSettings() {
    }

    public static void setApplicationSettings(IApplicationSettings settings) {
        sSettings = settings;
    }

    public static void clear() {
        sSettings = null;
    }

    public static boolean automaticSync() {
        IApplicationSettings settings = sSettings;
        return settings != null && settings.automaticSync();
    }
}
