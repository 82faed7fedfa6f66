/*
 * Plays practice rounds from the main menu: dealing, holding by cursor and by number, a scripted
 * four-of-a-kind draw, the forfeit prompt, the bet picker and the learn prompt. Between deal and
 * draw, tests write into the ServerThread's hand and deck to fix the outcome. They also set MIDlet
 * fields to force compete mode or the launch count.
 */
package obdetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Practice play from the main menu (J3, J4, J16). */
public class PlayTest {
    private Phone phone;

    @After
    public void quit() {
        phone.quit();
    }

    @Test
    public void dealHoldDrawRanksAndPaysThePracticeBank() {
        phone = Phone.atMenu();
        phone.menu(0);
        assertEquals(ObdeTixCanvas.SCREEN_GAME_MAIN, phone.screen.screenState);
        phone.key('7');
        phone.waitForCards();
        assertTrue((Boolean) phone.get("handDealt"));
        // The practice bank starts at 2000, and the deal takes the $50 bet.
        assertEquals(1950, phone.midlet.practiceBank);
        // DOWN then RIGHT puts the cursor on the second card, and FIRE holds it.
        phone.key(Phone.DOWN, Phone.RIGHT, Phone.FIRE);
        assertArrayEquals(new boolean[] {false, true, false, false, false}, (boolean[]) phone.get("cardHeld"));
        phone.key(Phone.FIRE);

        // four aces dealt, and a king next in the deck
        ServerThread cards = phone.midlet.game;
        // Rank 0 in each suit gives the four aces. The deck entry at dealIndex becomes 12, a king,
        // which is the first card the draw takes.
        System.arraycopy(new int[] {0, 13, 26, 39, 5}, 0, cards.hand, 0, 5);
        cards.deck[cards.dealIndex] = 12;
        phone.key('1', '2', '3', '4');
        assertArrayEquals(new boolean[] {true, true, true, true, false}, (boolean[]) phone.get("cardHeld"));
        phone.key('7');
        phone.waitForCards();
        assertArrayEquals(new int[] {0, 13, 26, 39, 12}, cards.hand);
        // Four of a kind pays 25 times the $50 bet: 1950 + 1250 = 3200.
        assertEquals(1950 + 25 * 50, phone.midlet.practiceBank);
        assertEquals(1, phone.midlet.totalWins);

        phone.key('7');
        phone.waitForCards();
        // Leaving in mid-hand asks to forfeit. No keeps the dealt hand, and Yes returns to the
        // menu.
        phone.label(phone.screen.labelMenu);
        assertEquals(ObdeTixCanvas.SCREEN_FORFEIT_CONFIRM, phone.screen.screenState);
        phone.label(phone.screen.labelNo);
        assertEquals(ObdeTixCanvas.SCREEN_GAME_MAIN, phone.screen.screenState);
        assertTrue((Boolean) phone.get("handDealt"));
        phone.label(phone.screen.labelMenu);
        phone.label(phone.screen.labelYes);
        assertEquals(ObdeTixCanvas.SCREEN_MENU, phone.screen.screenState);
    }

    @Test
    public void betPickerSetsTheNextBetAndRefusesMoreThanTheCompeteBank() {
        phone = Phone.atMenu();
        phone.menu(0);
        phone.key('9');
        assertEquals(ObdeTixCanvas.SCREEN_BET_PICKER, phone.screen.screenState);
        // In the picker, key 3 sets a $200 bet and closes the picker.
        phone.key('3');
        assertEquals(ObdeTixCanvas.SCREEN_GAME_MAIN, phone.screen.screenState);
        assertEquals(200, phone.midlet.betAmount);

        // In compete mode with 100 held locally, key 3 is refused: the picker stays open and the
        // bet stays 200. Key 2 then sets 100.
        phone.midlet.competeMode = true;
        phone.midlet.localBank = 100;
        phone.key('9', '3');
        assertEquals(ObdeTixCanvas.SCREEN_BET_PICKER, phone.screen.screenState);
        assertEquals(200, phone.midlet.betAmount);
        phone.key('2');
        assertEquals(100, phone.midlet.betAmount);
        phone.key('7');
        phone.waitForCards();
        assertEquals(0, phone.midlet.localBank);
        // The compete deal draws only on localBank, so the practice bank keeps its 2000.
        assertEquals(2000, phone.midlet.practiceBank);
    }

    @Test
    public void learnPromptOpensTheGameModesHelpAndBackStartsTheRound() {
        phone = Phone.atMenu();
        // With launchCount set, PLAY is repeated up to 200 times, because the learn prompt need
        // not appear on every entry.
        phone.midlet.launchCount = 5;
        for (int tries = 0; tries < 200 && phone.screen.screenState != ObdeTixCanvas.SCREEN_LEARN_PROMPT; tries++) {
            if (phone.screen.screenState == ObdeTixCanvas.SCREEN_GAME_MAIN)
                phone.label(phone.screen.labelMenu);
            phone.menu(0);
        }
        assertEquals(ObdeTixCanvas.SCREEN_LEARN_PROMPT, phone.screen.screenState);
        // Yes opens help topic 2, and Back from there goes on into the round.
        phone.label(phone.screen.labelYes);
        assertEquals(ObdeTixCanvas.SCREEN_HELP_TOPICS, phone.screen.screenState);
        assertEquals(2, phone.get("helpTopic"));
        phone.label(phone.screen.labelBack);
        assertEquals(ObdeTixCanvas.SCREEN_GAME_MAIN, phone.screen.screenState);
    }
}
