/*
 * Maps each f_2 constant's ordinal to a case number from 1 to 5, so a switch on those states can
 * branch on fixed integers. Any constant not listed keeps the array's default value of 0.
 */
package com.galvivo.pin.services;

import com.github.shadowsocks.bg.f_2;

// Lookup table from service state ordinals to switch case indices.
public final class ServiceStateMap {
   public static final int[] $SwitchMap$com$github$shadowsocks$bg$f_2 = new int[f_2.values().length];

   static {
      $SwitchMap$com$github$shadowsocks$bg$f_2[f_2.Idle.ordinal()] = 1;
      $SwitchMap$com$github$shadowsocks$bg$f_2[f_2.Connecting.ordinal()] = 2;
      $SwitchMap$com$github$shadowsocks$bg$f_2[f_2.Connected.ordinal()] = 3;
      $SwitchMap$com$github$shadowsocks$bg$f_2[f_2.Stopping.ordinal()] = 4;
      $SwitchMap$com$github$shadowsocks$bg$f_2[f_2.Stopped.ordinal()] = 5;
   }
}
