// Stand-in for the VPN library's profile store: each profile is a file in the app's private storage.
package com.github.shadowsocks.database;

import com.github.shadowsocks.a.h_3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class f_2 {
   private f_2() {
   }

   public static final class b {
      private b() {
      }

      private static File dir() {
         return new File(h_3.app().getFilesDir(), "profiles");
      }

      /** Readies the store. */
      public static void a() {
         dir().mkdirs();
      }

      /** The saved profile, or null. */
      public static d_2 a(long id) {
         File file = new File(dir(), Long.toString(id));
         if (!file.exists()) return null;
         try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (d_2) in.readObject();
         } catch (IOException | ClassNotFoundException e) {
            return null;
         }
      }

      /** Saves the profile, replacing the one with its id. */
      public static void c(d_2 profile) {
         a();
         try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir(), Long.toString(profile.getId()))))) {
            out.writeObject(profile);
         } catch (IOException e) {
            throw new IllegalStateException("Profile " + profile.getId() + " not saved", e);
         }
      }
   }
}
