/*
 * Runs a phone shooter on a MIDP canvas: two logo screens, a main menu, a weapon-choice menu,
 * credits, help, a mission briefing screen and the shooting game itself, chosen by the state
 * field. Each frame, update() first advances the animated menu band in updateMenu(), whose
 * completion handlers change screens and load or release image sets. It then acts on the single
 * key stored by onKeyPress() or onKeyRelease() and clears it. render() paints the state's
 * background or the level, then drawOverlay() and, once the band is fully open, that screen's
 * texts. Language, sound and the best mission reached are kept in a record store, and sound
 * effects play through the Nokia Sound API.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Uses the inherited paused flag, frameDelay field and softKeyLeft, softKeyRight and starKey key
 * codes. The last three serve as case labels, so they must be compile-time constants.
 */
public class GameCanvas extends GameCanvas2 {

    private final int menuSize;

    /**
     * Matches the twelve rows of missionLevels. A missionIndex equal to this value means every
     * mission is done, and the loading screen then shows the congratulations text instead of a
     * briefing.
     */
    private final int missionCount = 12; // number of total missions
    
    // localized menu texts (italian, english, spanish, german)
    private String[][] texts =
    {
        { "gioca", "play", "empezar el juego", "play" },    // [0]
        { "lingua: italiano", "lang: english", "lengua: espanol", "sprache: deutsch" },    // [1]
        { "credits", "credits", "credits", "credits" },      // [2]
        { "esci", "exit", "salida", "exit" },                // [3]
        { "vai al gioco", "cont. to game", "empezar el juego", "weiter spielen" },       // [4]
        { "arma primaria", "1st weapon", "arma primaria", "waffe 1" },   // [5]
        { "arma second.", "2nd weapon", "arma secund.", "waffe 2" },   // [6]
        { "indietro", "back", "main", "zur\u00fcck" },    // [7]
        { "si", "yes", "si", "ja" },                         // [8]
        { "no", "no", "no", "nein" },                        // [9]
        { "uscire?", "end game?", "uscire?", "spiel beenden?" },  // [10]
        { "game over", "game over", "game over", "game over" },   // [11]
        { "missione", "mission", "missione", "mission" },         // [12]
        { "completata", "accomplished", "completata", "erledigt" },  // [13]
        { "non completata", "not completed", "non completata", "nicht erledigt" },  // [14]
        { "colpi sparati", "shots", "colpi sparati", "abgegebene sch\u00fcsse" },  // [15]
        { "nemici uccisi", "enemies killed", "nemici uccisi", "get\u00f6tete gegner" },   // [16]
        { "ostaggi uccisi", "host. killed", "ostaggi uccisi", "get\u00f6tete geiseln" },   // [17]
        { "skill", "skill", "skill", "skill" },      // [18] 
        { "livello", "level", "nivel", "level" },         // [19]
        { "aiuto", "help", "ayuda", "hilfe" },            // [20]
        { "istruzioni", "how to play", "instrucciones", "anleitung" }, // [21]
        { "centra il mirino sul tuo", "center the view-finder over", "centra la mira de tu arma", "zentriere mit den" },  // [22]
        { "bersaglio usando i tasti", "the target using directional", "con las teclas direcciona-", "steuertasten den sucher" },     // [23]
        { "direzione. fai fuoco con", "keys. Shoot with softkey1", "les. dispara con softkey1", "\u00fcber dem ziel. feuere mit" },        // [24]
        { "softkey1 - o softkey2", "- or softkey 2 to use the", "y utiliza softkey2 para", "softkey1 oder softkey2 f\u00fcr" },      // [25]
        { "per utilizzare l'arma se-", "secondary weapon.", "utilizar tu arma secun-", "die zusatzwaffe. schie\u00df" },   // [26]
        { "condaria. colpisci i bo-", "shoot the bonuses to pick", "daria. dispara a los", "auf die bonusobjekte," },         // [27]
        { "nus per raccoglierli.", "them up", "bonus para conseguirlos.", "um sie zu aufzusammeln." },       // [28] 
        { "sonoro on", "sound on", "sonida on", "sound an" },    // [29]
        { "sonoro off", "sound off", "sonida off", "sound aus" },   // [30]
    };
        
    /**
     * Row 0 is the header word and rows 1 to 3 the mission names, indexed by mission number. Rows
     * 4 to 21 are three six-line briefings, one per mission, and rows 22 to 28 are the closing
     * congratulations. Every row is read with the language index 0 to 3.
     */
    private String[][] briefingTexts =
    {
        { "missione", "mission", "mission", "mission" },
        { "downtown", "downtown", "centro ciudad", "stadtzentrum" },
        { "i convogli", "the convoy", "convoy", "der konvoi" },
        { "il porto", "the docks", "el puerto", "der hafen" },
        { "recupera i tre dispositivi", "recover three nuclear wea-", "recupera las 3 armas nu-", "hol die gestohlenen" },
        { "nucleari dalle mani dei ter-", "pons in the hands of the", "cleares que han sido ro-", "drei nuklearen sprengs\u00e4tze" },
        { "roristi che li hanno trafu-", "terrorists that stole them.", "badas por los terroristas.", "von den terroristen wieder" },
        { "gati. si nascondono nel", "they are hiding downtown.", "las tienen escondidas en", "sie verstecken sich" },
        { "quartiere malfamato.", " ", "el centro de la ciudad.", "in einem \u00fcblen viertel" },
        { " ", " ", " ", " " },
        { "due dispositivi sono ancora", "two weapons are still in", "dos de ellas continuan en", "zwei sprengs\u00e4tze sind noch in" },
        { "nelle mani dei terroristi.", "the hands of the terrorists", "sus manos. intenta detener", "den h\u00e4nden der terroristen." },
        { "fai in modo che i convogli", "try and stop the convoy on", "el convoy en el que las", "du musst die konvois mit den" },
        { "su cui sono stati caricati", "which they are being trans-", "transportan.", "sprengs\u00e4tzen aufhalten bevor" },
        { "non arrivino a destinazione.", "ported", " ", "sie ihr ziel erreichen." },
        { " ", " ", " ", " " },
        { "l'ultimo dispositivo nucleare", "the last nuclear weapon", "la tercera bomba, intentaran", "der letzte nukleare sprengsatz" },
        { "sara' contrabbandato all'es-", "will be transported abroad", "sacarla del pa\u00eds v\u00eda maritima.", "wird auf dem seeweg au\u00dfer" },
        { "tero via mare. Sgomina i ter-", "by sea. Try and stop the", "intenta parar a los", "landes geschmuggelt. tote alle" },
        { "roristi al porto e recupera", "terrorists at the docks.", "terroristas en el puerto.", "terroristen im hafen und hol das" },
        { "la refurtiva", " ", " ", "diebesgut zur\u00fcck." },
        { " ", " ", " ", " " },
        { "congratulazioni", "congratulations", "felicidades", "congratulazioni" },
        { "hai recuperato tutti i", "you have found all", "encontraste todas", "hai recuperato tutti" },
        { "i dispositivi. grazie", "weapons. Thanks to", "las armas. gracias", "i dispositivi. grazie" },
        { "a te ora il mondo e'", "you the world is a", "a ti el mundo esta", "a te ora il mondo e'" },
        { "un posto piu' sicuro.", "safer place, until", "a salvo y en paz.", "un posto piu' sicuro." },
        { "fino alla prossima", "next mission...", "hasta la proxima", "fino alla prossima" },
        { "missione almeno...", " ", "mision...", "missione almeno..." },
    };
  
    // mission number and level number of each playable level
    // (level 1 of every mission shows the briefing)
    private int[][] missionLevels =
    {
        { 1, 1 },
        { 1, 2 },
        { 1, 3 },
        { 1, 4 },
        { 2, 1 },
        { 2, 2 },
        { 2, 3 },
        { 2, 4 },
        { 2, 5 },
        { 3, 1 },
        { 3, 2 },
        { 3, 3 },
    };
    
    // menu options
    private final int optionPlay = 0;
    /**
     * The cursor values for the main menu are 0 to 6. optionSound (2) toggles sound, optionLevel
     * (3) cycles the starting mission, credits is 5 and exit is 6.
     */
    private final int optionLang = 1;
    private final int optionSound = 2;
    private final int optionLevel = 3;
    /**
     * Cursor 4 leads to the help screen (state 8) once the band has closed.
     */
    private final int optionHelp = 4;

    private String digitCharset = "0123456789abcdefghijklmnopqrstuvwxyz?.- ";
    private int[] digitOffsets = {0,8,13,21,29,37,46,53,61,69,77,87,97,105,115,123,131,141,150,153,163,173,181,191,201,211,221,231,241,251,260,270,280,290,300,310,319,328,331,341,349,355};

    // big font charset
    private String letterCharset = "abcdefghijklmnopqrstuvwxyz.-1234567890? ";
    private int[] letterOffsets = {0,5,10,14,19,23,27,32,37,41,46,51,55,61,66,71,76,81,86,91,95,100,105,111,116,121,124,129,135,139,144,149,154,159,164,169,174,179,184,189,194,199};
    
    // small font charset
    private String extendedCharset = "abcdefghijklmnopqrstuvwxyz.-12äöüß ";
    private int[] extendedOffsets = {0,5,10,14,19,23,27,32,37,41,46,51,55,61,66,71,76,81,86,91,95,100,105,111,116,121,124,129,135,139,144,149,154,159,164,168};
    
    private int[] smallOffsets = {0,4,8,12,16,19,22,26,30,32,36,40,43,48,53,57,61,65,69,73,77,81,86,92,96,100,104,106,110,114,118,123,129,133,138,141,145};

    /**
     * Filled by the constructor and consumed by init() for the large and small fonts.
     */
    private String largeFontChars;
    private int[] largeFontWidths;
    private int[] smallFontWidths;
    private String countDigits;
    private int countSpacing;

    // menu state variables
    private int[] menuState;
    
    // slide animation variables
    private int[] slideState;
    
    /**
     * startMission() recomputes it, so the constructor's 60 is replaced before any mission is
     * played.
     */
    private int maxEnergy; // max player energy
    
