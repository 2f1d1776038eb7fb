/*
 * On the UI thread, reports a failed campaign detail request to the sender with a null response.
 */
package com.raltelin.oplus;

class CampaignDetailFailureHandler implements Runnable {

    final CampaignDetailTask task;

    CampaignDetailFailureHandler(CampaignDetailTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.sender.broadcastCampaignDetails(null, task.activity);
    }
}
