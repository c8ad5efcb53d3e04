/*
 * Body of one download thread: it clears paused, runs download with the stored url and path,
 * clears loading, and then publishes the result.
 */
package com.lannevik;

final class LoadTaskRunnable implements Runnable {

    private ContentLoader owner;

    LoadTaskRunnable(ContentLoader owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.paused = false;
        this.owner.loading = true;
        String result = this.owner.download(this.owner.url, this.owner.localPath);
        this.owner.loading = false;
        this.owner.publishResult(result);
    }
}
