/*
 * On the UI thread, passes the donation completion reply and the task's position back to the
 * sender.
 */
package com.raltelin.oplus;

class DonationCompleteSuccessHandler implements Runnable {

    final DonationCompleteTask task;

    DonationCompleteSuccessHandler (DonationCompleteTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.sender.handleCompleteDonationResponse(task.response, task.activity, task.position);
    }
}
