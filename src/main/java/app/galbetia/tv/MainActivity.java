/*
 * Runs a web page as the full-screen UI, with an ExoPlayer video view underneath that the page
 * drives through a JavaScript bridge exposed as AndroidPlayer. The page is served from bundled
 * assets through WebViewAssetLoader, and off-origin subresource GETs are fetched natively and
 * returned with an Access-Control-Allow-Origin header for the asset origin. Bridge.command posts
 * each command to the main thread, where open stores a session and URL, prepare builds a player,
 * and the other commands control playback, layout and input. Player events, a 500 ms position
 * ticker, network changes, lifecycle callbacks and remote keys flow back to the page as JavaScript
 * calls through js and emit. State, position, duration and track lists are cached in volatile
 * fields that the bridge getters read directly.
 */
package app.galbetia.tv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from the volatile fields, all fields are written only on the main thread, because bridge
 * commands, network callbacks and the ticker are all posted to the main handler.
 */
public class MainActivity extends Activity
{
    /**
     * Sets defaults that hold until the page sends commands: state "NONE", empty JSON track
     * arrays, a default user agent, and the asset origin used as the CORS allow-origin value.
     */
    public MainActivity() {
        this.main = new Handler(Looper.getMainLooper());
        this.state = "NONE";
        this.tracks = "[]";
        this.currentTracks = "[]";
        this.cookie = "";
        this.source = "";
        this.userAgent = "GALBETIA Android Mobile";
        this.origin = "https://appassets.androidplatform.net";
        // Self-rescheduling loop, started by the post at the end of onCreate and stopped only by
        // removeCallbacksAndMessages in onDestroy.
        this.ticker = new Runnable() {
            @Override
            public void run() {
                // Sampling happens only with a player and while in the foreground, so cached
                // position and duration freeze while the activity is paused.
                if (MainActivity.this.player != null && MainActivity.this.foreground) {
                    MainActivity.this.position = Math.max(0L, MainActivity.this.player.getCurrentPosition());
                    MainActivity.this.duration = Math.max(0L, MainActivity.this.player.getDuration());
                    if (MainActivity.this.player.isPlaying()) {
                        // Playtime goes out only while actually playing, about twice a second, in
                        // milliseconds; at 12.3 s into the stream the page receives 12300.
                        MainActivity.this.emit("oncurrentplaytime", MainActivity.this.position);
                    }
                }
                // Reposted unconditionally, so the loop keeps running even when no player exists
                // yet.
                MainActivity.this.main.postDelayed(this, 500L);
            }
        };
    }

