/*
 * Tests the update check that runs on each resume, against a local HTTPS server that counts its
 * manifest reads. A newer versionCode brings a dialog whose download button opens the APK URL, and
 * the Later button hides that version for the run. Older versions and downloads on another host
 * bring no offer, a check within thirty minutes does not fetch the manifest, and the dialog
 * follows the phone's language. checked() waits for the update threads and idles the main looper,
 * so any dialog has been shown before it is read.
 */
package com.seldelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.seldelin.stubs.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private static final String DOWNLOAD = "https://updates.example/download/app-";
    private UpdateServer server;
    private ActivityController<MainActivity> app;

    @Before
    public void startTheUpdateHost() throws Exception {
        // Waits out update checks left from an earlier test, so they can neither read this test's
        // server nor show a dialog here.
        checked();
        server = new UpdateServer();
    }

    @After
    public void stopTheUpdateHost() {
        server.close();
    }

    private static String manifest(int code, String url) {
        return "{\"versionCode\":" + code + ",\"version\":\"" + code + ".0\",\"url\":\"" + url + "\"}";
    }

    /** Waits for the update checks under way, then for what they show. */
    private static AlertDialog checked() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Each join is bounded at ten seconds.
            if (thread.getName().equals("makz-updater")) thread.join(10_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Null when no dialog has been shown since the last reset.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app comes to the front again, 30 minutes after the last check. */
    private AlertDialog comeBackLater() throws InterruptedException {
        ShadowAlertDialog.reset();
        // Setting the stored check time back thirty minutes makes the resume below fetch the
        // manifest again.
        app.get().getSharedPreferences("makz-updater", Context.MODE_PRIVATE).edit()
                .putLong("checked", System.currentTimeMillis() - 30 * 60 * 1000).commit();
        app.pause().resume();
        return checked();
    }

    @Test
    public void aNewerVersionIsOfferedAndDownloadOpensIt() throws Exception {
        server.serve(manifest(2, DOWNLOAD + "2.apk"));
        app = Page.launch();
        AlertDialog dialog = checked();
        assertEquals("A new version of the app", shadowOf(dialog).getTitle());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent opened = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(DOWNLOAD + "2.apk", opened.getDataString());
    }

    @Test
    public void laterHidesThatVersionForTheRun() throws Exception {
        server.serve(manifest(3, DOWNLOAD + "3.apk"));
        app = Page.launch();
        click(checked(), AlertDialog.BUTTON_NEGATIVE);
        assertNull(comeBackLater());
        // Two reads: one at launch and one on coming back. The manifest is still fetched after
        // Later, but no dialog is shown.
        assertEquals(2, server.reads.get());
    }

    @Test
    public void noOfferForAnOlderVersionOrADownloadElsewhere() throws Exception {
        server.serve(manifest(1, DOWNLOAD + "1.apk"));
        app = Page.launch();
        assertNull(checked());
        server.serve(manifest(4, "https://elsewhere.example/app-4.apk"));
        assertNull(comeBackLater());
        assertEquals(2, server.reads.get());
    }

    @Test
    public void aSecondCheckWithinThirtyMinutesDoesNotReadTheManifest() throws Exception {
        app = Page.launch();
        checked();
        // This resume comes well within thirty minutes of the launch check, so the manifest must
        // not be read a second time.
        app.pause().resume();
        checked();
        assertEquals(1, server.reads.get());
    }

    @Test
    @Config(qualifiers = "pl")
    public void theOfferIsInPolishOnAPolishPhone() throws Exception {
        server.serve(manifest(5, DOWNLOAD + "5.apk"));
        app = Page.launch();
        AlertDialog dialog = checked();
        assertEquals("Nowa wersja aplikacji", shadowOf(dialog).getTitle());
        assertEquals("Pobierz", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("Później", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    }
}
