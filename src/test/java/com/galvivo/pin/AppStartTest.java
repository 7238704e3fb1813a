/*
 * Checks that the application from the manifest sets up its shared contexts and preferences, and
 * that its launcher entry opens the login screen with the saved username filled in.
 */
package com.galvivo.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import androidx.appcompat.app.AppCompatDelegate;

import com.galvivo.app.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
   @Test
   public void appStartsFromItsManifestAndOpensTheLoginScreen() {
      App app = (App) RuntimeEnvironment.getApplication();
      assertSame(app.getApplicationContext(), App.Companion.getAppContext());
      assertSame(app, com.github.shadowsocks.a.h_3.app());
      assertTrue(AppCompatDelegate.isCompatVectorFromResourcesEnabled());
      AccountPreferences.getInstance().putString("LoginUsername", "someone");
      assertEquals("someone", AccountPreferences.getInstance().getString("LoginUsername", ""));

      Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
      assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
      // A stamp of now, in seconds, marks the config fresh; openLogin zeroes the same key when it
      // wants a fetch, and no server runs in this test.
      AccountPreferences.getInstance().putLong("configUpdatedTime", System.currentTimeMillis() / 1000);
      LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
      assertEquals("Login", ((Button) login.findViewById(R.id.btnLogin)).getText().toString());
      // "someone" was saved before the screen opened, so this shows that the field is filled from
      // LoginUsername.
      assertEquals("someone", AccountServerFixture.text(login, R.id.edUsername));
   }
}
