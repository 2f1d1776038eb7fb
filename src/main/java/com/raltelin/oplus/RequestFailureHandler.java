package com.raltelin.oplus;

/**
 * Same fields as success but a null response, keeping the attempt count for a retry decision.
 */
class RequestFailureHandler implements Runnable {
    final RequestTask task;

    RequestFailureHandler (RequestTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.outer.handleUpdateResponse(null, task.activity, task.requestId, task.name,
                task.hospital, task.fileNumber, task.bloodType, task.province,
                task.region, task.status, task.attempt);
    }

}
