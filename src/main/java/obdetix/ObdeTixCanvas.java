/*
 * Runs the whole user interface of a video poker MIDlet on one GameCanvas. Every screen is drawn
 * into an off-screen image, capped at 352 x 416, which paint copies centered onto the display.
 * screenState records the screen drawn last, and both keyPressed and handleCommandLabel dispatch
 * on it: soft-key commands and the star and pound keys reach handleCommandLabel by label, while
 * other keys go to a per-screen handler. A game timer calls onTimerTick every tickPeriod ms to run
 * the deal, reveal and win animations, expire popups, time out server requests and flush repaints;
 * a second timer replaces itself when those ticks stall. Money, settings and the deck live on the
 * ObdeTix object and its game helper, which this class reads and updates. Each screen method
 * follows one order: waitFrame(true), draw, clear paintBusy, set screenState, set
 * repaintRequested.
 */
package obdetix;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main canvas for the Video Poker game.
 */
public class ObdeTixCanvas extends GameCanvas implements CommandListener {

    /**
     * Screen ids held in screenState. Each screen method stores its own id after drawing, so the
     * value names the screen now in the back buffer. When the logo ends, onTimerTick stores 0 just
     * before showMainMenu sets SCREEN_MENU. The ids are only compared with ==, so their numeric
     * order carries no meaning.
     */
    public static final int SCREEN_LOGO = 1,
                            SCREEN_MENU = 2,
                            SCREEN_EXIT_CONFIRM = 3,
                            SCREEN_ABOUT = 4,
                            SCREEN_PAYOUTS = 5,
                            SCREEN_HELP = 6,
                            SCREEN_HELP_TOPICS = 7,
                            SCREEN_OPTIONS = 8,
                            SCREEN_BANK = 9,
                            SCREEN_CONNECTING = 10,
                            SCREEN_PLAIN_NOTICE = 11,
                            SCREEN_GAME_MODE = 12,
                            SCREEN_PLAY_MENU = 13,
                            SCREEN_BANK_NOTICE = 14,
                            SCREEN_LOGIN_FORM = 15,
                            SCREEN_BALANCES = 16,
                            SCREEN_WITHDRAW_AMOUNT = 17,
                            SCREEN_DEPOSIT_AMOUNT = 18,
                            SCREEN_SOUND_PROMPT = 19,
                            SCREEN_GAME_MAIN = 20,
                            SCREEN_BET_PICKER = 21,
                            SCREEN_FORFEIT_CONFIRM = 22,
                            SCREEN_PRACTICE_CONFIRM = 23,
                            SCREEN_LEARN_PROMPT = 24,
                            SCREEN_JACKPOT_PROMPT = 25,
                            SCREEN_JACKPOT_NOTICE = 26,
                            SCREEN_BALANCES_NOTICE = 27,
                            SCREEN_WITHDRAW_NOTICE = 28;

    /**
     * popupStyle values read by drawAvatarPopup: 1 draws the happy face, 2 the sad face. Any other
     * value, such as the 0 that most popups pass, draws the neutral avatar.
     */
    public static final int AVATAR_HAPPY = 1,
                            AVATAR_SAD = 2;

    // indices into texts[]
    public final byte labelPlay = 0,
                      labelBank = 1,
                      labelHelp = 2,
                      labelOptions = 3,
                      labelAbout = 4,
                      labelExit = 5,
                      labelLogIn = 6,
                      labelDeal = 7,
                      labelDraw = 8,
                      labelBet = 9,
                      textExitConfirm = 10,
                      labelHold = 11,
                      titleCredits = 12,
                      labelSounds = 13,
                      labelGameMode = 14,
                      labelUpdateJackpot = 15,
                      labelOn = 16,
                      labelOff = 17,
                      labelPractice = 18,
                      labelCompete = 19,
                      textEnableSounds = 20,
                      textOnePair = 21,
                      labelBalance = 22,
                      labelPayout = 23,
                      textYouBet = 24,
                      textWelcome = 25,
                      textBackWarning = 26,
                      textBankTooLow = 27,
                      textHighCard = 28,
                      labelJacksOrBetter = 29,
                      labelTwoPairs = 30,
                      labelThreeOfAKind = 31,
                      labelStraight = 32,
                      labelFlush = 33,
                      labelFullHouse = 34,
                      labelFourOfAKind = 35,
                      labelStraightFlush = 36,
                      labelRoyalFlush = 37,
                      textChooseCards = 38,
                      textPressDraw = 39,
                      textGoodLuck = 40,
                      labelLogOut = 41,
                      labelCheckBalances = 42,
                      labelWithdraw = 43,
                      labelDeposit = 44,
                      labelOnlineBalance = 45,
                      labelLocalBalance = 46,
                      textEnterAmount = 47,
                      textLeftToErase = 48,
                      labelGameplay = 49,
                      labelControls = 50,
                      labelGameModes = 51,
                      textRules = 52,
                      textControlsHelp = 53,
                      textPracticeModeInfo = 54,
                      textSorryLost = 55,
                      textYouWon = 56,
                      labelScreenName = 57,
                      labelPassword = 58,
                      textBetNow = 59,
                      textChoose = 60,
                      textLocalBankWarning = 61,
                      textPracticeNotice = 62,
                      textPickPractice = 63,
                      titleWinningPayouts = 64,
                      textConnecting = 65,
                      textConnectError = 66,
                      labelOnlineBalanceShort = 67,
                      labelLocalBalanceShort = 68,
                      labelNoMusic = 69,
                      textLoginSuccess = 70,
                      textAskJackpot = 71,
                      labelCollectJackpot = 72,
                      textJackpotWon = 73,
                      textJackpotCurrent = 74,
                      textJackpotCredited = 75,
                      labelAskMe = 76,
                      labelNever = 77,
                      textLearnPoints = 78,
                      textBankLow = 79,
                      textUnused = 80;

    /**
     * helpTopicCount and optionCount are the wrap sizes cycleIndex uses on the help and options
     * screens. Both are 3, matching the number keys 1 to 3 that those screens accept.
     */
    public final int menuDealIndex = 7,
                     menuDrawIndex = 4,
                     helpTopicCount = 3,
                     optionCount = 3,
                     connectTimeoutMs = 2000,
                     initialIndex = 0,
                     firstIndex = 1,
                     secondIndex = 2;

    // soft-key labels; commands are compared by reference with these
    public final String
        labelSelect = "Select",
        labelExitCommand = "Exit",
        labelNo = "No",
        labelYes = "Yes",
        labelBack = "Back",
        labelNext = "Next",
        labelMenu = "Menu",
        labelChange = "Change",
        labelCancel = "Cancel",
        labelOk = "OK",
        labelPracticeCommand = "Practice";

    /**
     * The current left and right soft-key commands, or null when that side has none. Only
     * updateCommand replaces them, and it keeps the same object while the label reference is
     * unchanged. keyPressed and the FIRE handlers run handleCommandLabel with their labels.
     */
    private Command leftCommand = null, rightCommand = null;

    /**
     * loadImages loads the frame corners once, taking the small set when drawWidth is at most 176,
     * and drawBorder draws them. drawMainMenu loads menuSplashImage lazily.
     */
    private Image frameTopLeft = null, frameTopRight = null, frameBottomLeft = null, frameBottomRight = null,
                  menuSplashImage = null;
    // font glyph sheets, 16 glyphs per sheet
    private Image[] fontImages = null;
    /**
     * Sprite sheets are cut by clipping. suitsImage holds 4 suit cells side by side, and
     * redSuitsImage and blackSuitsImage hold 13 rank cells each, which is how loadImages derives
     * the cell sizes. Small variants are chosen below 176 px of width.
     */
    private Image arrowLeftImage = null, arrowRightImage = null, suitsImage = null, pointerImage = null,
                  cardBackImage = null, avatarImage = null, avatarHappyImage = null, avatarSadImage = null,
                  redSuitsImage = null, blackSuitsImage = null;
    /**
     * Each is loaded on the first draw of the bank or game screen. It is released, by setting it
     * to null, when the Menu key leaves that screen, so the next visit loads it again.
     */
    public Image bankAdImage = null, gameAdImage = null;
    /**
     * Five ring colors, one per nested rectangle that drawBorder paints from the outside in. Above
     * 176 px of width each ring is drawn twice.
     */
    private static int[] borderColors = {7566195, 11645361, 15066597, 6381921, 11645361};
    /**
     * Soft-key bar colors: drawSoftKeyBar fills the bar with entry 2 and draws its upper stripe
     * with entry 1.
     */
    private static int[] softKeyColors = {7370886, 16773823, 16768874};
    /**
     * An instance field because drawHoldSlot overwrites entries 0 and 1 for each slot it draws;
     * entry 2 keeps the outline color.
     */
    private int[] holdColors = {2676479, 8581631, 4473924};

    /**
     * Period of both timers in ms. At 250 ms, revealCardsStep, which acts on every second tick,
     * turns one card per half second. The win flicker stops at its ninth count and so lasts about
     * two seconds.
     */
    public int tickPeriod = 250;
    /**
     * Holds the whole game area at drawWidth x drawHeight. Every draw goes through bufferGraphics,
     * and paint only copies this image.
     */
    public Image backBuffer;
    public Graphics bufferGraphics;
    private ObdeTix game;
    /**
     * Both timers run at tickPeriod. checkGameTimer replaces watchdogTimer with a fresh Timer,
     * while gameTimer keeps its instance.
     */
    public Timer watchdogTimer, gameTimer;
    /**
     * Canvas size as read by createBackBuffer. showMainMenu compares it with the current size and
     * rebuilds the buffer when they differ.
     */
    public int screenWidth, screenHeight;
    /**
     * Offset and size of the game area inside the canvas. Width thresholds of 128, 144, 176 and
     * 240 on drawWidth pick smaller images, shorter texts and tighter layouts throughout the
     * class.
     */
    private int marginX, marginY, drawWidth, drawHeight;
    /**
     * Set when showLogo finishes. onTimerTick leaves the logo once more than 4000 ms have passed,
     * and a key press sets this to 0 so the next tick ends the logo at once.
     */
    private long logoStartTime = 0;
    /**
     * Stays 0 until the first screen method runs; see the SCREEN_ ids.
     */
    public int screenState = 0;

    /**
     * Each draw sets repaintRequested, and the next tick consumes it by calling repaint.
     * backgroundDrawn lets drawMainMenu skip the background when only the selection moves.
     * paintBusy marks the back buffer as being drawn: waitFrame(true) sets it, each drawing method
     * clears it, and paint waits on it.
     */
    private boolean repaintRequested = false, backgroundDrawn = false, paintBusy = false;
    /**
     * Size of one glyph cell, taken from the first font sheet in loadImages. Most layout math in
     * this class is expressed in these units.
     */
    private int charCellWidth = 0, charCellHeight = 0;
    /**
     * UI strings filled by loadTexts and addressed by the byte constants above. Some entries
     * depend on drawWidth.
     */
    public String[] texts;
    /**
     * Main menu entries, in the order handleSelectMenu tests menuSelection: play, bank, options,
     * help, payouts, about, exit.
     */
    private String[] menuLabels;
    /**
     * Cursor positions. menuSelection covers the 7 menu entries, optionSelection and betSelection
     * cover 3 rows, and bankSelection covers 4. cycleIndex wraps each one at its ends.
     */
    private int menuSelection = 0, optionSelection = 0, bankSelection = 0, betSelection = 0;
    /**
     * Read from the MIDlet-Version application property and inserted into the credits text.
     */
    private static String appVersion;
    /**
     * Zero-based page drawn by the paged screens. Next increments it, and entering one of those
     * screens resets it to 0.
     */
    private int scrollPage = 0;
    /**
     * Holds the result of drawWrappedText for the page last drawn, which is true when the last
     * word landed on that page. Screens offer Next only while it is false.
     */
    private boolean hasNextPage = false;
    /**
     * 0 is gameplay rules, 1 controls, 2 game modes. showHelpTopicScreen and its title bar read
     * texts[labelGameplay + helpTopic].
     */
    private int helpTopic = 0;
    /**
     * The constructor sets both flags. softKeysHidden keeps commands off the canvas and has
     * drawSoftKeys paint them into the buffer instead. fullScreen adds the * and # key labels to
     * those bars and lets those keys fire the commands.
     */
    private boolean softKeysHidden = false, fullScreen = false;
    // animated dots appended to connection messages
    public String waitingDots = "";
    /**
     * Last text passed to showMessage. A null message redraws this text with the next dot
     * appended.
     */
    public String messageText = "";
    // start time of the pending server request, 0 when none
    public long requestStartTime;
    /**
     * Ticks since showMessage last ran. Because of the post-increment, the sixth tick redraws the
     * message, so at 250 ms a dot is added about every 1.5 s while a request is pending.
     */
    private int idleTicks = 0;
    /**
     * Last trimmed entries from the log-in form. They prefill the form and are resent when the
     * main menu's bank entry logs in without a token.
     */
    private String screenNameInput = "", passwordInput = "";
    /**
     * Set by showBalancesScreen and cleared when Menu leaves the bank. While it is set, the
     * withdraw row opens the amount screen without a server round trip.
     */
    private boolean showingBalances = false;
    /**
     * Digits typed on the withdraw or deposit screen, with no leading zero. The text is handed to
     * startDebitOrWin as it stands.
     */
    private String amountInput = "";
    /**
     * Raw key codes that isCommandKey treats as the left and right soft keys. A value of 0
     * disables that side.
     */
    private int leftKeyCode = 0, rightKeyCode = 0;

    // game screen layout
    private int avatarBoxHeight, layoutTop, tableWidth, tableHeight, tableLeft, tableTop;
    private String popupText = "";
    /**
     * Game screen geometry, set by computeLayout and read by redrawGameScreen and its helpers.
     * computeLayout must run before the first game screen is drawn, which showMainMenu ensures
     * through recomputeLayout.
     */
    private int popupTextOffset, holdButtonHeight, cardWidth, cardHeight, cardGap, cardsLeft, holdBarHeight,
                holdBarTop, buttonBarTop, buttonBarHeight, gameAdTop;

    /**
     * Hold flag per card, passed to dealCards during the draw and cleared afterwards. After a win,
     * animateHoldFlicker reuses these flags to blink the hold buttons.
     */
    private boolean[] cardHeld = new boolean[5];
    // 0-4: cards, 7: deal/draw button, 9: bet button
    private int cardCursor;
    /**
     * Bets the picker offers. In compete mode the bank must hold at least betLevels[0] for the
     * picker to open, and in practice mode the top level caps the picker.
     */
    private final int[] betLevels = {50, 100, 200};
    /**
     * drawRequested hands a deal or draw to the next tick. resultPending marks the draw stage, so
     * the reveal ends in settleHand. dealAnimating blocks game keys and Select while cards turn.
     * handDealt spans from the deal to the draw. cardsFaceDown hides every card face at the start
     * of a round until the first deal.
     */
    private boolean drawRequested, resultPending, dealAnimating, handDealt, cardsFaceDown;
    /**
     * True while a slot still shows the card back. onDealOrDraw sets it for the cards to be
     * replaced, and revealCardsStep clears one per step.
     */
    private boolean[] cardFlipping = new boolean[5];
    /**
     * popupStartTime is 0 when the popup has no expiry. Otherwise onTimerTick replaces the popup
     * once popupDurationMs has passed.
     */
    private long popupStartTime, popupDurationMs;
    private int popupStyle;
    /**
     * Shown after the first text expires, with the same duration and style; "" means there is no
     * second line.
     */
    private String popupSecondLine;
    /**
     * dealTicks counts ticks since performDraw and paces revealCardsStep. holdTicks counts the win
     * flicker and is 0 when no flicker runs.
     */
    private long dealTicks, holdTicks = 0L;
    /**
     * Cell sizes of the suit and rank sprite sheets, set by loadImages and used by drawHandSlot.
     */
    private int suitSpriteWidth, suitSpriteHeight, rankSpriteWidth, rankSpriteHeight;
    /**
     * Copied from showPopup's mirrorRect argument. True draws a white box with a tail pointing at
     * the avatar; false draws a plain colored box.
     */
    private boolean popupHighlight = false;
    /**
     * Set on each game tick and checked by checkGameTimer.
     */
    private long lastRenderTime = 0L;
    /**
     * Lets only the first card turned in a deal or draw start the deal sound.
     */
    private boolean dealSoundPending;
    /**
     * Time of the last hold sound; toggleCardHold plays another only once 500 ms have passed.
     */
    private long lastClickTime = 0L;
    /**
     * messageAnimated makes showMessage append dots. helpBeforeRound makes Back on a help topic
     * start a round. timerRestarted is set by a watchdog restart and mutes hold sounds from then
     * on. jackpotWon marks an uncollected compete-mode royal flush. freeSplashImage makes
     * drawMainMenu drop the splash image after each full draw.
     */
    private boolean messageAnimated = false, helpBeforeRound = false, timerRestarted = false, jackpotWon = false,
                    freeSplashImage = false;


    /**
     * Order matters here. Full-screen mode is set before createBackBuffer so that getWidth and
     * getHeight report the full area. loadImages and loadTexts then pick variants by drawWidth,
     * and the timers start last so the first tick finds images and texts in place. super(false)
     * keeps key events flowing to keyPressed.
     */
    public ObdeTixCanvas(ObdeTix game) {
        super(false);
        setFullScreenMode(true);
        softKeysHidden = true;
        fullScreen = true;
        // isCommandKey compares key presses against these fixed codes; they are set here rather
        // than read from the device.
        leftKeyCode = -6;
        rightKeyCode = -7;
        this.game = game;
        createBackBuffer();
        loadImages();
        loadTexts();
        setCommandListener(this);
        startWatchdogTimer();
        startGameTimer();
    }

    private void startGameTimer() {
        gameTimer = new Timer();
        // lastRenderTime is stamped before scheduling, so the watchdog does not see a stale time
        // before the first tick.
        lastRenderTime = System.currentTimeMillis();
        TimerTask task = new RepaintTask(this);
        // Calls onTimerTick every tickPeriod ms.
        gameTimer.schedule(task, 1, tickPeriod);
    }

    /**
     * Starts the watchdog that runs checkGameTimer. checkGameTimer also calls this to replace
     * itself.
     */
    private void startWatchdogTimer() {
        watchdogTimer = new Timer();
        TimerTask task = new WatchdogTask(this);
        // A second timer runs checkGameTimer at the same rate.
        watchdogTimer.schedule(task, 1, tickPeriod);
    }

    // restarts this timer when the game tick has stalled
    final void checkGameTimer() {
        // Fires when no tick has stamped lastRenderTime for more than 500 ms, which is two periods
        // at 250 ms: after a tick at 1000 ms, a check at 1501 ms restarts. Only the watchdog is
        // cancelled and recreated; gameTimer is left as it is. This class sets timerRestarted here
        // and nowhere clears it.
        if (lastRenderTime + 500L < System.currentTimeMillis()) {
            timerRestarted = true;
            watchdogTimer.cancel();
            watchdogTimer = null;
            startWatchdogTimer();
        }
    }

    /**
     * Builds the back buffer for the current canvas size. drawWidth and drawHeight feed every
     * layout decision afterwards.
     */
    private void createBackBuffer() {
        screenWidth = getWidth();
        screenHeight = getHeight();

        // Centers the capped area. A 480 x 640 canvas gets margins of 64 and 112 around a 352 x
        // 416 buffer, while a 176 x 208 canvas gets margins of 0 and a buffer of its own size.
        marginX = Math.max(0, (screenWidth - 352) / 2);
        marginY = Math.max(0, (screenHeight - 416) / 2);

        // the game area never exceeds 352 x 416
        drawWidth = Math.min(screenWidth, 352);
        drawHeight = Math.min(screenHeight, 416);

        backBuffer = Image.createImage(drawWidth, drawHeight);
        bufferGraphics = backBuffer.getGraphics();
    }

    /**
     * Entry point when the platform delivers a command. When the soft keys are drawn in the
     * buffer, the same labels arrive through keyPressed instead.
     */
    public void commandAction(Command c, Displayable d) {
        handleCommandLabel(c.getLabel());
    }

