/*
 * Tests GameLevel's map loading, tile lookup, camera focus, hit tests and scrolling on the game's
 * own level while the game is paused. Every test reloads level 0 at 176 by 220 first. Many tests
 * place enemies with Phone.place and then read public fields or the private effects table.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The game's own level, driven directly while the phone has paused the game. */
public class GameLevelTest {

    static Phone phone;
    GameLevel world;

    @BeforeClass
    public static void startPaused() throws Exception {
        phone = Phone.startPaused();
    }

    @Before
    public void loadFirstLevel() {
        world = phone.game.world;
        assertTrue(world.loadLevel(0, 176, 220));
    }

    @Test
    public void loadLevelReadsTheMirroredMapAndStopsPastTheLast() {
        assertEquals(160, world.mapWidth);
        // Level 0 is 160 columns wide and sets cameraY to 78.
        assertEquals(78, world.cameraY);
        int hole = 20 + 5 * 160;
        assertEquals(134, world.tileOverlays[hole]);
        // Column 20 and column 100 (80 columns on) hold the same overlay code and tile, so the
        // map's two halves mirror each other.
        assertEquals(134, world.tileOverlays[hole + 80]);
        assertEquals(world.tileIds[hole], world.tileIds[hole + 80]);
        // Level 12 fails to load.
        assertFalse(world.loadLevel(12, 176, 220));
    }

    @Test
    public void tileDataIsHalvedOnceForEveryLoad() {
        // The output array needs seven slots. Starting them at -1 shows which slots getTileInfo
        // writes.
        int[] out = { -1, -1, -1, -1, -1, -1, -1 };
        assertTrue(world.getTileInfo(20, 5, 0, out));
        assertArrayEquals(new int[] { 0, 2, 0, 4, 2, 8, 10 }, out);
        assertTrue(world.loadLevel(1, 176, 220));
        assertTrue(world.loadLevel(2, 176, 220));
        // Resetting out[1] proves it is written again. The values match the first load, so loading
        // levels 1 and 2 does not halve the tile data a second time.
        out[1] = -1;
        assertTrue(world.getTileInfo(20, 5, 0, out));
        assertArrayEquals(new int[] { 0, 2, 0, 4, 2, 8, 10 }, out);
    }

    @Test
    public void getTileInfoRejectsTheEdges() {
        int[] out = { -1, -1, -1, -1, -1, -1, -1 };
        assertFalse(world.getTileInfo(0, 5, 0, out));
        assertFalse(world.getTileInfo(20, 0, 0, out));
        assertFalse(world.getTileInfo(160, 5, 0, out));
        assertFalse(world.getTileInfo(20, 8, 0, out));
        assertFalse(world.getTileInfo(20, 5, 2, out));
        // These are rejected: column 0, row 0, column 160, row 8, layer 2 and a six-slot array.
        assertFalse(world.getTileInfo(20, 5, 0, new int[6]));
        // Column 159, row 7 is inside the limits but is no listed tile, so out[1] keeps its -1.
        assertTrue(world.getTileInfo(159, 7, 0, out));
        assertEquals("not a listed tile", -1, out[1]);
        assertTrue(world.getTileInfo(21, 5, 1, out));
        // Layer 1 reads the overlay, so cell (21, 5) gives code 130.
        assertEquals(130, out[0]);
    }

    @Test
    public void adjustCameraSnapsToTheNearestTargetAndClamps() {
        Phone.place(world, 0, 3, 116, 20);
        Phone.place(world, 1, 3, 146, 40);
        // The enemy centres on screen are (120, 103) and (150, 123), and the focus is at (88,
        // 110).
        world.setFocus(88, 110);
        // Direction 1 snaps to the nearest centre on the right, which is x 120.
        world.adjustCamera(1);
        assertEquals(120, world.targetFocusX);
        // Direction 3 picks the enemy below: 40 + 78 + 5 = 123.
        world.adjustCamera(3);
        assertEquals(40 + 78 + 5, world.targetFocusY);
        world.adjustCamera(0);
        // With nothing to the left, direction 0 steps 3 pixels, from 88 to 85.
        assertEquals("nothing on the left: 3 steps", 85, world.targetFocusX);
        world.setFocus(175, 78);
        world.adjustCamera(1);
        // From 175, direction 1 stops at 176. Direction 2 from focus y 78 holds at 78.
        assertEquals(176, world.targetFocusX);
        world.adjustCamera(2);
        assertEquals(78, world.targetFocusY);
    }

