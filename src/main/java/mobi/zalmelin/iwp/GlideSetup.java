package mobi.zalmelin.iwp;

import android.content.Context;

import com.bumptech.glide.e_2;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.c.c_2;
import com.bumptech.glide.load.c.j;
import com.bumptech.glide.load.c.l;
import com.bumptech.glide.load.c.m;

import java.io.InputStream;

public class GlideSetup implements com.bumptech.glide.e.a_2 {
    @Override
    public void a(Context context, f_2 builder) {
    }

    @Override
    public void a(Context context, e_2 glide) {
        glide.a(String.class, InputStream.class, new HeaderUrlLoader.HeaderUrlLoaderFactory());
    }

    private static class HeaderUrlLoader extends com.bumptech.glide.load.c.b.a_2<String> {

        public static final com.bumptech.glide.load.c.e_2 DOWNLOAD_HEADERS = new j.a_2()
                .a("x-download-ovoy-mobi", "*")
                .a();

        public static final com.bumptech.glide.load.c.e_2 DEFAULT_HEADERS = new j.a_2()
                .a();

        public HeaderUrlLoader(Context ctx) {
            super(ctx);
        }

        @Override
        protected String b(String model, int width, int height) {
            return getUrl(model, width, height);
        }

        protected String getUrl(String model, int width, int height) {
            return model;
        }

        @Override
        protected com.bumptech.glide.load.c.e_2 c(String model, int width, int height) {
            return getHeaders(model, width, height);
        }

        protected com.bumptech.glide.load.c.e_2 getHeaders(String model, int width, int height) {
            return DOWNLOAD_HEADERS;
        }

        public static class HeaderUrlLoaderFactory implements m<String, InputStream> {
            @Override
            public l a(Context context, c_2 factories) {
                return createLoader(context, factories);
            }

            public com.bumptech.glide.load.c.b.e_2<String> createLoader(Context context, c_2 factories) {
                return new HeaderUrlLoader(context);
            }

            @Override
            public void a() {
            }
        }
    }
}
