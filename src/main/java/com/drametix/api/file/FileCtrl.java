/*
 * Performs file operations on paths that may carry an /sdcard prefix, mapping them onto the
 * device's external storage directory before touching the file system. Each method passes its
 * paths through realPath and reports through setBundleResult, with data such as a converted path,
 * a name list or file bytes under extra keys. The single instance holds no state. I/O errors
 * become error Bundles, except in createFile, which lets IOException reach the caller.
 */
package com.drametix.api.file;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Synchronous file operations, callable on any thread. Every result holds errorCode
 * (RESULT_CODE_SUCCESS or RESULT_CODE_ERROR) and a non-null errorMsg. Paths under /sdcard are
 * taken under the external storage directory.
 */
public class FileCtrl {
    private static final String TAG= "DrametixSDK";
    /**
     * Compared as a whole path segment, so only /sdcard itself and paths under /sdcard/ are
     * remapped.
     */
    private static final String SDCARD= "/sdcard";

    public static final int RESULT_CODE_SUCCESS= 0;
    public static final int RESULT_CODE_ERROR= 1;
    public static final String BUNDLE_ERROR_CODE= "errorCode";
    public static final String BUNDLE_ERROR_MSG= "errorMsg";

    /**
     * Guarded by the synchronized getInstance, so concurrent first calls create one instance.
     */
    private static FileCtrl mInstance= null;

    private FileCtrl() {
    }

    public static synchronized FileCtrl getInstance(Context context) {
        if (mInstance == null) {
            mInstance= new FileCtrl();
        }
        return mInstance;
    }

    private Bundle setBundleResult(int errorCode, String errorMsg) {
        Bundle bundle= new Bundle();
        bundle.putInt(BUNDLE_ERROR_CODE, errorCode);
        bundle.putString(BUNDLE_ERROR_MSG, errorMsg);
        return bundle;
    }

    private static String realPath(String path) {
        if (path.equals(SDCARD) || path.startsWith(SDCARD + "/")) {
            // Example: with external storage at /storage/emulated/0, "/sdcard/log/a.txt" becomes
            // "/storage/emulated/0/log/a.txt" and "/sdcard" becomes the directory itself;
            // "/sdcardx/a" is returned unchanged.
            return Environment.getExternalStorageDirectory().getPath() + path.substring(SDCARD.length());
        }
        return path;
    }

    /**
     * Puts the real path under "REAL_PATH". errorMsg "NOT_EXIST" means the storage root of the
     * path (the external storage directory, or the first folder of the path) is missing; the file
     * itself need not exist.
     */
    public Bundle pathConverter(String path) {
        // Empty and relative paths are rejected before realPath, which is what makes the
        // first-segment lookup below valid.
        if (TextUtils.isEmpty(path) || !path.startsWith("/")) {
            return setBundleResult(RESULT_CODE_ERROR, "FileCtrl, pathConverter failed: not an absolute path.");
        }
        String real= realPath(path);
        String external= Environment.getExternalStorageDirectory().getPath();
        // Paths inside external storage check that directory; any other path checks its first
        // segment, so "/data/app/x" checks "/data".
        File root= real.startsWith(external) ? new File(external) : new File("/" + real.substring(1).split("/")[0]);
        if (!root.exists()) {
            return setBundleResult(RESULT_CODE_ERROR, "NOT_EXIST");
        }
        Bundle bundle= setBundleResult(RESULT_CODE_SUCCESS, "");
        bundle.putString("REAL_PATH", real);
        return bundle;
    }

    /**
     * Creates the file and its missing parent folders; an existing file is kept.
     */
    public Bundle createFile(String path) throws IOException {
        // If the parent folders still do not exist after this, createNewFile throws IOException,
        // which reaches the caller.
        File file= new File(realPath(path));
        File parent= file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // Checking isFile first keeps an existing file as a success; a directory at the path is
        // neither a file nor creatable, so it ends in the error result.
        if (file.isFile() || file.createNewFile()) {
            return setBundleResult(RESULT_CODE_SUCCESS, "");
        }
        return setBundleResult(RESULT_CODE_ERROR, "FileCtrl, createFile failed: " + path);
    }