    @Test
    public void updateFocusStepsTwentyOnOneAxisAtATime() {
        world.setFocus(0, 100);
        world.targetFocusX = 50;
        world.targetFocusY = 90;
        // Only x moves while it differs from its target, 20 pixels a call: 0, 20, 40, then 50,
        // clamped to the target. Only the fourth call moves y from 100 to 90.
        world.updateFocus();
        world.updateFocus();
        assertEquals(40, world.focusX);
        assertEquals(100, world.focusY);
        world.updateFocus();
        assertEquals(50, world.focusX);
        world.updateFocus();
        assertEquals(90, world.focusY);
        assertArrayEquals(new int[] { 0, 20, 40, 50 }, world.historyX);
    }

    @Test
    public void hitSpritesByPointRadiusAndWholeViewQueuesBonuses() throws Exception {
        Phone.place(world, 0, 3, 100, 20);
        // The box spans x 100 to 107 and screen y 98 to 107. A point at 97 still hits, but 96 does
        // not.
        assertFalse("box edge", world.hitSprites(96, 98, 0, false));
        assertTrue(world.hitSprites(97, 98, 0, false));
        // Each hit changes the enemy, so it is placed again before the next check.
        Phone.place(world, 0, 3, 100, 20);
        assertFalse(world.hitSprites(80, 98, 10, false));
        // The point is 20 pixels left of the box, so radius 10 misses and radius 30 hits.
        assertTrue(world.hitSprites(80, 98, 30, false));
        Phone.place(world, 0, 3, 100, 20);
        Phone.place(world, 1, 9, 10, 50);
        Phone.place(world, 2, 10, 150, 0);
        // Radius -1 hits every enemy in view. Bonus types 9 and 10 in slots 1 and 2 are queued in
        // collectedBonuses, and all three hits count in tallies[1].
        assertTrue(world.hitSprites(0, 0, -1, true));
        assertArrayEquals(new int[] { 1, 2, -1 }, new int[] { world.collectedBonuses[0], world.collectedBonuses[1], -1 });
        assertEquals("every hit on an enemy counts", 3, world.tallies[1]);
        // A whole-view hit fills every effect slot, including slot 9.
        assertEquals("explosions all over", 0, ((int[][]) Phone.get(world, "effects"))[9][0]);
    }

    @Test
    public void radiusShotExplodesAtOnceAtTheHitPoint() throws Exception {
        world.scrollPos = 40;
        world.hitSprites(50, 100, 64, true);
        int[][] effects = (int[][]) Phone.get(world, "effects");
        // With scrollPos 40, screen (50, 100) becomes map (90, 22), since 100 - 78 = 22. Only
        // effect slot 0 is used.
        assertArrayEquals(new int[] { 0, 0, 90, 22, 0 }, effects[0]);
        assertEquals(-1, effects[1][0]);
    }

    @Test
    public void holesSpawnInTheirBandAndTheLevelEndsAtTheRightEdge() {
        // One millisecond is enough to spawn from the hole at column 20. That clears its overlay
        // to -1 and fills slot 0 with type 0 to 2.
        assertFalse(world.update(1));
        assertEquals(-1, world.tileOverlays[20 + 5 * 160]);
        assertTrue(world.sprites[0].state >= 0 && world.sprites[0].state <= 2);
        assertEquals("band 2 not reached", 133, world.tileOverlays[28 + 5 * 160]);
        // Scrolling to 100 reaches the column 28 band, so its hole spawns type 9 in slot 2.
        world.scrollPos = 100;
        world.update(1);
        assertEquals(-1, world.tileOverlays[28 + 5 * 160]);
        assertEquals("after the flier of row 2", 9, world.sprites[2].state);

        // 1095 is mapWidth * 8 - viewWidth - 9, the point finishLevel also uses. 45 ms of updates
        // move the scroll one pixel to 1096, and the next 45 ms ends the level.
        world.scrollPos = 1095;
        assertFalse(world.update(44));
        assertFalse(world.update(1));
        assertEquals(1096, world.scrollPos);
        assertTrue(world.update(45));
    }
}
