package norvavo.adwiki.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks a file with the system chooser (request code 203) and turns the picked URI into a file
 * path that can be uploaded.
 */
public class FileUtils {
    public static final int FILE_SELECT_CODE = 203;
    private Activity mActivity;

    public FileUtils(Activity activity) {
        mActivity = activity;
    }

    public void showFileChooser(String mimeType, String title) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        mActivity.startActivityForResult(Intent.createChooser(intent, title), FILE_SELECT_CODE);
    }

    /**
     * The picked URI, or null when the chooser was cancelled or the result is not ours.
     */
    public Uri onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_SELECT_CODE && resultCode == Activity.RESULT_OK && data != null) {
            return data.getData();
        }
        return null;
    }

    /**
     * A file:// URI gives its own path. Any other URI is copied into the cache directory and the
     * copy's path is returned; null if it cannot be read.
     */
    public static String getFileFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        File file = new File(context.getCacheDir(), "upload");
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            out.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getPath();
    }
}
