/*
 * Checks what a launch sets up: the bridge loads its local page, PanelFinder is registered, and
 * makzNative has a listener. It also checks that every id in the R class resolves to a resource of
 * the matching type and name.
 */
package com.seldelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;

import com.getcapacitor.Bridge;
import com.seldelin.stubs.ShadowWebViewCompat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchLoadsThePageWithThePluginAndTheMicrophoneChannel() {
        MainActivity activity = Page.launch().get();
        Bridge bridge = activity.getBridge();
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertNotNull(bridge.getPlugin("PanelFinder"));
        assertNotNull(ShadowWebViewCompat.listener(bridge.getWebView(), "makzNative"));
    }

    @Test
    public void committedIdsNameTheirResources() throws Exception {
        Resources resources = Page.launch().get().getResources();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getFields()) {
                // R's fields are static, so getInt takes no instance.
                int id = field.getInt(null);
                assertEquals(type.getSimpleName(), resources.getResourceTypeName(id));
                // Resource names with dots appear in R with underscores, so the names are compared
                // after that replacement.
                assertEquals(field.getName(), resources.getResourceEntryName(id).replace('.', '_'));
            }
        }
    }
}
