// Stand-in for the VPN library's settings: the service mode and the public store (kept in memory).
package com.github.shadowsocks.f.a;

import com.github.shadowsocks.f.b;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public final class i_3 {
   private static final Store publicStore = new Store();

   private i_3() {
   }

   /** The service mode: "vpn" unless the store holds another. */
   public static String k() {
      return publicStore.getString("serviceMode", "vpn");
   }

   public static Store j() {
      return publicStore;
   }

   /**
    * Only strings are held: other typed reads give their default and other writes throw, as
    * PreferenceDataStore does, unlike the library's store, which persists every type.
    */
   public static final class Store extends androidx.preference.PreferenceDataStore {
      private final Map<String, String> values = new ConcurrentHashMap<>();
      private final Set<b> listeners = new CopyOnWriteArraySet<>();

      public void a(b listener) {
         listeners.add(listener);
      }

      public void b(b listener) {
         listeners.remove(listener);
      }

      @Override
      public String getString(String key, String defaultValue) {
         String value = values.get(key);
         return value != null ? value : defaultValue;
      }

      @Override
      public void putString(String key, String value) {
         values.put(key, value);
         for (b listener : listeners) listener.a(this, key);
      }
   }
}
