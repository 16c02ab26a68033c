/*
 * Checks a remote JSON manifest on a background thread. If the manifest names a higher version
 * code than the installed one, its download address starts with FROM, and the user has not put
 * that version off, a dialog on the UI thread offers to open the address. check limits how often
 * the fetch runs with a per-process flag and a timestamp kept in shared preferences, and busy
 * keeps two fetches from overlapping. The Later choice is kept in a static set, so it lasts only
 * as long as the process.
 */
package com.seldelin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Looks at the update manifest once per run and then at most every
 * EVERY_MS. When it names a newer version code with a download under
 * FROM, the user is asked whether to open that download; "Later"
 * hides that version for the rest of the run.
 */
final class MakzUpdater {
    private static final String MANIFEST = "https://updates.example/app/latest.json";
    private static final String PREFS = "makz-updater";
    private static final long EVERY_MS = 30 * 60 * 1000; // the least time between two manifest checks
    private static final String FROM = "https://updates.example/download/"; // downloads are only offered from here

    /**
     * Version codes the user answered Later for, held in memory only and never written to
     * preferences.
     */
    private static final Set<Integer> later = new HashSet<>();
    private static boolean lookedThisRun = false;
    private static volatile boolean busy = false;

    private MakzUpdater() {}

    static void check(Activity activity) {
        if (busy) return;
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // The first call in a process always fetches. After that, a call fetches only once
        // EVERY_MS has passed since the stored time: if the check ran at t, a call at t + 10 min
        // returns here and a call at t + 31 min fetches.
        if (lookedThisRun && now - prefs.getLong("checked", 0) < EVERY_MS) return;
        lookedThisRun = true;
        // The time is stored before the fetch, so a failed fetch still counts as a check.
        prefs.edit().putLong("checked", now).apply();
        busy = true;
        new Thread(() -> {
            try {
                JSONObject latest = new JSONObject(read(MANIFEST));
                int code = latest.getInt("versionCode");
                String name = latest.getString("version");
                String apk = latest.getString("url");
                // A missing field, bad JSON, a network error or an unknown package all land in the
                // catch below, so nothing is offered.
                if (code > installedCode(activity) && apk.startsWith(FROM)
                        && !later.contains(code)) {
                    activity.runOnUiThread(() -> offer(activity, code, name, apk));
                }
            } catch (Exception ignored) {
                // No network or no usable manifest: nothing to offer.
            } finally {
                busy = false;
            }
        }, "makz-updater").start();
    }

    private static void offer(Activity activity, int code, String name, String apk) {
        // The fetch can finish after the activity has closed, and no dialog is shown then.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // Polish text when the device language is Polish, English otherwise.
        boolean pl = Locale.getDefault().getLanguage().equals("pl");
        new AlertDialog.Builder(activity)
                .setTitle(pl ? "Nowa wersja aplikacji" : "A new version of the app")
                .setMessage(pl
                        ? "Jest MAKZ Home " + name + ". Pobierz ją i zainstaluj na tę wersję; "
                          + "ustawienia zostaną."
                        : "MAKZ Home " + name + " is out. Download it and install it over this "
                          + "one; your settings stay.")
                .setPositiveButton(pl ? "Pobierz" : "Download", (d, w) -> {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apk)));
                    } catch (ActivityNotFoundException ignored) {
                        // No app on the phone can open the link.
                    }
                })
                .setNegativeButton(pl ? "Później" : "Later", (d, w) -> later.add(code))
                .show();
    }

    private static long installedCode(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // From API 28 the long version code is read; older releases only have the int versionCode.
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    private static String read(String address) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        c.setConnectTimeout(10_000);
        c.setReadTimeout(10_000);
        c.setUseCaches(false);
        try (InputStream in = c.getInputStream()) {
            if (c.getResponseCode() != 200) throw new IllegalStateException("manifest " + c.getResponseCode());
            // At most 64 KiB is read, and anything beyond that is cut off before parsing.
            byte[] buf = new byte[65536];
            int n = 0, r;
            while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) n += r;
            return new String(buf, 0, n, StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }
}
