package mobi.zalmelin.common_module.utils;

/**
 * Ids shared across modules.
 */
public class CommonConstants {
    /** Loader of the alarm list screen. */
    public static final int LOADER_ID_ALARM_LIST = 1;
    /** Loader that reschedules the alarms after boot. */
    public static final int LOADER_ID_BOOT = 2;
}
