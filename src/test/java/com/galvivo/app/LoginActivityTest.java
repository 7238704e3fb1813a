/*
 * Drives the login screen under Robolectric against the local account server that
 * AccountServerFixture.start runs and names in the galvivo.config.url property. Each test opens
 * LoginActivity through openLogin, which zeroes the config stamp so that /config is fetched on
 * opening. It then types credentials, presses Login, and checks the status text,
 * AccountPreferences and database profile 1. Server replies are awaited with idleUntil.
 */
package com.galvivo.app;

import static com.galvivo.pin.AccountServerFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;

import com.galvivo.pin.AccountPreferences;
import com.galvivo.pin.MainActivity;
import com.galvivo.pin.R;
import com.github.shadowsocks.database.d_2;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import accountserver.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
   private static d_2 profile() {
      return com.github.shadowsocks.database.f_2.b.a(1L);
   }

   @Test
   public void openingFetchesTheRemoteConfigIntoProfileOne() throws Exception {
      String base = start();
      AccountPreferences.getInstance().putString("LoginUsername", "demo");
      AccountPreferences.getInstance().putString("LoginPassword", "demo123");
      LoginActivity login = openLogin().get();
      // openLogin returns once the status stops beginning with "Getting"; this is the text that a
      // successful /config fetch leaves.
      assertEquals("VPN Setting Updated!", text(login, R.id.txtStatus));
      assertEquals("demo", text(login, R.id.edUsername));
      assertEquals("demo123", text(login, R.id.edPassword));
      assertNotNull(((ImageView) login.findViewById(R.id.logo)).getColorFilter());
      // The server builds authURL from its own port plus "/auth", so both values must equal this
      // test's base plus "/auth".
      assertEquals(base + "/auth", profile().s());
      assertEquals(base + "/auth", profile().g());
      assertEquals(8388, profile().getPort());
      assertEquals("Galvivo", profile().getName());
      // Stamps are in seconds, hence the division. openLogin had zeroed this one, so an age of 0
      // to 4 shows that the fetch just rewrote it.
      long age = System.currentTimeMillis() / 1000 - AccountPreferences.getInstance().getLong("configUpdatedTime", 0);
      assertTrue(age >= 0 && age < 5);
   }

   @Test
   public void loginChecksNetworkThenEmptyFields() throws Exception {
      start();
      LoginActivity login = openLogin().get();
      typeAndLogin(login, "", "");
      assertEquals("Please enter username and password", text(login, R.id.txtStatus));
      typeAndLogin(login, "demo", "");
      assertEquals("Please enter password", text(login, R.id.txtStatus));
      typeAndLogin(login, "", "demo123");
      assertEquals("Please enter username", text(login, R.id.txtStatus));
      // Done last, with both fields filled, so the field checks pass and only the network check
      // can produce a message.
      shadowOf(login.getSystemService(ConnectivityManager.class)).clearAllNetworks();
      typeAndLogin(login, "demo", "demo123");
      assertEquals("Network is not available, please check!", text(login, R.id.txtStatus));
   }

   @Test
   public void deviceIdIsAskedForThenTakenFromThePhone() throws Exception {
      start();
      LoginViews.setLoginDeviceId("");
      LoginActivity login = openLogin().get();
      // With the rationale flag set, pressing Login shows an explanation dialog first, and no
      // permission request has gone out yet.
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
      typeAndLogin(login, "demo", "demo123");
      AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
      assertNull(shadowOf(login).getLastRequestedPermission());
      rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(1000, shadowOf(login).getLastRequestedPermission().requestCode);

      // grantPhone grants the permission, sets this IMEI and clears the stored id. A result of 0
      // is PackageManager.PERMISSION_GRANTED, so the screen takes the IMEI.
      grantPhone("356938035643809");
      login.onRequestPermissionsResult(1000, new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {0});
      assertEquals("356938035643809", LoginViews.getLoginDeviceId());

      grantPhone(null);
      Settings.Secure.putString(login.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
      assertTrue(login.loadDeviceId(false));
      assertEquals("a1b2c3", LoginViews.getLoginDeviceId());
   }

   @Test
   public void correctLoginSavesTheAccountAndOpensTheMainScreen() throws Exception {
      Intent main = loginAsDemo();
      assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
      assertEquals("demo", profile().t());
      assertEquals("demo123", profile().q());
      assertEquals("356938035643809", profile().d());
      assertEquals("demo123", AccountPreferences.getInstance().getString("LoginPassword", ""));
      // vpnData keeps the /auth reply; two servers is what the data file's servers list yields
      // here.
      JSONObject vpnData = new JSONObject(AccountPreferences.getInstance().getString("vpnData", ""));
      assertEquals("correct", vpnData.getString("auth"));
      assertEquals(2, vpnData.getJSONArray("servers").length());
      long age = System.currentTimeMillis() / 1000 - AccountPreferences.getInstance().getLong("loggedTime", 0);
      assertTrue(age >= 0 && age < 5);
   }

   @Test
   public void passwordsWithReservedCharactersLogIn() throws Exception {
      // The server splits the query on "&" before URL-decoding, and decoding turns "+" into a
      // space, so this logs in only if the app percent-encodes the password.
      Intent main = loginAs("guest", "guest & pass+1");
      assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
   }

   @Test
   public void refusedLoginsAndServersDownShowWhy() throws Exception {
      start();
      grantPhone("356938035643809");
      LoginActivity login = openLogin().get();
      typeAndLogin(login, "demo", "wrong");
      // A known user with any other password gets "Wrong password" from /auth.
      idleUntil(() -> text(login, R.id.txtStatus).equals("Wrong password"));
      assertEquals("Login", text(login, R.id.btnLogin));
      typeAndLogin(login, "nobody", "demo123");
      idleUntil(() -> text(login, R.id.txtStatus).equals("Unknown user"));

      // Config is fetched from this second server while it runs, and its authURL names its own
      // port.
      HttpServer down = AccountServer.start(0, DATA);
      System.setProperty("galvivo.config.url", "http://localhost:" + down.getAddress().getPort() + "/config");
      ActivityController<LoginActivity> second = openLogin();
      // Once it is stopped, the auth request that the login sends to it fails, which the screen
      // reports as "Can not check Account".
      down.stop(0);
      typeAndLogin(second.get(), "demo", "demo123");
      idleUntil(() -> text(second.get(), R.id.txtStatus).equals("Can not check Account"));
      assertEquals("Login", text(second.get(), R.id.btnLogin));

      // The property still names the stopped server, so a fresh screen cannot take /config at all.
      assertEquals("Could not take the remote config", text(openLogin().get(), R.id.txtStatus));
   }
}
