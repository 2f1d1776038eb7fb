/*
 * On the UI thread, closes the progress dialog and passes the reply and the submitted profile
 * fields to saveUserInfo.
 */
package com.raltelin.oplus;

class UserInfoSuccessHandler implements Runnable {

    final UserInfoTask task;

    UserInfoSuccessHandler(UserInfoTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.progressDialog.cancel();
        task.sender.saveUserInfo(task.response, task.activity, task.province, task.region,task.bloodType,task.name,task.birthdate, task.needsRequest);
    }
}
