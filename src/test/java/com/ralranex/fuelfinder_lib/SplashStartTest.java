/*
 * Robolectric tests of the launcher's first screen: it opens on the splash fragment in the content
 * frame, and the move on to the terms screen is held while the activity is stopped.
 */
package com.ralranex.fuelfinder_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ralranex.fuelfinder_lib.constants.Copy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashStartTest {

    @After
    public void settle() throws Exception {
        TestApp.settle();
    }

    @Test
    public void launcherActivityStartsOnSplash() throws Exception {
        // launch resets static app state and sets the activity up synchronously, so the splash is
        // already in the content frame when get returns.
        ApplicationEntryActivity activity = TestApp.launch().get();
        assertNotNull(activity.findViewById(R.id.splash_image));
        assertNotNull(activity.findViewById(R.id.dont_drive_warning));
        assertEquals("splash", activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getTag());
    }

    @Test
    public void theSplashWaitsWhileTheAppIsAway() throws Exception {
        ActivityController<ApplicationEntryActivity> controller = TestApp.launch();
        final ApplicationEntryActivity activity = controller.get();
        // Stops only after the copy deck holds key 2303, so startup loading has progressed before
        // the app goes to the background.
        TestApp.waitFor("the copy", () -> Copy.sCopyDeck.containsKey("2303"));
        controller.pause().stop();
        // 3.5 s is longer than the at least 3 s that StartUpTest sees the splash take, so a timer
        // that kept running while stopped would already have moved on.
        final long away = System.currentTimeMillis() + 3500;
        TestApp.waitFor("the splash's time", () -> System.currentTimeMillis() > away);
        assertEquals("splash", TestApp.screen(activity));
        // Back in the foreground the splash continues to terms.
        controller.start().resume();
        TestApp.waitFor("terms", () -> "terms".equals(TestApp.screen(activity)));
    }
}
