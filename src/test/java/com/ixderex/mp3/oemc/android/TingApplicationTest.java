/*
 * Checks that Robolectric builds the manifest's Application as exactly TingApplication, not a
 * subclass, and that TingApplication.getAppContext() returns that same instance.
 */
package com.ixderex.mp3.oemc.android;

import static org.junit.Assert.assertSame;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TingApplicationTest {

    @Test
    public void manifestApplicationIsTheAppContext() {
        Object app = RuntimeEnvironment.getApplication();
        assertSame(TingApplication.class, app.getClass());
        assertSame(app, TingApplication.getAppContext());
    }
}
