// Stand-in for androidx.preference's abstract settings store, the type that store listeners receive.
package androidx.preference;

public abstract class a {
   public abstract String getString(String key, String defaultValue);

   public abstract void putString(String key, String value);
}
