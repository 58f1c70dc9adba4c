/*
 * Loads one image into the View held by an ImageRequest, backed by a file cache. After
 * create(request).execute(url), doInBackground uses a cached copy named after the URL's last path
 * segment, or else downloads, decodes and saves the image, and returns the bitmap or null.
 * onPostExecute sets the bitmap on an ImageView, or for other views applies it as a background or
 * compound drawable chosen by the request target. A null result falls back first to a cached file
 * named by the request's fileName, then to its uri.
 */
package app.rate.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import app.rate.AppUtils;
import app.rate.loader.ImageRequest.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
   private static String TAG = "DownloadImageTask";
   /**
    * Supplies the context, view, target, alpha, cache folder, and the fallback file name and uri;
    * it is read on both the background and the main thread.
    */
   private ImageRequest request;

   private ImageDownloadTask(ImageRequest request) {
      this.request = request;
   }

   /**
    * inSampleSize 1 decodes at full size. Returns null when the file does not decode or decoding
    * throws.
    */
   private static Bitmap decodeFile(String filePath) {
      try {
         Options options = new Options();
         options.inSampleSize = 1;
         return BitmapFactory.decodeFile(filePath, options);
      } catch (Exception e) {
         Log.e(TAG, "saveBitmap Error", e);
         return null;
      }
   }

   public static ImageDownloadTask create(ImageRequest request) {
      return new ImageDownloadTask(request);
   }

   /**
    * Resolves under the images folder from AppUtils.getAppDir, passing the request folder as the
    * package segment; the call creates those directories.
    */
   private File getCacheFile(Context context, String fileName) {
      return new File(AppUtils.getAppDir(context, "images", this.request.getFolder()), fileName);
   }

   private void applyUriImage() {
      if(this.request.getUri() != null) {
         if(this.request.getView() instanceof ImageView) {
            ((ImageView)this.request.getView()).setImageURI(this.request.getUri());
         } else {
            try {
               Drawable drawable = Drawable.createFromStream(this.request.getContext().getContentResolver().openInputStream(this.request.getUri()), this.request.getUri().toString());
               this.applyDrawable(drawable);
            } catch (Exception e) {
               Log.e("SetDefault Error 1", e.getMessage(), e);
            }
         }

      }
   }

   /**
    * BACKGROUD sets the background and then its alpha, which defaults to 255 (opaque). Every other
    * target casts the view to TextView, so a different view type throws ClassCastException;
    * DRBOTTOM lands in the final branch. Setting one compound slot clears the other three.
    */
   private void applyDrawable(Drawable bgDrawable) {
      if(this.request.getTarget() == Target.BACKGROUD) {
         this.request.getView().setBackground(bgDrawable);
         this.request.getView().getBackground().setAlpha(this.request.getAlpha());
      } else {
         TextView textView = (TextView)this.request.getView();
         if(this.request.getTarget() == Target.DRLEFT) {
            textView.setCompoundDrawablesWithIntrinsicBounds(bgDrawable, (Drawable)null, (Drawable)null, (Drawable)null);
         } else if(this.request.getTarget() == Target.DRTOP) {
            textView.setCompoundDrawablesWithIntrinsicBounds((Drawable)null, bgDrawable, (Drawable)null, (Drawable)null);
         } else if(this.request.getTarget() == Target.DRRIGHT) {
            textView.setCompoundDrawablesWithIntrinsicBounds((Drawable)null, (Drawable)null, bgDrawable, (Drawable)null);
         } else {
            textView.setCompoundDrawablesWithIntrinsicBounds((Drawable)null, (Drawable)null, (Drawable)null, bgDrawable);
         }
      }

   }

   /**
    * Writes at quality 100 and uses JPEG when format is null. It leaves out open, because the
    * caller owns that stream.
    */
   private static boolean saveBitmap(Bitmap bmImage, CompressFormat format, FileOutputStream out) {
      if(bmImage == null) {
         return false;
      } else {
         if(format == null) {
            format = CompressFormat.JPEG;
         }

         try {
            return bmImage.compress(format, 100, out);
         } catch (Exception e) {
            Log.e(TAG, "saveBitmap Error", e);
            return false;
         }
      }
   }

   /**
    * try-with-resources closes the file. A failure to open or close it returns false, even if
    * compress succeeded.
    */
   private static boolean saveBitmapToFile(Bitmap bmImage, CompressFormat format, String filePath) {
      if(bmImage == null) {
         return false;
      } else {
         try (FileOutputStream out = new FileOutputStream(filePath)) {
            return saveBitmap(bmImage, format, out);
         } catch (IOException e) {
            Log.e(TAG, "saveBitmap Error", e);
            return false;
         }
      }
   }

   /**
    * Runs on the main thread. Calling onPostExecute with a non-null bitmap never comes back here,
    * so the fallback cannot loop.
    */
   private void loadFallback() {
      try {
         if(!this.isBlank(this.request.getFileName())) {
            File file = this.getCacheFile(this.request.getContext(), this.request.getFileName());
            if(file.exists()) {
               String newFilePath = file.getPath();
               Bitmap newBitmap = decodeFile(newFilePath);
               // Passes the cached bitmap through onPostExecute so it is applied the same way as a
               // download. A file that does not decode falls through to the uri.
               if(newBitmap != null) {
                  this.onPostExecute(newBitmap);
                  return;
               }
            }
         }

         this.applyUriImage();
      } catch (Exception e) {
         Log.e("SetDefault Error 2", e.getMessage(), e);
      }

   }

   private boolean isBlank(String value) {
      return value == null || value.trim().isEmpty();
   }

   @Override
   protected Bitmap doInBackground(String... params) {
      InputStream in = null;
      Bitmap mIcon11 = null;
      String url = params[0];

      try {
         // A URL ending in /img/icon.png caches as icon.png, so two URLs with the same last
         // segment share one cache file.
         String fileName = url.substring(url.lastIndexOf("/") + 1);
         File file = this.getCacheFile(this.request.getContext(), fileName);
         // A cache hit skips the network. If that file fails to decode, null is returned and the
         // file stays.
         if(file.exists()) {
            String path = file.getPath();
            mIcon11 = decodeFile(path);
         } else if(AppUtils.isNetworkAvailable(this.request.getContext()) && url.indexOf("http") == 0) {
            in = (new URL(url)).openStream();
            mIcon11 = BitmapFactory.decodeStream(in);
            CompressFormat format = CompressFormat.JPEG;
            // Any ".png" after the first character selects PNG, as in a URL ending icon.png?s=2.
            // If decoding returned null, setHasAlpha throws, the catch below handles it, and no
            // cache file is created.
            if(url.indexOf(".png") > 0) {
               format = CompressFormat.PNG;
               mIcon11.setHasAlpha(true);
            }

            file.createNewFile();
            // A bitmap that did not decode or save leaves no cache file to be read back later.
            if(!saveBitmapToFile(mIcon11, format, file.getPath())) {
               file.delete();
            }
         }
      } catch (Exception e) {
         Log.e("Error 1", e.getMessage(), e);
      } finally {
         if(in != null) {
            try {
               in.close();
            } catch (IOException e) {
               Log.e(TAG, "close Error", e);
            }
         }
      }

      return mIcon11;
   }

   @Override
   protected void onPostExecute(Bitmap result) {
      if(result == null) {
         this.loadFallback();
      } else {
         BitmapDrawable d = new BitmapDrawable(this.request.getContext().getResources(), result);
         if(this.request.getView() instanceof ImageView) {
            ((ImageView)this.request.getView()).setImageDrawable(d);
         } else {
            this.applyDrawable(d);
         }

      }
   }
}
