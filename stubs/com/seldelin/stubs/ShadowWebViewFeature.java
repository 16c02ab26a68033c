package com.seldelin.stubs;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device WebView's feature list, which Robolectric's WebView lacks: it reports
 * web message listeners (and nothing else) as supported, so that the app and Capacitor register
 * their channels with {@link ShadowWebViewCompat}.
 */
@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
    @Implementation
    protected static boolean isFeatureSupported(String feature) {
        return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
    }
}
