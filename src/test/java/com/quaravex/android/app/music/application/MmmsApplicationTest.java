package com.quaravex.android.app.music.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.config.constants.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MmmsApplicationTest {

    @Test
    public void startsFromTheManifestAndReadsItsConfiguration() {
        MmmsApplication app = (MmmsApplication) RuntimeEnvironment.getApplication();

        assertSame(app, MmmsApplication.getInstance());
        assertNotNull(app.getSessionManager());
        assertTrue(app.isVersionChanged());
        assertEquals("http://127.0.0.1:8089/", AppConstants.REST_API_URL);
        assertEquals("de", AppConstants.locale.getLanguage());
        assertEquals("€", AppConstants.UiResources.fontNameRegular);
        assertNotNull(AppConstants.UiResources.placeholderDrawable);
    }
}
