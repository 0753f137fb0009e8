/*
 * Robolectric tests that drive LiveDownloadService only through broadcasts and check three
 * results: the status text it stores through DatabaseUtil, the notifyWTKlist broadcasts the app
 * sends, and the file named by the stored localPath. A local HttpServer serves each recording by
 * id, and a latch lets a test hold a download halfway. The loader copies on its own thread and
 * posts each step to the main looper, so every check goes through await, which idles that looper
 * while it polls.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
    /**
     * Prefix of every action sent or checked here; a test appends the verb, such as "add" or
     * "notifyWTKlist".
     */
    private static final String ACTION = "com.solvito.zyyaoshi.tiku.live.vod.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Id-to-body map the server reads; an id with no entry gets a 404.
     */
    private final Map<String, byte[]> sources = new HashMap<>();
    /**
     * 50000 bytes, so a held download receives exactly 25000 bytes before it waits.
     */
    private final byte[] lesson = new byte[50000];
    private HttpServer server;
    // While closed, the source sends half of a recording and then waits.
    private CountDownLatch gate = new CountDownLatch(0);

    @Before
    public void setUp() throws Exception {
        Arrays.fill(lesson, (byte) 7);
        sources.put("v1", lesson);
        // Port 0 lets the system pick a free port, read back when the source property is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The path minus its leading slash is the id, matching the loader's <source>/<id>
            // request.
            byte[] body = sources.get(exchange.getRequestURI().getPath().substring(1));
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The full length is declared up front, so the loader's nLength is 50000 and the
                // first half reads as 25000 * 100 / 50000 = 50 percent.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body, 0, body.length / 2);
                out.flush();
                try {
                    // The default latch has count 0, so this returns at once and the whole body
                    // goes out; startHeldDownload swaps in a latch of count 1.
                    gate.await();
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } catch (Exception e) {
                    // the download was dropped
                }
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Without this property the loader's download returns 6 and nothing is fetched.
        System.setProperty(VodDownLoader.SOURCE, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        // Opens the latch so no handler thread stays blocked when the server stops.
        gate.countDown();
        server.stop(0);
    }

    @Test
    public void startResumesUnfinishedEntriesOnly() throws Exception {
        // Each status name doubles as an id, written in the loader's stored format of id, code,
        // percent and length, so a new service finds one entry in every status.
        String list = "";
        for (VodDownLoadStatus s : VodDownLoadStatus.values()) {
            sources.put(s.name(), lesson);
            list += s.name() + "\t" + s.getStatus() + "\t0\t0\n";
        }
        app.getSharedPreferences("gensee_vod", 0).edit().putString("list", list).commit();
        Robolectric.buildService(LiveDownloadService.class).create();
        // Entries left in START, BEGIN, WAIT or DENY must be fetched again up to FINISH.
        for (String id : new String[]{"START", "BEGIN", "WAIT", "DENY"}) {
            await(() -> status(id).equals(code(VodDownLoadStatus.FINISH)));
        }
        // Entries already finished, stopped or failed get no row, so queryByVodId returns the
        // empty default.
        for (String id : new String[]{"FINISH", "STOP", "FAILED"}) {
            assertEquals("", status(id));
        }
    }

    @Test
    public void addDownloadsTheFileAndBroadcastsEachStep() throws Exception {
        startHeldDownload();
        // A second add of the running id shows the toast checked next; an empty id shows another
        // one.
        send("add", "v1");
        assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
        send("add", "");
        assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
        gate.countDown();
        await(() -> status("v1").equals(code(VodDownLoadStatus.FINISH)));
        assertArrayEquals(lesson, Files.readAllBytes(new File(new DatabaseUtil(app).queryByVodId("v1").localPath).toPath()));
        int last = -1;
        // Every list broadcast carries flag 0 and an index larger than the one before it.
        for (Intent intent : broadcasts()) {
            assertEquals(0, intent.getIntExtra("flag", -1));
            assertTrue(intent.getIntExtra("index", -1) > last);
            last = intent.getIntExtra("index", -1);
        }
        // The final list reports the finished entry with its id, the FINISH code, 100 percent and
        // all 50000 bytes.
        VodDownEntity entity = lastList().get(0);
        assertEquals("v1", entity.getDownloadId);
        assertEquals(VodDownLoadStatus.FINISH.getStatus(), entity.getnStatus);
        assertEquals(100, entity.getnPercent);
        assertEquals(lesson.length, entity.getnLength);
    }

    @Test
    public void stopThenBeginRunsTheDownloadAgainToTheEnd() throws Exception {
        startHeldDownload();
        send("stop", "v1");
        await(() -> status("v1").equals(code(VodDownLoadStatus.STOP)));
        assertEquals(VodDownLoadStatus.STOP.getStatus(), lastList().get(0).getnStatus);
        // The latch opens before begin so the new request is not held too; the stopped run's
        // thread then finds it no longer runs and drops its part file.
        gate.countDown();
        send("begin", "v1");
        await(() -> status("v1").equals(code(VodDownLoadStatus.FINISH)));
        assertArrayEquals(lesson, Files.readAllBytes(new File(new DatabaseUtil(app).queryByVodId("v1").localPath).toPath()));
    }

    @Test
    public void deleteAndListBroadcastTheListLeft() throws Exception {
        Robolectric.buildService(LiveDownloadService.class).create();
        send("add", "v1");
        await(() -> status("v1").equals(code(VodDownLoadStatus.FINISH)));
        File file = new File(new DatabaseUtil(app).queryByVodId("v1").localPath);
        Intent delete = new Intent(ACTION + "delete");
        // Delete takes a list of ids under "vodlist", not a single vodId.
        delete.putStringArrayListExtra("vodlist", new ArrayList<>(Arrays.asList("v1")));
        app.sendBroadcast(delete);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastList().isEmpty());
        assertFalse(file.exists());
        int sent = broadcasts().size();
        app.sendBroadcast(new Intent(ACTION + "notifylist.service"));
        shadowOf(Looper.getMainLooper()).idle();
        // A notifylist.service request answers with exactly one more list broadcast.
        assertEquals(sent + 1, broadcasts().size());
    }

    @Test
    public void aMissingSourceEndsFailed() throws Exception {
        Robolectric.buildService(LiveDownloadService.class).create();
        // The server has no body for this id and answers 404, so the connection throws and the
        // loader reports FAILED.
        send("add", "missing");
        await(() -> status("missing").equals(code(VodDownLoadStatus.FAILED)));
        assertEquals(VodDownLoadStatus.FAILED.getStatus(), lastList().get(0).getnStatus);
    }

    @Test
    public void destroyUnregistersAndReleasesTheLoader() throws Exception {
        ServiceController<LiveDownloadService> controller = startHeldDownload();
        controller.destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(ACTION + "add")));
        int sent = broadcasts().size();
        // Release left the loader with no running entry, so when the rest of the body arrives the
        // thread's next step is refused: no broadcast follows and the status stays START.
        gate.countDown();
        // Real time for the server and loader threads, which do not run on the looper.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sent, broadcasts().size());
        assertEquals(code(VodDownLoadStatus.START), status("v1"));
    }

    // v1 runs, with the source holding back its second half.
    private ServiceController<LiveDownloadService> startHeldDownload() throws InterruptedException {
        gate = new CountDownLatch(1);
        ServiceController<LiveDownloadService> controller = Robolectric.buildService(LiveDownloadService.class).create();
        send("add", "v1");
        await(() -> status("v1").equals(code(VodDownLoadStatus.START)));
        return controller;
    }

    private void send(String action, String vodId) {
        app.sendBroadcast(new Intent(ACTION + action).putExtra("vodId", vodId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String status(String id) {
        // A new helper on each call reads the current row; an id with no row reads as "".
        return new DatabaseUtil(app).queryByVodId(id).status;
    }

    private static String code(VodDownLoadStatus status) {
        // Statuses are compared as decimal text, so FINISH reads as "5".
        return "" + status.getStatus();
    }

    private List<Intent> broadcasts() {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((ACTION + "notifyWTKlist").equals(intent.getAction())) {
                list.add(intent);
            }
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private List<VodDownEntity> lastList() {
        List<Intent> list = broadcasts();
        // Throws an index error when no list has been broadcast yet.
        return (List<VodDownEntity>) list.get(list.size() - 1).getSerializableExtra("vodentity");
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds; each round idles the main looper so
        // posted listener calls can run.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checks once more so a timeout fails the test here.
        assertTrue(done.getAsBoolean());
    }
}