    /**
     * Central dispatcher. Labels are compared with == against this class's label constants, and
     * screenState then picks the action, so one label can act differently on different screens. A
     * pair of label and screen that no branch matches does nothing.
     */
    public void handleCommandLabel(String label) {
        if (label == labelExitCommand) {
            // Clearing both commands first stops the old bars from being painted onto the new
            // screen, because each screen draws whatever commands are current. The final
            // setSoftKeys then paints the right ones. The same pattern recurs throughout this
            // method.
            if (softKeysHidden)
                setSoftKeys(null, null);
            drawExitConfirm();
            setSoftKeys(labelNo, labelYes);
        } else if (label == labelYes) {
            // Yes is answered per screen; on the exit confirm it quits through ObdeTix.quit.
            if (screenState == SCREEN_EXIT_CONFIRM) {
                ObdeTix.quit();
            } else if (screenState == SCREEN_LEARN_PROMPT) {
                // Yes on the learn prompt opens the game-modes topic. helpBeforeRound makes Back
                // from that topic start the round the player asked for.
                helpBeforeRound = true;
                helpTopic = 2;
                openHelpTopics();
            } else if (screenState == SCREEN_GAME_MAIN && jackpotWon) {
                // Collecting the jackpot clears the popup. requestStartTime starts the 30 s request
                // timeout, and the dots restart from none.
                jackpotWon = false;
                showPopup("", "", 0, 0, false, false);
                requestStartTime = System.currentTimeMillis();
                waitingDots = "";
                showMessage(SCREEN_CONNECTING, texts[textConnecting], true);
                game.game.startSaveState(true, true);
            } else if (screenState == SCREEN_JACKPOT_PROMPT) {
                // Asking for the current jackpot shows the connecting screen. Its Cancel then
                // returns to a new round, because the Cancel branch checks game.game.requestType.
                requestStartTime = System.currentTimeMillis();
                waitingDots = "";
                showMessage(SCREEN_CONNECTING, texts[textConnecting], true);
                game.game.startSaveState(false, true);
            } else if (screenState == SCREEN_SOUND_PROMPT) {
                // Clearing the keys keeps Yes and No off the logo, which showLogo draws directly.
                setSoftKeys(null, null);
                // sounds on
                game.soundSetting = 1;
                // 1 is on, 0 off, 2 no music (see
                // drawOptionsScreen). Music plays only at 1.
                game.saveState();
                showLogo();
                game.playMusic("logo", 1, 3250, true);
                // showLogo does not set screenState, so it is set here to let onTimerTick count
                // the 4000 ms.
                screenState = SCREEN_LOGO;
            } else if (screenState == SCREEN_FORFEIT_CONFIRM) {
                // Clearing handDealt first makes the re-dispatched Menu take the branch that
                // leaves to the main menu, which stops the music and frees the game ad. The bet
                // already taken by performDraw is not returned.
                handDealt = false;
                screenState = SCREEN_GAME_MAIN;
                handleCommandLabel(labelMenu);
            } else if (screenState == SCREEN_PRACTICE_CONFIRM) {
                if (softKeysHidden)
                    setSoftKeys(null, null);
                // Switching to compete mode unlocks the bank rows, and the visit to the bank is
                // counted.
                game.competeMode = true;
                showBankScreen(true);
            }
        } else if (label == labelNo) {
            if (screenState == SCREEN_EXIT_CONFIRM) {
                if (softKeysHidden)
                    setSoftKeys(null, null);
                // No on the exit confirm redraws the whole menu, keeping the previous selection.
                drawMainMenu(true);
                setSoftKeys(labelExitCommand, labelSelect);
            } else if (screenState == SCREEN_SOUND_PROMPT) {
                setSoftKeys(null, null);
                // sounds off
                game.soundSetting = 0;
                game.saveState();
                // Without music, the logo is shown, and onTimerTick counts 4000 ms from it once
                // screenState is set.
                showLogo();
                screenState = SCREEN_LOGO;
            } else if (screenState == SCREEN_FORFEIT_CONFIRM) {
                if (softKeysHidden)
                    setSoftKeys(null, null);
                // No on the forfeit prompt resumes the hand and shows the hold hint again for 4000
                // ms.
                showPopup(texts[textChooseCards], texts[textPressDraw], 4000, 0, true, false);
                redrawGameScreen();
            } else if (screenState == SCREEN_PRACTICE_CONFIRM) {
                if (softKeysHidden)
                    setSoftKeys(null, null);
                showBankScreen(true);
            } else if (screenState != SCREEN_LEARN_PROMPT && screenState != SCREEN_JACKPOT_PROMPT) {
                if (jackpotWon) {
                    jackpotWon = false;
                    showPopup(texts[labelBank] + (drawWidth < 144 ? ":" : ": ")
                            + game.game.formatMoney(game.competeMode ? game.localBank : game.practiceBank, drawWidth < 144)
                            + " \n " + texts[labelBet] + (drawWidth < 144 ? ":" : ": ")
                            + game.game.formatMoney(game.betAmount, false), "", 0, 0, false, false);
                    redrawGameScreen();
                }
            } else {
                // On the learn and jackpot prompts, No goes straight to a round.
                startNewRound();
            }
        } else if (label == labelMenu) {
            // Menu leaves to the main menu from the information screens, from the bank, and from
            // the game screen between hands.
            if (screenState == SCREEN_ABOUT || screenState == SCREEN_PAYOUTS || screenState == SCREEN_HELP
                    || screenState == SCREEN_HELP_TOPICS || screenState == SCREEN_OPTIONS || screenState == SCREEN_BANK
                    || (screenState == SCREEN_GAME_MAIN && !handDealt)) {
                // Zeroing popupStartTime and holdTicks stops onTimerTick from expiring a popup or
                // running the flicker, since either would redraw the game screen over the menu.
                popupStartTime = 0;
                holdTicks = 0;

                if (softKeysHidden)
                    setSoftKeys(null, null);

                // Changes made on the options and bank screens are persisted on leaving them.
                if (screenState == SCREEN_OPTIONS || screenState == SCREEN_BANK)
                    game.saveState();

                // Dropping the form and its fields makes handleBankSelect build a new log-in form
                // on the next visit.
                if (screenState == SCREEN_BANK) {
                    bankAdImage = null;
                    game.game.nameField = null;
                    game.game.passwordField = null;
                    game.game.mainForm = null;
                    showingBalances = false;
                    System.gc();
                } else if (screenState == SCREEN_GAME_MAIN) {
                    // The game ad is released the same way, and the theme resumes only when
                    // game.soundSetting is 1.
                    game.stopMusic();
                    gameAdImage = null;
                    System.gc();
                    if (game.soundSetting == 1)
                        game.playMusic("theme", -1, -1, true);
                }

                drawMainMenu(true);
                setSoftKeys(labelExitCommand, labelSelect);
            } else if (screenState == SCREEN_GAME_MAIN) {
                // a hand is in progress: ask before leaving
                if (softKeysHidden)
                    setSoftKeys(null, null);
                // Zeroing popupStartTime keeps an expiring popup from redrawing the game screen
                // over the forfeit prompt.
                popupStartTime = 0;
                showForfeitPrompt();
            }
        } else if (label == labelNext) {
            // Next advances one page and redraws. Once the last page is shown, hasNextPage becomes
            // true and the key is removed, so paging stops at the end; the first page returns only
            // by leaving the screen.
            if (screenState == SCREEN_ABOUT) {
                scrollPage++;
                if (softKeysHidden)
                    setSoftKeys(null, null);
                drawAboutScreen();
                setSoftKeys(labelMenu, hasNextPage ? null : labelNext);
            } else if (screenState == SCREEN_PAYOUTS) {
                scrollPage++;
                if (softKeysHidden)
                    setSoftKeys(null, null);
                showPayoutTable();
                setSoftKeys(labelMenu, hasNextPage ? null : labelNext);
            } else if (screenState == SCREEN_HELP_TOPICS) {
                scrollPage++;
                if (softKeysHidden)
                    setSoftKeys(null, null);
                showHelpTopicScreen();
                setSoftKeys(labelBack, hasNextPage ? null : labelNext);
            }
        } else if (label == labelBack && screenState == SCREEN_HELP_TOPICS) {
            if (softKeysHidden)
                setSoftKeys(null, null);
            // helpBeforeRound is set when help was opened from the learn prompt before a round, so
            // Back continues into that round.
            if (helpBeforeRound) {
                startNewRound();
            } else {
                showHelpMenu();
                setSoftKeys(labelMenu, labelSelect);
            }
        } else if (label == labelBack && (screenState == SCREEN_BALANCES || screenState == SCREEN_WITHDRAW_AMOUNT
                || screenState == SCREEN_DEPOSIT_AMOUNT)) {
            if (softKeysHidden)
                setSoftKeys(null, null);
            // Back from the balances or amount screens returns to the bank and counts another
            // visit.
            showBankScreen(true);
        } else if (label == labelBack && screenState == SCREEN_BET_PICKER) {
            // Back from the bet picker leaves game.betAmount unchanged.
            redrawGameScreen();
        } else if (label == labelOk && screenState == SCREEN_BANK_NOTICE) {
            if (softKeysHidden)
                setSoftKeys(null, null);
            showBankScreen(true);
        } else if (label == labelOk && screenState == SCREEN_BALANCES_NOTICE) {
            showBalancesScreen();
        } else if (label == labelOk && screenState == SCREEN_WITHDRAW_NOTICE) {
            showWithdrawScreen();
        } else if (label == labelOk && screenState == SCREEN_JACKPOT_NOTICE) {
            startNewRound();
        } else if (label == labelOk && screenState == SCREEN_LOGIN_FORM) {
            // The form's fields are read before the display switches back. requestStartTime arms
            // the timeout checked in onTimerTick, and the dots start from none.
            screenNameInput = game.game.nameField.getString().trim();
            passwordInput = game.game.passwordField.getString().trim();
            game.display.setCurrent(this);
            requestStartTime = System.currentTimeMillis();
            waitingDots = "";
            showMessage(SCREEN_CONNECTING, texts[textConnecting], true);
            game.game.startLogin(screenNameInput, passwordInput);
        } else if (label == labelOk && (screenState == SCREEN_WITHDRAW_AMOUNT || screenState == SCREEN_DEPOSIT_AMOUNT)) {
            // OK is offered here only once amountInput has a digit, and onAmountKey has already
            // kept the amount within its limit.
            boolean isDeposit = screenState == SCREEN_DEPOSIT_AMOUNT;
            requestStartTime = System.currentTimeMillis();
            waitingDots = "";
            showMessage(SCREEN_CONNECTING, texts[textConnecting], true);
            game.game.startDebitOrWin(amountInput, isDeposit);
        } else if (label == labelCancel) {
            // Abandons the request, and requestStartTime 0 stops the timeout and the dots. A
            // jackpot query returns to a new round, a collect to the game screen, and anything
            // else to the bank.
            game.game.requestPending = false;
            requestStartTime = 0L;
            if (softKeysHidden)
                setSoftKeys(null, null);
            // Cancel may come from the log-in form's own command, so the canvas is made current
            // again before anything is drawn.
            if (screenState == SCREEN_LOGIN_FORM)
                game.display.setCurrent(this);
            if (game.game.requestType == ServerThread.SHOW_JACKPOT) {
                startNewRound();
            } else if (game.game.requestType == ServerThread.COLLECT_JACKPOT) {
                redrawGameScreen();
            } else {
                showBankScreen(true);
            }
        } else if (label == labelPracticeCommand && screenState == SCREEN_GAME_MAIN) {
            // A 1 ms popup expires on the next tick. Because practice mode is now on, the summary
            // that replaces it shows practiceBank.
            showPopup("", "", 1L, 0, false, false);
            game.competeMode = false;
            redrawGameScreen();
        } else if (label == labelChange && screenState == SCREEN_OPTIONS) {
            // Each row changes only under the condition drawOptionsScreen uses to offer Change.
            // The sound row steps through 0, 1, 2 and back: from 2, (2 + 1) % 3 gives 0.
            if (optionSelection == 0 && game.soundSupported) {
                // cycles off / on / no music
                game.soundSetting = (game.soundSetting + 1) % 3;
                if (game.soundSetting != 1) {
                    game.stopMusic();
                } else if (game.soundSetting == 1) {
                    game.playMusic("theme", -1, -1, true);
                }
            } else if (optionSelection == 1 && game.userToken.length() > 0) {
                // Switching the game mode needs a user token from a log-in.
                game.competeMode = !game.competeMode;
            } else if (optionSelection == 2 && game.competeMode) {
                // The jackpot question setting can be changed only in compete mode.
                game.askJackpot = !game.askJackpot;
            }
            drawOptionsScreen();
        } else if (label == labelSelect && screenState == SCREEN_BET_PICKER) {
            // In compete mode a level above localBank is refused and the picker is simply redrawn.
            // Practice mode accepts any level.
            if (game.competeMode && game.localBank < betLevels[betSelection]) {
                showBetSelection();
            } else {
                // performDraw debits the bet and settleHand
                // multiplies it.
                game.betAmount = betLevels[betSelection];
                showPopup(texts[textBetNow] + game.game.formatMoney(game.betAmount, false), "", 2500, 0, true, false);
                redrawGameScreen();
            }
        } else if (label == labelSelect && screenState == SCREEN_MENU) {
            // The menu, help and bank screens each act on their current selection.
            handleSelectMenu();
        } else if (label == labelSelect && screenState == SCREEN_HELP) {
            openHelpTopics();
        } else if (label == labelSelect && screenState == SCREEN_BANK) {
            handleBankSelect();
        } else if (label == labelSelect && screenState == SCREEN_GAME_MAIN && !dealAnimating) {
            // Ignored while cards are turning, so a deal or draw cannot start twice.
            onDealOrDraw();
        }
    }

    // a new video poker round is ready to deal
    private void startNewRound() {
        if (softKeysHidden)
            setSoftKeys(null, null);
        helpBeforeRound = false;
        // cardsFaceDown hides every card until the first deal, and the cursor starts on DEAL (7).
        cardsFaceDown = true;
        handDealt = false;
        drawRequested = false;
        dealAnimating = false;
        cardCursor = 7;
        for (int i = 0; i < 5; i++)
            cardHeld[i] = false;

        String greeting = texts[textWelcome];
        // The player tag is added only from 176 px of width, where the longer greeting fits.
        if (drawWidth >= 176 && game.playerTag.length() > 0)
            greeting = greeting + ", " + game.playerTag;
        // After 3000 ms, onTimerTick replaces the greeting with the bank summary or the
        // bank-too-low notice.
        showPopup(greeting + "!", "", 3000, AVATAR_HAPPY, true, false);

        redrawGameScreen();
        game.playMusic("start", 1, 2500, true);
    }

    /**
     * Dispatches on menuSelection in the order of menuLabels.
     */
    private void handleSelectMenu() {
        if (menuSelection == 0) {
            game.stopMusic();
            // The learn prompt can appear only before tutorialSeen and after more than 4 launches.
            // The remainder test gives 0 for one value in five, whether nextInt is negative or
            // not, so the prompt appears on about a fifth of those plays.
            if (!game.tutorialSeen && game.launchCount > 4L) {
                if (ObdeTix.random.nextInt() % 5 == 0) {
                    showMessage(SCREEN_LEARN_PROMPT, texts[textLearnPoints], false);
                    return;
                }
            }
            // The jackpot question is asked only in compete mode with the update-jackpot option
            // set to ASK ME (askJackpot).
            if (game.askJackpot && game.competeMode)
                showMessage(SCREEN_JACKPOT_PROMPT, texts[textAskJackpot], false);
            else
                startNewRound();
        } else if (menuSelection == 1) {
            if (softKeysHidden)
                setSoftKeys(null, null);
            // With no user token, the bank is reached through a log-in request using the last
            // entered name and password.
            if (game.userToken.length() == 0) {
                requestStartTime = System.currentTimeMillis();
                waitingDots = "";
                showMessage(SCREEN_CONNECTING, texts[textConnecting], true);
                game.game.startLogin(screenNameInput, passwordInput);
            } else if (game.userToken.length() > 0 && !game.competeMode) {
                // With a token but in practice mode, the player is asked to switch to compete mode
                // before using the bank.
                showMessage(SCREEN_PRACTICE_CONFIRM, texts[textPracticeNotice], false);
            } else {
                showBankScreen(true);
            }
        } else if (menuSelection == 2) {
            if (softKeysHidden)
                setSoftKeys(null, null);
            drawOptionsScreen();
        } else if (menuSelection == 3) {
            if (softKeysHidden)
                setSoftKeys(null, null);
            showHelpMenu();
            setSoftKeys(labelMenu, labelSelect);
        } else if (menuSelection == 4) {
            // The payouts and about screens start from page 0 each time.
            scrollPage = 0;
            hasNextPage = false;
            if (softKeysHidden)
                setSoftKeys(null, null);
            showPayoutTable();
            setSoftKeys(labelMenu, hasNextPage ? null : labelNext);
        } else if (menuSelection == 5) {
            scrollPage = 0;
            hasNextPage = false;
            if (softKeysHidden)
                setSoftKeys(null, null);
            drawAboutScreen();
            setSoftKeys(labelMenu, hasNextPage ? null : labelNext);
        } else if (menuSelection == 6) {
            // The Exit entry reuses the soft-key path, so both ask for confirmation in the same
            // way.
            handleCommandLabel(labelExitCommand);
        }
    }

    /**
     * Shows the selected help topic from its first page, with Back on the left.
     */
    private void openHelpTopics() {
        scrollPage = 0;
        hasNextPage = false;
        if (softKeysHidden)
            setSoftKeys(null, null);
        showHelpTopicScreen();
        setSoftKeys(labelBack, hasNextPage ? null : labelNext);
    }

    private void toggleCardHold(int cardIndex) {
        // The hold sound is limited to one per 500 ms and muted after a watchdog restart. The flag
        // still flips on every call, so quick presses register.
        if (lastClickTime + 500L < System.currentTimeMillis() && !timerRestarted) {
            if (cardHeld[cardIndex])
                game.playMusic("deselect", 1, 500, true);
            else
                game.playMusic("select", 1, 500, true);
            lastClickTime = System.currentTimeMillis();
        }
        cardHeld[cardIndex] = !cardHeld[cardIndex];
        redrawGameScreen();
    }

    // handles SELECT on the game screen: hold a card, deal, draw or open the bet picker
    private void onDealOrDraw() {
        // Any Select on the game screen ends a running win flicker.
        holdTicks = 0L;
        // After the deal, a cursor on a card toggles that card's hold.
        if (handDealt && cardCursor < 5 && cardCursor >= 0) {
            toggleCardHold(cardCursor);
        } else if (!handDealt && cardCursor == 7 && (game.localBank >= game.betAmount || !game.competeMode)) {
            game.stopMusic();
            dealAnimating = true;
            dealSoundPending = true;
            for (int i = 0; i < 5; i++)
                cardFlipping[i] = true;
            cardsFaceDown = false;
            redrawGameScreen();
            drawRequested = true;
        } else if (handDealt && cardCursor == 7) {
            dealAnimating = true;
            dealSoundPending = true;
            for (int i = 0; i < 5; i++)
                if (!cardHeld[i])
                    cardFlipping[i] = true;
            redrawGameScreen();
            resultPending = true;
            drawRequested = true;
        } else if (!handDealt && cardCursor == 9 && (game.localBank >= betLevels[0] || !game.competeMode)) {
            popupStartTime = 0L;
            // Preselects the row that matches the current bet. If no level matches, betSelection
            // keeps its previous value.
            for (int i = 0; i < betLevels.length; i++)
                if (betLevels[i] == game.betAmount)
                    betSelection = i;
            showBetSelection();
        } else {
            // Any other Select, such as DEAL without enough money, just redraws the screen.
            redrawGameScreen();
        }
    }

    /**
     * Bank rows: 0 logs in or out, 1 checks balances, 2 withdraws, 3 deposits.
     */
    private void handleBankSelect() {
        if (bankSelection == 0 && game.userToken.length() > 0) {
            // Log-out is refused while localBank is above 0. Otherwise the token and tag are
            // cleared, practice mode is set, and the state is saved.
            if (game.localBank > 0L) {
                showMessage(SCREEN_BANK_NOTICE, texts[textLocalBankWarning], false);
            } else {
                game.competeMode = false;
                game.playerTag = "";
                game.userToken = "";
                game.saveState();
                showBankScreen(false);
            }
        } else if (bankSelection == 0 && game.userToken.length() == 0) {
            // The form is built once and reused until leaving the bank clears it. setSoftKeys here
            // switches the keys to Cancel and OK, whose commands are added to the form; the form's
            // listener is game.game.
            if (game.game.mainForm == null) {
                game.game.nameField = new TextField(texts[labelScreenName] + ":", screenNameInput, 20, TextField.ANY);
                game.game.passwordField = new TextField(texts[labelPassword] + ":", passwordInput, 20, TextField.PASSWORD);
                game.game.mainForm = new Form("Playhub " + texts[labelLogIn]);

                game.game.mainForm.append(game.game.nameField);
                game.game.mainForm.append(game.game.passwordField);

                setSoftKeys(labelCancel, labelOk);
                game.game.mainForm.addCommand(leftCommand);
                game.game.mainForm.addCommand(rightCommand);
                game.game.mainForm.setCommandListener(game.game);
            } else {
                game.game.nameField.setString(screenNameInput);
                game.game.passwordField.setString(passwordInput);
            }
            game.display.setCurrent(game.game.mainForm);
            // SCREEN_LOGIN_FORM lets OK and Cancel from the form be handled as log-in actions.
            screenState = SCREEN_LOGIN_FORM;
        } else if (bankSelection == 1) {
            // In practice mode, rows 1 to 3 are disabled and only redraw the screen, without
            // counting a visit.
            if (!game.competeMode) {
                showBankScreen(false);
            } else {
                requestStartTime = System.currentTimeMillis();
                waitingDots = "";
                showMessage(SCREEN_CONNECTING, texts[textConnecting], true);
                game.game.startBet(false);
            }
        } else if (bankSelection == 2) {
            if (!game.competeMode) {
                showBankScreen(false);
            } else {
                amountInput = "";
                // After a balance check onlineBalance is current, so withdraw goes straight to
                // amount entry. Otherwise a server request through startBet(true) comes first.
                if (showingBalances) {
                    showWithdrawScreen();
                } else {
                    requestStartTime = System.currentTimeMillis();
                    waitingDots = "";
                    showMessage(SCREEN_CONNECTING, texts[textConnecting], true);
                    game.game.startBet(true);
                }
            }
        } else if (bankSelection == 3) {
            if (!game.competeMode) {
                showBankScreen(false);
            } else {
                // A deposit starts without a request, since its limit is the locally held
                // localBank.
                amountInput = "";
                showDepositScreen();
            }
        }
    }

