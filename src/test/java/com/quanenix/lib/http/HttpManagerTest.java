/*
 * Drives HttpManager and an HttpBiz subclass against an HttpServer on the loopback address. The
 * server records each request's method, path, query, content type, headers and body in seen, and
 * its arrival time in hitTimes. It answers with reply, with a 20000-byte file under /files, with
 * 404 for /missing and 201 for /created, and after a 1.5 s delay for /slow. Results reach the
 * recorders through the main looper, so each test waits with Recorder.await, which idles the
 * looper until enough calls have arrived. Launch.usePortal also routes https traffic to this
 * server, and the Biz requests to /xml/test.ashx are recorded here too.
 */
package com.quanenix.lib.http;

import android.app.Dialog;

import com.google.gson.reflect.TypeToken;
import com.quanenix.lib.activity.BaseActivity;
import com.quanenix.lib.http.constants.HttpRemind;
import com.quanenix.lib.http.listener.OnHttpBaseListener;
import com.quanenix.lib.http.listener.OnHttpDownloadFileListener;
import com.quanenix.lib.http.listener.OnHttpListener;
import com.quanenix.lib.http.listener.OnHttpParseListener;
import com.quanenix.lib.http.model.FormBody;
import com.quanenix.lib.http.model.Response;
import com.quanenix.lib.http.parse.ParseType;
import com.sun.net.httpserver.HttpServer;
import com.velnoro.ysgq.Launch;
import com.velnoro.ysgq.biz.HttpBiz;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** HttpManager and HttpBiz against a small server of the test's own on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Size of the /files body. Loaded.onProgressUpdate asserts that every reported length equals
     * it.
     */
    private static final int FILE_SIZE = 20000;
    private final byte[] file = new byte[FILE_SIZE];
    /**
     * Appended to from server threads, so adds synchronize on the list. The timeout test counts
     * the hits and checks their spacing.
     */
    private final List<Long> hitTimes = new ArrayList<>();
    private HttpServer server;
    private String base;
    /**
     * volatile because the test thread writes reply and server threads read it; seen is written by
     * server threads and read by the test thread.
     */
    private volatile String reply = "hello";
    private volatile String seen;

    /**
     * Every response handed to parseResponse gets responseCode 200 and is otherwise passed on
     * unchanged.
     */
    private final HttpManager manager = new HttpManager() {
        @Override
        public Response parseResponse(Response response) {
            response.responseCode = 200;
            return response;
        }
    };

    @Before
    public void setUp() throws Exception {
        Arrays.fill(file, (byte) 7);
        // Port 0 lets the system choose a free port, read back below for base and usePortal.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets a sleeping /slow request run alongside the retries that follow it,
        // which the timeout test depends on.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getRawPath();
            synchronized (hitTimes) {
                hitTimes.add(System.currentTimeMillis());
            }
            // seen joins four parts with " | ": method with raw path and query, the Content-Type
            // header or null, all headers sorted by name, and the body as UTF-8. Header names are
            // normalized, so X-Token appears as X-token.
            seen = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
                    + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery())
                    + " | " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " | " + new TreeMap<>(exchange.getRequestHeaders()).toString()
                    + " | " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // /files paths get the array of 7s, /missing gets "gone", and every other path gets
            // the current reply.
            byte[] body = path.startsWith("/files") ? file : (path.equals("/missing") ? "gone" : reply).getBytes(StandardCharsets.UTF_8);
            if (path.equals("/slow")) {
                try {
                    // Delays the answer by 1.5 s, well beyond the 200 ms timeout the retry test
                    // sets.
                    Thread.sleep(1500);
                } catch (InterruptedException ignored) {
                }
            }
            // The status depends on the path: 404 for /missing, 201 for /created, 200 otherwise.
            // The body length is sent as a fixed content length.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : path.equals("/created") ? 201 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Launch.usePortal(server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void getFillsTheUriTemplateAndHandsTheBodyThroughParseResponse() throws Exception {
        Heard heard = new Heard();
        manager.setListener(heard);
        // Two variables are filled in order: "a b" becomes a%20b and 5 becomes 5, giving GET
        // /items/a%20b?q=5. A GET sends no Content-Type, so seen shows null.
        manager.request(base + "/items/{name}?q={q}", "a b", 5);
        heard.await(1);
        assertTrue(seen, seen.startsWith("GET /items/a%20b?q=5 | null"));
        // toString is the ArrayList's, so a single "hello" response reads [hello].
        assertEquals("[hello]", heard.toString());
    }

    @Test
    public void bodiesAreWrittenWithTheirContentTypeAndTheConfiguredHeaders() throws Exception {
        Heard heard = new Heard();
        manager.setListener(heard);
        // A header set on the config goes with every later request from this manager.
        manager.getHttpConnectionConfig().addHeader("X-Token", "Bearer abc");

        // A JSONObject body is sent as application/json in its toString form.
        manager.request("POST", base + "/p", new JSONObject().put("a", 1));
        heard.await(1);
        assertTrue(seen, seen.startsWith("POST /p | application/json | "));
        assertTrue(seen, seen.contains("X-token=[Bearer abc]") && seen.endsWith(" | {\"a\":1}"));

        Map<String, String> map = new TreeMap<>();
        map.put("a", "1");
        map.put("b", "2 & 3=ü");
        manager.request("PUT", base + "/p", map);
        heard.await(2);
        // A map body is form-encoded as name=value pairs joined by &, with spaces as %20: "2 &
        // 3=ü" becomes 2%20%26%203%3D%C3%BC, the ü as its two UTF-8 bytes. The TreeMap puts a
        // before b.
        assertTrue(seen, seen.startsWith("PUT /p | application/x-www-form-urlencoded | ") && seen.endsWith(" | a=1&b=2%20%26%203%3D%C3%BC"));

        File part = folder.newFile("photo.jpg");
        Files.write(part.toPath(), "JPEG".getBytes(StandardCharsets.UTF_8));
        FormBody form = new FormBody();
        form.addPart("name", "张 三");
        form.addPart("photo", part);
        manager.request("POST", base + "/p", form);
        heard.await(3);
        assertTrue(seen, seen.startsWith("POST /p | multipart/form-data;boundary=" + FormBody.BOUNDARY + " | "));
        // Each part opens with the boundary line. The text part is URL-encoded with + for the
        // space, unlike the map body. The file part carries its file name and an octet-stream
        // type, and a closing boundary ends the body.
        assertTrue(seen, seen.endsWith(" | ----BOUNDARY--\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\n"
                + "%E5%BC%A0+%E4%B8%89\r\n----BOUNDARY--\r\nContent-Disposition: form-data;name=\"photo\";filename=\"photo.jpg\"\r\n"
                + "Content-Type:application/octet-stream\r\n\r\nJPEG\r\n----BOUNDARY----\r\n"));

        FormBody textOnly = new FormBody();
        textOnly.addPart("name", "n");
        // A form with only text parts is still sent as multipart.
        manager.request("POST", base + "/p", textOnly);
        heard.await(4);
        assertTrue(seen, seen.startsWith("POST /p | multipart/form-data;boundary=" + FormBody.BOUNDARY + " | "));
    }

    @Test
    public void parseListenersGetAnObjectAListOrTheRawTextWithTheirRequestCode() throws Exception {
        Parsed parsed = new Parsed();
        manager.setListener(parsed);
        reply = "[{\"name\":\"n\",\"count\":2}]";
        // A TypeToken for List<Item> makes the response parse into a list. The anonymous subclass
        // is what preserves the generic type.
        manager.setParseListCls(ParseType.JSON, new TypeToken<List<Item>>() {
        });
        manager.request(base + "/p");
        parsed.await(1);
        assertEquals(2, ((List<Item>) parsed.get(0)).get(0).count);

        reply = "{\"name\":\"n\",\"count\":3}";
        manager.setParseCls(ParseType.JSON, Item.class);
        // The request code reaches only the next response: the third request below reports
        // REQUEST_CODE_DEFAULT again.
        manager.addRequestCode(7);
        manager.request(base + "/p");
        parsed.await(2);
        assertEquals("n", ((Item) parsed.get(1)).name);
        assertEquals(7, parsed.requestCode);

        // Parsing into String.class gives back the raw reply text unchanged.
        manager.setParseCls(ParseType.JSON, String.class);
        manager.request(base + "/p");
        parsed.await(3);
        assertEquals(reply, parsed.get(2));
        assertEquals(Response.REQUEST_CODE_DEFAULT, parsed.requestCode);
    }

    @Test
    public void failuresTellTheStatusTheNetworkOrTheParse() throws Exception {
        Parsed parsed = new Parsed();
        reply = "not json";
        new Biz(parsed).post(null);
        parsed.await(1);
        reply = "{\"status\":100,\"result\":[1,2]}";
        new Biz(parsed).post(null);
        parsed.await(2);
        manager.setListener(parsed);
        reply = "<<not json>>";
        manager.setParseCls(ParseType.JSON, Item.class);
        manager.request(base + "/p");
        parsed.await(3);
        // In order: non-JSON through Biz gives ERROR_PARSE; status 100 with an array where an Item
        // is expected gives ERROR_OTHER; non-JSON through the manager with a parse class also
        // gives ERROR_OTHER.
        assertEquals("[failure " + HttpRemind.ERROR_PARSE + ", failure " + HttpRemind.ERROR_OTHER + ", failure " + HttpRemind.ERROR_OTHER + "]", parsed.toString());

        Heard heard = new Heard();
        manager.setListener(heard);
        manager.request(base + "/missing");
        heard.await(1);
        reply = "made";
        manager.request(base + "/created");
        heard.await(2);
        manager.request("http://nohost.invalid/p");
        heard.await(3);
        // Any status other than 200, even 201, fails with the reason phrase and the body. A host
        // that can't be reached fails with ERROR_FAIL_CONNECTION.
        assertEquals("[failure Not Found: gone, failure Created: made, failure " + HttpRemind.ERROR_FAIL_CONNECTION + "]", heard.toString());
    }

    @Test
    public void downloadsNameTheFileFromTheUrlAndReportProgressToTheLength() throws Exception {
        Loaded loaded = new Loaded();
        manager.setListener(loaded);
        String dir = folder.getRoot() + "/apk";
        // The file name comes from the f query parameter (app.apk here), and the missing apk
        // directory is created.
        manager.downloadFile(base + "/files/get?f=app.apk", dir);
        loaded.await(1);
        assertEquals(new File(dir, "app.apk"), loaded.get(0));
        assertArrayEquals(file, Files.readAllBytes(new File(dir, "app.apk").toPath()));
        // The last progress call reports all 20000 bytes, and there are at least two calls, so
        // progress arrives in chunks.
        assertEquals(Long.valueOf(file.length), loaded.progress.get(loaded.progress.size() - 1));
        assertTrue(loaded.progress.size() > 1);

        manager.downloadFile(base + "/files/b.apk", dir);
        // Without a query, the last path segment names the file (b.apk). A third argument
        // overrides it, so named.bin is used rather than c.
        manager.downloadFile(base + "/files/c", dir, "named.bin");
        loaded.await(3);
        assertTrue(new File(dir, "b.apk").isFile() && new File(dir, "named.bin").isFile());

        // The directory would sit under an existing regular file and can't be created, so the
        // download fails with index 99992 and a null message.
        manager.downloadFile(base + "/files/d.apk", folder.newFile("plain") + "/sub");
        loaded.await(4);
        assertEquals("failure 99992 null", loaded.get(3));
    }

    @Test
    public void timeoutsAreRetriedThenTheListenerHearsOnce() throws Exception {
        Heard heard = new Heard();
        manager.setListener(heard);
        // A 200 ms timeout against the 1.5 s /slow reply makes every attempt time out.
        manager.getHttpConnectionConfig().setConnectionTime(200);
        // Two retries make three hits in all, and the listener hears only once, after the last.
        manager.setRequstConnection(2);
        manager.request(base + "/slow");
        heard.await(1);
        // Idles 300 ms more to show that no late attempt or second callback arrives.
        Launch.idleUntil(() -> false, 300);
        assertEquals(3, hitTimes.size());
        assertEquals("[failure " + HttpRemind.ERROR_FAIL_CONNECTION + "]", heard.toString());

        hitTimes.clear();
        // The second argument adds a wait before the retry, so the two hits end up more than the
        // wait alone apart.
        manager.setRequstConnection(1, 600);
        manager.request(base + "/slow");
        heard.await(2);
        assertEquals(2, hitTimes.size());
        assertTrue(hitTimes.get(1) - hitTimes.get(0) >= 400 + 600);

        // On a fast path a retry setting adds no extra calls: three results in all, the third
        // being hello.
        manager.setRequstConnection(1);
        manager.request(base + "/p");
        heard.await(3);
        Launch.idleUntil(() -> false, 300);
        assertEquals("hello", heard.get(2));
        assertEquals(3, heard.size());
    }

    @Test
    public void httpBizPostsJsonUploadsAndDownloadsThenDismissesTheLoadingProgress() throws Exception {
        // setLoadingActivity names BaseActivity, so the loading dialog checked below belongs to
        // this live activity.
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Parsed parsed = new Parsed();
        Biz biz = new Biz(parsed);
        biz.setLoadingActivity(BaseActivity.class);

        reply = "{\"status\":100,\"result\":{\"name\":\"n\",\"count\":1}}";
        biz.post(new JSONObject().put("k", "v"));
        // The dialog is already showing when post returns, before any idling, and it is gone once
        // the result arrives.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        parsed.await(1);
        // With status 100, the result object becomes the Item that is delivered.
        assertEquals(1, ((Item) parsed.get(0)).count);
        assertFalse(loading.isShowing());
        assertTrue(seen, seen.startsWith("POST /xml/test.ashx | application/json | "));
        // HttpBiz adds Accept and Version headers to its requests.
        assertTrue(seen, seen.contains("Accept=[application/json]") && seen.contains("Version=[1]") && seen.endsWith(" | {\"k\":\"v\"}"));

        reply = "{\"status\":101,\"error\":\"denied\"}";
        FormBody form = new FormBody();
        form.addPart("photo", folder.newFile("a.jpg"));
        biz = new Biz(parsed);
        biz.setLoadingActivity(BaseActivity.class);
        biz.upload(form);
        assertTrue(loading.isShowing());
        parsed.await(2);
        // With status 101, the error text reaches onFailure with index 99991.
        assertEquals("failure 99991 denied", parsed.get(1));
        assertTrue(seen, seen.startsWith("POST /xml/test.ashx | multipart/form-data;boundary="));
        assertFalse(loading.isShowing());

        Loaded loaded = new Loaded();
        biz.setDownLoadFileListener(loaded);
        biz.doLoadFile(base + "/files/x.apk", folder.getRoot().getPath());
        assertTrue(loading.isShowing());
        loaded.await(1);
        assertEquals(new File(folder.getRoot(), "x.apk"), loaded.get(0));
        assertFalse(loaded.progress.isEmpty());
        assertFalse(loading.isShowing());
        // None of the dismissals finished the activity.
        assertFalse(activity.isFinishing());
    }

    public static class Item {
        /**
         * Gson fills these fields by name from the JSON keys name and count.
         */
        String name;
        int count;
    }

    /** An app biz class, as VersionBiz is. */
    static class Biz extends HttpBiz {
        Biz(OnHttpParseListener listener) {
            setListener(listener);
        }

        void post(JSONObject params) {
            // A relative path; seen shows it arriving at this server as POST /xml/test.ashx.
            doPost("/xml/test.ashx", params, Item.class);
        }

        void upload(FormBody body) {
            doUpload("/xml/test.ashx", body, Item.class);
        }
    }

    /** What a listener heard, in order: results, and failures as "failure [code] text". */
    abstract static class Recorder extends ArrayList<Object> implements OnHttpBaseListener {
        int requestCode;

        /**
         * Waits up to 10 s of real time, idling the main looper so posted callbacks land, and
         * fails with what was heard so far.
         */
        void await(int count) throws InterruptedException {
            assertTrue("heard " + this, Launch.idleUntil(() -> size() >= count, 10000));
        }

        @Override
        public void onFailure(String error, int index, int requestCode) {
            // Index 0 leaves the number out, so ordinary failures read "failure <error>".
            add(index == 0 ? "failure " + error : "failure " + index + " " + error);
        }
    }

    static class Heard extends Recorder implements OnHttpListener {
        @Override
        public void onResponse(String data, int index, int requestCode) {
            add(data);
        }
    }

    static class Parsed extends Recorder implements OnHttpParseListener {
        @Override
        public void onResponse(Object data, int index, int requestCode) {
            // Only the latest response's request code is kept.
            this.requestCode = requestCode;
            add(data);
        }
    }

    static class Loaded extends Recorder implements OnHttpDownloadFileListener {
        final List<Long> progress = new ArrayList<>();

        @Override
        public void onProgressUpdate(long completed, long length) {
            // Every progress call must report the full 20000-byte length of a /files body.
            assertEquals(FILE_SIZE, length);
            progress.add(completed);
        }

        @Override
        public void onResponse(File data, int index, int requestCode) {
            add(data);
        }
    }
}
