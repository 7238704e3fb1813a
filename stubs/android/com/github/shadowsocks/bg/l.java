// Stand-in for the VPN library's remote config: fetched from the account server whose address the
// system property galvivo.config.url gives (by default the stand-in server on this machine).
package com.github.shadowsocks.bg;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class l {
   private static final Map<String, String> values = new ConcurrentHashMap<>();

   private l() {
   }

   public interface a {
      void a(boolean status);

      /** Fetches the config off the main thread; the callback runs on the main thread. */
      static void a(a callback) {
         Handler main = new Handler(Looper.getMainLooper());
         new Thread(() -> {
            boolean status = fetch(System.getProperty("galvivo.config.url", "http://localhost:8360/config"));
            main.post(() -> callback.a(status));
         }).start();
      }

      /** A fetched value: nested objects come back as JSON text. */
      static String a(String key) {
         return values.get(key);
      }
   }

   private static boolean fetch(String address) {
      try {
         HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
         connection.setConnectTimeout(5000);
         connection.setReadTimeout(5000);
         try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            JSONObject config = new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
            for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
               String key = keys.next();
               values.put(key, config.get(key).toString());
            }
            return true;
         } finally {
            connection.disconnect();
         }
      } catch (Exception e) {
         return false;
      }
   }
}
