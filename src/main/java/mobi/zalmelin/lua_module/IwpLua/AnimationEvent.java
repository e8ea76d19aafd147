/*
 * Data holder for an animation event: event, track index, animation name.
 */
package mobi.zalmelin.lua_module.IwpLua;

public class AnimationEvent {
    public String event;
    public int trackIndex;
    public String animationName;
}