    // rounds in a full primary and secondary magazine
    private final int primaryMagazine = 10;
    private final int secondaryMagazine = 6;
    
    // level
    public GameLevel world;
    
    /**
     * Serves both as the starting-mission choice on the main menu and as the index of the level
     * being loaded or played. It indexes missionLevels and world.levelTable and is zeroed by
     * resetMission().
     */
    private int missionIndex; // mission the player has currently selected
    /**
     * Slot layout is given where the constructor creates the array.
     */
    private int[] weaponSlots; // weapon slots    
    
    /**
     * This is incremented on every shot in fireWeapon(), and it is shown as "shots" on the mission
     * result screen.
     */
    private int shotCount;  // number of shots fired
    /**
     * Set by loadImages(false) from the level table. It switches the sight image, the black mask
     * and the sprite radar in drawWorld().
     */
    private boolean sniperMode; // true if a sniper mission is being played
    
    // sound effects
    private Sound[] sounds;
    
    // menu graphical elements
    private Image[] uiImages;

    // game graphical elements
    private Image[] gameImages;

    /**
     * Outside play, index 0 is tiled above the menu band and index 1 below it. During play,
     * gameImages[1] is used for both rows.
     */
    private Image[] borderImages; // border tile images
    
    // big text font
    private BitmapFont largeFont;
    
    // counter font
    private BitmapFont countFont;
    
    // small text font
    private BitmapFont smallFont;
    
    // vertical offset of the text drawn below the menu band
    private int footerOffset;
    
    // set when the player chose to exit
    private boolean exitRequested;
    
    // true to play sounds, false to mute them
    private boolean soundOn;
    
    // current game state, use state constants
    private int state;
    
    // last key pressed (only one at a time supported)
    private int keyCode;
    
    // current language index
    private int language;
            
    /**
     * The highest mission index unlocked, saved with the options. The main menu's starting-mission
     * option cycles only from 0 up to this value.
     */
    private int bestMission;
    
    // timeout used by the logo screens
    private int stateTimer;

    // indicator for the current selected indiece
    private int cursor;
    
    // 0 = quit confirmation, 1 = game over, 2 = mission complete
    private int missionResult;
    
    /**
     * Set to maxEnergy by startMission(). damage() lowers it, and the energy bonus in fireWeapon()
     * raises it, capped at maxEnergy.
     */
    private int energy; // current player energy
    
    /**
     * damage() sets it and drawWorld() clears it after tiling the red image once, so each hit
     * flashes for exactly one painted frame.
     */
    private boolean flashPending; // set to true to draw a red flash
    /**
     * Stays open after loadOptions() succeeds, so saveOptions() can rewrite record 1. It is null
     * whenever opening or reading failed, and saveOptions() then does nothing.
     */
    private RecordStore optionsStore;   
    
    // constructor
    public GameCanvas()
    {
        this.menuSize = 4;
        
        // The large font pairs letterCharset with letterOffsets and the small font pairs
        // extendedCharset with extendedOffsets. The counter font, loaded with the game images,
        // uses countDigits with a uniform spacing of countSpacing.
        this.largeFontChars = this.letterCharset;
        this.largeFontWidths = this.letterOffsets;
        this.smallFontWidths = this.extendedOffsets;
        this.countDigits = "0123456789x";
        this.countSpacing = 5;
        // Gap in pixels between the band's bottom edge and the option text, slide strip or back
        // label drawn under it.
        this.footerOffset = 7;
        
        // menuState[0] is the band phase: 0 hidden, 1 opening sideways, 2 closing sideways, 3
        // opening vertically, 4 closing vertically, 5 fully open. [1] is the current size in
        // pixels (clip width in phases 1 and 2, band height otherwise) and [2] the step timer in
        // ms. [3] is the quit-prompt blink phase 0 to 3 and [4] its timer.
        this.menuState = new int[] { 0, 0, 0, 0, 0 };
        
        // slideState[0] is 0 when no slide runs, 1 when the strip moves left and 2 when it moves
        // right. [1] is the strip's x position and [2] the step timer in ms.
        this.slideState = new int[] { 0, 0, 0 };
        
        this.maxEnergy = 60;
        		
        // One level object is created here and reused: startMission() loads each mission into it
        // and resetMission() unloads it.
        this.world = new GameLevel();
        		
        // [0] is the primary weapon type and [3] the secondary type. [1] and [4] are the primary
        // and secondary magazine sizes, and [2] and [5] the rounds left in each. Firing decrements
        // [2] or [5], refill bonuses copy [1] into [2] or [4] into [5], and the HUD draws one pip
        // per slot of [1].
        this.weaponSlots = new int[] { 0, 0, 0, 0, 0, 0 };
        
        this.flashPending = false;
        
        // Frames are paced to the level's 45 ms scroll step, so the time-based steps (bonus
        // drift, menu and slide animations) advance as on the phone.
        this.frameDelay = 45;
    }

    // stops all the sound effects
    public void stopSounds()
    {
        // With sound off nothing is started, so nothing is stopped either. Switching sound off
        // leaves an effect that is already playing to finish.
        if (!this.soundOn)
        {
            return;
        }
        
        // Five matches the slots filled by loadSounds(). Slots left null by a failed load are
        // skipped.
        for (int i = 0; i < 5; i++)
        {
            if (this.sounds[i] != null)
                this.sounds[i].stop();
        }
    }
    
    // stops all the sound effects, starts a new one
    public void playSound(int index)
    {
        if (!this.soundOn)
        {
            return;
        }
        
        // A null slot, left by a failed load, is silently skipped. Stopping every effect first
        // means at most one effect plays at a time, and play(1) asks for a single play.
        if (this.sounds[index] != null)
        {
            stopSounds();
            this.sounds[index].play(1);
        }
    }
    
    // loads all the sound effects
    public boolean loadSounds()
    {
        byte data0[] = { (byte)0x02, (byte)0x4A, (byte)0x3A, (byte)0x40, (byte)0x04, (byte)0x00, (byte)0x39, (byte)0x1C, (byte)0x82, (byte)0x70, (byte)0x2D, (byte)0x02, (byte)0x70, (byte)0x31, (byte)0x02, (byte)0x70, (byte)0x2D, (byte)0x02, (byte)0x70, (byte)0x35, (byte)0x02, (byte)0x70, (byte)0x2D, (byte)0x02, (byte)0x70, (byte)0x37, (byte)0x02, (byte)0x70, (byte)0x35, (byte)0x02, (byte)0x70, (byte)0x31, (byte)0x02, (byte)0x70, (byte)0x2D, (byte)0x02, (byte)0x70, (byte)0x2D, (byte)0x02, (byte)0x70, (byte)0x27, (byte)0x02, (byte)0x6C, (byte)0x2C, (byte)0xC2, (byte)0x10, (byte)0x26, (byte)0xC0, (byte)0x00       };
        byte data1[] = { (byte)0x02, (byte)0x4A, (byte)0x3A, (byte)0x40, (byte)0x04, (byte)0x00, (byte)0x0F, (byte)0x1C, (byte)0x55, (byte)0x04, (byte)0xD0, (byte)0x49, (byte)0x04, (byte)0xD0, (byte)0x83, (byte)0x08, (byte)0x00 };
        byte data2[] = { (byte)0x02, (byte)0x4A, (byte)0x3A, (byte)0x40, (byte)0x04, (byte)0x00, (byte)0x15, (byte)0x1C, (byte)0x82, (byte)0x6D, (byte)0x35, (byte)0x02, (byte)0x70, (byte)0x34, (byte)0xD3, (byte)0x0C, (byte)0x2E, (byte)0xC3, (byte)0x0C, (byte)0x34, (byte)0x80, (byte)0x00 };
        byte data3[] = { (byte)0x02, (byte)0x4A, (byte)0x3A, (byte)0x40, (byte)0x04, (byte)0x00, (byte)0x09, (byte)0x1C, (byte)0x82, (byte)0x70, (byte)0x23, (byte)0x00, (byte)0x00 };
        byte data4[] = { (byte)0x02, (byte)0x4A, (byte)0x3A, (byte)0x40, (byte)0x04, (byte)0x00, (byte)0x07, (byte)0x1C, (byte)0x82, (byte)0x68, (byte)0x00 };        
        
        // Any Exception raised while building or configuring the sounds is swallowed. Slots not
        // yet assigned stay null, and playSound() and stopSounds() skip them.
        try
        {
            // Index use in this class: 0 on mission start, 1 on game over, 2 on mission complete,
            // 3 on every shot and 4 on each menu slide. Each array is tone data in
            // Sound.FORMAT_TONE.
            this.sounds = new Sound[5];
        
            this.sounds[0] = new Sound(data0, Sound.FORMAT_TONE);
            this.sounds[1] = new Sound(data1, Sound.FORMAT_TONE);
            this.sounds[2] = new Sound(data2, Sound.FORMAT_TONE);
            this.sounds[3] = new Sound(data3, Sound.FORMAT_TONE);
            this.sounds[4] = new Sound(data4, Sound.FORMAT_TONE);
            
            for (int i = 0; i < 5; i++)
            {
                this.sounds[i].setGain(250);
            }
        }
        catch (Exception e)
        {
            // no sound is available
        }
                
        // Always returns true, so a device without sound never makes init() fail.
        return true;
    }
    
    /**
     * Closes and releases the options store
     */    
    private void closeStore()
    {
        // Errors on closing are ignored. The field is nulled either way.
        if (optionsStore != null)
        {
            try {
                optionsStore.closeRecordStore();
            } catch (RecordStoreException rse) {
            }
        }
        // With the field null, later saveOptions() calls return at once.
        optionsStore = null;
    }

    /**
     * Saves the game options to the persistent storage
     */    
    private void saveOptions()
    {
        // we aviod to save the game:
        // if the persistent storage is not available now
        if (optionsStore == null)
        {
            // A failed or missing store makes every option change last only for the session.
            return;
        }

        // An IOException from the streams is rethrown as RecordStoreException, so the outer catch
        // handles every failure. A failed save is ignored.
        try {
            try {
                // prepare a stream to write into the byte array
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(os);
                // Write Data
                dos.writeInt(language);
                dos.writeBoolean(soundOn);
                dos.writeInt(bestMission);
                // convert the stream to a byte array
                byte[] rec = os.toByteArray();
                // Write an array of bytes to a record in the persistent storage
                optionsStore.setRecord(1, rec, 0, rec.length);
                dos.close();
            } catch (IOException ioe) {
                throw new RecordStoreException();
            }
        } catch(RecordStoreException rse) {
        }
    }

