/*
 * Holds an activity, a wheel and a target position, and when run hands an animated move of that
 * wheel to the UI thread.
 */
package com.raltelin.oplus;

class DelayedSelect implements Runnable {
    final PickerViewActivity activity;
    final Page page;
    final int index;

    DelayedSelect(PickerViewActivity activity, Page page, int index) {
        this.activity = activity;
        this.page = page;
        this.index = index;
    }

    public void run() {
        activity.runOnUiThread(new SelectOnUiThread(this));
    }
}
