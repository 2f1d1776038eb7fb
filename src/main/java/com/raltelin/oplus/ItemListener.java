package com.raltelin.oplus;

/**
 * Notified when a page is added or removed.
 */
public interface ItemListener {
    /**
     * Fired when an item is added.
     * @param item The added item.
     */
    public void onItemAdded(Page item);

    /**
     * Fired when an item is removed.
     * @param item The removed item.
     */
    public void onItemRemoved(Page item);
}
