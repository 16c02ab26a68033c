/*
 * Runs DNS-SD discovery for SERVICE, queues each service it finds and resolves them one at a time.
 * Each resolved IPv4 host and port goes to the page as a found event. The page can also set the
 * microphone's trusted panel origin and mark itself ready. start and stop replace or end the
 * discovery listener, and stopDiscovery also clears the queue. Discovery and resolve callbacks
 * both call into resolveNext, so pending's lock guards both the queue and the resolving flag.
 */
package com.seldelin.app;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Listens for {@code _makz._tcp} on the local network and resolves
 * each hit to an IPv4 host and port, which the page receives as
 * "found" events.
 */
@CapacitorPlugin(name = "PanelFinder")
public class PanelFinderPlugin extends Plugin {
    private static final String SERVICE = "_makz._tcp";

    private NsdManager nsd;
    private NsdManager.DiscoveryListener discovery;
    private final Deque<NsdServiceInfo> pending = new ArrayDeque<>();
    /**
     * True while a resolveService call is in flight; it is read and written only under pending's
     * lock.
     */
    private boolean resolving = false;

    @Override
    public void load() {
        nsd = (NsdManager) getContext().getSystemService(Context.NSD_SERVICE);
    }

    @PluginMethod
    public void start(PluginCall call) {
        // Any earlier discovery is ended first, so a second start replaces the listener rather
        // than adding one.
        stopDiscovery();
        if (nsd == null) {
            call.reject("Network discovery is not available on this phone");
            return;
        }
        discovery = new NsdManager.DiscoveryListener() {
            // Failures and lost services are ignored, so the page only ever hears found events.
            @Override public void onStartDiscoveryFailed(String type, int error) {}
            @Override public void onStopDiscoveryFailed(String type, int error) {}
            @Override public void onDiscoveryStarted(String type) {}
            @Override public void onDiscoveryStopped(String type) {}
            @Override public void onServiceLost(NsdServiceInfo info) {}

            @Override public void onServiceFound(NsdServiceInfo info) {
                synchronized (pending) { pending.add(info); }
                resolveNext();
            }
        };
        nsd.discoverServices(SERVICE, NsdManager.PROTOCOL_DNS_SD, discovery);
        // The call is resolved as soon as discovery is requested, so a later start failure is not
        // reported to it.
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        stopDiscovery();
        call.resolve();
    }

    /**
     * The page handed over a panel's address: from this point the
     * microphone answers that panel's origin only.
     */
    @PluginMethod
    public void trustPanel(PluginCall call) {
        String url = call.getString("url");
        if (url == null || (!url.startsWith("http://") && !url.startsWith("https://"))) {
            call.reject("A panel address is needed");
            return;
        }
        MakzMicrophone.trust(getContext(), url);
        call.resolve();
    }

    /**
     * The page reports that it is ready.
     */
    @PluginMethod
    public void ready(PluginCall call) {
        MainActivity.pageReady = true;
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        stopDiscovery();
    }

    private void stopDiscovery() {
        if (discovery != null && nsd != null) {
            // NsdManager throws IllegalArgumentException for a listener it does not hold, such as
            // one whose discovery never started.
            try { nsd.stopServiceDiscovery(discovery); } catch (IllegalArgumentException ignored) {}
        }
        discovery = null;
        synchronized (pending) { pending.clear(); }
    }

    // Resolve one service at a time; the rest wait in pending.
    private void resolveNext() {
        NsdServiceInfo next;
        synchronized (pending) {
            // If two services are found in a row, the first sets resolving and is resolved. The
            // second waits here until resolved() clears the flag and polls it.
            if (resolving) return;
            next = pending.poll();
            if (next == null) return;
            resolving = true;
        }
        nsd.resolveService(next, new NsdManager.ResolveListener() {
            @Override public void onResolveFailed(NsdServiceInfo info, int error) {
                resolved();
            }

            @Override public void onServiceResolved(NsdServiceInfo info) {
                InetAddress host = info.getHost();
                // Hosts that are not IPv4 and ports of zero or below are dropped without an event.
                if (host instanceof Inet4Address && info.getPort() > 0) {
                    JSObject result = new JSObject();
                    result.put("name", info.getServiceName());
                    result.put("host", host.getHostAddress());
                    result.put("port", info.getPort());
                    notifyListeners("found", result);
                }
                resolved();
            }
        });
    }

    private void resolved() {
        // Both outcomes clear the flag and move on, so one failed resolve does not stall the
        // queue.
        synchronized (pending) { resolving = false; }
        resolveNext();
    }
}