    /**
     * Tells whether a key code is the soft key bound to the given command.
     * Digits, '*' and '#' never count as soft keys.
     */
    private boolean isCommandKey(int keyCode, int commandKeyCode, Command command) {
        boolean isCommand = false;
        // A bound code equal to a digit, star or pound code is not taken as a soft key, so those
        // keys keep their meaning on each screen.
        if (command != null && commandKeyCode != 0 && keyCode == commandKeyCode && keyCode != KEY_NUM0
                && keyCode != KEY_NUM1 && keyCode != KEY_NUM2 && keyCode != KEY_NUM3 && keyCode != KEY_NUM4
                && keyCode != KEY_NUM5 && keyCode != KEY_NUM6 && keyCode != KEY_NUM7 && keyCode != KEY_NUM8
                && keyCode != KEY_NUM9 && keyCode != KEY_STAR && keyCode != KEY_POUND) {
            isCommand = true;
        }
        return isCommand;
    }

    /**
     * The order of these checks sets priority. A key on the logo only skips it. Soft keys come
     * next, then * and # in full-screen mode, and only then the per-screen handlers. Screens with
     * no handler here, such as notices and prompts, react only to soft keys, and game keys are
     * ignored while cards turn.
     */
    public void keyPressed(int keyCode) {
        if (screenState == SCREEN_LOGO) {
            // The next tick then sees more than 4000 ms elapsed and opens the menu.
            logoStartTime = 0;
        } else if (isCommandKey(keyCode, leftKeyCode, leftCommand)) {
            handleCommandLabel(leftCommand.getLabel());
        } else if (isCommandKey(keyCode, rightKeyCode, rightCommand)) {
            handleCommandLabel(rightCommand.getLabel());
        } else if (fullScreen && keyCode == KEY_POUND && rightCommand != null) {
            handleCommandLabel(rightCommand.getLabel());
        } else if (fullScreen && keyCode == KEY_STAR && leftCommand != null) {
            handleCommandLabel(leftCommand.getLabel());
        } else if (screenState == SCREEN_MENU) {
            onMenuKey(keyCode, getGameAction(keyCode));
        } else if (screenState == SCREEN_EXIT_CONFIRM) {
            onExitConfirmKey(keyCode, getGameAction(keyCode));
        } else if (screenState == SCREEN_ABOUT) {
            onAboutKey(keyCode, getGameAction(keyCode));
        } else if (screenState == SCREEN_HELP) {
            onHelpKey(keyCode, getGameAction(keyCode));
        } else if (screenState == SCREEN_OPTIONS) {
            onOptionsKey(keyCode, getGameAction(keyCode));
        } else if (screenState == SCREEN_BANK) {
            onBankKey(keyCode, getGameAction(keyCode));
        } else if (screenState == SCREEN_WITHDRAW_AMOUNT) {
            onAmountKey(keyCode, getGameAction(keyCode), true);
        } else if (screenState == SCREEN_DEPOSIT_AMOUNT) {
            onAmountKey(keyCode, getGameAction(keyCode), false);
        } else if (screenState == SCREEN_GAME_MAIN && !dealAnimating) {
            onGameKey(keyCode, getGameAction(keyCode));
        } else if (screenState == SCREEN_BET_PICKER) {
            onBetLevelKey(keyCode, getGameAction(keyCode));
        }
    }

    // moves an index by delta, wrapping around total
    private int cycleIndex(int total, int index, int delta) {
        // Wraps by one step only. With total 3, index 0 and delta -1 give 2, and index 2 with
        // delta 1 gives 0.
        int next = index + delta;
        if (next < 0)
            next = total - 1;
        else if (next >= total)
            next = 0;
        return next;
    }

    private void onAboutKey(int keyCode, int gameAction) {
        // FIRE acts as the right soft key, here Next.
        if (gameAction == FIRE && rightCommand != null)
            handleCommandLabel(rightCommand.getLabel());
    }

    private void onExitConfirmKey(int keyCode, int gameAction) {
        // FIRE acts as the right soft key, here Yes.
        if (gameAction == FIRE && rightCommand != null)
            handleCommandLabel(rightCommand.getLabel());
    }

    private void onOptionsKey(int keyCode, int gameAction) {
        if (gameAction == FIRE && rightCommand != null) {
            handleCommandLabel(rightCommand.getLabel());
        } else if (keyCode == KEY_NUM1 || keyCode == KEY_NUM2 || keyCode == KEY_NUM3) {
            if (keyCode == KEY_NUM1)
                optionSelection = 0;
            else if (keyCode == KEY_NUM2)
                optionSelection = 1;
            else
                optionSelection = 2;
            handleCommandLabel(labelChange);
        } else {
            // Arrow moves wrap across the three rows and redraw, which also updates whether Change
            // is offered.
            if (keyCode == KEY_NUM4 || gameAction == LEFT || gameAction == UP)
                optionSelection = cycleIndex(optionCount, optionSelection, -1);
            else if (keyCode == KEY_NUM6 || gameAction == RIGHT || gameAction == DOWN)
                optionSelection = cycleIndex(optionCount, optionSelection, 1);
            drawOptionsScreen();
        }
    }

    private void onGameKey(int keyCode, int gameAction) {
        // After the deal, keys 1 to 5 address the cards and 7 the DRAW button.
        if (handDealt && (keyCode == KEY_NUM1 || keyCode == KEY_NUM2 || keyCode == KEY_NUM3 || keyCode == KEY_NUM4
                || keyCode == KEY_NUM5 || keyCode == KEY_NUM7)) {
            int key = 0;
            if (keyCode == KEY_NUM1)
                key = 0;
            else if (keyCode == KEY_NUM2)
                key = 1;
            else if (keyCode == KEY_NUM3)
                key = 2;
            else if (keyCode == KEY_NUM4)
                key = 3;
            else if (keyCode == KEY_NUM5)
                key = 4;
            else if (keyCode == KEY_NUM7)
                key = 7;
            // With the cursor on DRAW, a card key toggles that card and leaves the cursor in
            // place. Otherwise the cursor jumps to the key's target and Select acts on it:
            // pressing 4 with the cursor on card 2 moves it to card 4 and toggles that card.
            if (key != 7 && cardCursor == 7) {
                toggleCardHold(key);
            } else {
                cardCursor = key;
                handleCommandLabel(labelSelect);
            }
        } else if (!handDealt && (keyCode == KEY_NUM7 || keyCode == KEY_NUM9)) {
            // Before the deal, 7 and 9 jump to DEAL or BET and press it.
            if (keyCode == KEY_NUM7)
                cardCursor = 7;
            else if (keyCode == KEY_NUM9)
                cardCursor = 9;
            handleCommandLabel(labelSelect);
        } else if (gameAction == FIRE && rightCommand != null) {
            handleCommandLabel(rightCommand.getLabel());
        } else {
            // before the deal only the buttons can be reached, so up/down act like left/right
            if (!handDealt) {
                if (gameAction == UP)
                    gameAction = LEFT;
                else if (gameAction == DOWN)
                    gameAction = RIGHT;
            }
            // Left and right swap between the two buttons, since there are only two, or wrap among
            // cards 0 to 4.
            if (gameAction != UP && gameAction != DOWN) {
                if (keyCode == KEY_NUM4 || gameAction == LEFT || gameAction == UP) {
                    if (cardCursor == 7)
                        cardCursor = 9;
                    else if (cardCursor == 9)
                        cardCursor = 7;
                    else if (cardCursor < 5)
                        cardCursor = cycleIndex(5, cardCursor, -1);
                } else if (keyCode == KEY_NUM6 || gameAction == RIGHT || gameAction == DOWN) {
                    if (cardCursor == 7)
                        cardCursor = 9;
                    else if (cardCursor == 9)
                        cardCursor = 7;
                    else if (cardCursor < 5)
                        cardCursor = cycleIndex(5, cardCursor, 1);
                }
            } else if (cardCursor != 7 && cardCursor != 9) {
                // After the deal, up and down move between rows: from a card to DRAW, and from a
                // button to card 0.
                cardCursor = 7;
            } else {
                cardCursor = 0;
            }
            redrawGameScreen();
        }
    }

    private void onBankKey(int keyCode, int gameAction) {
        if (gameAction == FIRE && rightCommand != null) {
            handleCommandLabel(rightCommand.getLabel());
        } else if (keyCode == KEY_NUM1 || keyCode == KEY_NUM2 || keyCode == KEY_NUM3 || keyCode == KEY_NUM4) {
            // Digits 1 to 4 pick a bank row and select it at once.
            if (keyCode == KEY_NUM1)
                bankSelection = 0;
            else if (keyCode == KEY_NUM2)
                bankSelection = 1;
            else if (keyCode == KEY_NUM3)
                bankSelection = 2;
            else
                bankSelection = 3;
            handleCommandLabel(labelSelect);
        } else {
            if (keyCode == KEY_NUM4 || gameAction == LEFT || gameAction == UP)
                bankSelection = cycleIndex(4, bankSelection, -1);
            else if (keyCode == KEY_NUM6 || gameAction == RIGHT || gameAction == DOWN)
                bankSelection = cycleIndex(4, bankSelection, 1);
            // Arrow moves wrap over the four rows. The redraw passes false, so it is not counted
            // as a visit.
            showBankScreen(false);
        }
    }

    private void onAmountKey(int keyCode, int gameAction, boolean onWithdraw) {
        String oldInput = amountInput;
        // Zero is refused as the first digit, so the amount has no leading zero. LEFT erases the
        // last digit.
        if (keyCode == KEY_NUM1)
            amountInput = amountInput + "1";
        else if (keyCode == KEY_NUM2)
            amountInput = amountInput + "2";
        else if (keyCode == KEY_NUM3)
            amountInput = amountInput + "3";
        else if (keyCode == KEY_NUM4)
            amountInput = amountInput + "4";
        else if (keyCode == KEY_NUM5)
            amountInput = amountInput + "5";
        else if (keyCode == KEY_NUM6)
            amountInput = amountInput + "6";
        else if (keyCode == KEY_NUM7)
            amountInput = amountInput + "7";
        else if (keyCode == KEY_NUM8)
            amountInput = amountInput + "8";
        else if (keyCode == KEY_NUM9)
            amountInput = amountInput + "9";
        else if (keyCode == KEY_NUM0 && amountInput.length() > 0)
            amountInput = amountInput + "0";
        else if (gameAction == LEFT && amountInput.length() > 0)
            amountInput = amountInput.substring(0, amountInput.length() - 1);

        // Only a key that changed the text is checked and drawn; any other key falls through to
        // the FIRE check.
        if (amountInput.compareTo(oldInput) != 0) {
            // Empty text after an erase is not parsed, since Long.parseLong rejects "".
            if (amountInput.length() > 0) {
                // A key that would take the amount over its limit is undone. Withdrawals stop at
                // the smaller of onlineBalance and 1000000; deposits stop at localBank. With
                // onlineBalance 5000, typing 5, 0, 0, 0, 1
                // leaves "5000".
                long amount = Long.parseLong(amountInput);
                if (amount > (onWithdraw ? Math.min(game.onlineBalance, 1000000L) : game.localBank))
                    amountInput = oldInput;
            }
            // Redraws only when the key's change survived the limit check.
            if (amountInput.compareTo(oldInput) != 0) {
                if (onWithdraw)
                    showWithdrawScreen();
                else
                    showDepositScreen();
            }
        } else if (gameAction == FIRE && rightCommand != null) {
            // FIRE sends OK when OK is offered.
            handleCommandLabel(rightCommand.getLabel());
        }
    }

    private void onMenuKey(int keyCode, int gameAction) {
        // FIRE selects the current menu entry.
        if (gameAction == FIRE && rightCommand != null) {
            handleCommandLabel(rightCommand.getLabel());
        } else {
            // Moves wrap both ways over the seven entries.
            if (keyCode == KEY_NUM4 || gameAction == LEFT || gameAction == UP)
                menuSelection = cycleIndex(menuLabels.length, menuSelection, -1);
            else if (keyCode == KEY_NUM6 || gameAction == RIGHT || gameAction == DOWN)
                menuSelection = cycleIndex(menuLabels.length, menuSelection, 1);
            // false repaints only the selection box over the existing background.
            drawMainMenu(false);
        }
    }

    private void onHelpKey(int keyCode, int gameAction) {
        if (gameAction == FIRE && rightCommand != null) {
            handleCommandLabel(rightCommand.getLabel());
        } else if (keyCode == KEY_NUM1 || keyCode == KEY_NUM2 || keyCode == KEY_NUM3) {
            if (keyCode == KEY_NUM1)
                helpTopic = 0;
            else if (keyCode == KEY_NUM2)
                helpTopic = 1;
            else
                helpTopic = 2;
            handleCommandLabel(labelSelect);
        } else {
            if (keyCode == KEY_NUM4 || gameAction == LEFT || gameAction == UP)
                helpTopic = cycleIndex(helpTopicCount, helpTopic, -1);
            else if (keyCode == KEY_NUM6 || gameAction == RIGHT || gameAction == DOWN)
                helpTopic = cycleIndex(helpTopicCount, helpTopic, 1);
            // Moving the pointer redraws only the help menu.
            showHelpMenu();
        }
    }

    private void onBetLevelKey(int keyCode, int gameAction) {
        if (gameAction == FIRE && rightCommand != null) {
            handleCommandLabel(rightCommand.getLabel());
        } else if (keyCode == KEY_NUM1 || keyCode == KEY_NUM2 || keyCode == KEY_NUM3) {
            if (keyCode == KEY_NUM1)
                betSelection = 0;
            else if (keyCode == KEY_NUM2)
                betSelection = 1;
            else
                betSelection = 2;
            handleCommandLabel(labelSelect);
        } else {
            if (keyCode == KEY_NUM4 || gameAction == LEFT || gameAction == UP)
                betSelection = cycleIndex(betLevels.length, betSelection, -1);
            else if (keyCode == KEY_NUM6 || gameAction == RIGHT || gameAction == DOWN)
                betSelection = cycleIndex(betLevels.length, betSelection, 1);
            showBetSelection();
        }
    }

    // turns over one card every second tick until none is left face down
    private void revealCardsStep() {
        // Acts on even ticks only. On such a tick it turns the first card still showing its back
        // and counts how many remain after it; when no card was left, the animation ends. Example,
        // a draw with slots 1 and 3 held: ticks 2, 4 and 6 turn slots 0, 2 and 4, and tick 8 finds
        // none and settles the hand.
        int remaining = 0;
        int index = -1;
        dealTicks += 1L;
        if (dealTicks % 2L == 0L) {
            for (int i = 0; i < 5; i++) {
                if (cardFlipping[i]) {
                    if (index > -1) {
                        remaining++;
                    } else {
                        cardFlipping[i] = false;
                        index = i;
                    }
                }
            }
            // The end comes one acting tick after the last card turns. The draw stage settles the
            // hand, and the deal stage shows the hold hint and saves the state.
            if (remaining == 0 && index == -1) {
                dealAnimating = false;
                if (resultPending) {
                    settleHand();
                } else {
                    showPopup(texts[textChooseCards], texts[textPressDraw], 4000, 0, true, false);
                    redrawGameScreen();
                    game.saveState();
                }
            } else {
                // Only the turned slot is redrawn into the buffer, bracketed like a full screen so
                // paint sees a finished image.
                waitFrame(true);
                drawHandSlot(index);
                paintBusy = false;
                repaintRequested = true;
                // One sound per deal or draw, chosen by the number of cards still to turn: a full
                // deal plays "deal5" for 2500 ms, and a draw of three cards plays "deal3" for 1500
                // ms.
                if (dealSoundPending)
                    game.playMusic("deal" + (remaining + 1), 1, (remaining + 1) * 500, true);
                dealSoundPending = false;
            }
        }
    }

    // deals a new hand, or draws the replacement cards
    private void performDraw() {
        // Runs on the tick after onDealOrDraw. Clearing drawRequested first keeps the next tick
        // from dealing again.
        drawRequested = false;
        // In the deal stage, the deck is shuffled, five cards are dealt, the bet is taken and the
        // statistics are counted. In the draw stage, replacement cards are dealt and handDealt
        // ends.
        if (!resultPending) {
            handDealt = true;
            game.game.shuffleDeck();
            game.game.dealCards(true, cardHeld);
            game.handsPlayed += 1L;
            // Compete mode debits localBank, and onDealOrDraw only allows the deal there when
            // localBank covers the bet. Practice mode debits practiceBank, stopping at -99999, so
            // play continues past zero.
            if (game.competeMode)
                game.localBank = game.localBank - game.betAmount;
            else
                game.practiceBank = Math.max(game.practiceBank - game.betAmount, -99999L);
            game.totalBets += 1L;
            game.coinsBet += game.betAmount;
            game.totalGameAdViews += 1L;
            game.gameAdViews += 1L;
            // The popup redraws the game screen, which still shows card backs because cardFlipping
            // is set.
            showPopup(texts[textYouBet] + game.game.formatMoney(game.betAmount, false), "", 3000, 0, true, true);
        } else {
            // dealCards receives cardHeld before the loop below clears it, so it sees the player's
            // holds.
            game.game.dealCards(false, cardHeld);
            handDealt = false;
            showPopup(texts[textGoodLuck], "", 3000, 0, true, true);
        }

        // The holds are cleared for the next hand once dealCards has used them.
        for (int i = 0; i < 5; i++)
            cardHeld[i] = false;

        // Restarting the count places the first card turn two ticks later.
        dealTicks = 0L;
    }

    // blinks the hold buttons of the winning cards
    private void animateHoldFlicker(boolean stop) {
        // settleHand starts this by setting holdTicks to 1. Even counts copy game.game.held into
        // cardHeld and odd counts clear it, so the hold buttons blink: counts 2, 4, 6 and 8 show
        // the holds, and count 9 resets everything and sets holdTicks to 0, which stops
        // onTimerTick from calling again.
        holdTicks += 1L;
        if (holdTicks != 9L && !stop) {
            if (holdTicks % 2L == 0L) {
                for (int i = 0; i < game.game.held.length; i++)
                    if (game.game.held[i])
                        cardHeld[i] = true;
            } else {
                for (int i = 0; i < cardHeld.length; i++)
                    cardHeld[i] = false;
            }
        } else {
            holdTicks = 0L;
            for (int i = 0; i < cardHeld.length; i++)
                cardHeld[i] = false;
        }

        // Only the five hold buttons are redrawn.
        waitFrame(true);
        for (int i = 0; i < 5; i++)
            drawHoldSlot(i);
        paintBusy = false;
        repaintRequested = true;
    }

