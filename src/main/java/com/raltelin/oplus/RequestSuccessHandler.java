/*
 * On the UI thread, passes the reply and every field the request task carried, including source
 * and position, to handleUpdateResponse.
 */
package com.raltelin.oplus;

class RequestSuccessHandler implements Runnable {

    final RequestTask task;

    RequestSuccessHandler(RequestTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.sender.handleUpdateResponse(task.response, task.activity, task.source, task.name,
                    task.hospital, task.fileNumber, task.bloodType, task.province,
                    task.region, task.status, task.position);
    }
}
