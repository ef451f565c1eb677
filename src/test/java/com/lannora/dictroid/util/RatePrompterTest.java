package com.lannora.dictroid.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.text.format.DateUtils;

import com.lannora.lib.common.AppResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The licence state: a build that is old and installed long ago counts as unverified. */
@RunWith(RobolectricTestRunner.class)
public class RatePrompterTest {

    @Test
    public void oldBuildInstalledLongAgoIsNotVerified() {
        final Application app = RuntimeEnvironment.getApplication();
        // this build is from 2024; the app was installed a month ago
        AppPreferences.getInstance(app).edit()
                .putLong("installTimeMillis", System.currentTimeMillis() - 30 * DateUtils.DAY_IN_MILLIS).commit();

        final RatePrompter prompter = RatePrompter.getInstance(app);

        assertEquals(RatePrompter.FLAG_INIT_TIME, prompter.getFlags());
        assertFalse(prompter.isEnabled());
        assertEquals(AppResources.StringRes.licenseNotVerifiedMessage, prompter.getDisplayFlags());
        // the unlicensed flag (4) wins over it
        assertEquals(AppResources.StringRes.unlicensedMessage,
                RatePrompter.toMessageResource(RatePrompter.FLAG_INIT_TIME | RatePrompter.FLAG_INSTALL_TIME));
        assertEquals(0, RatePrompter.toMessageResource(0));
    }
}