    /**
     * Loads the game options from the persistent storage
     */
    private boolean loadOptions()
    {
        // open or create the record
        try {
            // The true argument creates the store named opts when it does not exist yet.
            optionsStore = RecordStore.openRecordStore("opts", true);
        } catch (RecordStoreException rse) {
            optionsStore = null;
            // we leaves the default values
            return false;
        }

        try {
            // calculate the number of the saved records 
            // (actually there is always and only 1)
            int numRecords = optionsStore.getNumRecords();
            // if there are not any saved options
            if (numRecords == 0)
            {
                // we create a new byte array containing the options
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // Seeds an empty store with the current values, which init() has just set to their
                // defaults. This gives later saves a record 1 to overwrite.
                DataOutputStream dos = new DataOutputStream(os);
                try
                {
                    // write language
                    dos.writeInt(language);
                    // write sound status
                    dos.writeBoolean(soundOn);
                    // write best mission
                    dos.writeInt(bestMission);
                    // format the options as byte array
                    byte[] bdt = os.toByteArray();
                    // no needed anymore
                    dos.close();
                    // write the byte array in the persistent storage as first record
                    optionsStore.addRecord(bdt, 0, bdt.length);
                } catch (IOException ioe) {
                    // Turned into RecordStoreException so the outer catch closes the store and
                    // reports failure.
                    throw new RecordStoreException();
                }
            }
            else
            {
                // Reads back in the order saveOptions() writes.
                try {
                    byte[] recData = null;
                    // read the first record (the only one that exists)
                    recData = optionsStore.getRecord(1);
                    // if the byte array has been correctly loaded
                    if (recData != null) {
                        // open a stream to read its content
                        ByteArrayInputStream bais = new ByteArrayInputStream(recData);
                        // A record that is too short raises EOFException, an IOException, part way
                        // through. The fields read before it keep their new values, and the rest
                        // keep their defaults.
                        DataInputStream dis = new DataInputStream(bais);
                        // restore language
                        language = dis.readInt();
                        // restore sound status
                        soundOn = dis.readBoolean();
                        
                        bestMission = dis.readInt();
                        // no needed anymore
                        dis.close();
                    }
                } catch(IOException ioe) {
                    // Any read failure ends in closeStore() below, so saves are skipped for the
                    // rest of the session.
                    throw new RecordStoreException();
                }
            }    
        } catch(RecordStoreException rse) {
            // close and release the persistent storage
            closeStore();
            // we leaves the default values
            return false;
        }
        
        // returns true to indicate the operation has been performed with successs
        return true;
    }

    // called at the very beginning
    public boolean init()
    {        
        // Defaults are set before loadOptions(), so a first run stores them and an existing record
        // overrides them.
        this.exitRequested = false;
        this.language = 1; // 0=italian, 1=english, 2=spanish, 3=german
        this.soundOn = true;
        this.bestMission = 0;
        this.missionIndex = 0;
        this.state = 0;
        this.cursor = 0;
        this.stateTimer = 0;
        // Both weapon types start at 0, and each magazine starts full.
        this.weaponSlots[3] = 0;
        this.weaponSlots[0] = 0;
        
        this.weaponSlots[2] = this.primaryMagazine;
        this.weaponSlots[1] = this.primaryMagazine;

        this.weaponSlots[5] = this.secondaryMagazine;
        this.weaponSlots[4] = this.secondaryMagazine;

        // Two slots: index 0 for the row above the band and index 1 for the row below it.
        this.borderImages = new Image[2];
        
        // The result is ignored. Without a store the defaults stay and saveOptions() becomes a
        // no-op.
        this.loadOptions();
        
      // The || chain stops at the first load that fails and init() returns false, leaving the
      // later assets unloaded. The == null tests on new BitmapFont() are always false, since new
      // never yields null; they only let the assignment sit inside the chain.
      if (this.loadImages(true) == false || 
          Enemy.loadAssets(this.world, this) == false ||
          this.loadSounds() == false ||
          (this.borderImages[0] = Utils.loadImage("/brd0.png")) == null ||
          (this.borderImages[1] = Utils.loadImage("/brd1.png")) == null ||
          (this.largeFont = new BitmapFont()) == null ||
          this.largeFont.loadWithWidths("/ftbig2.png", this.largeFontChars, this.largeFontWidths) == false ||
          (this.smallFont = new BitmapFont()) == null ||
          this.smallFont.loadWithWidths("/ftsmall.png", this.extendedCharset, this.smallFontWidths) == false)
        {
            return false;
        }
                
        return true;
    }
    
    // called at the very end
    public void cleanup()
    {
        // Releases both image sets, the sounds, fonts and border tiles, then asks for a
        // collection.
        this.unloadImages(false);
        this.unloadImages(true);
        this.sounds = null;
        this.smallFont = null;
        this.largeFont = null;
        this.borderImages = null;
        
        System.gc();
    }
    
    // load game images
    public boolean loadImages(boolean ui)
    {
        // true loads the menu set into uiImages. false loads the set for the mission at
        // missionIndex into gameImages, plus the counter font.
        if (ui == true)
        {
            this.uiImages = new Image[9];

            // Slots 2 and 3 are never loaded and stay null. The method returns false at the first
            // image that fails, and the images loaded before it stay assigned.
            if (this.uiImages == null ||
                (this.uiImages[0] = Utils.loadImage("/swat.png")) == null ||
                (this.uiImages[1] = Utils.loadImage("/weap.png")) == null ||
                (this.uiImages[4] = Utils.loadImage("/shadow.png")) == null ||
                (this.uiImages[5] = Utils.loadImage("/target.png")) == null ||
                (this.uiImages[6] = Utils.loadImage("/txtfx.png")) == null ||
                (this.uiImages[7] = Utils.loadImage("/iwlogo.png")) == null ||
                (this.uiImages[8] = Utils.loadImage("/logoB.png")) == null
                )
            {
                return false;
            }
        }
        else
        {
            // change target if mission is a sniper one
            // (column 6 of the level table holds the level type, 3 is a sniper mission)
            byte missionType = this.world.levelTable[this.missionIndex][6];
            // Needs missionIndex to be set first, because the level type is read from
            // world.levelTable for that index.
            this.sniperMode = (missionType == 3);
            
            this.gameImages = new Image[9];
            
            // Slot use: [0] is the sight (target2.png in sniper missions), [1] the in-game border
            // tile, [2] the tile behind the results, [3] the weapon icon strip, [5] an ammo pip,
            // [6] the damage flash, [7] the fill of the sniper lens and [8] the loading-screen
            // image.
            if (this.gameImages == null ||
            (this.gameImages[0] = Utils.loadImage(this.sniperMode == true ? "/target2.png" : "/target.png")) == null ||
            (this.gameImages[1] = Utils.loadImage("/brd2.png")) == null ||
            (this.gameImages[2] = Utils.loadImage("/shadow.png")) == null ||
            (this.gameImages[3] = Utils.loadImage("/weapsm.png")) == null ||
            (this.gameImages[4] = Utils.loadImage("/weapsm.png")) == null ||
            (this.gameImages[5] = Utils.loadImage("/ammo.png")) == null ||
            (this.gameImages[6] = Utils.loadImage("/red.png")) == null ||
            (this.gameImages[7] = Utils.loadImage("/green.png")) == null ||
            (this.gameImages[8] = Utils.loadImage("/nuke.png")) == null ||
            (this.countFont = new BitmapFont()) == null ||
            this.countFont.loadUniform("/ftcount.png", this.countDigits, this.countSpacing) == false)
            {
                return false;
            }
            
        }
        
        return true;
    }
    
    // unload game images
    public void unloadImages(boolean ui)
    {
        // Only drops references and requests a collection. The counter font is released with the
        // game set because it is loaded with it.
        if (ui == true)
        {
            this.uiImages = null;
        }
        else
        {
            this.gameImages = null;
            this.countFont = null;
        }
        
        System.gc();
    }
    
    // starts a new mission
    public boolean startMission(int missionIndex)
    {
        // resetMission() zeroes missionIndex, so the assignment below must come after it.
        // loadImages(false) must in turn come after that assignment, because it reads the level
        // type for missionIndex.
        this.resetMission();
                
        // set view finder position
        this.world.setFocus(this.getWidth() / 2, this.getHeight() / 2);
        
        // Later missions get more energy: index 0 gives 180 and index 11 gives 290.
        this.maxEnergy = 180 + missionIndex * 10;
        this.energy = this.maxEnergy;
        this.shotCount = 0;
        this.missionIndex = missionIndex;
        // Both magazines are refilled to capacity, so rounds left over from an earlier mission
        // never carry into a new one.
        this.weaponSlots[2] = this.primaryMagazine;
        this.weaponSlots[1] = this.primaryMagazine;      
        
        this.weaponSlots[5] = this.secondaryMagazine;
        this.weaponSlots[4] = this.secondaryMagazine;        
        
        // load current mission images
        if (this.loadImages(false) == false ||           
            this.world.loadLevel(missionIndex, this.getWidth(), this.getHeight()) == false)
        {
            return false;
        }
        
        return true;
    }
    
    // reset all mission elements
    public void resetMission()
    {
        // Also zeroes missionIndex. Callers that still need the index must read it before this
        // call or set it afterwards.
        this.unloadImages(false);
        this.world.unload();
        this.missionIndex = 0;
        
        System.gc();
    }
    
	/**
	 * Opening (true) restarts the band at size 0 in phase 1. Closing (false) keeps the size in
	 * menuState[1], so phase 4 shrinks from wherever the band currently is. The step timer and
	 * blink state are zeroed either way.
	 */
	private void setMenuState(boolean visible)
    {
        if (visible == true)
			this.menuState[1] = 0;
        this.menuState[4] = this.menuState[3] = this.menuState[2] = 0;
        this.menuState[0] = (visible == true ? 1 : 4);
    }
    
