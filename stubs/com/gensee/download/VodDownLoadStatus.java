/* Stand-in for the Gensee VOD SDK (served by no registry): the states of a download, each with its own code. */
package com.gensee.download;

public enum VodDownLoadStatus {
    START(1), BEGIN(2), WAIT(3), DENY(4), FINISH(5), STOP(6), FAILED(7);

    private final int status;

    VodDownLoadStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
