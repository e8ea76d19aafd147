/*
 * Callbacks for an alarm clock: dismiss, snooze and activity finishing.
 */
package mobi.zalmelin.lua_module.IwpLua;

public interface LuaAlarmClock {
    void onDismiss();
    void onSnooze();
    void onFinishActivity();
}
