/*
 * Re-exports selected Android resource ids from the app's generated R class as int constants,
 * grouped into a drawable holder and a string holder.
 */
package org.zalmelin.iwp_util;

import mobi.zalmelin.iwp.R;

public final class IwpResources {
	public final static class DrawableResources {
		/**
		 * Field and resource names differ here: ovoy_owl points at ic_launcher and ovoy_icon_01 at
		 * owl_ic_launcher.
		 */
		public static final int ovoy_owl = R.drawable.ic_launcher;
		public static final int ovoy_icon_01 = R.drawable.owl_ic_launcher;
	}
	public final static class StringResources {
		public static final int app_name = R.string.app_name;
		public static final int interlude_launch_iwp = R.string.launcher;
		public static final int interlude_waiting = R.string.interlude_waiting;
		public static final int choose_file = R.string.choose_file;
		public static final int empty_directory = R.string.empty_directory;
		public static final int error_selecting_file = R.string.error_selecting_file;
		public static final int storage_removed = R.string.storage_removed;
		public static final int internal_storage = R.string.internal_storage;
	}
}
