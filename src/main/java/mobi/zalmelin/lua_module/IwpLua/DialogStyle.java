/*
 * Holds the layout, text and timing settings of one dialog. Borders are given both in pixels and
 * as fractions, and padding as fractions. It also holds fade times, and flags for dismissing or
 * blocking other dialogs.
 */
package mobi.zalmelin.lua_module.IwpLua;

import android.graphics.Color;

public class DialogStyle implements Cloneable {
    public String background = null;
    public int fixedBorderPixelTop = 12;
    public int fixedBorderPixelLeft = 12;
    public int fixedBorderPixelRight = 12;
    public int fixedBorderPixelBottom = 18;
    public float fixedBorderTop =  0.05f;
    public float fixedBorderLeft = 0.05f;
    public float fixedBorderRight = 0.05f;
    public float fixedBorderBottom = 0.075f;
    public int textSize = 18;
    public int textColor = Color.BLACK;
    public String textAlign = "center";
    public String textAlignVertical = "center";
    public String positionMode = "center";
    public float paddingLeft = 0.05f;
    public float paddingRight = 0.05f;
    public float paddingTop = 0.05f;
    public float paddingBottom = 0.075f;
    public int fadeInTime = 500;
    public int fadeOutTime = 500;
    public boolean dismissOtherDialogs = true;
    public boolean blockIncomingDialogs = false;
    public float positionX = 0f;
    public float positionY = 0f;
    public float width = 0f;
    public float height = 0f;

    @Override
    public DialogStyle clone() {
        DialogStyle o = null;
        try {
            // Object.clone copies every field, and all of them are primitives or immutable
            // Strings, so editing the copy never alters the original.
            o = (DialogStyle) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen: this class implements Cloneable.
        }
        return o;
    }
}
