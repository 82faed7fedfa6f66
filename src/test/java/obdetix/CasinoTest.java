/*
 * Drives the phone against a running CasinoServer process through log-in, bank transfers, options,
 * compete play, the jackpot and ads. Before each test, start gives it a fresh server and a phone
 * at the main menu, and stop quits both afterwards. Assertions read the canvas's screen state and
 * message text and the MIDlet's bank fields. Some also check the last line the server logged.
 */
package obdetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The bank, compete play, jackpot and ads against the casino stand-in (J8-J15, J17). */
public class CasinoTest {
    private Casino casino;
    private Phone phone;

    @Before
    public void start() throws Exception {
        casino = new Casino();
        phone = Phone.atMenu();
    }

    @After
    public void stop() {
        phone.quit();
        casino.stop();
    }

    /**
     * Looks up one of the canvas's text ids, so that expected messages use the game's own wording.
     */
    private String text(int index) {
        return phone.screen.texts[index];
    }

    /** From the bank screen: a withdraw (row 3) or deposit (row 4) typed and sent. */
    private void transfer(char row, String digits) {
        // The amount screen must be showing before digits are typed. OK then sends the typed
        // amount.
        phone.key(row);
        phone.waitFor(row == '3' ? ObdeTixCanvas.SCREEN_WITHDRAW_AMOUNT : ObdeTixCanvas.SCREEN_DEPOSIT_AMOUNT);
        for (char digit : digits.toCharArray())
            phone.key(digit);
        phone.label(phone.screen.labelOk);
    }

    @Test
    public void logInRefusedWithoutANameThenOpensAnAccountAndRefusesAnotherPassword() {
        // The first BANK request carries no name, so the expected notice is a refusal.
        phone.menu(1);
        phone.waitFor(ObdeTixCanvas.SCREEN_BANK_NOTICE);
        assertEquals("PLEASE LOG IN WITH YOUR SCREEN NAME AND PASSWORD.", phone.screen.messageText);
        phone.label(phone.screen.labelOk);
        assertEquals(ObdeTixCanvas.SCREEN_BANK, phone.screen.screenState);

        // Row 1 opens the log-in form. The fields are set directly rather than typed.
        phone.key('1');
        phone.midlet.game.nameField.setString("ann");
        phone.midlet.game.passwordField.setString("pw1");
        phone.label(phone.screen.labelOk);
        phone.waitFor(ObdeTixCanvas.SCREEN_BANK_NOTICE);
        assertEquals(text(phone.screen.textLoginSuccess) + "ann.", phone.screen.messageText);
        assertTrue(phone.midlet.competeMode);
        assertEquals("ann", phone.midlet.playerTag);

        phone.label(phone.screen.labelOk);
        // While logged in, row 1 logs out, clearing compete mode and the token. A second press
        // reopens the form.
        phone.key('1');
        assertFalse(phone.midlet.competeMode);
        assertEquals("", phone.midlet.userToken);
        phone.key('1');
        // The same name with another password is refused, and the phone stays logged out.
        phone.midlet.game.passwordField.setString("other");
        phone.label(phone.screen.labelOk);
        phone.waitFor(ObdeTixCanvas.SCREEN_BANK_NOTICE);
        assertEquals("WRONG PASSWORD FOR ann.", phone.screen.messageText);
        assertFalse(phone.midlet.competeMode);
        assertEquals("", phone.midlet.playerTag);
    }

