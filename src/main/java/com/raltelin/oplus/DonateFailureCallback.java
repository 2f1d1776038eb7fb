/*
 * Reports a failed donation update with a null response, passing back the task's status and list
 * position.
 */
package com.raltelin.oplus;

class DonateFailureCallback implements Runnable {
    private final DonateTask task;

    DonateFailureCallback(DonateTask task){
        this.task = task;
    }

    @Override
    public void run() {
        task.sender.handleDonationResponse(null, task.activity, task.currentStatus, task.position);
    }
}
