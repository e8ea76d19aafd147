/*
 * Holds two public static mutable flags, both starting true.
 */
package mobi.zalmelin.common_module.utils;

public class AppConfig
{

    public static boolean enabled = true;
    public static boolean upgradeEnabled = true;
}