    /**
     * A move to the right (true) sets phase 1, in which the strip travels left, and a move to the
     * left sets phase 2. The strip starts centred: on a 128-pixel screen a 100-pixel strip starts
     * at x 14.
     */
    private void startSlide(boolean right)
    {
        this.slideState[0] = (right == true ? 1 : 2);
        this.slideState[2] = 0;
        // The strip starts centred horizontally. The slide ends once it is past the screen edge.
        this.slideState[1] = (this.getWidth() - this.uiImages[6].getWidth()) >> 1;
        // Plays the slide effect on every cursor move.
        this.playSound(4);
    }
    
    // menu keys control
    private void updateMenu(long timerDelta)
    {
        // update slide state
        switch (this.slideState[0])
        {
        default:
            // slide state 0: no slide active
            break;
            
        // Every 20 ms of accumulated time moves the strip 14 pixels. The timer is reset to 0
        // rather than reduced by 20, so at the 45 ms frame pace exactly one step happens per
        // update. The edge test runs before the step, so the slide ends one update after the strip
        // passes the right edge.
        case 2:
            // slide state 2: the text moves to the right
            
            // if the ui image is out of screen
            if (this.slideState[1] >= this.getWidth())
            {
                this.slideState[0] = 0;
            }
            
            // timerDelta is a long added to an int array slot; the compound assignment narrows it
            // silently.
            this.slideState[2] += timerDelta;
            
            if (this.slideState[2] >= 20)
            {
                this.slideState[2] = 0;
                this.slideState[1] += 14;
            }
            
            break;
            
        // Mirror image of phase 2: the slide ends once the strip's x is at or below minus its
        // width, meaning it has fully left on the left side.
        case 1:
            // slide state 1: the text moves to the left
            
            // if the ui image is out of screen
            if (this.slideState[1] <= -this.uiImages[6].getWidth())
            {
                this.slideState[0] = 0;
            }
            
            this.slideState[2] += timerDelta;
            
            if (this.slideState[2] >= 20)
            {
                this.slideState[2] = 0;
                this.slideState[1] -= 14;
            }
            break;
        }

        // Drives the band through its phases. Opening goes 1 (sideways) then 3 (vertical) then 5
        // (open). Closing goes 4 (vertical) and then either 3 on a new screen or 2 (sideways) then
        // 0. Whenever a phase completes, the switch below carries out the screen change that was
        // chosen before the band began to close.
        switch (this.menuState[0]) 
        {
        case 0:
        case 5:
            // hidden or fully open: nothing to animate
            break;
            
        default:
            // if the menu is animating
            {
                // Phases 1 and 3 grow the band; phases 2 and 4 shrink it to 0.
                boolean expand = (this.menuState[0] == 1 || this.menuState[0] == 3);
                int targetHeight;

                // select the finar menu height
                if (this.menuState[0] == 1)
                {
                    // Phase 1 widens the clip window up to the full screen width, while phase 3
                    // grows the band to the height the current screen needs.
                    targetHeight = this.getWidth();
                }
                else
                {
                    // Band height per screen: the heights of the menu images for states 2 and 3,
                    // 98 for the mission results, 40 for the quit prompt or game over, and 80 for
                    // the others listed. Unlisted states get 0. Only the growing phases use this
                    // value.
                    switch (this.state)
                    {
                    default: targetHeight = 0; break;
                    case 2: targetHeight = this.uiImages[0].getHeight(); break;
                    case 3: targetHeight = this.uiImages[1].getHeight(); break;
                    case 4: targetHeight = 80; break;
                    case 5: targetHeight = (this.missionResult == 2 ? 98 : 40); break;
                    case 6: targetHeight = 80; break;
                    case 7: targetHeight = 80; break;
                    case 8: targetHeight = 80; break;
                    }
                }

                // if the menu has been completely updated
                if ((expand == true && this.menuState[1] >= targetHeight) || (expand == false && this.menuState[1] <= 0))
                {
                    // select proper action to be executed on complete
                    switch (this.menuState[0])
                    {
                        // Sideways opening is done, so the band now opens vertically, restarting
                        // at size 0 further down.
                        case 1:
                            this.menuState[0] = 3;
                            break;
                            
                        // Fully closed sideways: the action chosen before closing is carried out
                        // here. The band is then hidden unless that action has reopened it.
                        case 2:
                        {
                            switch (this.state)
                            {
                            // update() returns true on its next call, which ends the game loop for
                            // the caller.
                            case 2:
                                // exit selected: stop updating the game
                                this.exitRequested = true;
                                break;
                                
                            // Loading screen closed. With missions left, the level loads and play
                            // starts with the band hidden. After the last mission, when
                            // missionIndex has reached 12, the game returns to the main menu
                            // instead.
                            case 6:
                                
                                if (this.missionIndex < this.missionCount)
                                {
                                    // load mission level here
                                    this.unloadImages(true);
                                    // The menu images are released before the level loads.
                                    // startMission() reloads the game images for this mission.
                                    this.startMission(this.missionIndex);
                                    this.state = 5;
                                }
                                else
                                {
                                    // reset mission data
                                    this.resetMission();
                                    
                                    // unload game images, reload menu images
                                    this.unloadImages(false);
                                    this.loadImages(true);

                                    this.state = 2;
                                    this.cursor = 0;

                                    this.setMenuState(true);
                                }
                                
                                break;
                                
                            // Quitting with cursor 0 (yes) or a game over returns to the main
                            // menu. A declined quit (cursor 1) changes nothing here, so the band
                            // hides and play resumes.
                            case 5:
                                if ((this.missionResult == 0 && this.cursor == 0) || this.missionResult == 1)
                                {
                                    // reset mission data
                                    this.resetMission();
                                    
                                    // unload game images, reload menu images
                                    this.unloadImages(false);
                                    this.loadImages(true);

                                    this.state = 2;
                                    this.cursor = 0;

                                    this.setMenuState(true);
                                }
                                break;
                            }
                            
                            // Only a phase still at 2 is hidden. Branches that called
                            // setMenuState(true) have already left phase 1.
                            if (this.menuState[0] == 2)
                            {
                                this.menuState[0] = 0;
                            }
                            
                            break;
                        }
                        
                        // Vertical opening is done: this plays the jingle for the screen and marks
                        // the band fully open (5), which is when update() starts taking keys for
                        // it.
                        case 3:
                            
                            if (this.state == 6)
                            {
                                // mission start
                                this.playSound(0);
                            }
                            else if (this.state == 5 && this.missionResult == 2)
                            {
                                // level complete
                                this.playSound(2);
                            }
                            else if (this.state == 5 && this.missionResult == 1)
                            {
                                // level failed
                                this.playSound(1);
                            }
                            else if (this.state == 2)
                            {
                                // The starting-mission choice restarts at 0 each time the main
                                // menu finishes opening, including on return from credits or help.
                                this.missionIndex = 0;
                            }
                            this.menuState[0] = 5;
                            break;
                            
                        // Vertical closing is done, and the state and cursor decide what follows.
                        // A switch of screen sets phase 3, so the band reopens vertically at the
                        // new screen's height. Anything else falls to phase 2, which closes the
                        // band sideways and then runs the phase-2 actions above.
                        case 4:
                            
                            if ((this.state == 2) && (this.cursor == 0))
                            {
                                // switch to mission manager
                                this.state = 3;
                                this.cursor = 0;
                                this.menuState[0] = 3;
                            }
                            else if ((this.state == 2) && (this.cursor == 5))
                            {
                                // switch to credits
                                this.state = 4;
                                this.cursor = 3;
                                this.menuState[0] = 3;
                            }
                            else if ((this.state == 2) && (this.cursor == 4))
                            {
                                // switch to help screen
                                this.state = 8;
                                this.cursor = 3;
                                this.menuState[0] = 3;
                            }
                            else if (this.state == 4)
                            {
                                // switch to main menu
                                this.state = 2;
                                // The cursor is put back on the entry that opened the screen, so
                                // the main menu shows that entry again.
                                this.cursor = 5;
                                this.menuState[0] = 3;
                            }
                            else if (this.state == 8)
                            {
                                // switch to main menu
                                this.state = 2;
                                this.cursor = 4;
                                this.menuState[0] = 3;
                            }
                            else if (this.state == 3 && this.cursor == 3)
                            {
                                // switch to main menu
                                this.state = 2;
                                this.cursor = 0;
                                this.menuState[0] = 3;
                            }
                            else if (this.state == 3 && this.cursor == 0)
                            {
                                // switch to loading screen before mission start; a running
                                // slide ends with the menu images it draws
                                this.slideState[0] = 0;
                                // The game images are loaded here, before startMission(), because
                                // the loading screen draws gameImages[8] after the menu images are
                                // released.
                                this.unloadImages(true);
                                this.loadImages(false);
                                this.state = 6;
                                this.menuState[0] = 3;
                            }
                            else if (this.state == 5 && this.missionResult == 2)
                            {
                                // Advances to the next mission. bestMission only grows and never
                                // reaches missionCount, so the final index 12 is never saved.
                                // Example: finishing index 4 with bestMission 4 gives index 5,
                                // bestMission 5 and a save.
                                this.missionIndex++;
                                
                                if (this.missionIndex > this.bestMission && this.missionIndex < this.missionCount)
                                {
                                    this.bestMission = this.missionIndex;
                                    
                                    // update options
                                    this.saveOptions();
                                }
                                
                                this.state = 6;
                                this.cursor = 0;
                                this.menuState[0] = 3;
                            }
                            else
                            {
                                // Covers the main-menu exit, a declined or confirmed quit, game
                                // over and leaving the loading screen; each one is finished in the
                                // phase-2 handler.
                                this.menuState[0] = 2;
                            }
                            break;
                  }
                
                // reset animation timer
                this.menuState[2] = 0;
                
                // a closing animation starts from full size
                if (this.menuState[0] == 2)
                {
                    // Phase 2 starts at the full width, because it narrows the clip window
                    // sideways. Every other phase except 5 restarts at 0, while phase 5 keeps its
                    // final height so the open band stays at its size.
                    this.menuState[1] = this.getWidth();
                }
                else if (this.menuState[0] != 5)
                {
                    // other animations start from zero
                    this.menuState[1] = 0;
                }
            }
            else
            {
                // update animation
                this.menuState[2] += timerDelta;
                
                // if the animation timer is ok for a new step
                if (this.menuState[2] >= 20)
                {
                    // Each 20 ms step moves the size by 12 pixels, clamped to the target or to 0.
                    // Example with a target of 80: 0, 12, ... 72, then 84 is clamped to 80, and
                    // the next update sees 80 ≥ 80 and runs the completion above.
                    this.menuState[2] = 0;
                    
                    // update sliding
                    if (expand == true)
                    {
                        this.menuState[1] = 
                            (this.menuState[1] + 12 > targetHeight ? targetHeight : this.menuState[1] + 12);
                    }
                    else
                    {
                        this.menuState[1] = 
                            (this.menuState[1] - 12 < 0 ? 0 : this.menuState[1] - 12);
                    }
                }
            }
        }
        }
    }
    
