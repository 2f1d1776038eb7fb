package com.raltelin.oplus;

/**
 * Runs on the UI thread to hand a successful verification reply, with the phone and the send or
 * resend word, to the sender.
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
