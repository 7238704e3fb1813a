// Stand-in for the VPN service as its clients see it.
package com.github.shadowsocks.b;

import android.os.RemoteException;

public interface a {
   /** The service state's ordinal in com.github.shadowsocks.bg.f_2. */
   int getState() throws RemoteException;
}
