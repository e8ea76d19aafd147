package com.youth.banner.loader;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for youth Banner (not served): makes the view of one banner page and shows an image in
 * it.
 */
public interface ImageLoaderInterface {
    void displayImage(Context context, Object path, View imageView);

    View createImageView(Context context);
}
