/*
 * MIDlet that creates the game canvas on first start and forwards pause, resume and destroy to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class swMIDlet extends MIDlet {


         public void startApp() throws MIDletStateChangeException {
        Utils.loggingEnabled = false;
        Display display = Display.getDisplay(this);
        // An existing current displayable means the MIDlet is resuming, so the game is resumed
        // rather than recreated; a failed first start exits.
        if (display.getCurrent() == null) {
            game = new GameCanvas();
            display.setCurrent(game);
            if (!game.start(this)) {
                exit();
            }
        } else {
            if (game != null) {
                game.onResume();
            }
        }
    }

         public void pauseApp() {
        game.onPause();
    }

         public void destroyApp(boolean unconditional) {
        game.quit();
        game = null;
        System.gc();
    }

         public void exit() {
        notifyDestroyed();
    }

    public GameCanvas game;
}
