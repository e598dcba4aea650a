/*
 * Contract for preferences that expose a delegate and can request a redraw.
 */
package com.zalridex.wallpaper.offer;

public interface DelegatingPreference {
  void notifyStateChanged();
  PreferenceDelegate getDelegate();
}
