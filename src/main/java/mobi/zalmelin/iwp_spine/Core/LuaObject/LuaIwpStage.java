/*
 * Lua-facing stage backed by a scene2d Stage. Its background-change methods do nothing and
 * newActor returns null. new2DImage resolves the path against the Lua work directory, builds a
 * SpineImage and wraps it for Lua. The tint call looks for a background actor among the stage's
 * actors.
 */
package mobi.zalmelin.iwp_spine.Core.LuaObject;

import android.content.Context;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;

import java.io.File;

import mobi.zalmelin.common_module.utils.Slog;
import mobi.zalmelin.iwp_spine.actor.SpineBackgroundActor;
import mobi.zalmelin.iwp_spine.actor.SpineImage;
import mobi.zalmelin.lua_module.IwpLua.Lua2DImage;
import mobi.zalmelin.lua_module.IwpLua.LuaActor;
import mobi.zalmelin.lua_module.engine.LuaEngineHolder;
import mobi.zalmelin.lua_module.runtime.LuaStageBase;

public class LuaIwpStage extends LuaStageBase {
	Stage stage;

	public LuaIwpStage(Stage stage, Context context) {
		super(context);
		this.stage = stage;
	}

	@Override
	public void changeBackground(String path) {
	}

	@Override
	public void showBackgroundTemp(String assetName, long duration) {
	}

	@Override
	public void restoreBackground() {
	}

	@Override
	public LuaActor newActor(String actorName, String skelPath) {
		// Always null here, so scripts must handle a missing actor.
		return null;
	}

	@Override
	public Lua2DImage new2DImage(String imagePathInWorkDir) {
		Slog.d("lua", "new2DImage:" + imagePathInWorkDir);
		// The path is taken relative to the Lua engine's work directory.
		File imgFile = new File(LuaEngineHolder.getWorkDir(), imagePathInWorkDir);
		SpineImage image = new SpineImage(imgFile.getAbsolutePath());
		return new LuaIwp2DImage(image);
	}

	@Override
	public void setBackgroundTintColor(float r, float g, float b, float a) {
		// Only the stage's top-level actors are searched, and the loop stops at the first
		// SpineBackgroundActor. If none is found, the tint is not applied.
		for (Actor actor : stage.getActors()) {
			if (actor instanceof SpineBackgroundActor) {
				((SpineBackgroundActor) actor).setTintColor(r, g, b, a);
				break;
			}
		}
	}
}
