package com.galvivo.pin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galvivo.app.LoginActivity;
import com.galvivo.app.LoginViews;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import accountserver.AccountServer;

/** Starts the account server stand-in once and walks the login screen the way a user does. */
public final class AccountServerFixture {
   public static final Path DATA = Path.of("stubs/account-server/accounts.properties");
   private static HttpServer server;

   private AccountServerFixture() {
   }

   /** The running server's base address; the app's remote config is pointed at it. */
   public static String start() throws IOException {
      if (server == null) server = AccountServer.start(0, DATA);
      String base = "http://localhost:" + server.getAddress().getPort();
      System.setProperty("galvivo.config.url", base + "/config");
      return base;
   }

   public static void idleUntil(BooleanSupplier condition) {
      long end = System.currentTimeMillis() + 10_000;
      while (!condition.getAsBoolean()) {
         assertTrue("timed out", System.currentTimeMillis() < end);
         shadowOf(Looper.getMainLooper()).idle();
         try {
            Thread.sleep(20);
         } catch (InterruptedException e) {
            throw new AssertionError(e);
         }
      }
   }

   public static String text(android.app.Activity activity, int id) {
      return ((TextView) activity.findViewById(id)).getText().toString();
   }

   /** Opens the login screen with a stale config, so that it fetches the remote one, and waits for it. */
   public static ActivityController<LoginActivity> openLogin() {
      AccountPreferences.getInstance().putLong("configUpdatedTime", 0);
      ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
      idleUntil(() -> !text(login.get(), R.id.txtStatus).startsWith("Getting"));
      return login;
   }

   /** A phone with an IMEI and the phone-state permission granted. */
   public static void grantPhone(String imei) {
      Application app = RuntimeEnvironment.getApplication();
      shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
      shadowOf(app.getSystemService(TelephonyManager.class)).setImei(imei);
      LoginViews.setLoginDeviceId("");
   }

   public static void typeAndLogin(LoginActivity activity, String username, String password) {
      ((EditText) activity.findViewById(R.id.edUsername)).setText(username);
      ((EditText) activity.findViewById(R.id.edPassword)).setText(password);
      ((Button) activity.findViewById(R.id.btnLogin)).performClick();
   }

   /** Logs in as the data file's demo account; returns the intent that opens the main screen. */
   public static Intent loginAsDemo() throws IOException {
      return loginAs("demo", "demo123");
   }

   /** Logs in as one of the data file's accounts; returns the intent that opens the main screen. */
   public static Intent loginAs(String username, String password) throws IOException {
      start();
      grantPhone("356938035643809");
      ActivityController<LoginActivity> login = openLogin();
      // The config has gone stale since the screen opened, so the login fetches it first.
      AccountPreferences.getInstance().putLong("configUpdatedTime", 0);
      typeAndLogin(login.get(), username, password);
      idleUntil(() -> login.get().isFinishing());
      Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      login.pause().stop().destroy();
      return main;
   }
}
