/*
 * Calls the sender's broadcastRequestDetails with a null response, keeping only the DetailsTask's
 * activity.
 */
package com.raltelin.oplus;

class ResponseRelayWithoutBody implements Runnable {
    private final DetailsTask task;

    ResponseRelayWithoutBody(DetailsTask task){
        this.task = task;
    }

    @Override
    public void run() {
        task.sender.broadcastRequestDetails(null, task.activity);
    }
}
