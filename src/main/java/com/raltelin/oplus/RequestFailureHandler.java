package com.raltelin.oplus;

/**
 * Same fields as success but a null response, so the screen is told of the failed request.
 */
class RequestFailureHandler implements Runnable {
    final RequestTask task;

    RequestFailureHandler (RequestTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.sender.handleUpdateResponse(null, task.activity, task.source, task.name,
                task.hospital, task.fileNumber, task.bloodType, task.province,
                task.region, task.status, task.position);
    }

}
