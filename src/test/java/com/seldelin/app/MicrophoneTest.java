/*
 * Tests the makzNative microphone channel under Robolectric. A fake audio source plays a known
 * tone, and a Page posts start, stop and quiet messages as the panel's page would. The assertions
 * read the JSON replies and the shadowed audio-focus requests and releases. Before each test the
 * panel origin is trusted through the PanelFinder trustPanel call. After each test the capture is
 * paused. The helpers grant RECORD_AUDIO before start, except where a test wants the permission
 * prompt, and every await runs the main looper so that replies posted there arrive.
 */
package com.seldelin.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Base64;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class MicrophoneTest {
    /** A microphone that hears a 1 kHz tone at half of full scale; each read takes 20 ms. */
    private static final class Tone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Sample index that carries over from one read to the next, so the sine wave stays
         * continuous across buffers.
         */
        private int next = 0;

        static short sample(int i) {
            // At a 16 kHz rate a 1 kHz tone repeats every 16 samples: i = 0 gives 0, i = 4 gives
            // sin(π/2) × 16000 = 16000, and i = 12 gives -16000. 16000 is about half of the 32767
            // short range.
            return (short) Math.round(16000 * Math.sin(2 * Math.PI * 1000 * i / 16000.0));
        }

        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++) buffer[offset + i] = sample(next++);
            // Paces each read like a live microphone. An interrupt during the wait is swallowed
            // and the buffer still counts as filled.
            try { Thread.sleep(20); } catch (InterruptedException ignored) {}
            return size;
        }
    }

    private ActivityController<MainActivity> app;
    private Page panel;

    @Before
    public void trustThePanel() throws Exception {
        // Installed before launch, so the recorder a capture opens reads this tone.
        ShadowAudioRecord.setSource(new Tone());
        launch();
        Page page = new Page(app.get());
        // The URL carries a trailing path; trustPanel stores only the origin, as PanelFinderTest
        // shows.
        page.answer(page.call("trustPanel", "{\"url\":\"" + Page.PANEL + "/\"}"));
    }

    @After
    public void endTheCapture() {
        // pause is a static call, so a capture still running at the end of one test is ended
        // before the next test launches.
        MakzMicrophone.pause();
    }

    private void launch() {
        app = Page.launch();
        panel = new Page(app.get());
    }

    private void grant() {
        shadowOf(app.get().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private ShadowAudioManager audio() {
        return shadowOf(app.get().getSystemService(AudioManager.class));
    }

    private void listen() throws InterruptedException {
        grant();
        // The permission is granted first, so start goes straight to capturing instead of to the
        // permission prompt.
        panel.say(Page.PANEL, "start");
        panel.awaitType("started");
    }

    @Test
    public void startSendsFramesUntilStopAndHoldsTheFocusTwentySecondsMore() throws Exception {
        listen();
        ShadowAudioManager.AudioFocusRequest focus = audio().getLastAudioFocusRequest();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE, focus.durationHint);
        JSONObject frame = panel.awaitType("audio");
        byte[] pcm = Base64.decode(frame.getString("pcm"), Base64.DEFAULT);
        // 1600 bytes are 800 16-bit samples, which is 50 ms at the tone's 16 kHz rate.
        assertEquals(1600, pcm.length);
        for (int i = 0; i < 800; i++) {
            // Each sample is little-endian. The low byte is masked to stay unsigned, and the high
            // byte's sign carries into the short.
            assertEquals(Tone.sample(i), (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8)));
        }
        JSONArray bands = frame.getJSONArray("bands");
        assertEquals(16, bands.length());
        // Of the 16 bands, index 9 should read full strength for the 1 kHz tone and index 0 nearly
        // nothing, each within 0.01.
        assertEquals("the 1 kHz band", 1, bands.getDouble(9), 0.01);
        assertEquals("the 120 Hz band", 0, bands.getDouble(0), 0.01);
        panel.say(Page.PANEL, "stop");
        panel.awaitType("ended");
        // Stop sends ended but keeps the focus. Only 20 seconds of main-looper time later is that
        // same request given back.
        assertNull(audio().getLastAbandonedAudioFocusRequest());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertSame(focus.audioFocusRequest, audio().getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void quietEndsTheCaptureAndGivesTheFocusBackAtOnce() throws Exception {
        listen();
        panel.say(Page.PANEL, "quiet");
        panel.awaitType("ended");
        assertSame(audio().getLastAudioFocusRequest().audioFocusRequest, audio().getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void startAsksForTheMicrophoneAndARefusalAnswersDenied() throws Exception {
        // The first round is refused and the second is granted. Each start must launch its own
        // permission request for RECORD_AUDIO.
        for (int result : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            panel.say(Page.PANEL, "start");
            ShadowActivity.IntentForResult asked = shadowOf(app.get()).getNextStartedActivityForResult();
            String[] permissions = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, permissions);
            // Android answers as the permission dialog closes.
            shadowOf(app.get()).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
        }
        // await scans every reply kept so far, so the denied answer from the first round is still
        // found after the second.
        panel.await(reply -> "denied".equals(reply.optString("problem")));
        panel.awaitType("started");
    }

    @Test
    public void otherOriginsAreUntrustedAndUnreadableMessagesChangeNothing() throws Exception {
        grant();
        // Same host as the panel but a different port, so the origin check must include the port.
        panel.say("http://192.168.1.20:8081", "start");
        assertEquals("untrusted", panel.awaitType("error").getString("problem"));
        // Cleared so that only replies to the messages below are counted.
        panel.replies.clear();
        // Null data, cut-off JSON, an unknown type and a missing type: none of them may produce a
        // reply or start a capture.
        for (String data : new String[] {null, "{\"type\":", "{\"type\":\"dance\"}", "{}"}) {
            panel.post("makzNative", Page.PANEL, true, data);
        }
        // A valid start from a subframe must be ignored, as opposed to refused with an error.
        panel.post("makzNative", Page.PANEL, false, "{\"type\":\"start\"}");
        // Idling lets any reply the main thread would post arrive before the empty check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(panel.replies.isEmpty());
        assertNull(audio().getLastAudioFocusRequest());
    }

    @Test
    public void theStoredPanelIsTrustedAfterARestart() throws Exception {
        // The first activity is torn down so that the relaunch reads its trusted origin afresh
        // from the preferences.
        app.pause().stop().destroy();
        // What a new process has: only the stored origin, here another panel's.
        String stored = "http://192.168.1.30";
        // commit writes synchronously, so the value is in place before launch.
        app.get().getSharedPreferences("makz-microphone", Context.MODE_PRIVATE).edit().putString("panel", stored).commit();
        launch();
        grant();
        panel.say(stored, "start");
        panel.awaitType("started");
    }

    @Test
    public void pausingEndsTheCaptureAndGivesTheFocusBackAtOnce() throws Exception {
        listen();
        // Pausing the activity reaches MakzMicrophone.pause through onPause.
        app.pause();
        panel.awaitType("ended");
        assertSame(audio().getLastAudioFocusRequest().audioFocusRequest, audio().getLastAbandonedAudioFocusRequest());
    }
}
