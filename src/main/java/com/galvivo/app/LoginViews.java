/*
 * Keeps the login screen's widgets and device id in static fields, so any code in the process can
 * reach them once the screen has registered them. Each setter stores a reference. Each view getter
 * returns that reference, or throws the Kotlin uninitialized-property exception, naming the
 * property, while the field is still null. The device id getter never throws, but the view setters
 * must run before their getters are read.
 */
package com.galvivo.app;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

/**
 * Process-wide holder for the login screen's views and device id; each view stays unset until
 * its setter is called.
 */
public final class LoginViews {
   private static ImageView logoView;
   private static EditText loginPassword;
   private static Button loginButton;
   /**
    * Starts non-null, so getLoginDeviceId can be read at any time; setLoginDeviceId does not check
    * its argument, so it can still store null later.
    */
   private static String loginDeviceId = "";
   private static TextView statusView;
   private static EditText loginUsername;

   public static final Button getLoginButton() {
      Button button = loginButton;
      if (button != null) {
         return button;
      } else {
         // throwUninitializedPropertyAccessException always throws, so the return null below is
         // never reached; the string only labels the exception message.
         Intrinsics.throwUninitializedPropertyAccessException("btnLogin");
         return null;
      }
   }

   public static final String getLoginDeviceId() {
      return loginDeviceId;
   }

   public static final EditText getLoginUsername() {
      EditText editText = loginUsername;
      if (editText != null) {
         return editText;
      } else {
         Intrinsics.throwUninitializedPropertyAccessException("login_username");
         return null;
      }
   }

   public static final ImageView getLogoView() {
      ImageView imageView = logoView;
      if (imageView != null) {
         return imageView;
      } else {
         Intrinsics.throwUninitializedPropertyAccessException("ImageLogo");
         return null;
      }
   }

   public static final EditText getLoginPassword() {
      EditText editText = loginPassword;
      if (editText != null) {
         return editText;
      } else {
         Intrinsics.throwUninitializedPropertyAccessException("login_password");
         return null;
      }
   }

   // Intentionally does nothing.
   public static final void setConfigUpdated(boolean value) {
   }

   public static final TextView getStatusView() {
      TextView textView = statusView;
      if (textView != null) {
         return textView;
      } else {
         Intrinsics.throwUninitializedPropertyAccessException("txtStatus");
         return null;
      }
   }

   // Intentionally does nothing.
   public static final void setConfigUpdatedAt(int value) {
   }

   /**
    * None of the setters check for null; storing null makes the matching getter throw again.
    */
   public static final void setLoginButton(Button button) {
      loginButton = button;
   }

   public static final void setLoginUsername(EditText editText) {
      loginUsername = editText;
   }

   public static final void setLogoView(ImageView imageView) {
      logoView = imageView;
   }

   public static final void setLoginPassword(EditText editText) {
      loginPassword = editText;
   }

   public static final void setStatusView(TextView textView) {
      statusView = textView;
   }

   public static final void setLoginDeviceId(String deviceId) {
      loginDeviceId = deviceId;
   }
}
