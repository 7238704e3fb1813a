// Stand-in for the VPN library's profile, under the names the app calls.
package com.github.shadowsocks.database;

import java.io.Serializable;

public final class d_2 implements Serializable {
   private long id;
   private String host;
   private int port;
   private String serverPassword;
   private String method;
   private String authUrl;
   private String expiryUrl;
   private String expireDate;
   private boolean ipv6;
   private boolean udp;
   private String name;
   private String serverName;
   private String username;
   private String userPassword;
   private String deviceId;

   public void c(long id) { this.id = id; }
   public void e(String host) { this.host = host; }
   public void a(int port) { this.port = port; }
   public void o(String serverPassword) { this.serverPassword = serverPassword; }
   public void l(String method) { this.method = method; }
   public void j(String authUrl) { this.authUrl = authUrl; }
   public void b(String expiryUrl) { this.expiryUrl = expiryUrl; }
   public void d(String expireDate) { this.expireDate = expireDate; }
   public void d(boolean ipv6) { this.ipv6 = ipv6; }
   public void c(boolean udp) { this.udp = udp; }
   public void m(String name) { this.name = name; }
   public void n(String serverName) { this.serverName = serverName; }
   public void k(String username) { this.username = username; }
   public void h(String userPassword) { this.userPassword = userPassword; }
   public void c(String deviceId) { this.deviceId = deviceId; }

   public String s() { return authUrl; }
   public String g() { return expiryUrl; }
   public String t() { return username; }
   public String q() { return userPassword; }
   public String d() { return deviceId; }

   public long getId() { return id; }
   public String getHost() { return host; }
   public int getPort() { return port; }
   public String getName() { return name; }
}