    public Bundle exists(String path) {
        if (new File(realPath(path)).exists()) {
            return setBundleResult(RESULT_CODE_SUCCESS, "");
        }
        return setBundleResult(RESULT_CODE_ERROR, "FileCtrl, " + path + " does not exist.");
    }

    public Bundle isDirectory(String path) {
        if (new File(realPath(path)).isDirectory()) {
            return setBundleResult(RESULT_CODE_SUCCESS, "");
        }
        return setBundleResult(RESULT_CODE_ERROR, "FileCtrl, " + path + " is not a directory.");
    }

    /**
     * Puts the names (not paths) of the folder's entries under "List".
     */
    public Bundle list(String dir) {
        String[] names= new File(realPath(dir)).list();
        // File.list gives null when the path is not a readable directory, which becomes the error
        // result; an empty folder gives an empty array and success.
        if (names == null) {
            return setBundleResult(RESULT_CODE_ERROR, "FileCtrl, list failed: " + dir);
        }
        Bundle bundle= setBundleResult(RESULT_CODE_SUCCESS, "");
        bundle.putStringArray("List", names);
        return bundle;
    }

    public Bundle deleteFile(String path) {
        // File.delete also removes an empty directory, but returns false for a non-empty one or a
        // missing path.
        if (new File(realPath(path)).delete()) {
            return setBundleResult(RESULT_CODE_SUCCESS, "");
        }
        return setBundleResult(RESULT_CODE_ERROR, "FileCtrl, deleteFile failed: " + path);
    }

    /**
     * Overwrites the target and creates its missing parent folders.
     */
    public Bundle copyFile(String from, String to) {
        File target= new File(realPath(to));
        File parent= target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // Both streams close automatically, even when the copy fails partway, which can leave a
        // partly written target.
        try (InputStream in= new FileInputStream(realPath(from)); OutputStream out= new FileOutputStream(target)) {
            byte[] buffer= new byte[8192];
            int n;
            // read returns -1 at end of file, which ends the loop.
            while ((n= in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.e(TAG, "FileCtrl, copyFile: " + e.getMessage());
            return setBundleResult(RESULT_CODE_ERROR, "FileCtrl, copyFile failed: " + e.getMessage());
        }
        return setBundleResult(RESULT_CODE_SUCCESS, "");
    }

    /**
     * Replaces the whole file with text in UTF-8.
     */
    public Bundle writeUTF8ToFile(String path, String text) {
        // FileOutputStream truncates an existing file; a missing parent folder makes it throw,
        // which is reported as an error, since this method creates no folders.
        try (OutputStream out= new FileOutputStream(realPath(path))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "FileCtrl, writeUTF8ToFile: " + e.getMessage());
            return setBundleResult(RESULT_CODE_ERROR, "FileCtrl, writeUTF8ToFile failed: " + e.getMessage());
        }
        return setBundleResult(RESULT_CODE_SUCCESS, "");
    }

    /**
     * Puts the whole file under "Data" (byte[]); the key is missing on failure.
     */
    public Bundle readFromFile(String path) {
        Bundle bundle= setBundleResult(RESULT_CODE_SUCCESS, "");
        try {
            // Reads the whole file into memory at once, so a large file costs its full size in
            // heap.
            bundle.putByteArray("Data", Files.readAllBytes(new File(realPath(path)).toPath()));
        } catch (IOException e) {
            Log.e(TAG, "FileCtrl, readFromFile: " + e.getMessage());
            return setBundleResult(RESULT_CODE_ERROR, "FileCtrl, readFromFile failed: " + e.getMessage());
        }
        return bundle;
    }
}
