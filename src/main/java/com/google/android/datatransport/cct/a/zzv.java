/*
 * Declares an AutoValue value type built through an abstract builder; zza() starts a zzk.zza
 * builder with its int preset to Integer.MIN_VALUE. The public zzb(int) and zzb(String) forward to
 * the package-private int and String setters, so callers outside the package can set those fields
 * as well.
 */
package com.google.android.datatransport.cct.a;

import com.google.auto.value.AutoValue;

import java.util.List;

@AutoValue
public abstract class zzv {
   public static zza zza() {
      zzk.zza builder = new zzk.zza();
      builder.zza(Integer.MIN_VALUE);
      return builder;
   }

   @AutoValue.Builder
   public abstract static class zza {
      public zza zzb(int value) {
         zza(value);
         return this;
      }

      public zza zzb(String value) {
         zza(value);
         return this;
      }

      abstract zza zza(int value);

      public abstract zza zza(long value);

      public abstract zza zza(zzaa value);

      public abstract zza zza(zzq value);

      abstract zza zza(String value);

      public abstract zza zza(List<zzt> value);

      public abstract zzv zza();

      public abstract zza zzb(long value);
   }
}
