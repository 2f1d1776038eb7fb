package com.raltelin.oplus;

/**
 * Notified when one item of a page changes in place.
 */
public interface ItemChangeListener {
    /**
     * Fired when an item is changed.
     * @param page The changed page.
     * @param index The list index of the changed item.
     */
    public void onItemChanged(Page page, int index);
}