    /**
     * Ends the hand. It evaluates the cards, credits any payout to the bank of the current mode,
     * sets the result popup and sound, then redraws the screen and saves the state.
     */
    private void settleHand() {
        handDealt = false;
        resultPending = false;
        int pokerHand = game.game.evaluateHand();
        // The payout is the multiplier times the bet: a multiplier of 2 at a bet of 100 gives 200.
        // Winning codes 0 to 8 index the hand names from texts[labelJacksOrBetter], in the same
        // order the payout table uses.
        int payout = game.game.payoutFor(pokerHand) * (int) game.betAmount;
        if (payout > 0) {
            holdTicks = 1L;
            if (game.competeMode)
                game.localBank += payout;
            else
                game.practiceBank += payout;
            game.coinsWon += payout;
            game.totalWins += 1L;
            showPopup(texts[labelJacksOrBetter + pokerHand],
                    texts[textYouWon] + game.game.formatMoney(payout, drawWidth < 144), 2000, AVATAR_HAPPY, true, false);
        } else if (pokerHand == -10) {
            // a pair below jacks
            showPopup(texts[textOnePair], texts[textSorryLost], 2500, AVATAR_SAD, true, false);
        } else {
            showPopup(texts[textHighCard], texts[textSorryLost], 2500, AVATAR_SAD, true, false);
        }

        // In compete mode a royal flush sets jackpotWon, so the redraw below already offers No and
        // Yes. Once the win popup expires, onTimerTick shows the collect question. In practice
        // mode only the sound differs.
        if (pokerHand == game.game.royalFlush) {
            if (game.competeMode)
                jackpotWon = true;
            game.playMusic("jackpot", 1, 2000, true);
        } else if (payout > 0) {
            game.playMusic("win", 1, 1500, true);
        } else {
            game.playMusic("lose", 1, 1000, true);
        }
        redrawGameScreen();
        // game.saveState runs after every settled hand.
        game.saveState();
    }

    /**
     * Runs every tickPeriod ms. Within a tick it stamps lastRenderTime for the watchdog, updates
     * the music, handles a pending request, advances at most one game animation, expires popups,
     * and then either times the logo or flushes a requested repaint. Anything drawn during the
     * tick therefore reaches the screen in the same tick.
     */
    public void onTimerTick() {
        lastRenderTime = System.currentTimeMillis();
        game.updateMusic();

        // A requestStartTime above 0 means a server request is pending.
        if (requestStartTime > 0L) {
            // server request timeout
            if (requestStartTime + ServerThread.TIMEOUT_MS < System.currentTimeMillis()) {
                // The request is dropped, and the error text replaces the connecting text under
                // the same screen id, so showMessage picks the same soft keys.
                requestStartTime = 0L;
                game.game.requestPending = false;
                showMessage(screenState, texts[textConnectError], false);
            } else if (idleTicks++ > 4) {
                // A null message keeps the text and adds a dot.
                showMessage(screenState, null, messageAnimated);
            }
        }

        // Only one of these runs per tick, in this order of priority.
        if (drawRequested)
            performDraw();
        else if (dealAnimating)
            revealCardsStep();
        else if (holdTicks > 0L)
            animateHoldFlicker(false);

        // Expiry runs on whatever screen is shown, and every branch below redraws the game screen,
        // which is why code leaving the game screen zeroes popupStartTime. The order is: the
        // second line, then the jackpot offer, then the low-bank notice, and otherwise the
        // permanent bank and bet summary, whose duration of 0 ends the chain.
        if (popupStartTime > 0L && popupStartTime + popupDurationMs < System.currentTimeMillis()) {
            if (popupSecondLine.length() > 0) {
                showPopup(popupSecondLine, "", popupDurationMs, popupStyle, true, true);
            } else if (jackpotWon) {
                showPopup(texts[textJackpotWon], texts[labelCollectJackpot], 2500, AVATAR_SAD, true, true);
            } else if (!handDealt && game.competeMode && game.localBank < betLevels[0]) {
                showPopup(texts[textBankTooLow], texts[textPickPractice], 5000, AVATAR_SAD, true, true);
            } else {
                showPopup(texts[labelBank] + (drawWidth < 144 ? ":" : ": ")
                        + game.game.formatMoney(game.competeMode ? game.localBank : game.practiceBank, drawWidth < 144)
                        + " \n " + texts[labelBet] + (drawWidth < 144 ? ":" : ": ")
                        + game.game.formatMoney(game.betAmount, false), "", 0, 0, false, true);
            }
        }

        switch (screenState) {
            case SCREEN_LOGO:
                // showLogo draws and repaints the logo itself, so this case does no repaint flush.
                if (System.currentTimeMillis() - logoStartTime > 4000L) {
                    screenState = 0;
                    showMainMenu();
                }
                break;
            default:
                // serviceRepaints follows repaint so that paint copies the buffer before the tick
                // returns.
                if (repaintRequested) {
                    repaintRequested = false;
                    repaint();
                    serviceRepaints();
                }
                break;
        }
    }

