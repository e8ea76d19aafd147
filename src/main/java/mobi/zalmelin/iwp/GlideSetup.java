/*
 * Configures Glide so that every String model is fetched as a URL carrying an extra request
 * header. registerComponents replaces the String to InputStream loader with a factory that builds
 * a new HeaderUrlLoader on each call. That loader passes the string through unchanged as the URL
 * and attaches DOWNLOAD_HEADERS to each request. applyOptions leaves the builder defaults as they
 * are.
 */
package mobi.zalmelin.iwp;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

public class GlideSetup implements com.bumptech.glide.module.GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        glide.register(String.class, InputStream.class, new HeaderUrlLoader.HeaderUrlLoaderFactory());
    }

    private static class HeaderUrlLoader extends com.bumptech.glide.load.model.stream.BaseGlideUrlLoader<String> {

        /**
         * Sent with every request, whatever the URL, since getHeaders ignores its arguments.
         */
        public static final com.bumptech.glide.load.model.Headers DOWNLOAD_HEADERS = new LazyHeaders.Builder()
                .addHeader("x-download-ovoy-mobi", "*")
                .build();

        public static final com.bumptech.glide.load.model.Headers DEFAULT_HEADERS = new LazyHeaders.Builder()
                .build();

        public HeaderUrlLoader(Context ctx) {
            super(ctx);
        }

        @Override
        protected String getUrl(String model, int width, int height) {
            // Width and height are ignored, so the same URL is requested at any target size.
            return model;
        }

        @Override
        protected com.bumptech.glide.load.model.Headers getHeaders(String model, int width, int height) {
            return DOWNLOAD_HEADERS;
        }

        public static class HeaderUrlLoaderFactory implements ModelLoaderFactory<String, InputStream> {
            @Override
            public ModelLoader<String, InputStream> build(Context context, GenericLoaderFactory factories) {
                return createLoader(context, factories);
            }

            public com.bumptech.glide.load.model.stream.StreamModelLoader<String> createLoader(Context context, GenericLoaderFactory factories) {
                return new HeaderUrlLoader(context);
            }

            /**
             * Nothing is released here, since the factory keeps no state.
             */
            @Override
            public void teardown() {
            }
        }
    }
}
