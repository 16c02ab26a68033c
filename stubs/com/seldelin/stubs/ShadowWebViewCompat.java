package com.seldelin.stubs;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device WebView's message channels: it keeps each listener registered on a WebView
 * under its JavaScript object name, so that a test can post messages on it as a page would.
 */
@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
    private static final Map<WebView, Map<String, WebViewCompat.WebMessageListener>> listeners =
            Collections.synchronizedMap(new WeakHashMap<>());

    @Implementation
    protected static void addWebMessageListener(WebView webView, String jsObjectName,
            Set<String> allowedOriginRules, WebViewCompat.WebMessageListener listener) {
        listeners.computeIfAbsent(webView, view -> new HashMap<>()).put(jsObjectName, listener);
    }

    /** The listener last registered on this WebView under this name, or null. */
    public static WebViewCompat.WebMessageListener listener(WebView webView, String jsObjectName) {
        return listeners.getOrDefault(webView, Collections.emptyMap()).get(jsObjectName);
    }
}
