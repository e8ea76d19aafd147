/*
 * Turns content and file URIs into readable file paths, unpacks a possibly password-protected zip
 * archive to find its model.json, and offers small helpers for names, extensions, zipping,
 * recursive listing and recursive deleting. resolvePath asks the content provider for the data
 * column or takes the path of a file URI directly. When neither gives a path it falls back to
 * copyToCache, which streams the content into a timestamped file in the app cache. findModelFile
 * clears a fixed folder under the app data directory and extracts the archive there. It then walks
 * that folder with listFilesRecursively and filters names with getFileNameContaining and isHidden.
 */
package mobi.zalmelin.common_module.utils;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {

    /**
     * Tag passed to LogUtils, which adds its own prefix before logging.
     */
    private static String TAG = FileUtils.class.getSimpleName();

    /**
     * Returns a file path for the URI, or null when every route fails; any scheme other than
     * content or file goes straight to the cache copy. The result may point at the provider's own
     * file or at a new copy in the cache directory.
     */
    public static String resolvePath(Context context, Uri uri) {
        String path = null;

        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = { MediaStore.Files.FileColumns.DATA };
            Cursor cursor = null;
            // An unstable client lets a provider crash surface as an exception here instead of
            // ending this process; if acquiring returns null, the query below throws and that is
            // caught too.
            ContentProviderClient providerClient = context.getContentResolver().acquireUnstableContentProviderClient(uri);

            try {
                cursor = providerClient.query(uri, projection, null, null, null);
                // Throws when the provider has no data column, which also leads to the cache
                // fallback below.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                if (cursor.moveToFirst())
                    path = cursor.getString(column_index);
            } catch (Exception e) {
                // the content is copied to the cache below instead
            } finally {
                // Both releases sit in finally so they run whether the query succeeded, returned
                // no rows or threw.
                if (cursor != null) {
                    cursor.close();
                }

                if (providerClient != null) {
                    providerClient.release();
                }
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            path = uri.getPath();
        }

        // Reached with null when the provider gave no row, a null column value or an error.
        if (path == null) {
            path = copyToCache(context, uri);
        }

        return path;
    }

    /**
     * Copies the URI's content into the cache directory and returns the new path, or null on any
     * failure, in which case a partly written file is deleted. The name is the current millisecond
     * time plus .zip whatever the content, so two calls in the same millisecond target the same
     * file.
     */
    public static String copyToCache(Context context, Uri uri) {
        String path = null;

        FileOutputStream fileOutputStream = null;
        InputStream inputStream = null;

        try {
            String filename = System.currentTimeMillis() + ".zip";
            path  = context.getCacheDir() + File.separator + filename;

            inputStream = context.getContentResolver().openInputStream(uri);
            fileOutputStream = new FileOutputStream(path);
            byte[] buf = new byte[4096];
            int len;
            // The loop ends when read returns -1 at end of stream, and the > 0 test also stops it
            // on a zero-length read.
            while ((len = inputStream.read(buf)) > 0) {
                fileOutputStream.write(buf, 0, len);
            }

            fileOutputStream.close();
            inputStream.close();
        } catch (Exception e) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception ignored) {
                }
            }
            // path is set before the first I/O call, so it is null here only if building it
            // failed.
            if (path != null) {
                File tmpFile = new File(path);
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                path = null;
            }
        }

        return path;
    }

    /**
     * Returns the bare file name when the path names an existing regular file whose name contains
     * name as a substring, else an empty string; for example /a/old_model.json with model.json
     * returns old_model.json.
     */
    public static String getFileNameContaining(String filePathUrl, String name) {
        String needFilename = "";

        if (filePathUrl != null && !filePathUrl.isEmpty()) {
            File file = new File(filePathUrl);
            if (file.exists() && file.isFile()) {
                needFilename = file.getName();

                if (!needFilename.contains(name)) {
                    needFilename = "";
                }
            }
        }

        return needFilename;
    }

    // Returns the path itself when its extension equals the given one, else an empty string.
    public static String getExtensionIfEquals(String filePathUrl, String name) {
        String needExt = "";

        if (filePathUrl != null && !filePathUrl.isEmpty()) {
            String tempName = filePathUrl;
            int intDot = tempName.lastIndexOf(".");
            if (intDot < 0) {
                return needExt;
            }

            // The extension is lower-cased but name is not, so name must be lower-case to match;
            // for /a/B.ZIP, ext is zip.
            String ext = tempName.substring(intDot + 1, tempName.length()).toLowerCase();
            if (TextUtils.equals(ext, name)) {
                needExt = filePathUrl;
            }
        }

        return needExt;
    }

    /**
     * Cuts at the first dot anywhere in the string, directories included: a.tar.gz gives a and
     * /x.y/f.txt gives /x; no dot gives an empty string.
     */
    public static String getBaseName(String filePathUrl) {
        int dot = filePathUrl.indexOf(".");
        if (dot == -1)
            return "";
        return filePathUrl.substring(0, dot).toLowerCase();
    }

    /**
     * Cuts at the last dot and lower-cases the rest: a.TAR.GZ gives gz.
     */
    public static String getExtension(String filePathUrl) {
        int dot = filePathUrl.lastIndexOf(".");
        if (dot == -1)
            return "";
        return filePathUrl.substring(dot + 1, filePathUrl.length()).toLowerCase();
    }

    /**
     * Without a slash the input comes back unchanged; a trailing slash yields an empty string.
     */
    public static String getLastPathSegment(String path) {
        int index = path.lastIndexOf('/');
        return (index >= 0) ? path.substring(index + 1) : path;
    }

    /**
     * True when the last path segment starts with a dot; the segment must be non-empty, since
     * charAt(0) throws on an empty one, as with a path ending in a slash.
     */
    public static boolean isHidden(String filePathUrl) {
        String filename = filePathUrl;
        int intDot = filename.lastIndexOf("/");
        filename = filename.substring(intDot + 1);
        return TextUtils.equals(Character.toString(filename.charAt(0)), ".");
    }

    /**
     * Depth first: children are removed before their directory, because File.delete fails on a
     * non-empty directory. Failed deletions are not reported.
     */
    public static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                FileUtils.deleteRecursively(child);
            }
        }

        file.delete();
    }

    /**
     * Writes each existing path as one entry named by its last segment, and skips missing paths
     * without error. Two inputs with the same file name produce a duplicate entry, which
     * ZipOutputStream rejects with an exception.
     */
    public static void zipFiles(String[] filePaths, String zipFilePath) throws IOException {
        ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFilePath)));
        try {
            byte[] buff = new byte[8192];

            for (int i = 0; i < filePaths.length; i++) {
                File f = new File(filePaths[i]);
                if (!f.exists()) {
                    continue;
                }

                FileInputStream fis = new FileInputStream(f);
                BufferedInputStream origin = new BufferedInputStream(fis, buff.length);
                try {
                    ZipEntry entry = new ZipEntry(
                            filePaths[i].substring(filePaths[i].lastIndexOf("/") + 1));
                    zipStream.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(buff, 0, buff.length)) != -1) {
                        zipStream.write(buff, 0, count);
                    }

                } finally {
                    // Closing in finally releases the input file even when writing the entry
                    // fails.
                    origin.close();
                }
            }
        } finally {
            // Closing the zip stream finishes the archive; until then its central directory is not
            // written.
            zipStream.close();
        }
    }

    /**
     * Returns the absolute path of the last non-hidden file whose name contains model.json, or
     * null when none is found. Extraction errors are only printed, so the search then runs over
     * whatever the folder holds.
     */
    public static String findModelFile(Context context, String filePathUrl) throws CloneNotSupportedException {
        /*
         * Find and return model.json file from the zip archive.
         */
        String needFilePath = null;
        String dirPath = context.getApplicationInfo().dataDir + File.separator + "avatar";

        // Clearing first keeps files from an earlier archive out of the search.
        FileUtils.deleteRecursively(new File (dirPath));
        try {
            File zipFile = new File(filePathUrl);
            net.lingala.zip4j.core.ZipFile avatarFile = new net.lingala.zip4j.core.ZipFile(zipFile);
            if (avatarFile.isEncrypted()) {
                String name = zipFile.getName();

                // The password is the archive's file name without its final extension plus a fixed
                // suffix; a name with no dot makes lastIndexOf return -1, and substring then
                // throws.
                name = name.substring(0, name.lastIndexOf("."));
                avatarFile.setPassword(name + "AVATAR_PASSWORD_SUFFIX");
            }
            avatarFile.extractAll(dirPath);

        } catch (net.lingala.zip4j.exception.ZipException exception) {
            exception.printStackTrace();
        }

        List<File> files = FileUtils.listFilesRecursively(dirPath);
        for (File file : files) {
            // Each match overwrites the previous one, so with several matches the one listed last
            // wins.
            needFilePath = file.isFile() &&
                    !FileUtils.getFileNameContaining(file.getAbsolutePath(), "model.json").isEmpty() &&
                    !FileUtils.isHidden(file.getAbsolutePath()) ?
                    file.getAbsolutePath() : needFilePath;
        }

        LogUtils.logInfo(TAG, "needFilePath:" + needFilePath);

        return needFilePath;
    }

    /**
     * Lists every file and directory below rootPath, each level's direct children before the
     * contents of its subdirectories. Returns an empty list when rootPath is missing or not a
     * directory, as listFiles then gives null.
     */
    public static List<File> listFilesRecursively(String rootPath) {
        File rootDir = new File(rootPath);
        List<File> fileList = new ArrayList<>();

        File[] files = rootDir.listFiles();
        if (files == null) {
            return fileList;
        }

        fileList.addAll(Arrays.asList(files));

        for (File file : files) {
            if (file.isDirectory()) {
                // noinspection ConstantConditions
                fileList.addAll(listFilesRecursively(file.getAbsolutePath()));
            }
        }

        return fileList;
    }
}
