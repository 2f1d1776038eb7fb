/*
 * Moves the DelayedSelect's wheel to its stored index with animation.
 */
package com.raltelin.oplus;

class SelectOnUiThread implements Runnable {
    final DelayedSelect delayed;

    SelectOnUiThread(DelayedSelect delayed) {
        this.delayed = delayed;
    }

    public void run() {
        delayed.page.setCurrentItem(delayed.index, true);
    }
}
