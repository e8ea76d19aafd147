package mobi.zalmelin.iwp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Background picture files: the app's files directory holds the background.
 */
public class BackgroundCopier {

    public interface CopyCallback {
        void onSuccess(String newPath);

        void onError(Exception e);
    }

    /**
     * True when the directory exists or could be made.
     */
    public static boolean ensureDirectory(String dir) {
        File file = new File(dir);
        return file.isDirectory() || file.mkdirs();
    }

    /**
     * Copies an asset (srcIsAsset) or a file into the app's files directory under name, and
     * answers with the copy's path on the calling thread.
     */
    public static void copyToBackgroundDir(Context context, String srcPath, String name, boolean srcIsAsset,
                                           CopyCallback callback) {
        File target = context.getFileStreamPath(name);
        try {
            InputStream in = srcIsAsset ? context.getAssets().open(srcPath) : new FileInputStream(srcPath);
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
                out.close();
            }
        } catch (IOException e) {
            callback.onError(e);
            return;
        }
        callback.onSuccess(target.getPath());
    }

    /**
     * The picture at path, decoded at 1/inSampleSize of its size; null if it does not decode.
     */
    public static Bitmap loadThumbnail(String path, int inSampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
