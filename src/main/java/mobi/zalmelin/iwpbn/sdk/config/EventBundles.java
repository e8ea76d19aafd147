/*
 * Builds event parameter Bundles from static factories, each using fixed key names and, in some
 * cases, a fixed value. It also holds two helpers that turn a model path or a boolean into a
 * string.
 */
package mobi.zalmelin.iwpbn.sdk.config;

import android.os.Bundle;

import mobi.zalmelin.common_module.utils.FileUtils;

public class EventBundles {
    public static Bundle createContentBundle(String contentType) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", contentType);
        return bundle;
    }

    public static Bundle createItemBundle(String contentType, String itemId) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", contentType);
        bundle.putString("item_id", itemId);
        return bundle;
    }

    public static Bundle createValueBundle(String contentType) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", contentType);
        // value is always 10.0, whatever contentType is passed.
        bundle.putDouble("value", 10.0);
        return bundle;
    }

    public static Bundle createCharacterBundle(String character) {
        Bundle bundle = new Bundle();
        bundle.putString("character", character);
        // Character bundles carry a fixed value of 20.0.
        bundle.putDouble("value", 20.0);
        return bundle;
    }

    public static Bundle createCategoryBundle(String category, boolean enabled) {
        Bundle bundle = new Bundle();
        bundle.putString("item_category", category);
        // value is stored here as the string "Enable" or "Disable", not as a number, so the same
        // key holds different types across these factories.
        bundle.putString("value", enabled ? "Enable" : "Disable");
        return bundle;
    }

    public static Bundle createCharacterValueBundle(String character, int code, int value) {
        Bundle bundle = new Bundle();
        // value is stored as an int in this factory, while others put a double or a string under
        // the same key.
        bundle.putInt("value", value);
        bundle.putString("character", character);
        return bundle;
    }

    public static Bundle createCharacterLevelBundle(String character, int level) {
        Bundle bundle = new Bundle();
        bundle.putInt("value", level);
        bundle.putString("character", character);
        return bundle;
    }

    /**
     * Resolves a name from the "model.json" entry of the given path; returns "error" for a null path.
     **/
    public static String readModelJson(String path) {
        return path != null ? FileUtils.getBaseName(FileUtils.getFileNameContaining(path, "model.json")) : "error";
    }

    /** Value of a boolean user property: "true" or "false". */
    public static String fromBoolean(boolean value) {
        return String.valueOf(value);
    }
}
