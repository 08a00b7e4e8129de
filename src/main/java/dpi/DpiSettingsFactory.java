/*
 * Turns a dpi id or a UI dpi id, each from 0 to 4, into DpiSettings backed by a resource. Both
 * methods have the same shape: a switch picks the matching DpiResources field, then a new
 * ResourceDpiSettings is built from the context held in ContextHolder and that resource id.
 */
package dpi;

import geometry.ContextHolder;

import platform.DpiSettings;
import platform.ResourceDpiSettings;

import rs.lib.mp.pixi.DpiScales;

import yo.lib.gl.DpiResources;

public final class DpiSettingsFactory {
   public static final DpiSettingsFactory INSTANCE = new DpiSettingsFactory();

   public final DpiSettings getDpiSettings(int dpiId) {
      int resourceId;
      switch (dpiId) {
         case 0:
            resourceId = DpiResources.dpi0;
            break;
         case 1:
            resourceId = DpiResources.dpi1;
            break;
         case 2:
            resourceId = DpiResources.dpi2;
            break;
         case 3:
            resourceId = DpiResources.dpi3;
            break;
         case 4:
            resourceId = DpiResources.dpi4;
            break;
         default:
            // Ids outside 0..4 fail at once; the message adds the scale DpiScales reports for that
            // id.
            throw new IllegalStateException("Unexpected dpiId=" + dpiId + ", dpiScale=" + DpiScales.INSTANCE.getScale(dpiId));
      }

      // A new settings object is built on each call; nothing is cached.
      return new ResourceDpiSettings(ContextHolder.INSTANCE.getContext(), resourceId);
   }

   public final DpiSettings getUiDpiSettings(int uiDpiId) {
      int resourceId;
      switch (uiDpiId) {
         case 0:
            resourceId = DpiResources.uiDpi0;
            break;
         case 1:
            resourceId = DpiResources.uiDpi1;
            break;
         case 2:
            resourceId = DpiResources.uiDpi2;
            break;
         case 3:
            resourceId = DpiResources.uiDpi3;
            break;
         case 4:
            resourceId = DpiResources.uiDpi4;
            break;
         default:
            // Same range rule as getDpiSettings, applied to UI dpi ids.
            throw new IllegalStateException("Unexpected uiDpiId=" + uiDpiId + ", dpiScale=" + DpiScales.INSTANCE.getScale(uiDpiId));
      }

      return new ResourceDpiSettings(ContextHolder.INSTANCE.getContext(), resourceId);
   }

   private DpiSettingsFactory() {
   }
}
