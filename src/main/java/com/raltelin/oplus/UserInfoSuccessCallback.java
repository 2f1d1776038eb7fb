/*
 * Passes the user-info body gathered by UserInfoTask2, with its activity, to the sender's handler.
 */
package com.raltelin.oplus;

class UserInfoSuccessCallback implements Runnable {
    private final UserInfoTask2 task;

    UserInfoSuccessCallback(UserInfoTask2 task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.sender.handleUserInfoResponse(task.response, task.activity);
    }
}
