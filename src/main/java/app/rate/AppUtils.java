/*
 * Static helpers for picking and creating a per-app storage folder, checking connectivity, and
 * testing string arguments for emptiness. getAppDir chooses between external storage and the cache
 * dir, then hands the path segments to getOrCreateDir, which builds the folder one segment at a
 * time.
 */
package app.rate;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;

public class AppUtils {
   /**
    * Example: with permission and mounted storage, folder "images" resolves to external
    * storage/Android/data/packageName/files/images; otherwise it resolves to
    * cacheDir/files/images. Both branches create the directories as a side effect.
    */
   public static File getAppDir(Context context, String folder, String packageName) {
      boolean write = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
      // Without write permission or mounted storage, the app's cache dir is used instead.
      return write && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)?getOrCreateDir(Environment.getExternalStorageDirectory(), new String[]{"Android", "data", packageName, "files", folder}):getOrCreateDir(context.getCacheDir(), new String[]{"files", folder});
   }

   /**
    * Starts at file and appends each segment in order, creating any directory that is missing. It
    * returns null only when file is null, and returns file itself when no segments are given. The
    * mkdirs result is not checked, so the returned File may not exist on disk.
    */
   public static File getOrCreateDir(File file, String... paths) {
      File tmpFile = file;
      File newFile;
      for(int i = 0; i < paths.length; ++i) {
         String path = paths[i];
         if(tmpFile == null) {
            return null;
         }

         newFile = new File(tmpFile, path);
         if(!newFile.exists()) {
            newFile.mkdirs();
         }

         tmpFile = newFile;
      }

      return tmpFile;
   }

   public static boolean isNetworkAvailable(Context context) {
      try {
         ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
         // Any exception counts as offline.
         return manager.getActiveNetworkInfo() != null && manager.getActiveNetworkInfo().isConnectedOrConnecting();
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * True for a null array, zero arguments, or exactly one argument that is blank after trim, such
    * as "  ". With two or more arguments it is false even if every one is blank, and a single null
    * element throws NullPointerException.
    */
   public static boolean isAllEmpty(String... entry) {
      return entry == null || entry.length == 0 || entry.length == 1 && entry[0].trim().length() == 0;
   }
}