    // update
    public boolean update(long timerDelta)
    {
        // the player chose to exit
        if (this.exitRequested == true)
        {
            // Reports the end to the caller without updating anything further.
            return true;
        }
        
        // check if the menu is visible
        updateMenu(timerDelta);

        // update by state
        switch (this.state)
        {
        // Each logo shows for 2500 ms of accumulated frame time. The timer is zeroed between the
        // two logos.
        case 0:
            // logo state

            this.stateTimer += timerDelta;

            if ((this.stateTimer >= 2500))
            {
                this.stateTimer = 0;
                this.state = 1;
            }
            
            break;

        case 1:
            // second logo state

            this.stateTimer += timerDelta;

            if ((this.stateTimer >= 2500))
            {
                // Opens the main menu band from phase 1.
                this.state = 2;
                this.setMenuState(true);
            }
            
            break;            
            
        // Keys count only while the band is fully open and no slide runs, so a slide must finish
        // before the next move is accepted.
        case 2:
            // main menu
            
            // if the menu is open
            if (this.menuState[0] == 5)
            {
                if (this.slideState[0] == 0)
                { 
                    switch (this.keyCode)
                    {
                        // LEFT and RIGHT wrap the cursor over 0 to 6. RIGHT starts a phase-1
                        // slide, in which the strip leaves to the left, and LEFT starts a phase-2
                        // slide.
                        case Canvas.LEFT:
                            this.startSlide(false);
                            if (this.cursor > 0)
                            {
                                this.cursor--;
                            }
                            else
                            {
                                this.cursor = 6;

                            }
                            break;

                        case Canvas.RIGHT:
                            this.startSlide(true);
                            if (this.cursor < 6)
                            {
                                this.cursor++;
                            }
                            else
                            {
                                this.cursor = 0;
                            }
                            break;

                        case Canvas.FIRE:
                        // onKeyRelease() already maps softKeyLeft to Canvas.FIRE before it reaches
                        // here.
                        case softKeyLeft:
                            // option selected

                            switch (this.cursor)
                            {
                                // Play, help, credits and exit only start closing the band (phase
                                // 4). updateMenu() performs the switch once the band has closed,
                                // reading the cursor that is still set.
                                case optionPlay:

                                    // enter the mission menu
                                    // close the current menu
                                    this.setMenuState(false);

                                    break;

                                // Cycles 0, 1, 2, 3, 0 over the text columns and saves at once.
                                case optionLang:

                                    // change language
                                    if (++this.language >= 4)
                                    {
                                        this.language = 0;
                                    }

                                    // update options
                                    this.saveOptions();
                                    break;

                                // The new setting is saved at once. playSound() and stopSounds()
                                // read it on every call.
                                case optionSound:
                                {
                                    // toggle sound
                                    if (this.soundOn)
                                    {
                                        this.soundOn = false;
                                    }
                                    else
                                    {
                                        this.soundOn = true;
                                    }
                                    
                                    // update options
                                    this.saveOptions();
                                    
                                    break;
                                }
                                    
                                // Example: with bestMission 2 the choice goes 0, 1, 2, 0. The
                                // missionCount test keeps it at 11 or below.
                                case optionLevel:
                                    // select the starting mission
                                    if (++this.missionIndex > this.bestMission ||
                                        this.missionIndex >= this.missionCount)
                                            this.missionIndex = 0;
                                    break;

                                case optionHelp:
                                    // enter the help screen

                                    // close the current menu
                                    this.setMenuState(false);
                                    break;
                                    
                                case 5:
                                    // enter the credits screen
                                    this.setMenuState(false);
                                    break;
                                    
                                case 6:
                                    // exit
                                    this.setMenuState(false);
                                    break;
                                    
                            }
                            break;
                    }
                }
            }
            
            break;
       
        // Unlike the main menu, keys are accepted here even while a slide runs. The cursor wraps
        // over 0 to 3, matching the labels texts[4] to texts[7] drawn for it.
        case 3:
            // mission menu
            
            // if the menu is open
            if (this.menuState[0] == 5)
            {
                switch (this.keyCode)
                {
                    case Canvas.LEFT:
                        this.startSlide(false);
                        if (this.cursor > 0)
                        {
                            this.cursor--;
                        }
                        else
                        {
                            this.cursor = 3;
                            
                        }
                        break;

                    case Canvas.RIGHT:
                        this.startSlide(true);
                        if (this.cursor < 3)
                        {
                            this.cursor++;
                        }
                        else
                        {
                            this.cursor = 0;
                        }
                        break;
                        
                    case Canvas.FIRE:
                    case softKeyLeft:
                        // option selected
                
                        switch (this.cursor)
                        {
                            // Starting a mission only closes the band. The phase-4 handler then
                            // loads the game images and shows the loading screen.
                            case 0:
                                this.setMenuState(false);
                                break;
                                
                            case 1:
                                // The primary weapon type cycles over 0 to 2 and the secondary
                                // type over 0 and 1. These values index weaponIconRects and the
                                // selection markers.
                                if (++this.weaponSlots[0] == 3)
                                {
                                    this.weaponSlots[0] = 0;
                                }
                                break;
                                
                            case 2:
                                if (++this.weaponSlots[3] == 2)
                                {
                                    this.weaponSlots[3] = 0;
                                }
                                break;
                                
                            // Back: the phase-4 handler returns to the main menu with cursor 0.
                            case 3:
                                this.setMenuState(false);
                                break;
                        }
                }
            }
            
            break;
         
        // FIRE closes the band, and the phase-4 handler returns to the main menu on the credits
        // entry.
        case 4:
            // credits screen
            if (this.menuState[0] == 5 &&
                this.keyCode == Canvas.FIRE)
            {
                this.cursor = 5;
                this.setMenuState(false);
            }
            break;
            
        // updateFocus() runs every frame, even while a band is shown. Keys, firing and
        // world.update() run only while the band is hidden (phase 0), so an open band pauses play.
        case 5:
            // main game
            
            this.world.updateFocus();
            
            if (this.menuState[0] == 0)
            {
                // game running
                switch (this.keyCode)
                {
                // Direction keys reach this point through onKeyPress(). They map to adjustCamera()
                // codes as UP 2, LEFT 0, RIGHT 1 and DOWN 3, and since the key is cleared after
                // each update, every press moves once.
                case Canvas.UP:

                    // up

                    this.world.adjustCamera(2);
                    break;
                    
                case Canvas.LEFT:

                    // left

                    this.world.adjustCamera(0);
                    break;
                    
                case Canvas.RIGHT:

                    // right

                    this.world.adjustCamera(1);
                    break;
                    
                case Canvas.DOWN:

                    // down

                    this.world.adjustCamera(3);
                    break;
                    
                // A shot needs a round left in [2]. With an empty magazine the key does nothing
                // until a primary refill bonus.
                case Canvas.FIRE:
                case softKeyLeft:

                    // fire

                    if (this.weaponSlots[2] > 0)
                    {
                        this.weaponSlots[2]--;
                        this.fireWeapon(this.world.focusX, this.world.focusY, true);
                    }
                    
                    break;
                    
                // The secondary weapon draws on [5] in the same way and is refilled by bonus 2.
                case softKeyRight:

                    // fire secondary weapon

                    if (this.weaponSlots[5] > 0)
                    {
                        this.weaponSlots[5]--;
                        this.fireWeapon(this.world.focusX, this.world.focusY, false);
                    }
                    
                    break;
                    
                // The star key opens the quit confirmation (missionResult 0).
                case starKey:

                    // show the quit confirmation
                    this.missionResult = 0;
                    this.cursor = 0;
                    this.setMenuState(true);
                    break;
                }

                // if the mission has been completed
                if (this.world.update(timerDelta) == true)
                {
                    // A true result from world.update() marks the mission complete and opens the
                    // band, which grows to 98 pixels for the results.
                    this.missionResult = 2;
                    this.setMenuState(true);
                }
            }
            else if (this.menuState[0] == 5)
            {
                // menu visisble
                if (this.keyCode == Canvas.FIRE)
                {
                    // selection
                    this.setMenuState(false);
                }
                else if (this.missionResult == 0) // quit confirmation (menu options are showed)
                {
                    // While the band is open, FIRE closes it for any result, and the phase-2
                    // handler then chooses between returning to the menu and resuming play. Until
                    // then, LEFT or RIGHT only flips the yes/no cursor of the quit prompt.
                    if (this.keyCode == Canvas.RIGHT || 
                            this.keyCode == Canvas.LEFT) 
                    {
                        this.cursor = (this.cursor == 0 ? 1 : 0);
                    }

                    // update animation
                    this.menuState[4] += timerDelta;

                    // The blink phase advances every 500 ms over 0 to 3. render() hides the
                    // selected word on even phases, so it blinks with a one-second period.
                    if (this.menuState[4] >= 500)
                    {
                        this.menuState[4] = 0;
                        this.menuState[3] = ((this.menuState[3] + 1) % 4);
                    }
                }
            }
            
            break;
            
        // Loading screen: FIRE closes the band, and the phase-2 handler loads the mission or,
        // after the last one, returns to the menu.
        case 6:
            
            // if the menu is visisble
            if (this.menuState[0] == 5)
            {
                // if any key has been pressed
                if (this.keyCode == Canvas.FIRE)
                {
                    this.cursor = 0;
                    this.setMenuState(false);
                }
            }
            
            break;
        
        // Help screen: FIRE closes the band and the menu returns on the help entry.
        case 8:
            
            // if the menu is visisble
            if (this.menuState[0] == 5)
            {
                // if any key has been pressed
                if (this.keyCode == Canvas.FIRE)
                {
                    this.cursor = 4;
                    this.setMenuState(false);
                }
            }
            
            break;
        }        
                        
        // Clearing the key makes each stored key act on exactly one update. A key that arrives
        // between updates replaces an earlier one.
        this.keyCode = 0;

        return false;
    }
    