    /**
     * Builds a black root holding a 1x1 PlayerView at the bottom and a transparent, full-size
     * WebView on top, then wires assets, request interception, the bridge and network monitoring.
     */
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        (this.root = new FrameLayout(this)).setBackgroundColor(Color.BLACK);
        this.setContentView(this.root);
        (this.video = new PlayerView(this)).setUseController(false);
        this.video.setFocusable(false);
        // Starting at 1x1 keeps the clip in draw() off (width must exceed 1) until a rect command
        // gives the video a real size.
        this.root.addView(this.video, new FrameLayout.LayoutParams(1, 1));
        this.web = new WebView(this) {
            public void draw(final Canvas canvas) {
                final int save = canvas.save();
                // Leave the video area undrawn so the player underneath shows through
                if (!MainActivity.this.overlayVisible && MainActivity.this.video.getVisibility() == View.VISIBLE && MainActivity.this.video.getWidth() > 1 && MainActivity.this.video.getWidth() < MainActivity.this.root.getWidth() * 0.95f) {
                    canvas.clipOutRect(MainActivity.this.video.getLeft(), MainActivity.this.video.getTop(), MainActivity.this.video.getRight(), MainActivity.this.video.getBottom());
                }
                super.draw(canvas);
                // Restoring to the saved count removes the clip so drawing after this view is
                // unaffected.
                canvas.restoreToCount(save);
            }
        };
        // A transparent background lets the video show wherever the page itself draws nothing
        // opaque.
        this.web.setBackgroundColor(Color.TRANSPARENT);
        this.root.addView(this.web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        final WebSettings settings = this.web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets page media start without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Maps the /assets/ path on the loader's default domain to APK assets; the page URL loaded
        // below lives under it.
        final WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder().addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this)).build();
        this.web.setWebViewClient(new WebViewClient() {
            // WebView calls this on a background thread, so the blocking HttpURLConnection work
            // below does not stall the UI.
            public WebResourceResponse shouldInterceptRequest(final WebView webView, final WebResourceRequest webResourceRequest) {
                final WebResourceResponse assetResponse = assetLoader.shouldInterceptRequest(webResourceRequest.getUrl());
                // Bundled assets are answered first; anything else on the asset domain, and every
                // main-frame request, falls through to the empty response at the end.
                if (assetResponse != null) {
                    return assetResponse;
                }
                // Fetch external subresources natively and answer them with a permissive CORS header
                if (!webResourceRequest.isForMainFrame() && !WebViewAssetLoader.DEFAULT_DOMAIN.equals(webResourceRequest.getUrl().getHost())) {
                    // Returning null hands non-GET requests back to the WebView to perform itself.
                    if (!"GET".equals(webResourceRequest.getMethod())) {
                        return null;
                    }
                    final String scheme = webResourceRequest.getUrl().getScheme();
                    // Non-HTTP schemes get an empty body instead of being loaded.
                    if (!"https".equals(scheme) && !"http".equals(scheme)) {
                        return MainActivity.this.empty();
                    }
                    try {
                        final HttpURLConnection httpURLConnection = (HttpURLConnection)new URL(webResourceRequest.getUrl().toString()).openConnection();
                        httpURLConnection.setConnectTimeout(12000);
                        httpURLConnection.setReadTimeout(20000);
                        for (final Map.Entry<String, String> entry : webResourceRequest.getRequestHeaders().entrySet()) {
                            // The page's Origin, Referer and Accept-Encoding headers are not
                            // copied; every other request header is passed through unchanged.
                            if (!entry.getKey().equalsIgnoreCase("Origin") && !entry.getKey().equalsIgnoreCase("Referer") && !entry.getKey().equalsIgnoreCase("Accept-Encoding")) {
                                httpURLConnection.setRequestProperty(entry.getKey(), entry.getValue());
                            }
                        }
                        final int responseCode = httpURLConnection.getResponseCode();
                        // HttpURLConnection follows same-protocol redirects by default, so a 3xx
                        // that still arrives here is handed back to the WebView by returning null.
                        if (responseCode >= 300 && responseCode < 400) {
                            httpURLConnection.disconnect();
                            return null;
                        }
                        String contentType;
                        if ((contentType = httpURLConnection.getContentType()) == null) {
                            contentType = "application/octet-stream";
                        }
                        final HashMap<String, String> hashMap = new HashMap<String, String>();
                        // Allowing the asset origin lets the page's cross-origin script read this
                        // response; no-store keeps it out of the cache.
                        hashMap.put("Access-Control-Allow-Origin", MainActivity.this.origin);
                        hashMap.put("Cache-Control", "no-store");
                        InputStream inputStream;
                        // Error statuses carry their body in the error stream, which can be null;
                        // a null stream is replaced by an empty one so a body always exists.
                        if (responseCode >= 400) {
                            inputStream = httpURLConnection.getErrorStream();
                        }
                        else {
                            inputStream = httpURLConnection.getInputStream();
                        }
                        if (inputStream == null) {
                            inputStream = new ByteArrayInputStream(new byte[0]);
                        }
                        // Only the media type before ';' is kept, so "application/json;
                        // charset=utf-8" becomes "application/json"; the status code is passed
                        // through and the charset is always reported as UTF-8.
                        return new WebResourceResponse(contentType.split(";")[0], "UTF-8", responseCode, "Response", hashMap, new FilterInputStream(inputStream) {
                            // The connection is disconnected when the WebView closes the body,
                            // after it has read what it needs.
                            public void close() throws IOException {
                                try {
                                    super.close();
                                }
                                finally {
                                    httpURLConnection.disconnect();
                                }
                            }
                        });
                    }
                    catch (final Exception ex) {
                        // Any failure, such as exceeding the 12 s connect or 20 s read timeout,
                        // becomes an empty 502 that still carries the allow-origin header, so the
                        // page sees a readable failed status.
                        return new WebResourceResponse("text/plain", "UTF-8", 502, "Unavailable", Collections.singletonMap("Access-Control-Allow-Origin", MainActivity.this.origin), new ByteArrayInputStream(new byte[0]));
                    }
                }
                return MainActivity.this.empty();
            }
            
            // Returning true cancels any navigation off the asset domain; navigations within it
            // load normally.
            public boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest webResourceRequest) {
                return !WebViewAssetLoader.DEFAULT_DOMAIN.equals(webResourceRequest.getUrl().getHost());
            }
        });
        // The page reaches Bridge as window.AndroidPlayer.
        this.web.addJavascriptInterface(new Bridge(), "AndroidPlayer");
        this.web.loadUrl("https://appassets.androidplatform.net/assets/www/index.html");
        this.web.requestFocus();
        this.connectivity = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connectivity callbacks arrive off the main thread, so each is posted to the main handler
        // before touching the WebView, and the page receives standard online/offline window
        // events.
        this.networkCallback = new ConnectivityManager.NetworkCallback() {
            public void onAvailable(final Network network) {
                MainActivity.this.main.post(() -> MainActivity.this.js("window.dispatchEvent(new Event('online'))"));
            }
            
            public void onLost(final Network network) {
                MainActivity.this.main.post(() -> MainActivity.this.js("window.dispatchEvent(new Event('offline'))"));
            }
        };
        this.connectivity.registerDefaultNetworkCallback(this.networkCallback);
        // Starts the 500 ms position ticker.
        this.main.post(this.ticker);
    }

    /**
     * Empty text/plain response used to swallow requests that should not load anything.
     */
    private WebResourceResponse empty() {
        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Derives a per-install identifier: ANDROID_ID unless it is null, blank or equal to one
     * specific listed value, in which case a random UUID is generated once and persisted in
     * private preferences. It then returns "a1-" plus the 64 hex digits of a SHA-256 over a fixed
     * prefix, the package name and that id. If hashing fails, it returns "a1-" plus the raw id. It
     * is called on the bridge's thread.
     */
    private String getInstallationId() {
        String deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId == null || deviceId.trim().isEmpty() || "9774d56d682e549c".equalsIgnoreCase(deviceId)) {
            final SharedPreferences sharedPreferences = this.getSharedPreferences("galbetia_private", Context.MODE_PRIVATE);
            deviceId = sharedPreferences.getString("fallback_device_id", "");
            if (deviceId.isEmpty()) {
                deviceId = UUID.randomUUID().toString();
                // The UUID is stored, so later calls return the same id until app data is cleared.
                sharedPreferences.edit().putString("fallback_device_id", deviceId).apply();
            }
        }
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(("galbetia-direct-v1|" + this.getPackageName() + "|" + deviceId).getBytes(StandardCharsets.UTF_8));
            final StringBuilder sb = new StringBuilder(64);
            for (final byte b : digest) {
                // Masking widens each byte to 0..255 so it prints as exactly two hex digits; byte
                // -1 becomes 255, which prints as "ff".
                sb.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
            }
            return "a1-" + sb;
        }
        catch (final Exception ex) {
            return "a1-" + deviceId;
        }
    }

    /**
     * evaluateJavascript must run on the WebView's thread, so callers invoke this from the main
     * thread; the result is discarded, and after onDestroy nulls web the call is a no-op.
     */
    private void js(final String s) {
        if (this.web != null) {
            this.web.evaluateJavascript(s, null);
        }
    }

    private void emit(final String s, final Object o) {
        // Numbers are passed unquoted and anything else is JSON-quoted. Example: session 7,
        // emit("seeked", 3) sends GalbetiaAndroid.event(7,"seeked",3). The guard means nothing is
        // thrown before the page defines GalbetiaAndroid.
        this.js("window.GalbetiaAndroid&&GalbetiaAndroid.event(" + this.session + "," + JSONObject.quote(s) + "," + ((o instanceof Number) ? o.toString() : JSONObject.quote(String.valueOf(o))) + ")");
    }

    /**
     * The screen is kept on only while playback runs; play sets the flag and pause, onPause and
     * release clear it.
     */
    private void setPlaybackKeepScreenOn(final boolean b) {
        if (b) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Tears down the player and resets every cached playback value to its defaults, but leaves
     * source, session, cookie and user agent alone so a later prepare can rebuild with the same
     * settings. open, close, reload, prepare and onDestroy all call it.
     */
    private void release() {
        this.resumePlaying = false;
        this.setPlaybackKeepScreenOn(false);
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        this.video.setPlayer(null);
        this.state = "NONE";
        this.preparing = false;
        this.duration = 0L;
        this.position = 0L;
        this.currentTracks = "[]";
        this.tracks = "[]";
    }

    /**
     * Requires a prior open, since it does nothing while source is empty (before open and after
     * close or reload). Each call discards any existing player and builds a new one with the
     * current user agent and cookie, so agent and cookie commands take effect here.
     */
    private void prepare() {
        if (this.source.isEmpty()) {
            return;
        }
        this.release();
        // The session captured now lets the listener ignore state and error callbacks once a later
        // open has changed the session.
        final int id = this.session;
        this.preparing = true;
        this.state = "IDLE";
        // Connect and read timeouts are 12 s and 15 s, and redirects between http and https are
        // followed.
        final DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(this.userAgent).setAllowCrossProtocolRedirects(true).setConnectTimeoutMs(12000).setReadTimeoutMs(15000);
        if (!this.cookie.isEmpty()) {
            // With a cookie set, every media request carries it as a Cookie header.
            httpDataSourceFactory.setDefaultRequestProperties(Collections.singletonMap("Cookie", this.cookie));
        }
        (this.player = new ExoPlayer.Builder(this).setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, httpDataSourceFactory))).build()).setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        this.video.setPlayer(this.player);
        this.player.addListener(new Player.Listener() {
            public void onPlaybackStateChanged(final int playbackState) {
                if (id != MainActivity.this.session) {
                    return;
                }
                if (playbackState == Player.STATE_BUFFERING) {
                    MainActivity.this.emit("onbufferingstart", 0);
                }
                // The first READY after prepare moves state to READY and emits prepared; any later
                // READY, after a rebuffer or seek, emits onbufferingcomplete with 100.
                if (playbackState == Player.STATE_READY) {
                    MainActivity.this.duration = Math.max(0L, MainActivity.this.player.getDuration());
                    MainActivity.this.updateTracks();
                    if (MainActivity.this.preparing) {
                        MainActivity.this.preparing = false;
                        MainActivity.this.state = "READY";
                        MainActivity.this.emit("prepared", 0);
                    }
                    else {
                        MainActivity.this.emit("onbufferingcomplete", 100);
                    }
                }
                // At the end of the stream state returns to IDLE, and the page must seek or
                // prepare again.
                if (playbackState == Player.STATE_ENDED) {
                    MainActivity.this.state = "IDLE";
                    MainActivity.this.emit("onstreamcompleted", 0);
                }
            }
            
            public void onPlayerError(final PlaybackException ex) {
                if (id != MainActivity.this.session) {
                    return;
                }
                MainActivity.this.state = "IDLE";
                // A failure before the first READY is reported as prepareError, and one after it
                // as onerror, each with ExoPlayer's error code name such as
                // ERROR_CODE_IO_NETWORK_CONNECTION_FAILED.
                MainActivity.this.emit(MainActivity.this.preparing ? "prepareError" : "onerror", ex.getErrorCodeName());
                MainActivity.this.preparing = false;
            }
            
            // Refreshes the cached track lists whenever the player's tracks change.
            public void onTracksChanged(final Tracks tracks) {
                MainActivity.this.updateTracks();
            }
        });
        // Playback does not start here; the player waits for a play command.
        this.player.setMediaItem(MediaItem.fromUri(this.source));
        this.player.prepare();
        this.video.getSubtitleView().setVisibility(View.VISIBLE);
    }

    /**
     * Only audio, text and video tracks get a name; the empty string makes updateTracks and the
     * track command skip every other type, both when listing and when counting indexes.
     */
    private String trackType(final int type) {
        if (type == C.TRACK_TYPE_AUDIO) {
            return "AUDIO";
        }
        if (type == C.TRACK_TYPE_TEXT) {
            return "TEXT";
        }
        if (type == C.TRACK_TYPE_VIDEO) {
            return "VIDEO";
        }
        return "";
    }

    /**
     * Flattens the player's track groups into a single list numbered in group order, counting only
     * audio, text and video tracks, the same count the track command walks. With groups video(1),
     * audio(2) and text(1), indexes are 0 for video, 1 and 2 for audio and 3 for text, so track
     * index 2 selects the second audio track. The results are stored as JSON strings for the
     * bridge getters.
     */
    private void updateTracks() {
        if (this.player == null) {
            return;
        }
        final JSONArray allTracks = new JSONArray();
        final JSONArray selectedTracks = new JSONArray();
        int n = 0;
        for (final Tracks.Group group : this.player.getCurrentTracks().getGroups()) {
            for (int i = 0; i < group.length; ++i) {
                final String trackType = this.trackType(group.getType());
                if (!trackType.isEmpty()) {
                    final Format trackFormat = group.getTrackFormat(i);
                    final JSONObject track = new JSONObject();
                    final JSONObject jsonObject = new JSONObject();
                    try {
                        // Missing metadata gets a placeholder: "und" for language and an empty
                        // string for label and codec.
                        jsonObject.put("language", (trackFormat.language == null) ? "und" : trackFormat.language);
                        jsonObject.put("label", (trackFormat.label == null) ? "" : trackFormat.label);
                        jsonObject.put("codec", (trackFormat.codecs == null) ? "" : trackFormat.codecs);
                        track.put("type", trackType);
                    }
                    catch (final JSONException ex) {
                        continue;
                    }
                    try {
                        track.put("index", n);
                        // extra_info is stored as a JSON string inside the track object, so the
                        // page must parse it a second time.
                        track.put("extra_info", jsonObject.toString());
                        allTracks.put(track);
                        // A selected track appears in both the full list and the selected list
                        // with the same index.
                        if (group.isTrackSelected(i)) {
                            selectedTracks.put(track);
                        }
                    }
                    catch (final JSONException ex) {}
                    ++n;
                }
            }
        }
        this.tracks = allTracks.toString();
        this.currentTracks = selectedTracks.toString();
    }

    /**
     * While the page reports text editing, every key except Back takes normal dispatch so the soft
     * keyboard and text fields work. Mapped keys are sent to the page for both press and release
     * and are consumed; unmapped keys take normal dispatch. Back is always consumed here and never
     * reaches the default handling.
     */
    public boolean dispatchKeyEvent(final KeyEvent keyEvent) {
        final int keyCode = keyEvent.getKeyCode();
        if (this.editing && keyCode != KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(keyEvent);
        }
        // Translate Android key codes into the key codes the web page handles
        int n;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                n = 10009;
                break;
            }
            case KeyEvent.KEYCODE_DPAD_UP: {
                n = 38;
                break;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                n = 40;
                break;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                n = 37;
                break;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                n = 39;
                break;
            }
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: {
                n = 13;
                break;
            }
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                // The play/pause key toggles on the cached state: it sends the MEDIA_PAUSE code
                // when PLAYING and the MEDIA_PLAY code otherwise.
                n = "PLAYING".equals(this.state) ? 19 : 415;
                break;
            }
            case KeyEvent.KEYCODE_MEDIA_STOP: {
                n = 413;
                break;
            }
            case KeyEvent.KEYCODE_MEDIA_REWIND: {
                n = 412;
                break;
            }
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: {
                n = 417;
                break;
            }
            case KeyEvent.KEYCODE_MEDIA_PLAY: {
                n = 415;
                break;
            }
            case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                n = 19;
                break;
            }
            case KeyEvent.KEYCODE_INFO: {
                n = 457;
                break;
            }
            case KeyEvent.KEYCODE_CHANNEL_UP: {
                n = 427;
                break;
            }
            case KeyEvent.KEYCODE_CHANNEL_DOWN: {
                n = 428;
                break;
            }
            case KeyEvent.KEYCODE_PROG_RED: {
                n = 403;
                break;
            }
            case KeyEvent.KEYCODE_PROG_GREEN: {
                n = 404;
                break;
            }
            case KeyEvent.KEYCODE_PROG_YELLOW: {
                n = 405;
                break;
            }
            case KeyEvent.KEYCODE_PROG_BLUE: {
                n = 406;
                break;
            }
            default: {
                n = 0;
                break;
            }
        }
        // Unmapped keys fall through to the WebView's normal handling.
        if (n == 0) {
            return super.dispatchKeyEvent(keyEvent);
        }
        // Both this branch and the one below send the same call and consume the key.
        if (keyCode != KeyEvent.KEYCODE_BACK && this.web != null && this.web.getUrl() != null) {
            // The call passes the code, whether this is a key press, and whether it repeats; a
            // held D-pad right sends key(39,true,true) on each repeat.
            this.js("window.GalbetiaAndroid&&GalbetiaAndroid.key(" + n + "," + (keyEvent.getAction() == KeyEvent.ACTION_DOWN) + "," + (keyEvent.getRepeatCount() > 0) + ")");
            return true;
        }
        this.js("window.GalbetiaAndroid&&GalbetiaAndroid.key(" + n + "," + (keyEvent.getAction() == KeyEvent.ACTION_DOWN) + "," + (keyEvent.getRepeatCount() > 0) + ")");
        return true;
    }

    /**
     * Playback restarts only if it was playing when paused or a play command arrived while in the
     * background; resumePlaying is cleared either way so a stale request cannot fire later.
     */
    protected void onResume() {
        super.onResume();
        this.foreground = true;
        if (this.web != null) {
            this.web.onResume();
            this.js("window.GalbetiaAndroid&&GalbetiaAndroid.resume()");
        }
        if (this.player != null && this.resumePlaying) {
            this.player.play();
            this.setPlaybackKeepScreenOn(true);
            this.state = "PLAYING";
        }
        this.resumePlaying = false;
    }

    /**
     * Records whether the player should be playing so onResume can restore it, pauses it, and
     * tells the page before the WebView itself is paused.
     */
    protected void onPause() {
        this.foreground = false;
        this.setPlaybackKeepScreenOn(false);
        if (this.player != null) {
            this.resumePlaying = this.player.getPlayWhenReady();
            this.player.pause();
            this.state = "PAUSED";
        }
        this.js("window.GalbetiaAndroid&&GalbetiaAndroid.pause()");
        if (this.web != null) {
            this.web.onPause();
        }
        super.onPause();
    }

    /**
     * Pending posts and the ticker are removed first so nothing reaches the WebView after it is
     * destroyed; nulling web then turns any later js call into a no-op.
     */
    protected void onDestroy() {
        this.main.removeCallbacksAndMessages(null);
        if (this.connectivity != null && this.networkCallback != null) {
            this.connectivity.unregisterNetworkCallback(this.networkCallback);
        }
        this.release();
        if (this.web != null) {
            this.web.removeJavascriptInterface("AndroidPlayer");
            this.web.destroy();
            this.web = null;
        }
        super.onDestroy();
    }

    /**
     * Main-thread handler through which commands, the ticker and network events run.
     */
    private final Handler main;
    private ExoPlayer player;
    private PlayerView video;
    private WebView web;
    private FrameLayout root;
    private ConnectivityManager connectivity;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Assigned by the open command; player callbacks compare against it and every emit sends it to
     * the page.
     */
    private int session;
    /**
     * Holds only "NONE", "IDLE", "READY", "PLAYING" or "PAUSED"; it is volatile because bridge
     * getters run on a WebView thread, not the main thread.
     */
    private volatile String state;
    /**
     * JSON array of every audio, text and video track; currentTracks holds only the selected ones.
     */
    private volatile String tracks;
    private volatile String currentTracks;
    /**
     * Position and duration in milliseconds, clamped at 0.
     */
    private volatile long position;
    private volatile long duration;
    /**
     * True from prepare until the first READY or an error; it selects prepared over
     * onbufferingcomplete and prepareError over onerror.
     */
    private boolean preparing;
    /**
     * True between onResume and onPause; it gates the ticker and decides whether play starts now
     * or is deferred.
     */
    private boolean foreground;
    /**
     * Set when playback should restart on the next onResume.
     */
    private boolean resumePlaying;
    /**
     * While true, dispatchKeyEvent passes keys other than Back to normal dispatch.
     */
    private boolean editing;
    /**
     * While true, the WebView draws over the whole screen, video area included.
     */
    private boolean overlayVisible;
    /**
     * Cookie, source and user agent are read only by prepare; open resets cookie and user agent,
     * so agent and cookie commands must come between open and prepare.
     */
    private String cookie;
    private String source;
    private String userAgent;
    /**
     * Allow-origin value set on natively fetched responses.
     */
    private final String origin;
    private final Runnable ticker;

    /**
     * Methods the page calls on window.AndroidPlayer; the getters return cached values directly,
     * and command is the only method that changes playback, always by posting to the main thread.
     */
    public class Bridge
    {
        @JavascriptInterface
        public String getState() {
            return MainActivity.this.state;
        }
        
        @JavascriptInterface
        public long getPosition() {
            return MainActivity.this.position;
        }
        
        @JavascriptInterface
        public long getDuration() {
            return MainActivity.this.duration;
        }
        
        @JavascriptInterface
        public String getTracks(final boolean b) {
            return b ? MainActivity.this.currentTracks : MainActivity.this.tracks;
        }
        
        @JavascriptInterface
        public String getModel() {
            return Build.MANUFACTURER + " " + Build.MODEL;
        }
        
        @JavascriptInterface
        public String getDistributionChannel() {
            return "direct";
        }
        
        @JavascriptInterface
        public String getInstallationId() {
            return MainActivity.this.getInstallationId();
        }
        
        @JavascriptInterface
        public String getAppVersion() {
            return BuildConfig.VERSION_NAME;
        }
        
        @JavascriptInterface
        public String getBillingState() {
            return "{\"available\":false,\"allowed\":false}";
        }
        
        @JavascriptInterface
        public void billingCommand(final String s) {
            MainActivity.this.emit("billingUnavailable", s);
        }
        
        @JavascriptInterface
        public boolean isConnected() {
            return MainActivity.this.connectivity != null && MainActivity.this.connectivity.getActiveNetwork() != null;
        }

        @JavascriptInterface
        public void command(final String name, final String json) {
            MainActivity.this.main.post(() -> {
                try {
                    final JSONObject obj = new JSONObject(json);
                    int n = -1;
                    // Dispatches on the name's String.hashCode, then confirms with equals because
                    // different strings can share a hash; n selects the case in the second switch.
                    switch (name.hashCode()) {
                        case -934641255: {
                            if (name.equals("reload")) {
                                n = 17;
                            }
                            break;
                        }
                        case 3127582: {
                            if (name.equals("exit")) {
                                n = 16;
                            }
                            break;
                        }
                        case -1887963752: {
                            if (name.equals("editing")) {
                                n = 15;
                            }
                            break;
                        }
                        case -1091287984: {
                            if (name.equals("overlay")) {
                                n = 14;
                            }
                            break;
                        }
                        case 110621003: {
                            if (name.equals("track")) {
                                n = 13;
                            }
                            break;
                        }
                        case 868374246: {
                            if (name.equals("muteText")) {
                                n = 12;
                            }
                            break;
                        }
                        case -1408297896: {
                            if (name.equals("aspect")) {
                                n = 11;
                            }
                            break;
                        }
                        case 466743410: {
                            if (name.equals("visible")) {
                                n = 10;
                            }
                            break;
                        }
                        case 3496420: {
                            if (name.equals("rect")) {
                                n = 9;
                            }
                            break;
                        }
                        case -1354757532: {
                            if (name.equals("cookie")) {
                                n = 8;
                            }
                            break;
                        }
                        case 92750597: {
                            if (name.equals("agent")) {
                                n = 7;
                            }
                            break;
                        }
                        case 109641799: {
                            if (name.equals("speed")) {
                                n = 6;
                            }
                            break;
                        }
                        case 3526264: {
                            if (name.equals("seek")) {
                                n = 5;
                            }
                            break;
                        }
                        case 94756344: {
                            if (name.equals("close")) {
                                n = 4;
                            }
                            break;
                        }
                        case 106440182: {
                            if (name.equals("pause")) {
                                n = 3;
                            }
                            break;
                        }
                        case 3443508: {
                            if (name.equals("play")) {
                                n = 2;
                            }
                            break;
                        }
                        case -318370553: {
                            if (name.equals("prepare")) {
                                n = 1;
                            }
                            break;
                        }
                        case 3417674: {
                            if (name.equals("open")) {
                                n = 0;
                            }
                            break;
                        }
                    }
                    switch (n) {
                        case 0: {
                            // open drops any old player, takes a new session and URL, and resets
                            // agent and cookie, but does not prepare.
                            MainActivity.this.release();
                            MainActivity.this.session = obj.getInt("session");
                            MainActivity.this.source = obj.getString("url");
                            MainActivity.this.userAgent = "GALBETIA Android Mobile";
                            MainActivity.this.cookie = "";
                            MainActivity.this.state = "IDLE";
                            break;
                        }
                        case 1: {
                            MainActivity.this.prepare();
                            break;
                        }
                        case 2: {
                            // Without a player, play does nothing; in the background it is
                            // deferred to onResume and state reads PAUSED.
                            if (MainActivity.this.player != null) {
                                if (MainActivity.this.foreground) {
                                    MainActivity.this.player.play();
                                    MainActivity.this.setPlaybackKeepScreenOn(true);
                                    MainActivity.this.state = "PLAYING";
                                }
                                else {
                                    MainActivity.this.resumePlaying = true;
                                    MainActivity.this.setPlaybackKeepScreenOn(false);
                                    MainActivity.this.state = "PAUSED";
                                }
                            }
                            break;
                        }
                        case 3: {
                            // Clearing resumePlaying cancels any play that was deferred while in
                            // the background.
                            MainActivity.this.resumePlaying = false;
                            MainActivity.this.setPlaybackKeepScreenOn(false);
                            if (MainActivity.this.player != null) {
                                MainActivity.this.player.pause();
                                MainActivity.this.state = "PAUSED";
                            }
                            break;
                        }
                        case 4: {
                            MainActivity.this.release();
                            // Clearing source makes prepare a no-op until the next open.
                            MainActivity.this.source = "";
                            break;
                        }
                        case 5: {
                            if (MainActivity.this.player != null) {
                                // The position is in milliseconds and is cached right away so
                                // getPosition shows the target before the ticker updates it; the
                                // seeked event echoes the page's token, which defaults to 0.
                                MainActivity.this.player.seekTo(obj.getLong("position"));
                                MainActivity.this.position = obj.getLong("position");
                                MainActivity.this.emit("seeked", obj.optInt("token"));
                            }
                            break;
                        }
                        case 6: {
                            if (MainActivity.this.player != null) {
                                // The value is a rate multiplier, so 1.5 plays half again as fast.
                                MainActivity.this.player.setPlaybackSpeed((float)obj.getDouble("value"));
                            }
                            break;
                        }
                        case 7: {
                            // Takes effect at the next prepare.
                            MainActivity.this.userAgent = obj.getString("value");
                            break;
                        }
                        case 8: {
                            // Takes effect at the next prepare as a Cookie header on media
                            // requests.
                            MainActivity.this.cookie = obj.getString("value");
                            break;
                        }
                        case 9: {
                            // The page lays out the video rectangle in 1920x1080 coordinates
                            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(Math.max(1, (int)(obj.getDouble("w") * MainActivity.this.root.getWidth() / 1920.0)), Math.max(1, (int)(obj.getDouble("h") * MainActivity.this.root.getHeight() / 1080.0)));
                            // Worked example on a 1280x720 root: x=960, y=540, w=960, h=540 gives
                            // a 640x360 view at left 640 and top 360; width and height are kept at
                            // least 1 px. invalidate redraws the WebView so its clip follows the
                            // new rectangle.
                            layoutParams.leftMargin = (int)(obj.getDouble("x") * MainActivity.this.root.getWidth() / 1920.0);
                            layoutParams.topMargin = (int)(obj.getDouble("y") * MainActivity.this.root.getHeight() / 1080.0);
                            MainActivity.this.video.setLayoutParams(layoutParams);
                            MainActivity.this.web.invalidate();
                            break;
                        }
                        case 10: {
                            // INVISIBLE also turns off the clip in draw().
                            MainActivity.this.video.setVisibility(obj.getBoolean("value") ? View.VISIBLE : View.INVISIBLE);
                            MainActivity.this.web.invalidate();
                            break;
                        }
                        case 11: {
                            // Any value containing FULL_SCREEN selects the fill mode. Any other
                            // value selects fit.
                            MainActivity.this.video.setResizeMode(obj.getString("value").contains("FULL_SCREEN") ? AspectRatioFrameLayout.RESIZE_MODE_FILL : AspectRatioFrameLayout.RESIZE_MODE_FIT);
                            break;
                        }
                        case 12: {
                            if (MainActivity.this.player != null) {
                                // A true value hides subtitles.
                                MainActivity.this.player.setTrackSelectionParameters(MainActivity.this.player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, obj.getBoolean("value")).build());
                            }
                            break;
                        }
                        case 13: {
                            if (MainActivity.this.player != null) {
                                // The index uses updateTracks' numbering; the override replaces
                                // that type's selection and re-enables the type, so choosing a
                                // subtitle track undoes muteText. An index out of range changes
                                // nothing.
                                final int index = obj.getInt("index");
                                final Iterator<Tracks.Group> iterator = MainActivity.this.player.getCurrentTracks().getGroups().iterator();
                                int trackIndex = 0;
                                while (iterator.hasNext()) {
                                    final Tracks.Group next = iterator.next();
                                    for (int i = 0; i < next.length; ++i) {
                                        if (!MainActivity.this.trackType(next.getType()).isEmpty()) {
                                            if (trackIndex == index) {
                                                MainActivity.this.player.setTrackSelectionParameters(MainActivity.this.player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(next.getType(), false).setOverrideForType(new TrackSelectionOverride(next.getMediaTrackGroup(), i)).build());
                                            }
                                            ++trackIndex;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 14: {
                            // invalidate makes draw() reapply or drop the clip around the video.
                            MainActivity.this.overlayVisible = obj.getBoolean("value");
                            MainActivity.this.web.invalidate();
                            break;
                        }
                        case 15: {
                            // Shows or hides the soft keyboard for the WebView and switches key
                            // handling in dispatchKeyEvent.
                            MainActivity.this.editing = obj.getBoolean("value");
                            final InputMethodManager inputMethodManager = (InputMethodManager)MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (MainActivity.this.editing) {
                                inputMethodManager.showSoftInput(MainActivity.this.web, InputMethodManager.SHOW_IMPLICIT);
                            }
                            else {
                                inputMethodManager.hideSoftInputFromWindow(MainActivity.this.web.getWindowToken(), 0);
                            }
                            break;
                        }
                        case 16: {
                            MainActivity.this.finish();
                            break;
                        }
                        case 17: {
                            // Reload drops playback and the source, then reloads the start page,
                            // while session, cookie and agent keep their values until the next
                            // open.
                            MainActivity.this.release();
                            MainActivity.this.source = "";
                            MainActivity.this.web.loadUrl("https://appassets.androidplatform.net/assets/www/index.html");
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                catch (final Exception ex) {
                    // Covers every failure in the block above, including JSON errors and player
                    // calls.
                    MainActivity.this.emit("onerror", "ANDROID_PLAYBACK_ERROR");
                }
            });
        }
    }
}