    public void paint(Graphics g) {
        // Waits for a running draw without claiming the buffer, then copies the buffer into the
        // centered area. The clip leaves the margins untouched.
        waitFrame(false);
        g.setClip(marginX, marginY, drawWidth, drawHeight);
        g.drawImage(backBuffer, marginX, marginY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Pads between prefix and text to length characters, so padText("$", "50", 6, ' ') gives "$
     * 50". Text that does not fit is cut and ends in '~': padText("$", "123456", 5, '.') gives
     * "$123~".
     */
    public String padText(String prefix, String text, int length, char character) {
        // A capacity of length + 1 fits either the padded or the cut result.
        StringBuffer sb = new StringBuffer(length + 1);
        // A negative padChars means the text is too long, and the loop then adds nothing. The cut
        // keeps length - prefix.length() - 1 characters plus '~', so the result is exactly length
        // long. In that case length must exceed prefix.length(), or substring gets a negative end.
        int padChars = length - (prefix.length() + text.length());
        sb.append(prefix);
        for (int i = 0; i < padChars; i++) {
            sb.append(character);
        }
        // too long: cut the text and mark it with '~'
        if (padChars < 0)
            sb.append(text.substring(0, length - prefix.length() - 1) + "~");
        else
            sb.append(text);
        return sb.toString();
    }

    private final void loadTexts() {
        // The version is read here for the credits text.
        appVersion = game.getAppProperty("MIDlet-Version");
        // Fills texts by the byte constants. Entries that depend on drawWidth need
        // createBackBuffer to have run first. Words beginning with "\n" or "\r" break the line or
        // the page in drawWrappedText.
        texts = new String[80];
        texts[0] = "PLAY";
        texts[1] = "BANK";
        texts[2] = "HELP";
        texts[3] = "OPTIONS";
        texts[4] = "ABOUT";
        texts[5] = "EXIT";
        texts[6] = "LOG-IN";
        texts[7] = "DEAL";
        texts[8] = "DRAW";
        texts[9] = "BET";
        texts[10] = "ARE YOU SURE YOU WANT TO EXIT?";
        texts[11] = "HOLD";
        texts[52] = "VIDEO POKER IS PLAYED BY DEALING 5 CARDS FACE UP TO THE PLAYER. THE PLAYER THEN CHOOSES WHICH CARDS TO KEEP. THE PLAYER CAN CHOOSE TO KEEP FROM NONE TO ALL OF THE CARDS. THE DISCARDED CARDS ARE REPLACED AND THE FINAL HAND IS RANKED. IF THERE IS A WINNING HAND, A PAYOUT IS GIVEN (SEE PAYOUT TABLE). OTHERWISE THE PLAYER LOOSES THEIR BET.";
        texts[54] = "PRACTICE MODE ALLOWS YOU TO PLAY THE GAME WITHOUT HAVING TO CONNECT TO THE SERVER. YOU START WITH AN INITIAL LOCAL BANK OF $2000 AND YOU CAN PLAY EVEN IF YOUR BALANCE REACHES 0. YOU ARE NOT ELIGIBLE TO WIN THE JACKPOT, BUT YOU CAN STILL EARN PLAYPOINTS AND TROPHIES IF YOU LATER LOGIN. \rCOMPETE MODE MAKES USE OF YOUR PLAYHUB BANK, AND LETS YOU EARN PLAYPOINTS AND TROPHIES. LOG-IN AT THE PLAYHUB BANK FROM THE MAIN MENU. IF YOU DO NOT HAVE A PLAYHUB SCREEN NAME, YOU CAN GET ONE FREE AT WAP.PLAYHUB.EXAMPLE. ONE LOGGED IN, WITHDRAW MONEY FROM THE BANK TO PLAY. YOU CAN ALSO WIN THE PLAYHUB JACKPOT IF YOU GET A ROYAL FLUSH. MAKE SURE TO DEPOSIT ANY WINNINGS BACK TO YOUR PLAYHUB BANK FROM TIME TO TIME.";
        texts[53] = "-ARROW KEYS- \nMOVE POINTER \n \n-1,2,3,4,5- \nSELECT CARDS TO HOLD \n \n-7- \nDEAL OR DRAW \n \n-9- \nCHANGE BET";
        texts[12] = "\nVIDEO POKER \nVERSION " + appVersion
                + " \n\u00a92007 \nPLAYHUB INC. \r-PROGRAMMERS- \n \nALEX STONE \nJORDAN REED \nCASEY MORGAN \nTAYLOR BROOKS \r-ARTIST- \nROBIN LANE \n \n-QA/DESIGN- \nSAM RIVERS \nJAMIE COLE \r-SOUNDS- \nDREW PARKER \n \n-PRODUCERS- \nLEE HARPER \nKIM WELLS";
        texts[13] = "SOUNDS";
        texts[14] = "GAME MODE";
        texts[15] = "UPDATE JACKPOT";
        texts[16] = "ON";
        texts[17] = "OFF";
        texts[69] = "NO MUSIC";
        texts[18] = "PRACTICE";
        texts[19] = "COMPETE";
        // Shorter forms are used below 176 px of width, or below 144 px for some balance labels.
        texts[22] = drawWidth < 176 ? "BALANCE" : "CURRENT BALANCE";
        texts[23] = "PAYOUT";
        texts[24] = "YOU BET ";
        texts[25] = "WELCOME TO VIDEO POKER";
        texts[26] = "IF YOU GO BACK TO THE MAIN MENU NOW, YOU WILL FORFEIT YOUR HAND! CONTINUE?";
        texts[27] = "BANK TOO LOW TO PLAY!";
        texts[63] = "PICK PRACTICE OR GOTO BANK";
        texts[28] = "HIGH CARD";
        texts[29] = "JACKS OR BETTER";
        texts[30] = "TWO PAIRS";
        texts[31] = "THREE OF A KIND";
        texts[32] = "STRAIGHT";
        texts[33] = "FLUSH";
        texts[34] = "FULL HOUSE";
        texts[35] = "FOUR OF A KIND";
        texts[36] = "STRAIGHT FLUSH";
        texts[37] = "ROYAL FLUSH";
        texts[38] = "CHOOSE THE CARDS TO KEEP";
        texts[39] = "THEN PRESS DRAW";
        texts[40] = "GOOD LUCK!";
        texts[42] = drawWidth < 176 ? "BALANCES" : "CHECK BALANCES";
        texts[43] = drawWidth < 176 ? "WITHDRAW" : "WITHDRAW MONEY";
        texts[44] = drawWidth < 176 ? "DEPOSIT" : "DEPOSIT MONEY";
        texts[45] = drawWidth < 144 ? "ONLINE" : "ONLINE BALANCE";
        texts[46] = drawWidth < 144 ? "LOCAL" : "LOCAL BALANCE";
        texts[67] = drawWidth < 144 ? "BALANCE" : "ONLINE BALANCE";
        texts[68] = drawWidth < 144 ? "BALANCE" : "LOCAL BALANCE";
        texts[47] = "ENTER AMOUNT";
        texts[48] = "LEFT TO ERASE";
        texts[49] = "GAMEPLAY";
        texts[50] = "CONTROLS";
        texts[51] = "GAME MODES";
        texts[55] = "SORRY, YOU LOST THE BET!";
        texts[56] = "YOU WON ";
        texts[57] = "Screen Name";
        texts[58] = "Password";
        texts[21] = "ONE PAIR";
        texts[20] = "ENABLE SOUNDS?";
        texts[59] = "YOUR BET IS NOW ";
        texts[60] = "CHOOSE ";
        texts[41] = "LOG-OUT ";
        texts[61] = "YOU WILL LOSE YOUR LOCAL BANK IF YOU LOG OUT!  PLEASE DEPOSIT ALL OF YOUR MONEY FIRST.";
        texts[62] = "YOU ARE IN PRACTICE MODE. CHANGE TO COMPETE MODE TO ENABLE BANK FUNCTIONS?";
        texts[64] = "WINNING PAYOUTS";
        texts[65] = "CONNECTING TO PLAYHUB SERVER \n";
        texts[66] = "ERROR CONNECTING TO SERVER. PLEASE TRY AGAIN LATER.";
        texts[70] = "LOG-IN SUCCESSFUL! WELCOME TO VIDEO POKER, ";
        texts[71] = "WOULD YOU LIKE TO SEE THE CURRENT JACKPOT AMOUNT?";
        texts[73] = "YOU WON THE JACKPOT!";
        texts[72] = "COLLECT JACKPOT?";
        texts[74] = "THE CURRENT JACKPOT IS NOW \n";
        texts[75] = "YOUR PLAYHUB BANK WAS CREDITED THE JACKPOT AMOUNT \n";
        texts[77] = "NEVER";
        texts[76] = "ASK ME";
        texts[78] = "WOULD YOU LIKE TO LEARN ABOUT EARNING PLAYPOINTS AND TROPHIES?";
        texts[79] = "PLAYHUB BANK GETTING TOO LOW? DON'T WORRY. WE'LL FILL IT BACK UP AS NEEDED.";
        // This order fixes what each menuSelection value does in handleSelectMenu.
        menuLabels = new String[7];
        menuLabels[0] = texts[labelPlay];
        menuLabels[1] = texts[labelBank];
        menuLabels[2] = texts[labelOptions];
        menuLabels[3] = texts[labelHelp];
        menuLabels[4] = texts[labelPayout];
        menuLabels[5] = texts[labelAbout];
        menuLabels[6] = texts[labelExit];
    }

    // waits briefly for a running paint to finish, optionally marking the buffer busy
    private void waitFrame(boolean cleanUp) {
        // Waits for another draw to finish for at most five 20 ms sleeps, about 100 ms, then
        // continues anyway. cleanUp true claims the buffer, and the caller must clear paintBusy
        // when done or every later wait runs its full length.
        int counter = 5;
        while (paintBusy && counter > 0) {
            try {
                Thread.sleep(20L);
                counter--;
            } catch (Exception ex) {
            }
        }
        if (cleanUp)
            paintBusy = true;
    }

    public void showLogo() {
        // Paints white over the whole canvas size, then centers the logo in the game area. If the
        // image cannot be loaded, the screen stays white.
        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        bufferGraphics.setColor(255, 255, 255);
        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
        try {
            Image logo = Image.createImage("/logo.png");
            bufferGraphics.drawImage(logo, drawWidth / 2, drawHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            logo = null;
        } catch (Exception e) {
        }
        repaint();
        serviceRepaints();
        // The 4000 ms logo time counts from the end of this repaint.
        logoStartTime = System.currentTimeMillis();
    }

    /**
     * Returns the command to keep for one side: the same object when the label reference is
     * unchanged, a new one when it differs, and null when the label is null. New commands are
     * added to the canvas only when the soft keys are not hidden; otherwise they exist only to
     * carry labels for drawSoftKeys and keyPressed.
     */
    private Command updateCommand(Command oldCommand, String label, int commandType) {
        if (oldCommand != null && label != null) {
            // Compared by reference, matching how handleCommandLabel compares the label constants.
            if (oldCommand.getLabel() != label) {
                removeCommand(oldCommand);
                oldCommand = new Command(label, commandType, 1);
                if (!softKeysHidden)
                    addCommand(oldCommand);
            }
        } else if (oldCommand != null && label == null) {
            removeCommand(oldCommand);
            oldCommand = null;
        } else if (label != null) {
            oldCommand = new Command(label, commandType, 1);
            if (!softKeysHidden)
                addCommand(oldCommand);
        }
        return oldCommand;
    }

    private void setSoftKeys(String labelLeft, String labelRight) {
        // Updates both sides and paints the bars straight into the buffer over the current screen,
        // so callers run it after drawing that screen.
        leftCommand = updateCommand(leftCommand, labelLeft, Command.OK);
        rightCommand = updateCommand(rightCommand, labelRight, Command.EXIT);
        drawSoftKeys(softKeyColors);
    }

    /**
     * Public entry to the main menu, called when the logo time ends.
     */
    public void showMainMenu() {
        if (softKeysHidden)
            setSoftKeys(null, null);

        // Rebuilds the buffer if the canvas size changed since it was made.
        if (screenWidth != getWidth() || screenHeight != getHeight()) {
            createBackBuffer();
        }

        // The game layout is computed here, before any game screen is drawn.
        recomputeLayout();
        drawMainMenu(true);
        setSoftKeys(labelExitCommand, labelSelect);
        if (game.soundSetting == 1)
            game.playMusic("theme", -1, -1, true);
    }

    // vertical gradient: each channel steps down by one per 2 pixel band until it reaches the end color
    private final void fillGradient(int gradStart, int gradEnd) {
        // The channels are extracted with masks. Each channel steps down by one per 2 px band on
        // its own, so a channel starting 100 above its end value reaches it after 200 px and stays
        // there. A channel already at or below its end value does not change.
        int red = (gradStart & 0xff0000) >> 16;
        int green = (gradStart & 0xff00) >> 8;
        int blue = gradStart & 0xff;
        int endRed = (gradEnd & 0xff0000) >> 16;
        int endGreen = (gradEnd & 0xff00) >> 8;
        int endBlue = gradEnd & 0xff;
        for (int y = 0; y < drawHeight; y += 2) {
            bufferGraphics.setColor(red, green, blue);
            bufferGraphics.fillRect(0, y, drawWidth, 2);
            if (red > endRed)
                red--;
            if (green > endGreen)
                green--;
            if (blue > endBlue)
                blue--;
        }
    }

    private final void loadImages() {
        try {
            // Each image is loaded only while still null, so a repeated call fetches just the
            // missing ones. Any failure silently abandons the rest, leaving the later images null
            // and their sizes 0.
            if (frameTopLeft == null)
                frameTopLeft = Image.createImage(drawWidth <= 176 ? "/f0.png" : "/f0b.png");
            if (frameTopRight == null)
                frameTopRight = Image.createImage(drawWidth <= 176 ? "/f1.png" : "/f1b.png");
            if (frameBottomLeft == null)
                frameBottomLeft = Image.createImage(drawWidth <= 176 ? "/f2.png" : "/f2b.png");
            if (frameBottomRight == null)
                frameBottomRight = Image.createImage(drawWidth <= 176 ? "/f3.png" : "/f3b.png");
            if (arrowLeftImage == null)
                arrowLeftImage = Image.createImage("/al.png");
            if (arrowRightImage == null)
                arrowRightImage = Image.createImage("/ar.png");
            if (pointerImage == null)
                pointerImage = Image.createImage(drawWidth < 176 ? "/pointers.png" : "/pointer.png");
            if (suitsImage == null)
                suitsImage = Image.createImage(drawWidth < 176 ? "/suitss.png" : "/suits.png");
            if (fontImages == null)
                fontImages = new Image[8];
            for (int i = 0; i < fontImages.length; i++)
                if (fontImages[i] == null)
                    fontImages[i] = Image.createImage("/x" + i + ".png");

            // Glyph cells come from sheet 0: its width divided by 16, and its full height.
            charCellWidth = fontImages[0].getWidth() / 16;
            charCellHeight = fontImages[0].getHeight();

            if (cardBackImage == null)
                cardBackImage = Image.createImage(drawWidth < 176 ? "/cardBacks.png" : "/cardBack.png");
            if (avatarImage == null)
                avatarImage = Image.createImage(drawWidth < 176 ? "/avatars.png" : (drawWidth >= 240 ? "/avatarb.png" : "/avatar.png"));
            if (avatarSadImage == null)
                avatarSadImage = Image.createImage(drawWidth < 176 ? "/avatarSads.png" : (drawWidth >= 240 ? "/avatarSadb.png" : "/avatarSad.png"));
            if (avatarHappyImage == null)
                avatarHappyImage = Image.createImage(drawWidth < 176 ? "/avatarHappys.png" : (drawWidth >= 240 ? "/avatarHappyb.png" : "/avatarHappy.png"));
            if (redSuitsImage == null)
                redSuitsImage = Image.createImage(drawWidth < 176 ? "/reds.png" : "/red.png");
            if (blackSuitsImage == null)
                blackSuitsImage = Image.createImage(drawWidth < 176 ? "/blacks.png" : "/black.png");

            // A suit cell is a quarter of the suit sheet and a rank cell a thirteenth of the red
            // rank sheet. The black sheet is drawn with the same cell size.
            suitSpriteHeight = suitsImage.getHeight();
            suitSpriteWidth = suitsImage.getWidth() / 4;
            rankSpriteHeight = redSuitsImage.getHeight();
            rankSpriteWidth = redSuitsImage.getWidth() / 13;
        } catch (Exception ex) {
        }
    }

    /**
     * Counts glyph widths only; callers add the per-character spacing themselves.
     */
    private int measureText(String s) {
        return fontImages[0].getWidth() / 16 * s.length();
    }

    // draws text with the bitmap font
    private final void drawText(String txt, int x, int y, int characterSpacing, int paintOptions) {
        // Positions a string and draws it glyph by glyph from the font sheets.
        char[] chars = txt.toCharArray();
        int glyphWidth = fontImages[0].getWidth() / 16;
        int glyphHeight = fontImages[0].getHeight();
        int imageId = 0;
        int subpic = 0;
        // Anchors are applied by hand. BOTTOM and VCENTER lift y by the glyph height or by half of
        // it. HCENTER and RIGHT shift x left by half or all of the total advance.
        if ((paintOptions & Graphics.BOTTOM) != 0)
            y -= glyphHeight;
        if ((paintOptions & Graphics.VCENTER) != 0)
            y -= glyphHeight >> 1;
        if ((paintOptions & Graphics.HCENTER) != 0)
            x -= chars.length * (glyphWidth + characterSpacing) >> 1;
        else if ((paintOptions & Graphics.RIGHT) != 0)
            x -= chars.length * (glyphWidth + characterSpacing);
        int lx = x;
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            // Each character picks a sheet and a cell: space to '/' use sheet 0, digits sheet 1,
            // ':' to '@' sheet 2, 'A' to 'M' sheet 3, 'N' to 'Z' sheet 4, '[' to '`' sheet 5, two
            // symbols share sheet 6, and lowercase letters use sheet 7. For example, 'C' is cell 2
            // of sheet 3.
            if (ch > '\u001f' && ch < '0') {
                imageId = 0;
                subpic = ch - 32;
            } else if (ch > '/' && ch < ':') {
                imageId = 1;
                subpic = ch - 48;
            } else if (ch > '9' && ch < 'A') {
                imageId = 2;
                subpic = ch - 58;
            } else if (ch > '@' && ch < 'N') {
                imageId = 3;
                subpic = ch - 65;
            } else if (ch > 'M' && ch < '[') {
                imageId = 4;
                subpic = ch - 78;
            } else if (ch > 'Z' && ch < 'a') {
                imageId = 5;
                subpic = ch - 91;
            } else if (ch == '\u00d1') {
                imageId = 6;
                subpic = 0;
            } else if (ch == '\u00a9') {
                imageId = 6;
                subpic = 1;
            } else if (ch > '`' && ch < '{') {
                imageId = 7;
                subpic = ch - 97;
            }
            int dx = glyphWidth;
            if (ch == '\u00a9')
                dx++;
            bufferGraphics.setClip(lx, y, dx, glyphHeight);
            bufferGraphics.drawImage(fontImages[imageId], lx - subpic * glyphWidth, y, Graphics.TOP | Graphics.LEFT);
            lx += dx + characterSpacing;
        }
        // Restores the full-area clip for the next draw.
        bufferGraphics.setClip(0, 0, drawWidth, drawHeight);
    }

    /**
     * With HCENTER, every entry is drawn in a column. With VCENTER, only the selected entry is
     * drawn, centered on x and y, which is how the main menu shows its single choice.
     */
    private void drawMenuItems(String[] dropDownText, int selId, int x, int y, int extraFontSpace, int paintOptions) {
        int valign = Graphics.LEFT;
        if ((paintOptions & Graphics.RIGHT) == Graphics.RIGHT)
            valign = Graphics.RIGHT;
        else if ((paintOptions & Graphics.HCENTER) == Graphics.HCENTER)
            valign = Graphics.HCENTER;

        if ((paintOptions & Graphics.HCENTER) == Graphics.HCENTER) {
            for (int i = 0; i < dropDownText.length; i++)
                drawText(dropDownText[i], x, y + i * extraFontSpace, 1, Graphics.TOP | valign);
        } else if ((paintOptions & Graphics.VCENTER) == Graphics.VCENTER) {
            drawText(dropDownText[selId], x, y, 1, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private void drawAlignedText(String rest, int x, int width, int y, int spacing, int anchor, boolean center, boolean right) {
        // drawWrappedText leaves a trailing space after each line's last word. Dropping it keeps
        // centered and right-aligned lines at their visible width.
        if (rest.endsWith(" "))
            rest = rest.substring(0, rest.length() - 1);
        int offset = x;
        // The width includes the spacing per character, matching drawText's advance: 5 characters
        // of a 7 px font with spacing 1 give 40 px.
        int rowWidth = measureText(rest) + rest.length() * spacing;
        if (center)
            offset = x + (width - rowWidth) / 2;
        else if (right)
            offset = x + width - rowWidth;
        drawText(rest, offset, y, spacing, anchor);
    }

    /**
     * Word-wraps a message and draws the given page of it. A word starting with
     * "\n" begins a new line, one starting with "\r" a new page.
     * @return true when the last word was drawn on this page
     */
    private boolean drawWrappedText(String message, int page, int x, int y, int width, int height, int charSpacing, int lineGap, int textAlign) {
        // Lays out the whole message on every call and draws only the lines of the requested page.
        int cHeight = fontImages[0].getHeight();
        boolean finalPageFlag = false;
        // split comes from the game helper. A word can carry a leading "\n" or "\r" marker, which
        // is stripped below.
        String[] words = game.game.split(message);
        int line = 0;
        // Lines per page: a height of 120 px with 12 px glyphs and no gap gives 10. It must be at
        // least 1 when the text holds a page break, since the page-break step divides by it.
        int linesPerPage = height / (cHeight + lineGap);
        // Only an anchor exactly equal to TOP|HCENTER or TOP|RIGHT aligns the text; any other
        // value is left-aligned.
        boolean center = textAlign == (Graphics.TOP | Graphics.HCENTER);
        boolean right = textAlign == (Graphics.TOP | Graphics.RIGHT);
        String rest = "";
        int lineWidth = 0;
        int anchor = Graphics.TOP | Graphics.LEFT;
        for (int counter = 0; counter < words.length; counter++) {
            boolean jump = false;
            boolean newPage = false;
            boolean lastWord = counter == words.length - 1;
            String word = words[counter];
            if (word.startsWith("\n")) {
                word = word.substring(1, word.length());
                jump = true;
            }
            if (word.startsWith("\r")) {
                word = word.substring(1, word.length());
                newPage = true;
            }
            // Lines are numbered through the whole message, and page p owns lines p * linesPerPage
            // up to the line before the next page starts.
            int firstLine = linesPerPage * page;
            int dx = measureText(word) + word.length() * charSpacing;
            // A line is drawn when the next word cannot join it, either because of an explicit
            // break or because the word would reach the width. The word then opens a new line.
            if ((jump || lineWidth + dx >= width) && !newPage) {
                int lineY = y + (cHeight + lineGap) * (line - firstLine);
                if (line >= firstLine && line < firstLine + linesPerPage)
                    drawAlignedText(rest, x, width, lineY, charSpacing, anchor, center, right);
                line++;
                rest = word + " ";
                lineWidth = dx + measureText(" ");
                // A last word is drawn at once, because no later word will flush its line.
                if (line >= firstLine && line < firstLine + linesPerPage) {
                    finalPageFlag = lastWord;
                    if (lastWord)
                        drawAlignedText(rest, x, width, y + (cHeight + lineGap) * (line - firstLine), charSpacing, anchor, center, right);
                }
            } else if (newPage) {
                int lineY = y + (cHeight + lineGap) * (line - firstLine);
                if (line >= firstLine && line < firstLine + linesPerPage)
                    drawAlignedText(rest, x, width, lineY, charSpacing, anchor, center, right);
                // skip to the last line of the current page
                if ((line + 1) % linesPerPage != 0)
                    line += linesPerPage - (line + 1) % linesPerPage;
                line++;
                rest = word + " ";
                lineWidth = dx + measureText(" ");
                if (line >= firstLine && line < firstLine + linesPerPage) {
                    finalPageFlag = lastWord;
                    if (lastWord)
                        drawAlignedText(rest, x, width, y + (cHeight + lineGap) * (line - firstLine), charSpacing, anchor, center, right);
                }
            } else {
                // Otherwise the word joins the current line.
                rest = rest + word + " ";
                lineWidth += dx + measureText(" ");
                if (line >= firstLine && line < firstLine + linesPerPage) {
                    finalPageFlag = lastWord;
                    if (lastWord)
                        drawAlignedText(rest, x, width, y + (cHeight + lineGap) * (line - firstLine), charSpacing, anchor, center, right);
                }
            }
        }
        // True only when the last word fell on this page.
        return finalPageFlag;
    }

    private void drawDialog(String title, String message, int x, int y, int width, int height, int charSpacing, int lineGap, int textAlign) {
        int page = scrollPage;
        // Every caller here passes a null title.
        if (title != null) {
            int offset = getWidth() >> 1;
            drawText(title, offset, 1, charSpacing, Graphics.TOP | Graphics.HCENTER);
        }
        // Maps the bare alignment to the TOP-based anchors that drawWrappedText recognizes, and
        // keeps the last-page flag that decides whether Next is offered.
        if (textAlign == Graphics.RIGHT)
            hasNextPage = drawWrappedText(message, page, x, y, width, height, charSpacing, lineGap, Graphics.TOP | Graphics.RIGHT);
        else if (textAlign == Graphics.HCENTER)
            hasNextPage = drawWrappedText(message, page, x, y, width, height, charSpacing, lineGap, Graphics.TOP | Graphics.HCENTER);
        else
            hasNextPage = drawWrappedText(message, page, x, y, width, height, charSpacing, lineGap, Graphics.TOP | Graphics.LEFT);
    }

    // nested colored frame around the screen plus the corner images
    private final void drawBorder(int[] colors) {
        // Draws inward from the buffer edge, shrinking by one pixel on each side per rectangle.
        int x = 0;
        int y = 0;
        int w = drawWidth - 1;
        int h = drawHeight - 1;
        int scale = 100;
        // Above 176 px each color is drawn twice, giving a 10 px frame instead of 5.
        if (drawWidth > 176)
            scale = 200;
        for (int c = 0; c < 5; c++) {
            for (int k = 0; k < scale / 100; k++) {
                bufferGraphics.setColor(colors[c]);
                bufferGraphics.drawRect(x, y, w, h);
                x++;
                y++;
                w -= 2;
                h -= 2;
            }
        }
        if (frameTopLeft != null)
            bufferGraphics.drawImage(frameTopLeft, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (frameTopRight != null)
            bufferGraphics.drawImage(frameTopRight, drawWidth - frameTopRight.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        // Both bottom corners are placed using frameTopRight's size, so the four corner images are
        // expected to share one size.
        if (frameBottomRight != null)
            bufferGraphics.drawImage(frameBottomRight, drawWidth - frameTopRight.getWidth(), drawHeight - frameTopRight.getHeight(), Graphics.TOP | Graphics.LEFT);
        if (frameBottomLeft != null)
            bufferGraphics.drawImage(frameBottomLeft, 0, drawHeight - frameTopRight.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    private final void drawPanel(int cx, int cy, int width, int height, int borderColor, int fillColor, int strokeStyle) {
        bufferGraphics.setColor(fillColor);
        // The panel extends 2 px past each side: width 150 at cx 88 gives x 11 and a drawn width
        // of 153.
        bufferGraphics.fillRect(cx - (width >> 1) - 2, cy - (height >> 1), width - 1 + 4, height);
        bufferGraphics.setColor(borderColor);
        // The stroke style stays set afterwards; every caller here passes 0.
        bufferGraphics.setStrokeStyle(strokeStyle);
        bufferGraphics.drawRect(cx - (width >> 1) - 2, cy - (height >> 1), width - 1 + 4, height);
    }

    // fills a triangle with vertical lines after sorting the corners by x
    private final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        // The fourth slot of each array is swap space for sorting.
        int[] xs = new int[4];
        int[] ys = new int[4];
        xs[0] = x1;
        xs[1] = x2;
        xs[2] = x3;
        ys[0] = y1;
        ys[1] = y2;
        ys[2] = y3;
        // Three compare-and-swap steps sort the corners by x.
        if (xs[0] > xs[1]) {
            xs[3] = xs[1];
            ys[3] = ys[1];
            xs[1] = xs[0];
            ys[1] = ys[0];
            xs[0] = xs[3];
            ys[0] = ys[3];
        }
        if (xs[1] > xs[2]) {
            xs[3] = xs[2];
            ys[3] = ys[2];
            xs[2] = xs[1];
            ys[2] = ys[1];
            xs[1] = xs[3];
            ys[1] = ys[3];
        }
        if (xs[0] > xs[1]) {
            xs[3] = xs[1];
            ys[3] = ys[1];
            xs[1] = xs[0];
            ys[1] = ys[0];
            xs[0] = xs[3];
            ys[0] = ys[3];
        }
        // Slopes use twice the rise plus one and are halved after dividing, which rounds the edge
        // positions. The first loop fills from the leftmost corner to the middle one, between the
        // two edges that meet at the left; the second continues to the right corner, reading the
        // long edge with i + dx01.
        int dy01 = (ys[1] - ys[0]) * 2 + 1;
        int dx01 = xs[1] - xs[0];
        int dy02 = (ys[2] - ys[0]) * 2 + 1;
        int dx02 = xs[2] - xs[0];
        int dy12 = (ys[2] - ys[1]) * 2 + 1;
        int dx12 = xs[2] - xs[1];
        // A half with zero width is skipped. The avatar bubble has two corners at the same x, so
        // only the first loop draws it.
        if (dx01 != 0 && dx02 != 0) {
            for (int i = 0; i < dx01; i++) {
                int lineX = i + xs[0];
                int top = dy01 * i / dx01 / 2 + ys[0];
                int bottom = dy02 * i / dx02 / 2 + ys[0];
                bufferGraphics.drawLine(lineX, top, lineX, bottom);
            }
        }
        if (dx12 != 0 && dx02 != 0) {
            for (int i = 0; i <= dx12; i++) {
                int lineX = i + xs[1];
                int top = dy12 * i / dx12 / 2 + ys[1];
                int bottom = dy02 * (i + dx01) / dx02 / 2 + ys[0];
                bufferGraphics.drawLine(lineX, top, lineX, bottom);
            }
        }
    }

    private final void drawAd(Image image, int x, int y, int width, int height, boolean framed) {
        // The default ad gets a white box, a black outline and two colored stripes on each side.
        if (framed) {
            bufferGraphics.setColor(255, 255, 255);
            bufferGraphics.fillRect(x, y, width, height);
            bufferGraphics.setColor(0);
            bufferGraphics.drawRect(x, y, width, height);
            bufferGraphics.setColor(11872859);
            bufferGraphics.fillRect(x + 1, y + 1, 2, height - 1);
            bufferGraphics.fillRect(x + width - 2, y + 1, 2, height - 1);
            bufferGraphics.setColor(16760113);
            bufferGraphics.fillRect(x + 3, y + 1, 2, height - 1);
            bufferGraphics.fillRect(x + width - 4, y + 1, 2, height - 1);
        }
        // The image is centered and clipped to the box, so a larger image is cropped.
        if (image != null) {
            bufferGraphics.setClip(x, y, width, height);
            bufferGraphics.drawImage(image, x + width / 2, y + height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        bufferGraphics.setClip(0, 0, drawWidth, drawHeight);
    }

    private final void drawTitleBar(String labelText) {
        int length = labelText.length();
        // The label box is one pixel wider per character than the text, plus one cell on each
        // side.
        int textWidth = (charCellWidth + 1) * length + (charCellWidth << 1);
        int textHeight = charCellHeight;
        int lineWidth = drawWidth * 85 / 100;
        int[] textColors = {14283257, 10085627, 4227992};
        int thickness = 1;
        // The bar's center row is 12 or 18 depending on height. showBankScreen and
        // showBetSelection use the same values to start below the bar.
        int centerY = drawHeight < 176 ? 12 : 18;
        int lineY = centerY - 1;
        if (drawWidth >= 176)
            thickness++;
        // Three colored lines form the band, each 1 px thick, or 2 px from 176 px of width.
        for (int c = 0; c < 3; c++) {
            bufferGraphics.setColor(textColors[c]);
            for (int k = 0; k < thickness; k++) {
                bufferGraphics.fillRect(drawWidth / 2 - (lineWidth >> 1), lineY++, lineWidth, 1);
            }
        }
        bufferGraphics.setColor(textColors[2]);
        // Each fill is drawn once at full size and once 2 px wider and 2 px shorter, which gives
        // the box bevelled corners.
        bufferGraphics.fillRect(drawWidth / 2 - (textWidth >> 1), centerY - (textHeight >> 1), textWidth, textHeight);
        textWidth += 2;
        textHeight -= 2;
        bufferGraphics.fillRect(drawWidth / 2 - (textWidth >> 1), centerY - (textHeight >> 1), textWidth, textHeight);
        textWidth -= 2;
        textHeight += 2;
        bufferGraphics.setColor(textColors[1]);
        bufferGraphics.fillRect(drawWidth / 2 - (textWidth >> 1), centerY - (textHeight >> 1), textWidth, textHeight - 1);
        textWidth += 2;
        textHeight -= 2;
        bufferGraphics.fillRect(drawWidth / 2 - (textWidth >> 1), centerY - (textHeight >> 1), textWidth, textHeight - 1);
        textWidth -= 2;
        textHeight += 2;
        int highlightWidth = textWidth * 95 / 100;
        bufferGraphics.setColor(textColors[0]);
        bufferGraphics.fillRect(drawWidth / 2 - (highlightWidth >> 1), centerY - (textHeight >> 1) + 1, highlightWidth, 1);
        drawText(labelText, drawWidth / 2, centerY, 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    // cards are coded as suit digit followed by rank, e.g. "211"
    private final void drawCardRow(int xOrigin, int yOrigin, String[] cards) {
        int offset = xOrigin;
        int sWidth = suitsImage.getWidth() / 4;
        int sHeight = suitsImage.getHeight();
        for (int id = 0; id < cards.length; id++) {
            // The text after the suit digit is the rank: "0" shows as A, "11" to "13" as J, Q and
            // K, and other ranks as written.
            String label = cards[id].substring(1);
            if (label.equals("0")) {
                label = "A";
            } else if (label.equals("11")) {
                label = "J";
            } else if (label.equals("12")) {
                label = "Q";
            } else if (label.equals("13")) {
                label = "K";
            }
            drawText(label, offset, yOrigin - 2, 1, Graphics.TOP | Graphics.LEFT);
            int suitX = offset + charCellWidth;
            // A two-character rank such as "10" moves the suit one cell plus one pixel to the
            // right.
            if (label.length() == 2) {
                suitX += charCellWidth + 1;
            }
            bufferGraphics.setClip(suitX, yOrigin, sWidth, sHeight);
            // The suit digit selects the cell: for "310" the sheet shifts left by three suit
            // widths.
            bufferGraphics.drawImage(suitsImage, suitX - sWidth * Integer.parseInt(cards[id].substring(0, 1)), yOrigin, 0);
            offset = suitX + (suitsImage.getWidth() / 4 + 1);
        }
        bufferGraphics.setClip(0, 0, drawWidth, drawHeight);
    }

    private final void drawCountBadge(int count, int x0, int y0, int width, int height, int color) {
        int rectWidth = 9;
        bufferGraphics.setColor(color);
        // Draws a 9 px box at the left end of an element of the given width centered on x0, with
        // the number centered inside it.
        bufferGraphics.fillRect(x0 - (width >> 1) + 1, y0 - (height >> 1) + 1, rectWidth, height - 1);
        bufferGraphics.setColor(1118481);
        bufferGraphics.drawRect(x0 - (width >> 1), y0 - (height >> 1), rectWidth + 1, height);
        String counterText = Integer.toString(count);
        int textX = x0 - (width >> 1) + (3 + charCellWidth / 2);
        drawText(counterText, textX, y0, 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Row used on the options screen: a background, a number badge, and the text 10 px in.
     */
    private void drawPayoutRow(int level, int x, int y, int width, String infoText, int[] colors) {
        bufferGraphics.setColor(colors[1]);
        bufferGraphics.fillRect(x, y, width, charCellHeight);
        drawCountBadge(level, x, y + charCellHeight / 2, charCellWidth + 2, charCellHeight, colors[0]);
        drawText(infoText, x + 10, y, 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A button with a number badge at its left end. The top 40 % is drawn in colors[0] to give a
     * two-tone face.
     */
    private void drawButton(String infoText, int number, int cx, int cy, int width, int height, int[] colors, int badgeColor) {
        bufferGraphics.setColor(colors[1]);
        bufferGraphics.fillRect(cx - (width >> 1) + 1, cy - height / 2 + 1, width - 1, height - 1);
        bufferGraphics.setColor(colors[0]);
        bufferGraphics.fillRect(cx - (width >> 1) + 1, cy - height / 2 + 2, width - 2, height * 40 / 100);
        bufferGraphics.setColor(1118481);
        bufferGraphics.drawRect(cx - (width >> 1), cy - height / 2, width, height);
        // The label starts three cells in from the left edge, past the badge.
        int textX = cx + charCellWidth * 3 - (width >> 1) - 2;
        int textY = cy - charCellHeight / 2;
        drawText(infoText, textX, textY, 1, Graphics.TOP | Graphics.LEFT);
        drawCountBadge(number, cx, cy, width, height, badgeColor);
    }

    private final void drawSoftKeyBar(String softKeyName, String keyLabel, int[] fontColor, boolean lft) {
        int length = softKeyName.length();
        // The bar grows with the label: each character takes a cell plus 2 px, and two more cells
        // are added.
        int softBarW = (charCellWidth + 2) * length + (charCellWidth << 1);
        int softBarHeight = charCellHeight - 3;
        // In full-screen mode, a key cell as wide as a glyph plus 4 px opens the bar and shows "*"
        // or "#", and the label is centered in the rest.
        int p = fullScreen ? charCellWidth + 4 : 0;
        // The left bar starts at x 0, and the right bar ends at the right edge of the area.
        int x0 = lft ? 0 : drawWidth - softBarW - 1;
        int y0 = drawHeight - softBarHeight - 1;
        int keyX = x0 + (p >> 1) + 1;
        int textX = x0 + p + (softBarW - p >> 1);
        int textY = y0 + (softBarHeight >> 1);
        bufferGraphics.setColor(fontColor[2]);
        bufferGraphics.fillRect(x0, y0, softBarW, softBarHeight);
        bufferGraphics.setColor(fontColor[1]);
        bufferGraphics.fillRect(x0, y0 + 2, softBarW, softBarHeight / 3);
        bufferGraphics.setColor(1118481);
        bufferGraphics.drawRect(x0, y0, softBarW, softBarHeight);
        drawText(softKeyName, textX + 1, textY, 1, Graphics.HCENTER | Graphics.VCENTER);
        if (p > 0) {
            bufferGraphics.setColor(fontColor[2]);
            bufferGraphics.fillRect(x0, y0, p, softBarHeight);
            bufferGraphics.setColor(1118481);
            bufferGraphics.drawRect(x0, y0, p, softBarHeight);
            drawText(keyLabel, keyX, textY, 1, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private final void drawSoftKeys(int[] colors) {
        // The bars are painted only when the soft keys are kept off the canvas's own command area.
        if (softKeysHidden) {
            if (leftCommand != null)
                drawSoftKeyBar(leftCommand.getLabel(), "*", colors, true);
            if (rightCommand != null)
                drawSoftKeyBar(rightCommand.getLabel(), "#", colors, false);
        }
    }

    private final void drawPointer(int x, int y) {
        bufferGraphics.drawImage(pointerImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sets the message shown beside the avatar on the game screen.
     * A second line, if any, replaces the text once the duration has passed.
     */
    private void showPopup(String text, String secondLine, long durationMs, int style, boolean mirrorRect, boolean redraw) {
        // A duration of 0 makes the popup permanent, since onTimerTick only expires popups that
        // have a start time.
        if (durationMs > 0L) {
            popupStartTime = System.currentTimeMillis();
            popupDurationMs = durationMs;
        } else {
            popupStartTime = 0L;
        }
        popupText = text;
        popupSecondLine = secondLine;
        popupHighlight = mirrorRect;
        popupStyle = style;
        // Callers that pass false either redraw the game screen themselves afterwards or move to
        // another screen.
        if (redraw)
            redrawGameScreen();
    }

    private void drawMainMenu(boolean fullRedraw) {
        waitFrame(true);
        // Selection moves pass false and skip the background. Entries from other screens pass
        // true, because the buffer then holds a different screen.
        if (!backgroundDrawn || fullRedraw) {
            bufferGraphics.setColor(544620);
            bufferGraphics.fillRect(0, 0, drawWidth, drawHeight);
            drawBorder(borderColors);
            if (menuSplashImage == null) {
                try {
                    String suffix = "";
                    if (drawWidth < 176)
                        suffix = "s";
                    menuSplashImage = Image.createImage("/sp1" + suffix + ".png");
                } catch (Exception e) {
                }
            }
            if (menuSplashImage != null) {
                int splashX = (drawWidth - menuSplashImage.getWidth()) / 2;
                // A splash under 128 px tall sits 5 px from the top. A taller one is centered
                // vertically, but never placed above the top.
                int splashY = Math.max(menuSplashImage.getHeight() < 128 ? 5 : (drawHeight - menuSplashImage.getHeight()) / 2, 0);
                bufferGraphics.drawImage(menuSplashImage, splashX, splashY, Graphics.TOP | Graphics.LEFT);
            }
            // With freeSplashImage set, the splash is reloaded on the next full draw instead of
            // being kept in memory.
            if (freeSplashImage) {
                menuSplashImage = null;
                System.gc();
            }
            backgroundDrawn = true;
        }
        // The selection box is 10 cells wide and placed at 77 % of the height, with the arrow
        // images 5 px outside each side.
        int boxWidth = charCellWidth * 10;
        int boxHeight = charCellHeight - 6;
        int boxX = (drawWidth - boxWidth) / 2;
        int boxY = drawHeight * 77 / 100;
        int centerX = boxX + boxWidth / 2;
        int centerY = boxY + boxHeight / 2;
        int rightArrowX = boxX + boxWidth + 5;
        int arrowY = boxY - 4;
        int leftArrowX = boxX - 5;
        bufferGraphics.setColor(16773119);
        bufferGraphics.fillRect(boxX - 4, boxY - 4, boxWidth + 8, boxHeight + 8);
        bufferGraphics.setColor(110769);
        bufferGraphics.fillRect(boxX - 2, boxY - 2, boxWidth + 4, boxHeight + 4);
        bufferGraphics.setColor(63737);
        bufferGraphics.fillRect(boxX, boxY, boxWidth, boxHeight);
        bufferGraphics.setColor(56798);
        bufferGraphics.fillRect(boxX - 1, boxY - 1, boxWidth + 2, boxHeight + 2);
        bufferGraphics.setColor(1118481);
        bufferGraphics.drawRect(boxX - 3, boxY - 3, boxWidth + 5, boxHeight + 5);
        if (arrowRightImage != null)
            bufferGraphics.drawImage(arrowRightImage, rightArrowX, arrowY, Graphics.TOP | Graphics.LEFT);
        if (arrowLeftImage != null)
            bufferGraphics.drawImage(arrowLeftImage, leftArrowX - arrowLeftImage.getWidth(), arrowY, Graphics.TOP | Graphics.LEFT);
        drawMenuItems(menuLabels, menuSelection, centerX + 1, centerY, 1, Graphics.VCENTER);
        drawSoftKeys(softKeyColors);
        paintBusy = false;
        screenState = SCREEN_MENU;
        repaintRequested = true;
    }

    private void drawExitConfirm() {
        waitFrame(true);
        int cx = drawWidth / 2;
        int cy = drawHeight / 2;
        int width = drawWidth * 80 / 100;
        int height = drawHeight * 45 / 100;
        int textX = cx - width / 2 + 1;
        fillGradient(6138311, 544620);
        drawBorder(borderColors);
        drawPanel(cx, cy, width, height, 483717, 10085627, 0);
        drawWrappedText(texts[textExitConfirm], 0, textX, cy - 16, width, height, 1, -2, Graphics.TOP | Graphics.HCENTER);
        drawSoftKeys(softKeyColors);
        paintBusy = false;
        screenState = SCREEN_EXIT_CONFIRM;
        repaintRequested = true;
    }

    /**
     * Sets its own No and Yes keys. handleCommandLabel answers them under SCREEN_SOUND_PROMPT and
     * then shows the logo.
     */
    public void showSoundPrompt() {
        waitFrame(true);
        int cx = drawWidth / 2;
        int cy = drawHeight / 2;
        int width = drawWidth < 128 ? drawWidth * 90 / 100 : drawWidth * 85 / 100;
        int height = drawHeight * 60 / 100;
        int textX = cx - width / 2;
        int textY = cy - charCellHeight / 2;
        fillGradient(6138311, 544620);
        drawBorder(borderColors);
        drawPanel(cx, cy, width, height, 2718877, 7256531, 0);
        drawDialog(null, texts[textEnableSounds], textX, textY, width, height, 1, 0, Graphics.HCENTER);
        setSoftKeys(labelNo, labelYes);
        drawSoftKeys(softKeyColors);
        paintBusy = false;
        screenState = SCREEN_SOUND_PROMPT;
        repaintRequested = true;
    }

    private void drawAboutScreen() {
        waitFrame(true);
        int cx = drawWidth / 2;
        int cy = drawHeight / 2 + 7;
        int width = drawWidth < 128 ? drawWidth * 90 / 100 : drawWidth * 85 / 100;
        int height = drawHeight * 76 / 100;
        int textX = cx - width / 2;
        int textY = cy - 3 * charCellHeight;
        fillGradient(6138311, 544620);
        drawBorder(borderColors);
        drawPanel(cx, cy, width, height, 2718877, 7256531, 0);
        drawTitleBar(texts[labelAbout]);
        // The credits text is split into pages by "\r" markers and shown at scrollPage.
        drawDialog(null, texts[titleCredits], textX, textY, width, height, 1, 0, Graphics.HCENTER);
        drawSoftKeys(softKeyColors);
        paintBusy = false;
        screenState = SCREEN_ABOUT;
        repaintRequested = true;
    }

    private final void showPayoutTable() {
        waitFrame(true);
        // sample hands, one per winning rank
        String[][] sampleHands = {{"211", "011", "013", "110", "05"}, {"211", "311", "34", "04", "09"},
                {"12", "02", "22", "013", "06"}, {"312", "011", "010", "29", "28"}, {"312", "310", "37", "36", "34"},
                {"33", "03", "13", "36", "26"}, {"39", "09", "19", "29", "211"}, {"012", "011", "010", "09", "08"},
                {"00", "013", "012", "011", "010"}};
        fillGradient(6138311, 544620);
        drawBorder(borderColors);
        // The row count is odd, at most 19, and fits in 90 % of the height. With 12 px cells and a
        // height of 208 px: 187 / 12 = 15 rows, one header and 14 body rows.
        int rows = (Math.min(drawHeight * 90 / 100 / charCellHeight, 19) - 1) / 2 * 2 + 1;
        int tableBoxHeight = rows * charCellHeight + 2;
        int tableBoxWidth = drawWidth < 176 ? drawWidth * 90 / 100 : drawWidth * 85 / 100;
        int top = (drawHeight - tableBoxHeight) / 2;
        int left = (drawWidth - tableBoxWidth) / 2;
        bufferGraphics.setColor(8772842);
        bufferGraphics.fillRect(left, top, tableBoxWidth, tableBoxHeight);
        bufferGraphics.setColor(5474709);
        bufferGraphics.drawRect(left, top, tableBoxWidth, tableBoxHeight);
        bufferGraphics.setColor(5159875);
        bufferGraphics.fillRect(left + 1, top + 1, tableBoxWidth - 1, charCellHeight);
        drawAlignedText(texts[titleWinningPayouts], left + 1, tableBoxWidth, top + 1, 1, Graphics.TOP | Graphics.LEFT, true, false);
        String handNames = texts[labelJacksOrBetter];
        // The payout column starts with a break, so its values fall on the odd rows beside the
        // sample cards while the hand names fill the even rows.
        String payouts = "\n" + game.game.payoutFor(0) + ":1";
        // Each page shows (rows - 1) / 2 sample hands. With 14 body rows, page 1 starts at sample
        // 7 and shows the last 2 of the 9 samples.
        int sample = scrollPage * (rows - 1) / 2;
        for (int i = 0; i < 8; i++) {
            // Names and payouts for codes 1 to 8 follow code 0, with an empty line after each.
            handNames = handNames + " \n \n" + texts[labelTwoPairs + i];
            payouts = payouts + " \n \n" + game.game.payoutFor(i + 1) + ":1";
        }
        for (int row = 0; row < rows - 1; row++) {
            if (row % 2 == 0)
                bufferGraphics.setColor(8513517);
            else
                bufferGraphics.setColor(11663612);
            bufferGraphics.fillRect(left + 1, top + 1 + (1 + row) * charCellHeight, tableBoxWidth - 1, charCellHeight);
            if (row % 2 == 1 && sample < sampleHands.length)
                drawCardRow(left + 2, top + 3 + (1 + row) * charCellHeight, sampleHands[sample++]);
        }
        int textY = top + 1 + charCellHeight;
        int textHeight = tableBoxHeight - 2 - charCellHeight;
        hasNextPage = drawWrappedText(handNames, scrollPage, left + 2, textY, tableBoxWidth, textHeight, 1, 0, Graphics.TOP | Graphics.LEFT);
        // The right-aligned column uses the same page, and its result decides whether Next is
        // offered.
        hasNextPage = drawWrappedText(payouts, scrollPage, left + 2, textY, tableBoxWidth - 2, textHeight, 1, 0, Graphics.TOP | Graphics.RIGHT);
        drawSoftKeys(softKeyColors);
        paintBusy = false;
        screenState = SCREEN_PAYOUTS;
        repaintRequested = true;
    }

    private final void showHelpMenu() {
        waitFrame(true);
        fillGradient(6138311, 544620);
        drawBorder(borderColors);
        int[] colors = {63737, 56798};
        // The buttons sit one row above the center, at the center and one row below, one and a
        // half cells apart.
        int rowSpacing = charCellHeight * 3 >> 1;
        int boxHeight = rowSpacing * 3 + charCellHeight;
        int cy = drawHeight < 176 ? drawHeight / 2 + 5 : drawHeight / 2;
        // Button width grows by a quarter pixel per pixel of width beyond 128: 90 at 128 px and
        // 102 at 176 px.
        int buttonWidth = 90 + Math.max(0, (drawWidth - 128) / 4);
        // helpTopic 0 puts the pointer on the upper row.
        int pointerY = cy + rowSpacing * (helpTopic - 1);
        int pointerX = (drawWidth + buttonWidth) / 2 - pointerImage.getWidth() / 2;
        int cx = drawWidth / 2;
        int boxWidth = Math.min(drawWidth * 17 / 20, buttonWidth + 35);
        drawPanel(cx, cy, boxWidth, boxHeight, 2718877, 7256531, 0);
        drawTitleBar(texts[labelHelp]);
        for (int i = 0; i < 3; i++) {
            drawButton(texts[labelGameplay + i], i + 1, drawWidth / 2, cy + rowSpacing * (i - 1), buttonWidth, charCellHeight, colors, 16773119);
        }
        drawPointer(pointerX, pointerY);
        drawSoftKeys(softKeyColors);
        paintBusy = false;
        screenState = SCREEN_HELP;
        repaintRequested = true;
    }

    private final void showHelpTopicScreen() {
        waitFrame(true);
        int align = Graphics.LEFT;
        int textIndex;
        // The controls text is centered; the other topics are left-aligned.
        if (helpTopic == 1) {
            textIndex = textControlsHelp;
            align = Graphics.HCENTER;
        } else if (helpTopic == 2) {
            textIndex = textPracticeModeInfo;
        } else {
            textIndex = textRules;
        }
        int cx = drawWidth / 2;
        int cy = drawHeight / 2 + 7;
        int width = drawWidth < 128 ? drawWidth * 90 / 100 : drawWidth * 85 / 100;
        int height = drawHeight * 76 / 100;
        int textX = cx - width / 2 + 2;
        int textY = cy - height / 2 + 2;
        fillGradient(6138311, 544620);
        drawBorder(borderColors);
        drawPanel(cx, cy, width, height, 2718877, 7256531, 0);
        drawTitleBar(texts[labelGameplay + helpTopic]);
        drawDialog(null, texts[textIndex], textX, textY, width - 6, height - 4, 1, 0, align);
        drawSoftKeys(softKeyColors);
        paintBusy = false;
        screenState = SCREEN_HELP_TOPICS;
        repaintRequested = true;
    }

    private final void drawOptionsScreen() {
        waitFrame(true);
        fillGradient(6138311, 544620);
        drawBorder(borderColors);
        int[] enabledColors = {16773119, 10085627};
        int[] disabledColors = {5464418, 13225421};
        // Screens up to 128 px tall use tighter rows.
        int rowHeight = drawHeight <= 128 ? 2 * charCellHeight : 2 * charCellHeight + 4;
        int boxHeight = drawHeight <= 128 ? 3 * rowHeight + 4 : 3 * rowHeight + charCellHeight;
        int rowWidth = 90 + Math.max(0, (drawWidth - 128) / 4);
        int boxWidth = Math.min(drawWidth * 17 / 20, rowWidth + 2 * charCellWidth + 8);
        int cy = drawHeight < 176 ? drawHeight / 2 + 7 : drawHeight / 2;
        int labelX = (drawWidth - boxWidth) / 2 + 4;
        int rowX = labelX + charCellWidth;
        int top = cy - 3 * rowHeight / 2;
        // The pointer sits at the right end of the selected row.
        int pointerY = top + rowHeight / 2 + rowHeight * optionSelection + 2;
        int pointerX = rowX + rowWidth - pointerImage.getWidth() / 2 - 3;
        String soundText = texts[labelOn];
        // game.soundSetting 0 shows OFF, 2 shows NO MUSIC, and anything else ON.
        if (game.soundSetting == 0) {
            soundText = texts[labelOff];
        } else if (game.soundSetting == 2) {
            soundText = texts[labelNoMusic];
        }
        drawPanel(drawWidth / 2, cy, boxWidth, boxHeight, 2718877, 7256531, 0);
        drawTitleBar(texts[labelOptions]);
        // The rows use the same enabling conditions as the Change key: row 1 needs
        // game.soundSupported, row 2 a log-in, row 3 compete mode.
        drawPayoutRow(1, rowX, top + rowHeight / 2, rowWidth, soundText, game.soundSupported ? enabledColors : disabledColors);
        drawPayoutRow(2, rowX, top + 3 * rowHeight / 2, rowWidth, game.competeMode ? texts[labelCompete] : texts[labelPractice],
                game.userToken.length() > 0 ? enabledColors : disabledColors);
        drawPayoutRow(3, rowX, top + 5 * rowHeight / 2, rowWidth, game.askJackpot ? texts[labelAskMe] : texts[labelNever],
                game.competeMode ? enabledColors : disabledColors);
        drawText(texts[labelSounds], labelX, top, 1, Graphics.TOP | Graphics.LEFT);
        drawText(texts[labelGameMode], labelX, top + rowHeight, 1, Graphics.TOP | Graphics.LEFT);
        drawText(texts[labelUpdateJackpot], labelX, top + 2 * rowHeight, 1, Graphics.TOP | Graphics.LEFT);
        // Change is offered only when the selected row can change, under the same conditions
        // handleCommandLabel checks.
        if (optionSelection == 0 && game.soundSupported || optionSelection == 1 && game.userToken.length() > 0
                || optionSelection == 2 && game.competeMode) {
            setSoftKeys(labelMenu, labelChange);
        } else {
            setSoftKeys(labelMenu, null);
        }
        drawPointer(pointerX, pointerY);
        drawSoftKeys(softKeyColors);
        paintBusy = false;
        screenState = SCREEN_OPTIONS;
        repaintRequested = true;
    }

    private final void showBankScreen(boolean countVisit) {
        waitFrame(true);
        fillGradient(6138311, 544620);
        drawBorder(borderColors);
        int[] enabledColors = {63737, 56798};
        int[] disabledColors = {11713210, 11713210};
        // Smaller screens use tighter row spacing and box padding.
        int rowSpacing = drawHeight < 176 ? charCellHeight + 2 : 3 * charCellHeight / 2;
        int boxHeight = rowSpacing * 4 + (drawHeight < 144 ? 4 : charCellHeight);
        int cy = (drawHeight < 176 ? 12 : 18) + boxHeight / 2 + charCellHeight / 2 + 2 + Math.max(0, (drawHeight - 128) / 8);
        // The buttons are sized to the WITHDRAW label, plus room for the badge and a share of any
        // extra width.
        int buttonWidth = measureText(texts[labelWithdraw]) + texts[labelWithdraw].length() + charCellWidth * 3
                + Math.max(0, (drawWidth - 128) / 6) + 10;
        int firstRowY = cy - boxHeight / 2 + rowSpacing / 2 + (drawHeight < 144 ? 4 : charCellHeight) / 2;
        int pointerY = firstRowY + rowSpacing * bankSelection - 2;
        int pointerX = (drawWidth + buttonWidth) / 2 - pointerImage.getWidth() / 2;
        // The ad area fills the space below the box at 95 % of the width and 90 % of the free
        // height, above the soft-key bars in full-screen mode.
        int adWidth = 95 * (drawWidth - (drawWidth > 176 ? 20 : 10)) / 100;
        int adX = (drawWidth - adWidth) / 2;
        int adAreaTop = cy + boxHeight / 2 + 2;
        int adAreaBottom = drawHeight - (drawWidth > 176 ? 10 : 5) - (fullScreen ? charCellHeight - 3 : 0);
        int adHeight = 90 * (adAreaBottom - adAreaTop) / 100;
        int adY = adAreaTop + (adAreaBottom - adAreaTop - adHeight) / 2;
        if (adWidth != game.bankAdWidth || adHeight != game.bankAdHeight) {
            game.bankAdWidth = adWidth;
            game.bankAdHeight = adHeight;
        }
        int cx = drawWidth / 2;
        int boxWidth = Math.min(drawWidth * 17 / 20, buttonWidth + 35);
        drawPanel(cx, cy, boxWidth, boxHeight, 2718877, 7256531, 0);
        drawTitleBar(texts[labelBank]);
        // Row 1 reads LOG-OUT with a token and LOG-IN without one. Rows 2 to 4 take
        // texts[labelLogOut + i] and are grey in practice mode.
        drawButton(game.userToken.length() > 0 ? texts[labelLogOut] : texts[labelLogIn], 1, drawWidth / 2, firstRowY,
                buttonWidth, charCellHeight, enabledColors, 16773119);
        for (int i = 1; i < 4; i++) {
            drawButton(texts[labelLogOut + i], i + 1, drawWidth / 2, firstRowY + i * rowSpacing, buttonWidth, charCellHeight,
                    game.competeMode ? enabledColors : disabledColors, game.competeMode ? 16773119 : 5464418);
        }
        // Select is hidden while a disabled row is selected.
        if (bankSelection != 0 && !game.competeMode) {
            setSoftKeys(labelMenu, null);
        } else {
            setSoftKeys(labelMenu, labelSelect);
        }
        // A downloaded bank ad is loaded through game.loadImage. Otherwise the bundled default ad
        // goes into a framed box at 75 % of the area, grown to the image height plus 5 px but
        // never past the full area.
        if (game.hasBankAd) {
            if (bankAdImage == null)
                bankAdImage = game.loadImage("BankAd");
        } else {
            if (bankAdImage == null) {
                try {
                    bankAdImage = Image.createImage("/defaultAd.png");
                } catch (Exception e) {
                }
            }
            // the default ad gets a smaller framed box
            int smallWidth = 75 * adWidth / 100;
            int smallHeight = 75 * adHeight / 100;
            if (bankAdImage != null)
                smallHeight = Math.min(Math.max(smallHeight, bankAdImage.getHeight() + 5), adHeight);
            adX += (adWidth - smallWidth) / 2;
            adY += (adHeight - smallHeight) / 2;
            adWidth = smallWidth;
            adHeight = smallHeight;
        }
        if (bankAdImage != null)
            drawAd(bankAdImage, adX, adY, adWidth, adHeight, !game.hasBankAd);
        drawPointer(pointerX, pointerY);
        drawSoftKeys(softKeyColors);
        // Only entries to the bank count a visit; redraws from key moves pass false.
        if (countVisit) {
            game.bankVisits += 1L;
            game.totalBankVisits += 1L;
        }
        paintBusy = false;
        screenState = SCREEN_BANK;
        repaintRequested = true;
    }

    /**
     * Shows a text box. While animated, a growing row of dots is appended to the text.
     * A null message keeps the previous text.
     */
    public final void showMessage(int screen, String message, boolean animated) {
        waitFrame(true);
        messageAnimated = animated;
        scrollPage = 0;
        hasNextPage = false;
        // Animated messages grow the dots from one to seven and then start again at one; other
        // messages clear them.
        if (!messageAnimated) {
            waitingDots = "";
        } else if (waitingDots.length() < 7) {
            waitingDots = waitingDots + ".";
        } else {
            waitingDots = ".";
        }
        if (message != null)
            messageText = message;
        // The box height is 80 % of the screen, but at most nine lines.
        int boxHeight = Math.min(drawHeight * 80 / 100, 9 * charCellHeight);
        int boxWidth = drawWidth * 85 / 100;
        int textY = (drawHeight - boxHeight) / 2 + charCellHeight;
        int textHeight = boxHeight - charCellHeight;
        // On short screens, the long bank and practice notices start higher so that they fit.
        if ((screen == SCREEN_BANK_NOTICE || screen == SCREEN_PRACTICE_CONFIRM) && drawHeight < 176) {
            textY = (drawHeight - boxHeight) / 2 + 2;
            textHeight = boxHeight - 4;
        }
        fillGradient(6138311, 544620);
        drawBorder(borderColors);
        drawPanel(drawWidth / 2, drawHeight / 2, boxWidth, boxHeight, 2718877, 7256531, 0);
        // The text is uppercased before drawing, so mixed-case text shows in capitals.
        String text = messageText.toUpperCase() + waitingDots;
        drawDialog(null, text, (drawWidth - boxWidth) / 2 + 2, textY, boxWidth - 4, textHeight, 1, 0, Graphics.HCENTER);
        // Soft keys follow the screen id: the three prompts get No and Yes, the four notices get
        // OK, and every other screen, such as the connecting and error texts, gets Cancel.
        if (screen != SCREEN_PRACTICE_CONFIRM && screen != SCREEN_LEARN_PROMPT && screen != SCREEN_JACKPOT_PROMPT) {
            if (screen != SCREEN_BANK_NOTICE && screen != SCREEN_JACKPOT_NOTICE && screen != SCREEN_WITHDRAW_NOTICE
                    && screen != SCREEN_BALANCES_NOTICE) {
                setSoftKeys(null, labelCancel);
            } else {
                setSoftKeys(null, labelOk);
            }
        } else {
            setSoftKeys(labelNo, labelYes);
        }
        drawSoftKeys(softKeyColors);
        // Resets the dot timer counted in onTimerTick.
        idleTicks = 0;
        paintBusy = false;
        screenState = screen;
        repaintRequested = true;
    }

    public final void showBalancesScreen() {
        waitFrame(true);
        int cx = drawWidth / 2;
        int cy = drawHeight / 2 + 7 + Math.max(0, (drawHeight - 128) / 33);
        int width = drawWidth < 128 ? drawWidth * 90 / 100 : drawWidth * 85 / 100;
        int height = drawHeight * 75 / 100;
        fillGradient(6138311, 544620);
        drawBorder(borderColors);
        drawPanel(cx, cy, width, height, 2718877, 7256531, 0);
        drawTitleBar(texts[labelCheckBalances]);
        drawText(texts[labelOnlineBalance], cx, cy - 5 * charCellHeight / 2, 1, Graphics.TOP | Graphics.HCENTER);
        drawText(texts[labelLocalBalance], cx, cy + charCellHeight / 2, 1, Graphics.TOP | Graphics.HCENTER);
        String online = game.game.formatMoney(game.onlineBalance, false);
        String local = game.game.formatMoney(game.localBank, false);
        // The value field fits the longer of the two amounts.
        int fieldWidth = Math.max(online.length() + (online.length() + 1) * charCellWidth,
                local.length() + (local.length() + 1) * charCellWidth);
        bufferGraphics.setColor(10085627);
        bufferGraphics.fillRect(cx - fieldWidth / 2, cy - 3 * charCellHeight / 2, fieldWidth, charCellHeight);
        bufferGraphics.fillRect(cx - fieldWidth / 2, cy + 3 * charCellHeight / 2, fieldWidth, charCellHeight);
        drawText(online, cx, cy - 3 * charCellHeight / 2, 1, Graphics.TOP | Graphics.HCENTER);
        drawText(local, cx, cy + 3 * charCellHeight / 2, 1, Graphics.TOP | Graphics.HCENTER);
        setSoftKeys(null, labelBack);
        drawSoftKeys(softKeyColors);
        // Marks the balances as fetched, which lets withdraw skip its server request.
        showingBalances = true;
        paintBusy = false;
        screenState = SCREEN_BALANCES;
        repaintRequested = true;
    }

    public final void showWithdrawScreen() {
        waitFrame(true);
        int cx = drawWidth / 2;
        int cy = drawHeight / 2 + 7 + Math.max(0, (drawHeight - 128) / 33);
        int width = drawWidth < 128 ? drawWidth * 90 / 100 : drawWidth * 85 / 100;
        int height = drawHeight * 75 / 100;
        // Below 144 px the gaps shrink to half a line.
        int gap = drawWidth < 144 ? charCellHeight / 2 : charCellHeight;
        fillGradient(6138311, 544620);
        drawBorder(borderColors);
        drawPanel(cx, cy, width, height, 2718877, 7256531, 0);
        drawPanel(cx, cy - charCellHeight - gap + 1, width * 90 / 100, charCellHeight + 2, 1995154, 10085627, 0);
        drawTitleBar(texts[labelWithdraw]);
        drawText(texts[textEnterAmount], cx, cy - 5 * charCellHeight / 2 - gap, 1, Graphics.TOP | Graphics.HCENTER);
        drawText(texts[labelOnlineBalanceShort], cx, cy - charCellHeight / 2, 1, Graphics.TOP | Graphics.HCENTER);
        drawText(texts[textLeftToErase], cx, cy + 3 * charCellHeight / 2 + gap, 1, Graphics.TOP | Graphics.HCENTER);
        String balance = game.game.formatMoney(game.onlineBalance, false);
        int fieldWidth = balance.length() + (balance.length() + 1) * charCellWidth;
        bufferGraphics.setColor(10085627);
        bufferGraphics.fillRect(cx - fieldWidth / 2, cy + charCellHeight / 2, fieldWidth, charCellHeight);
        drawText(balance, cx, cy + charCellHeight / 2, 1, Graphics.TOP | Graphics.HCENTER);
        // The typed digits follow "$" and end in an underscore cursor.
        drawText("$" + amountInput + "_", cx, cy - 3 * charCellHeight / 2 - gap + 1, 1, Graphics.TOP | Graphics.HCENTER);
        // OK appears only once a digit has been typed.
        setSoftKeys(labelBack, amountInput.length() == 0 ? null : labelOk);
        drawSoftKeys(softKeyColors);
        paintBusy = false;
        screenState = SCREEN_WITHDRAW_AMOUNT;
        repaintRequested = true;
    }

    private final void showDepositScreen() {
        waitFrame(true);
        int cx = drawWidth / 2;
        int cy = drawHeight / 2 + 7 + Math.max(0, (drawHeight - 128) / 33);
        int width = drawWidth < 128 ? drawWidth * 90 / 100 : drawWidth * 85 / 100;
        int height = drawHeight * 75 / 100;
        int gap = drawWidth < 144 ? charCellHeight / 2 : charCellHeight;
        fillGradient(6138311, 544620);
        drawBorder(borderColors);
        drawPanel(cx, cy, width, height, 2718877, 7256531, 0);
        drawPanel(cx, cy - charCellHeight - gap + 1, width * 90 / 100, charCellHeight + 2, 1995154, 10085627, 0);
        drawTitleBar(texts[labelDeposit]);
        drawText(texts[textEnterAmount], cx, cy - 5 * charCellHeight / 2 - gap, 1, Graphics.TOP | Graphics.HCENTER);
        drawText(texts[labelLocalBalanceShort], cx, cy - charCellHeight / 2, 1, Graphics.TOP | Graphics.HCENTER);
        drawText(texts[textLeftToErase], cx, cy + 3 * charCellHeight / 2 + gap, 1, Graphics.TOP | Graphics.HCENTER);
        // Mirrors the withdraw screen, with localBank as the balance shown.
        String balance = game.game.formatMoney(game.localBank, false);
        int fieldWidth = balance.length() + (balance.length() + 1) * charCellWidth;
        bufferGraphics.setColor(10085627);
        bufferGraphics.fillRect(cx - fieldWidth / 2, cy + charCellHeight / 2, fieldWidth, charCellHeight);
        drawText(balance, cx, cy + charCellHeight / 2, 1, Graphics.TOP | Graphics.HCENTER);
        drawText("$" + amountInput + "_", cx, cy - 3 * charCellHeight / 2 - gap + 1, 1, Graphics.TOP | Graphics.HCENTER);
        setSoftKeys(labelBack, amountInput.length() == 0 ? null : labelOk);
        drawSoftKeys(softKeyColors);
        paintBusy = false;
        screenState = SCREEN_DEPOSIT_AMOUNT;
        repaintRequested = true;
    }

    // lays out the game screen; scale enlarges the card table in percent
    private final void computeLayout(int scale) {
        // Stacks the avatar box, an optional ad, the table, the hold bar and the button bar from
        // top to bottom, then centers the stack vertically. gameAdTop stays 0 when there is no ad,
        // and drawGameAd checks for that.
        gameAdTop = 0;
        tableWidth = drawWidth * 85 / 100;
        // The table is 1.33 or 1.5 card heights tall, depending on screen height, times the scale
        // percentage.
        tableHeight = (drawHeight < 176 ? cardBackImage.getHeight() * 133 / 100 : cardBackImage.getHeight() * 150 / 100) * scale / 100;
        tableLeft = (drawWidth - tableWidth) / 2;
        avatarBoxHeight = Math.max(avatarImage.getHeight(), 9 + 2 * (charCellHeight - 6));
        popupTextOffset = (avatarBoxHeight - 2 * (charCellHeight - 6)) / 3;
        holdBarHeight = drawHeight < 176 ? tableHeight * 60 / 100 : tableHeight * 90 / 100;
        holdButtonHeight = drawWidth < 144 ? charCellHeight - 3 : charCellHeight;
        cardWidth = cardBackImage.getWidth() + 4;
        cardHeight = cardBackImage.getHeight() + 4;
        // The spare width is spread over six gaps. If that gives under 4 px, four inner gaps take
        // it after 8 px of margin is reserved: a table of 300 with cards of 58 gives (300 - 290) /
        // 6 = 1, so the gap becomes (300 - 290 - 8) / 4 = 0.
        cardGap = (tableWidth - 5 * cardWidth) / 6;
        if (cardGap < 4) {
            cardGap = (tableWidth - 5 * cardWidth - 8) / 4;
        }
        // Centers the five cards and four gaps within the table.
        cardsLeft = tableLeft + 1 + (tableWidth - cardGap * 4 - cardWidth * 5) / 2;
        buttonBarHeight = drawHeight < 144 ? charCellHeight + 1 : 2 * charCellHeight;
        int totalHeight = avatarBoxHeight + 4 + tableHeight + (drawHeight < 144 ? 2 : 3) + holdButtonHeight / 2
                + holdBarHeight + 5 + buttonBarHeight;
        // The ad gets whatever height is left after both frame corners, 12 px and the stack. A
        // height of 12 px or less drops the ad, and when the table is enlarged the ad is capped at
        // 1.5 table heights.
        int adHeight = drawHeight - 2 * frameTopLeft.getHeight() - 12 - totalHeight;
        if (adHeight <= 12) {
            adHeight = 0;
        } else if (scale > 100 && adHeight > tableHeight * 3 / 2) {
            adHeight = tableHeight * 3 / 2;
        }
        // A changed ad size is stored and game.saveState is called.
        if (game.gameAdHeight != adHeight || game.gameAdWidth != tableWidth) {
            game.gameAdHeight = adHeight;
            game.gameAdWidth = tableWidth;
            game.saveState();
        }
        if (adHeight > 0) {
            totalHeight += adHeight + 8;
        }
        layoutTop = (drawHeight - totalHeight) / 2;
        if (adHeight == 0) {
            tableTop = layoutTop + avatarBoxHeight + 4;
        } else {
            gameAdTop = layoutTop + avatarBoxHeight + 4;
            tableTop = gameAdTop + adHeight + 4;
        }
        // The hold buttons straddle the bar's top edge, so the bar starts half a button below the
        // table.
        holdBarTop = tableTop + tableHeight + (drawHeight < 144 ? 2 : 3) + holdButtonHeight / 2;
        buttonBarTop = holdBarTop + holdBarHeight + 5;
    }

    private final void recomputeLayout() {
        // A first pass at 100 % reveals the spare height. If the ad would exceed 1.5 table
        // heights, the table grows by 25 % and the layout is redone.
        computeLayout(100);
        if (game.gameAdHeight > tableHeight * 3 / 2) {
            computeLayout(125);
        }
    }

    // avatar with the popup text box beside it
    private final void drawAvatarPopup() {
        // On smaller screens the avatar moves 2 px left and the box is tightened.
        int avatarX = drawWidth < 176 ? tableLeft - 2 : tableLeft;
        int boxX = avatarX + avatarImage.getWidth() + (drawWidth < 176 ? 1 : 2);
        int boxWidth = tableWidth - avatarImage.getWidth() - (drawWidth < 176 ? -2 : 2);
        int avatarY = layoutTop + (avatarBoxHeight - avatarImage.getHeight()) / 2;
        bufferGraphics.setColor(7842542);
        bufferGraphics.fillRect(avatarX, layoutTop + (avatarBoxHeight - avatarImage.getHeight()) / 2, avatarImage.getWidth(), avatarImage.getHeight());
        if (popupStyle == AVATAR_HAPPY) {
            bufferGraphics.drawImage(avatarHappyImage, avatarX, avatarY, Graphics.TOP | Graphics.LEFT);
        } else if (popupStyle == AVATAR_SAD) {
            bufferGraphics.drawImage(avatarSadImage, avatarX, avatarY, Graphics.TOP | Graphics.LEFT);
        } else {
            bufferGraphics.drawImage(avatarImage, avatarX, avatarY, Graphics.TOP | Graphics.LEFT);
        }
        bufferGraphics.setColor(2848160);
        bufferGraphics.drawRect(boxX, layoutTop, boxWidth, avatarBoxHeight);
        bufferGraphics.setColor(1918327);
        bufferGraphics.drawRect(boxX + 1, layoutTop + 1, boxWidth - 2, avatarBoxHeight - 2);
        // A highlighted popup gets a white box and a triangular tail running from the avatar's
        // right side into the box.
        if (popupHighlight) {
            // speech bubble pointing at the avatar
            bufferGraphics.setColor(16777215);
            fillTriangle(avatarX + avatarImage.getWidth() * 90 / 100, avatarY + avatarImage.getHeight() / 2 - 1, boxX + 2,
                    avatarY + avatarImage.getHeight() / 2 - 1, boxX + 2, avatarY + avatarImage.getHeight() / 2 + avatarImage.getHeight() / 5);
            bufferGraphics.setColor(0);
            bufferGraphics.drawLine(avatarX + avatarImage.getWidth() * 90 / 100, avatarY + avatarImage.getHeight() / 2 - 1, boxX + 2,
                    avatarY + avatarImage.getHeight() / 2 - 1);
            bufferGraphics.drawLine(avatarX + avatarImage.getWidth() * 90 / 100, avatarY + avatarImage.getHeight() / 2 - 1, boxX + 2,
                    avatarY + avatarImage.getHeight() / 2 + avatarImage.getHeight() / 5);
            bufferGraphics.setColor(16777215);
            bufferGraphics.fillRect(boxX + 2, layoutTop + 2, boxWidth - 3, avatarBoxHeight - 3);
        } else {
            bufferGraphics.setColor(8827901);
            bufferGraphics.fillRect(boxX + 2, layoutTop + 2, boxWidth - 3, avatarBoxHeight - 3);
        }
        int textX = boxX + (drawWidth < 176 ? 3 : 4);
        int textY = layoutTop + popupTextOffset - 2;
        int spacing = drawWidth < 176 ? 0 : 1;
        // Only page 0 is drawn, so text beyond the box height is cut off. The line gap is
        // popupTextOffset - 7.
        drawWrappedText(popupText, 0, textX, textY, boxWidth, avatarBoxHeight, spacing, popupTextOffset - 7, Graphics.TOP | Graphics.LEFT);
    }

    private final void drawHandSlot(int slot) {
        int x = cardsLeft + slot * (cardWidth + cardGap);
        // Cards are centered vertically on the table.
        int y = tableTop + (tableHeight - cardHeight) / 2;
        int rank = game.game.rankOf(slot);
        int suit = game.game.suitOf(slot);
        // The rank is centered in the upper quarter of the card face and the suit in the lower
        // quarter.
        int rankY = y + 2 + (cardHeight - 4) / 4 - rankSpriteHeight / 2;
        int suitY = y + 2 + (cardHeight - 4) * 3 / 4 - suitSpriteHeight / 2;
        bufferGraphics.setColor(16777215);
        bufferGraphics.fillRect(x + 1, y + 1, cardWidth - 2, cardHeight - 2);
        bufferGraphics.setColor(0);
        bufferGraphics.drawLine(x + 1, y, x + cardWidth - 2, y);
        bufferGraphics.drawLine(x + 1, y + cardHeight - 1, x + cardWidth - 2, y + cardHeight - 1);
        bufferGraphics.drawLine(x, y + 1, x, y + cardHeight - 2);
        bufferGraphics.drawLine(x + cardWidth - 1, y + 1, x + cardWidth - 1, y + cardHeight - 2);
        // A card that is still turning shows its back image.
        if (cardFlipping[slot]) {
            bufferGraphics.drawImage(cardBackImage, x + 2, y + 2, Graphics.LEFT | Graphics.TOP);
        } else {
            bufferGraphics.setColor(11119017);
            bufferGraphics.drawLine(x + 1, y + 1, x + cardWidth - 2, y + 1);
            bufferGraphics.drawLine(x + 1, y + cardHeight - 2, x + cardWidth - 2, y + cardHeight - 2);
            bufferGraphics.drawLine(x + 1, y + 2, x + 1, y + cardHeight - 2);
            bufferGraphics.drawLine(x + cardWidth - 2, y + 2, x + cardWidth - 2, y + cardHeight - 2);
            bufferGraphics.setClip(x + (cardWidth - rankSpriteWidth) / 2, rankY, rankSpriteWidth, rankSpriteHeight);
            Image rankImage = game.game.isRedSuit(slot) ? redSuitsImage : blackSuitsImage;
            // The rank strip, red or black by the card's color, holds 13 ranks, and the clip shows
            // the cell at rankOf.
            bufferGraphics.drawImage(rankImage, x + (cardWidth - rankSpriteWidth) / 2 - rank * rankSpriteWidth, rankY, Graphics.LEFT | Graphics.TOP);
            bufferGraphics.setClip(x + (cardWidth - suitSpriteWidth) / 2, suitY, suitSpriteWidth, suitSpriteHeight);
            bufferGraphics.drawImage(suitsImage, x + (cardWidth - suitSpriteWidth) / 2 - suit * suitSpriteWidth, suitY, Graphics.LEFT | Graphics.TOP);
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    // striped card table with rounded corners
    private final void drawTable() {
        int stripe = 0;
        bufferGraphics.setColor(1118481);
        int colorA = 6751493;
        int colorB = 5244936;
        int color = colorA;
        for (int row = 0; row < tableHeight; row++) {
            bufferGraphics.setColor(color);
            stripe++;
            // The stripe color alternates after every cardBackImage height / 8 + 1 rows.
            if (stripe > cardBackImage.getHeight() / 8) {
                stripe = 0;
                color = color == colorA ? colorB : colorA;
            }
            int left = tableLeft;
            int right = tableLeft + tableWidth;
            int y = tableTop + row;
            // The first and last three rows are shortened by 2, 1 and 0 px at each end, which cuts
            // rounded corners.
            if (row < 3) {
                left = left + 2 - row;
                right = right - 2 + row;
            }
            if (row >= tableHeight - 3) {
                left = left + row - tableHeight + 3;
                right = right - row + tableHeight - 3;
            }
            bufferGraphics.drawLine(left, y, right, y);
        }
        // A lighter line traces the bottom and right edges.
        bufferGraphics.setColor(12568537);
        bufferGraphics.drawLine(tableLeft + 3, tableTop + tableHeight, tableLeft + tableWidth - 3, tableTop + tableHeight);
        bufferGraphics.drawLine(tableLeft + tableWidth, tableTop + 2, tableLeft + tableWidth, tableTop + tableHeight - 3);
        bufferGraphics.drawLine(tableLeft + tableWidth - 3, tableTop + tableHeight, tableLeft + tableWidth, tableTop + tableHeight - 3);
    }

    private final void drawHoldBar() {
        int x = tableLeft + 4;
        int width = tableWidth - 8;
        // The bevel sits at three quarters of the height. The top row and the rows from the bevel
        // down are inset by 1 % of the width.
        int bevel = holdBarHeight * 3 / 4;
        int inset = width * 1 / 100;
        bufferGraphics.setColor(6259903);
        for (int row = 0; row < holdBarHeight; row++) {
            int left = x;
            int right = x + width;
            if (row == 0 || row >= holdBarHeight * 3 / 4) {
                left += inset;
                right -= inset;
            }
            bufferGraphics.drawLine(left, holdBarTop + row, right, holdBarTop + row);
        }
        bufferGraphics.setColor(5469609);
        // The upper half is drawn again in a darker color.
        for (int row = 1; row < holdBarHeight * 1 >> 1; row++) {
            bufferGraphics.drawLine(x, holdBarTop + row, x + width, holdBarTop + row);
        }
        bufferGraphics.drawLine(x + 1, holdBarTop + 1, x + 1, holdBarTop + bevel - 1);
        bufferGraphics.drawLine(x + inset, holdBarTop + bevel, x + inset, holdBarTop + holdBarHeight - 1);
        bufferGraphics.drawLine(x + width - 1, holdBarTop + 1, x + width - 1, holdBarTop + bevel);
        bufferGraphics.drawLine(x - inset + width, holdBarTop + 1 + bevel, x - inset + width, holdBarTop + holdBarHeight - 1);
        bufferGraphics.drawLine(x + inset, holdBarTop + holdBarHeight - 1, x + width - inset, holdBarTop + holdBarHeight - 1);
        bufferGraphics.setColor(1777448);
        bufferGraphics.drawLine(x + 1, holdBarTop, x + width - 1, holdBarTop);
        bufferGraphics.drawLine(x, holdBarTop + 1, x, holdBarTop + bevel);
        bufferGraphics.drawLine(x + inset, holdBarTop + bevel, x + inset, holdBarTop + holdBarHeight - 1);
        bufferGraphics.drawLine(x, holdBarTop + bevel, x + inset, holdBarTop + bevel);
        bufferGraphics.setColor(9608373);
        bufferGraphics.drawLine(x + width, holdBarTop + 1, x + width, holdBarTop + bevel);
        bufferGraphics.drawLine(x - inset + width, holdBarTop + bevel, x - inset + width, holdBarTop + holdBarHeight - 1);
        bufferGraphics.drawLine(x + width - inset, holdBarTop + bevel, x + width, holdBarTop + bevel);
        bufferGraphics.drawLine(x + inset, holdBarTop + holdBarHeight, x + width - inset, holdBarTop + holdBarHeight);
        // The HOLD label is centered in the lower quarter of the bar.
        int textX = drawWidth / 2 + 1;
        int textY = holdBarTop + 3 * holdBarHeight / 4 - charCellHeight / 2 - 1;
        drawText(texts[labelHold], textX, textY, 1, Graphics.HCENTER);
    }

    private final void drawHoldSlot(int slot) {
        int x = cardsLeft + slot * (cardWidth + cardGap);
        // Each button starts half a cell above the bar's top edge.
        int y = holdBarTop - charCellWidth / 2;
        // Hold colors show after the deal once cards stop turning, and during the win flicker;
        // otherwise the buttons are grey. Only entries 0 and 1 of holdColors change, and entry 2
        // stays the outline color.
        if (handDealt && !dealAnimating || holdTicks != 0L) {
            if (cardHeld[slot]) {
                holdColors[0] = 15466255;
                holdColors[1] = 14090056;
            } else {
                holdColors[0] = 2676479;
                holdColors[1] = 8581631;
            }
        } else {
            holdColors[0] = 11119017;
            holdColors[1] = 13487565;
        }
        int cx = x + (cardWidth >> 1);
        int cy = y + (holdButtonHeight >> 1);
        bufferGraphics.setColor(holdColors[0]);
        bufferGraphics.fillRect(x + 1, y + 1, cardWidth - 1, holdButtonHeight - 1);
        bufferGraphics.setColor(holdColors[1]);
        bufferGraphics.fillRect(x, y + 2, cardWidth, holdButtonHeight / 6);
        bufferGraphics.setColor(holdColors[2]);
        bufferGraphics.drawLine(x + 1, y, x + cardWidth - 2, y);
        bufferGraphics.drawLine(x + 1, y + holdButtonHeight, x + cardWidth - 2, y + holdButtonHeight);
        bufferGraphics.drawLine(x, y + 1, x, y + holdButtonHeight - 1);
        bufferGraphics.drawLine(x + cardWidth - 1, y + 1, x + cardWidth - 1, y + holdButtonHeight - 1);
        drawText(Integer.toString(slot + 1), cx + 1, cy, 1, Graphics.HCENTER | Graphics.VCENTER);
        if (cardCursor == slot) {
            drawPointer(x + cardWidth * 3 / 4 - (drawHeight < 176 ? 0 : 5), y + holdButtonHeight / 2);
        }
    }

    // DEAL/DRAW and BET buttons
    private final void drawButtonBar() {
        int[] activeColors = {10351863, 63737, 1762815};
        int[] inactiveColors = {11648191, 13225421, 5464418};
        // Below 144 px the bar takes the table width minus 8 px; otherwise it takes 90 % of that.
        int barWidth = drawWidth < 144 ? tableWidth - 8 : (tableWidth - 8) * 90 / 100;
        int barX = (drawWidth - barWidth) / 2;
        int buttonHeight = buttonBarHeight / 2 + 3;
        int buttonY = buttonBarTop + buttonBarHeight / 2;
        // The buttons are at least 7 cells wide, or 40 % of the bar if that is wider.
        int buttonWidth = Math.max(7 * charCellWidth + 1, barWidth * 40 / 100);
        bufferGraphics.setColor(1777448);
        bufferGraphics.drawLine(barX + 1, buttonBarTop, barX + barWidth, buttonBarTop);
        bufferGraphics.drawLine(barX, buttonBarTop + 1, barX, buttonBarTop + buttonBarHeight - 1);
        bufferGraphics.setColor(9608373);
        bufferGraphics.drawLine(barX + barWidth, buttonBarTop + 1, barX + barWidth, buttonBarTop + buttonBarHeight - 1);
        bufferGraphics.drawLine(barX + 1, buttonBarTop + buttonBarHeight, barX + barWidth, buttonBarTop + buttonBarHeight);
        // After the deal, the left button reads DRAW. Before it, DEAL is grey while cards turn or
        // when the compete bank cannot cover the bet, matching onDealOrDraw.
        if (handDealt && !dealAnimating) {
            drawButton(texts[labelDraw], 7, barX + barWidth / 4, buttonY, buttonWidth, buttonHeight, activeColors, activeColors[2]);
        } else if (game.localBank < game.betAmount && game.competeMode || dealAnimating) {
            drawButton(texts[labelDeal], 7, barX + barWidth / 4, buttonY, buttonWidth, buttonHeight, inactiveColors, inactiveColors[2]);
        } else {
            drawButton(texts[labelDeal], 7, barX + barWidth / 4, buttonY, buttonWidth, buttonHeight, activeColors, activeColors[2]);
        }
        if (cardCursor == 7) {
            drawPointer(barX + barWidth / 4 + buttonWidth / 2 - (drawWidth < 176 ? 5 : 10), buttonY);
        }
        // BET is active under the same condition onDealOrDraw uses to open the picker, and only
        // outside a hand and its animation.
        if (!handDealt && !dealAnimating && (game.localBank >= betLevels[0] || !game.competeMode)) {
            drawButton(texts[labelBet], 9, barX + 3 * barWidth / 4, buttonY, buttonWidth, buttonHeight, activeColors, activeColors[2]);
        } else {
            drawButton(texts[labelBet], 9, barX + 3 * barWidth / 4, buttonY, buttonWidth, buttonHeight, inactiveColors, inactiveColors[2]);
        }
        if (cardCursor == 9) {
            drawPointer(barX + 3 * barWidth / 4 + buttonWidth / 2 - (drawWidth < 176 ? 5 : 10), buttonY);
        }
    }

    private final void drawGameAd() {
        // gameAdTop is 0 when computeLayout found no room for an ad.
        if (gameAdTop != 0) {
            int adX = tableLeft;
            int adY = gameAdTop;
            // The size comes from game.gameAdWidth and game.gameAdHeight, which computeLayout
            // stores.
            int adWidth = (int) game.gameAdWidth;
            int adHeight = (int) game.gameAdHeight;
            if (game.hasGameAd) {
                if (gameAdImage == null)
                    gameAdImage = game.loadImage("GameAd");
            } else {
                if (gameAdImage == null) {
                    try {
                        gameAdImage = Image.createImage("/defaultAd.png");
                    } catch (Exception e) {
                    }
                }
                // The default ad gets a smaller framed box at 75 % of the area, grown to the image
                // height plus 4 px within the full area.
                int smallWidth = 75 * adWidth / 100;
                int smallHeight = 75 * adHeight / 100;
                if (gameAdImage != null)
                    smallHeight = Math.min(Math.max(smallHeight, gameAdImage.getHeight() + 4), adHeight);
                adX += (adWidth - smallWidth) / 2;
                adY += (adHeight - smallHeight) / 2;
                adWidth = smallWidth;
                adHeight = smallHeight;
            }
            if (gameAdImage != null)
                drawAd(gameAdImage, adX, adY, adWidth, adHeight, !game.hasGameAd);
        }
    }

    private final void redrawGameScreen() {
        // Redraws everything in a fixed order: background, frame, table, hold bar, avatar, buttons
        // and ad, then each slot's hold button and, once cards have been dealt, its card.
        waitFrame(true);
        fillGradient(8827901, 3889027);
        drawBorder(borderColors);
        drawTable();
        drawHoldBar();
        drawAvatarPopup();
        drawButtonBar();
        drawGameAd();
        for (int i = 0; i < 5; i++) {
            drawHoldSlot(i);
            if (!cardsFaceDown)
                drawHandSlot(i);
        }
        // The soft keys follow the state. There are none while cards turn, and No and Yes while a
        // jackpot waits. Menu and Select show for a card after the deal, or for DEAL, DRAW or BET
        // when the bank allows. Menu and Practice show when the compete bank is below the lowest
        // bet before a deal, and Menu alone otherwise.
        if (dealAnimating) {
            setSoftKeys(null, null);
        } else if (jackpotWon) {
            setSoftKeys(labelNo, labelYes);
        } else if (handDealt && cardCursor < 5 || cardCursor == 7 && (handDealt || game.localBank >= game.betAmount || !game.competeMode)
                || cardCursor == 9 && (game.localBank >= betLevels[0] || !game.competeMode)) {
            setSoftKeys(labelMenu, labelSelect);
        } else if (!handDealt && game.competeMode && game.localBank < betLevels[0]) {
            setSoftKeys(labelMenu, labelPracticeCommand);
        } else {
            setSoftKeys(labelMenu, null);
        }
        drawSoftKeys(softKeyColors);
        paintBusy = false;
        screenState = SCREEN_GAME_MAIN;
        repaintRequested = true;
    }

    private final void showBetSelection() {
        waitFrame(true);
        fillGradient(6138311, 544620);
        drawBorder(borderColors);
        int[] activeColors = {10351863, 63737, 1762815};
        int[] inactiveColors = {11648191, 13225421, 5464418};
        int panelWidth = drawWidth < 176 ? drawWidth * 85 / 100 : drawWidth * 80 / 100;
        int panelX = (drawWidth - panelWidth) / 2;
        int headerHeight = drawHeight < 144 ? charCellHeight - 3 : charCellHeight;
        int rowHeight = drawHeight < 144 ? charCellHeight - 3 : charCellHeight;
        int rowGap = drawHeight < 144 ? 2 : charCellHeight / 2;
        int buttonWidth = charCellWidth * 9;
        // The three rows have a gap before, between and after them.
        int listHeight = betLevels.length * rowHeight + (betLevels.length + 1) * rowGap;
        int balanceHeight = 5 * rowHeight / 2;
        // The panel is centered vertically but kept below the title bar.
        int top = Math.max((drawHeight - (headerHeight + listHeight + balanceHeight + 4)) / 2,
                2 + (drawHeight < 176 ? 12 : 18) + charCellHeight / 2);
        int balanceWidth = 12 * (charCellWidth + 1);
        int pointerY = top + headerHeight + rowGap + rowHeight / 2 + betSelection * (rowHeight + rowGap) - 2;
        int pointerX = (drawWidth + buttonWidth) / 2 - pointerImage.getWidth() / 2;
        // Levels above maxBet are grey. In compete mode maxBet is the local bank; in practice it
        // is the top level, so every level is active. A bank of 150 leaves 50 and 100 active and
        // 200 grey, and Select refuses 200.
        int maxBet = game.competeMode ? (int) game.localBank : betLevels[betLevels.length - 1];
        drawTitleBar(texts[labelBet]);
        bufferGraphics.setColor(8772842);
        bufferGraphics.fillRect(panelX, top, panelWidth, headerHeight + listHeight);
        bufferGraphics.fillRect(panelX, top + headerHeight + listHeight + 4, panelWidth, balanceHeight);
        bufferGraphics.setColor(5474709);
        bufferGraphics.drawRect(panelX, top, panelWidth, headerHeight + listHeight);
        bufferGraphics.drawRect(panelX, top + headerHeight + listHeight + 4, panelWidth, balanceHeight);
        bufferGraphics.setColor(5159875);
        bufferGraphics.fillRect(panelX + 1, top + 1, panelWidth - 1, headerHeight);
        bufferGraphics.setColor(8772842);
        bufferGraphics.fillRect(panelX, top + headerHeight, panelWidth, listHeight);
        bufferGraphics.setColor(5474709);
        bufferGraphics.drawRect(panelX, top + headerHeight, panelWidth, listHeight);
        drawText(texts[textChoose] + texts[labelBet], drawWidth / 2, top + headerHeight / 2, 1, Graphics.VCENTER | Graphics.HCENTER);
        bufferGraphics.setColor(11663612);
        bufferGraphics.fillRect(panelX + (panelWidth - balanceWidth) / 2,
                top + headerHeight + listHeight + 4 + balanceHeight - rowHeight * 7 / 6, balanceWidth, rowHeight);
        drawText(texts[labelBalance], drawWidth / 2, top + headerHeight + listHeight + 4 + rowHeight / 6, 1, Graphics.TOP | Graphics.HCENTER);
        String balance = game.game.formatMoney(game.competeMode ? game.localBank : game.practiceBank, false);
        drawText(balance, drawWidth / 2, top + headerHeight + listHeight + 4 + balanceHeight - rowHeight * 4 / 6, 1,
                Graphics.VCENTER | Graphics.HCENTER);
        for (int i = 0; i < betLevels.length; i++) {
            drawButton(game.game.formatMoney(betLevels[i], false), i + 1, drawWidth / 2,
                    top + headerHeight + rowGap + rowHeight / 2 + i * (rowHeight + rowGap), buttonWidth, rowHeight,
                    betLevels[i] <= maxBet ? activeColors : inactiveColors, betLevels[i] <= maxBet ? activeColors[2] : inactiveColors[2]);
        }
        drawPointer(pointerX, pointerY);
        setSoftKeys(labelBack, labelSelect);
        drawSoftKeys(softKeyColors);
        paintBusy = false;
        screenState = SCREEN_BET_PICKER;
        repaintRequested = true;
    }

    // asks whether to forfeit the current hand and return to the main menu
    private void showForfeitPrompt() {
        waitFrame(true);
        // The box is at most 8 lines tall, or 80 % of the height if that is smaller.
        int boxHeight = Math.min(drawHeight * 80 / 100, 8 * charCellHeight);
        int boxWidth = drawWidth * 85 / 100;
        int textY = (drawHeight - boxHeight) / 2 + charCellHeight;
        int textHeight = boxHeight - charCellHeight;
        fillGradient(6138311, 544620);
        drawBorder(borderColors);
        drawPanel(drawWidth / 2, drawHeight / 2, boxWidth, boxHeight, 2718877, 7256531, 0);
        drawDialog(null, texts[textBackWarning], (drawWidth - boxWidth) / 2 + 2, textY, boxWidth - 4, textHeight, 1, 0, Graphics.HCENTER);
        setSoftKeys(labelNo, labelYes);
        drawSoftKeys(softKeyColors);
        paintBusy = false;
        // The forfeit question uses SCREEN_FORFEIT_CONFIRM, and handleCommandLabel handles its Yes
        // and No.
        screenState = SCREEN_FORFEIT_CONFIRM;
        repaintRequested = true;
    }

    public final void showJackpotMessage(boolean credited, String note) {
        // A non-empty note goes on a new line after a period.
        if (note.length() > 0) {
            note = ". \n" + note;
        }
        // credited chooses the credited text, otherwise the current-jackpot text. Both show
        // game.jackpotAmount, and OK on this notice starts a new round.
        if (credited) {
            showMessage(SCREEN_JACKPOT_NOTICE, texts[textJackpotCredited] + game.game.formatMoney(game.jackpotAmount, false) + note, false);
        } else {
            showMessage(SCREEN_JACKPOT_NOTICE, texts[textJackpotCurrent] + game.game.formatMoney(game.jackpotAmount, false) + note, false);
        }
    }
}
