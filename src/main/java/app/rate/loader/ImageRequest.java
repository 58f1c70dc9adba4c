/*
 * Holds the parameters read by ImageDownloadTask. Context and view are fixed at creation, folder
 * is set fluently, and the constructor defaults alpha to 255 and target to BACKGROUD.
 */
package app.rate.loader;

import android.content.Context;
import android.net.Uri;
import android.view.View;

public class ImageRequest {
   private String folder;
   private String fileName;
   private Context context;
   private View view;
   private Uri uri;
   private int alpha;
   private Target target;

   private ImageRequest(Context context, View view) {
      this.alpha = 255;
      this.target = Target.BACKGROUD;
      this.context = context;
      this.view = view;
   }

   public static ImageRequest create(Context context, View view) {
      return new ImageRequest(context, view);
   }

   public int getAlpha() {
      return this.alpha;
   }

   /**
    * The folder becomes the package segment of the path built by AppUtils.getAppDir for cached
    * images.
    */
   public ImageRequest setFolder(String folder) {
      this.folder = folder;
      return this;
   }

   public Context getContext() {
      return this.context;
   }

   public String getFileName() {
      return this.fileName;
   }

   public Uri getUri() {
      return this.uri;
   }

   public Target getTarget() {
      return this.target;
   }

   public String getFolder() {
      return this.folder;
   }

   public View getView() {
      return this.view;
   }

   /**
    * Chooses where applyDrawable puts the image: the view background, or one of the four compound
    * drawable slots of a TextView.
    */
   public static enum Target {
      BACKGROUD,
      DRTOP,
      DRLEFT,
      DRRIGHT,
      DRBOTTOM
   }
}
