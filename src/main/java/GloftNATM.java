/*
 * Runs the MIDlet lifecycle on top of a single Game. The constructor records the instance, and
 * startApp creates and initialises the Game only once, then resumes it on every call.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftNATM extends MIDlet {

    public GloftNATM() {
	GloftNATM.instance = this;
    }

    public final void startApp() {
        if (GloftNATM.engine == null) {
            GloftNATM.engine = new Game(this, Display.getDisplay(this));
            GloftNATM.engine.init();
        }
        GloftNATM.engine.resume();
    }

    public final void pauseApp() {
        GloftNATM.engine.pause();
    }

    public final void destroyApp(boolean b) {
        // Engine.quit is skipped when startApp never ran.
        if (GloftNATM.engine != null) {
            Engine.quit();
        }
    }

    static Game engine = null;
    static MIDlet instance = null;

}
