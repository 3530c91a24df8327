/*
 * Starts the launcher activity under Robolectric, finds its view tree (a PlayerView beneath a
 * WebView in one FrameLayout), and drives it from both sides: commands through the "AndroidPlayer"
 * JavaScript interface, and requests and navigations handed to its WebViewClient. The activity's
 * replies to the page are observed through RecordingWebView, which logs every evaluated script,
 * and tests wait for that log or compare against it. A loopback HttpServer serves a generated WAV
 * and an echo endpoint, so playback and native fetches run over real HTTP. The paused main looper
 * runs posted work only when a helper idles it, so every command is followed by an explicit idle.
 */
package app.galbetia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/** Drives MainActivity as the launcher starts it and as the page reaches it: the AndroidPlayer bridge and the WebViewClient. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {
    /** Keeps every script the activity asks the WebView to run: what reaches the page. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it outlives each activity. launch clears it before every test, and the
         * helpers treat it as an ordered log whose last entry is the most recent script.
         */
        static final List<String> SCRIPTS = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Records the script first, then hands it to the base shadow so that shadow's own
            // handling still runs.
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * The page the activity must load at start and again on reload; tests also send it as the
     * Referer of subresource requests.
     */
    private static final String PAGE = "https://appassets.androidplatform.net/assets/www/index.html";

    private ActivityController<? extends MainActivity> controller;
    private MainActivity activity;
    private FrameLayout root;
    private PlayerView video;
    private WebView web;
    private MainActivity.Bridge bridge;
    private HttpServer server;
    /**
     * Filled by server threads and read on the test thread, hence the copy-on-write list; each
     * entry holds one hit on /media.wav in arrival order.
     */
    private final List<Headers> mediaRequests = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the test thread sets it while server threads are in the middle of
     * streaming.
     */
    private volatile boolean mediaMissing;

    @Before
    public void launch() throws Exception {
        // Cleared before the activity is built, so the log holds only this test's scripts,
        // including any sent during setup.
        RecordingWebView.SCRIPTS.clear();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Resolves the class from the package's launch intent instead of naming it, so the test
        // starts whatever the manifest marks as launcher; asSubclass throws unless that class is
        // MainActivity or a subclass. setup() carries it through create, start and resume.
        controller = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class), launch).setup();
        activity = controller.get();
        // The cast chain pins the layout: the root FrameLayout is the content view's first child,
        // with the player at index 0, drawn under the WebView at index 1. A change in that order
        // breaks these casts.
        root = (FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        video = (PlayerView) root.getChildAt(0);
        web = (WebView) root.getChildAt(1);
        // The object the activity registered under "AndroidPlayer", or null if it registered none;
        // the start test asserts it is present.
        bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("AndroidPlayer");
    }

    @After
    public void stopServer() {
        // Only tests that called serve have a server. stop(0) does not wait for open exchanges,
        // and the media handler tolerates the dropped connections.
        if (server != null) {
            server.stop(0);
        }
    }

    // --- helpers ---

    private void idle(long ms) {
        // Advances the looper clock by ms and runs every task due by then, so idle(0) runs only
        // work that is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void command(String name, String json) {
        // Called on the test thread, as the page would call it; the idle then runs whatever the
        // activity posted to the main thread, so assertions after command see its effects.
        bridge.command(name, json);
        idle(0);
    }

    private static String scripts() {
        return String.join("\n", RecordingWebView.SCRIPTS);
    }

    private void waitFor(String script) throws InterruptedException {
        // Polls up to 1000 rounds. Each advances looper time by 50 ms and sleeps 10 ms of real
        // time so server and player threads can progress, which bounds a wait at roughly 10 s real
        // time and 50 s looper time.
        for (int i = 0; i < 1000 && !scripts().contains(script); i++) {
            idle(50);
            Thread.sleep(10);
        }
        // The message carries the whole log, so a timeout shows what did arrive.
        assertTrue(script + " in " + scripts(), scripts().contains(script));
    }

    /** A mono 16-bit WAV at 8 kHz. */
    private static byte[] wav(int seconds) {
        // 8000 samples per second at 2 bytes each; for 3 s that is 48000 data bytes, 48044 with
        // the 44-byte header.
        int bytes = 8000 * 2 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Standard PCM WAV header: RIFF size is 36 plus data (the file less its first 8 bytes), a
        // 16-byte fmt chunk, format 1, one channel, 8000 Hz, byte rate 16000 = 8000 × 2, block
        // align 2, 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(bytes);
        for (int i = 0; i < bytes / 2; i++) {
            // A sine advancing 0.25 rad per sample repeats about every 25 samples, roughly 318 Hz
            // at 8000 Hz, at a quarter of full scale.
            b.putShort((short) (Math.sin(i / 4.0) * 8000));
        }
        return b.array();
    }

    /**
     * Starts a server on this machine. /media.wav serves 3 s of audio, answering Range requests, with a
     * 1.5 s first burst and the rest at about real time, since Robolectric's audio track plays whatever
     * arrives at once; once mediaMissing is set it stops sending and answers 404. /echo?STATUS answers with that status and the request headers as its body.
     */
    private String serve() throws Exception {
        // Port 0 lets the system pick a free port; the returned base URL reads back the one
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a slow, paced media stream from blocking a new range request or an
        // echo call.
        server.setExecutor(Executors.newCachedThreadPool());
        byte[] wav = wav(3);
        server.createContext("/media.wav", x -> {
            mediaRequests.add(x.getRequestHeaders());
            String range = x.getRequestHeaders().getFirst("Range");
            // Keeps only the start of a Range header: "bytes=24000-" loses its non-digits before
            // the digits and everything from the dash on, leaving 24000. Any end value is ignored.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
            // Sent on every answer, even a 200 or a 404; starting at 24000 it reads "bytes
            // 24000-48043/48044".
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (wav.length - 1) + "/" + wav.length);
            if (mediaMissing) {
                // A length of -1 means no body follows.
                x.sendResponseHeaders(404, -1);
                return;
            }
            x.sendResponseHeaders(range == null ? 200 : 206, wav.length - from);
            try (OutputStream out = x.getResponseBody()) {
                // Writes 1600-byte chunks, 0.1 s of audio at 16000 bytes per second. The first 15
                // chunks, 24000 bytes or 1.5 s past the start, go out at once; every later chunk
                // is followed by a 100 ms sleep, keeping pace with real time.
                for (int i = from; i < wav.length; i += 1600) {
                    out.write(wav, i, Math.min(1600, wav.length - i));
                    out.flush();
                    // Checked after each flush, so setting the flag mid-stream ends the response
                    // short of its declared length.
                    if (mediaMissing) {
                        break;
                    }
                    if (i - from >= 24000) {
                        Thread.sleep(100);
                    }
                }
            } catch (Exception closedByPlayer) {
                // a seek or a release drops the connection
            }
        });
        server.createContext("/echo", x -> {
            // The body is the header map's toString; HttpServer's Headers store names with only
            // the first letter upper-case, so a sent "X-Test: 1" shows as "X-test=[1]".
            byte[] body = x.getRequestHeaders().entrySet().toString().getBytes(StandardCharsets.UTF_8);
            // A Content-Type with a charset lets the test see that the activity reports the bare
            // mime type; the Location gives the 302 case a target off the app host.
            x.getResponseHeaders().set("Content-Type", "text/css; charset=utf-8");
            x.getResponseHeaders().set("Location", "https://localhost/elsewhere");
            // The query is the status to answer with: "/echo?404" answers 404.
            x.sendResponseHeaders(Integer.parseInt(x.getRequestURI().getQuery()), body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void openAndPrepare(String url) {
        // Opens session 1, the number every later player event carries, as in
        // event(1,"prepared",0).
        command("open", "{session:1,url:'" + url + "'}");
        command("prepare", "{}");
    }

    private void prepared() throws Exception {
        openAndPrepare(serve() + "/media.wav");
        waitFor("event(1,\"prepared\",0)");
    }

    private static WebResourceRequest webRequest(String url, String method, boolean mainFrame, Map<String, String> headers) {
        // A minimal request; isRedirect and hasGesture are always false here.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    private WebResourceResponse request(String url, String method, boolean mainFrame, Map<String, String> headers) {
        // Calls the activity's client directly, as WebView would; a null answer leaves the load to
        // WebView itself.
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, webRequest(url, method, mainFrame, headers));
    }

    private static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    private boolean key(int keyCode) {
        // A down event with repeat count 0; the result is whether the activity consumed it.
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private static String lastScript() {
        return RecordingWebView.SCRIPTS.get(RecordingWebView.SCRIPTS.size() - 1);
    }

    // --- 1. start ---

    @Test
    public void startLaysThePlayerUnderThePageAndLoadsIt() {
        // Compared exactly, so any missing or extra flag fails.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE,
            activity.getWindow().getDecorView().getSystemUiVisibility());
        assertEquals(Color.BLACK, ((ColorDrawable) root.getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, shadowOf(web).getBackgroundColor());
        assertFalse(video.getUseController());
        // Before any rect command the video is 1 pixel wide.
        assertEquals(1, video.getLayoutParams().width);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertNotNull(bridge);
        // The activity registers exactly one network callback during start.
        assertEquals(1, shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size());
    }

    // --- 2. requests ---

    @Test
    public void pageIsServedFromTheAssets() throws Exception {
        WebResourceResponse page = request(PAGE, "GET", true, Map.of());
        assertEquals("text/html", page.getMimeType());
        assertTrue(body(page).contains("window.GalbetiaAndroid"));
    }

    @Test
    public void externalSubresourcesAreFetchedNatively() throws Exception {
        String base = serve();
        // Origin, Referer and the "br" encoding are sent alongside a custom header to see which
        // ones the activity passes on.
        WebResourceResponse css = request(base + "/echo?200", "GET", false,
            Map.of("X-Test", "1", "Origin", "https://appassets.androidplatform.net", "Referer", PAGE, "Accept-Encoding", "br"));
        assertEquals(200, css.getStatusCode());
        assertEquals("text/css", css.getMimeType());
        // The page's own origin is granted CORS access, and caching is turned off.
        assertEquals("https://appassets.androidplatform.net", css.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals("no-store", css.getResponseHeaders().get("Cache-Control"));
        String sent = body(css);
        assertTrue(sent, sent.contains("X-test=[1]"));
        // The echoed body shows the custom header went out while Origin, Referer and "br" did not.
        assertFalse(sent, sent.contains("Origin") || sent.contains("Referer") || sent.contains("br"));

        WebResourceResponse missing = request(base + "/echo?404", "GET", false, Map.of());
        assertEquals(404, missing.getStatusCode());
        // An error status still carries its body: the echo of the headers, which always include
        // Host.
        assertTrue(body(missing).contains("Host"));
    }

    @Test
    public void requestsOutsideTheNativeFetchFallBack() throws Exception {
        String base = serve();
        // Null hands the request back to WebView: here for a redirect the native fetch does not
        // follow, and for a method other than GET.
        assertNull("unfollowed 3xx", request(base + "/echo?302", "GET", false, Map.of()));
        assertNull("non-GET", request(base + "/echo?200", "POST", false, Map.of()));
        // These get an empty response instead of null: a non-HTTP scheme, a main-frame load, and
        // an asset path outside the page's directory.
        assertEquals("", body(request("ftp://127.0.0.1/file", "GET", false, Map.of())));
        assertEquals("", body(request(base + "/echo?200", "GET", true, Map.of())));
        assertEquals("", body(request("https://appassets.androidplatform.net/other/x.js", "GET", false, Map.of())));

        int closedPort;
        // Binding and closing at once yields a port with no listener; the failed connection
        // becomes 502, still with the CORS header so the page can read it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        WebResourceResponse unreachable = request("http://127.0.0.1:" + closedPort + "/x", "GET", false, Map.of());
        assertEquals(502, unreachable.getStatusCode());
        assertEquals("https://appassets.androidplatform.net", unreachable.getResponseHeaders().get("Access-Control-Allow-Origin"));
    }

    @Test
    public void navigationOffTheAppHostIsCancelled() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // True cancels a navigation off the app host; the app page itself loads.
        assertTrue(client.shouldOverrideUrlLoading(web, webRequest("https://localhost/", "GET", true, Map.of())));
        assertFalse(client.shouldOverrideUrlLoading(web, webRequest(PAGE, "GET", true, Map.of())));
    }

    // --- 3. playback ---

    @Test
    public void playbackRunsThroughItsStates() throws Exception {
        String base = serve();
        openAndPrepare(base + "/media.wav");
        assertEquals("IDLE", bridge.getState());
        waitFor("event(1,\"onbufferingstart\",0)");
        waitFor("event(1,\"prepared\",0)");
        assertEquals("READY", bridge.getState());
        // Duration in milliseconds: the 3 s WAV reports 3000.
        assertEquals(3000, bridge.getDuration());
        Player player = video.getPlayer();

        bridge.command("play", "{}");
        // The next tick falls due with the play command, ahead of what the player answers to it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        idle(0);
        assertEquals("PLAYING", bridge.getState());
        // The screen is held on while playing.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(scripts(), scripts().contains("event(1,\"oncurrentplaytime\","));

        command("pause", "{}");
        assertEquals("PAUSED", bridge.getState());
        // The token comes back in the seeked event, and the position is readable at once.
        command("seek", "{position:1000,token:7}");
        assertEquals(1000, bridge.getPosition());
        assertTrue(lastScript().endsWith("event(1,\"seeked\",7)"));
        command("speed", "{value:1.5}");
        assertEquals(1.5f, player.getPlaybackParameters().speed, 0f);

        command("play", "{}");
        // Buffering ends at 100, then the stream runs out; after completion the state is IDLE, and
        // only close brings it to NONE.
        waitFor("event(1,\"onbufferingcomplete\",100)");
        waitFor("event(1,\"onstreamcompleted\",0)");
        assertEquals("IDLE", bridge.getState());
        command("close", "{}");
        assertEquals("NONE", bridge.getState());
    }

    // --- 4. stream headers ---

    @Test
    public void agentAndCookieGoOutOnTheMediaRequestsUntilTheNextOpen() throws Exception {
        String base = serve();
        command("open", "{session:1,url:'" + base + "/media.wav'}");
        command("agent", "{value:'TestAgent/1'}");
        command("cookie", "{value:'token=abc'}");
        command("prepare", "{}");
        waitFor("event(1,\"prepared\",0)");
        // The first media request carries the agent and cookie set before prepare.
        assertEquals("TestAgent/1", mediaRequests.get(0).getFirst("User-Agent"));
        assertEquals("token=abc", mediaRequests.get(0).getFirst("Cookie"));

        // Cleared so waitFor cannot match the first prepared event.
        RecordingWebView.SCRIPTS.clear();
        openAndPrepare(base + "/media.wav");
        waitFor("event(1,\"prepared\",0)");
        Headers last = mediaRequests.get(mediaRequests.size() - 1);
        // After a new open the agent falls back to its default and no cookie is sent.
        assertEquals("GALBETIA Android Mobile", last.getFirst("User-Agent"));
        assertNull(last.getFirst("Cookie"));
    }

    // --- 5. errors ---

    @Test
    public void badCommandsAndFailingSourcesReportErrors() throws Exception {
        command("open", "{session:");
        // Malformed JSON is answered with an error on session 0, since no session was opened.
        assertEquals("window.GalbetiaAndroid&&GalbetiaAndroid.event(0,\"onerror\",\"ANDROID_PLAYBACK_ERROR\")", lastScript());
        RecordingWebView.SCRIPTS.clear();
        command("open", "{session:2}");
        assertTrue(lastScript().contains("\"onerror\",\"ANDROID_PLAYBACK_ERROR\""));

        // Set before serving, so the first request already gets 404 and prepare fails with the
        // bad-status code.
        mediaMissing = true;
        openAndPrepare(serve() + "/media.wav");
        waitFor("event(1,\"prepareError\",\"ERROR_CODE_IO_BAD_HTTP_STATUS\")");
        assertEquals("IDLE", bridge.getState());
    }

    @Test
    public void aSourceFailingAfterPrepareReportsOnerror() throws Exception {
        prepared();
        // The flag ends the running stream and turns every later request into 404, so the seek to
        // 2900 ms, past the first burst, must be fetched anew and fails during playback.
        mediaMissing = true;
        command("seek", "{position:2900,token:1}");
        command("play", "{}");
        waitFor("event(1,\"onerror\",\"ERROR_CODE_IO_BAD_HTTP_STATUS\")");
        assertEquals("IDLE", bridge.getState());
    }

    // --- 6. tracks ---

    @Test
    public void tracksAreListedSelectedAndMuted() throws Exception {
        // Empty before any media; the WAV then yields one audio track, language "und", whichever
        // value the flag has.
        assertEquals("[]", bridge.getTracks(false));
        prepared();
        String audio = "[{\"type\":\"AUDIO\",\"index\":0,\"extra_info\":\"{\\\"language\\\":\\\"und\\\",\\\"label\\\":\\\"\\\",\\\"codec\\\":\\\"\\\"}\"}]";
        assertEquals(audio, bridge.getTracks(false));
        assertEquals(audio, bridge.getTracks(true));

        Player player = video.getPlayer();
        // muteText disables the text track type; selecting track 0 adds one override, and unmuting
        // clears the disabled types.
        command("muteText", "{value:true}");
        assertTrue(player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        command("track", "{index:0}");
        assertEquals(1, player.getTrackSelectionParameters().overrides.size());
        command("muteText", "{value:false}");
        assertTrue(player.getTrackSelectionParameters().disabledTrackTypes.isEmpty());
    }

    // --- 7. video layout ---

    @Test
    public void rectVisibleAspectAndOverlayLayOutTheVideo() {
        int width = root.getWidth();
        int height = root.getHeight();
        assertTrue(width > 0 && height > 0);
        // The expected values match a 1920×1080 page space scaled to the root: w 480/1920 is a
        // quarter of the width, h 540/1080 half the height, x 960 half, y 270 a quarter.
        command("rect", "{x:960,y:270,w:480,h:540}");
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) video.getLayoutParams();
        assertEquals(width / 4, params.width);
        assertEquals(height / 2, params.height);
        assertEquals(width / 2, params.leftMargin);
        assertEquals(height / 4, params.topMargin);
        idle(100);
        // Drawing the page cuts the video rectangle out once; with overlay on, or with the video
        // invisible, nothing is cut.
        assertEquals(1, clipsWhenDrawn());
        command("overlay", "{value:true}");
        assertEquals(0, clipsWhenDrawn());
        command("overlay", "{value:false}");
        command("visible", "{value:false}");
        assertEquals(View.INVISIBLE, video.getVisibility());
        assertEquals(0, clipsWhenDrawn());
        command("visible", "{value:true}");
        assertEquals(View.VISIBLE, video.getVisibility());

        // Aspect names map to resize modes: full screen fills, letter box fits.
        command("aspect", "{value:'ASPECT_RATIO_FULL_SCREEN'}");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, video.getResizeMode());
        command("aspect", "{value:'LETTER_BOX'}");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, video.getResizeMode());
    }

    /** How many times drawing the page cuts the video area out. */
    private int clipsWhenDrawn() {
        int[] clips = {0};
        // A Canvas subclass that only counts clipOutRect calls and reports success without
        // clipping; the 10×10 bitmap just gives it a target.
        web.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override
            public boolean clipOutRect(int left, int top, int right, int bottom) {
                clips[0]++;
                return true;
            }
        });
        return clips[0];
    }

    // --- 8. remote keys ---

    @Test
    public void remoteKeysReachThePageAsItsCodes() {
        // Each pair is an Android key code and the code the page gets. ENTER and DPAD_CENTER both
        // give 13, MEDIA_PLAY gives the same code as PLAY_PAUSE, and MEDIA_PAUSE gives 19.
        int[][] keys = {{KeyEvent.KEYCODE_BACK, 10009}, {KeyEvent.KEYCODE_DPAD_LEFT, 37}, {KeyEvent.KEYCODE_DPAD_UP, 38},
            {KeyEvent.KEYCODE_DPAD_RIGHT, 39}, {KeyEvent.KEYCODE_DPAD_DOWN, 40}, {KeyEvent.KEYCODE_DPAD_CENTER, 13}, {KeyEvent.KEYCODE_ENTER, 13},
            {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 415}, {KeyEvent.KEYCODE_MEDIA_STOP, 413}, {KeyEvent.KEYCODE_MEDIA_REWIND, 412},
            {KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 417}, {KeyEvent.KEYCODE_MEDIA_PLAY, 415}, {KeyEvent.KEYCODE_MEDIA_PAUSE, 19},
            {KeyEvent.KEYCODE_INFO, 457}, {KeyEvent.KEYCODE_CHANNEL_UP, 427}, {KeyEvent.KEYCODE_CHANNEL_DOWN, 428},
            {KeyEvent.KEYCODE_PROG_RED, 403}, {KeyEvent.KEYCODE_PROG_GREEN, 404}, {KeyEvent.KEYCODE_PROG_YELLOW, 405}, {KeyEvent.KEYCODE_PROG_BLUE, 406}};
        for (int[] key : keys) {
            assertTrue(key(key[0]));
            assertEquals("window.GalbetiaAndroid&&GalbetiaAndroid.key(" + key[1] + ",true,false)", lastScript());
        }
        // A key-up rebuilt from an event with repeat count 3: the second flag follows the action
        // and the third is set, while the plain down events above carry repeat 0 and give
        // true,false.
        activity.dispatchKeyEvent(KeyEvent.changeAction(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP, 3), KeyEvent.ACTION_UP));
        assertTrue(lastScript().endsWith("key(38,false,true)"));
    }

    @Test
    public void editingAndUnmappedKeysTakeTheDefaultWay() throws Exception {
        int sent = RecordingWebView.SCRIPTS.size();
        // An unmapped key sends nothing to the page.
        key(KeyEvent.KEYCODE_A);
        assertEquals(sent, RecordingWebView.SCRIPTS.size());

        // In editing mode the soft keyboard shows, arrow keys stay with the focused field, and
        // BACK still reaches the page.
        command("editing", "{value:true}");
        InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        sent = RecordingWebView.SCRIPTS.size();
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(sent, RecordingWebView.SCRIPTS.size());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(lastScript().endsWith("key(10009,true,false)"));
        command("editing", "{value:false}");
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        prepared();
        command("play", "{}");
        // While playing, the play/pause key reaches the page as 19, the pause code, instead of
        // 415.
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(lastScript().endsWith("key(19,true,false)"));
    }

    // --- 9. lifecycle ---

    @Test
    public void pauseAndResumeRestartOnlyWhatPlayed() throws Exception {
        openAndPrepare(serve() + "/media.wav");
        command("play", "{}");
        // Leaving the foreground pauses the player and tells the page; resuming restarts only what
        // was playing when paused.
        controller.pause();
        assertEquals("PAUSED", bridge.getState());
        assertEquals("window.GalbetiaAndroid&&GalbetiaAndroid.pause()", lastScript());
        controller.resume();
        assertEquals("window.GalbetiaAndroid&&GalbetiaAndroid.resume()", lastScript());
        assertEquals("PLAYING", bridge.getState());

        command("pause", "{}");
        controller.pause();
        controller.resume();
        assertEquals("PAUSED", bridge.getState());

        controller.pause();
        // A play command while the activity is paused is held back: the state stays PAUSED and
        // playWhenReady false until resume.
        command("play", "{}");
        assertEquals("PAUSED", bridge.getState());
        assertFalse(video.getPlayer().getPlayWhenReady());
        controller.resume();
        assertEquals("PLAYING", bridge.getState());
        assertTrue(video.getPlayer().getPlayWhenReady());
    }

    @Test
    public void destroyReleasesEverything() throws Exception {
        openAndPrepare(serve() + "/media.wav");
        Player player = video.getPlayer();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // After destroy the network callback is gone, the player is released and detached, the
        // WebView is destroyed, and no task is left on the main looper.
        controller.pause().stop().destroy();
        idle(0);
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        assertNull(video.getPlayer());
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    // --- 10. connectivity ---

    @Test
    public void networkChangesReachThePage() {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        assertTrue(bridge.isConnected());
        // The single callback registered at start; losing the network sends the page an offline
        // event and regaining it an online one.
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        callback.onLost(connectivity.getActiveNetwork());
        idle(0);
        assertEquals("window.dispatchEvent(new Event('offline'))", lastScript());
        callback.onAvailable(connectivity.getActiveNetwork());
        idle(0);
        assertEquals("window.dispatchEvent(new Event('online'))", lastScript());
        shadowOf(connectivity).setDefaultNetworkActive(false);
        shadowOf(connectivity).clearAllNetworks();
        // isConnected reads the connectivity state live instead of remembering the last callback.
        assertFalse(bridge.isConnected());
    }

    // --- 11. device info ---

    @Test
    public void deviceInfoDescribesTheApp() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // The id is "a1-" followed by the SHA-256 hex of a fixed prefix, the package name and the
        // Android ID, joined by "|".
        assertEquals("a1-" + sha256("galbetia-direct-v1|app.galbetia.mobile.direct|0123456789abcdef"), bridge.getInstallationId());
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, bridge.getModel());
        assertEquals("direct", bridge.getDistributionChannel());
        assertEquals("1.1.1", bridge.getAppVersion());
    }

    @Test
    public void installationIdFallsBackToOneStoredUuid() throws Exception {
        // Null, blank, and the third listed value all count as missing; a 36-character UUID is
        // then stored in private preferences, hashed in place of the Android ID, and reused on the
        // next call.
        for (String missing : new String[] {null, " ", "9774D56D682E549C"}) {
            Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, missing);
            String id = bridge.getInstallationId();
            String stored = activity.getSharedPreferences("galbetia_private", Context.MODE_PRIVATE).getString("fallback_device_id", "");
            assertEquals(36, stored.length());
            assertEquals("a1-" + sha256("galbetia-direct-v1|app.galbetia.mobile.direct|" + stored), id);
            assertEquals(id, bridge.getInstallationId());
        }
    }

    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Two lower-case hex digits per byte give 64 characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    // --- 12. billing ---

    @Test
    public void billingStaysUnavailable() {
        // Billing reports itself unavailable; any billing command is answered with
        // billingUnavailable on session 0, carrying the command text as a JSON string.
        assertEquals("{\"available\":false,\"allowed\":false}", bridge.getBillingState());
        bridge.billingCommand("{\"buy\":\"premium\"}");
        assertEquals("window.GalbetiaAndroid&&GalbetiaAndroid.event(0,\"billingUnavailable\",\"{\\\"buy\\\":\\\"premium\\\"}\")", lastScript());
    }

    // --- 13. app control ---

    @Test
    public void exitAndReloadControlTheApp() throws Exception {
        openAndPrepare(serve() + "/media.wav");
        // Loading a blank page first makes the reload's load of the app page observable.
        web.loadUrl("about:blank");
        command("reload", "{}");
        assertEquals("NONE", bridge.getState());
        assertNull(video.getPlayer());
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        bridge.billingCommand("x");
        // The reply here carries session 1, against 0 before any open, so the session number from
        // the earlier open outlives the reload.
        assertTrue(lastScript().contains("event(1,"));
        command("exit", "{}");
        // Exit finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
