/*
 * Carries a finished RequestFetcher onto the UI thread and passes its response, null on failure,
 * to showResults.
 */
package com.raltelin.oplus;

class UiResultPoster implements Runnable {
    final RequestFetcher owner;

    UiResultPoster(RequestFetcher fetcher) {
        this.owner = fetcher;
    }

    @Override
    public void run() {
        owner.activity.showResults(owner.response);
    }
}
