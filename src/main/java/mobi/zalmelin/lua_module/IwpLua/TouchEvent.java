/*
 * Carries a touch event's name, touched part and X, Y coordinates.
 */
package mobi.zalmelin.lua_module.IwpLua;

public class TouchEvent {
    public String name;
    public String touchPart;
    public float X;
    public float Y;
}
