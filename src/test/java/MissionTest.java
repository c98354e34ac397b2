/*
 * Runs missions from the weapon menu through the briefing, play, results, game over, quitting and
 * the end of the game. Tests press keys through Phone and wait for state and menu pairs. Sounds,
 * weapon slots and stored options are read by reflection. startAt seeds a best level so that play
 * can begin later in the game.
 */
import javax.microedition.lcdui.Canvas;

import com.nokia.mid.sound.Sound;

import org.junit.Test;

import static org.junit.Assert.*;

/** Jobs 9 to 16: from the weapon menu through the levels to the end of the game. */
public class MissionTest {

    static final int SMALL_FONT = 0xc8c8c8;

    static Sound sound(Phone phone, int index) throws Exception {
        return ((Sound[]) Phone.get(phone.game, "sounds"))[index];
    }

    /** Starts the game with the best level stored, and picks that level as the starting one. */
    static Phone startAt(int level) throws Exception {
        Phone phone = Phone.start();
        Phone.storeOptions(1, true, level);
        phone.restart();
        phone.menuTo(3);
        while (phone.intField("missionIndex") != level) {
            phone.action(Canvas.FIRE);
        }
        return phone;
    }

    @Test
    public void weaponMenuPicksBothWeaponsAndGoesBack() throws Exception {
        Phone phone = Phone.start();
        phone.choose(0, 3);
        int[] weapons = (int[]) Phone.get(phone.game, "weaponSlots");
        phone.action(Canvas.RIGHT);
        phone.action(Canvas.FIRE);
        phone.action(Canvas.FIRE);
        // Two FIREs on the first weapon leave weapons[0] at 2, and a third sets it back to 0.
        assertEquals(2, weapons[0]);
        phone.action(Canvas.FIRE);
        assertEquals(0, weapons[0]);
        phone.action(Canvas.RIGHT);
        phone.action(Canvas.FIRE);
        // The second weapon toggles weapons[3] between 1 and 0. The next entry's FIRE goes back to
        // the main menu.
        assertEquals(1, weapons[3]);
        phone.action(Canvas.FIRE);
        assertEquals(0, weapons[3]);
        phone.action(Canvas.RIGHT);
        phone.action(Canvas.FIRE);
        phone.waitState(2, 5);
    }

    @Test
    public void weaponMenuLeftDuringASlideStillStartsTheMission() throws Exception {
        Phone phone = Phone.start();
        phone.choose(0, 3);
        phone.action(Canvas.RIGHT);
        phone.waitSlideEnd();
        phone.action(Canvas.LEFT);
        // FIRE given right after LEFT, while that slide runs, still opens the briefing in state 6.
        phone.action(Canvas.FIRE);
        phone.waitState(6, 5);
        phone.action(Canvas.FIRE);
        phone.waitState(5, 0);
    }

    @Test
    public void briefingShowsTheMissionThenTheLevelStarts() throws Exception {
        Phone phone = Phone.start();
        phone.choose(0, 3);
        phone.action(Canvas.FIRE);
        phone.waitState(6, 5);
        // Sound 0 plays once. Two white lines and seven small-font lines are shown, and FIRE
        // starts level 0.
        assertEquals(1, sound(phone, 0).plays);
        assertEquals(2, phone.lines(0xffffff).length);
        assertEquals("name and six briefing lines", 7, phone.lines(SMALL_FONT).length);
        phone.action(Canvas.FIRE);
        phone.waitState(5, 0);
        assertEquals(0, phone.game.world.levelIndex);
    }

    @Test
    public void playingScrollsSpawnsAndShootsTheTarget() throws Exception {
        Phone phone = Phone.start();
        phone.play();
        GameLevel world = phone.game.world;
        // The wait lasts until scrolling has begun and slot 0 holds a live enemy.
        Phone.waitFor(() -> world.scrollPos > 0 && world.sprites[0].state != -1, 2000);
        phone.action(Canvas.RIGHT);
        phone.action(Canvas.DOWN);
        Phone.waitFor(() -> world.focusX == world.targetFocusX && world.focusY == world.targetFocusY, 2000);
        // The focus ends on slot 0's centre in screen y.
        assertEquals(world.sprites[0].y + world.cameraY + world.sprites[0].height / 2, world.focusY);
        phone.action(Canvas.FIRE);
        int[] weapons = (int[]) Phone.get(phone.game, "weaponSlots");
        // One shot leaves weapons[2] at 9 and counts one hit. The right soft key leaves weapons[5]
        // at 5.
        assertEquals(9, weapons[2]);
        assertEquals(1, world.tallies[1]);
        phone.key(Phone.SOFT_RIGHT);
        assertEquals(5, weapons[5]);
    }