    // called when the player is hit
    public void damage(int amount)
    {
        // The flash is requested in every state, but energy only falls during play. When it
        // reaches 0 or below, the result becomes game over and the band opens at a height of 40.
        this.flashPending = true;
        
        if (this.state == 5)
        {
            this.energy -= amount;
            
            // if the player has no more energy
            if (this.energy <= 0)
            {
                this.missionResult = 1;
                this.setMenuState(true);
            }
        }
    }
    
    /**
     * Plays the shot sound and passes the hit at the world focus to world.hitSprites(). The value
     * passed depends on the weapon type: 30 for primary type 2 and 0 for the other primaries, -1
     * for secondary type 0 and 64 for type 1. It then applies the entries of
     * world.collectedBonuses and counts the shot.
     */
    private void fireWeapon(int x, int y, boolean primary)
    {
        this.playSound(3);

        // apply effects
        int bonusIndex;

        // apply damage
        if (primary == true)
        {
            this.world.hitSprites(this.world.focusX, this.world.focusY, 
                    (this.weaponSlots[0] == 2 ? 30 : 0), false);
        }
        else
        {
            this.world.hitSprites(this.world.focusX, this.world.focusY, 
                    (this.weaponSlots[3] == 0 ? -1 : 64),
                    true);
        }

        // for each collected bonus
        for (int index = 0; index < 40; index++)
        {
            // All 40 entries are checked. Value 0 restores a quarter of maxEnergy, capped at the
            // maximum; 1 refills the primary magazine; 2 refills the secondary; any other value
            // does nothing. Example: with maxEnergy 200 and energy 180, the result is 230, which
            // is capped to 200.
            bonusIndex = this.world.collectedBonuses[index];            
            
            switch (bonusIndex)
            {
            case 0:
                this.energy += (this.maxEnergy / 4);
                if (this.energy > this.maxEnergy)
                {
                    this.energy = this.maxEnergy;
                }
                break;
                
            case 1:
                this.weaponSlots[2] = this.weaponSlots[1];
                break;
                
            case 2:
                this.weaponSlots[5] = this.weaponSlots[4];
                break;
            }
        }
        
        // Both weapons add to this count, which the results screen shows as shots.
        this.shotCount++;
    }
    
    // draws the image centered on screen
    private void drawCentered(Graphics g, Image image)
    {
        // Uses integer halves. Example: a 20-pixel-wide image on a 128-pixel screen lands at x 54.
        g.drawImage(image, (this.getWidth() / 2) - 
                (image.getWidth() >> 1),
                (this.getHeight() / 2) - 
                (image.getHeight() >> 1),
                Graphics.LEFT | Graphics.TOP);
    }
    
    
    /**
     * Draws the band's frame: rows of border tiles above and below it and, once the band has
     * height, the screen's background inside it. It returns at once while the band is hidden.
     */
    public void drawOverlay(Graphics g)
    {
        // if no menu is visible
        if (this.menuState[0] == 0)
        {
            return;
        }
        
        // menu visible
        
        int clipHeight = 0;
        // Tiles are laid across the width in steps of this height. During play the game border
        // tile replaces both menu tiles.
        int blockH = (this.state == 5 ? this.gameImages[1].getHeight() : this.borderImages[0].getHeight());
        
        // select proper height
        switch (this.menuState[0])
        {
            // The vertical phases use menuState[1] as the band height with a full clip. The
            // sideways phases keep the height at 0 and instead narrow the clip to a centred window
            // menuState[1] wide. Example: a 128-pixel screen with size 48 gives a window from x 40
            // to x 88.
            case 3:
            case 4:
            case 5:
                clipHeight = this.menuState[1];
                g.setClip(0, 0, this.getWidth(), this.getHeight());
                break;
                
            case 1:
            case 2:
                g.setClip((this.getWidth() - this.menuState[1]) >> 1, 
                        0, this.menuState[1], this.getHeight());
                break;
        }
        
        // draw the border tiles above and below the menu band
        for (int i = 0; i < this.getWidth(); i += blockH)
        {
            // The upper row hangs 2 pixels above the band top (it is anchored at its bottom), and
            // the lower row starts at the band bottom. With clipHeight 0 both rows meet at the
            // middle of the screen.
            g.drawImage(this.state == 5 ? this.gameImages[1] : this.borderImages[0], 
                    i, ((this.getHeight() - clipHeight) >> 1) - 2, 
                    Graphics.LEFT | Graphics.BOTTOM);
            
            g.drawImage(this.state == 5 ? this.gameImages[1] : this.borderImages[1], 
                    i, ((this.getHeight() + clipHeight) >> 1), 
                    Graphics.LEFT | Graphics.TOP);
        }
        
        // Content is clipped to the band, so it is revealed gradually as the band grows.
        if (clipHeight > 0)
        {
            // clip to the max area
            g.setClip(0, ((this.getHeight() - clipHeight) >> 1), 
                    this.getWidth(), clipHeight);
            
            switch (this.state)
            {
                case 2:
                    
                    // draw ui image
                    drawCentered(g, this.uiImages[0]);
                    break;
                
                // The target marker sits on the chosen weapon in each column. Primary types 0 to 2
                // use y offsets 8, 30 or 51 in the left column (x 35), and secondary types 0 or 1
                // use 21 or 44 in the right column (x 104), all relative to the top-left of the
                // centred menu image.
                case 3:
                {
                    // mission menu

                    int xItemsOff[] = new int[] { 35, 104 };
                    int yItemsOff1[] = new int[] { 8, 30, 51 };
                    int yItemsOff2[] = new int[] { 21, 44 };
                    int selOff;
                    
                    g.setColor(57, 148, 10);
                    g.fillRect(0, ((this.getHeight() - clipHeight) >> 1), this.getWidth(), clipHeight);
                    
                    // draw ui image
                    drawCentered(g, this.uiImages[1]);
                    
                    // draw first weapon selection
                    selOff = (this.weaponSlots[0] == 0 ? yItemsOff1[0] :
                        (this.weaponSlots[0] == 1 ? yItemsOff1[1] : yItemsOff1[2]));
                    g.drawImage(this.uiImages[5], 
                        ((this.getWidth() - this.uiImages[1].getWidth()) >> 1) + xItemsOff[0], 
                        ((this.getHeight() - this.uiImages[1].getHeight()) >> 1) + selOff, 
                        Graphics.HCENTER | Graphics.VCENTER);
                    
                    // draw second weapon selection
                    selOff = (this.weaponSlots[3] == 0 ? yItemsOff2[0] : yItemsOff2[1]);
                    g.drawImage(this.uiImages[5], 
                        ((this.getWidth() - this.uiImages[1].getWidth()) >> 1) + xItemsOff[1], 
                        ((this.getHeight() - this.uiImages[1].getHeight()) >> 1) + selOff, 
                        Graphics.HCENTER | Graphics.VCENTER);

                    break;
                }
                
                case 4:
                    // credits
                    g.setColor(0, 0, 0);
                    g.fillRect(0, ((this.getHeight() - clipHeight) >> 1), this.getWidth(), clipHeight);
                    break;
                    
                // The results background is gameImages[2] tiled over the band.
                case 5:
                    // mission result
                    
                    Utils.tileImage(g, this.gameImages[2], 0, ((this.getHeight() - clipHeight) >> 1), this.getWidth(), clipHeight); 
                    
                    break;
                    
                // The band's background is black, with the loading image centred on the screen.
                case 6:
                    // mission loading screen
                    
                    g.setColor(0, 0, 0);
                    g.fillRect(0, ((this.getHeight() - clipHeight) >> 1), this.getWidth(), clipHeight);
                    drawCentered(g, this.gameImages[8]);
                    break;
            }
        }
    }
    
    /**
     * Draws the in-play overlay over the painted level. It shows the sniper mask or the crosshair
     * lines, then the sight, energy bar, counter, weapon icons with ammo, the damage flash and, in
     * sniper missions, dots for sprites outside the sight.
     */
    public void drawWorld(Graphics g)
    {   
        Image sightImage;
        
        // reset the clip area
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        
        // if mission is a sniper one
        if (this.sniperMode == true)
        {            
            // The lens area the size of the sight image is filled with gameImages[7], and four
            // black rectangles then cover everything to its left, to its right, above it and below
            // it.
            sightImage = this.gameImages[0];
            
            int hWidth = sightImage.getWidth();
            int hHeight = sightImage.getHeight();
            int x1 = this.world.focusX - hWidth / 2;
            int y1 = this.world.focusY - hHeight / 2;
            int x2 = this.world.focusX + hWidth / 2;
            int y2 = this.world.focusY + hHeight / 2;
            
            Utils.tileImage(g, this.gameImages[7], x1, y1, hWidth, hHeight);
            
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, x1, this.getHeight());
            g.fillRect(x2, 0, this.getWidth() - x2, this.getHeight());
            g.fillRect(x1, 0, x2 - x1, y1);
            g.fillRect(x1, y2, x2 - x1, this.getHeight() - y2);
        }
        else
        {            
            // if no slides
            if (this.menuState[0] == 0)
            {
                // draw camera positions
                for (int index = 0; index < 4; index++)
                {
                    // Draws crosshair lines through each of the four positions in world.historyX
                    // and historyY, leaving a 10-pixel gap around each point. Vertical lines stay
                    // within the 64 rows starting at cameraY.
                    int aimX = this.world.historyX[index];
                    int aimY = this.world.historyY[index];

                    g.setColor(0, 250, 0);

                    // draw horizontal lines
                    if (aimX - 10 > 0)
                    {
                        g.drawLine(0, aimY, aimX - 10, aimY);
                    }

                    if (aimX + 10 < this.getWidth())
                    {
                        g.drawLine(aimX + 10, aimY, this.getWidth(), aimY);
                    }

                    // draw vertical lines
                    if (aimY - 10 > this.world.cameraY)
                    {
                        g.drawLine(aimX, this.world.cameraY, aimX, aimY - 10);
                    }

                    if (aimY + 10 < this.world.cameraY + 64)
                    {
                        g.drawLine(aimX, aimY + 10, aimX, this.world.cameraY + 64);
                    }
                }
            }
        }
        
