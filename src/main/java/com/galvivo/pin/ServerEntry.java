/*
 * Holds one server's id, name, address and icon strings. equals and hashCode both use all four
 * fields, so two entries match only when every field matches, and a null field equals only a null
 * field. toString returns just the name, so a list widget that calls toString shows the name.
 */
package com.galvivo.pin;

import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

public final class ServerEntry {
   private String serverIcon;
   private String serverId;
   private String serverIp;
   private String serverName;

   public ServerEntry(String id, String name, String ip, String icon) {
      this.serverId = id;
      this.serverName = name;
      this.serverIp = ip;
      this.serverIcon = icon;
   }

   public final String getServerIp() {
      return this.serverIp;
   }

   @Override
   public boolean equals(Object other) {
      if (other instanceof ServerEntry) {
         ServerEntry entry = (ServerEntry)other;
         if (Intrinsics.areEqual(entry.serverName, this.serverName) && Intrinsics.areEqual(entry.serverId, this.serverId) && Intrinsics.areEqual(entry.serverIp, this.serverIp) && Intrinsics.areEqual(entry.serverIcon, this.serverIcon)) {
            return true;
         }
      }

      return false;
   }

   @Override
   public int hashCode() {
      // Objects.hash over the same fields that equals compares keeps hashCode consistent with
      // equals.
      return Objects.hash(this.serverName, this.serverId, this.serverIp, this.serverIcon);
   }

   @Override
   public String toString() {
      return this.serverName;
   }
}
