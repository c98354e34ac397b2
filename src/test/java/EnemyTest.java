/*
 * Exercises Enemy spawning, timed phases and hit handling directly on the loaded first level while
 * the game is paused. Each test sets a hole tile and a code in the cell to its right, then calls
 * trySpawn. The resulting type, position, phase, tallies and the game's energy are read back
 * through Phone's reflection helpers. loadFirstLevel resets the level, state and energy before
 * every test, so results do not carry between tests.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** Enemies on the game's own level, driven directly while the phone has paused the game. */
public class EnemyTest {

    static Phone phone;
    GameLevel world;

    @BeforeClass
    public static void startPaused() throws Exception {
        phone = Phone.startPaused();
    }

    @Before
    public void loadFirstLevel() throws Exception {
        world = phone.game.world;
        assertTrue(world.loadLevel(0, 176, 220));
        // Forcing state 5 and energy 100 through reflection gives the energy checks a known
        // starting value.
        Phone.set(phone.game, "state", 5);
        Phone.set(phone.game, "energy", 100);
    }

    /** Spawns from a hole at column 30, row 5, on the tile, with the code in the cell beside it. */
    Enemy spawn(int tile, int code, int scroll) {
        // The tile goes in the spawning cell at column 30, row 5, and the code goes in column 31
        // of the same row, because trySpawn reads its code from there.
        world.tileIds[30 + 5 * world.mapWidth] = tile;
        world.tileOverlays[31 + 5 * world.mapWidth] = code;
        Enemy enemy = new Enemy();
        enemy.trySpawn(30, 5, scroll);
        return enemy;
    }

    static int phase(Enemy enemy) throws Exception {
        return ((Byte) Phone.get(enemy, "phase")).intValue();
    }

    int energy() throws Exception {
        return phone.intField("energy");
    }

    @Test
    public void trySpawnTurnsTheNeighbourCodeIntoATypeAndPlace() {
        int ownType = spawn(0, 130, 0).state;
        // Code 130 on tile 0 may yield either type 0 or type 1, so the test accepts both.
        assertTrue(ownType == 0 || ownType == 1);
        assertEquals(8, spawn(0, 135, 0).state);
        assertEquals(10, spawn(0, 137, 0).state);
        assertEquals(11, spawn(0, 138, 0).state);
        assertEquals(11, spawn(0, 140, 0).state);
        // Codes 138, 140 and 200 all give type 11 on tile 0.
        assertEquals(11, spawn(0, 200, 0).state);
        Enemy placed = spawn(50, 130, 0);
        // With tile 50, code 130 yields type 2 at x 241, y 44 with a 14 by 9 box.
        assertArrayEquals(new int[] { 2, 241, 44, 14, 9 },
                new int[] { placed.state, placed.x, placed.y, placed.width, placed.height });
        // The tallies count spawns by kind across every spawn made so far in this test.
        assertEquals(2, world.tallies[0]);
        assertEquals(3, world.tallies[2]);

        Enemy standing = spawn(5, 139, 0);
        assertArrayEquals(new int[] { 3, 244 - 5, 48 - 20, 11, 20 },
                new int[] { standing.state, standing.x, standing.y, standing.width, standing.height });
        assertEquals(9, spawn(5, 145, 0).state);
        // Code 138 on tile 5 spawns nothing and leaves state -1.
        assertEquals(-1, spawn(5, 138, 0).state);
        Enemy fromLeft = spawn(5, 141, 100);
        // With scroll 100, code 141 enters 9 pixels left of the view and heads for targetX 240.
        assertEquals(100 - 9, fromLeft.x);
        assertEquals(fromLeft.targetX, 244 - 4);
        // Code 142 enters at scroll + view width 176 + 34, which is to the right of the view.
        assertEquals(100 + 176 + 34, spawn(5, 142, 100).x);
        world.tileIds[0 + 5 * world.mapWidth] = 0;
        world.tileOverlays[1 + 5 * world.mapWidth] = 135;
        // Even with a valid code beside it, a hole in column 0 never spawns.
        assertFalse("column 0 never spawns", new Enemy().trySpawn(0, 5, 0));
    }

    @Test
    public void groundEnemyFiresAfterTheLevelsDelayWithTheLevelsDamage() throws Exception {
        // Level 10 sets both the firing delay and the damage checked below.
        assertTrue(world.loadLevel(10, 176, 220));
        Enemy enemy = spawn(5, 139, 0);
        enemy.setPhase(1);
        // The level's delay is 3000 - 10 * 110 = 1900 ms. One millisecond short of it keeps phase
        // 1, and the next millisecond fires.
        enemy.update(3000 - 10 * 110 - 1, 0);
        assertEquals(1, phase(enemy));
        enemy.update(1, 0);
        assertEquals(2, phase(enemy));
        // Damage on level 10 is 15 + 3 * 5 = 30, taken from 100.
        assertEquals(100 - (15 + 3 * 5), energy());
        enemy.update(300, 0);
        assertEquals(3, phase(enemy));
        // The loop is capped at ten 110-ms steps, so a phase that never ends fails the assertion
        // instead of hanging.
        for (int i = 0; i < 10 && enemy.state != -1; i++) {
            enemy.update(110, 0);
        }
        assertEquals(-1, enemy.state);
    }

    @Test
    public void bonusSlidesInWaitsAndSlidesOut() throws Exception {
        Enemy bonus = spawn(0, 136, 0);
        // Three 60-ms steps keep the bonus in phase 0 while it slides in, and the fourth starts
        // its wait in phase 1.
        for (int i = 0; i < 3; i++) {
            bonus.update(60, 0);
        }
        assertEquals(0, phase(bonus));
        bonus.update(60, 0);
        assertEquals(1, phase(bonus));
        bonus.update(3000, 0);
        assertEquals(3, phase(bonus));
        for (int i = 0; i < 4; i++) {
            bonus.update(60, 0);
        }
        assertEquals(-1, bonus.state);
    }

    @Test
    public void dyingEnemyCannotBeHitAgain() throws Exception {
        Enemy enemy = spawn(5, 139, 0);
        enemy.setPhase(1);
        int x = enemy.x + enemy.width / 2, y = enemy.y + enemy.height / 2;
        // A hit at the centre of a live enemy returns true and moves it to dying phase 4. A second
        // hit there returns false and is not counted again in tallies[1].
        assertTrue(enemy.hitTest(x, y, 0));
        assertEquals(4, phase(enemy));
        assertFalse(enemy.hitTest(x, y, 0));
        assertEquals(1, world.tallies[1]);
    }

    @Test
    public void hostageHitHurtsAndRetreatsAndCannotBeHitAgain() throws Exception {
        Enemy hostage = spawn(0, 138, 0);
        int x = hostage.x + hostage.width / 2, y = hostage.y + hostage.height / 2;
        // Hitting a hostage returns false, sends it into retreat phase 3, counts it in tallies[3]
        // and takes 15 energy (100 to 85). A repeat hit changes none of these.
        assertFalse(hostage.hitTest(x, y, 0));
        assertEquals(3, phase(hostage));
        assertEquals(1, world.tallies[3]);
        assertEquals(85, energy());
        assertFalse(hostage.hitTest(x, y, 0));
        assertEquals(1, world.tallies[3]);
        assertEquals(85, energy());
    }
}
