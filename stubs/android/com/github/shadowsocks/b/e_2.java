// Stand-in for the VPN service's traffic figures: rates in bytes per second, totals in bytes.
package com.github.shadowsocks.b;

public final class e_2 {
   private final long rxRate;
   private final long rxTotal;
   private final long txRate;
   private final long txTotal;

   public e_2(long rxRate, long rxTotal, long txRate, long txTotal) {
      this.rxRate = rxRate;
      this.rxTotal = rxTotal;
      this.txRate = txRate;
      this.txTotal = txTotal;
   }

   public long a() { return rxRate; }
   public long b() { return rxTotal; }
   public long c() { return txRate; }
   public long d() { return txTotal; }
}
