/*
 * Loads a Cubism 2 model from its model.json through the platform manager's loadBytes, keeping
 * decoded textures as bitmaps until drawModel uploads them to GL. The expected order is load, then
 * per frame updateModel and drawModel. updateModel restarts an idle motion whenever the motion
 * manager is finished, and turns the drag and tilt inputs into head angles. startMotion and
 * playMotion read motion files from the model's folder, and hitTest checks a point against a hit
 * area's bounding box. releaseModel deletes textures with the GL last seen by drawModel.
 */
package com.vallenor.model;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.opengl.GLUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;

import javax.microedition.khronos.opengles.GL10;

import jp.live2d.android.Live2DModelAndroid;
import jp.live2d.framework.L2DModelMatrix;
import jp.live2d.framework.L2DMotionManager;
import jp.live2d.framework.Live2DFramework;
import jp.live2d.motion.Live2DMotion;
import mobi.zalmelin.common_module.utils.LogUtils;
import mobi.zalmelin.wallpaper.IWPApplication;

/**
 * A Live2D model read from its model.json: the moc, the textures, the motion groups (each motion
 * with an optional sound) and the hit areas. A motion starts only over a lower priority, unless it
 * is forced; the "idle" group plays whenever nothing else does. Drawing goes through Live2D.
 */
public class AnimatedModel {
	public static final int PRIORITY_IDLE = 1;
	/**
	 * startMotion skips its priority check for any value of at least PRIORITY_FORCE.
	 */
	public static final int PRIORITY_FORCE = 3;

	protected String tag = "AnimatedModel";
	protected ModelSetting modelSetting;
	protected Live2DModelAndroid model;

	private L2DModelMatrix modelMatrix;
	/**
	 * Replaced in releaseModel, so motions of a previous model do not carry over to the next one.
	 */
	private L2DMotionManager motionManager = new L2DMotionManager();
	private String modelDir;
	private boolean predefined;
	/**
	 * Bitmaps waiting for drawModel to upload them; null once they are uploaded or released.
	 */
	private Bitmap[] pendingTextures;
	private int[] textureIds;
	/**
	 * The GL last passed to drawModel, which releaseModel needs to delete textures; it stays null
	 * until the first draw.
	 */
	private GL10 gl;
	private float dragX, dragY, tilt;
	private boolean soundEffect = false;

	public void loadModel(GL10 gl, String path, boolean isPredefined) {
		load(gl, path, isPredefined);
	}

