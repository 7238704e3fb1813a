// Stand-in for the VPN core (a device: no packets are routed). Starting reads the selected profile:
// with a host and port it goes Connecting, then Connected; without, Stopped with an error message.
// Traffic is the app's own byte counters since the connect.
package com.github.shadowsocks.a;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Process;

import com.github.shadowsocks.b.c_2;
import com.github.shadowsocks.bg.f_2;
import com.github.shadowsocks.database.d_2;
import com.github.shadowsocks.utils.e_2;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import kotlin.reflect.KClass;

public final class h_3 {
   private static Application app;
   private static long profileId;
   private static f_2 state = f_2.Idle;
   private static long rxStart;
   private static long txStart;
   private static final Set<c_2> clients = new CopyOnWriteArraySet<>();
   private static final com.github.shadowsocks.b.a service = () -> state.ordinal();

   private h_3() {
   }

   /** Sets up the core for the app; activityClass is the screen that the service belongs to. */
   public static void a(Application application, KClass<?> activityClass) {
      app = application;
      state = f_2.Idle;
      profileId = e_2.c.prefs().getLong("profileId", 0L);
      j();
   }

   /** Refreshes the service's notification channel. */
   public static void j() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         app.getSystemService(NotificationManager.class).createNotificationChannel(
               new NotificationChannel("service-vpn", "VPN service", NotificationManager.IMPORTANCE_LOW));
      }
   }

   /** Selects the profile that the service starts with. */
   public static void a(long id) {
      profileId = id;
   }

   /** Starts the service. */
   public static void h() {
      com.github.shadowsocks.database.f_2.b.a();
      d_2 profile = com.github.shadowsocks.database.f_2.b.a(profileId);
      String missing = profile == null ? "profile " + profileId
            : profile.getHost() == null || profile.getHost().isEmpty() ? "server host"
            : profile.getPort() <= 0 ? "server port" : null;
      String name = profile == null ? null : profile.getName();
      if (missing != null) {
         setState(f_2.Stopped, name, "No " + missing);
         return;
      }
      setState(f_2.Connecting, name, null);
      rxStart = uidRx();
      txStart = uidTx();
      setState(f_2.Connected, name, null);
   }

   /** Stops the service. */
   public static void i() {
      setState(f_2.Stopping, null, null);
      setState(f_2.Stopped, null, null);
   }

   public static Application app() {
      return app;
   }

   public static long profileId() {
      return profileId;
   }

   public static f_2 state() {
      return state;
   }

   public static com.github.shadowsocks.b.a service() {
      return service;
   }

   public static long rxTotal() {
      return Math.max(0, uidRx() - rxStart);
   }

   public static long txTotal() {
      return Math.max(0, uidTx() - txStart);
   }

   public static void register(c_2 client) {
      clients.add(client);
   }

   public static void unregister(c_2 client) {
      clients.remove(client);
   }

   private static void setState(f_2 newState, String profileName, String msg) {
      state = newState;
      for (c_2 client : clients) client.stateChanged(newState, profileName, msg);
   }

   private static long uidRx() {
      return Math.max(0, TrafficStats.getUidRxBytes(Process.myUid()));
   }

   private static long uidTx() {
      return Math.max(0, TrafficStats.getUidTxBytes(Process.myUid()));
   }
}
