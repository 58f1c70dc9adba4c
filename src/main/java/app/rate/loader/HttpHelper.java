/*
 * Fetches and parses a list of apps. openStream issues a GET and returns the response body,
 * readStream drains a stream into text, and parseApps turns that text into AppItem objects. A null
 * stream reads as "", and "" parses to an empty list, so a failure at any step ends as an empty
 * result instead of an exception.
 */
package app.rate.loader;

import android.util.Log;

import app.rate.model.AppItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpHelper {
   /**
    * Reads line by line with the platform default charset and appends a newline after every line,
    * so "a\nb" becomes "a\nb\n". An IOException mid-read keeps the lines read so far, and the
    * stream is closed in every case.
    */
   public static String readStream(InputStream is) {
      if(is == null) {
         return "";
      } else {
         BufferedReader reader = new BufferedReader(new InputStreamReader(is));
         StringBuilder sb = new StringBuilder();

         try {
            String line;
            try {
               while((line = reader.readLine()) != null) {
                  sb.append(line + "\n");
               }
            } catch (IOException e) {
               Log.e("Error: ", "HttpRequestApps", e);
            }
         } finally {
            try {
               is.close();
            } catch (IOException e) {
               Log.e("Error: ", "HttpRequestApps", e);
            }

         }

         return sb.toString();
      }
   }

   /**
    * Expects an object whose "data" array holds entries with string fields url, images and id;
    * name is optional and defaults to "Test". An error stops the loop but keeps earlier items:
    * with three entries where the second lacks "id", only the first is returned.
    */
   public static List<AppItem> parseApps(String json) {
      ArrayList<AppItem> items = new ArrayList<>();
      if(json != null && !json.isEmpty() && json.indexOf("{") >= 0) {
         try {
            JSONObject root = new JSONObject(json);
            JSONArray array = root.getJSONArray("data");

            for(int i = 0; i < array.length(); ++i) {
               AppItem item = new AppItem();
               JSONObject app = array.getJSONObject(i);
               item.setUrl(app.getString("url"));
               item.setImages(app.getString("images"));
               item.setName(app.optString("name", "Test"));
               item.setId(app.getString("id"));
               items.add(item);
            }
         } catch (Exception e) {
            Log.e("Error: ", "HttpRequestApps", e);
         }
      }

      return items;
   }

   public static InputStream openStream(String url) {
      if(url != null && !url.isEmpty() && !url.contains("/localhost") && !url.contains("/127.0.0.1")) {
         try {
            URL address = new URL(url);
            HttpURLConnection con = (HttpURLConnection)address.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", "ExampleApps2/3.0 " + System.getProperty("http.agent"));
            con.setRequestProperty("Accept-Encoding", "zip, deflate, sdch");
            con.connect();

            try {
               // A gzip or deflate Content-Encoding is unwrapped. Any other encoding, or an error
               // while checking, returns the raw body stream.
               String encoding = con.getContentEncoding();
               if(encoding != null && encoding.contains("gzip")) {
                  return new GZIPInputStream(con.getInputStream());
               }
               if(encoding != null && encoding.contains("deflate")) {
                  return new InflaterInputStream(con.getInputStream());
               }
            } catch (Exception e) {
               // fall back to the plain stream
            }

            return con.getInputStream();
         } catch (Exception e) {
            Log.e("Error: ", "HttpRequestApps", e);
         }
      }

      return null;
   }
}
