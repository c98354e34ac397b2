/*
 * Abstract full-screen canvas that runs a game loop on its own thread: start calls init and
 * launches run, which on each tick repeats held keys, calls update with the elapsed milliseconds,
 * repaints and then waits out frameDelay. Subclasses supply init, cleanup, update, render and the
 * key callbacks. Key codes are mapped to indices 1..13 (game actions, soft keys 11 and 12, star
 * 13), and their press times in keyTimes drive the repeat. paused gates both update and render,
 * and quit calls cleanup and then ends the MIDlet.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvas2 extends FullCanvas implements Runnable {


    abstract public boolean init();

    abstract public void cleanup();

    abstract public boolean update(long delta);

    abstract public void render(Graphics graphics);

    abstract public void onKeyPress(int key);

    abstract public void onKeyRelease(int key);

         /**
          * Clears the key state and timing before init, so the first loop tick only records a
          * start time. Returns false without starting the thread when init fails.
          */
         public boolean start(MIDlet owner) {
        boolean started;
        int index;
        midlet = owner;
        lastFrameTime = -1;
        lastKeyTime = 0;
        index = 0;
        while (index < keyCount) {
            keyTimes[index] = 0;
            index++;
        }
        if (init()) {
            gameThread = new Thread(this);
            gameThread.start();
            paused = false;
            started = true;
        } else {
            started = false;
        }
        return started;
    }

         /**
          * midlet must already have been set by start, since it is used to end the application.
          */
         public void quit() {
        gameThread = null;
        paused = true;
        cleanup();
        midlet.notifyDestroyed();
    }

         public void onPause() {
        paused = true;
    }

         public void onResume() {
        paused = false;
    }

         public void hideNotify() {
    }

         /**
          * Renders only while not paused; the optional stats overlay draws fps and total heap size
          * in KB on two lines.
          */
         public void paint(Graphics graphics) {
        if (!paused) {
            render(graphics);
        }
        if (showStats) {
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            int lineHeight = font.getBaselinePosition() * 2;
            graphics.setColor(255, 255, 255);
            graphics.setFont(font);
            graphics.drawString(fps + " fps", 2, 2, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(Runtime.getRuntime().totalMemory() / 1024 + "KB mem", 2, lineHeight + 2, Graphics.TOP | Graphics.LEFT);
        }
    }

         public void run() {
        while (true) {
            long now = System.currentTimeMillis();
            // The first tick only stores the time, so update never receives a delta measured from
            // -1.
            if (lastFrameTime != -1) {
                // held keys repeat every 10 ms
                int key = 0;
                while (key < keyCount) {
                    if (keyTimes[key] > 0 && (now - keyTimes[key]) >= 10) {
                        keyTimes[key] = now;
                        onKeyPress(key);
                    }
                    key++;
                }
                if (isShown()) {
                    if (!paused) {
                        // An update returning true ends the loop and quits. lastFrameTime only
                        // advances while unpaused, so the first update after a pause receives the
                        // whole paused time as its delta; a 32 ms frame gives fps 1000 / 32 = 31.
                        if (update(now - lastFrameTime)) {
                            break;
                        }
                        fps = 1000 / Math.max(1, now - lastFrameTime);
                        lastFrameTime = now;
                    }
                    repaint();
                    serviceRepaints();
                }
            } else {
                lastFrameTime = now;
            }
            // Waits only for the remainder of frameDelay (1 ms by default); an interrupt quits.
            long spent = System.currentTimeMillis() - now;
            if (spent < frameDelay) {
                try {
                    synchronized (this) {
                        wait(frameDelay - spent);
                    }
                } catch (InterruptedException e) {
                    quit();
                    return;
                }
            } else {
                Thread.yield();
            }
        }
        quit();
    }

         public void keyPressed(int keyCode) {
        int key = 0;
        long now = System.currentTimeMillis();
        // A press within 10 ms of the previous accepted press is ignored, whichever key it is.
        // Soft keys -6 and -7 and key code 42 map to fixed indices, and other keys map to their
        // game action; index 0 means no action and is dropped.
        if ((now - lastKeyTime) > 10) {
            if (keyCode == -6) {
                key = softKeyLeft;
            } else {
                if (keyCode == -7) {
                    key = softKeyRight;
                } else {
                    if (keyCode == 42) {
                        key = starKey;
                    } else {
                        key = getGameAction(keyCode);
                    }
                }
            }
            lastKeyTime = now;
            if ((key > 0) && (key < keyCount)) {
                // A nonzero time marks the key as held, which drives the repeat in run.
                keyTimes[key] = System.currentTimeMillis();
                onKeyPress(key);
            }
        }
    }

         /**
          * Releases are not debounced; clearing the stored time stops the repeat.
          */
         public void keyReleased(int keyCode) {
        int key;
        if (keyCode == -6) {
            key = softKeyLeft;
        } else {
            if (keyCode == -7) {
                key = softKeyRight;
            } else {
                if (keyCode == 42) {
                    key = starKey;
                } else {
                    key = getGameAction(keyCode);
                }
            }
        }
        if ((key > 0) && (key < keyCount)) {
            keyTimes[key] = 0;
            onKeyRelease(key);
        }
    }

    public MIDlet midlet;
    public Thread gameThread;
    public boolean paused;
    public int frameDelay;
    private final int keyCount;
    public final int softKeyLeft = 11;
    public final int softKeyRight = 12;
    private final int KEY_SOFTKEY1;
    private final int KEY_SOFTKEY2;
    public final int starKey = 13;
    private final int primaryKey;
    private final int secondaryKey;
    private long[] keyTimes;
    private long lastKeyTime;
    private boolean showStats;
    private long fps;
    private long lastFrameTime;

    /**
     * keyCount 14 covers every index up to starKey 13.
     */
    public GameCanvas2() {
        gameThread = null;
        paused = true;
        frameDelay = 1;
        keyCount = 14;
        KEY_SOFTKEY1 = -1;
        KEY_SOFTKEY2 = -4;
        primaryKey = 10;
        secondaryKey = 10;
        keyTimes = new long[keyCount];
        lastKeyTime = 0;
        showStats = false;
        fps = 0;
        lastFrameTime = -1;
    }
}
