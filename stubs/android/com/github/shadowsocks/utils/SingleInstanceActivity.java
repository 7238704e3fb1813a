// Stand-in for the VPN library's single-instance helper: one live activity per class.
package com.github.shadowsocks.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public final class SingleInstanceActivity {
   private SingleInstanceActivity() {
   }

   public static final class g_3 {
      private static final Map<Class<?>, WeakReference<Activity>> live = new HashMap<>();

      private g_3() {
      }

      /**
       * Registers the activity as its class's only live instance; when another is alive (not finishing,
       * not destroyed) the new one is finished and null is returned. A registration ends with its activity.
       */
      public static Activity a(Activity activity) {
         WeakReference<Activity> current = live.get(activity.getClass());
         Activity other = current == null ? null : current.get();
         if (other != null && other != activity && !other.isFinishing() && !other.isDestroyed()) {
            activity.finish();
            return null;
         }
         live.put(activity.getClass(), new WeakReference<>(activity));
         return activity;
      }
   }
}
