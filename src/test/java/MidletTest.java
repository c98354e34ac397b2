/*
 * Follows the MIDlet through its life: the two start logos, the main menu, exit through the menu
 * or destroyApp, and pause and resume. Screens are checked by single pixels that Phone paints off
 * screen. MIDletBridge shows which MIDlet is current.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** Jobs 1, 8 and 18: the MIDlet's life as the phone drives it. */
public class MidletTest {

    @Test
    public void startShowsBothLogosThenOpensTheMainMenu() throws Exception {
        Phone phone = Phone.start();
        assertEquals(0, phone.state());
        // Pixel index of the canvas centre in the row-major screen array.
        int centre = phone.game.getWidth() / 2 + phone.game.getHeight() / 2 * phone.game.getWidth();
        // The first logo shows this colour at the centre in state 0, and state 1 shows the second
        // logo's colour.
        assertEquals(0x7828a0, phone.screen()[centre] & 0xffffff);
        Phone.waitFor(() -> phone.state() == 1, 4000);
        assertEquals(0xe67814, phone.screen()[centre] & 0xffffff);
        phone.waitState(2, 5);
        assertEquals(0, phone.intField("cursor"));
    }

    @Test
    public void exitFromTheMenuAndThePhonesExitDestroyTheMidlet() throws Exception {
        Phone phone = Phone.start();
        phone.menuTo(6);
        phone.action(Canvas.FIRE);
        // Exit (entry 6) makes the bridge stop reporting this MIDlet and leaves gameThread null.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet, 5000);
        assertNull(phone.game.gameThread);

        phone.restart();
        swMIDlet second = phone.midlet;
        second.destroyApp(true);
        // destroyApp clears the game field, and the bridge no longer reports this MIDlet.
        assertNull(second.game);
        assertNotSame(second, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void pauseAndResumeKeepTheRunningGame() throws Exception {
        Phone phone = Phone.start();
        phone.play();
        phone.midlet.pauseApp();
        // The first sleep lets a running frame finish before the scroll is read. After that, 300
        // ms paused must not move it.
        Thread.sleep(100);
        int scroll = phone.game.world.scrollPos;
        Thread.sleep(300);
        assertEquals(scroll, phone.game.world.scrollPos);

        phone.midlet.startApp();
        // Resuming keeps the same canvas, so scrolling picks up in state 5.
        assertSame(phone.game, phone.midlet.game);
        Phone.waitFor(() -> phone.game.world.scrollPos > scroll, 2000);
        assertEquals(5, phone.state());
    }
}
