// Stand-in for the VPN library's settings-store listener: a(store, key) is called when a key of the store changes.
package com.github.shadowsocks.f;

public interface b {
   void a(androidx.preference.PreferenceDataStore store, String key);
}
