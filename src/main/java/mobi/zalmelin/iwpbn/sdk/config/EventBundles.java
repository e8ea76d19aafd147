package mobi.zalmelin.iwpbn.sdk.config;

import android.os.Bundle;

import mobi.zalmelin.common_module.utils.FileUtils;

/**
 * Factories for event bundles. Each call returns a new Bundle. The "value" key is a double here,
 * an int in the character value and level bundles, and a String in createCategoryBundle, so
 * readers need the matching getter.
 */
public class EventBundles {
    public static Bundle createContentBundle(String str) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", str);
        return bundle;
    }

    public static Bundle createItemBundle(String str, String str1) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", str);
        bundle.putString("item_id", str1);
        return bundle;
    }

    public static Bundle createValueBundle(String str) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", str);
        // A fixed 10.0 whatever the input; createCharacterBundle uses 20.0.
        bundle.putDouble("value", 10.0);
        return bundle;
    }

    public static Bundle createCharacterBundle(String str) {
        Bundle bundle = new Bundle();
        bundle.putString("character", str);
        bundle.putDouble("value", 20.0);
        return bundle;
    }

    public static Bundle createCategoryBundle(String str, boolean b) {
        Bundle bundle = new Bundle();
        bundle.putString("item_category", str);
        bundle.putString("value", b ? "Enable" : "Disable");
        return bundle;
    }

    public static Bundle createCharacterValueBundle(String str, int i, int i2) {
        Bundle bundle = new Bundle();
        bundle.putInt("value", i2);
        bundle.putString("character", str);
        return bundle;
    }

    public static Bundle createCharacterLevelBundle(String str, int i) {
        Bundle bundle = new Bundle();
        bundle.putInt("value", i);
        bundle.putString("character", str);
        return bundle;
    }

    /**
     * Resolves a name from the "model.json" entry of the given path; returns "error" for a null path.
     **/
    public static String readModelJson(String str) {
        return str != null ? FileUtils.getBaseName(FileUtils.getFileNameContaining(str, "model.json")) : "error";
    }

    /** Value of a boolean user property: "true" or "false". */
    public static String fromBoolean(boolean b) {
        return String.valueOf(b);
    }
}
