/*
 * Saves and reloads the MIDlet's state through the in-memory record store, and times a tune. The
 * first test sets every saved field, saves, clears them and reloads. It then replaces the VP store
 * with a record from an older recordVersion and checks that loading leaves the fields unchanged.
 * The second test plays a tune and waits for musicStartTime to return to 0.
 */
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
        game.soundSetting = 2;
        game.competeMode = true;
        game.askJackpot = false;
        game.localBank = 1234;
        game.onlineBalance = 5678;
        game.practiceBank = 3100;
        game.handsPlayed = 9;
        game.userToken = "token1";
        game.playerTag = "Ann";
        game.saveState();

        game.soundSetting = 0;
        game.competeMode = false;
        game.askJackpot = true;
        // Clearing the fields first makes each value checked below come from the record, not from
        // memory.
        game.localBank = game.onlineBalance = game.practiceBank = game.handsPlayed = 0;
        game.userToken = game.playerTag = "";
        game.loadState();
        assertEquals(2, game.soundSetting);
        assertTrue(game.competeMode && !game.askJackpot);
        assertEquals(1234, game.localBank);
        assertEquals(5678, game.onlineBalance);
        assertEquals(3100, game.practiceBank);
        assertEquals(9, game.handsPlayed);
        assertEquals(1, game.launchCount);
        assertEquals("token1", game.userToken);
        assertEquals("Ann", game.playerTag);

        // The rebuilt store holds a single record one version behind recordVersion. loadState
        // skips it, so the values loaded above stay.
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
        assertEquals(2, game.soundSetting);
        assertEquals(1234, game.localBank);
        assertEquals("Ann", game.playerTag);
    }

    @Test
    public void aTuneStopsWhenItsTimeIsUpAndNoneStartsWithSoundsOff() {
        phone = Phone.atMenu();
        ObdeTix game = phone.midlet;
        game.soundSetting = 1;
        // A musicStartTime above 0 marks a tune as playing. It returns to 0 once the tune's time
        // is up.
        game.playMusic("win", 1, 300, true);
        assertTrue((Long) Phone.field(game, "musicStartTime") > 0);
        phone.waitUntil("the tune to stop", () -> (Long) Phone.field(game, "musicStartTime") == 0);

        game.soundSetting = 0;
        // With soundSetting at 0, no tune starts, so the start time stays 0.
        game.playMusic("win", 1, 300, true);
        assertEquals(0L, Phone.field(game, "musicStartTime"));
    }
}
