/* Stand-in for the Gensee VOD SDK (served by no registry): one entry of the download list. */
package com.gensee.download;

public class VodDownLoadEntity {
    final String downLoadId;
    int nStatus;
    int nPercent;
    long nLength;

    VodDownLoadEntity(String downLoadId, int nStatus, int nPercent, long nLength) {
        this.downLoadId = downLoadId;
        this.nStatus = nStatus;
        this.nPercent = nPercent;
        this.nLength = nLength;
    }

    public String getDownLoadId() {
        return downLoadId;
    }

    // There is no lesson catalogue here: subject and nick name come from the id.
    public String getVodSubject() {
        return downLoadId;
    }

    public String getNickName() {
        return downLoadId;
    }

    public int getnStatus() {
        return nStatus;
    }

    public int getnPercent() {
        return nPercent;
    }

    public long getnLength() {
        return nLength;
    }
}
