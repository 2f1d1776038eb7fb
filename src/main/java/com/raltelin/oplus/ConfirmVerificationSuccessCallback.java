/*
 * Passes the body the confirmation task collected, plus its activity, to the sender's
 * authorization handler on the UI thread.
 */
package com.raltelin.oplus;

class ConfirmVerificationSuccessCallback implements Runnable {
    private final ConfirmVerificationTask task;

    ConfirmVerificationSuccessCallback(ConfirmVerificationTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.sender.handleAuthorizationResponse(task.response, task.activity);
    }
}
