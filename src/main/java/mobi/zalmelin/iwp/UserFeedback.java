/*
 * A feedback screen that gathers a log dump, an optional screenshot and a typed description into
 * one email. onCreate starts a worker that writes the full logcat to log.txt in the external cache
 * and then clears the log. A picked image is re-encoded into screenshot.jpg. onSend waits for the
 * worker, zips both files into feedback.zip and opens an email chooser with the zip attached.
 */
package mobi.zalmelin.iwp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

import mobi.zalmelin.common_module.utils.FileUtils;

public class UserFeedback extends Activity {
    /**
     * All three paths are built under the external cache directory in onCreate.
     */
    private String screenshotPath;
    private String logFilePath;
    private String feedbackZipPath;

    private File screenshotFile;
    /**
     * Started in onCreate; onSend joins it before zipping.
     */
    private Thread logThread;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_feedback);

        screenshotPath = getExternalCacheDir() + File.separator + "screenshot.jpg";
        logFilePath = getExternalCacheDir() + File.separator + "log.txt";
        feedbackZipPath = getExternalCacheDir() + File.separator + "feedback.zip";
        screenshotFile = new File(screenshotPath);
        // A screenshot left from an earlier visit is removed, so the zip can only hold an image
        // picked this time.
        if (screenshotFile.exists())
            screenshotFile.delete();

        // Reading the whole log can take a while, so it runs off the main thread. onSend waits for
        // it, so the zip holds the whole log file.
        logThread = new Thread(new Runnable() {
            @Override
            public void run() {
                writeLogcatToFile();
            }
        });
        logThread.start();
    }

    private void sendFeedbackEmail() {
        // ACTION_SENDTO with a mailto URI limits the chooser to email apps. The zip goes in as a
        // file URI, and the description text becomes the body.
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:feedback@wallpaper.example"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "動漫桌布問題回報");
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(feedbackZipPath)));
        emailIntent.putExtra(Intent.EXTRA_TEXT, ((EditText) findViewById(R.id.description)).getText());

        try {
            startActivity(Intent.createChooser(emailIntent, "Send email using..."));
        } catch (final ActivityNotFoundException ex) {
            Toast.makeText(this, "No email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public void onSelectScreenshot(final View view) {
        final Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);   // Create an intent for getUri a file chooser
        // Request code 1 is matched in onActivityResult.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // check if an intent exists
                if (data != null && data.getData() != null) {
                    Uri uri = data.getData();
                    try {
                        // The picked image is decoded and re-encoded as JPEG at quality 100 into
                        // screenshot.jpg. The stream is closed even when decoding throws, and the
                        // label shows the URI only after a successful write.
                        FileOutputStream fos = new FileOutputStream(screenshotFile);
                        try {
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            ((TextView) findViewById(R.id.screenshot_path)).setText(uri.toString());
                        } finally {
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void onSend(final View view) {

        try {
            // join blocks the UI thread until the dump is finished, so a large log delays the
            // send. If the wait is interrupted or zipping fails, the error is printed and the
            // email is still sent with whatever zip file exists.
            logThread.join();
            FileUtils.zipFiles(new String[]{screenshotPath, logFilePath}, feedbackZipPath);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        sendFeedbackEmail();
    }

    private void writeLogcatToFile() {
        final File logFile = new File(logFilePath);

        // The old log is deleted first, so a failed dump leaves no stale file to be zipped.
        if (logFile.exists())
            logFile.delete();

        InputStreamReader logStreamReader = null;
        try {
            // -d dumps the buffered log and exits, which lets the read loop reach end of stream.
            // threadtime adds date, time, pid and tid to each line, and *:* includes every tag at
            // every level.
            final String cmd = "logcat -d -v threadtime *:*";
            logStreamReader = new InputStreamReader(Runtime.getRuntime().exec(cmd).getInputStream(),
                    "UTF-8");

            final BufferedReader bufferedReader = new BufferedReader(logStreamReader);
            // The whole log is gathered in memory and written to the file in a single call.
            final StringBuilder builder = new StringBuilder();

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line != null) {
                    builder.append(line);
                    builder.append("\n");  // line separater
                }
            }

            final Writer writer = new OutputStreamWriter(new FileOutputStream(logFile), "UTF-8");
            writer.write(builder.toString());
            writer.close();
        } catch (final IOException e) {
            // Errors are shown through showToast because this method runs on the worker thread.
            showToast(e.toString());
        } finally {
            if (logStreamReader != null) {
                try {
                    logStreamReader.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            // Clears the log buffer after the dump, even when the dump failed, so the next
            // feedback starts from a fresh log.
            Runtime.getRuntime().exec("logcat -c");
        } catch (final IOException e) {
            showToast(e.toString());
        }
    }

    /** writeLogcatToFile runs on a worker thread, which has no looper for a toast. */
    private void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
