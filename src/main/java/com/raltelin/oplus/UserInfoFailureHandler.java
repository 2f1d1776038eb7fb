package com.raltelin.oplus;

/**
 * Passes null for everything but needsRequest so the save step can detect the failure.
 */
class UserInfoFailureHandler implements Runnable {

    final UserInfoTask task;

    UserInfoFailureHandler (UserInfoTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.progressDialog.cancel();
        task.sender.saveUserInfo(null, null, null,null,null,null,null, task.needsRequest);
    }
}
