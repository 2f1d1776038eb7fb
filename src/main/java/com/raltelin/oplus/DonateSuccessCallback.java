/*
 * Hands the donation reply, with the task's unchanged status and list position, to the sender's
 * handler on the UI thread.
 */
package com.raltelin.oplus;

class DonateSuccessCallback implements Runnable {
    private final DonateTask task;

    DonateSuccessCallback(DonateTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.sender.handleDonationResponse(task.response, task.activity, task.currentStatus, task.position);
    }
}
