/*
 * Turns drawables and content URIs into Bitmaps, writes Bitmaps as JPEG into the app's private
 * files directory, copies images between files, and runs a uCrop crop sized to the screen. The
 * crop flow takes two calls. startCrop launches UCrop with its output at files/temp_image.jpg.
 * cropResultToPath, given the result Intent, decodes that output, stores its height-to-width ratio
 * in the WALLPAPER preferences, and rewrites it through saveTempBitmap, which returns that same
 * temp_image.jpg path. I/O errors are printed and swallowed rather than thrown, so callers see
 * only a null bitmap or an unchanged file.
 */
package mobi.zalmelin.iwp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import resources.assets.stream.loader.AssetStreamLoader;

public class BitmapUtils {

    /*
     *  Draw the given Drawable resource to a Bitmap
     */
    public static Bitmap drawableToBitmap (Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // RGB_565 is used only when the drawable reports itself fully opaque; translucent or
        // transparent drawables keep their alpha channel with ARGB_8888.
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // Setting the bounds to the bitmap's full size makes draw fill the whole canvas rather
        // than whatever bounds the drawable last had.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /*
     *  Save the Bitmap object into file and recycle it
     */
    public static void saveBitmap (Context context, Bitmap bitmap, String filename) {
        FileOutputStream out = null;
        try {
            // MODE_PRIVATE writes into the app's own files directory and replaces any existing
            // file of that name.
            out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            // Quality 100 is the highest JPEG setting; JPEG keeps no alpha, so transparent areas
            // are not preserved.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

            // Recycling happens only after a successful write, so the caller must not draw or
            // reuse the bitmap afterwards.
            bitmap.recycle();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String saveTempBitmap (Context context, Bitmap bitmap)
    {
        FileOutputStream out = null;
        try {
            out = context.openFileOutput("temp_image.jpg", Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            bitmap.recycle();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // The path is returned whether or not the write succeeded.
        return context.getFileStreamPath("temp_image.jpg").getPath();
    }

    public static Bitmap decodeUri(Context context, Uri selectedImage) {
        Bitmap ret = null;
        // A URI without an authority is not opened and yields null.
        if (selectedImage.getAuthority() != null) {
            InputStream is = null;
            try {
                try {
                    is = context.getContentResolver().openInputStream(selectedImage);
                    if (is != null) {
                        // decodeStream returns null for data it cannot decode, so callers can
                        // still receive null here.
                        ret = BitmapFactory.decodeStream(is);
                        // Returning inside the try still runs the finally block, which closes the
                        // stream.
                        return ret;
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return ret;
    }

    public static void copyImageToFile (Context context, String srcFilename, String dstFilename) {
        if (srcFilename != null && dstFilename != null) {
            // The source name is resolved to a full path inside the app's files directory before
            // it is opened.
            String fileName = context.getFileStreamPath(srcFilename).getPath();
            InputStream myInput;
            try {
                myInput = AssetStreamLoader.open(context, fileName, false);
            }
            catch (IOException e) {
                e.printStackTrace();
                // Fall back to the bundled default background
                try {
                    myInput = AssetStreamLoader.open(context, "image/background_live_01_1024x1024.png", true);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    // When both the source and the fallback fail to open, nothing is written to
                    // the destination.
                    return;
                }
            }

            if (myInput == null) {
                return;
            }

            try {
                int size = myInput.available();
                byte[] data = new byte[size];
                myInput.read(data);

                // The destination also lives in the files directory, and any existing file there
                // is overwritten.
                String temp_fileName = context.getFileStreamPath(dstFilename).getPath();

                File f1 = new File(temp_fileName);
                OutputStream out1 = new FileOutputStream(f1);
                out1.write(data);

                //Close the streams
                out1.close();
                myInput.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    public static void startCrop(Activity activity, Uri uri) {
        Context context = activity.getApplicationContext();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // maxSize is the longer screen side. A 1080x1920 screen gives 1920, so the crop keeps the
        // screen's 1080:1920 shape and is capped at 1920 on either side.
        int maxSize = width > height? width : height;
        // This is the same file that saveTempBitmap writes, so the later save overwrites UCrop's
        // output in place.
        Uri destinationUri = Uri.fromFile(new File(context.getFilesDir(), "temp_image.jpg"));
        UCrop.Options options = new UCrop.Options();
        options.setCompressionQuality(100);
        // start opens the UCrop activity for a result on the given activity; the Intent it returns
        // is what cropResultToPath expects.
        UCrop.of(uri, destinationUri)
                .withAspectRatio((float) width, (float) height)
                .withMaxResultSize(maxSize, maxSize)
                .withOptions(options)
                .start(activity);
    }

    public static String cropResultToPath(Context context, Intent intent) {
        Uri resultUri = UCrop.getOutput(intent);
        Bitmap image = BitmapUtils.decodeUri(context, resultUri);
        int width = image.getWidth();
        int height = image.getHeight();
        SharedPreferences wallpaperPref = context.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = wallpaperPref.edit();
        // Stored as height/width, e.g. 1080x1920 gives 1.777….
        prefEditor.putFloat("BACKGROUND_ORIGINAL_ASPECT_RATIO", (float) height / width);
        prefEditor.apply();
        // With width and height unchanged, createScaledBitmap may hand back the source bitmap
        // itself; saveTempBitmap then re-encodes it to temp_image.jpg, recycles it, and returns
        // that path.
        return saveTempBitmap(context, Bitmap.createScaledBitmap(image, width, height, true));
    }

    public static Drawable getDrawableCompat(Context context, int resId) {
        int version = android.os.Build.VERSION.SDK_INT;
        // API 21 added the getDrawable overload that takes a Theme, and null means no theme; older
        // versions use the one-argument form.
        if (version >= 21) {
            return context.getResources().getDrawable(resId, null);
        } else {
            return context.getResources().getDrawable(resId);
        }
    }
}
