/*
 * Reusable enemy slots: trySpawn fills a slot from level tile data, then update moves it through
 * phases 0 (appear), 1 (wait), 2 (fire, damaging the view), 3 (retreat) and 4 (hit), and returns
 * true once it reaches phase -1. hitTest moves a slot into the hit or retreat phase. setPhase
 * picks the animation row and start frame for each phase, advanceFrame steps the frames, and draw
 * shows the current frame cut from a horizontal strip image. All instances share static images,
 * the level, the view and two tables: frameTable describes strips and stateTable describes
 * per-type movement, animation rows, muzzle offset and draw layer. loadAssets must run before any
 * other call, because the static level, view and images are only set there.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Enemy {

    /**
     * Loads one strip image per frameTable row, named from column 0, plus the fire overlay, and
     * stores the level and view for every instance. Column 3 of the shared frameTable is rewritten
     * in place through GameLevel.halve, so a second call transforms the already transformed widths
     * again. Returns true in every case; an image that fails to load leaves a null entry, as
     * Utils.loadImage returns null.
     */
    public static boolean loadAssets(GameLevel newLevel, GameCanvas newView) {
        int index;
        releaseAssets();
        level = newLevel;
        view = newView;
        frameImages = new Image[19];
        fireImage = Utils.loadImage("/fire.png");
        index = 0;
        while (index < 19) {
            frameImages[index] = Utils.loadImage("/a" + frameTable[index][0] + "_0.png");
            index++;
        }
        index = 0;
        while (index < 19) {
            frameTable[index][3] = GameLevel.halve(frameTable[index][3]);
            Utils.log("/a" + frameTable[index][0] + "_0.png width: " + frameTable[index][3]);
            index++;
        }
        return true;
    }

    /**
     * Drops the shared level reference and requests garbage collection; the images and the view
     * stay referenced until loadAssets replaces them.
     */
    public static void releaseAssets() {
        level = null;
        System.gc();
    }

    /**
     * Width of one frame of the row named by stateTable column 2 for a type; after loadAssets this
     * is the transformed value.
     */
    public static int frameWidth(int type) {
        return frameTable[stateTable[type][2]][3];
    }

    /**
     * Height of that row's whole strip image, which is one frame tall because frames lie side by
     * side horizontally.
     */
    public static int frameHeight(int type) {
        return frameImages[stateTable[type][2]].getHeight();
    }

    /**
     * Maps a type to a group named after the group's first type: 0..7 give 0, 8..10 give 8, 11 and
     * up give 11, and a free slot (state -1) gives -1. update, setPhase, draw and hitTest all
     * switch on this value.
     */
    public int stateGroup() {
        int group;
        if (state < 0) {
            group = -1;
        } else if (state < 8) {
            group = 0;
        } else if (state < 11) {
            group = 8;
        } else {
            group = 11;
        }
        return group;
    }

    /**
     * True for types whose stateTable column 0 is 2 or more; these slide in from outside the view
     * and move horizontally instead of staying at their tile. False for a free slot.
     */
    public boolean isAirborne() {
        return (state >= 0) && (stateTable[state][0] >= 2);
    }

    // Steps the animation; returns true when a non-looping animation has reached its end.
    private boolean advanceFrame(long delta, boolean forward, boolean loop) {
        boolean finished = false;
        // At the boundary frame (the last when playing forward, the first when playing backward)
        // the timer resets and the animation either wraps to the other end or reports completion;
        // without looping it stays on the boundary frame.
        if (forward ? frameIndex >= (frameTable[animIndex][1] - 1) : frameIndex == 0) {
            frameTimer = 0;
            if (loop) {
                if (forward) {
                    frameIndex = 0;
                } else {
                    frameIndex = (byte)(frameTable[animIndex][1] - 1);
                }
            } else {
                finished = true;
            }
        } else {
            // Otherwise time accumulates until it reaches the row's frame duration in column 2;
            // any surplus is dropped when the timer resets, so with an 80 ms duration and 50 ms
            // updates the frame changes every second update.
            frameTimer = frameTimer + delta;
            if (frameTimer >= frameTable[animIndex][2]) {
                if (forward) {
                    frameIndex++;
                } else {
                    frameIndex--;
                }
                frameTimer = 0;
            }
        }
        return finished;
    }

    /**
     * Tries to place this slot on tile (col,row) using the tile and its right neighbour, picking a
     * type and a rectangle, then enters phase 0. Returns false and leaves the slot unchanged when
     * either lookup fails or no branch yields a type. scrollX is the left edge of the visible area
     * and is used to place moving types.
     */
    public boolean trySpawn(int col, int row, int scrollX) {
        int index;
        int[] cellInfo = new int[7];
        int[] nextCellInfo = new int[7];
        int spawnY = 0;
        int type = 0;
        int spawnX = 0;
        int spawnWidth = -1;
        int spawnHeight = -1;
        boolean spawned;
        index = 0;
        // Every entry of both buffers starts at -1, so any entry the lookup leaves untouched reads
        // as -1.
        while (index < 7) {
            cellInfo[index] = -1;
            index++;
        }
        index = 0;
        while (index < 7) {
            nextCellInfo[index] = -1;
            index++;
        }
        // the right-hand neighbour cell is only queried when the first lookup succeeds
        if (level.getTileInfo(col, row, 0, cellInfo) && level.getTileInfo(col + 1, row, 1, nextCellInfo)) {
            // When cellInfo[1] exceeds 1 the tile supplies the rectangle; a neighbour code above
            // 139 forces type 11.
            if (cellInfo[1] > 1) {
                if (nextCellInfo[0] > 139) {
                    type = 11;
                } else {
                    if (nextCellInfo[0] > 134) {
                        // Neighbour codes 135..139 map to types 8..12, for example 137 gives 10.
                        type = ((8 + nextCellInfo[0]) - 135);
                    } else {
                        // Otherwise the tile's own column 2 gives the type.
                        type = cellInfo[2];
                    }
                }
                // Type 1 is promoted to 2, and type 0 becomes 1 when randomInt(5000) returns
                // 2501..4999, which is 2499 times in 5000.
                if (type == 1) {
                    type = type + 1;
                } else {
                    if (type == 0) {
                        if (Utils.randomInt(5000) > 2500) {
                            type = type + 1;
                        }
                    }
                }
                // Tiles are 8 pixels square: col 3 with cellInfo[3] equal to 2 gives spawnX 26.
                spawnX = (cellInfo[3] + (col * 8));
                spawnY = (cellInfo[4] + (row * 8));
                spawnWidth = cellInfo[5];
                spawnHeight = cellInfo[6];
            } else {
                // Without a tile rectangle, only neighbour codes of 139 and up spawn: above 145
                // gives type 12, and 139..145 give 3..9, so 141 gives 5.
                if (nextCellInfo[0] > 138) {
                    if (nextCellInfo[0] > 145) {
                        type = 12;
                    } else {
                        type = ((nextCellInfo[0] - 139) + 3);
                    }
                    spawnWidth = frameWidth(type);
                    spawnHeight = frameHeight(type);
                    // The frame is centred on the tile's middle column and its bottom rests on the
                    // tile's bottom edge: col 3 and width 16 give 28 - 8 = 20.
                    spawnX = (((col * 8) + 4) - (spawnWidth >> 1));
                    spawnY = (((row + 1) * 8) - spawnHeight);
                } else {
                    return false;
                }
            }
            state = (byte)type;
            counter = 0;
            width = spawnWidth;
            height = spawnHeight;
            y = spawnY;
            targetX = spawnX;
            baseY = spawnY;
            // moving types enter from outside the visible area
            if (stateTable[type][0] < 2) {
                x = spawnX;
            } else {
                // Column 0 equal to 2 starts one width off the left edge, and larger values start
                // one width beyond the right edge; targetX keeps the tile position they slide
                // toward.
                if (stateTable[type][0] == 2) {
                    x = (scrollX - spawnWidth);
                } else {
                    x = (scrollX + view.getWidth() + spawnWidth);
                }
            }
            if (stateGroup() == 0) {
                // The tallies are per group: index 0/2 count spawns and index 1/3
                // count hits, for groups 0 and 11.
                level.tallies[0]++;
            }
            if (stateGroup() == 11) {
                level.tallies[2]++;
            }
            // setPhase must come after state is set, because it selects animation rows from the
            // new type.
            setPhase(0);
            spawned = true;
        } else {
            spawned = false;
        }
        return spawned;
    }

    /**
     * Enters a phase: resets both timers, then picks animIndex and the first frame for the type's
     * group. Phase -1 frees the slot and skips the animation setup.
     */
    public void setPhase(int newPhase) {
        elapsed = 0;
        frameTimer = 0;
        phase = (byte)newPhase;
        if (newPhase == -1) {
            state = -1;
            return;
        } else {
            switch (stateGroup()) {
                case 11:
                    // Non-airborne group 11 types use row 18 and, like group 0, start on the last
                    // frame for phases 1 to 3, so that phase 3 can play the row backwards.
                    if (!isAirborne()) {
                        animIndex = 18;
                        if (newPhase >= 1 && newPhase != 4) {
                            frameIndex = (byte)(frameTable[animIndex][1] - 1);
                        } else {
                            frameIndex = 0;
                        }
                        break;
                    }
                    // airborne ones share the handling below
                case 0:
                    // Airborne types take rows from stateTable: column 2 for phase 0, column 4 for
                    // phases 1 and 2, and column 3 for phase 3, while phase 4 keeps the current
                    // row. They start at frame 0 because they loop forward.
                    if (isAirborne()) {
                        switch (newPhase) {
                            case 0:
                                animIndex = (byte)stateTable[state][2];
                                break;
                            case 1:
                                animIndex = (byte)stateTable[state][4];
                                break;
                            case 2:
                                animIndex = (byte)stateTable[state][4];
                                break;
                            case 3:
                                animIndex = (byte)stateTable[state][3];
                                break;
                            default:
                                break;
                        }
                        frameIndex = 0;
                        break;
                    } else {
                        // Grounded group 0 types own two consecutive frameTable rows, state*2 for
                        // appearing and retreating and state*2+1 for the hit animation, so type 3
                        // uses rows 6 and 7.
                        if (newPhase < 4) {
                            animIndex = (byte)(state * 2);
                        } else {
                            animIndex = (byte)((state * 2) + 1);
                        }
                        // Phases 1 to 3 start on the last frame: phases 1 and 2 hold it, and phase
                        // 3 plays back to frame 0. Phases 0 and 4 play forward from frame 0.
                        if (newPhase >= 1 && newPhase != 4) {
                            frameIndex = (byte)(frameTable[animIndex][1] - 1);
                        } else {
                            frameIndex = 0;
                        }
                        break;
                    }
                case 8:
                    // Group 8 uses rows 15..17 and drives movement through counter: phase 0 counts
                    // from 0 up to 4, phase 3 counts from 4 down to 0, and phase 4 holds a 16.16
                    // fixed-point speed starting at -1/16 (-4096).
                    animIndex = (byte)((state - 8) + 15);
                    frameIndex = 0;
                    counter = 0;
                    if (newPhase == 4) {
                        counter = -riseSpeed;
                    } else {
                        if (newPhase == 3) {
                            counter = 4;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Advances the current phase by delta ms and returns true once the slot is free (phase -1).
     * scrollX is the view's left edge, used to detect when a moving type has left the screen.
     */
    public boolean update(long delta, int scrollX) {
        switch (phase) {
            case 0:
                switch (stateGroup()) {
                    case 0:
                    case 11:
                        // Grounded types play the appear row once and then wait in phase 1;
                        // airborne types loop their row while sliding.
                        if (advanceFrame(delta, true, isAirborne())) {
                            setPhase(1);
                        }
                        if (isAirborne()) {
                            // Every 30 ms an airborne type steps 6 px toward targetX, clamped so
                            // it lands exactly on it, and arriving starts phase 1. Time beyond 30
                            // ms is dropped at each step.
                            elapsed = elapsed + delta;
                            if (elapsed >= 30) {
                                elapsed = 0;
                                if (targetX > x) {
                                    x = x + 6;
                                    if (x > targetX) {
                                        x = targetX;
                                    }
                                } else {
                                    if (targetX < x) {
                                        x = x - 6;
                                        if (x < targetX) {
                                            x = targetX;
                                        }
                                    }
                                }
                                if (x == targetX) {
                                    setPhase(1);
                                }
                            }
                        }
                        break;
                    case 8:
                        // Group 8 advances its slide-in counter every 60 ms, so it is fully in
                        // after 4 steps, about 240 ms.
                        elapsed = elapsed + delta;
                        if (elapsed >= 60) {
                            elapsed = 0;
                            counter = counter + 1;
                            if (counter == 4) {
                                setPhase(1);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (stateGroup()) {
                    case 0:
                        elapsed = elapsed + delta;
                        // Group 0 waits for a time that shrinks with the level, then fires:
                        // levelIndex 4 gives 3000 - 440 = 2560 ms and damage 15 + 3*2 = 21.
                        if (elapsed >= (3000 - (level.levelIndex * 110))) {
                            setPhase(2);
                            view.damage(15 + (3 * (level.levelIndex / 2)));
                        }
                        break;
                    case 8:
                        // Groups 8 and 11 do not fire here; they leave after 3000 ms.
                        elapsed = elapsed + delta;
                        if (elapsed >= 3000) {
                            setPhase(3);
                        }
                        break;
                    case 11:
                        elapsed = elapsed + delta;
                        if (elapsed >= 3000) {
                            setPhase(3);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // Phase 2 lasts 300 ms, the time during which draw shows the muzzle flash, and
                // then the slot retreats.
                elapsed = elapsed + delta;
                if (elapsed >= 300) {
                    setPhase(3);
                }
                break;
            case 3:
                switch (stateGroup()) {
                    case 0:
                    case 11:
                        // Grounded types play their row backwards once and become free; airborne
                        // types loop forward and keep moving.
                        if (advanceFrame(delta, isAirborne(), isAirborne())) {
                            setPhase(-1);
                        }
                        if (isAirborne()) {
                            elapsed = elapsed + delta;
                            if (elapsed >= 30) {
                                elapsed = 0;
                                // Column 0 equal to 2 moves right and other values move left, 6 px
                                // per 30 ms. The slot ends once the frame is fully left of scrollX
                                // or more than one frame width past the view's right edge.
                                x = x + (stateTable[state][0] == 2 ? 6 : -6);
                                if (((scrollX - x) >= frameWidth(state)) || ((x - scrollX) > (level.viewWidth + frameWidth(state)))) {
                                    setPhase(-1);
                                }
                            }
                        }
                        break;
                    case 8:
                        elapsed = elapsed + delta;
                        if (elapsed >= 60) {
                            elapsed = 0;
                            counter = counter - 1;
                            if (counter == 0) {
                                setPhase(-1);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (stateGroup()) {
                    case 0:
                        // Group 0 plays its current row forward once, which for grounded types is
                        // the hit row state*2+1, then ends.
                        if (advanceFrame(delta, true, false)) {
                            setPhase(-1);
                        }
                        break;
                    case 8:
                        // For a hit group 8 slot, y changes by y times counter in fixed point:
                        // with counter -4096 and y 100 the product is -6.25, floored to -7, so y
                        // becomes 93. counter then grows by 1/64 times delta/16 on each update
                        // (delta 32 adds 2048), so the rise turns into a fall until y passes the
                        // view height.
                        y = y + Utils.fromFixed(Utils.fixedMul(Utils.toFixed(y), counter));
                        if (y > level.viewHeight) {
                            setPhase(-1);
                            break;
                        }
                        counter = counter + Utils.fixedMul(driftStep, Utils.toFixed(((int)delta) >> 4));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return phase < 0;
    }

    /**
     * Draws the slot only on the layer named by stateTable column 11, so the caller draws each
     * layer in turn; state must be 0 or more, since it indexes the table directly. Screen
     * coordinates are x - camX and y + camY, and all drawing is first clipped to the slot's box.
     */
    public void draw(Graphics graphics, int camX, int camY, int layer) {
        int screenX;
        int screenY;
        int frameOffset;
        if (layer != stateTable[state][11]) {
            return;
        }
        screenX = x - camX;
        screenY = y + camY;
        // Frames lie side by side in the strip, so shifting the image left by frameIndex frame
        // widths exposes the current frame: frame 2 of a 17 px row shifts by 34.
        frameOffset = frameIndex * frameTable[animIndex][3];
        graphics.setColor(0, 0, 0);
        graphics.setClip(screenX, screenY, width, height);
        switch (stateGroup()) {
            case 0:
            case 11:
                // Types 0, 1, 2 and 11 get a black backing rectangle over their whole box before
                // the frame is drawn.
                if (state < 3 || state == 11) {
                    graphics.fillRect(screenX, screenY, width, height);
                }
                if (phase < 5) {
                    graphics.setClip(screenX, screenY, frameTable[animIndex][3], height);
                    graphics.drawImage(frameImages[animIndex], screenX - frameOffset, screenY, Graphics.TOP | Graphics.LEFT);
                }
                // The muzzle flash is drawn under the one-frame clip set above, so any part
                // outside the current frame column is cut off.
                if (phase == 2) {
                    int fireX = stateTable[state][8];
                    int fireY = stateTable[state][9];
                    fireX = GameLevel.halve(fireX);
                    fireY = GameLevel.halve(fireY);
                    // The fire image is centred at the muzzle offset, which is halved like the
                    // frame widths.
                    graphics.drawImage(fireImage, screenX + fireX, screenY + fireY, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            case 8:
                // Group 8 fills its box black until it is hit; after that only the image is drawn.
                if (phase < 4) {
                    graphics.fillRect(screenX, screenY, width, height);
                }
                // While sliding, the image is pushed right by the width minus a quarter width per
                // counter step: width 20 gives offsets 20, 15, 10, 5 and 0 for counter 0 to 4, and
                // the box clip hides whatever lies outside.
                if (phase == 0 || phase == 3) {
                    screenX = screenX + ((width - ((width >> 2) * counter)));
                }
                // Anchored bottom-left, the image rests on the bottom edge of the box.
                graphics.drawImage(frameImages[animIndex], screenX - frameOffset, screenY + height, Graphics.LEFT | Graphics.BOTTOM);
                break;
            default:
                break;
        }
    }

    /**
     * Tests a shot at (px,py) against the slot's box widened by 4 px on each side. Radius 0 means
     * a point test with strict bounds; otherwise a hit needs a box corner within the radius. Slots
     * that are retreating, already hit or free cannot be hit.
     */
    public boolean hitTest(int px, int py, int radius) {
        if (phase == 3 || phase == 4 || phase == -1) {
            return false;
        }
        boolean hit = false;
        int left = x - 4;
        int top = y - 4;
        int boxWidth = width + 8;
        int boxHeight = height + 8;
        if (radius == 0) {
            hit = px > left && py > top && px < (left + boxWidth) && py < (top + boxHeight);
        } else {
            // any corner of the enlarged box within the radius counts as a hit
            int radiusSquared = radius * radius;
            // With radius 10 and a corner at (0,0), a point at (6,8) gives 36 + 64 = 100 and hits;
            // a circle that crosses only the middle of an edge does not count.
            hit = Utils.distanceSquared(left, top, px, py) <= radiusSquared || (Utils.distanceSquared((left + boxWidth), top, px, py) <= radiusSquared || (Utils.distanceSquared(left, (top + boxHeight), px, py) <= radiusSquared || Utils.distanceSquared((left + boxWidth), (top + boxHeight), px, py) <= radiusSquared));
        }
        if (hit) {
            // Types 6 and 7 spawn effects over their box on any hit.
            if ((state == 6) || (state == 7)) {
                level.spawnEffects(x, y, x + width, y + height, 4);
            }
            if (stateGroup() == 0) {
                level.tallies[1]++;
            }
            // A hit on group 11 counts in tallies[3], but it damages the view, sends the slot into
            // retreat and returns false.
            if (stateGroup() == 11) {
                level.tallies[3]++;
                view.damage(15 + (3 * (level.levelIndex / 2)));
                setPhase(3);
                return false;
            }
            // Other groups enter phase 4, and the call returns true.
            setPhase(4);
        }
        return hit;
    }

    /**
     * Type of the enemy and its stateTable row; -1 means the slot is free.
     */
    public byte state = -1;
    /**
     * Current phase: 0 appear, 1 wait, 2 fire, 3 retreat, 4 hit, -1 finished.
     */
    private byte phase;
    /**
     * Top-left corner of the box; draw subtracts camX from x.
     */
    public int x;
    public int y;
    public int width;
    public int height;
    /**
     * Used by group 8 as the slide step count in phases 0 and 3, and as a 16.16 fixed-point
     * vertical speed in phase 4.
     */
    public int counter;
    /**
     * Tile x position toward which a moving type slides in phase 0.
     */
    public int targetX;
    public int baseY;
    /**
     * Milliseconds accumulated for phase timing and movement steps; frameTimer does the same for
     * animation frames.
     */
    private long elapsed;
    private long frameTimer;
    /**
     * Frame within the strip and the frameTable row currently shown.
     */
    private byte frameIndex;
    private byte animIndex;
    /**
     * Shared across all instances: one strip image per frameTable row.
     */
    private static Image[] frameImages = new Image[19];
    private static Image fireImage;
    private static GameLevel level;
    private static GameCanvas view;
    /**
     * Columns: image number used in the file name, frame count, frame duration in ms, and frame
     * width (rewritten by loadAssets).
     */
    private static int[][] frameTable = {
        new int[] { 0, 4, 80, 17 },
        new int[] { 1, 4, 110, 17 },
        new int[] { 19, 4, 80, 17 },
        new int[] { 20, 4, 110, 17 },
        new int[] { 2, 4, 80, 16 },
        new int[] { 3, 4, 110, 17 },
        new int[] { 4, 4, 80, 22 },
        new int[] { 5, 4, 110, 22 },
        new int[] { 6, 4, 80, 16 },
        new int[] { 7, 4, 110, 16 },
        new int[] { 8, 4, 120, 19 },
        new int[] { 9, 1, 80, 19 },
        new int[] { 10, 4, 110, 19 },
        new int[] { 15, 1, 80, 68 },
        new int[] { 16, 1, 80, 99 },
        new int[] { 11, 1, 80, 16 },
        new int[] { 12, 1, 60, 16 },
        new int[] { 13, 1, 80, 16 },
        new int[] { 17, 4, 80, 19 },
    };
    /**
     * In 16.16 fixed point, 1/16 is 4096 and 1/64 is 1024.
     */
    private static final int riseSpeed = Utils.fixedDivInts(1, 16);
    private static final int driftStep = Utils.fixedDivInts(1, 64);
    /**
     * One row per type 0..12. Column 0 is movement (below 2 stays at its tile, 2 enters from the
     * left, 3 from the right). Columns 2..4 are animation rows for airborne types, and column 2
     * also sizes every type through frameWidth. Columns 8 and 9 are the muzzle flash offset, and
     * column 11 is the draw layer.
     */
    private static int[][] stateTable = {
        new int[] { 0, 50, 0, 0, 0, 1, 0, 0, 4, 9, 1, 0 },
        new int[] { 0, 50, 0, 0, 0, 1, 0, 0, 13, 14, 1, 0 },
        new int[] { 0, 100, 4, 4, 4, 5, 0, 0, 4, 12, 1, 0 },
        new int[] { 0, 150, 6, 6, 6, 7, 0, 0, 8, 8, 1, 0 },
        new int[] { 0, 150, 8, 8, 8, 9, 0, 0, 4, 12, 1, 0 },
        new int[] { 2, 150, 10, 10, 11, 10, 0, 0, 6, 12, 1, 1 },
        new int[] { 3, 150, 13, 13, 13, 13, 0, 0, 42, 7, 1, 1 },
        new int[] { 2, 150, 14, 14, 14, 14, 0, 0, 43, 18, 1, 1 },
        new int[] { 0, 150, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 },
        new int[] { 0, 150, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 },
        new int[] { 0, 150, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 },
        new int[] { 0, 150, 18, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        new int[] { 2, 150, 19, 19, 0, 0, 0, 0, 0, 0, 0, 1 }
    };
}
