/*
 * Reports a failed code request with a null response, passing along the phone number and
 * send-or-resend value from the task.
 */
package com.raltelin.oplus;

class PhoneVerificationFailureCallback implements Runnable {
    private final PhoneVerificationTask task;

    PhoneVerificationFailureCallback(PhoneVerificationTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.sender.handleVerificationResponse(null, task.activity, task.phoneNumber, task.sendOrResend);
    }
}
