package com.seldelin.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A native microphone for the panel page.
 *
 * The page posts {"type":"start"} on the makzNative message channel;
 * we then capture with AudioRecord at 16 kHz and send back frames of
 * 50 ms — the PCM as base64 and sixteen band levels for display.
 * {"type":"stop"} ends the capture, {"type":"quiet"} ends it and also
 * gives the audio focus back at once.
 *
 * A capture never runs longer than MAX_MS. While listening, exclusive
 * transient audio focus is held so other apps stay silent; it is given
 * back QUIET_FOR_MS after the capture ends.
 *
 * Messages are only answered for the one trusted panel origin; any
 * other origin is told it is untrusted.
 */
final class MakzMicrophone implements WebViewCompat.WebMessageListener {
    /**
     * Stored so the panel origin survives restarts; install reads it back on each launch.
     */
    private static final String PREFS = "makz-microphone";
    private static final long MAX_MS = 60_000; // the longest any one listen may run
    private static final int RATE = 16_000;

    /**
     * 16000 / 20 = 800 samples, which is 1600 bytes of 16-bit PCM per frame.
     */
    private static final int CHUNK = RATE / 20; // 50 ms of audio per frame
    private static final int FFT = 512;         // the most recent samples, used for the band reading
    private static final int BANDS = 16;
    // How long the audio focus is kept after a capture ends.
    private static final long QUIET_FOR_MS = 20_000;

    /**
     * Set by install and trust and read for every message. While it is null, every message is
     * answered as untrusted.
     */
    private static volatile String trusted;
    private static MakzMicrophone instance;

    private final MainActivity activity;
    private volatile boolean running = false;
    private Thread thread;
    private AudioFocusRequest quiet;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable soundBack = this::soundBack;

    private MakzMicrophone(MainActivity activity) { this.activity = activity; }

    /**
     * Restores the trusted panel origin and, where the WebView supports
     * message listeners, registers the makzNative channel.
     */
    static void install(MainActivity activity, WebView web) {
        trusted = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("panel", null);
        if (web == null || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        instance = new MakzMicrophone(activity);
        // Every origin may post on this channel; onPostMessage does the origin check itself.
        WebViewCompat.addWebMessageListener(web, "makzNative", Collections.singleton("*"), instance);
    }

    /**
     * Trusts the origin of this panel address, and only that one from
     * now on — until the next call.
     */
    static void trust(Context context, String panelUrl) {
        String origin = originOf(Uri.parse(panelUrl));
        trusted = origin;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("panel", origin).apply();
    }

    static void pause() {
        MakzMicrophone m = instance;
        // Unlike a normal end, the focus is released right away instead of after QUIET_FOR_MS.
        if (m != null) { m.stop(); m.soundBack(); }
    }

    /**
     * Takes exclusive transient audio focus while listening, and
     * cancels any pending release of it.
     */
    private void hush() {
        // The release posted when the previous capture ended is cancelled here, so the focus is
        // held without a gap.
        main.removeCallbacks(soundBack);
        if (quiet != null) return; // already hushed: the pending release was cancelled above
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        AudioFocusRequest req = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .setOnAudioFocusChangeListener(change -> {}) // transient session; losing it changes nothing
                .build();
        // If the request is refused, quiet stays null: the capture still runs and the next hush
        // asks again.
        if (am.requestAudioFocus(req) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) quiet = req;
    }

    private void soundBack() {
        // A delayed release still pending would find quiet null and do nothing, but it is removed
        // anyway.
        main.removeCallbacks(soundBack);
        if (quiet == null) return;
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) am.abandonAudioFocusRequest(quiet);
        quiet = null;
    }