    @Test
    public void sniperLevelsShowTheScopeAndDotsOutsideIt() throws Exception {
        Phone phone = startAt(3);
        phone.play();
        // Level 3 plays in sniper mode.
        assertTrue((Boolean) Phone.get(phone.game, "sniperMode"));
        GameLevel world = phone.game.world;
        Enemy outside = world.sprites[1];
        Phone.waitFor(() -> outside.state != -1 && outside.x - world.scrollPos < world.viewWidth - 8, 4000);
        phone.midlet.pauseApp();
        int[] screen = phone.screen();
        int width = phone.game.getWidth();
        // Outside the scope the screen is black. The focus is not black, and the enemy outside
        // shows as a red dot at its centre, one pixel up and left.
        assertEquals(0, screen[2 + (world.cameraY + 2) * width] & 0xffffff);
        assertNotEquals(0, screen[world.focusX + world.focusY * width] & 0xffffff);
        int dotX = outside.x - world.scrollPos + outside.width / 2 - 1;
        int dotY = outside.y + world.cameraY + outside.height / 2 - 1;
        assertEquals(0xff0000, screen[dotX + dotY * width] & 0xffffff);
    }

    @Test
    public void levelCompleteShowsResultsThenTheNextBriefing() throws Exception {
        Phone phone = Phone.start();
        phone.play();
        phone.finishLevel();
        // Finishing the level plays sound 2 once, and FIRE opens the next briefing with
        // missionIndex 1.
        assertEquals(1, sound(phone, 2).plays);
        phone.action(Canvas.FIRE);
        phone.waitState(6, 5);
        assertEquals(1, phone.intField("missionIndex"));
        java.io.DataInputStream stored = Phone.storedOptions();
        stored.readInt();
        stored.readBoolean();
        // The best level saved as the record's third field is now 1, and level 2's briefing has
        // one small-font line.
        assertEquals(1, stored.readInt());
        assertEquals("no briefing on level 2", 1, phone.lines(SMALL_FONT).length);
        phone.action(Canvas.FIRE);
        phone.waitState(5, 0);
        assertEquals(1, phone.game.world.levelIndex);
    }

    @Test
    public void gameOverWhenEnergyRunsOutThenTheMenu() throws Exception {
        Phone phone = Phone.start();
        phone.play();
        Phone.set(phone.game, "energy", 1);
        // With energy 1, play ends in results state 5 with missionResult 1, and sound 1 plays
        // once.
        phone.waitState(5, 5);
        assertEquals(1, phone.intField("missionResult"));
        assertEquals(1, sound(phone, 1).plays);
        phone.action(Canvas.FIRE);
        phone.waitState(2, 5);
    }

    @Test
    public void starKeyAsksToQuitAndYesGoesToTheMenu() throws Exception {
        Phone phone = Phone.start();
        phone.play();
        phone.key(Phone.STAR);
        phone.waitState(5, 5);
        // The star key asks to quit (missionResult 0), and FIRE on the first choice goes to the
        // main menu.
        assertEquals(0, phone.intField("missionResult"));
        phone.action(Canvas.FIRE);
        phone.waitState(2, 5);
    }

    @Test
    public void afterTheTwelfthLevelCongratulationsThenTheMenu() throws Exception {
        Phone phone = startAt(11);
        phone.play();
        phone.finishLevel();
        phone.action(Canvas.FIRE);
        phone.waitState(6, 5);
        // Finishing level 11 gives missionIndex 12, six congratulation lines and then the menu,
        // with bestMission kept at 11.
        assertEquals(12, phone.intField("missionIndex"));
        assertEquals(6, phone.lines(SMALL_FONT).length);
        phone.action(Canvas.FIRE);
        phone.waitState(2, 5);
        assertEquals(11, phone.intField("bestMission"));
    }
}
