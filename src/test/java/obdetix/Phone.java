package obdetix;

import static org.junit.Assert.fail;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet as MicroEmulator's Headless runner does, with a new record store in memory,
 * and drives it with the keys and soft-key labels a player uses.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    final ObdeTix midlet;
    final ObdeTixCanvas screen;

    /** Extra arguments follow the class name, such as --propertiesjad FILE. */
    Phone(String... extra) {
        String[] args = {"--rms", "memory", "--appclassloader", "system", "obdetix.ObdeTix"};
        String[] all = java.util.Arrays.copyOf(args, args.length + extra.length);
        System.arraycopy(extra, 0, all, args.length, extra.length);
        Headless.main(all);
        midlet = (ObdeTix) MIDletBridge.getCurrentMIDlet();
        screen = midlet.gameScreen;
    }

    /** A first launch: sounds off at the prompt, then any key on the logo, on to the main menu. */
    static Phone atMenu() {
        Phone phone = new Phone();
        phone.waitFor(ObdeTixCanvas.SCREEN_SOUND_PROMPT);
        phone.label(phone.screen.labelNo);
        phone.key('0');
        phone.waitFor(ObdeTixCanvas.SCREEN_MENU);
        return phone;
    }

    void quit() {
        if (MIDletBridge.getCurrentMIDlet() == midlet)
            ObdeTix.quit();
    }

    /** Digits are given as characters, the rest as key codes. */
    void key(int... codes) {
        for (int code : codes)
            screen.keyPressed(code);
    }

    void label(String label) {
        screen.handleCommandLabel(label);
    }

    /** Main menu item by its place: play, bank, options, help, payouts, about, exit. */
    void menu(int item) {
        while (((Integer) get("menuSelection")).intValue() != item)
            key(RIGHT);
        label(screen.labelSelect);
    }

    /** A private field of the canvas, read for checks only. */
    Object get(String field) {
        return field(screen, field);
    }

    static Object field(Object target, String name) {
        try {
            java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * From the main menu: BANK asks the server with no name first, which refuses, then the LOG-IN
     * form is filled and sent; ends on the answer.
     */
    void logIn(String name, String password) {
        menu(1);
        waitFor(ObdeTixCanvas.SCREEN_BANK_NOTICE);
        label(screen.labelOk);
        key('1');
        waitFor(ObdeTixCanvas.SCREEN_LOGIN_FORM);
        midlet.game.nameField.setString(name);
        midlet.game.passwordField.setString(password);
        label(screen.labelOk);
        waitFor(ObdeTixCanvas.SCREEN_BANK_NOTICE);
    }

    /** The label on the right soft key, null when it offers none. */
    String rightLabel() {
        Object command = get("rightCommand");
        return command == null ? null : ((javax.microedition.lcdui.Command) command).getLabel();
    }

    /** Until the deal or draw has turned every card. */
    void waitForCards() {
        waitUntil("the cards", () -> !(Boolean) get("dealAnimating") && !(Boolean) get("drawRequested"));
    }

    void waitFor(int screenState) {
        waitUntil("screen " + screenState, () -> screen.screenState == screenState);
    }

    void waitUntil(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what + " (screen " + screen.screenState + ", text "
                        + screen.messageText + ")");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
