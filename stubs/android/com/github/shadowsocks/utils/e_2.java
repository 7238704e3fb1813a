// Stand-in for the VPN library's utilities: keeps the selected profile id in device-protected storage.
package com.github.shadowsocks.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.github.shadowsocks.a.h_3;

public final class e_2 {
   private e_2() {
   }

   public static final class c {
      private c() {
      }

      /** After a profile switch: keeps the selected profile id. */
      public static void a() {
         prefs().edit().putLong("profileId", h_3.profileId()).apply();
      }

      public static SharedPreferences prefs() {
         Context context = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? h_3.app().createDeviceProtectedStorageContext() : h_3.app();
         return context.getSharedPreferences("core", Context.MODE_PRIVATE);
      }
   }
}
