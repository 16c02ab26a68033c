package com.seldelin.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import com.seldelin.stubs.ShadowWebViewCompat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** A page in the app's WebView: it posts on the WebView's channels and keeps what it is sent. */
final class Page extends JavaScriptReplyProxy {
    static final String PANEL = "http://192.168.1.20:8080";

    final List<JSONObject> replies = new CopyOnWriteArrayList<>();
    private final MainActivity activity;
    private int calls = 0;

    Page(MainActivity activity) { this.activity = activity; }

    /** The app's activity, not yet created, on a WebView new enough for Capacitor. */
    static ActivityController<MainActivity> build() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class);
    }

    /** Launches the app as Android does. */
    static ActivityController<MainActivity> launch() {
        return build().setup();
    }

    void post(String channel, String origin, boolean mainFrame, String data) {
        ShadowWebViewCompat.listener(activity.getBridge().getWebView(), channel).onPostMessage(
                activity.getBridge().getWebView(), new WebMessageCompat(data), Uri.parse(origin), mainFrame, this);
    }

    /** Posts on makzNative from the main frame of this origin. */
    void say(String origin, String type) {
        post("makzNative", origin, true, "{\"type\":\"" + type + "\"}");
    }

    /** Calls a PanelFinder method as the app's page does; returns the call's id. */
    String call(String method, String options) {
        String id = "call" + ++calls;
        // The plugin thread waits until the bridge has taken this page's reply channel.
        CountDownLatch posted = new CountDownLatch(1);
        activity.getBridge().execute(() -> {
            try { posted.await(); } catch (InterruptedException ignored) {}
        });
        post("androidBridge", activity.getBridge().getLocalUrl(), true, "{\"type\":\"message\",\"callbackId\":\"" + id
                + "\",\"pluginId\":\"PanelFinder\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        posted.countDown();
        return id;
    }

    /** The bridge's answer to a call. */
    JSONObject answer(String id) throws InterruptedException {
        return await(reply -> id.equals(reply.optString("callbackId")));
    }

    /** Runs the main thread until a reply matches, for at most five seconds. */
    JSONObject await(Predicate<JSONObject> wanted) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (JSONObject reply : replies) if (wanted.test(reply)) return reply;
        }
        throw new AssertionError("No such reply in " + replies);
    }

    JSONObject awaitType(String type) throws InterruptedException {
        return await(reply -> type.equals(reply.optString("type")));
    }

    @Override
    public void postMessage(String message) {
        try { replies.add(new JSONObject(message)); } catch (JSONException e) { throw new AssertionError(message, e); }
    }

    @Override
    public void postMessage(byte[] message) {
        throw new AssertionError("Only text is sent");
    }
}
