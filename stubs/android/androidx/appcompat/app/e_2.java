// Stand-in for the AppCompat helper that the app calls as e_2: hands on to AppCompatDelegate.
package androidx.appcompat.app;

public final class e_2 {
   private e_2() {
   }

   public static void a(boolean enabled) {
      AppCompatDelegate.setCompatVectorFromResourcesEnabled(enabled);
   }
}
