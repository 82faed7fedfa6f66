/*
 * Checks a first launch: Yes at the sound prompt shows the logo and then the menu. Reloading the
 * saved state then brings back a launch count of 1 and a sound setting of 1.
 */
package obdetix;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    private Phone phone;

    @After
    public void quit() {
        phone.quit();
    }

    @Test
    public void firstLaunchAsksForSoundsThenShowsLogoAndMenuAndCountsTheLaunch() {
        phone = new Phone();
        phone.waitFor(ObdeTixCanvas.SCREEN_SOUND_PROMPT);
        phone.label(phone.screen.labelYes);
        assertEquals(ObdeTixCanvas.SCREEN_LOGO, phone.screen.screenState);
        phone.waitFor(ObdeTixCanvas.SCREEN_MENU);

        phone.midlet.launchCount = 0;
        phone.midlet.soundSetting = 0;
        phone.midlet.loadState();
        assertEquals(1, phone.midlet.launchCount);
        assertEquals(1, phone.midlet.soundSetting);
    }
}
