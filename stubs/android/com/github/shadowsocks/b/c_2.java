// Stand-in for the VPN library's connection to its service. The service here is the in-process core
// com.github.shadowsocks.a.h_3, so there is no binder that could die.
package com.github.shadowsocks.b;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.github.shadowsocks.a.h_3;
import com.github.shadowsocks.bg.f_2;

public final class c_2 {
   private final Handler handler;
   private a callback;
   private long interval;
   private long lastRx;
   private long lastTx;
   private long lastSample;
   private final Runnable trafficTick = new Runnable() {
      @Override
      public void run() {
         if (callback == null || interval <= 0) return;
         if (h_3.state() == f_2.Connected) {
            long rx = h_3.rxTotal();
            long tx = h_3.txTotal();
            long now = SystemClock.elapsedRealtime();
            long elapsed = Math.max(1, now - lastSample);
            callback.a(h_3.profileId(), new e_2((rx - lastRx) * 1000 / elapsed, rx, (tx - lastTx) * 1000 / elapsed, tx));
            lastRx = rx;
            lastTx = tx;
            lastSample = now;
         }
         handler.postDelayed(this, interval);
      }
   };

   public c_2(Handler handler, boolean listenForDeath) {
      this.handler = handler;
   }

   public interface a {
      void a(f_2 state, String profileName, String msg);

      void a(long profileId, e_2 stats);

      void a(long profileId);

      void a(com.github.shadowsocks.b.a service);

      void d();

      void f();
   }

   /** Connects: the callback hears of the service once connected, then of each state change. */
   public void a(Context context, a callback) {
      this.callback = callback;
      h_3.register(this);
      handler.post(() -> {
         if (this.callback == callback) callback.a(h_3.service());
      });
      a(interval);
   }

   /** Disconnects. */
   public void a(Context context) {
      h_3.unregister(this);
      handler.removeCallbacks(trafficTick);
      callback = null;
   }

   /** Sets the traffic interval in milliseconds; 0 stops the traffic callbacks. */
   public void a(long ms) {
      interval = ms;
      handler.removeCallbacks(trafficTick);
      if (ms > 0 && callback != null) {
         lastRx = h_3.rxTotal();
         lastTx = h_3.txTotal();
         lastSample = SystemClock.elapsedRealtime();
         handler.postDelayed(trafficTick, ms);
      }
   }

   /** Called by the core on each state change. */
   public void stateChanged(f_2 state, String profileName, String msg) {
      handler.post(() -> {
         if (callback != null) callback.a(state, profileName, msg);
      });
   }
}
