/*
 * Parses motion text into a value array per parameter; playing sets each parameter by
 * interpolating between neighbouring frames and holds the last value after the end; 90 frames at
 * 30 fps last 3000 ms.
 */
package jp.live2d.motion;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.live2d.android.Live2DModelAndroid;

/**
 * Stand-in for the Live2D Cubism 2 SDK's Live2DMotion (not served): a .mtn motion in its text form,
 * "$fps=30" and "PARAM_ID=v0,v1,..." lines with one value a frame, played by setting those
 * parameters on the model.
 */
public class Live2DMotion {
    private float fps = 30;
    private int frames = 0;
    private final Map<String, float[]> params = new LinkedHashMap<String, float[]>();

    public static Live2DMotion loadMotion(byte[] data) throws UnsupportedEncodingException {
        Live2DMotion motion = new Live2DMotion();
        for (String line : new String(data, "UTF-8").split("\n")) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            String[] values = line.substring(eq + 1).split(",");
            if (key.equals("$fps")) {
                motion.fps = Float.parseFloat(values[0].trim());
            } else if (!key.startsWith("$")) {
                float[] frames = new float[values.length];
                for (int i = 0; i < values.length; i++) {
                    frames[i] = Float.parseFloat(values[i].trim());
                }
                motion.params.put(key, frames);
                motion.frames = Math.max(motion.frames, frames.length);
            }
        }
        return motion;
    }

    public long getDurationMSec() {
        return (long) (frames * 1000 / fps);
    }

    public void updateParam(Live2DModelAndroid model, long timeMSec) {
        float frame = timeMSec * fps / 1000;
        for (Map.Entry<String, float[]> param : params.entrySet()) {
            float[] values = param.getValue();
            int i = (int) frame;
            float value = i >= values.length - 1 ? values[values.length - 1]
                    : values[i] + (values[i + 1] - values[i]) * (frame - i);
            model.setParamFloat(param.getKey(), value);
        }
    }
}
