package obdetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The saved state and the tunes (J19, J20). */
public class StateTest {
    private Phone phone;

    @After
    public void quit() {
        phone.quit();
    }

    @Test
    public void savedStateComesBackAndAnotherRecordVersionIsSkipped() throws Exception {
        phone = Phone.atMenu();
        ObdeTix game = phone.midlet;
        game.bet = 2;
        game.soundOn = true;
        game.musicOn = false;
        game.deckSeed = 1234;
        game.maxBet = 5678;
        game.startingCoins = 3100;
        game.handLimit = 9;
        game.playerName = "token1";
        game.playerTag = "Ann";
        game.saveState();

        game.bet = 0;
        game.soundOn = false;
        game.musicOn = true;
        game.deckSeed = game.maxBet = game.startingCoins = game.handLimit = 0;
        game.playerName = game.playerTag = "";
        game.loadState();
        assertEquals(2, game.bet);
        assertTrue(game.soundOn && !game.musicOn);
        assertEquals(1234, game.deckSeed);
        assertEquals(5678, game.maxBet);
        assertEquals(3100, game.startingCoins);
        assertEquals(9, game.handLimit);
        assertEquals(1, game.gamesPlayed);
        assertEquals("token1", game.playerName);
        assertEquals("Ann", game.playerTag);

        RecordStore.deleteRecordStore("VP");
        RecordStore store = RecordStore.openRecordStore("VP", true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(ObdeTix.recordVersion - 1);
        out.writeInt(0);
        out.writeLong(0);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        game.loadState();
        assertEquals(2, game.bet);
        assertEquals(1234, game.deckSeed);
        assertEquals("Ann", game.playerTag);
    }

    @Test
    public void aTuneStopsWhenItsTimeIsUpAndNoneStartsWithSoundsOff() {
        phone = Phone.atMenu();
        ObdeTix game = phone.midlet;
        game.bet = 1;
        game.playMusic("win", 1, 300, true);
        assertTrue((Long) Phone.field(game, "musicStartTime") > 0);
        phone.waitUntil("the tune to stop", () -> (Long) Phone.field(game, "musicStartTime") == 0);

        game.bet = 0;
        game.playMusic("win", 1, 300, true);
        assertEquals(0L, Phone.field(game, "musicStartTime"));
    }
}
