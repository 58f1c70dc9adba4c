/*
 * Loads a bitmap for an image URL off the main thread and shows it in the given ImageView.
 * doInBackground first looks for a file named after the URL's last path segment in the app's
 * "images" storage. If there is none and the device is online, it downloads, decodes and writes
 * the image there, so later loads come from disk. The static helpers save and reload bitmaps and
 * return false or null instead of throwing.
 */
package com.veldavia.ringtone.remix.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.veldavia.ringtone.remix.AppUtils;
import com.veldavia.ringtone.remix.NetworkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
    private static String logTag = "DownloadImageTask";
    private Context context;
    private ImageView imageView;

    public ImageDownloadTask(Context context, ImageView imageView) {
        this.context = context;
        this.imageView = imageView;
    }

    /**
     * Writes the bitmap at quality 100, using JPEG when no format is given; the stream stays open
     * for the caller to close.
     */
    public static boolean compressBitmap(Bitmap bitmap, Bitmap.CompressFormat compressFormat, FileOutputStream fileOutputStream) {
        if (bitmap == null) {
            return false;
        }
        if (compressFormat == null) {
            compressFormat = Bitmap.CompressFormat.JPEG;
        }
        try {
            return bitmap.compress(compressFormat, 100, fileOutputStream);
        } catch (Exception e) {
            Log.e(logTag, "saveBitmap Error", e);
            return false;
        }
    }

    public static boolean saveBitmap(Bitmap bitmap, Bitmap.CompressFormat compressFormat, String str) {
        if (bitmap == null) {
            return false;
        }
        // try-with-resources closes the file even when compression fails.
        try (FileOutputStream out = new FileOutputStream(str)) {
            return compressBitmap(bitmap, compressFormat, out);
        } catch (IOException e) {
            Log.e(logTag, "saveBitmap Error", e);
            return false;
        }
    }

    public static Bitmap loadBitmapFile(String str) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 1 decodes the image at full size.
            options.inSampleSize = 1;
            return BitmapFactory.decodeFile(str, options);
        } catch (Exception e) {
            Log.e(logTag, "saveBitmap Error", e);
            return null;
        }
    }

    @Override
    protected Bitmap doInBackground(String... strArr) {
        String str = strArr[0];
        Bitmap bitmap = null;
        try {
            // The file name is the text after the last "/", so URLs that end in the same name
            // share one cache file.
            String substring = str.substring(str.lastIndexOf("/") + 1);
            File imageFile = getImageFile(this.context, substring);
            if (imageFile.exists()) {
                bitmap = loadBitmapFile(imageFile.getPath());
            } else if (NetworkUtil.isOnline(this.context) && str.indexOf("http") == 0) {
                try (InputStream in = new URL(str).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
                // URLs containing ".png" after their first character are saved as PNG with alpha
                // kept; all others are saved as JPEG.
                if (str.indexOf(".png") > 0) {
                    compressFormat = Bitmap.CompressFormat.PNG;
                    bitmap.setHasAlpha(true);
                }
                imageFile.createNewFile();
                // A bitmap that did not decode or save leaves no cache file to be read back later.
                if (!saveBitmap(bitmap, compressFormat, imageFile.getPath())) imageFile.delete();
            }
        } catch (Exception e) {
            Log.e("Error 1", e.getMessage(), e);
        }
        return bitmap;
    }

    public File getImageFile(Context context, String str) {
        return new File(AppUtils.getAppStorageFile(context, "images", this.context.getPackageName()), str);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Runs on the UI thread; a null bitmap clears the view.
        this.imageView.setImageBitmap(bitmap);
    }
}
