/*
 * Runs recorded-session downloads in the background through a VodDownLoader and keeps the database
 * and the screens in step with it. On creation it restarts queued or interrupted downloads and
 * registers a receiver whose add, delete, begin and stop actions drive the downloader. The
 * downloader's callbacks write each new status, and on finish the output path, into the LiveVod
 * row for that download id. Receiver branches and callbacks end in notifyData, which snapshots the
 * downloader's whole list and broadcasts it, so listeners get the full list rather than a single
 * change.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener {
    private static final String TAG = "DownloadService";
    private static final int DURTIME = 2000;
    /**
     * Static and incremented on each list broadcast, so every broadcast carries a new sequence
     * number in its "index" extra.
     */
    private static int index = 0;
    private VodDownLoader mVodDownLoader;
    private String currentVodId;

    private LiveReceiver receiver;
    private IntentFilter filter;

    private DatabaseUtil baseUtil;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 录制件下载实例初始化
        baseUtil = new DatabaseUtil(this);
        ChatResource.initChatResource(this);
        // 设置录制件下载监听
        mVodDownLoader = VodDownLoader.instance(this, this, null);
        // 设置自动下载
        mVodDownLoader.setAutoDownloadNext(true);
        // 恢复未完成的下载
        List<VodDownLoadEntity> vodDownLoadList = mVodDownLoader.getDownloadList();
        // Entries in START, BEGIN, WAIT or DENY status are handed back to the downloader; entries
        // in any other status are left untouched.
        for (int i = 0; i < vodDownLoadList.size(); i++) {
            if (vodDownLoadList.get(i).getnStatus() == VodDownLoadStatus.START.getStatus() ||
                    vodDownLoadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN.getStatus() ||
                    vodDownLoadList.get(i).getnStatus() == VodDownLoadStatus.WAIT.getStatus() ||
                    vodDownLoadList.get(i).getnStatus() == VodDownLoadStatus.DENY.getStatus()) {
                mVodDownLoader.download(vodDownLoadList.get(i).getDownLoadId());
            }

        }
        receiver = new LiveReceiver();
        filter = new IntentFilter();
        filter.addAction("com.solvito.zyyaoshi.tiku.live.vod.add");
        filter.addAction("com.solvito.zyyaoshi.tiku.live.vod.delete");
        filter.addAction("com.solvito.zyyaoshi.tiku.live.vod.begin");
        filter.addAction("com.solvito.zyyaoshi.tiku.live.vod.stop");
        filter.addAction("com.solvito.zyyaoshi.tiku.live.vod.notifylist.service");
        // From API 33 the receiver is registered as not exported, so only this app's broadcasts
        // reach it; older versions instead require senders to hold the custom permission.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter, "com.solvito.custom.permission", null);
        }

    }

    /**
     * GS录制件列表广播接收
     *
     */
    protected class LiveReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
            String action = intent.getAction();
            Log.v("LiveLoad", "action: " + action);
            // Add and begin read a single "vodId", delete reads the "vodlist" string list; add
            // goes through download() and does not call notifyData itself, while every other
            // branch rebroadcasts the list.
            if ("com.solvito.zyyaoshi.tiku.live.vod.add".equals(action)) {
                String vodId = intent.getStringExtra("vodId");
                download(vodId);
            } else if ("com.solvito.zyyaoshi.tiku.live.vod.delete".equals(action)) {
                mVodDownLoader.delete(intent.getStringArrayListExtra("vodlist"));
                notifyData(1);

            } else if ("com.solvito.zyyaoshi.tiku.live.vod.begin".equals(action)) {
                mVodDownLoader.download(intent.getStringExtra("vodId"));
                notifyData(2);

            } else if ("com.solvito.zyyaoshi.tiku.live.vod.stop".equals(action)) {
                mVodDownLoader.stop(intent.getStringExtra("vodId"));
                notifyData(3);

            } else if ("com.solvito.zyyaoshi.tiku.live.vod.notifylist.service".equals(action)) {
                notifyData(4);

            }

        }

    }

    @Override
    public void onDLFinish(String downLoadId, String outPath) {
        // Status is stored as a string form of the downloader's status code, so a finish writes
        // FINISH's code together with the output path.
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        vodBean.status = "" + VodDownLoadStatus.FINISH.getStatus();
        vodBean.localPath = outPath;
        baseUtil.UpdateVodId(vodBean, downLoadId);
        notifyData(5);
        Log.v("LiveLoad", "vodBean.status -- " + vodBean.status + ", localPath= " + outPath);

    }

    @Override
    public void onDLPosition(String downLoadId, int percent) {
        notifyData(6);
    }

    @Override
    public void onDLPrepare(String downLoadId) {
        GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
        currentVodId = downLoadId;
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        // Prepare writes the literal status "100" rather than a VodDownLoadStatus code.
        vodBean.status = "100";
        baseUtil.UpdateVodId(vodBean, downLoadId);
        notifyData(7);
    }

    @Override
    public void onDLStart(String downLoadId) {
        GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        vodBean.status = "" + VodDownLoadStatus.START.getStatus();
        baseUtil.UpdateVodId(vodBean, downLoadId);
        notifyData(8);
    }

    @Override
    public void onDLStop(String downLoadId) {
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        // An empty stored status skips both the update and the broadcast, so a stop on such a row
        // leaves it unchanged and sends nothing.
        if (!"".equals(vodBean.status)) {
            vodBean.status = "" + VodDownLoadStatus.STOP.getStatus();
            baseUtil.UpdateVodId(vodBean, downLoadId);
            notifyData(9);
        }
    }

    @Override
    public void onDLError(String downLoadId, int iError) {
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        vodBean.status = "" + VodDownLoadStatus.FAILED.getStatus();
        baseUtil.UpdateVodId(vodBean, downLoadId);
        notifyData(10);
    }

    @Override
    public void onDestroy() {
        // The receiver goes first because its branches call mVodDownLoader, which is released and
        // nulled right after.
        unregisterReceiver(receiver);
        mVodDownLoader.release();
        mVodDownLoader = null;
        super.onDestroy();
    }

    /**
     * 录制件下载
     */
    private void download(String vodId) {
        // Set again on each add so the downloader moves on to the next queued item by itself.
        mVodDownLoader.setAutoDownloadNext(true);

        // Locked on the service so adds enqueue one at a time; the returned code picks a toast,
        // and codes without a case show nothing.
        synchronized (LiveDownloadService.this) {
            int downLoadErrCode = mVodDownLoader.download(vodId);

            switch (downLoadErrCode) {
                case 1:
                    Toast.makeText(this, "录制件已在下载队列中",
                            DURTIME).show();
                    break;
                case 3:
                    Toast.makeText(this, "SD卡异常",
                            DURTIME).show();
                    break;
                case 4:
                    Toast.makeText(this, "目标不存在",
                            DURTIME).show();
                    break;
                case 5:
                    Toast.makeText(this, "传入参数为空",
                            DURTIME).show();
                    break;
                case 6:
                    Toast.makeText(this, "下载地址为空",
                            DURTIME).show();
                    break;
            }
        }
    }

    // 广播当前下载列表的状态
    private void notifyData(int flag) {
        // The flag only changes logging: 5 dumps the list size and nicknames, but every broadcast
        // sends flag 0 to receivers.
        List<VodDownLoadEntity> vodlist = mVodDownLoader.getDownloadList();
        List<VodDownEntity> entitylist = new ArrayList<VodDownEntity>();
        if (flag == 5) {
            Log.v("LiveLoad", "downloadList : " + vodlist.size());
            for (int i = 0; i < vodlist.size(); i++) {
                Log.e("LiveLoadDownload", "downloadList : " + vodlist.get(i).getNickName());
            }
        }

        // Copies five fields of each downloader entry into a VodDownEntity; the ArrayList is cast
        // to Serializable so it can travel as an intent extra.
        for (int i = 0; i < vodlist.size(); i++) {
            VodDownEntity entity = new VodDownEntity();
            Log.e("LiveLoadDownload", "downloadList : " + vodlist.get(i).getNickName());
            entity.getnStatus = vodlist.get(i).getnStatus();
            entity.getVodSubject = vodlist.get(i).getVodSubject();
            entity.getnPercent = vodlist.get(i).getnPercent();
            entity.getDownloadId = vodlist.get(i).getDownLoadId();
            entity.getnLength = vodlist.get(i).getnLength();
            entitylist.add(entity);
        }
        Intent intent = new Intent("com.solvito.zyyaoshi.tiku.live.vod.notifyWTKlist");
        intent.putExtra("vodentity", (Serializable) entitylist);
        intent.putExtra("flag", 0);
        intent.putExtra("index", index++);
        sendBroadcast(intent);
    }
}
