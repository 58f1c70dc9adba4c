/*
 * Fluent holder for dialog settings in which each setter returns this, so calls chain after
 * create(). The constructor sets initialValue, threshold and count to DEFAULT_VALUE and sets icon
 * to null. getContext returns the activity, so it is null until setActivity is called.
 */
package app.rate.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

public class DialogConfig {
   /**
    * Public and not final, so reassigning it changes the starting values of each DialogConfig
    * created afterwards but not of existing ones.
    */
   public static int DEFAULT_VALUE = -10000;
   private String title;
   private String message;
   private int initialValue;
   private int threshold;
   private String email;
   private Activity activity;
   private Drawable icon;
   private SharedPreferences preferences;
   private int count;

   private DialogConfig() {
      this.icon = null;
      this.initialValue = DEFAULT_VALUE;
      this.threshold = this.initialValue;
      this.count = this.threshold;
   }

   public static DialogConfig create() {
      return new DialogConfig();
   }

   public Activity getActivity() {
      return this.activity;
   }

   public DialogConfig setActivity(Activity activity) {
      this.activity = activity;
      return this;
   }

   public DialogConfig setPreferences(SharedPreferences preferences) {
      this.preferences = preferences;
      return this;
   }

   public SharedPreferences getPreferences() {
      return this.preferences;
   }

   public DialogConfig setTitle(String title) {
      this.title = title;
      return this;
   }

   public Context getContext() {
      return this.activity;
   }

   public DialogConfig setMessage(String message) {
      this.message = message;
      return this;
   }

   /**
    * Returns the value copied from DEFAULT_VALUE at construction, which is -10000 unless
    * DEFAULT_VALUE was reassigned beforehand.
    */
   public int getThreshold() {
      return this.threshold;
   }

   public DialogConfig setEmail(String supportEmail) {
      this.email = supportEmail;
      return this;
   }

   public String getTitle() {
      return this.title;
   }

   public String getMessage() {
      return this.message;
   }

   public String getEmail() {
      return this.email;
   }

   public int getCount() {
      return this.count;
   }
}
