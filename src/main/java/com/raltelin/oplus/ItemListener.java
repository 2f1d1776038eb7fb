package com.raltelin.oplus;

/**
 * Notified when a page starts scrolling and when its scrolling settles.
 */
public interface ItemListener {
    /**
     * Fired when scrolling starts.
     * @param page The scrolled page.
     */
    public void onScrollingStarted(Page page);

    /**
     * Fired when scrolling has settled.
     * @param page The scrolled page.
     */
    public void onScrollingFinished(Page page);
}
