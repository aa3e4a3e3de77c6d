import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 15: "Выход" saves, runs the end-ad stand-in and ends the MIDlet.
public class ExitTest {

    @Test
    public void exitSavesAndDestroysTheMidlet() throws Exception {
        Game.menu();
        // No record may exist yet, so the check after the exit proves the exit wrote it.
        assertFalse(Game.saved());
        Game.open(5);
        // key() stops waiting once the MIDlet is destroyed, so the end itself is awaited here.
        Game.waitFor("the MIDlet ends", new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.destroyed();
            }
        });
        assertTrue(Game.saved());
    }
}
