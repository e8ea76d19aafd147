package mobi.zalmelin.lua_module.engine;

/**
 * Holds the process's running Lua engine, if any. The script bindings that would run one are
 * left out of the build, so none is set here unless a caller sets it.
 */
public class LuaEngineHolder {

    public interface LuaEngine {
        void setActive(boolean active);
    }

    private static LuaEngine luaEngine;

    public static LuaEngine getLuaEngine() {
        return luaEngine;
    }

    public static void setLuaEngine(LuaEngine engine) {
        luaEngine = engine;
    }
}
