package com.sydelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsTheShellOnTheSiteWithEveryPlugin() {
        MainActivity a = Host.start(Host.launcher()).get();
        for (String p : new String[] {"TPSystemBars", "TPFiles", "TPBiometric", "TPBadge", "TPPasskey", "PushNotifications"}) {
            assertNotNull(p, a.getBridge().getPlugin(p));
        }
        assertEquals("https://sydelin.com", Host.web(a).getLastLoadedUrl());
    }
}
