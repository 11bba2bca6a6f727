/*
 * Stateless static helpers that the recorder and the service use for permissions, storage paths,
 * sharing, file copies and screen geometry. Recordings are made in the app's private Recordings
 * folder. The FileProvider authority from getFileProviderAuthoityName exposes that folder, so
 * shareVideo can give another app read access through a content URI instead of a file path.
 */
package com.priterex.screenrecorderkit.videorecorder.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.priterex.screenrecorderkit.videorecorder.interfaces.IPermissionRequestCallback;
import com.priterex.screenrecorderkit.videorecorder.internal.PermissionRequestFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class Helper {
    private static final String TAG = "Helper";

    /**
     * True when every permission is held; below Android M they are granted at install.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // This check also keeps the loop away from checkSelfPermission, which Context gains only
        // at API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // With no permissions passed, the loop doesn't run and the result is true.
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The reason is only logged. The request goes to PermissionRequestFragment as a one-item list,
     * with the callback passed along.
     */
    public static void requestPermission(Context context, String permission, String reason, IPermissionRequestCallback callback) {
        Log.d(TAG, "Requesting " + permission + ": " + reason);
        PermissionRequestFragment.requestPermissions(context, new ArrayList<String>(Arrays.asList(permission)), callback);
    }

    /**
     * The app's own folder where recordings are made, or, when public, the movies folder named
     * after the app where gallery copies go before API 29. The folder is created if missing.
     */
    public static String getRecordingsFolder(Context context, boolean isPublic) {
        File folder;
        if (isPublic) {
            File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            // The subfolder takes the app's label, so a different label gives a different folder.
            folder = new File(movies, getApplicationName(context));
        } else {
            // Covered by the files-path of res/xml/screenrecorderkit_paths.xml.
            folder = new File(context.getFilesDir(), "Recordings");
        }
        // Also creates missing parent folders; a folder that already exists is left as it is.
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    public static String getApplicationName(Context context) {
        // The label shown for the app; it titles the notification and names the public folder.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The authority that the manifest gives FileProviderExtended.
     */
    public static String getFileProviderAuthoityName(Context context) {
        // Must match the provider's authority in the manifest, or getUriForFile fails. For
        // example, the package com.example.game gives
        // com.example.game.screenrecorderkit.fileprovider.
        return context.getPackageName() + ".screenrecorderkit.fileprovider";
    }

    public static void shareVideo(Context context, String path, String message, String subject) {
        // getUriForFile throws IllegalArgumentException when the path lies outside the provider's
        // configured roots.
        Uri uri = FileProvider.getUriForFile(context, getFileProviderAuthoityName(context), new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Lets the receiving app read the content URI without any storage permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // subject also serves as the chooser's title.
        context.startActivity(Intent.createChooser(intent, subject));
    }

    /**
     * Creates or truncates target. It returns false and logs on any IOException, in which case
     * target may hold part of the data.
     */
    public static boolean copyFile(File source, File target) {
        // try-with-resources closes both streams even when a read or a write throws.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int length;
            // Loops until read returns -1 at end of stream. For example, a 20000-byte file is read
            // as 8192, 8192, then 3616 bytes.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Copying " + source + " failed", e);
            return false;
        }
    }

    public static void scanMedia(Context context, String path) {
        // Asks the media scanner to index the file so gallery apps show it. A null MIME type lets
        // the scanner infer the type from the extension, and a null callback means no completion
        // notice.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * The display's real size in pixels, system bars included.
     */
    public static Point getRawScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        // getRealSize follows the current rotation: a 1080x2400 display gives 1080,2400 in
        // portrait and 2400,1080 in landscape.
        windowManager.getDefaultDisplay().getRealSize(size);
        return size;
    }

    public static boolean isLandscape(Context context) {
        // Portrait and undefined orientation both give false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