        // draw view finder
        g.drawImage(this.gameImages[0], 
                this.world.focusX - (this.gameImages[0].getWidth() >> 1), 
                this.world.focusY - (this.gameImages[0].getHeight() >> 1),
                Graphics.LEFT | Graphics.TOP);
        
        // draw energy
        g.setColor(0, 0, 0);
        // A black 3-pixel strip carries a 1-pixel red line at y 1. The line's length is computed
        // from energy, maxEnergy and the screen width through the Utils fixed-point calls.
        g.fillRect(0, 0, this.getWidth(), 3);
        
        g.setColor(255, 0, 0);
        g.fillRect(1, 1, Utils.fromFixed(
                Utils.fixedMul(Utils.fixedDivInts(this.energy, this.maxEnergy), Utils.toFixed(this.getWidth()))), 1);
        
        // draw visible counter and weapon stats
        String countString = "0" + this.world.tallies[1];
        
        // xOff tracks the left edge of the next HUD item along the top row.
        int xOff = 4, zeroes = 9;
        
        // format digits
        if (countString.length() < zeroes)
        {
            // Left-pads with zeros to nine characters. Example: tallies[1] of 42 gives "042" and
            // then "000000042". Longer strings are left unchanged.
            for (int index = countString.length(); index < zeroes; index++)
            {
                countString = "0" + countString;
            }
        }
        
        this.countFont.drawAligned(2, 4, this.getWidth(), 10, countString, g, 0);
        
        // Advances by the counter's drawn width, so the icons follow the counter however many
        // digits it has.
        xOff += this.countFont.measureWidth(countString);
        
        // weapon icon rects (x, width pairs)
        final int[][] weaponIconRects = {
            { 0,16,  16,31, 47,32, 80,14, 95,30 }, 
            { 0,12, 12,18, 30,17, 47,13, 60,18 },
            };
        
        // Row 0 holds (x, width) pairs in the weapon icon strip: pairs 0 to 2 for the primary
        // types and pairs 3 and 4 for the secondary types. Example: primary type 1 reads x 16 and
        // width 31, and secondary type 0 reads pair 3, giving x 80 and width 14.
        int primaryIconX = weaponIconRects[0][this.weaponSlots[0] * 2];
        int primaryIconWidth = weaponIconRects[0][this.weaponSlots[0] * 2 + 1];
        
        int secondaryIconX = weaponIconRects[0][(this.weaponSlots[3] + 3) * 2];
        int secondaryIconWidth = weaponIconRects[0][(this.weaponSlots[3] + 3) * 2 + 1];
        
        xOff += 2;
        
        Utils.drawImageClipped(g, xOff, 1, this.gameImages[3],
                primaryIconX, 0, primaryIconX + primaryIconWidth, 11);
        
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.setColor(255, 0, 0);
        
        xOff += primaryIconWidth + 2;
        
        // master ammo
        for (int index = 0; index < this.weaponSlots[1]; index++)
        {            
            // One pip per magazine slot. Slots below the rounds left show the ammo image and the
            // rest show a red block of the same size, so spent rounds appear red. Each pip takes
            // its width plus 1 pixel.
            if (index < this.weaponSlots[2])
            {
                g.drawImage(this.gameImages[5], xOff, 4, 
                        Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                g.fillRect(xOff, 4, this.gameImages[5].getWidth(), this.gameImages[5].getHeight());
            }
            
            xOff += this.gameImages[5].getWidth() + 1;
        }
        
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        
        xOff += 4;
        
        Utils.drawImageClipped(g, xOff, 1, this.gameImages[3],
                secondaryIconX, 0, secondaryIconX + secondaryIconWidth, 11);
        
        xOff += secondaryIconWidth + 4;
        
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        
        // The secondary rounds left are shown with a leading zero, so 6 is drawn as "06".
        this.countFont.drawAligned(xOff, 4, 20, 10, "0" + this.weaponSlots[5], g, 0);
       
        // overlay effect
        if (this.flashPending == true)
        {
            // The flash covers the whole screen for this one frame and is then cleared.
            Utils.tileImage(g, this.gameImages[6], 0, 0, this.getWidth(), this.getHeight());
            this.flashPending = false;
        }
        
        // Sprites whose centre lies outside an 80 by 80 box around the focus get a 2 by 2 dot at
        // that centre in screen coordinates: world x minus scrollPos, and y plus cameraY. The dot
        // is yellow when stateGroup() is 8 and red otherwise, and sprites in state -1 are skipped.
        if (this.sniperMode)
        {
            int x1 = this.world.focusX - 40;
            int y1 = this.world.focusY - 40;
            int x2 = this.world.focusX + 40;
            int y2 = this.world.focusY + 40;

            // for each object outside the view finder:
            //   no bonus: draw red
            //   bonus: draw yellow

            g.setClip(0, 0, this.getWidth(), this.getHeight());

            for (int index = 0; index < this.world.spriteCount; index++)
            {
                if (this.world.sprites[index].state == -1)
                    continue;
                
                // check if the object is inside the view finder
                int xPos = this.world.sprites[index].x - this.world.scrollPos + (this.world.sprites[index].width >> 1);
                int yPos = this.world.sprites[index].y + this.world.cameraY + (this.world.sprites[index].height >> 1);
                
                if (xPos >= x1 && xPos <= x2 && yPos >= y1 && yPos <= y2)
                    continue;

                if (this.world.sprites[index].stateGroup() == 8)
                {
                    g.setColor(255, 255, 0);
                }
                else
                {
                    g.setColor(255, 0, 0);
                }

                g.fillRect(xPos - 1, yPos - 1, 2, 2);
            }
        }
    }
            
    /**
     * Draws text centred across the screen in the large font (0) or the small font (1) and returns
     * the y just below it, so callers can stack lines. Any other sizeType draws nothing and
     * returns y plus the small font's height.
     */
    private int drawText(Graphics g, String text, int y, int sizeType)
    {        
        // reset the clip area
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        
        switch (sizeType)
        {
        case 0:
            // draw big font
            this.largeFont.drawAligned(0, y, this.getWidth(), this.largeFont.getGlyphHeight(), 
                    text, g, Graphics.HCENTER);
            break;
            
        case 1:
            // draw small font
            this.smallFont.drawAligned(0, y, this.getWidth(), this.smallFont.getGlyphHeight(), 
                    text, g, Graphics.HCENTER);
            break;
        }
        
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        
        return y + (sizeType == 0 ? this.largeFont.getGlyphHeight() : this.smallFont.getGlyphHeight());
    }
    
    // draw things
    public void render(Graphics g)
    {
        // Clears the screen per state: white for the logos and black for the menus, credits,
        // loading and help screens. In play it draws the level and its overlay instead.
        // drawOverlay() follows, and then, when the band is fully open, the texts for the state.
        switch (this.state)
        {
            case 0:
            case 1:
            {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());

                break;
            }
            
            case 2:
            case 3:
            case 4:
            case 6:
            case 8:
            {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());

                break;
            }
                
            // Blacks out the area above cameraY and the area from cameraY down before
            // world.paint() draws the level over it.
            case 5:
            {
                // reset the clip area
                g.setClip(0, 0, this.getWidth(), this.getHeight());
                
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, this.getWidth(), this.world.cameraY);
                g.fillRect(0, this.world.cameraY, this.getWidth(), this.getHeight() - this.world.cameraY + 64);
                
                // draw level components (current camera frame)
                this.world.paint(g);
                
                // draw effects (target, text and counter)
                this.drawWorld(g);
                
