package com.raltelin.oplus;

/**
 * Notified when an item moves within a page's list.
 */
public interface ItemMoveListener {
    /**
     * Fired when an item is moved.
     * @param page The changed page.
     * @param fromIndex The moved item source index.
     * @param toIndex The moved item destination index.
     */
    public void onItemMoved(Page page, int fromIndex, int toIndex);
}