	/**
	 * isPredefined: the path is in the app's assets, otherwise it is a file. The files the
	 * model.json names are relative to its folder. Textures go to GL on the first draw.
	 */
	public void load(GL10 gl, String path, boolean isPredefined) {
		// Clears the old model first, so a failed load leaves no model rather than the previous
		// one.
		releaseModel();
		try {
			// Set before the first read, which passes it to loadBytes to choose between an asset
			// and a file.
			predefined = isPredefined;
			// Keeps the trailing slash: "a/b/model.json" gives "a/b/". A path without '/' gives
			// "", because lastIndexOf returns -1.
			modelDir = path.substring(0, path.lastIndexOf('/') + 1);
			modelSetting = new ModelSetting(new String(read(path), "UTF-8"));
			Live2DModelAndroid m = Live2DModelAndroid.loadModel(read(modelDir + modelSetting.json.getString("model")));
			JSONArray textures = modelSetting.json.getJSONArray("textures");
			Bitmap[] bitmaps = new Bitmap[textures.length()];
			for (int i = 0; i < bitmaps.length; i++) {
				byte[] data = read(modelDir + textures.getString(i));
				bitmaps[i] = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
			modelMatrix = new L2DModelMatrix(m.getCanvasWidth(), m.getCanvasHeight());
			modelMatrix.setWidth(2.0f);
			pendingTextures = bitmaps;
			// Assigned only after every read and decode succeeded, so a thrown failure leaves
			// model null.
			model = m;
			LogUtils.logInfo(tag, "loaded " + path);
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("Cannot load " + path, e);
		}
	}

	private byte[] read(String path) throws IOException {
		return Live2DFramework.getPlatformManager().loadBytes(path, predefined);
	}

	public void updateModel() {
		if (model == null) {
			return;
		}
		// When no motion runs, a random idle motion starts at the lowest priority; a model without
		// an idle group just stays still.
		if (motionManager.isFinished()) {
			startMotion("idle", PRIORITY_IDLE);
		}
		motionManager.updateParam(model);
		// Each input in -1 to 1 becomes -30 to 30, e.g. dragX 0.5 gives 15. These are set after
		// updateParam, so they win over whatever the motion wrote to the same parameters.
		model.setParamFloat("PARAM_ANGLE_X", dragX * 30);
		model.setParamFloat("PARAM_ANGLE_Y", dragY * 30);
		model.setParamFloat("PARAM_ANGLE_Z", tilt * 30);
	}

	public void drawModel(GL10 gl) {
		if (model == null) {
			return;
		}
		this.gl = gl;
		// First draw after a load: each bitmap becomes its own texture, is recycled, and its id
		// goes to the model's texture slot of the same index.
		if (pendingTextures != null) {
			textureIds = new int[pendingTextures.length];
			gl.glGenTextures(textureIds.length, textureIds, 0);
			for (int i = 0; i < textureIds.length; i++) {
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[i]);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, pendingTextures[i], 0);
				pendingTextures[i].recycle();
				model.setTexture(i, textureIds[i]);
			}
			// Cleared so the upload happens only once per load.
			pendingTextures = null;
		}
		gl.glPushMatrix();
		gl.glMultMatrixf(modelMatrix.getArray(), 0);
		model.setGL(gl);
		model.draw();
		gl.glPopMatrix();
	}

	public void releaseModel() {
		// Textures are created only inside drawModel, so without a stored gl there are none to
		// delete.
		if (gl != null && textureIds != null) {
			gl.glDeleteTextures(textureIds.length, textureIds, 0);
		}
		textureIds = null;
		pendingTextures = null;
		model = null;
		motionManager = new L2DMotionManager();
	}

	public L2DModelMatrix getModelMatrix() {
		return modelMatrix;
	}

	public L2DMotionManager getMotionManager() {
		return motionManager;
	}

	/**
	 * Plays a random motion of the group, if it has any and the priority allows it.
	 */
	public void startMotion(String group, int priority) {
		int count = modelSetting.getMotionCount(group);
		// Returns for an empty or unknown group. Below PRIORITY_FORCE it also returns unless the
		// priority beats the running one: idle (1) during a priority 2 motion stops here, while 3
		// always continues.
		if (count == 0 || (priority < PRIORITY_FORCE && priority <= motionManager.getCurrentPriority())) {
			return;
		}
		// Uniform index from 0 to count-1, e.g. count 3 and random 0.7 pick motion 2.
		int no = (int) (Math.random() * count);
		JSONObject motion = modelSetting.motions(group).optJSONObject(no);
		LogUtils.logDebug(tag, "motion " + group + "[" + no + "]");
		// A motion without a "sound" key passes null, so it plays silently.
		play(motion.optString("file"), motion.optString("sound", null), priority);
	}

	/**
	 * Plays a motion file of the model's folder, forced.
	 */
	public void playMotion(String motionFile) {
		play(motionFile, null, PRIORITY_FORCE);
	}

	private void play(String file, String sound, int priority) {
		try {
			// A motion file that cannot be read is logged and skipped, and its sound is not played
			// either.
			motionManager.startMotionPrio(Live2DMotion.loadMotion(read(modelDir + file)), priority);
		} catch (IOException e) {
			LogUtils.logError(tag, "Cannot play " + file);
			return;
		}
		if (soundEffect && sound != null) {
			playSound(modelDir + sound);
		}
	}

	private void playSound(String path) {
		MediaPlayer player = new MediaPlayer();
		try {
			if (predefined) {
				AssetFileDescriptor fd = IWPApplication.getInstance().getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(path);
			}
			// Each sound gets its own player, released when playback completes, or at once in the
			// catch if setup fails.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.prepare();
			player.start();
		} catch (IOException | RuntimeException e) {
			LogUtils.logError(tag, "Cannot play " + path);
			player.release();
		}
	}

	/**
	 * True when the point, in the model's view coordinates, is inside the named hit area's bounds.
	 */
	public boolean hitTest(String areaName, float x, float y) {
		// Only the first hit area with the given name is tested. No model, or no such name, gives
		// false.
		for (int i = 0; model != null && i < modelSetting.getHitAreaCount(); i++) {
			if (!areaName.equals(modelSetting.getHitAreaName(i))) {
				continue;
			}
			// An id the model does not draw gives a negative index, counted as a miss.
			int index = model.getDrawIndex(modelSetting.getHitAreaId(i));
			if (index < 0) {
				return false;
			}
			float[] points = model.getDrawPoints(index);
			// Bounding box of the drawable's vertices, read as x,y pairs; top holds the smallest
			// y.
			float left = Float.MAX_VALUE, right = -Float.MAX_VALUE, top = Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
			for (int p = 0; p < points.length; p += 2) {
				left = Math.min(left, points[p]);
				right = Math.max(right, points[p]);
				top = Math.min(top, points[p + 1]);
				bottom = Math.max(bottom, points[p + 1]);
			}
			// The point is mapped back into the model's canvas coordinates, where the vertices
			// lie, before the box test.
			float cx = modelMatrix.invertTransformX(x);
			float cy = modelMatrix.invertTransformY(y);
			return left <= cx && cx <= right && top <= cy && cy <= bottom;
		}
		return false;
	}

	/**
	 * The look target, -1 to 1 on each axis.
	 */
	public void setDrag(float x, float y) {
		dragX = x;
		dragY = y;
	}

	/**
	 * Device tilt; only the sideways one is used: it leans the head.
	 */
	public void setAngles(float x, float y, float z) {
		// Only x is kept; y and z are ignored.
		tilt = x;
	}

	public void setSoundEffect(boolean enabled) {
		soundEffect = enabled;
	}

	/**
	 * The model.json of a Cubism 2 model: "model", "textures", "motions" {group: [{file, sound}]}
	 * and "hit_areas" [{name, id}].
	 */
	public static class ModelSetting {
		final JSONObject json;

		ModelSetting(String text) throws JSONException {
			json = new JSONObject(text);
		}

		public int getHitAreaCount() {
			JSONArray areas = json.optJSONArray("hit_areas");
			return areas == null ? 0 : areas.length();
		}

		public String getHitAreaId(int i) {
			// Expects i below getHitAreaCount, because the array and the entry are read without
			// null checks.
			return json.optJSONArray("hit_areas").optJSONObject(i).optString("id");
		}

		public String getHitAreaName(int i) {
			return json.optJSONArray("hit_areas").optJSONObject(i).optString("name");
		}

		public String[] getMotionGroupNames() {
			JSONObject motions = json.optJSONObject("motions");
			String[] names = new String[motions == null ? 0 : motions.length()];
			// keys is read only when names is non-empty, and in that case motions is present.
			Iterator<String> keys = motions == null ? null : motions.keys();
			for (int i = 0; i < names.length; i++) {
				names[i] = keys.next();
			}
			return names;
		}

		public int getMotionCount(String group) {
			JSONArray motions = motions(group);
			return motions == null ? 0 : motions.length();
		}

		public Object getMotion(String group, int i) {
			return motions(group).optJSONObject(i).optString("file", null);
		}

		/**
		 * Null when there is no motions object or no such group; getMotionCount turns this into 0.
		 */
		JSONArray motions(String group) {
			JSONObject motions = json.optJSONObject("motions");
			return motions == null ? null : motions.optJSONArray(group);
		}
	}
}
