/*
 * Checks GameCanvas's rules of play: bonus movement, weapon reach, bonus refills, the results
 * figure and the quit dialog. The tests reach the game through Phone. Some pause the MIDlet and
 * call the private fireWeapon by reflection, placing enemies at known map points. Others press
 * keys and wait for states, so they depend on the game thread running.
 */
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

/** The rules of play that GameCanvas applies: weapons, bonuses, results and quitting. */
public class GameCanvasTest {

    @Test
    public void shotBonusRisesThenFallsOutOfTheBandAndFreesItsSlot() throws Exception {
        Phone phone = Phone.start();
        phone.play();
        phone.midlet.pauseApp();
        GameLevel world = phone.game.world;
        // finishLevel treats a column as eight pixels, so this is the column ten columns right of
        // the view's left edge.
        int column = world.scrollPos / 8 + 10;
        world.tileIds[column + 5 * world.mapWidth] = 0;
        world.tileOverlays[column + 1 + 5 * world.mapWidth] = 136;
        // Slot 29 is used to spawn the bonus directly while the game is paused.
        Enemy bonus = world.sprites[29];
        assertTrue(bonus.trySpawn(column, 5, world.scrollPos));
        int top = bonus.y;
        // Map x becomes screen x by subtracting scrollPos, and map y becomes screen y by adding
        // cameraY. The +4 lands inside the bonus box.
        assertTrue(world.hitSprites(bonus.x - world.scrollPos + 4, bonus.y + world.cameraY + 4, 0, false));
        // Play resumes only after the hit, so the bonus first rises above its spawn top and then
        // leaves, freeing its slot (state -1).
        phone.midlet.startApp();
        Phone.waitFor(() -> bonus.y < top, 1000);
        Phone.waitFor(() -> bonus.state == -1, 2500);
    }

    @Test
    public void weaponsHitByTheirRadiusAndBonusesRefill() throws Exception {
        Phone phone = Phone.start();
        phone.play();
        phone.midlet.pauseApp();
        GameLevel world = phone.game.world;
        Method fire = GameCanvas.class.getDeclaredMethod("fireWeapon", int.class, int.class, boolean.class);
        fire.setAccessible(true);
        int[] weapons = (int[]) Phone.get(phone.game, "weaponSlots");
        // Every slot is emptied so that only the enemies placed below can be hit.
        for (Enemy enemy : world.sprites) {
            enemy.state = -1;
        }
        world.setFocus(88, 110);
        // The focus is on screen, so the map point under it is x + scrollPos and y - cameraY.
        int x = 88 + world.scrollPos, y = 110 - world.cameraY;
        int hits = world.tallies[1];

        // The 8 by 10 box at x + 16 is clear of the focus point, so weapon value 0 misses and
        // value 2 (radius 30) hits.
        Phone.place(world, 0, 3, x + 16, y - 5);
        fire.invoke(phone.game, 0, 0, true);
        assertEquals("a point", hits, world.tallies[1]);
        weapons[0] = 2;
        fire.invoke(phone.game, 0, 0, true);
        assertEquals("radius 30", hits + 1, world.tallies[1]);

        // The box 54 pixels away is reached by weapons[3] = 1 with radius 64 but not by the
        // shorter weapons. weapons[3] = 0 hits anywhere in the view.
        Phone.place(world, 0, 3, x + 54, y - 5);
        weapons[3] = 1;
        fire.invoke(phone.game, 0, 0, false);
        assertEquals("radius 64", hits + 2, world.tallies[1]);
        Phone.place(world, 0, 3, x + 80, y - 30);
        weapons[3] = 0;
        fire.invoke(phone.game, 0, 0, false);
        assertEquals("the whole view", hits + 3, world.tallies[1]);

        world.update(0);
        for (int type = 8; type <= 10; type++) {
            // Bonus types 8, 9 and 10 are centred on the focus, since each 8 by 10 box starts 4
            // left of it and 5 above it.
            Phone.place(world, type, type, x - 4, y - 5);
        }
        Phone.set(phone.game, "energy", 10);
        weapons[2] = 0;
        weapons[5] = 0;
        fire.invoke(phone.game, 0, 0, true);
        // One shot collects all three: energy 10 + 45, weapons[2] refilled to 10, weapons[5] to 6
        // and shotCount 5.
        assertEquals(10 + 180 / 4, phone.intField("energy"));
        assertEquals(10, weapons[2]);
        assertEquals(6, weapons[5]);
        assertEquals(5, phone.intField("shotCount"));
    }

    @Test
    public void resultsShowTheSkillFigure() throws Exception {
        Phone phone = Phone.start();
        phone.play();
        GameLevel world = phone.game.world;
        phone.finishLevel();
        phone.midlet.pauseApp();
        BitmapFont font = (BitmapFont) Phone.get(phone.game, "largeFont");
        // Three hits out of four spawns give a skill figure of 75. With nothing spawned the figure
        // is 100. The last white line is that figure in largeFont.
        world.tallies[0] = 4;
        world.tallies[1] = 3;
        int[] lines = phone.lines(0xffffff);
        assertEquals(font.measureWidth("75"), lines[lines.length - 1]);
        world.tallies[0] = 0;
        world.tallies[1] = 0;
        lines = phone.lines(0xffffff);
        assertEquals("nothing came out", font.measureWidth("100"), lines[lines.length - 1]);
    }

    @Test
    public void quitConfirmationNoResumesPlay() throws Exception {
        Phone phone = Phone.start();
        phone.play();
        phone.key(Phone.STAR);
        phone.waitState(5, 5);
        // In the quit dialog, RIGHT moves to cursor 1, and FIRE there returns to menu 0 of state
        // 5, after which scrolling resumes.
        phone.action(Canvas.RIGHT);
        assertEquals(1, phone.intField("cursor"));
        phone.action(Canvas.FIRE);
        phone.waitState(5, 0);
        int scroll = phone.game.world.scrollPos;
        Phone.waitFor(() -> phone.game.world.scrollPos > scroll, 1000);
    }
}
