/*
 * Runs the app from its launcher with no signed-in session. It checks that the welcome screen
 * comes first and that the start screen is the last one reached, after up to eight more simulated
 * seconds.
 */
package com.bravivio.hzz;

import android.app.Activity;

import com.bravivio.hzz.activity.StartActivity;
import com.bravivio.hzz.activity.WelcomeActivity;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends AppTestBase {

    @Test
    public void launcherWithoutSessionEndsOnStartScreen() throws Exception {
        List<Activity> screens = StartProgram.run(8, false);
        assertTrue(screens.get(0) instanceof WelcomeActivity);
        assertEquals(StartActivity.class, screens.get(screens.size() - 1).getClass());
    }
}
