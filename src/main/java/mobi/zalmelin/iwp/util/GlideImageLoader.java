package mobi.zalmelin.iwp.util;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.youth.banner.loader.ImageLoader;

/**
 * Lets the banner library load each slide's image through Glide.
 */
public class GlideImageLoader extends ImageLoader {
    @Override
    public void displayImage(Context context, Object path, View imageView) {
        // The view is cast to ImageView, so any other View type throws ClassCastException.
        loadImage(context, path, (ImageView) imageView);
    }

    public void loadImage(Context context, Object path, ImageView image) {
        com.bumptech.glide.Glide.with(context).load(path).into(image);
    }
}
