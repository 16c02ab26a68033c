package com.seldelin.app;

import android.Manifest;
import android.os.Bundle;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.BridgeActivity;

/**
 * The app's one screen: Capacitor's bridge with the PanelFinder plugin,
 * the makzNative microphone channel on its WebView, and the update check
 * each time the app comes to the front.
 */
public class MainActivity extends BridgeActivity {
    /**
     * Set by PanelFinderPlugin.ready on Capacitor's plugin thread. The launch screen stays until
     * then.
     */
    static volatile boolean pageReady = false;

    private ActivityResultCallback<Boolean> asked;
    private final ActivityResultLauncher<String> microphone = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> asked.onActivityResult(granted));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before the bridge is built in super.onCreate.
        registerPlugin(PanelFinderPlugin.class);
        super.onCreate(savedInstanceState);
        MakzMicrophone.install(this, bridge == null ? null : bridge.getWebView());
        // The first frame is held back, so the launch screen stays, until the page is ready.
        findViewById(android.R.id.content).getViewTreeObserver().addOnPreDrawListener(() -> pageReady);
    }

    @Override
    public void onResume() {
        super.onResume();
        MakzUpdater.check(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MakzMicrophone.pause();
    }

    /**
     * Asks Android for the microphone and hands back whether it was granted.
     */
    void askMicrophone(ActivityResultCallback<Boolean> then) {
        asked = then;
        microphone.launch(Manifest.permission.RECORD_AUDIO);
    }
}
