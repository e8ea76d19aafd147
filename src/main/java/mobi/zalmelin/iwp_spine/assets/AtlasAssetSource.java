/*
 * Serves Spine assets from a JSON configuration file on disk. The constructor records the file's
 * path and its containing directory, then reads and parses the whole file once. The parsed object
 * backs every later lookup, each keyed by the AssetType's entry in keys. File-valued entries come
 * back as paths joined onto that directory, and other entries as plain strings or string arrays.
 * isReady reports whether parsing succeeded.
 */
package mobi.zalmelin.iwp_spine.assets;

import java.io.File;
import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import mobi.zalmelin.common_module.utils.LogUtils;

public class AtlasAssetSource extends AssetSource {
    /**
     * Static, so every instance shares these and the latest construction overwrites them for all.
     */
    public static String atlasPath;
    public static String targetPath;
    JSONObject json;

    public AtlasAssetSource(){
    }

    public AtlasAssetSource(String filepath)
    {
        super();
        logTag = "AtlasZentrixJason";
        atlasPath = filepath;
        // A null path skips extraction and leaves the directory prefix empty.
        targetPath = atlasPath == null ? "" : extractTargetPath(atlasPath);
        LogUtils.logInfo(getTag(), "mAtlasfile:" + atlasPath + " mTargetPath:" + targetPath);
        if (atlasPath == null || atlasPath.isEmpty()) {
            json = null;
        }
        else {
            parseJson();
        }
    }

    /**
     * Returns everything up to the last path segment: "/sdcard/pack/config.json" yields
     * "/sdcard/pack/", and a bare "config.json" yields "" because its only segment starts at index
     * 0.
     */
    private String extractTargetPath(String filepath){
        String targetpath = "";

        String[] paths = filepath.split("/");
        if (paths.length > 0){
            targetpath = filepath.subSequence(0, filepath.lastIndexOf(paths[paths.length - 1])).toString();
        }
        LogUtils.logInfo(getTag(), "[extractTargetPath]targetpath:" + targetpath + " getPath:" + paths.length);
        return targetpath;
    }
    private String readFile() {
        String buffer = null;
        try {
            File f = new File(atlasPath);
            FileInputStream is = new FileInputStream(f);
            FileChannel fc = is.getChannel();
            // Maps the whole file read-only and decodes it with the platform default charset. Any
            // failure is printed and yields null, which parseJson turns into a source that is not
            // ready.
            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            buffer = Charset.defaultCharset().decode(bb).toString();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer;
    }

    private void parseJson() {
        try {
            String content = readFile();
            // an unreadable file leaves the source not ready
            json = content == null ? null : new JSONObject(content);
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }
    }

    @Override
    public Object getAsset(AssetType type) {
        Object obj = null;
        switch (type){
            case SPINE_ATLAS:
            case SPINE_JASON:
            case SPINE_BACKGROUND:
                try {
                    // File names get the config's directory prefixed, so "snow.atlas" beside
                    // "/sdcard/pack/config.json" becomes "/sdcard/pack/snow.atlas". A missing key
                    // is printed and leaves null.
                    obj = targetPath + json.getString(keys[type.ordinal()]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case SPINE_SKIN:
            case SPINE_RIGHT:
            case SPINE_ACTOR_HEIGHT:
            case SPINE_ACTOR_SCREEN_RATIO:
                try {
                    obj = json.getString(keys[type.ordinal()]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        LogUtils.logInfo(getTag(), "[getAsset]type:" + type + " value:" + obj);
        return obj;
    }

    @Override
    public String[] getArrayAsset(AssetType type){
        String[] obj = null;
        switch (type){
            case SPINE_BACKGROUND_RECT:
            case HAPPY:
            case TALKING:
            case IDLE:
            case WALK:
            case SAD_BORING:
            case EXCITING:
            case GOT_NOTIFY:
            case RUNNING:
            case DIG:
            case CAMPAIGN_LIKE:
            case CAMPAIGN_DISLIKE:
            case CAMPAIGN_COMMENT:
                try {
                    // A missing key or a non-array value throws and is caught, leaving obj null so
                    // the empty array below is returned.
                    JSONArray jsonArray = json.getJSONArray(keys[type.ordinal()]);
                    obj = new String[jsonArray.length()];
                    for(int i=0; i<jsonArray.length(); i++){
                        obj[i] = jsonArray.getString(i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        if (obj == null){
            obj = new String[]{};
        }
        else {
            String value = new String("");
            for(int i=0; i<obj.length; i++){
                // Joins entries with a trailing colon for the log, so ["Idle","Walk"] logs as
                // "Idle:Walk:".
                value = value.concat(obj[i] + ":");
            }
            LogUtils.logInfo(getTag(), "[getArrayAsset]type:" + type + " value:" + value);
        }
        return obj;
    }

    @Override
    public boolean hasAsset(AssetType type) {
        // Looks for the key as a substring of the name list's JSON text rather than as an exact
        // key; an object with no entries gives false.
        return json.length() == 0 ? false: json.names().toString().contains(keys[type.ordinal()].toString());
    }

    @Override
    public boolean isReady() {
        return json == null ? false : true;
    }
}
