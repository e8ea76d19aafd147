/*
 * Director for a single-model preview. On surface creation it loads the given model path, with its
 * predefined flag, into a Live2DAvatar and places it at a fixed offset and scale. The play methods
 * trigger that avatar's happy or angry motions.
 */
package mobi.zalmelin.OXApp;

import android.content.Context;

import engine.core.input.tracking.MotionTracker;

import com.vallenor.scene.Director;

import javax.microedition.khronos.opengles.GL10;

public class Live2DPreview extends Director {
	Live2DAvatar avatar = null;
	String modelPath;
	Context context;
	boolean useDefaultModel;

	public Live2DPreview(Context context, String avatarPath,
			boolean defaultModel) {
		this.context = context;
		modelPath = avatarPath;
		useDefaultModel = defaultModel;

	}

	@Override
	public void onSurfaceCreated(GL10 gl) {
		super.onSurfaceCreated(gl);
		avatar = new Live2DAvatar(context, new MotionTracker(context));
		// A failed load is printed, and the avatar is still placed at 0.6, -1.5 with scale 0.83
		// and added to root.
		try {
			avatar.loadModel(gl, modelPath, useDefaultModel);
		} catch (Exception e) {
			e.printStackTrace();
		}
		avatar.translate2D(0.6f, -1.5f);
		avatar.setScale(0.83f, 0.83f);
		root.addChild(avatar);
	}

	public void playHappy() {
		// say happy
		avatar.playAction(Live2DAvatar.AvatarAction.ACTION_HAPPY);
	}

	public void playAngry() {
		avatar.playAction(Live2DAvatar.AvatarAction.ACTION_ANGRY);
	}

	public void playHappyAgain() {
		avatar.playAction(Live2DAvatar.AvatarAction.ACTION_HAPPY);
	}
}
