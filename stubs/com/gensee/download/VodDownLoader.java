/*
 * Stand-in for the Gensee VOD SDK's downloader (served by no registry). A recording is fetched from
 * <source>/<id>, where the source is the system property gensee.vod.source (a file: folder or an
 * http address on this machine), and copied in chunks on its own thread into the download folder.
 * One download runs at a time; each step reaches the listener on the main thread. The list is kept
 * in the app's private storage, so a loader made in a new process sees what was left unfinished.
 */
package com.gensee.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class VodDownLoader {
    public static final String SOURCE = "gensee.vod.source";

    public interface OnDownloadListener {
        void onDLPrepare(String downLoadId);

        void onDLStart(String downLoadId);

        void onDLPosition(String downLoadId, int percent);

        void onDLFinish(String downLoadId, String outPath);

        void onDLStop(String downLoadId);

        void onDLError(String downLoadId, int errorCode);
    }

    private final OnDownloadListener listener;
    private final File dir;
    private final SharedPreferences store;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<VodDownLoadEntity> list = new ArrayList<>();
    private final List<String> queue = new ArrayList<>();
    private VodDownLoadEntity running;
    private boolean autoDownloadNext;

    private VodDownLoader(Context context, OnDownloadListener listener, String dir) {
        this.listener = listener;
        this.dir = dir != null ? new File(dir) : new File(context.getFilesDir(), "vod");
        this.dir.mkdirs();
        store = context.getSharedPreferences("gensee_vod", Context.MODE_PRIVATE);
        for (String line : store.getString("list", "").split("\n")) {
            String[] f = line.split("\t");
            if (f.length == 4) {
                list.add(new VodDownLoadEntity(f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]), Long.parseLong(f[3])));
            }
        }
    }

    public static VodDownLoader instance(Context context, OnDownloadListener listener, String dir) {
        return new VodDownLoader(context, listener, dir);
    }

    public synchronized void setAutoDownloadNext(boolean autoDownloadNext) {
        this.autoDownloadNext = autoDownloadNext;
    }

    public synchronized List<VodDownLoadEntity> getDownloadList() {
        return new ArrayList<>(list);
    }

    /** 5: empty id; 1: already waiting or running here; 6: no source set; 0: queued. */
    public synchronized int download(String id) {
        if (id == null || id.isEmpty()) {
            return 5;
        }
        if (queue.contains(id) || running != null && running.downLoadId.equals(id)) {
            return 1;
        }
        if (System.getProperty(SOURCE) == null) {
            return 6;
        }
        // A fresh entry for each run, so that a stopped run's thread can tell it no longer runs.
        VodDownLoadEntity e = new VodDownLoadEntity(id, 0, 0, 0);
        VodDownLoadEntity old = find(id);
        if (old == null) {
            list.add(e);
        } else {
            list.set(list.indexOf(old), e);
        }
        queue.add(id);
        set(e, VodDownLoadStatus.WAIT, null);
        if (running == null) {
            next();
        }
        return 0;
    }

    public synchronized void stop(String id) {
        VodDownLoadEntity e = find(id);
        if (e != null && (queue.remove(id) || e == running)) {
            set(e, VodDownLoadStatus.STOP, () -> listener.onDLStop(id));
        }
    }

    public synchronized void delete(List<String> ids) {
        for (String id : ids) {
            VodDownLoadEntity e = find(id);
            if (e != null) {
                queue.remove(id);
                list.remove(e);
                new File(dir, id).delete();
                end(e);
            }
        }
        save();
    }

    /** Ends the work of this loader; what was left unfinished stays stored for the next one. */
    public synchronized void release() {
        running = null;
        queue.clear();
        main.removeCallbacksAndMessages(null);
    }

    private VodDownLoadEntity find(String id) {
        for (VodDownLoadEntity e : list) {
            if (e.downLoadId.equals(id)) {
                return e;
            }
        }
        return null;
    }

    private void next() {
        if (!queue.isEmpty()) {
            VodDownLoadEntity e = find(queue.remove(0));
            running = e;
            new Thread(() -> fetch(e)).start();
        }
    }

    private void end(VodDownLoadEntity e) {
        if (e == running) {
            running = null;
            if (autoDownloadNext) {
                next();
            }
        }
    }

    private void set(VodDownLoadEntity e, VodDownLoadStatus status, Runnable call) {
        e.nStatus = status.getStatus();
        save();
        if (call != null) {
            main.post(call);
        }
        if (status != VodDownLoadStatus.BEGIN && status != VodDownLoadStatus.START && status != VodDownLoadStatus.WAIT) {
            end(e);
        }
    }

    /** Moves a running download on; false once it was stopped, deleted or released. */
    private synchronized boolean step(VodDownLoadEntity e, VodDownLoadStatus status, Runnable call) {
        if (e != running) {
            return false;
        }
        set(e, status, call);
        return true;
    }

    private void save() {
        StringBuilder s = new StringBuilder();
        for (VodDownLoadEntity e : list) {
            s.append(e.downLoadId).append('\t').append(e.nStatus).append('\t').append(e.nPercent).append('\t').append(e.nLength).append('\n');
        }
        store.edit().putString("list", s.toString()).apply();
    }

    private void fetch(VodDownLoadEntity e) {
        String id = e.downLoadId;
        // Each run writes its own part file; only a run that still runs at the end moves it in place.
        File part = new File(dir, id + "." + e.hashCode() + ".part");
        if (!step(e, VodDownLoadStatus.BEGIN, () -> listener.onDLPrepare(id))) {
            return;
        }
        try {
            URLConnection connection = new URL(System.getProperty(SOURCE) + "/" + id).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream os = new FileOutputStream(part)) {
                e.nLength = connection.getContentLengthLong();
                if (!step(e, VodDownLoadStatus.START, () -> listener.onDLStart(id))) {
                    return;
                }
                byte[] buffer = new byte[8192];
                long done = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    os.write(buffer, 0, n);
                    done += n;
                    int percent = (int) (done * 100 / Math.max(e.nLength, done));
                    e.nPercent = percent;
                    if (!step(e, VodDownLoadStatus.START, () -> listener.onDLPosition(id, percent))) {
                        return;
                    }
                }
            }
            synchronized (this) {
                if (e == running) {
                    File out = new File(dir, id);
                    Files.move(part.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    step(e, VodDownLoadStatus.FINISH, () -> listener.onDLFinish(id, out.getPath()));
                }
            }
        } catch (IOException x) {
            step(e, VodDownLoadStatus.FAILED, () -> listener.onDLError(id, 4));
        } finally {
            part.delete();
        }
    }
}
