/*
 * Reports a failed user-info request by calling the sender's handler with a null response.
 */
package com.raltelin.oplus;

class UserInfoFailureCallback implements Runnable {
    private final UserInfoTask2 task;

    UserInfoFailureCallback(UserInfoTask2 task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.sender.handleUserInfoResponse(null, task.activity);
    }
}
