package com.raltelin.oplus;

/**
 * Runs on the UI thread to re-deliver the verification response with the same phone and code.
 */
class RetryHandler implements Runnable {

    final PhoneVerificationTask task;

    RetryHandler(PhoneVerificationTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.sender.handleVerificationResponse(task.response, task.activity, task.phoneNumber, task.sendOrResend);
    }
}
