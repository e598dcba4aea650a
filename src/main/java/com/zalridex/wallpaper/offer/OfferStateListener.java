package com.zalridex.wallpaper.offer;

/**
 * refresh locks every listener and unlocks each one once loading finishes.
 */
public interface OfferStateListener {
  /**
   * Lock state updates.
   * <br/><br/>
   * This should disable and initialize fields on the object to prepare for state updates.
   */
  void lock();

  /**
   * Unlock state and resume updates.
   * <br/><br/>
   * This should resume updates of the view fields and enable interaction.
   */
  void unlock();
}
