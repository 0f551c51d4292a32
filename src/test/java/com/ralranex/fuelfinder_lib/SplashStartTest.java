package com.ralranex.fuelfinder_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashStartTest {

    @After
    public void settle() throws Exception {
        TestApp.settle();
    }

    @Test
    public void launcherActivityStartsOnSplash() throws Exception {
        ApplicationEntryActivity activity = TestApp.launch().get();
        assertNotNull(activity.findViewById(R.id.splash_image));
        assertNotNull(activity.findViewById(R.id.dont_drive_warning));
        assertEquals("splash", activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getTag());
    }
}
