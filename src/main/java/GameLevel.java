/*
 * Runs one side-scrolling level. loadLevel reads a row of levelTable to pick the map file, tile
 * set, background and sizes, loads images and the map, and prepares sprite slots, explosion
 * effects and three strip images that cache drawn tiles. Each update advances scrolling on a fixed
 * delay, updates live sprites, scans the hole layer to spawn sprites as their columns reach
 * position, and steps the effects. paint then draws the cached strips, sprites, lamp overlays,
 * explosions and bars over unused screen space. adjustCamera picks a focus target that updateFocus
 * approaches step by step.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameLevel
{
    /**
     * Set only at the end of a successful loadLevel and cleared by unload; update and paint do
     * nothing while it is false.
     */
    private boolean loaded = false;
    private static final int FIXED_THREE_QUARTERS = Utils.fixedDiv(Utils.toFixed(3), Utils.toFixed(4));
    
    public final int levelCount = 12;
    
    /**
     * Layer numbers passed to drawMap, whose switch uses them as case labels; that works because
     * final fields with constant initializers are compile-time constants.
     */
    public final int layerTiles = 0;
    public final int layerLamps = 1;
    public final int layerHoles = 2;
    public final int layerOverlay = 3;
    
    /**
     * A lamp id minus lampTileBase indexes overlays; ids from holeTileBase up to but not including
     * holeTileEnd mark sprite spawn points.
     */
    private final int lampTileBase = 121;
    private final int holeTileBase = 131;
    private final int holeTileEnd = 135;
    
    /**
     * Row-major map ids; each row stores the map's columns twice side by side, so the row length
     * is mapWidth once loadLevel has doubled it.
     */
    public int[] tileIds;
    public int[] tileOverlays;
    public int mapWidth, mapHeight;
    public int levelIndex, tileSetIndex;
    public int tileCount, tilesPerRow;    
    
    public int viewWidth, viewHeight;
    public int holeSpacing, halfWidth;
    public int scrollPos, cameraY, tickAccum;
    public int scrollX;
    private Image tiles;
    private Image[] overlays;
    private Image background;
    private Image[] layerImages;
    /**
     * Screen x of each cached strip; each moves left one pixel per scroll tick and jumps to the
     * right edge once fully off screen.
     */
    private int[] layerScroll = { 0, 0, 0 };
    /**
     * When true, the next paint fills strips 0 and 1 from scratch and draws tiles straight to the
     * screen.
     */
    private boolean firstDraw = true;
    /**
     * Keeps the in-place halving of tileData to a single run, so loading another level does not
     * halve the values again.
     */
    private boolean tileDataHalved = false;
    /**
     * One row per level. The code reads index 0 as map width, 1 as map height, 2 as the map file
     * number, 3 as the tile set, 4 as tileCount, 5 as tilesPerRow, 6 as the background number and
     * 7 as a flag for extra tile drawing.
     */
    public byte[][] levelTable = {
        { 80, 8, 0, 0, 100, 50, 0, 0 },
        { 80, 8, 1, 0, 100, 50, 1, 0 },
        { 80, 8, 2, 0, 100, 50, 2, 0 },
        { 80, 8, 1, 0, 100, 50, 3, 0 },
        
        { 90, 8, 3, 1, 100, 50, 0, 0 },
        { 90, 8, 4, 1, 100, 50, 1, 0 },
        { 80, 8, 5, 1, 100, 50, 1, 1 },
        { 80, 8, 6, 1, 100, 50, 2, 1 },
        { 90, 8, 3, 1, 100, 50, 3, 0 },
        
        { 80, 8, 7, 2, 100, 50, 0, 0 },
        { 80, 8, 8, 2, 100, 50, 2, 0 },
        { 80, 8, 7, 2, 100, 50, 3, 0 },
    };
    
    /**
     * Per tile set, the tile ids that have extra data; getTileInfo uses an id's position here to
     * select a five-value entry in tileData.
     */
    private byte[][] tileFlags = {
        { 0, 6, 12, 19, 26, 32, 50, 54, 56, 60, 68 },
        { 13, 14, 16, 18, 51, 56, 60, 62, 67, 72, 81, 82  },
        { 0, 1, 2, 3, 23, 25, 29, 33, 37, 38, 48 },
    };
    
    /**
     * Five values per entry for each tile set, in the same order as tileFlags; loadLevel halves
     * the last four of each entry.
     */
    private byte[][] tileData = {
        {            
            0,  8,  5, 17, 21, 
            0,  8,  4, 15, 22, 
            0,  8,  4, 15, 20,
            0,  4,  3, 24, 20,  
            0,  9,  7, 13, 18,  
            0,  6,  5, 18, 24,  
            1,  3,  9, 29, 19,  
            1,  1,  1, 16, 29,
            1,  3,  4, 26, 27,
            1,  3,  4, 28, 27,
            1,  0,  3, 16, 27
        },
        {
            0, 0, 0, 16, 16,
            1, 0, 0, 16, 28,
            1, 0, 0, 16, 25,
            0, 0, 0, 16, 16,
            0, 7, 2, 17, 12, 
            0, 0, 0, 16, 16,
            1, 0, 2, 16, 30,
            1, 0, 2, 16, 30,
            0, 6, 0, 22, 15, 
            1, 0, 0, 16, 27,
            1, 0, 0, 16, 32, 
            0, 0, 0, 16, 16
        },
        
        {
            0, 0, 0, 16, 16,
            0, 0, 0, 16, 16,
            0, 0, 0, 16, 16,
            0, 0, 0, 16, 16,
            1, 0, 4, 16, 27,
            1, 3, 4, 28, 27,
            1, 0, 0, 32, 30,
            1, 2, 4, 30, 27,
            0, 0, 0, 16, 16,
            0, 0, 0, 32, 16,
            0, 0, 0, 16, 16
        }
    };
    
    public final int spriteCount = 30;
    private final int effectCount = 10;
    private final int spriteSlots = 30;
    /**
     * Sprite slots; a state of -1 marks a free slot.
     */
    public Enemy[] sprites;
    private final int effectDuration = 100;
    private Image explosionImage;
    /**
     * Each effect holds five ints: [0] animation frame or -1 when free, [1] elapsed time, [2] and
     * [3] position in level coordinates, [4] start delay.
     */
    private int effects[][];
    /**
     * Bonus kinds hit this frame, read up to the first -1; update overwrites the list with -1 at
     * the start of the next frame.
     */
    public int[] collectedBonuses = new int[spriteSlots + 10];
    
    public int[] tallies = new int[4];
    public int focusX, targetFocusX, focusY, targetFocusY;
    /**
     * The last four focus positions, oldest first; -1 marks entries not filled since setFocus.
     */
    public int[] historyX = new int[] { -1, -1, -1, -1 };
    public int[] historyY = new int[] { -1, -1, -1, -1 };
    
    public int levelNumber;
    
    /**
     * Elapsed time that must accumulate before one scroll step.
     */
    private final long frameDelay = 45;
    
    /**
     * Arithmetic shift, so results round toward minus infinity: 17 gives 8, -3 gives -2.
     */
    public static int halve(int value) {
        return (value >> 1);
    }
        
    /**
     * Layer 0 reads tileIds and layer 1 reads tileOverlays; other layers, an out shorter than 7 or
     * a coordinate outside the map return false. out[0] gets the id, and a match in tileFlags sets
     * out[1] to its position plus 2.
     */
    public boolean getTileInfo(int tilex, int tiley, int layer, int[] out) {
        int i;
        int[] tiles;
        
        tiles = (layer == 0) ? tileIds : ((layer == 1) ? tileOverlays : null);
        if (tiles != null && out != null && out.length >= 7) {
            if (tilex > 0 && tilex < mapWidth && tiley > 0 && tiley < mapHeight) {
                out[0] = tiles[tilex + tiley * mapWidth];
            } else {
                return false;
            }
            for (i = 0; i < tileFlags[tileSetIndex].length; i++) {
                if (tileFlags[tileSetIndex][i] == out[0]) {
                    out[1] = i + 2;
                    break;
                }
            }
            
            if (out[1] > 1) {
                for (i = 0; i < 5; i++) {
                    // Position p in tileFlags maps to tileData offset 5 * p: the third listed id
                    // gives out[1] = 4 and copies tileData entries 10 to 14 into out[2..6].
                    out[2 + i] = tileData[tileSetIndex][5 * (out[1] - 2) + i];
                }
            }
                
            return true;
        }
        
        return false;
    }
    
    private void spawnSprite(int x, int y) {
        int i;
        
        // The first free slot takes the spawn; with all 30 slots busy the spawn is dropped.
        for (i = 0; i < spriteSlots; i++) {
            if (sprites[i].state == -1) {
                sprites[i].trySpawn(x, y, scrollPos);
                return;
            }
        }
    }
    
    public void spawnEffects(int left, int top, int right, int bottom, int force) {
        int i, nspawns;
        
        // force -1 restarts every effect at a random spot in the rectangle with a random delay
        // between 0 and 100. force 1 starts one free effect at (left, top) with no delay. A larger
        // force starts up to force - 1 free effects at random spots with delays up to 400. Free
        // means frame -1; force 0 does nothing.
        for (i = 0, nspawns = 0; i < effectCount; i++) {
            if (force == -1) {
                effects[i][1] = 0;
                effects[i][0] = 0;
                effects[i][4] = Utils.randomRange(0, 100);
                effects[i][2] = Utils.randomRange(left, right);
                effects[i][3] = Utils.randomRange(top, bottom);
            } else {
                if (effects[i][0] == -1) {
                    if (force == 1) {
                        // In this mode left and top are stored as x and y, and the effect starts
                        // at once.
                        effects[i][4] = effects[i][1] =  effects[i][0] = 0;
                        effects[i][2] = left;
                        effects[i][3] = top;
                        return;
                    } else if (force > 1) {
                        effects[i][1] = 0;
                        effects[i][0] = 0;
                        effects[i][4] = Utils.randomRange(0, 400);
                        effects[i][2] = Utils.randomRange(left, right);
                        effects[i][3] = Utils.randomRange(top, bottom); 
                        
                        // With force 3, two effects start and the loop stops.
                        if (++nspawns >= force - 1) {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Jumps both focus and target to the point and clears the history, so updateFocus has nothing
     * left to move.
     */
    public void setFocus(int x, int y) {
        for (int i = 0; i < 4; i++) {
            historyX[i] = historyY[i] = -1;
        }
        
        targetFocusX = focusX = x;
        targetFocusY = focusY = y;
    }
    
    public void adjustCamera(int direction) {
        int i, centre;
        int nearestX = 50000;
        int nearestY = 50000;
        
        int offset = 3;
        // Directions are 0 left, 1 right, 2 up, 3 down. The search axis starts at the far sentinel
        // its comparison must beat: -50000 when seeking the largest centre below the focus, 50000
        // when seeking the smallest above it.
        if (direction == 0) {
            nearestX = -50000;
        } else if (direction == 2) {
            nearestY = -50000;
        }
        
        for (i = 0; i < spriteSlots; i++) {
            if (sprites[i].state != -1) {
                // Sprite x is turned into screen space by subtracting scrollPos; y is shifted by
                // cameraY in the vertical cases.
                centre = (sprites[i].x - scrollPos) + (sprites[i].width >> 1);
                switch (direction) {
                    case 0: 
                        if (centre < focusX && centre > nearestX)
                            nearestX = centre;
                        break;
                    case 1:
                        if (centre > focusX && centre < nearestX)
                            nearestX = centre;
                        break;
                    case 2:
                        if ((centre = (sprites[i].y + cameraY) + (sprites[i].height >> 1)) < focusY && centre > nearestY)
                            nearestY = centre;
                        break;
                    case 3:
                        if ((centre = (sprites[i].y + cameraY) + (sprites[i].height >> 1)) > focusY && centre < nearestY)
                            nearestY = centre; 
                        break;
                }
            }
        }
        
        // A sentinel left in place means no sprite lay that way; the target then steps by 3. The
        // axis not searched keeps its sentinel and its target is left unchanged.
        if (nearestX != 50000 && nearestX != -50000) {
            targetFocusX = nearestX;
        } else {
            if (direction < 2)
                targetFocusX = focusX + ((direction == 0) ? -offset : offset);
        }

        if (nearestY != 50000 && nearestY != -50000) {
            targetFocusY = nearestY;
        } else {
            if (direction > 1)
                targetFocusY = focusY + ((direction == 2) ? -offset : offset);
        }        
        
        // Keeps the target within 0..viewWidth and within cameraY..cameraY + 64, the band paint
        // covers with the map.
        if (targetFocusX > viewWidth) targetFocusX = viewWidth;
        if (targetFocusX < 0) targetFocusX = 0;
        if (targetFocusY > cameraY + 64) targetFocusY = cameraY + 64;
        if (targetFocusY < cameraY) targetFocusY = cameraY;
    }
    
    /**
     * Moves the focus up to 20 toward its target per call, snapping on overshoot; x is closed
     * first, and y moves only once x matches. Example: focusX 10 with target 45 goes to 30, then
     * 45.
     */
    public void updateFocus() {
        historyX[0] = historyX[1];
        historyX[1] = historyX[2];
        historyX[2] = historyX[3];
        historyX[3] = focusX;
        historyY[0] = historyY[1];
        historyY[1] = historyY[2];
        historyY[2] = historyY[3];
        historyY[3] = focusY;
        
        if (focusX < targetFocusX) {
            focusX += 20;
            if (focusX > targetFocusX) {
                focusX  = targetFocusX;
            }
        } else if (focusX > targetFocusX) {
            focusX -= 20;
            if (focusX < targetFocusX) {
                focusX = targetFocusX;
            }
        } else if (focusY > targetFocusY) {
            focusY -= 20;
            if (focusY < targetFocusY) {
                focusY = targetFocusY;
            }
        } else if (focusY < targetFocusY){
            focusY += 20;
            if (focusY > targetFocusY) {
                focusY = targetFocusY;
            }
        }
    }
    
    /**
     * A radius of -1 is a screen-wide hit that uses radius 500 and scatters explosions across the
     * view. The kinds of the bonuses hit (state group 8) are queued for the caller.
     */
    public boolean hitSprites(int x, int y, int radius, boolean explode) {
        int i, n;
        boolean result;
        
        result = false;
        n = 0;
        
        // Converts the screen point to level coordinates, the inverse of the shift paint applies
        // when drawing sprites and effects.
        x += scrollPos;
        y -= cameraY;
        
        for (i = 0; i < spriteSlots; i++) {
            if (sprites[i].state != -1 && sprites[i].hitTest(x, y, (radius == -1) ? 500 : radius)) {
                if (sprites[i].stateGroup() == 8) {
                    // state - 8 gives the bonus kind. n restarts at 0 on every call, and the -1
                    // entries left by update's clearing mark the end of the list.
                    collectedBonuses[n++] = sprites[i].state - 8;
                }
                result = true;
            }
        }
        
        if (explode) {
            if (radius == -1) {
                // The rectangle is in level coordinates, inset 20 pixels from each side of the
                // view.
                spawnEffects(scrollPos + 20, 0, scrollPos + viewWidth - 20, viewHeight, -1);
            } else {
                spawnEffects(x, y, x, y, 1);
            }
        }
        
        return result;
    }   
    
    /**
     * Clears loaded first so update and paint stop before touching the arrays nulled here;
     * collectedBonuses is recreated by loadLevel.
     */
    public void unload() {
        loaded = false;
        
        tileIds = null;
        tileOverlays = null;
        tiles = null;
        layerImages = null;
        background = null;
        overlays = null;
        sprites = null;
        effects = null;
        explosionImage = null;
        collectedBonuses = null;
        
        System.gc();
    }
    
    public boolean loadLevel(int level, int viewWidth, int viewHeight) {
        int i, j, n;
        DataInputStream f;
        
        unload();
        resetProgress();
        
        // Returns false for a level at or past levelCount, a missing image or an unreadable map,
        // with the level left unloaded.
        if (level >= levelCount) {
            return false;
        }
        
        collectedBonuses = new int[spriteSlots + 10];
        
        levelNumber = level + 1;
        levelIndex = level;
        tileSetIndex = levelTable[level][3];
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        // With a 240-pixel view, holes are 70 apart and strips 120 wide.
        holeSpacing = (viewWidth - 30) / 3;
        halfWidth = viewWidth / 2;
        scrollX = 0;        
        
        overlays = new Image[7];
        
        // Each image loads only if the previous one did, so checking overlays[6] alone covers the
        // whole chain.
        tiles = Utils.loadImage("/tile" + tileSetIndex + ".png");
        if (tiles != null) {
            background = Utils.loadImage("/back" + levelTable[level][6] + ".png");
        }
        
        if (background != null) {
            overlays[0] = Utils.loadImage("/shadow.png");
        }
        
        if (overlays[0] != null) {
            overlays[1] = Utils.loadImage("/lamp.png");
        }
        
        if (overlays[1] != null) {
            overlays[2] = Utils.loadImage("/fence.png");
        }
        
        if (overlays[2] != null) {
            overlays[3] = Utils.loadImage("/hole.png");
        }
        
        if (overlays[3] != null) {
            overlays[4] = Utils.loadImage("/o0.png");
        }
        
        if (overlays[4] != null) {
            overlays[5] = Utils.loadImage("/o1.png");
        }
        
        if (overlays[5] != null) {
            overlays[6] = Utils.loadImage("/o2.png");
        }
        
        if (overlays[6] == null) {
            unload();
            return false;
        }
        
        
        mapWidth = levelTable[level][0];
        mapHeight = levelTable[level][1];
        // Twice the map width, because every row is stored twice side by side.
        tileIds = new int[mapWidth * 2 * mapHeight];
        tileOverlays = new int[mapWidth * 2 * mapHeight];
        tileCount = levelTable[level][4];
        tilesPerRow = levelTable[level][5];
        // Centres the map vertically: an 8-row map is 64 pixels, so a 100-pixel view gives cameraY
        // 18; a view shorter than the map gives a negative value.
        cameraY = -((mapHeight * 8) - viewHeight) / 2;
        
        try {
            Utils.log("loading level: /" + levelTable[level][2] + ".map");
            f = new DataInputStream(this.getClass().getResourceAsStream("/" + levelTable[level][2] + ".map"));
            
            for (i = 0; i < mapHeight; i++) {
                for (j = 0; j < mapWidth * 2; j++) {
                    n = j + i * mapWidth * 2;
                    // Columns in the second half copy the entry mapWidth earlier in the same row,
                    // so only the first mapWidth bytes per row come from the file; with mapWidth
                    // 80, column 85 repeats column 5.
                    tileIds[n] = (j >= mapWidth) ? tileIds[n - mapWidth] : f.readUnsignedByte();
                    // Out-of-range ids become -1, which drawMap never draws.
                    if (tileIds[n] > tileCount || tileIds[n] < 0) {
                        tileIds[n] = -1;
                    }
                }
            }
            
            for (i = 0; i < mapHeight; i++) {
                for (j = 0; j < mapWidth * 2; j++) {
                    n = j + i * mapWidth * 2;
                    // Overlays are not range-checked, which keeps lamp and hole ids such as 121
                    // and 131, above every tileCount in levelTable.
                    tileOverlays[n] = (j >= mapWidth) ? tileOverlays[n - mapWidth] : f.readUnsignedByte(); 
                }
            }
            
            // From here on mapWidth is the doubled row length used for all indexing.
            mapWidth *= 2;
            f.close();
            
        } catch (IOException e) {
            Utils.log("can't read map");
            unload();
            return false;
        }
        
        sprites = new Enemy[spriteCount];
        for (i = 0; i < spriteCount; i++) {
            sprites[i] = new Enemy();
        }

        explosionImage = Utils.loadImage("/expl.png");
        
        effects = new int[effectCount][5];
        for (i = 0; i < effectCount; i++) {
            effects[i][0] = -1;
            effects[i][1] = effects[i][2] = effects[i][3] = effects[i][4] = 0;
        }
        
        // Halves tileData in place on the first load only, as Enemy.loadAssets halves frameTable
        // once.
        for (i = 0; i < tileFlags.length && !tileDataHalved; i++) {
            // An entry 0, 8, 5, 17, 21 becomes 0, 4, 2, 8, 10; the first value of each entry is
            // left as is.
            for (j = 0; j < tileData[i].length; j += 5) {
                tileData[i][j + 1] = (byte) halve(tileData[i][j + 1]);
                tileData[i][j + 2] = (byte) halve(tileData[i][j + 2]);
                tileData[i][j + 3] = (byte) halve(tileData[i][j + 3]);
                tileData[i][j + 4] = (byte) halve(tileData[i][j + 4]);
            }
        }        
        tileDataHalved = true;

        layerImages = new Image[4];
        // Strips start at 0, half a view and a full view, so two cover the screen and the third
        // waits at the right edge.
        layerScroll[0] = 0;
        layerScroll[1] = halfWidth;
        layerScroll[2] = viewWidth;        
        
        for (i = 0; i < 3; i++) {
            // Half the view wide and 64 pixels high, the height of the 8-row maps in levelTable.
            layerImages[i] = Image.createImage(halfWidth, 64);
        }
        
        firstDraw = true;
        
        loaded = true;
        return true;
    }
    
    public void resetProgress() {
        tallies[0] = tallies[1] = tallies[2] = tallies[3] = 0;
        scrollPos = 0;
        tickAccum = 0;
    }
    
    /**
     * Returns true once the view's right edge comes within 8 pixels of the map's end; otherwise
     * false, including when nothing is loaded.
     */
    public boolean update(long elapsedTime) {
        int i;
        
        if (!loaded) {
            return false;
        }
        
        // Clears the bonus list that was queued on the previous frame, stopping at the
        // first -1.
        for (i = 0; i < 40; i++) {
            if (collectedBonuses[i] != -1) {
                collectedBonuses[i] = -1;
            } else {
                break;
            }
        }
        
        tickAccum += elapsedTime;
        // Scrolling moves one pixel each time the accumulated time reaches frameDelay; leftover
        // time is dropped because tickAccum resets to 0.
        if (tickAccum >= frameDelay) {
            scrollPos += 1;
            scrollX += 8;
            
            // A doubled mapWidth of 160 is 1280 pixels; with a 240-pixel view this fires when
            // scrollPos reaches 1033.
            if (((mapWidth * 8) - (scrollPos + viewWidth)) < 8) {
                return true;
            }
            
            tickAccum = 0;
            
            for (i = 0; i < 3; i++) {
                layerScroll[i]--;
                // A strip is fully off the left once its x reaches -halfWidth; it then jumps to
                // the right edge, where paint refills it column by column.
                if (layerScroll[i] <= -halfWidth) {
                    layerScroll[i] = viewWidth;
                }
            }
           
            // While the focus has not reached its target, the target moves one pixel left per
            // scroll tick.
            if (focusX != targetFocusX) {
                targetFocusX--;
            }
        }
        
        for (i = 0; i < spriteCount; i++) {
            if (sprites[i].state != -1) {            
                sprites[i].update(elapsedTime, scrollPos);
            }
        }
        
        // Scanning the hole layer without Graphics spawns sprites and clears their hole ids.
        drawMap(null, layerHoles, scrollPos, cameraY, viewWidth, false);
        
        for (i = 0; i < effectCount; i++) {
            // A positive delay runs out first and is then cleared; only after that does the effect
            // animate. Each frame lasts effectDuration, and after 8 frames the effect is freed.
            if (effects[i][4] > 0) {
                effects[i][1] += elapsedTime;
                if (effects[i][1] >= effects[i][4]) {
                    effects[i][1] = effects[i][4] = 0;
                }
            } else {
                if (effects[i][0] != -1) {
                    effects[i][1] += elapsedTime;
                    if (effects[i][1] >= effectDuration) {
                        effects[i][1] = 0;
                        if(++effects[i][0] >= 8) {
                            effects[i][0] = -1;
                        }
                    }
                }
            }
        }
        
        return false;
    }    
    
    // reverse: only the last visible column is processed
    private void drawMap(Graphics g, int layer, int offset, int offsetY, int clip, boolean reverse) {
        int i, j, firstColumn, endColumn, srcY, rowStart, srcX, tileIndex, overlayIndex, tileSize, screenX, screenY;
        
        // Columns span pixels offset to offset + clip plus one extra for partial tiles; endColumn
        // is exclusive and capped at mapWidth - 1. Offset 120 and clip 120 give columns 15 to 30.
        firstColumn = offset / 8;
        endColumn = (offset + clip) / 8 + 1;
        if (firstColumn < 0) {
            firstColumn = 0;
        }
        
        if (endColumn >= mapWidth) {
            endColumn = mapWidth - 1;
        }
        
        for (i = 0; i < mapHeight; i++) {
            j = (reverse) ? endColumn - 1 : firstColumn;

            if (g != null) {
                // The clip width of clip + 1 keeps drawing into a strip within its width.
                g.setClip(0, 0, clip + 1, viewHeight);
            }
            
            for (; j < endColumn; j++) {
                
                screenX = j * 8 - offset;
                screenY = i * 8 + offsetY;
                tileIndex = tileIds[j + i * mapWidth];
                overlayIndex = tileOverlays[j + i * mapWidth];
                
                switch (layer) {
                
                case layerTiles:
                    // Columns at or past the clip width are skipped on every row.
                    if (screenX >= clip) {
                        continue;
                    }
                    
                    // On the first row each column also gets the background and, when levelTable
                    // flag 7 is 1, a fixed stack of six tiles starting two rows down, before its
                    // own tiles.
                    if (i == 0) {
                        if (g != null) {
                            g.setClip(0, 0, clip + 1, viewHeight);
                        }
                        
                        g.drawImage(background, screenX, offsetY, Graphics.TOP | Graphics.LEFT);
                        
                        if (levelTable[levelIndex][7] == 1) {
                            tileSize = 8;
                            Utils.drawImageClipped(g, screenX, offsetY + 2 * tileSize, tiles,
                                    10 * tileSize, 0, 10 * tileSize + tileSize, tileSize);
                            Utils.drawImageClipped(g, screenX, offsetY + 2 * tileSize + tileSize, tiles,
                                    6 * tileSize + (tileSize >> 1), 0, 6 * tileSize + tileSize + (tileSize >> 1), tileSize);
                            Utils.drawImageClipped(g, screenX, offsetY + 2 * tileSize + 2 * tileSize, tiles,
                                    8 * tileSize + (tileSize >> 1), 0, 8 * tileSize + tileSize + (tileSize >> 1), tileSize);
                            Utils.drawImageClipped(g, screenX, offsetY + 2 * tileSize + 3 * tileSize, tiles,
                                    0, 0, tileSize, tileSize);
                            Utils.drawImageClipped(g, screenX, offsetY + 2 * tileSize + 4 * tileSize, tiles,
                                    2 * tileSize, 0, 2 * tileSize + tileSize, tileSize);
                            Utils.drawImageClipped(g, screenX, offsetY + 2 * tileSize + 5 * tileSize, tiles,
                                    2 * tileSize, 0, 2 * tileSize + tileSize, tileSize);
                        }
                    }
                    
                    if (tileIndex >= 0 && tileIndex < tileCount) {
                        // With tilesPerRow 50, id 73 is row 1, column 23, so its source rectangle
                        // starts at x 184, y 8.
                        srcY = tileIndex / tilesPerRow;
                        rowStart = srcY * tilesPerRow;
                        srcX = (tileIndex - rowStart) * 8;
                        srcY *= 8;
                        Utils.drawImageClipped(g, screenX, screenY, tiles, srcX, srcY, srcX + 8, srcY + 8);
                    }
                    
                    // The overlay is drawn over the base tile unless it repeats it or lies outside
                    // the tile range, which also leaves out lamp and hole ids.
                    if (overlayIndex >= 0 && overlayIndex < tileCount && overlayIndex != tileIndex) {
                        srcY = overlayIndex / tilesPerRow;
                        rowStart = srcY * tilesPerRow;
                        srcX = (overlayIndex - rowStart) * 8;
                        srcY *= 8;
                        Utils.drawImageClipped(g, screenX, screenY, tiles, srcX, srcY, srcX + 8, srcY + 8);
                    }
                    break;
                    
                case layerLamps:
                    // The lamp image is centred on the tile horizontally and its bottom aligned
                    // with the tile's bottom; background 3 leaves out overlay 0.
                    overlayIndex -= lampTileBase;
                    if (overlayIndex >= 0 && overlayIndex < overlays.length && (levelTable[levelIndex][6] != 3 || overlayIndex != 0)) {
                        g.drawImage(overlays[overlayIndex], screenX + ((8 - overlays[overlayIndex].getWidth()) >> 1),
                                screenY - overlays[overlayIndex].getHeight() + 8, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                    
                case layerHoles:
                    // With holeSpacing 70, hole id 132 spawns once its screen x is in 70..139;
                    // clearing the id keeps it from spawning again.
                    if (overlayIndex >= holeTileBase && overlayIndex < holeTileEnd && (screenX / holeSpacing) == (overlayIndex - holeTileBase)) {
                        spawnSprite(j, i);
                        tileOverlays[j + i * mapWidth] = -1;
                    }
                    break;
                }
            }
        }
    }    
    
    /**
     * Drawing order is tile strips, sprites with last argument 0, lamps, sprites with last
     * argument 1, explosions, the repeating tile columns, then black bars.
     */
    public void paint(Graphics g) {
        int i, j;
        
        if (!loaded) {
            return;
        }
        
        g.setClip(0, 0, viewWidth, viewHeight);
        
        // After the first frame tiles come only from the strips. A strip right of halfWidth is
        // still entering from the right, so only the column at the view's right edge is redrawn
        // into it.
        if (firstDraw == false) {
            for (i = 0; i < 3; i++) {
                if (layerScroll[i] > halfWidth) {
                    drawMap(layerImages[i].getGraphics(), layerTiles, scrollPos + layerScroll[i], 0, viewWidth - layerScroll[i], true);
                }
                g.drawImage(layerImages[i], layerScroll[i], cameraY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // Strips 0 and 1 are filled for the left and right halves, and tiles go straight to
            // the screen for this frame; strip 2 starts at the right edge and fills as it enters.
            drawMap(layerImages[0].getGraphics(), layerTiles, scrollPos, 0, halfWidth, false);
            drawMap(layerImages[1].getGraphics(), layerTiles, scrollPos + halfWidth, 0, halfWidth, false);
            drawMap(g, layerTiles, scrollPos, cameraY, viewWidth, false);
            firstDraw = false;
        }
        
        g.setClip(0, 0, viewWidth, viewHeight);
        
        for (i = 0; i < spriteCount; i++) {
            if (sprites[i].state != -1) {
                sprites[i].draw(g, scrollPos, cameraY, 0);
            }
        }
        
        g.setClip(0, 0, viewWidth, viewHeight);
        drawMap(g, layerLamps, scrollPos, cameraY, viewWidth, false);
        
        g.setClip(0, 0, viewWidth, viewHeight);
        for (i = 0; i < spriteCount; i++) {
            if (sprites[i].state != -1) {
                sprites[i].draw(g, scrollPos, cameraY, 1);
            }
        }
        
        // i is reused as the 16-pixel explosion frame size; frame k is cut from x = 16k of
        // explosionImage and centred on the effect.
        i = 16;
        
        g.setClip(0, 0, viewWidth, viewHeight);
        for (j = 0; j < effectCount; j++) {
            // Only effects whose delay has run out are drawn.
            if (effects[j][0] != -1 && effects[j][4] == 0) {
                Utils.log("oops");
                Utils.drawImageClipped(g, effects[j][2] - scrollPos - (i >> 1), effects[j][3] + cameraY - (i >> 1),
                                   explosionImage, effects[j][0] * i, 0, effects[j][0] * i + i, i);
            }
        }
        
        g.setClip(0, 0, viewWidth, viewHeight);
        
        if (levelTable[levelIndex][7] == 1) {
            // Draws a column of one tile every 300 pixels, moving with scrollX; the loop starts at
            // the first such column at or left of x 0, so scrollX 650 starts i at -50.
            for (i = scrollX / 300 * 300 - scrollX; i < viewWidth; i += 300) {
                for (j = cameraY; j < cameraY + 64; j += 8) {
                    Utils.drawImageClipped(g, i, j, tiles, 46 * 8, 0, 46 * 8 + 8, 8);
                }
            }
        }
        
        g.setClip(0,0, viewWidth, viewHeight);
            // A positive cameraY means the map is shorter than the view; these bars cover the
            // bands above and below it.
            if (cameraY > 0) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, viewWidth, cameraY);
                g.fillRect(0, viewHeight - cameraY, viewWidth, cameraY);
            }
    }
}
