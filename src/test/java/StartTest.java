import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

// Job 1: the host starts the MIDlet, the ad stand-in hands over, then logo, title with music, menu.
public class StartTest {

    @Test
    public void startShowsLogoThenTitleThenMainMenu() throws Exception {
        // Taken before the start so both time checks count from launch.
        long started = System.currentTimeMillis();
        final GameCanvas canvas = Game.start();
        Game.waitFor("the canvas shows", new Game.Condition() {
            public boolean holds() {
                return Display.getDisplay(GameCanvas.midlet).getCurrent() == canvas;
            }
        });
        Game.waitForPixel(120, 160, 0x0040A0);           // logo.png
        Game.waitForPixel(120, 160, 0x280050);           // gameLogo.png
        // Reaching the second logo must take at least 3 s from start.
        assertTrue(System.currentTimeMillis() - started >= 3000L);
        Game.menu();
        // The menu must come no sooner than 6 s after start.
        assertTrue(System.currentTimeMillis() - started >= 6000L);
        Game.waitForPixel(120, 300, 0x780000);           // the menu bar under the title
        Game.waitForPixel(2, 2, 0x280050);
    }
}
