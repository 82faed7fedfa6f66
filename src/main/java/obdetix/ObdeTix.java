package obdetix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class ObdeTix extends MIDlet
{
    /* Save Data */
    private final static String recordStoreName = "VP";      // Record store name
    /**
     * Change this whenever the field order or types in saveState and loadState change. Otherwise
     * old records will be read with the wrong layout.
     */
    public final static int recordVersion = 11;              // Version used to test save data
    
    /* Game States */
    public final byte stateTitle = 0;
    public final byte statePlay = 1;
    public final byte stateDeal = 2;
    public final byte stateResult = 3;
    
    /* Various */
    private static ObdeTix instance;                      // Self reference
    public ObdeTixCanvas gameScreen = null;               // Main screen
    public ServerThread game;                                // Logic / threads
    public static final Random random = new Random();        // RNG
    /**
     * playMusic returns at once while this is 0.
     */
    public int soundSetting = 1;                             // Sounds: 0 off, 1 on, 2 no music
    private long musicStartTime = 0;                         // Music start time
    private long musicDuration = -1;                         // Music duration
    private int musicLoops = 0;                              // Music loops
    private String musicName = "";                           // Current looping music
    
    /* Public Globals */
    public Display display;                                  // This thread's display
    public String userToken = "";                            // User token from the casino log-in
    public String playerTag = "";                            // Player score tag
    public boolean competeMode = false;                      // Compete mode on / off
    public boolean askJackpot = true;                        // Update jackpot: ask me / never
    public long launchCount = 0;                             // # of launches since the last report
    private boolean hasSavedGame = false;                    // If this client has played a game before
    public long launchesSinceContact = 0;                    // # of launches since the server last answered
    public long totalWins = 0;                               // # of total payouts
    public long totalBets = 0;                               // # of total bets
    public long coinsBet = 0;                                // # of coins bet
    public long coinsWon = 0;                                // # of coins won
    public long jackpotAmount = 0;                           // Current jackpot
    public boolean tutorialSeen = false;                     // If the player has played any tutorials yet
    public long bankAdWidth = 0;                             // Bank ad box width
    public long bankAdHeight = 0;                            // Bank ad box height
    public long bankAdId = 0;                                // Id of the stored bank ad
    public long bankVisits = -1;                             // # of bank visits since this bank ad
    public long totalBankVisits = 0;                         // # of bank visits since the last report
    public boolean hasBankAd = false;                        // If a bank ad is stored
    public long gameAdWidth = 0;                             // Game ad box width
    public long gameAdHeight = 0;                            // Game ad box height
    public long gameAdId = 0;                                // Id of the stored game ad
    public long gameAdViews = -1;                            // # of game ad views since this game ad
    public long totalGameAdViews = 0;                        // # of game ad views since the last report
    public boolean hasGameAd = false;                        // If a game ad is stored
    public long practiceBank = 2000;                         // Practice mode bank
    public long onlineBalance = 0;                           // Casino bank balance
    public long localBank = 0;                               // Compete mode bank
    public long handsPlayed = 0;                             // # of hands played since the last report
    public long betAmount = 50;                              // Current bet
    
    private Player musicPlayer = null;                       // Player for music
    public boolean soundSupported = true;                    // True if this device plays sound

    /*****************************************************************************
     * Constructor
     *****************************************************************************/
    public ObdeTix()
    {
        instance = this;
        long time = (new Date()).getTime();
        
        /* Set Seed */
        // The shared generator is seeded from the wall clock in milliseconds, so each launch gets
        // a different sequence.
        random.setSeed(time);
    }
    
    /*****************************************************************************
     * Start Game
     *****************************************************************************/
    protected void startApp() throws MIDletStateChangeException
    {
        // Limiter to prevent class from loading again during pause
        if (gameScreen != null)
            return;
        
        boolean showLogo = true;
        if (!soundSupported)
            soundSetting = 0;
    
        gameScreen = new ObdeTixCanvas(this);                // Load screen
        game = new ServerThread(this);                          // Create thread
        game.bindGame();                                        // Init game   
        loadState ();                                           // Load state data
        
        // True if we need to ask user if they want sound
        if (!hasSavedGame && soundSupported)
        {
            showLogo = false;
            gameScreen.showSoundPrompt();
        }
        else
            gameScreen.showLogo();
        
        display = Display.getDisplay(this);                     // Create device display
        display.setCurrent(gameScreen);                         // Set screen as current display
        // This is set and saved before the user answers the prompt, so the prompt appears only
        // once per saved store.
        hasSavedGame = true;                                    // We have saved state, dont request sound again
        launchCount ++;
        launchesSinceContact ++;
        // The counters are incremented and then written straight away, so each launch is counted
        // even if the app is later killed.
        saveState ();                                           // Save to cfg
        
        if (showLogo)
        {
            gameScreen.screenState = ObdeTixCanvas.SCREEN_LOGO;     // Start screen at logo
            // The logo tune is treated as finished 3250 ms after it starts, at which point
            // updateMusic stops it.
            playMusic("logo", 1, 3250, true);                   // Play intro sound
        }
    }
    
    /*****************************************************************************
     * Pause Game
     *****************************************************************************/
    public void pauseApp()
    {
    }
    
    /*****************************************************************************
     * Stop Game
     *****************************************************************************/
    public void destroyApp(boolean unconditional)
    {
        stopMusic();
        if (gameScreen.watchdogTimer != null)
        {
            gameScreen.watchdogTimer.cancel(); 
            gameScreen.watchdogTimer = null;
        } 
        if (gameScreen.gameTimer != null)
        {
            gameScreen.gameTimer.cancel(); 
            gameScreen.gameTimer = null;
        }
    }
    
    /*****************************************************************************
     * Force quit
     *****************************************************************************/
    public static void quit()
    {
        // instance is cleared after destruction, so this must be called at most once.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
    
    /*****************************************************************************
     * Loop music
     *****************************************************************************/
    public void playMusic (String audio, int loops, long duration, boolean replaceUnfinished)
    {
        // Dont play if they turned off sound
        if (soundSetting == 0)
            return;
        
        // While music is playing, a non-replacing request is dropped. A replacing one stops the
        // current track and only queues the new one in musicName; it starts on the next
        // updateMusic call, once musicStartTime is 0.
        if (musicStartTime != 0)
        {
            if (replaceUnfinished)
            {
                stopMusic();
                musicDuration = duration;
                musicLoops = loops;
                musicName = audio;
            }
            return;
        }
        
        // Mark music as playing
        musicStartTime = System.currentTimeMillis();
        musicDuration = duration;
        // Clearing the queued name stops updateMusic from starting this track a second time.
        musicName = "";
        
        try 
        {
            musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/"+audio+".mid"), "audio/midi");
            musicPlayer.prefetch();
            musicPlayer.realize();
            musicPlayer.setLoopCount(loops);
            musicPlayer.start();
        } 
        catch (Exception e) { }
    }
    
    /*****************************************************************************
     * Stop music
     *****************************************************************************/
    public void stopMusic ()
    {
        // This is cleared before teardown, so the slot is free even if stopping or closing the
        // player throws.
        musicStartTime = 0;
        
        if (musicPlayer != null)
            try 
            {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
                System.gc();
            } 
            catch (Exception e) { }
    }
    
    /*****************************************************************************
     * Called when a music event should sync
     *****************************************************************************/
    public void updateMusic ()
    {
        // A duration of -1 means untimed: such a track is never stopped here. The queued-name
        // branch only runs while nothing is marked as playing.
        if (musicStartTime > 0 && musicDuration != -1)
        {
            if (System.currentTimeMillis() - musicStartTime > musicDuration)
            {
                stopMusic();
                // A zero duration keeps a later replacing request from reusing the old length.
                musicDuration = 0;
            }    
        }
        else if (musicName.length() > 0)
            playMusic (musicName, musicLoops, musicDuration, true);
    }
    
    /*****************************************************************************
     * Reads string from I/O stream
     *****************************************************************************/
    public String readString (DataInputStream dos)
    {
        // If reading fails partway, the characters read so far are returned. A length of 0 or less
        // gives an empty string.
        String buffer = "";
        
        // Load data
        try
        {
            // Read string length
            int nameLen = dos.readInt();
            
            // Pairs with writeInt(length) plus writeChars in saveState, which stores 2 bytes per
            // character. For example, "Ann" takes 4 + 6 = 10 bytes.
            for (int i=0;i<nameLen;i++)
            {
                char letter = dos.readChar();
                buffer+=letter;
            }
        }
        catch (Exception ex)
        {
            // Failed to load string data
            ex.printStackTrace();
        }
        
        return buffer;
    }
    
    /*****************************************************************************
     * Load state
     *****************************************************************************/
    public void loadState()
    {
        RecordStore rs = null;
        // The fixed fields take 198 bytes (two ints, six booleans, twenty-two longs and two string
        // lengths), and each name or tag character adds 2. The record fits in this buffer only
        // while the name and tag together hold at most 413 characters; getRecord throws on a
        // longer record, and the catch below then leaves the remaining fields at their defaults.
        byte[] data = new byte[1024];
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dos = new DataInputStream(bais);
        
        // Load data
        try
        {
            rs = RecordStore.openRecordStore(recordStoreName,true);
            RecordEnumeration re = rs.enumerateRecords(null,null,false);
            
            // Loop through records
            while (re.hasNextElement())
            {
                // Read record into buffer
                int recordID = re.nextRecordId();
                // If several records pass the version check, the last one enumerated wins.
                // saveState deletes the store first, so normally only one record exists.
                rs.getRecord(recordID,data,0);
                
                // Read version
                dos.reset();
                // The stream rewinds to offset 0 on each pass, so every record is read from its
                // start. Every read below must keep the exact order and type of the writes in
                // saveState.
                int version = dos.readInt();
                // A record from another layout version is skipped, so after a version change the
                // settings keep their field defaults.
                if (version != recordVersion)
                    continue;
                
                // Load settings
                soundSetting = dos.readInt();
                competeMode = dos.readBoolean();
                askJackpot = dos.readBoolean();
                hasSavedGame = dos.readBoolean();
                
                // Read stats data
                launchCount = dos.readLong();
                launchesSinceContact = dos.readLong();
                totalWins = dos.readLong();
                totalBets = dos.readLong();
                coinsBet = dos.readLong();
                coinsWon = dos.readLong();
                jackpotAmount = dos.readLong();
                tutorialSeen = dos.readBoolean();
                
                // Load user data
                userToken = readString (dos);
                playerTag = readString (dos);
                
                bankAdWidth = dos.readLong();
                bankAdHeight = dos.readLong();
                bankAdId = dos.readLong();
                bankVisits = dos.readLong();
                totalBankVisits = dos.readLong();
                hasBankAd = dos.readBoolean();
                gameAdWidth = dos.readLong();
                gameAdHeight = dos.readLong();
                gameAdId = dos.readLong();
                gameAdViews = dos.readLong();
                totalGameAdViews = dos.readLong();
                hasGameAd = dos.readBoolean();
                practiceBank = dos.readLong();
                localBank = dos.readLong();
                onlineBalance = dos.readLong();
                handsPlayed = dos.readLong();
                betAmount = dos.readLong();
            }
            rs.closeRecordStore();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            if (rs != null)
            {
                try { rs.closeRecordStore(); } catch (Exception es) {}    
                rs = null;
            }
        }
    }
    
    /*****************************************************************************
     * Save data to settings record store
     *****************************************************************************/
    public void saveState ()
    {
        RecordStore rs = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        
        // Data init
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        
        // Clear previous settings
        try { 
            // Deleting the whole store leaves just the one record added below, so loadState never
            // has to choose between old and new copies.
            RecordStore.deleteRecordStore(recordStoreName); 
            rs = null;
        } catch (Exception ex) { }
        
        // Save to record store
        try
        {
            rs = RecordStore.openRecordStore(recordStoreName,true);
            
            // Save version
            dos.writeInt(recordVersion);
            
            // Save variables
            dos.writeInt(soundSetting);                 // Sound setting
            dos.writeBoolean(competeMode);              // Compete mode state
            dos.writeBoolean(askJackpot);               // Ask jackpot state
            dos.writeBoolean(hasSavedGame);            // If game has been played at least once
            
            // Save stats data
            dos.writeLong(launchCount);
            dos.writeLong(launchesSinceContact);
            dos.writeLong(totalWins);
            dos.writeLong(totalBets);
            dos.writeLong(coinsBet);
            dos.writeLong(coinsWon);
            dos.writeLong(jackpotAmount);
            dos.writeBoolean(tutorialSeen);
            
            // Save user data
            dos.writeInt(userToken.length());           // Length of token string
            dos.writeChars(userToken);                  // Save token string
            dos.writeInt(playerTag.length());           // Length of tag string
            dos.writeChars(playerTag);                  // Save tag
            
            // Save game preference values
            dos.writeLong (bankAdWidth);
            dos.writeLong (bankAdHeight);
            dos.writeLong (bankAdId);
            dos.writeLong (bankVisits);
            dos.writeLong (totalBankVisits);
            dos.writeBoolean (hasBankAd);
            dos.writeLong (gameAdWidth);
            dos.writeLong (gameAdHeight);
            dos.writeLong (gameAdId);
            dos.writeLong (gameAdViews);
            dos.writeLong (totalGameAdViews);
            dos.writeBoolean (hasGameAd);
            dos.writeLong (practiceBank);
            dos.writeLong (localBank);
            dos.writeLong (onlineBalance);
            dos.writeLong (handsPlayed);
            dos.writeLong (betAmount);
            
            // Add data to record
            dos.flush();
            byte [] data = baos.toByteArray();
            rs.addRecord(data,0,data.length);
            
            // Done
            rs.closeRecordStore();
            dos.close();
            baos.close();
            rs = null;
            dos = null;
            baos = null;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            if (rs != null)
            {
                try { rs.closeRecordStore(); } catch (Exception es) {}    
                rs = null;
            }
        }
    }
    
    /*****************************************************************************
     * Save bytes to a record store
     *****************************************************************************/
    public boolean saveBytes (byte[] definition, String word)
    {
        boolean result = false;
        RecordStore rs = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        
        // Clear previous store
        try { 
            // Only one record exists per store. Its layout is a 4-byte length followed by the raw
            // bytes, which loadImage reads back.
            RecordStore.deleteRecordStore(word); 
            rs = null;
        } catch (Exception ex) { }
        
        try
        {
            rs = RecordStore.openRecordStore(word,true);
            dos.writeInt(definition.length);
            dos.write (definition, 0, definition.length);
            dos.flush();
            byte [] data = baos.toByteArray();
            rs.addRecord(data,0,data.length);
            
            rs.closeRecordStore();
            dos.close();
            baos.close();
            rs = null;
            dos = null;
            baos = null;
            result = true;
        }
        catch (Exception et)
        {
            et.printStackTrace();
            if (rs != null)
            {
                try { rs.closeRecordStore(); } catch (Exception es) {}    
                rs = null;
            }
        }
        return result;
    }
    
    /*****************************************************************************
     * Load image bytes from store
     *****************************************************************************/
    public Image loadImage (String word)
    {
        RecordStore rs = null;
        Image image = null;
        
        // Load data
        try
        {
            // Opening with create set means a missing store is created empty and null is returned.
            // With several records, the image from the last one is returned.
            rs = RecordStore.openRecordStore(word,true);
            RecordEnumeration re = rs.enumerateRecords(null,null,false);
            while (re.hasNextElement())
            {
                int recordID = re.nextRecordId();
                byte [] data = rs.getRecord(recordID);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dos = new DataInputStream(bais);
                
                // Read definition
                int defLen = dos.readInt();
                byte[] defin = new byte[defLen];
                for (int cnt=0;cnt<defLen;cnt++)
                    defin[cnt] = dos.readByte();
                    
                // Create image from data
                image = Image.createImage(defin,0,defin.length);
                dos.close();
                bais.close();
            }
            rs.closeRecordStore();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            if (rs != null)
            {
                try { rs.closeRecordStore(); } catch (Exception es) {}    
                rs = null;
            }
        }
        
        return image;
    }
}
