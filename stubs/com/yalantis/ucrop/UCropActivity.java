package com.yalantis.ucrop;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for uCrop's crop screen (not served): with no user to frame the crop, it takes the
 * largest centred part of the source image (content:// or file://) that has the asked aspect
 * ratio (the source's own when none is asked), scales it down to fit the asked maximum size,
 * writes it as JPEG to the destination Uri and finishes with RESULT_OK and the output Uri, or
 * with UCrop.RESULT_ERROR and the Throwable when any step fails.
 */
public class UCropActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Uri output = request.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try {
            crop(request, (Uri) request.getParcelableExtra(UCrop.EXTRA_INPUT_URI), output);
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (Exception e) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        finish();
    }

    private void crop(Intent request, Uri input, Uri output) throws IOException {
        if (input == null || output == null) {
            throw new IllegalArgumentException("Both input and output Uri must be specified");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(input, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Cannot read an image from " + input);
        }
        // The centred crop, in source pixels.
        float ratioX = request.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f);
        float ratioY = request.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0f);
        int cropWidth = bounds.outWidth;
        int cropHeight = bounds.outHeight;
        if (ratioX > 0 && ratioY > 0) {
            if (cropWidth * ratioY > cropHeight * ratioX) {
                cropWidth = Math.max(1, Math.round(cropHeight * ratioX / ratioY));
            } else {
                cropHeight = Math.max(1, Math.round(cropWidth * ratioY / ratioX));
            }
        }
        // The result size: the crop, scaled down to fit the maximum size.
        int maxWidth = request.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0);
        int maxHeight = request.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0);
        float scale = 1f;
        if (maxWidth > 0) {
            scale = Math.min(scale, (float) maxWidth / cropWidth);
        }
        if (maxHeight > 0) {
            scale = Math.min(scale, (float) maxHeight / cropHeight);
        }
        int outWidth = Math.max(1, Math.round(cropWidth * scale));
        int outHeight = Math.max(1, Math.round(cropHeight * scale));

        // Decode at the coarsest power-of-two sampling that still covers the result size.
        BitmapFactory.Options decoding = new BitmapFactory.Options();
        decoding.inSampleSize = 1;
        while (cropWidth / (decoding.inSampleSize * 2) >= outWidth && cropHeight / (decoding.inSampleSize * 2) >= outHeight) {
            decoding.inSampleSize *= 2;
        }
        Bitmap source = decode(input, decoding);
        if (source == null) {
            throw new IOException("Cannot decode the image " + input);
        }
        int width = Math.min(source.getWidth(), Math.max(1, Math.round((float) cropWidth * source.getWidth() / bounds.outWidth)));
        int height = Math.min(source.getHeight(), Math.max(1, Math.round((float) cropHeight * source.getHeight() / bounds.outHeight)));
        Bitmap cut = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);
        Bitmap result = Bitmap.createScaledBitmap(cut, outWidth, outHeight, true);

        OutputStream out = ContentResolver.SCHEME_FILE.equals(output.getScheme())
                ? new FileOutputStream(output.getPath()) : getContentResolver().openOutputStream(output);
        if (out == null) {
            throw new IOException("Cannot write to " + output);
        }
        try {
            int quality = request.getIntExtra(UCrop.EXTRA_COMPRESSION_QUALITY, 90);
            if (!result.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("Cannot encode the cropped image");
            }
        } finally {
            out.close();
        }
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
