/*
 * Loads the help and legend text from packaged resources, builds the GameCanvas and shows it
 * through the Display. Ads are requested through VservManager: startApp requests a start ad once,
 * until VservManager.startMainApp is true, and then shows the canvas directly. destroyApp saves
 * the game and then requests an end ad once. The static flags and configHashTable are shared
 * between these lifecycle calls, and constructorMainApp must run before startMainApp, since it
 * creates the display and canvas.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

//
// Main MIDlet class. Shows Vserv ads at start and end, loads the text resources and sets up the Canvas.
//
public final class Midlet extends MIDlet implements Runnable{


	public GameCanvas canvas;
	private Display display;


	// Help text
	public static String[] helpStrings;
	// Legend text
	public static String[] legendStrings;

	/**
	 * Rebuilt from scratch each time an ad is requested, so the start and end requests never share
	 * entries.
	 */
	static Hashtable configHashTable;
        
        static MIDlet vservMidlet ;

                /** Set once the start ad has been requested, so it is only requested once */
            static boolean isStartInstanceRunning = false;

            /** Set once the end ad has been requested, so it is only requested once */
            static boolean isEndInstanceRunning = false;


	//-------------------------------------------------------------------------

	public final void startMainApp() {
		// Both display and canvas are null until constructorMainApp has run.
		display.setCurrent(canvas);
	}

	public final void pauseMainApp() {}

	//-------------------------------------------------------------------------

	public final void destroyApp(boolean unconditional)
	{
		// Saving comes before the guard, so every destroyApp call saves, even after the end ad was
		// already requested.
		GameCanvas.saveGame();

		vservMidlet = this;
		if (isEndInstanceRunning) {
			return;
		}
		isEndInstanceRunning = true;
		configHashTable = new Hashtable();
		configHashTable.put("cache", "YOUR_VSERV_ZONE_ID");
	            configHashTable.put("staticAdOnlyOnFailure", "false");
	            configHashTable.put("viewMandatory", "false");
	            configHashTable.put("zoneId", "YOUR_VSERV_ZONE_ID");
	            configHashTable.put("showAt", "both");
	            configHashTable.put("supportedScreens",
	                    "352x288|300x250|216x162|168x126|120x90");
	            configHashTable.put("staticAdPosition", "0");
	            configHashTable.put("showAds", "true");
            VservManager vservManager1 = new VservManager(
                    vservMidlet, configHashTable);
            vservManager1.showAtEnd();
	}

	//-------------------------------------------------------------------------

	private static void loadHelpStrings(Object midlet, String filename) throws IOException {

		// The resource holds an unsigned short count followed by that many UTF strings; for
		// example, a count of 3 reads three strings.
		DataInputStream dataInputStream = new DataInputStream(midlet.getClass().getResourceAsStream(filename));
		try {
		helpStrings = new String[dataInputStream.readUnsignedShort()];
		for (int i = 0; i < helpStrings.length; i++)

		helpStrings[i] = dataInputStream.readUTF();
		} finally {
			// The stream is closed even if a read fails partway, which leaves the remaining array
			// slots null.
			dataInputStream.close();
		}
	}

	//-------------------------------------------------------------------------

	private static void loadLegendStrings(Object midlet, String filename) throws IOException {

		DataInputStream dataInputStream = new DataInputStream(midlet.getClass().getResourceAsStream(filename));
		try {
		legendStrings = new String[dataInputStream.readUnsignedShort()];
		for (int i = 0; i < legendStrings.length; i++)
		legendStrings[i] = dataInputStream.readUTF();
		} finally {
			// Same format and cleanup as loadHelpStrings, filling legendStrings instead.
			dataInputStream.close();
		}
	}

	public final void run() {
	}

	//-------------------------------------------------------------------------


	public final void pauseApp 
	(){
            // Pause events are ignored until VservManager reports that the main app has started.
            if ( !VservManager.startMainApp ) {
                return;
            }
            pauseMainApp();
	}

	
	  public void constructorMainApp ( ) {
		

		
		display = Display.getDisplay(this);
		
		

		
		// Both loads share one try, so a failure in Help.str skips legend.str; the error is only
		// printed and startup continues.
		try { loadHelpStrings(this, "Help.str"); loadLegendStrings(this, "legend.str"); }
		catch(IOException e) { e.printStackTrace(); }		
		
		
		
		canvas = new GameCanvas(this);

		Thread thread = new Thread(this);
		thread.start();
		
		
		
	}




	protected void startApp() {
		if (VservManager.startMainApp ) {
			startMainApp();
			return;
		}
		if(isStartInstanceRunning){
		return;
		}
		// The flag is set before the ad request, so repeated startApp calls made while the ad is
		// pending do not request it again.
		isStartInstanceRunning = true;
		configHashTable = new Hashtable();
		configHashTable.put("cache", "YOUR_VSERV_ZONE_ID");
            configHashTable.put("staticAdOnlyOnFailure", "false");
            configHashTable.put("zoneId", "YOUR_VSERV_ZONE_ID");
            configHashTable.put("viewMandatory", "false");
            configHashTable.put("staticAdPosition", "0");
            configHashTable.put("showAt", "both");
            configHashTable.put("supportedScreens",
                    "352x288|300x250|216x162|168x126|120x90");
            configHashTable.put("showAds", "true");
            VservManager vservManager = new VservManager(this,
                    configHashTable);

            vservManager.showAtStart();
		

	}
	  
	}
