import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

//
// Stand-in for the Vserv ad SDK, which is not to be had here. It shows no ad: at the start it
// hands control straight to the MIDlet, at the end it ends the MIDlet.
//
public final class VservManager {

	/** Set once the start ad flow is over and the main app may run. */
	public static boolean startMainApp = false;

	private final MIDlet midlet;

	public VservManager(MIDlet midlet, Hashtable config) {
		this.midlet = midlet;
	}

	public final void showAtStart() {
		startMainApp = true;
		((Midlet) midlet).constructorMainApp();
		((Midlet) midlet).startApp();
	}

	public final void showAtEnd() {
		midlet.notifyDestroyed();
	}
}
