/*
 * At process start, passes itself and a Kotlin class reference for MainActivity to h_3.a. It then
 * enables vector drawables from resources for AppCompat and stores the application context in a
 * static field. Companion.getAppContext serves that field to classes such as AccountPreferences
 * and throws until onCreate has run.
 */
package com.galvivo.pin;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

public final class App extends Application {
   public static final App.Companion Companion = new App.Companion();
   public static Context appContext;

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      com.github.shadowsocks.a.h_3.j();
   }

   @Override
   public void onCreate() {
      super.onCreate();
      com.github.shadowsocks.a.h_3.a(this, Reflection.getOrCreateKotlinClass(MainActivity.class));
      AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
      appContext = this.getApplicationContext();
   }

   public static final class Companion {
      private Companion() {
      }

      public final Context getAppContext() {
         if (App.appContext != null) {
            return App.appContext;
         } else {
            Intrinsics.throwUninitializedPropertyAccessException("AppContext");
            return null;
         }
      }
   }
}