    private static String originOf(Uri uri) {
        if (uri == null || uri.getScheme() == null || uri.getHost() == null) return null;
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        int port = uri.getPort();
        boolean implicit = port == -1
                || (scheme.equals("http") && port == 80)
                || (scheme.equals("https") && port == 443);
        return scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT) + (implicit ? "" : ":" + port);
    }

    @Override
    public void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
                              boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        String origin = originOf(sourceOrigin);
        // Only main-frame messages with data count; an untrusted origin
        // is told so.
        if (!isMainFrame || message.getData() == null) return;
        // The comparison is exact, including scheme and port.
        if (origin == null || !origin.equals(trusted)) {
            send(replyProxy, "{\"type\":\"error\",\"problem\":\"untrusted\"}");
            return;
        }
        String type;
        // Malformed JSON is dropped silently. A missing "type" reads as "", which matches no
        // command.
        try { type = new JSONObject(message.getData()).optString("type"); }
        catch (JSONException e) { return; }
        if ("start".equals(type)) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                begin(replyProxy);
            } else {
                activity.askMicrophone(granted -> {
                    if (granted) begin(replyProxy);
                    else send(replyProxy, "{\"type\":\"error\",\"problem\":\"denied\"}");
                });
            }
        } else if ("stop".equals(type)) {
            stop();
        } else if ("quiet".equals(type)) {
            stop();
            soundBack();
        }
    }

    private synchronized void begin(JavaScriptReplyProxy reply) {
        // This joins the previous worker. Its finally block posts a delayed release, and hush
        // below then cancels it.
        stop(); // one capture at a time
        int floor = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record;
        try {
            // Math.max(floor, 6400): four 50 ms chunks of 800 16-bit samples, or 200 ms.
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(floor, CHUNK * 2 * 4));
        } catch (RuntimeException e) {
            send(reply, "{\"type\":\"error\",\"problem\":\"busy\"}");
            return;
        }
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            send(reply, "{\"type\":\"error\",\"problem\":\"busy\"}");
            return;
        }
        record.startRecording();
        // startRecording can fail without throwing: check that it really records.
        if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            record.release();
            send(reply, "{\"type\":\"error\",\"problem\":\"busy\"}");
            return;
        }
        // Focus is taken only once recording really runs, so a "busy" error never silences other
        // apps.
        hush();
        running = true;
        send(reply, "{\"type\":\"started\"}");
        thread = new Thread(() -> {
            short[] chunk = new short[CHUNK];
            short[] window = new short[FFT];
            // The limit is wall-clock time: 60 s from the start, however many frames were read.
            long deadline = System.currentTimeMillis() + MAX_MS;
            try {
                while (running && System.currentTimeMillis() < deadline) {
                    int got = record.read(chunk, 0, CHUNK);
                    // Negative values are AudioRecord error codes, and zero means nothing more
                    // came.
                    if (got <= 0) break;
                    // The window always holds the newest 512 samples. With got = 800, that is the
                    // last 512 of the chunk. With got = 200, the newest 312 old samples move to
                    // the front and the 200 new ones follow.
                    if (got >= FFT) {
                        System.arraycopy(chunk, got - FFT, window, 0, FFT);
                    } else {
                        System.arraycopy(window, got, window, 0, FFT - got);
                        System.arraycopy(chunk, 0, window, FFT - got, got);
                    }
                    // The low byte comes first, so sample -2 (0xFFFE) becomes FE FF.
                    byte[] pcm = new byte[got * 2]; // 16-bit little-endian PCM
                    for (int i = 0; i < got; i++) {
                        pcm[i * 2] = (byte) (chunk[i] & 0xFF);
                        pcm[i * 2 + 1] = (byte) ((chunk[i] >> 8) & 0xFF);
                    }
                    JSONObject frame = new JSONObject();
                    frame.put("type", "audio");
                    // NO_WRAP keeps line breaks out of the JSON string. 1600 bytes become 2136
                    // characters.
                    frame.put("pcm", Base64.encodeToString(pcm, Base64.NO_WRAP));
                    frame.put("bands", new JSONArray(bands(window)));
                    send(reply, frame.toString());
                }
            } catch (JSONException | RuntimeException ignored) {
                // A failed read or frame ends the capture.
            } finally {
                try { record.stop(); } catch (RuntimeException ignored) {}
                record.release();
                // running is cleared before "ended" is sent, so a "start" that reacts to "ended"
                // is not blocked by stale state.
                running = false;
                send(reply, "{\"type\":\"ended\"}");
                // Give the audio focus back a while after the capture ends.
                main.postDelayed(soundBack, QUIET_FOR_MS);
            }
        }, "makz-microphone");
        thread.start();
    }

    private synchronized void stop() {
        // The loop checks running once per read, so it stops within about one 50 ms read. join
        // waits at most 500 ms for it.
        running = false;
        Thread t = thread;
        if (t != null) {
            try { t.join(500); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
            thread = null;
        }
    }

    private void send(JavaScriptReplyProxy reply, String wire) {
        // Frames come from the capture thread, so each reply is handed to the UI thread before
        // postMessage.
        activity.runOnUiThread(() -> {
            try { reply.postMessage(wire); } catch (RuntimeException ignored) {
                // The page is gone; there is nobody to tell.
            }
        });
    }

    /** Sixteen log-spaced bands, 120 Hz..4 kHz, 0..1 from -85 dB to -20 dB. */
    private static double[] bands(short[] window) {
        double[] re = new double[FFT];
        double[] im = new double[FFT];
        for (int i = 0; i < FFT; i++) {
            // The symmetric Hann window has a coherent gain of 0.5.
            double hann = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (FFT - 1)); // Hann window
            re[i] = window[i] / 32768.0 * hann;
        }
        fft(re, im);
        double lo = Math.log(120), hi = Math.log(4000);
        double[] levels = new double[BANDS];
        for (int b = 0; b < BANDS; b++) {
            // every band covers at least one FFT bin, starting from bin 1
            int start = Math.max(1, (int) Math.floor(Math.exp(b * (hi - lo) / BANDS + lo) / ((double) RATE / FFT)));
            int end = Math.max(start + 1, (int) Math.floor(Math.exp((hi - lo) * (b + 1) / BANDS + lo) / ((double) RATE / FFT)));
            double peak = 0;
            for (int i = start; i < end && i < FFT / 2; i++) {
                // Dividing by FFT / 4 = 128 undoes N/2 and the Hann gain, so a full-scale sine
                // reads as 1.0, or 0 dB.
                peak = Math.max(peak, Math.hypot(re[i], im[i]) / (FFT / 4));
            }
            double db = 20 * Math.log10(Math.max(peak, 1e-9));
            // -52.5 dB maps to (−52.5 + 85) / 65 = 0.5. Silence is floored at 1e-9 (−180 dB) and
            // maps to 0. Levels are rounded to two decimals.
            levels[b] = Math.round(Math.min(1, Math.max(0, (db + 85) / 65)) * 100) / 100.0;
        }
        return levels;
    }

    private static void fft(double[] re, double[] im) {
        int n = re.length;
        // This is an in-place radix-2 FFT, so n must be a power of two (512). This loop reorders
        // the data by bit-reversed index. The i < j test swaps each pair only once.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) { double t = re[i]; re[i] = re[j]; re[j] = t; t = im[i]; im[i] = im[j]; im[j] = t; }
        }
        for (int len = 2; len <= n; len <<= 1) {
            // The twiddle factor advances by complex multiplication instead of cos/sin per k.
            double ang = -2 * Math.PI / len, wr = Math.cos(ang), wi = Math.sin(ang);
            for (int i = 0; i < n; i += len) {
                double ur = 1, ui = 0;
                for (int k = 0; k < len / 2; k++) {
                    int a = i + k, b = a + len / 2;
                    double xr = re[b] * ur - im[b] * ui, xi = re[b] * ui + im[b] * ur;
                    re[b] = re[a] - xr; im[b] = im[a] - xi;
                    re[a] += xr; im[a] += xi;
                    double next = ur * wr - ui * wi; ui = ur * wi + ui * wr; ur = next;
                }
            }
        }
    }
}
