/*
 * On the UI thread, reports a failed donation completion to the sender with a null response and
 * the task's position.
 */
package com.raltelin.oplus;

class DonationCompleteFailureHandler implements Runnable {

    final DonationCompleteTask task;

    DonationCompleteFailureHandler (DonationCompleteTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.sender.handleCompleteDonationResponse(null, task.activity, task.position);
    }
}
