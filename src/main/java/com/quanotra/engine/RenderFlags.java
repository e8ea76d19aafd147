/*
 * Global on/off switch, false by default, held in a static field.
 */
package com.quanotra.engine;

public class RenderFlags {
    public static boolean enabled = false;

}
