/*
 * Walks the main menu's screens without a server: wrap-around and the exit prompt, the payout and
 * about pages, the help topics and the options screen. Most tests start from Phone.atMenu. The
 * about test builds a phone with its own JAD file so that the version it shows can be checked.
 * Page counts come from pressing Next or Fire until the right soft key offers nothing.
 */
package obdetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The screens reached from the main menu without the casino server (J2, J5-J8). */
public class MenuTest {
    private Phone phone;

    @After
    public void quit() {
        phone.quit();
    }

    @Test
    public void menuWrapsBothWaysAndExitAsksFirst() {
        phone = Phone.atMenu();
        // LEFT from the first item wraps to item 6, the last, and RIGHT from there wraps back to
        // 0.
        phone.key(Phone.LEFT);
        assertEquals(6, phone.get("menuSelection"));
        phone.key(Phone.RIGHT);
        assertEquals(0, phone.get("menuSelection"));

        phone.menu(6);
        assertEquals(ObdeTixCanvas.SCREEN_EXIT_CONFIRM, phone.screen.screenState);
        phone.label(phone.screen.labelNo);
        assertEquals(ObdeTixCanvas.SCREEN_MENU, phone.screen.screenState);

        // The exit soft key leads to the same prompt. Yes ends the MIDlet, so the emulator no
        // longer reports it as current.
        phone.label(phone.screen.labelExitCommand);
        phone.label(phone.screen.labelYes);
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void payoutTableHasNextUntilItsLastPage() {
        phone = Phone.atMenu();
        phone.menu(4);
        assertEquals(ObdeTixCanvas.SCREEN_PAYOUTS, phone.screen.screenState);
        assertEquals(phone.screen.labelNext, phone.rightLabel());
        phone.label(phone.screen.labelNext);
        // On the last payouts page the right soft key is gone.
        assertNull(phone.rightLabel());
        phone.label(phone.screen.labelMenu);
        assertEquals(ObdeTixCanvas.SCREEN_MENU, phone.screen.screenState);
    }

    @Test
    public void aboutCarriesTheSuiteVersionOverSeveralPages() throws Exception {
        // A temporary JAD supplies MIDlet-Version, which the credits title must carry. The phone
        // is built directly because atMenu takes no arguments.
        File jad = File.createTempFile("suite", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write("MIDlet-Name: Video Poker\nMIDlet-Version: 9.8.7\n");
        }
        phone = new Phone("--propertiesjad", jad.getPath());
        assertTrue(phone.screen.texts[phone.screen.titleCredits].contains("VERSION 9.8.7 "));

        // These are the same start-up steps as atMenu, repeated for this phone.
        phone.waitFor(ObdeTixCanvas.SCREEN_SOUND_PROMPT);
        phone.label(phone.screen.labelNo);
        phone.key('0');
        phone.waitFor(ObdeTixCanvas.SCREEN_MENU);
        phone.menu(5);
        int pages = 1;
        // Fire steps through the about pages until no right soft key remains. 4 pages are
        // expected.
        while (phone.rightLabel() != null) {
            phone.key(Phone.FIRE);
            pages++;
        }
        assertEquals(ObdeTixCanvas.SCREEN_ABOUT, phone.screen.screenState);
        assertEquals(4, pages);
    }

    @Test
    public void helpOpensEachTopicByPointerOrNumberAndPagesIt() {
        phone = Phone.atMenu();
        phone.menu(3);
        assertEquals(ObdeTixCanvas.SCREEN_HELP, phone.screen.screenState);
        // DOWN then FIRE opens topic 1, the second. Number keys count from 1, so key 3 opens topic
        // 2 and key 1 opens topic 0.
        phone.key(Phone.DOWN, Phone.FIRE);
        assertEquals(ObdeTixCanvas.SCREEN_HELP_TOPICS, phone.screen.screenState);
        assertEquals(1, phone.get("helpTopic"));
        phone.label(phone.screen.labelBack);
        assertEquals(ObdeTixCanvas.SCREEN_HELP, phone.screen.screenState);

        phone.key('3');
        assertEquals(2, phone.get("helpTopic"));
        int pages = 1;
        while (phone.rightLabel() != null) {
            phone.label(phone.screen.labelNext);
            pages++;
        }
        assertTrue(pages > 2);
        phone.label(phone.screen.labelBack);
        phone.key('1');
        assertEquals(0, phone.get("helpTopic"));
        assertEquals(ObdeTixCanvas.SCREEN_HELP_TOPICS, phone.screen.screenState);
    }

    @Test
    public void soundsCycleAndAreStoredWhileTheOnlineRowsStayLocked() {
        phone = Phone.atMenu();
        phone.menu(2);
        assertEquals(ObdeTixCanvas.SCREEN_OPTIONS, phone.screen.screenState);
        phone.key('1');
        // Each press of row 1 moves the sound setting one step, from 0 to 1 to 2.
        assertEquals(1, phone.midlet.soundSetting);
        phone.key('1');
        assertEquals(2, phone.midlet.soundSetting);

        // Without a log-in, row 2 leaves compete mode off and shows no right soft key, and row 3
        // leaves askJackpot on.
        phone.key('2');
        assertFalse(phone.midlet.competeMode);
        assertNull(phone.rightLabel());
        phone.key('3');
        assertTrue(phone.midlet.askJackpot);

        phone.label(phone.screen.labelMenu);
        // After the setting is cleared, the 2 comes back from the record store, not from memory.
        phone.midlet.soundSetting = 0;
        phone.midlet.loadState();
        assertEquals(2, phone.midlet.soundSetting);
    }
}
