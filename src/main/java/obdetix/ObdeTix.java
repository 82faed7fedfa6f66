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
    public int bet = 1;                                      // 0 disables music playback
    private long musicStartTime = 0;                         // Music start time
    private long musicDuration = -1;                         // Music duration
    private int musicLoops = 0;                              // Music loops
    private String musicName = "";                           // Current looping music
    
    /* Public Globals */
    public Display display;                                  // This thread's display
    public String playerName = "";                           // Player name
    public String playerTag = "";                            // Player score tag
    public boolean soundOn = false;                          // Sound on / off
    public boolean musicOn = true;                           // Music on / off
    public long gamesPlayed = 0;                             // # of games played
    private boolean hasSavedGame = false;                    // If this client has played a game before
    public long handsPlayed = 0;                             // # of hands played
    public long totalWins = 0;                               // # of total payouts
    public long totalBets = 0;                               // # of total bets
    public long biggestWin = 0;                              // Largest win number
    public long coinsWon = 0;                                // # of coins won
    public long coinsLost = 0;                               // # of coins lost
    public boolean tutorialSeen = false;                     // If the player has played any tutorials yet
    public long royalFlushes = 0;                            // # of royal flushes scored
    public long straightFlushes = 0;                         // # of straight flushes scored
    public long fourOfAKind = 0;                             // # of four of a kinds scored
    public long bestScore = -1;                              // Players best score!
    public long fullHouses = 0;                              // # of full houses scored
    public boolean flushOn = false;                          // If flush is on or off
    public long flushes = 0;                                 // # of flushes scored
    public long straights = 0;                               // # of straights scored
    public long threeOfAKind = 0;                            // # of three of a kind scored
    public long lastHand = -1;                               // Last hand played
    public long twoPairs = 0;                                // # of two pairs
    public boolean jacksOrBetter = false;                    // If jacks or better is on or off
    public long startingCoins = 2000;                        // # of starting coins for a new game
    public long maxBet = 0;
    public long deckSeed = 0;
    public long handLimit = 0;
    public long animationDelay = 50;
    
    private Player musicPlayer = null;                       // Player for music
    public boolean firstRun = true;                          // True if this is our first run

    /*****************************************************************************
     * Constructor
     *****************************************************************************/
    public ObdeTix()
    {
        instance = this;
        long time = (new Date()).getTime();
        
        /* Set Seed */
        Random seeder = null;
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
        if (!firstRun)
            bet = 0;
    
        gameScreen = new ObdeTixCanvas(this);                // Load screen
        game = new ServerThread(this);                          // Create thread
        game.bindGame();                                        // Init game   
        loadState ();                                           // Load state data
        
        // True if we need to ask user if they want sound
        if (!hasSavedGame && firstRun)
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
        gamesPlayed ++;
        handsPlayed ++;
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
        if (gameScreen.repaintTimer != null)
        {
            gameScreen.repaintTimer.cancel(); 
            gameScreen.repaintTimer = null;
        } 
        if (gameScreen.splashTimer != null)
        {
            gameScreen.splashTimer.cancel(); 
            gameScreen.splashTimer = null;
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
        if (bet == 0)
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
                bet = dos.readInt();
                soundOn = dos.readBoolean();
                musicOn = dos.readBoolean();
                hasSavedGame = dos.readBoolean();
                
                // Read stats data
                gamesPlayed = dos.readLong();
                handsPlayed = dos.readLong();
                totalWins = dos.readLong();
                totalBets = dos.readLong();
                biggestWin = dos.readLong();
                coinsWon = dos.readLong();
                coinsLost = dos.readLong();
                tutorialSeen = dos.readBoolean();
                
                // Load user data
                playerName = readString (dos);
                playerTag = readString (dos);
                
                royalFlushes = dos.readLong();
                straightFlushes = dos.readLong();
                fourOfAKind = dos.readLong();
                bestScore = dos.readLong();
                fullHouses = dos.readLong();
                flushOn = dos.readBoolean();
                flushes = dos.readLong();
                straights = dos.readLong();
                threeOfAKind = dos.readLong();
                lastHand = dos.readLong();
                twoPairs = dos.readLong();
                jacksOrBetter = dos.readBoolean();
                startingCoins = dos.readLong();
                deckSeed = dos.readLong();
                maxBet = dos.readLong();
                handLimit = dos.readLong();
                animationDelay = dos.readLong();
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
            dos.writeInt(bet);                          // Bet
            dos.writeBoolean(soundOn);                 // Sound on state
            dos.writeBoolean(musicOn);                 // Music on state
            dos.writeBoolean(hasSavedGame);            // If game has been played at least once
            
            // Save stats data
            dos.writeLong(gamesPlayed);
            dos.writeLong(handsPlayed);
            dos.writeLong(totalWins);
            dos.writeLong(totalBets);
            dos.writeLong(biggestWin);
            dos.writeLong(coinsWon);
            dos.writeLong(coinsLost);
            dos.writeBoolean(tutorialSeen);
            
            // Save user data
            dos.writeInt(playerName.length());          // Length of name string
            dos.writeChars(playerName);                 // Save name string
            dos.writeInt(playerTag.length());           // Length of tag string
            dos.writeChars(playerTag);                  // Save tag
            
            // Save game preference values
            dos.writeLong (royalFlushes);
            dos.writeLong (straightFlushes);
            dos.writeLong (fourOfAKind);
            dos.writeLong (bestScore);
            dos.writeLong (fullHouses);
            dos.writeBoolean (flushOn);
            dos.writeLong (flushes);
            dos.writeLong (straights);
            dos.writeLong (threeOfAKind);
            dos.writeLong (lastHand);
            dos.writeLong (twoPairs);
            dos.writeBoolean (jacksOrBetter);
            dos.writeLong (startingCoins);
            dos.writeLong (deckSeed);
            dos.writeLong (maxBet);
            dos.writeLong (handLimit);
            dos.writeLong (animationDelay);
            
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
