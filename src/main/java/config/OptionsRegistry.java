package config;

import collections.MapUtils;

import java.util.Map;

public final class OptionsRegistry {
   public static final OptionsRegistry INSTANCE = new OptionsRegistry();
   /**
    * Shared mutable map common to the whole process; getDefaults hands out this same instance.
    */
   private static final Map defaults = MapUtils.createMap();
   /**
    * Raw resources with the locale data of each language other than English, by language. None
    * ships yet.
    */
   public static final Map localeResources = MapUtils.createMap();

   public final Map getDefaults() {
      return defaults;
   }

   private OptionsRegistry() {
   }
}