    @Test
    public void balancesWithdrawDepositAndLogOutOnlyWithAnEmptyLocalBank() {
        phone.logIn("bob", "pw");
        phone.label(phone.screen.labelOk);
        phone.key('2');
        phone.waitFor(ObdeTixCanvas.SCREEN_BALANCES);
        assertEquals(5000, phone.midlet.onlineBalance);
        phone.label(phone.screen.labelBack);

        // Row 3 opens withdraw. Typing 4, 1, LEFT and then four zeros gives 4000, since LEFT
        // deletes the last digit.
        phone.key('3', '4', '1', Phone.LEFT, '0', '0', '0', '0');
        assertEquals("4000", phone.get("amountInput"));
        phone.label(phone.screen.labelOk);
        phone.waitFor(ObdeTixCanvas.SCREEN_BALANCES_NOTICE);
        // Withdrawing 4000 of 5000 leaves 1000 online and brings up the low-bank notice. OK
        // returns to the balances.
        assertEquals(text(phone.screen.textBankLow), phone.screen.messageText);
        phone.label(phone.screen.labelOk);
        assertEquals(ObdeTixCanvas.SCREEN_BALANCES, phone.screen.screenState);
        assertEquals(4000, phone.midlet.localBank);
        assertEquals(1000, phone.midlet.onlineBalance);

        phone.label(phone.screen.labelBack);
        // Depositing 3000 of the 4000 held locally leaves 1000 local and 4000 online.
        transfer('4', "3000");
        phone.waitFor(ObdeTixCanvas.SCREEN_BALANCES);
        assertEquals(1000, phone.midlet.localBank);
        assertEquals(4000, phone.midlet.onlineBalance);

        phone.label(phone.screen.labelBack);
        // With 1000 still held locally, row 1 only warns and keeps compete mode on.
        phone.key('1');
        assertEquals(text(phone.screen.textLocalBankWarning), phone.screen.messageText);
        assertTrue(phone.midlet.competeMode);
        phone.label(phone.screen.labelOk);
        // A request to deposit 10000 with only 1000 local moves just that 1000, giving 0 local and
        // 5000 online. Only then does row 1 log out.
        transfer('4', "10000");
        phone.waitFor(ObdeTixCanvas.SCREEN_BALANCES);
        assertEquals(0, phone.midlet.localBank);
        assertEquals(5000, phone.midlet.onlineBalance);
        phone.label(phone.screen.labelBack);
        phone.key('1');
        assertFalse(phone.midlet.competeMode);
        assertEquals("", phone.midlet.userToken);
    }

    @Test
    public void optionsSwitchGameModeAndJackpotQuestionOnceLoggedIn() {
        phone.logIn("cy", "pw");
        phone.label(phone.screen.labelOk);
        phone.label(phone.screen.labelMenu);
        phone.menu(2);
        // Row 3 turns the jackpot question off. Once row 2 has turned compete mode off, row 3 no
        // longer changes it, and row 2 turns compete mode back on.
        phone.key('3');
        assertFalse(phone.midlet.askJackpot);
        phone.key('2');
        assertFalse(phone.midlet.competeMode);
        phone.key('3');
        assertFalse(phone.midlet.askJackpot);
        phone.key('2');
        assertTrue(phone.midlet.competeMode);
    }

    /** Deals, puts the given hand in place, holds all of it and draws. */
    private void playHand(int... hand) {
        // The hand is set only after the deal has finished. With all five cards held, the draw
        // ranks exactly that hand.
        phone.key('7');
        phone.waitForCards();
        System.arraycopy(hand, 0, phone.midlet.game.hand, 0, 5);
        phone.key('1', '2', '3', '4', '5', '7');
        phone.waitForCards();
    }

    /** Logs in, withdraws $100 to the local bank and chooses PLAY. */
    private void playWith100(String name) {
        phone.logIn(name, "pw");
        phone.label(phone.screen.labelOk);
        transfer('3', "100");
        phone.waitFor(ObdeTixCanvas.SCREEN_BALANCES);
        phone.label(phone.screen.labelBack);
        phone.label(phone.screen.labelMenu);
        phone.menu(0);
    }

