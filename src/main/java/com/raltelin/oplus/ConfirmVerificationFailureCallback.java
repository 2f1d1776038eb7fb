/*
 * Reports a failed code confirmation by calling the sender's authorization handler with a null
 * response instead of the task's body.
 */
package com.raltelin.oplus;

class ConfirmVerificationFailureCallback implements Runnable {
    private final ConfirmVerificationTask task;

    ConfirmVerificationFailureCallback(ConfirmVerificationTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.sender.handleAuthorizationResponse(null, task.activity);
    }
}
