/*
 * Plain holder for one app entry. HttpHelper.parseApps fills its four strings from the JSON keys
 * url, images, name and id and stores them unchanged.
 */
package app.rate.model;

public class AppItem {
   private String images;
   private String id;
   private String name;
   private String url;

   public String getId() {
      return this.id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getUrl() {
      return this.url;
   }

   public void setUrl(String url) {
      this.url = url;
   }

   public String getImages() {
      return this.images;
   }

   public void setImages(String images) {
      this.images = images;
   }

   public String getName() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }
}
