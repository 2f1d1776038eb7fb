/*
 * Passes a DetailsTask's response and activity to the sender's broadcastRequestDetails.
 */
package com.raltelin.oplus;

class ResponseRelayWithBody implements Runnable {
    private final DetailsTask task;

    ResponseRelayWithBody(DetailsTask task){
        this.task = task;
    }

    @Override
    public void run() {
        task.sender.broadcastRequestDetails(task.response, task.activity);
    }
}