    @Test
    public void competeDealTakesTheLocalBankAndTooLowABankOffersPractice() {
        playWith100("dee");
        // No declines the jackpot question that comes before the round.
        phone.label(phone.screen.labelNo);
        // 9 then 2 sets a $100 bet, the whole local bank, and 7 deals and takes it.
        phone.key('9', '2', '7');
        phone.waitForCards();
        assertEquals(0, phone.midlet.localBank);
        // The bank is now below the bet, yet DRAW still acts, so Select draws.
        assertEquals(phone.screen.labelSelect, phone.rightLabel());
        // RulesTest ranks this hand -1, so the draw pays nothing.
        System.arraycopy(new int[] {0, 15, 30, 45, 8}, 0, phone.midlet.game.hand, 0, 5);
        phone.key('1', '2', '3', '4', '5', Phone.FIRE);
        phone.waitForCards();
        // Nothing was won and the bank is 0, so play falls back to practice. The hand ends, the
        // practice bank shows 2000, and the right key offers the practice command, which turns
        // compete mode off.
        assertFalse((Boolean) phone.get("handDealt"));
        assertEquals(2000, phone.midlet.practiceBank);
        assertEquals(phone.screen.labelPracticeCommand, phone.rightLabel());
        phone.label(phone.screen.labelPracticeCommand);
        assertFalse(phone.midlet.competeMode);
    }

    @Test
    public void jackpotIsShownBeforeTheRoundAndARoyalFlushCollectsIt() {
        playWith100("eve");
        // The jackpot question is on by default, so PLAY stops at its prompt first.
        assertEquals(ObdeTixCanvas.SCREEN_JACKPOT_PROMPT, phone.screen.screenState);
        phone.label(phone.screen.labelYes);
        phone.waitFor(ObdeTixCanvas.SCREEN_JACKPOT_NOTICE);
        assertEquals(text(phone.screen.textJackpotCurrent) + "$10,000", phone.screen.messageText);
        phone.label(phone.screen.labelOk);

        playHand(9, 10, 11, 12, 0);
        // The default $50 bet leaves 50 of the 100, and a royal flush pays 250 times the bet: 50 +
        // 12500 = 12550.
        assertEquals(50 + 250 * 50, phone.midlet.localBank);
        assertEquals(phone.screen.labelYes, phone.rightLabel());
        phone.label(phone.screen.labelYes);
        phone.waitFor(ObdeTixCanvas.SCREEN_JACKPOT_NOTICE);
        // The credited amount, $10,050, is 50 more than the $10,000 shown before the round.
        assertEquals(text(phone.screen.textJackpotCredited) + "$10,050", phone.screen.messageText);
        // The claim is the last request the server logged, and its line includes the wp=y
        // parameter.
        assertTrue(casino.log.get(casino.log.size() - 1).contains("&wp=y&"));
    }

    @Test
    public void adsAreFetchedStoredShownAndReportedBack() {
        phone.logIn("fay", "pw");
        // The log-in reply brings both ads. They are stored and load back as images, the bank ad
        // 150 pixels wide.
        assertTrue(phone.midlet.hasBankAd && phone.midlet.hasGameAd);
        assertEquals(150, phone.midlet.loadImage("BankAd").getWidth());
        assertNotNull(phone.midlet.loadImage("GameAd"));

        phone.label(phone.screen.labelOk);
        assertEquals(150, phone.screen.bankAdImage.getWidth());
        phone.label(phone.screen.labelMenu);
        phone.menu(0);
        phone.label(phone.screen.labelNo);
        assertEquals(150, phone.screen.gameAdImage.getWidth());

        phone.label(phone.screen.labelMenu);
        phone.menu(1);
        // Opening the balances makes the last logged request. Its payload carries the ad fields,
        // and the reply follows the arrow.
        phone.key('2');
        phone.waitFor(ObdeTixCanvas.SCREEN_BALANCES);
        String report = casino.log.get(casino.log.size() - 1);
        assertTrue(report, report.startsWith("st ") && report.contains("&ad=1||2|2|2|"));
        assertTrue(report, report.endsWith("-> 0|10000|"));
    }
}
