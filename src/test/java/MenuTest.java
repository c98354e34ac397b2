/*
 * Drives the main menu through key presses and checks its seven entries, their slide animation and
 * the options saved in the "opts" record. Each test starts a fresh MIDlet with Phone.start. Stored
 * options are read back in their saved order: language int, sound boolean, best level int.
 * Restarts reuse the same record store, so saved options survive into the next start.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import com.nokia.mid.sound.Sound;

import org.junit.Test;

import static org.junit.Assert.*;

/** Jobs 2 to 7 and 17: the main menu's entries and the options it keeps. */
public class MenuTest {

    /**
     * The small font draws in this RGB, so Phone.lines uses it to count small-font lines.
     */
    static final int SMALL_FONT = 0xc8c8c8;

    @Test
    public void leftAndRightSlideThroughSevenEntries() throws Exception {
        Phone phone = Phone.start();
        phone.menuTo(0);
        phone.action(Canvas.RIGHT);
        assertEquals(1, phone.intField("cursor"));
        // slideState[0] is 1 while a slide runs, and a LEFT given then leaves the cursor at 1.
        assertEquals(1, ((int[]) Phone.get(phone.game, "slideState"))[0]);
        phone.action(Canvas.LEFT);
        assertEquals("a slide blocks keys", 1, phone.intField("cursor"));
        phone.menuTo(1);
        int[] slide = (int[]) Phone.get(phone.game, "slideState");
        // This is the x that centres menu image 6 in the canvas, the reference for both slide
        // offsets.
        int centred = (phone.game.getWidth() - ((Image[]) Phone.get(phone.game, "uiImages"))[6].getWidth()) / 2;
        int leftTravel = centred - slide[1];
        phone.action(Canvas.LEFT);
        phone.menuTo(0);
        // After a slide to the right, slide[1] must sit as far right of centre as it sat left of
        // it after the slide to the left, within 14 pixels.
        assertEquals("a slide right travels as far as a slide left", leftTravel, slide[1] - centred, 14);
        phone.action(Canvas.LEFT);
        // LEFT from entry 0 wraps to entry 6.
        assertEquals(6, phone.intField("cursor"));
        phone.menuTo(0);
    }

    @Test
    public void languageCyclesFourLanguagesAndIsSaved() throws Exception {
        Phone phone = Phone.start();
        phone.menuTo(1);
        int english = phone.lines(0xffffff)[0];
        phone.action(Canvas.FIRE);
        // The seeded language is 1. Each FIRE moves it on by one and saves it at once as the
        // record's first int. The order is 1, 2, 3, 0, so four languages.
        assertEquals(2, phone.intField("language"));
        assertEquals(2, Phone.storedOptions().readInt());
        assertNotEquals(english, phone.lines(0xffffff)[0]);
        phone.action(Canvas.FIRE);
        phone.action(Canvas.FIRE);
        assertEquals(0, phone.intField("language"));
        assertEquals(0, Phone.storedOptions().readInt());
    }

    @Test
    public void soundTogglesAndTonesPlayOnlyWhileOn() throws Exception {
        Phone phone = Phone.start();
        Sound slide = ((Sound[]) Phone.get(phone.game, "sounds"))[4];
        phone.menuTo(2);
        // Sound 4 plays on each of the two slides needed to reach entry 2. With sound off, the
        // slide to entry 3 adds no play. After sound is turned back on, one more slide adds one.
        assertEquals(2, slide.plays);
        phone.action(Canvas.FIRE);
        DataInputStream stored = Phone.storedOptions();
        stored.readInt();
        assertFalse(stored.readBoolean());
        phone.menuTo(3);
        assertEquals(2, slide.plays);
        phone.menuTo(2);
        phone.action(Canvas.FIRE);
        assertTrue((Boolean) Phone.get(phone.game, "soundOn"));
        phone.menuTo(3);
        assertEquals(3, slide.plays);
    }

    @Test
    public void startingLevelCyclesUpToTheBestLevel() throws Exception {
        Phone phone = Phone.start();
        // The stored best level is 2, and restart makes the menu read it.
        Phone.storeOptions(1, true, 2);
        phone.midlet.destroyApp(true);
        phone.restart();
        phone.menuTo(3);
        // FIRE on entry 3 cycles the starting level 1, 2, 0 and goes no higher than the best
        // stored level.
        phone.action(Canvas.FIRE);
        assertEquals(1, phone.intField("missionIndex"));
        phone.action(Canvas.FIRE);
        assertEquals(2, phone.intField("missionIndex"));
        phone.action(Canvas.FIRE);
        assertEquals(0, phone.intField("missionIndex"));
    }

    @Test
    public void helpOpensAndGoesBackToTheMenu() throws Exception {
        Phone phone = Phone.start();
        phone.choose(4, 8);
        // Help is state 8 with seven small-font lines, and FIRE returns to the menu with the
        // cursor still on entry 4.
        assertEquals(7, phone.lines(SMALL_FONT).length);
        phone.action(Canvas.FIRE);
        phone.waitState(2, 5);
        assertEquals(4, phone.intField("cursor"));
    }

    @Test
    public void creditsOpenAndGoBackToTheMenu() throws Exception {
        Phone phone = Phone.start();
        phone.choose(5, 4);
        // Credits are state 4 with four small-font lines, and FIRE returns with the cursor still
        // on entry 5.
        assertEquals(4, phone.lines(SMALL_FONT).length);
        phone.action(Canvas.FIRE);
        phone.waitState(2, 5);
        assertEquals(5, phone.intField("cursor"));
    }

    @Test
    public void optionsAreKeptAcrossStarts() throws Exception {
        Phone phone = Phone.start();
        DataInputStream seeded = Phone.storedOptions();
        // A fresh store is seeded with language 1, sound on and best level 0.
        assertEquals(1, seeded.readInt());
        assertTrue(seeded.readBoolean());
        assertEquals(0, seeded.readInt());
        phone.menuTo(1);
        phone.action(Canvas.FIRE);
        phone.menuTo(2);
        phone.action(Canvas.FIRE);
        phone.midlet.destroyApp(true);
        phone.restart();
        assertEquals(2, phone.intField("language"));
        assertFalse((Boolean) Phone.get(phone.game, "soundOn"));
    }
}
