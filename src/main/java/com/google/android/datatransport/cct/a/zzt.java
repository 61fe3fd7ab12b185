/*
 * Declares an AutoValue value type with three long properties and an abstract builder; both static
 * factories start from a zzi.zza builder, preset its int to Integer.MIN_VALUE and load either a
 * String or a byte array, leaving the longs for the caller to set before zza() builds.
 */
package com.google.android.datatransport.cct.a;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class zzt {
   public static zza zza(String text) {
      zzi.zza builder = new zzi.zza();
      builder.zza(Integer.MIN_VALUE);
      builder.zza(text);
      return builder;
   }

   public static zza zza(byte[] bytes) {
      zzi.zza builder = new zzi.zza();
      builder.zza(Integer.MIN_VALUE);
      builder.zza(bytes);
      return builder;
   }

   public abstract long zza();

   public abstract long zzb();

   public abstract long zzc();

   @AutoValue.Builder
   public abstract static class zza {
      public abstract zza zza(int value);

      public abstract zza zza(long value);

      public abstract zza zza(zzy value);

      /**
       * The String and byte[] setters are package-private, so code outside this package can fill
       * them only through the two static factories.
       */
      abstract zza zza(String value);

      abstract zza zza(byte[] value);

      public abstract zzt zza();

      public abstract zza zzb(long value);

      public abstract zza zzc(long value);
   }
}
