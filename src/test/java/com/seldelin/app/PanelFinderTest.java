/*
 * Tests the PanelFinder Capacitor plugin by calling its methods through Page over the bridge
 * channel and reading the bridge's answers. The tests cover discovery of _makz._tcp services
 * through Robolectric's shadowed NsdManager, ending discovery on stop and on destroy, the error
 * when the phone has no NSD service, and how trustPanel stores an origin. They also cover the
 * ready call that lets the first frame draw, and which links stay inside the WebView. The tests
 * drive the discovery callbacks by hand: they fetch the listeners the plugin registered and invoke
 * the found, resolved and failed callbacks themselves.
 */
package com.seldelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.ViewTreeObserver;

import java.net.InetAddress;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class PanelFinderTest {
    /**
     * An info carrying only a name and type. Tests use it both to announce a service and to look
     * up that service's resolve listeners.
     */
    private static NsdServiceInfo service(String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType("_makz._tcp");
        return info;
    }

    private static ShadowNsdManager nsd(MainActivity activity) {
        return shadowOf(activity.getSystemService(NsdManager.class));
    }

    /** Robolectric answers null where no listener is registered. */
    private static int discoveries(MainActivity activity) {
        // Both the null answer and an empty list count as no discovery running.
        List<NsdManager.DiscoveryListener> listeners = nsd(activity).getDiscoveryListeners("_makz._tcp");
        return listeners == null ? 0 : listeners.size();
    }

    @Test
    public void startReportsIpv4PanelsWithPortsOneResolveAtATime() throws Exception {
        MainActivity activity = Page.launch().get();
        Page page = new Page(activity);
        // The found listener is added before start, so no event is missed. Its call id later picks
        // its events out of all the replies.
        String found = page.call("addListener", "{\"eventName\":\"found\"}");
        assertTrue(page.answer(page.call("start", "{}")).getBoolean("success"));
        // Start registers exactly one discovery listener, as stopAndDestroyEndTheDiscovery counts.
        NsdManager.DiscoveryListener discovery = nsd(activity).getDiscoveryListeners("_makz._tcp").get(0);
        // Only kitchen and hall should be reported. v6 resolves to an IPv6 address, portless
        // resolves with port 0, and broken fails to resolve.
        String[] names = {"kitchen", "v6", "portless", "broken", "hall"};
        for (String name : names) discovery.onServiceFound(service(name));
        String[] hosts = {"192.168.1.20", "fe80::1", "192.168.1.21", null, "192.168.1.22"};
        int[] ports = {8080, 8080, 0, 0, 80};
        for (int i = 0; i < names.length; i++) {
            // Only the service being resolved has a resolve listener; the rest wait.
            if (i + 1 < names.length) assertNull(nsd(activity).getResolveListeners(service(names[i + 1])));
            List<NsdManager.ResolveListener> resolve = nsd(activity).getResolveListeners(service(names[i]));
            assertEquals(1, resolve.size());
            NsdServiceInfo info = service(names[i]);
            if (hosts[i] == null) {
                // A failed resolve reports nothing, but the queue still moves on to the next
                // service.
                resolve.get(0).onResolveFailed(info, NsdManager.FAILURE_INTERNAL_ERROR);
                continue;
            }
            info.setHost(InetAddress.getByName(hosts[i]));
            info.setPort(ports[i]);
            resolve.get(0).onServiceResolved(info);
        }
        StringBuilder events = new StringBuilder();
        // The replies also hold the answers to addListener and start, so only those with the found
        // call's id are read.
        for (JSONObject reply : page.replies) {
            if (!found.equals(reply.optString("callbackId"))) continue;
            JSONObject data = reply.getJSONObject("data");
            events.append(data.getString("name")).append(' ').append(data.getString("host")).append(':')
                    .append(data.getInt("port")).append(';');
        }
        assertEquals("kitchen 192.168.1.20:8080;hall 192.168.1.22:80;", events.toString());
    }

    @Test
    public void stopAndDestroyEndTheDiscovery() throws Exception {
        ActivityController<MainActivity> app = Page.launch();
        Page page = new Page(app.get());
        page.answer(page.call("start", "{}"));
        assertTrue(page.answer(page.call("stop", "{}")).getBoolean("success"));
        // Stop removes the discovery listener; starting again registers exactly one, and
        // destroying the activity removes it again.
        assertEquals(0, discoveries(app.get()));
        page.answer(page.call("start", "{}"));
        assertEquals(1, discoveries(app.get()));
        app.pause().stop().destroy();
        assertEquals(0, discoveries(app.get()));
    }

    @Test
    public void startIsRejectedWithoutNetworkDiscovery() throws Exception {
        // The activity is built but not yet created, so the NSD service can be removed from its
        // context before the plugin looks it up.
        ActivityController<MainActivity> app = Page.build();
        ShadowContextImpl context = Shadow.extract(app.get().getBaseContext());
        context.removeSystemService(Context.NSD_SERVICE);
        app.setup();
        Page page = new Page(app.get());
        JSONObject answer = page.answer(page.call("start", "{}"));
        assertFalse(answer.getBoolean("success"));
        assertEquals("Network discovery is not available on this phone", answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void trustPanelKeepsTheOriginAndRejectsOtherAddresses() throws Exception {
        MainActivity activity = Page.launch().get();
        Page page = new Page(activity);
        // An ftp URL is refused with an error and nothing is stored.
        JSONObject rejected = page.answer(page.call("trustPanel", "{\"url\":\"ftp://192.168.1.20/\"}"));
        assertEquals("A panel address is needed", rejected.getJSONObject("error").getString("message"));
        SharedPreferences prefs = activity.getSharedPreferences("makz-microphone", Context.MODE_PRIVATE);
        // The origin is kept without its path, in lower case and without a default port.
        page.answer(page.call("trustPanel", "{\"url\":\"http://Panel.Local:80/panel\"}"));
        assertEquals("http://panel.local", prefs.getString("panel", null));
        assertTrue(page.answer(page.call("trustPanel", "{\"url\":\"http://192.168.1.20:8080/panel\"}"))
                .getBoolean("success"));
        // A non-default port is kept, and the new origin replaces the one stored before.
        assertEquals(Page.PANEL, prefs.getString("panel", null));
    }

    @Test
    public void readyReleasesTheLaunchScreen() throws Exception {
        // pageReady is static, so it is reset here so that the launch starts with the frame held.
        MainActivity.pageReady = false;
        MainActivity activity = Page.launch().get();
        ViewTreeObserver observer = activity.findViewById(android.R.id.content).getViewTreeObserver();
        // dispatchOnPreDraw answers true when a listener cancels the draw, which it does while
        // pageReady is false.
        assertTrue("the first frame waits", observer.dispatchOnPreDraw());
        Page page = new Page(activity);
        page.answer(page.call("ready", "{}"));
        assertFalse(observer.dispatchOnPreDraw());
    }

    @Test
    public void panelAddressesOpenInsideTheApp() {
        MainActivity activity = Page.launch().get();
        // launchIntent answers false for a panel origin, so the WebView loads it itself and no
        // activity is started. It answers true for another host.
        assertFalse(activity.getBridge().launchIntent(Uri.parse(Page.PANEL + "/")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.getBridge().launchIntent(Uri.parse("https://elsewhere.example/")));
    }
}
