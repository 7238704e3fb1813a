/*
 * Tests the main screen, reached by a real login through AccountServerFixture.loginAsDemo and then
 * built from the intent that the login started. open stores a server position under "tweak" and
 * installs a listener that records each VPN state into states. It then waits for the expiry date
 * from the server and clears states, so each test sees only what its own steps cause. close runs
 * after each test and sometimes mid-test.
 */
package com.galvivo.pin;

import static com.galvivo.pin.AccountServerFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import com.galvivo.app.LoginActivity;
import com.github.shadowsocks.bg.f_2;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
   private ActivityController<MainActivity> controller;
   private MainActivity main;
   private final List<f_2> states = new ArrayList<>();

   private void open(long tweak) throws Exception {
      Intent intent = loginAsDemo();
      // The screen selects this spinner position, as open(1) followed by selected position 1 in
      // the first test shows.
      AccountPreferences.getInstance().putLong("tweak", tweak);
      MainActivity.Companion.setStateListener(state -> {
         states.add(state);
         return Unit.INSTANCE;
      });
      controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
      main = controller.get();
      // The expiry text comes from the server's /auth?username= reply. Clearing states only after
      // it appears keeps startup's states out of each test.
      idleUntil(() -> text(main, R.id.tvExpired).equals("Expire : 2027-06-30"));
      states.clear();
   }

   private Spinner servers() {
      return main.findViewById(R.id.tweak);
   }

   private Button connectButton() {
      return main.findViewById(R.id.btnConnect);
   }

   private boolean ctrl(int keyCode) {
      return main.onKeyShortcut(keyCode, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, KeyEvent.META_CTRL_ON));
   }

   private void connect() {
      // A null prepare result means VpnService.prepare reports consent already given, so Ctrl+G
      // connects without a consent screen.
      ShadowVpnService.setPrepareResult(null);
      assertTrue(ctrl(KeyEvent.KEYCODE_G));
      idleUntil(() -> main.getState() == f_2.Connected);
   }

   private static String host() {
      return com.github.shadowsocks.database.f_2.b.a(1L).getHost();
   }

   private static long timerThreads() {
      // Threads are matched by the name "timer"; the first test uses the count to see two start
      // with the screen and go away after it is destroyed.
      return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("timer")).count();
   }

   private Intent nextStarted() {
      return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
   }

   @After
   public void close() {
      MainActivity.Companion.setStateListener(null);
      // Reset to now in seconds, because sessionTimeoutStopsTheVpnAndOpensLogin ages this stamp
      // past a day.
      AccountPreferences.getInstance().putLong("loggedTime", System.currentTimeMillis() / 1000);
      if (controller != null) controller.pause().stop().destroy();
      controller = null;
   }

   @Test
   public void mainScreenOpensWithTheServersTheExpiryAndTheLastChosenServer() throws Exception {
      long timers = timerThreads();
      open(1);
      assertEquals(2, servers().getCount());
      assertEquals("Frankfurt", servers().getItemAtPosition(0).toString());
      assertEquals(1, servers().getSelectedItemPosition());
      idleUntil(() -> "127.0.1.2".equals(host()));
      assertEquals(f_2.Idle, main.getState());
      // Built without the login's intent, a MainActivity finishes during create.
      assertTrue(Robolectric.buildActivity(MainActivity.class).create().get().isFinishing());
      assertEquals(timers + 2, timerThreads());
      close();
      // close is called here so the thread count can be checked; the @After call then finds
      // controller null and skips a second destroy.
      idleUntil(() -> timerThreads() <= timers);
   }

   @Test
   public void choosingAServerPutsItsIpIntoProfileOne() throws Exception {
      open(0);
      idleUntil(() -> "127.0.1.1".equals(host()));
      servers().setSelection(1);
      idleUntil(() -> "127.0.1.2".equals(host()));
   }

   @Test
   public void ctrlGConnectsToTheChosenServer() throws Exception {
      open(0);
      servers().setSelection(1);
      connect();
      // The list must be exactly Connecting then Connected, with nothing between or after.
      assertEquals(Arrays.asList(f_2.Connecting, f_2.Connected), states);
      // Connecting saved the chosen position under tweak.
      assertEquals(1L, AccountPreferences.getInstance().getLong("tweak", 0));
      assertEquals("Connected", connectButton().getText().toString());
      assertEquals(Color.parseColor("#0b638a"), connectButton().getBackgroundTintList().getDefaultColor());
      // While connected, the button shows Connected in #0b638a, the spinner is locked and the
      // receive rate shows.
      assertFalse(servers().isEnabled());
      assertEquals(View.VISIBLE, main.findViewById(R.id.rxRate).getVisibility());
   }

   @Test
   public void connectButtonAsksForVpnConsent() throws Exception {
      open(0);
      // A non-null prepare result makes the button start the consent intent for a result instead
      // of connecting.
      ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
      connectButton().performClick();
      Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
      shadowOf(main).receiveResult(consent, Activity.RESULT_CANCELED, null);
      assertEquals("VPN permission denied", text(main, R.id.txtStatus));
      assertEquals("Connect", connectButton().getText().toString());
      connectButton().performClick();
      shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
      idleUntil(() -> main.getState() == f_2.Connected);
   }

   @Test
   public void disconnectStopsTheServiceAndErrorsShow() throws Exception {
      open(0);
      connect();
      // Clicking while connected disconnects; afterwards the button is #c70848 and the spinner is
      // usable again.
      connectButton().performClick();
      idleUntil(() -> main.getState() == f_2.Stopped);
      assertEquals("Connect", connectButton().getText().toString());
      assertEquals(Color.parseColor("#c70848"), connectButton().getBackgroundTintList().getDefaultColor());
      assertTrue(servers().isEnabled());
      assertEquals(View.GONE, main.findViewById(R.id.rxRate).getVisibility());

      com.github.shadowsocks.database.d_2 profile = com.github.shadowsocks.database.f_2.b.a(1L);
      // After profile.e("") is saved through f_2.b.c, the next connect is expected to stop with
      // the error "No server host".
      profile.e("");
      com.github.shadowsocks.database.f_2.b.c(profile);
      states.clear();
      connectButton().performClick();
      idleUntil(() -> states.contains(f_2.Stopped));
      assertEquals("Error: No server host", text(main, R.id.txtStatus));
   }

   @Test
   public void trafficShowsWhileConnected() throws Exception {
      open(0);
      connect();
      // 600 ms of looper time lets the traffic display update; the rates may read with or without
      // "/s".
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
      assertTrue(text(main, R.id.rxRate).matches("↓\\d.* B(/s)?"));
      assertTrue(text(main, R.id.rxTotal).matches("\\d.* B↓"));
      assertTrue(text(main, R.id.txRate).matches("↑\\d.* B(/s)?"));
      assertTrue(text(main, R.id.txTotal).matches("\\d.* B↑"));
   }

   @Test
   public void connectedTimeCountsFromTheConnectAttempt() throws Exception {
      open(0);
      connect();
      // Connected time follows the wall clock, so the test really sleeps; the pattern allows 00:01
      // or 00:02 for the delay before the check.
      Thread.sleep(1100);
      idleUntil(() -> text(main, R.id.connectedTime).matches("Connected Time : 00:0[12]"));
   }

   @Test
   public void sessionTimeoutStopsTheVpnAndOpensLogin() throws Exception {
      open(0);
      connect();
      // 86401 seconds is one day plus one second, so the session is past its limit; the screen
      // notices on its own and the test only waits.
      AccountPreferences.getInstance().putLong("loggedTime", System.currentTimeMillis() / 1000 - 86401);
      idleUntil(() -> main.isFinishing());
      idleUntil(() -> main.getState() == f_2.Stopped);
      assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
   }

   @Test
   public void exitStopsTheVpnOnlyWhenItRuns() throws Exception {
      open(0);
      // Exit while idle sends no state at all, opens login and finishes.
      main.findViewById(R.id.exitApp).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(states.isEmpty());
      assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
      assertTrue(main.isFinishing());

      close();
      open(0);
      connect();
      main.findViewById(R.id.exitApp).performClick();
      idleUntil(() -> main.getState() == f_2.Stopped);
      assertTrue(main.isFinishing());
   }

   @Test
   public void backGoesToTheBackgroundAndCtrlTDoesNothing() throws Exception {
      open(0);
      main.onBackPressed();
      assertTrue(shadowOf(main).isTaskMovedToBack());
      assertFalse(main.isFinishing());
      // Ctrl+T is consumed, yet no state follows.
      assertTrue(ctrl(KeyEvent.KEYCODE_T));
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(states.isEmpty());
   }

   @Test
   public void serviceEventsReconnectAndReadTheState() throws Exception {
      open(0);
      connect();
      // d() is expected to drop the screen's state to Idle, and f() to bring Connected back.
      main.d();
      assertEquals(f_2.Idle, main.getState());
      main.f();
      idleUntil(() -> main.getState() == f_2.Connected);
      main.d();
      // Changing serviceMode to "vpn" in these preferences leaves the state at Connected.
      com.github.shadowsocks.f.a.i_3.j().putString("serviceMode", "vpn");
      idleUntil(() -> main.getState() == f_2.Connected);
   }
}
