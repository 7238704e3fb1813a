/*
 * Wraps one private SharedPreferences file named account_config, opened through App's stored
 * context when the single static instance is built. Reads pass straight through with a
 * caller-supplied default. Each write makes a fresh editor, puts one value and saves it. INSTANCE
 * is built when the class is first loaded, so App.onCreate must already have set the context, or
 * App's getter throws.
 */
package com.galvivo.pin;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

public final class AccountPreferences {
   public static final AccountPreferences.Companion Companion = new AccountPreferences.Companion();
   private static AccountPreferences INSTANCE = new AccountPreferences();
   private SharedPreferences.Editor editor;
   private final String prefsName = "account_config";
   private SharedPreferences preferences;

   public AccountPreferences() {
      this.preferences = App.Companion.getAppContext().getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
      if (this.preferences != null) {
         this.editor = this.preferences.edit();
      } else {
         Intrinsics.throwUninitializedPropertyAccessException("mPreference");
      }
   }

   public static final AccountPreferences getInstance() {
      return INSTANCE;
   }

   public final long getLong(String key, long defaultValue) {
      if (this.preferences != null) {
         return this.preferences.getLong(key, defaultValue);
      } else {
         Intrinsics.throwUninitializedPropertyAccessException("mPreference");
         return 0L;
      }
   }

   public final String getString(String key, String defaultValue) {
      if (this.preferences != null) {
         // String.valueOf turns a null result, which happens when the key is absent and
         // defaultValue is null, into the text "null" rather than returning null.
         return String.valueOf(this.preferences.getString(key, defaultValue));
      } else {
         Intrinsics.throwUninitializedPropertyAccessException("mPreference");
         return null;
      }
   }

   public final void putLong(String key, long value) {
      if (this.preferences != null) {
         // A new editor per call means each save carries only this key, with no edits left over
         // from earlier calls.
         this.editor = this.preferences.edit();
         if (this.editor != null) {
            this.editor.putLong(key, value);
            // apply schedules the disk write in the background and returns at once, so a failed
            // write is not reported to the caller.
            this.editor.apply();
         } else {
            Intrinsics.throwUninitializedPropertyAccessException("mEditor");
         }
      } else {
         Intrinsics.throwUninitializedPropertyAccessException("mPreference");
      }
   }

   public final void putString(String key, String value) {
      if (this.preferences != null) {
         this.editor = this.preferences.edit();
         if (this.editor != null) {
            this.editor.putString(key, value);
            // commit writes synchronously on the calling thread; its boolean success result is
            // dropped here.
            this.editor.commit();
         } else {
            Intrinsics.throwUninitializedPropertyAccessException("mEditor");
         }
      } else {
         Intrinsics.throwUninitializedPropertyAccessException("mPreference");
      }
   }

   public static final class Companion {
      private Companion() {
      }

      public final AccountPreferences getInstance() {
         return AccountPreferences.getInstance();
      }
   }
}
