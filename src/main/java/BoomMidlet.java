/*
 * Builds the BoomCanvas at construction and hands it this MIDlet; the lifecycle callbacks do
 * nothing.
 */
import javax.microedition.midlet.MIDlet;

public class BoomMidlet extends MIDlet {

    public BoomCanvas game = new BoomCanvas(this);

    public void startApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void pauseApp() {
    }

}
