package mobi.zalmelin.iwp.anime.guidance;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import mobi.zalmelin.iwp.R;

/**
 * The first-run tips page, drawn over the wallpaper that GuidanceActivity captured. Either button
 * marks the tips shown ("has_show_anime_tips") and closes the guide: one keeps that wallpaper as
 * the background, the other drops any saved background.
 */
public class GuidanceFragment extends Fragment {
    // A drawable cannot travel in the fragment's arguments, so it is held here until release().
    private static Drawable wallpaper;

    /** The activity is the host it will be added to; the page calls back its background methods. */
    public static GuidanceFragment newInstance(GuidanceActivity activity, Drawable drawable) {
        wallpaper = drawable;
        return new GuidanceFragment();
    }

    public static void release() {
        wallpaper = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.guidance_fragment, container, false);
        ((ImageView) view.findViewById(R.id.guide_wallpaper)).setImageDrawable(wallpaper);
        view.findViewById(R.id.guide_keep_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(true);
            }
        });
        view.findViewById(R.id.guide_drop_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(false);
            }
        });
        return view;
    }

    private void close(boolean keepBackground) {
        GuidanceActivity guidanceActivity = (GuidanceActivity) getActivity();
        if (keepBackground) {
            guidanceActivity.saveBackgroundDrawable(wallpaper);
        } else {
            guidanceActivity.clearBackground();
        }
        guidanceActivity.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE).edit()
                .putBoolean("has_show_anime_tips", true).apply();
        guidanceActivity.finish();
    }
}
