/*
 * On the UI thread, hands the sender the response text that the finished campaign detail task
 * gathered.
 */
package com.raltelin.oplus;

class CampaignDetailSuccessHandler implements Runnable {

    final CampaignDetailTask task;

    CampaignDetailSuccessHandler(CampaignDetailTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.sender.broadcastCampaignDetails(task.response, task.activity);

    }
}
