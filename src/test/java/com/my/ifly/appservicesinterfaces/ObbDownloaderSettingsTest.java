/*
 * Checks how the downloader settings are read from an asset the application ships. When the asset
 * is there, the downloader is on and a service key comes back; when it is missing, both calls fall
 * back to off and an empty key instead of failing.
 */
package com.my.ifly.appservicesinterfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObbDownloaderSettingsTest {
    @Test
    public void readsTheShippedDownloaderJson() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(ObbDownloaderSettings.GetEnableObbDownloader(context));
        assertEquals("licence-public-key", ObbDownloaderSettings.GetServiceKey(context));
    }

    @Test
    public void missingSettingsTurnTheDownloaderOff() {
        // Handing back the system asset manager hides only the application's own assets, so the
        // settings asset cannot be found while the rest of the context is unchanged.
        Context withoutAsset = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        };
        assertFalse(ObbDownloaderSettings.GetEnableObbDownloader(withoutAsset));
        assertEquals("", ObbDownloaderSettings.GetServiceKey(withoutAsset));
    }
}
