/*
 * MIDlet entry point: the first start builds a single GameState canvas, makes it current and
 * starts the game, while later starts only make the same canvas current again. Pausing forwards to
 * the canvas's hideNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftNYLF extends MIDlet
{
    private static Display display = null;
    public static GameState screen = null;
    public static GloftNYLF instance;
    
    public GloftNYLF() {
        System.gc();
        instance = this;
    }
    
    public final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        // screen is static and survives pauseApp, so resuming re-shows the existing game rather
        // than starting a new one.
        if (GloftNYLF.screen == null) {
            GloftNYLF.screen = new GameState();
            display.setCurrent(GloftNYLF.screen);
            GameState.startGame();
        }
        else {
            display.setCurrent(GloftNYLF.screen);
        }
    }
    
    public final void pauseApp() {
        GloftNYLF.screen.hideNotify();
    }
    
    public final void destroyApp(final boolean unconditional) {
        if (GloftNYLF.screen != null) {
            GloftNYLF.screen = null;
        }
        this.notifyDestroyed();
    }
}