                break;
            }
        }
        
        // draw overlay effects
        this.drawOverlay(g);
                
        // update by state
        if (this.menuState[0] == 5)
        {
            // The band edges come from its current height. Example: an 80-pixel band on a
            // 160-pixel screen gives 40 and 120.
            int menuTopY = (this.getHeight() - this.menuState[1]) >> 1;
            int menuBottomY = (this.getHeight() + this.menuState[1]) >> 1;
            
            String menuText = null;
            
            // reset the clip area
            g.setClip(0, 0, this.getWidth(), this.getHeight());
        
            // update slide state
            if (this.slideState[0] != 0)
            {
                // slide state != 0: slide in progress
                g.drawImage(this.uiImages[6], this.slideState[1], 
                        menuBottomY + this.footerOffset, Graphics.TOP | Graphics.LEFT);
                
                // A second copy is drawn one screen width away on the trailing side, so it fills
                // the gap the first copy leaves behind. While a slide runs, no option text is
                // drawn.
                if (this.slideState[0] == 1)
                {
                    // moving to the left
                    g.drawImage(this.uiImages[6], this.slideState[1] + this.getWidth(), 
                            menuBottomY + this.footerOffset, Graphics.TOP | Graphics.LEFT);
               }
                else
                {
                    // moving to the right
                    g.drawImage(this.uiImages[6], this.slideState[1] - this.getWidth(), 
                            menuBottomY + this.footerOffset, Graphics.TOP | Graphics.LEFT);
                }
                
            } 
            else
            {
                // slide state = 0: no slide in progress
            
                // draw proper text by state
                switch (this.state)
                {
                    case 2:
                        // menu: draw option string

                        menuText = new String();

                        switch (this.cursor)
                        {
                        case optionPlay: menuText = texts[0][language]; break;
                        case optionLang: menuText = texts[1][language]; break;
                        case optionSound: menuText = texts[(this.soundOn ? 29 : 30)][language]; break;
                        // Shows the chosen starting mission index, counting from 0.
                        case optionLevel: menuText = texts[19][language] + " " + this.missionIndex; break;
                        case optionHelp: menuText = texts[20][language]; break;
                        case 5: menuText = texts[2][language]; break;
                        case 6: menuText = texts[3][language]; break;
                        }

                        this.drawText(g, menuText, menuBottomY + this.footerOffset, 0);

                        break;

                    // The label is chosen by the cursor: play, first weapon, second weapon or
                    // back.
                    case 3:
                        // mission menu

                        this.drawText(g, texts[4 + this.cursor][language], menuBottomY + this.footerOffset, 0);
                        break;
                        
                    // Lines stack from the band top with 4 pixels between them, and the back label
                    // sits under the band.
                    case 4:
                    {
                        // credits screen

                        int y, glyphPadding = 4;
                        
                        y = this.drawText(g, texts[7][language], menuBottomY + this.footerOffset, 0);
                        
                        y = menuTopY + glyphPadding;
                        
                        this.drawText(g, "code and gfx", y, 1);
                        y = y + (this.smallFont.getGlyphHeight() + glyphPadding);
                        this.drawText(g, "alex brenner", y, 0);
                        y = y + (this.largeFont.getGlyphHeight() + glyphPadding);
                        this.drawText(g, "project manager", y, 1);
                        y = y + (this.smallFont.getGlyphHeight() + glyphPadding);
                        this.drawText(g, "sam keller", y, 0);
                        y = y + (this.smallFont.getGlyphHeight() * 2 + glyphPadding);
                        this.drawText(g, "exclusive distribution", y, 1);
                        y = y + (this.smallFont.getGlyphHeight() + glyphPadding);
                        this.drawText(g, "by www.games.example", y, 1);

                        break;     
                    }
                        
                    case 5:
                        // mission result
                        
                        switch (this.missionResult)
                        {
                            case 0:
                                
                                // quit confirmation
                                this.largeFont.drawAligned(0, (this.getHeight() >> 1) - 15, 
                                        this.getWidth(), 20, texts[10][language], g, Graphics.HCENTER);
                                
                                // With cursor 1 (no selected), yes is drawn steadily and no blinks
                                // with the blink phase; with cursor 0 it is the other way round.
                                // Yes is drawn left of centre and no right of centre.
                                if (this.cursor == 1 || this.menuState[3] % 2 != 0)
                                {
                                    this.largeFont.drawText((this.getWidth() >> 1) - 33, 
                                            (this.getHeight() >> 1) + 5, texts[8][language], g);
                                }
                                
                                if (this.cursor == 0 || this.menuState[3] % 2 != 0)
                                {
                                    this.largeFont.drawText((this.getWidth() >> 1) + 20, 
                                            (this.getHeight() >> 1) + 5, texts[9][language], g);
                                }
                                                                
                                break;
                                
                            case 1:
                                
                                // game over
                                this.largeFont.drawAligned(0, (this.getHeight() - this.largeFont.getGlyphHeight()) >> 1,
                                        this.getWidth(), this.largeFont.getGlyphHeight(), texts[11][language], g, Graphics.HCENTER);
                                
                                break;
                                
                            // Stacks the mission header and the results: shots fired, tallies[1]
                            // as enemies killed, tallies[3] as hostages killed, and the skill
                            // percentage.
                            case 2:
                                
                                int y;
                                
                                // mission complete
                                y = this.drawText(g, texts[12][language], menuTopY + 3, 0);
                                y = this.drawText(g, texts[13][language], y + 3, 0);
                                
                                y = this.drawText(g, texts[15][language], y + 3, 1); // shot fired
                                y = this.drawText(g, shotCount + "", y + 2, 0);
                                
                                y = this.drawText(g, texts[16][language], y + 2, 1); // enemies killed
                                y = this.drawText(g, this.world.tallies[1] + "", y + 2, 0);
                                
                                y = this.drawText(g, texts[17][language], y + 2, 1); // host. killed
                                y = this.drawText(g, this.world.tallies[3] + "", y + 2, 0);
                                
                                y = this.drawText(g, texts[18][language], y + 2, 1); // skill
                                // Skill is tallies[1] * 100 / tallies[0]. For example, 3
                                // of 4 gives 75%. When the two are equal, including both being 0,
                                // it shows 100% and avoids a division by zero.
                                y = this.drawText(g, (this.world.tallies[0] == this.world.tallies[1] ? "100%" : ((this.world.tallies[1] * 100) / this.world.tallies[0]) + "%"), y + 4, 0);
                        }
                        
                        break;
                        
                    case 6:
                        // mission loading screen
                        
                        if (this.missionIndex < this.missionCount)
                        {
                            // Example: missionIndex 5 reads the row {2, 2}, giving the header
                            // mission 2-2 and the name from briefingTexts[2], with no briefing
                            // because the level is not 1. For missionIndex 4 (mission 2, level 1)
                            // the six briefing lines are rows 4 + 6 = 10 to 15.
                            int ypos, missionIdent, levelType, glyphPadding = 4;

                            // read informations
                            missionIdent = this.missionLevels[this.missionIndex][0];
                            levelType = this.missionLevels[this.missionIndex][1];

                            ypos = menuTopY + 2;
                            this.drawText(g, briefingTexts[0][language] + 
                                    " " + missionIdent + "-" + levelType, ypos, 0);

                            ypos = ypos + (this.largeFont.getGlyphHeight() + glyphPadding);
                            this.drawText(g, briefingTexts[missionIdent][language], ypos, 1);

                            // the first level of a mission shows the briefing
                            if (levelType == 1)
                            {
                                g.setColor(50, 50, 255);
                                g.setClip(0, 0, this.getWidth(), this.getHeight());
                                ypos = ypos + (this.smallFont.getGlyphHeight() + 2);
                                g.fillRect(10, ypos, this.getWidth() - 20, 1);
                                
                                ypos += 2;

                                for (int currentLine = 0; currentLine < 6; currentLine++)
                                {
                                    this.drawText(g, briefingTexts[4 + ((missionIdent - 1) * 6) + currentLine][language], 
                                            ypos, 1);
                                    ypos += this.smallFont.getGlyphHeight() + glyphPadding;
                                }
                            }

                            // The label under the band prompts to continue to the game.
                            this.drawText(g, texts[4][language], menuBottomY + this.footerOffset, 0);
                        }
                        else
                        {
                            // if mission index is bigger than the mission count,
                            // will draw the final congratulations text
                            
                            int ypos2;
                            // Reached when missionIndex equals missionCount: row 22 is the title
                            // and rows 23 to 28 the six lines below the divider.
                            int glyphPadding = 4;
                            
                            ypos2 = menuTopY + 2;
                            this.drawText(g, briefingTexts[22][language], ypos2, 0);
                            
                            g.setColor(50, 50, 255);
                            g.setClip(0, 0, this.getWidth(), this.getHeight());
                            ypos2 = ypos2 + (this.largeFont.getGlyphHeight() + 4);
                            g.fillRect(10, ypos2, this.getWidth() - 20, 1);
                                
                            ypos2 += 4;
                            
                            for (int currentLine = 0; currentLine < 6; currentLine++)
                            {
                                this.drawText(g, briefingTexts[23 + currentLine][language], ypos2, 1);
                                ypos2 += this.smallFont.getGlyphHeight() + glyphPadding;
                            }
                        }
                        
                        break;
                        
                    // Shows the title texts[21], the seven instruction lines texts[22] to
                    // texts[28], and the back label under the band.
                    case 8:
                    {
                        // help menu
                        
                        int y2, glyphPadding = 4;
                        
                        y2 = menuTopY + 2;
                        this.drawText(g, texts[21][language], y2, 0);
                        
                        y2 = y2 + (this.largeFont.getGlyphHeight() + glyphPadding);
                        
                        for (int index = 0; index < 7; index++)
                        {
                            this.drawText(g, texts[22 + index][language], y2, 1);
                            y2 += this.smallFont.getGlyphHeight() + glyphPadding;
                        }
                        
                        this.drawText(g, texts[7][language], menuBottomY + this.footerOffset, 0);
                        break;
                    }
                        
                }
            }   
        }
        else if (this.state == 0)
        {
            // reset the clip area
            g.setClip(0, 0, this.getWidth(), this.getHeight());
                
            // draw the first logo
            drawCentered(g, this.uiImages[8]);
        }
        else if (this.state == 1)
        {
            // reset the clip area
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            
            // Second logo, shown for state 1.
            drawCentered(g, this.uiImages[7]);
        }
    }

    // when no mission is playing, stores direction keys for the menus;
    // select and action keys are stored in every state
    public void onKeyRelease(int keyCode)        
    {
        // Menus react on release while play reacts on press. This handler stores directions only
        // outside play, maps FIRE and softKeyLeft to Canvas.FIRE, and keeps softKeyRight and
        // starKey as they are. Nothing is stored while paused, and other codes are ignored.
        synchronized (this)
        {
            // update by state
            if (super.paused == true)
            {
                return;
            }
            
            switch (keyCode)
            {
            case Canvas.UP:
            case Canvas.DOWN:
            case Canvas.RIGHT:
            case Canvas.LEFT:
                
                // During play, directions come from onKeyPress(), so a release does not store the
                // same key twice.
                if (this.state != 5)
                {
                    this.keyCode = keyCode;
                }
                
                break;
                
            case Canvas.FIRE:
            // Both keys select, so update() only needs to test Canvas.FIRE in the menus.
            case softKeyLeft:
                // select key
                this.keyCode = Canvas.FIRE;
                break;

            case softKeyRight:
            case starKey:
                
                this.keyCode = keyCode;
                break;
            }
        }
    }
    
    // when in game, change focus position
    public void onKeyPress(int keyCode)     
    {
        synchronized (this)
        {
            // Only directions are stored here, and only during play and when not paused. Firing
            // and the star key still arrive on release.
            if (super.paused == true || this.state != 5)
            {
                return;
            }
            
            switch (keyCode)
            {
            case Canvas.UP:
            case Canvas.DOWN:
            case Canvas.LEFT:
            case Canvas.RIGHT:
                
                this.keyCode = keyCode;
                break;
            }
        }
    }
}
