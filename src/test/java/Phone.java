import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Test helper: starts swMIDlet in MicroEmulator's window-less runner (a new in-memory record
 * store each time) and drives it as the phone does, through key codes and frames.
 */
class Phone {
    /**
     * The soft keys use the emulator's negative codes, and STAR is the '*' character, 42.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;

    swMIDlet midlet;
    GameCanvas game;

    static Phone start() throws Exception {
        // The system class loader loads the MIDlet with the test's own classes, so the casts to
        // swMIDlet and GameCanvas work.
        Headless.main(new String[] { "--usesystemclassloader", "swMIDlet" });
        return new Phone().await(null);
    }

    /** Starts the MIDlet and has the phone pause it, so a test can drive the game's parts itself. */
    static Phone startPaused() throws Exception {
        Phone phone = start();
        phone.midlet.pauseApp();
        return phone;
    }

    /** Starts the MIDlet again in the same emulator (and record store), as the phone does. */
    Phone restart() throws Exception {
        // Common.getInstance is not public, so it is reached by reflection.
        Method instance = Common.class.getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        ((Common) instance.invoke(null)).initMIDlet(true);
        return await(midlet);
    }

    /**
     * Waits for an swMIDlet other than old whose game is built. A null old accepts the first one.
     */
    private Phone await(swMIDlet old) throws Exception {
        waitFor(() -> {
            Object current = MIDletBridge.getCurrentMIDlet();
            return current instanceof swMIDlet && current != old && ((swMIDlet) current).game != null;
        }, 10000);
        midlet = (swMIDlet) MIDletBridge.getCurrentMIDlet();
        game = midlet.game;
        return this;
    }

    static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            // The condition is polled every 10 ms and fails only after the deadline has passed.
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    void waitState(int state, int menu) throws Exception {
        waitFor(() -> state() == state && menu()[0] == menu, 10000);
        // Waiting for the current frame to end keeps the next key from being cleared by that
        // frame's end.
        waitFrameEnd();
    }

    /** Waits for the frame running now to end, as its end clears a key given during it. */
    void waitFrameEnd() throws Exception {
        Object frame = get(game, "lastFrameTime");
        // A new frame shows as a change in lastFrameTime.
        waitFor(() -> !get(game, "lastFrameTime").equals(frame), 1000);
    }

    /** Presses and releases one key, then lets a frame take it. */
    void key(int keyCode) throws Exception {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        // The 100 ms sleep gives a frame time to read the key before the next one.
        Thread.sleep(100);
    }

    void action(int gameAction) throws Exception {
        key(game.getKeyCode(gameAction));
    }

    /** Waits for the main menu, then slides right to the entry and waits for the slide to end. */
    void menuTo(int cursor) throws Exception {
        waitState(2, 5);
        waitSlideEnd();
        // The cursor only moves right, wrapping round the seven entries.
        while (intField("cursor") != cursor) {
            action(Canvas.RIGHT);
            waitSlideEnd();
        }
    }

    void waitSlideEnd() throws Exception {
        waitFor(() -> ((int[]) get(game, "slideState"))[0] == 0, 5000);
        waitFrameEnd();
    }

    /** Chooses the main menu's entry and waits for the screen it opens. */
    void choose(int entry, int state) throws Exception {
        menuTo(entry);
        action(Canvas.FIRE);
        waitState(state, 5);
    }

    /** From the main menu through the weapon menu and the briefing into play. */
    void play() throws Exception {
        choose(0, 3);
        action(Canvas.FIRE);
        waitState(6, 5);
        action(Canvas.FIRE);
        waitState(5, 0);
    }

    /** Scrolls to the end of the level and waits for the results. */
    void finishLevel() throws Exception {
        GameLevel world = game.world;
        // The scroll is set 9 pixels before the right edge. missionResult 2 marks the level as
        // done.
        world.scrollPos = world.mapWidth * 8 - world.viewWidth - 9;
        waitState(5, 5);
        assertEquals(2, intField("missionResult"));
    }

    /** Puts a live enemy of the type at the map point, clear of its entry animation. */
    static Enemy place(GameLevel world, int slot, int type, int x, int y) {
        Enemy enemy = world.sprites[slot];
        // state is a byte. Phase 1 skips the entry animation, and the fixed 8 by 10 size lets the
        // tests work out the boxes.
        enemy.state = (byte) type;
        enemy.setPhase(1);
        enemy.x = x;
        enemy.y = y;
        enemy.width = 8;
        enemy.height = 10;
        return enemy;
    }

    /** Writes the options record (language, sound, best level) as the game stores it. */
    static void storeOptions(int language, boolean sound, int best) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(language);
        out.writeBoolean(sound);
        out.writeInt(best);
        // Record 1 of "opts" must already exist, as the store is opened without creating it. The
        // int, boolean, int order must match what the game reads.
        RecordStore store = RecordStore.openRecordStore("opts", false);
        store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
    }

    static DataInputStream storedOptions() throws Exception {
        RecordStore store = RecordStore.openRecordStore("opts", false);
        return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    }

    int state() throws Exception {
        return intField("state");
    }

    int[] menu() throws Exception {
        return (int[]) get(game, "menuState");
    }

    int intField(String name) throws Exception {
        return ((Integer) get(game, name)).intValue();
    }

    /** Paints one frame off screen and returns its pixels. */
    int[] screen() {
        Image image = Image.createImage(game.getWidth(), game.getHeight());
        // The frame is painted into an off-screen image, not onto the display.
        game.render(image.getGraphics());
        int[] pixels = new int[game.getWidth() * game.getHeight()];
        image.getRGB(pixels, 0, game.getWidth(), 0, 0, game.getWidth(), game.getHeight());
        return pixels;
    }

    /** Finds the lines drawn in the colour (one font's text), top down, and gives their widths. */
    int[] lines(int rgb) {
        int[] pixels = screen();
        int width = game.getWidth();
        int[] found = new int[game.getHeight()];
        int lines = 0;
        for (int y = 0; y < game.getHeight(); y++) {
            // A line is a run of rows holding the colour. Its width is the widest span from the
            // leftmost to the rightmost matching pixel, gaps included.
            int left = width, right = -1;
            for (int x = 0; x < width; x++) {
                if ((pixels[y * width + x] & 0xffffff) == rgb) {
                    left = Math.min(left, x);
                    right = x;
                }
            }
            // A new line starts only where the row above held none of the colour. The first pass
            // counts lines so the second can size the array.
            if (right >= 0 && (y == 0 || found[y - 1] == 0)) {
                lines++;
            }
            found[y] = right >= 0 ? right - left + 1 : 0;
        }
        int[] widths = new int[lines];
        for (int y = 0, line = -1; y < found.length; y++) {
            if (found[y] > 0 && (y == 0 || found[y - 1] == 0)) {
                line++;
            }
            if (found[y] > 0) {
                widths[line] = Math.max(widths[line], found[y]);
            }
        }
        return widths;
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner, value);
    }

    private static Field field(Object owner, String name) throws Exception {
        // Superclasses are searched so inherited private fields are found. The lookup throws only
        // once Object has been searched.
        for (Class c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }
}
