/*
 * Delivers the activation-check response, with the task's activity, to the sender's handler once
 * the task posts this onto the UI thread.
 */
package com.raltelin.oplus;

class ActivationCheckResultCallback implements Runnable {
    private final ActivationCheckTask task;
    private final StringBuilder response;

    ActivationCheckResultCallback(ActivationCheckTask task, StringBuilder response){
        this.task = task;
        this.response = response;
    }

    @Override
    public void run() {
        task.sender.handleActivationResponse(this.response, task.activity);
    }
}
