// Stand-in for the VPN service's states; a state's number is its ordinal.
package com.github.shadowsocks.bg;

public enum f_2 {
   Idle, Connecting, Connected, Stopping, Stopped;

   /** Whether a service in this state can be stopped. */
   public boolean f() {
      return this == Connecting || this == Connected;
   }
}
