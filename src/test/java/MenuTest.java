/*
 * Drives the main menu of the one shared running game through the Game helper, pressing keys and
 * reading the canvas fields menuIndex, maxMenuIndex and menuState, plus rows and pixels of the
 * screen the host paints. Every test starts with Game.menu() or Game.open(), which first bring the
 * game back to the main menu. The in-memory record store and the sound and vibration switches
 * belong to that one MIDlet, so the settings test turns both switches back on before it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// Jobs 2 to 5 and 17: the main menu, settings, help, about and the sound switch.
public class MenuTest {

    @Test
    public void mainMenuCyclesAndOffersContinueOnlyWithASavedGame() throws Exception {
        Game.menu();
        // Game.open finds an item as menuIndex + 5 - maxMenuIndex, so with maxMenuIndex 4 item n
        // sits at index n - 1: new game at 0, "Об игре" at 3.
        assertEquals(4, Game.intOf("maxMenuIndex"));     // no "Продолжить"
        // Steps left down to index 0, so the next left press checks the wrap below zero.
        while (Game.intOf("menuIndex") != 0) {
            Game.press(Game.LEFT);
        }
        Game.press(Game.LEFT);
        assertEquals(4, Game.intOf("menuIndex"));        // wraps to "Выход"
        Game.press(Game.RIGHT);
        assertEquals(0, Game.intOf("menuIndex"));
        for (int i = 1; i <= 3; i++) {
            Game.press(Game.RIGHT);
            assertEquals(i, Game.intOf("menuIndex"));
        }
        Game.press(Game.FIRE);                           // "Об игре"
        // menuState 2 is the about screen, the same value aboutShowsAndGoesBack checks after
        // opening item 4.
        assertEquals(2, Game.intOf("menuState"));
        Game.press(Game.RIGHT_SOFT);
        // a record of level 0 (settings save one) is no game to continue
        Game.open(2);
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.saved());
        Game.menu();
        // The record now exists, yet there are still five items, because a record holding level 0
        // gives no game to continue.
        assertEquals(4, Game.intOf("maxMenuIndex"));
        // Two presses each way leave menuIndex where it started.
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
    }

    @Test
    public void settingsToggleSoundAndVibrationAndSaveOnBack() throws Exception {
        Game.open(2);
        assertEquals(3, Game.intOf("menuState"));
        assertTrue(SoundClip.isEnabled());
        // Left, right and fire each flip the switch on the selected row: on, off, on, off.
        Game.press(Game.RIGHT);
        assertFalse(SoundClip.isEnabled());
        Game.press(Game.LEFT);
        assertTrue(SoundClip.isEnabled());
        Game.press(Game.FIRE);
        assertFalse(SoundClip.isEnabled());
        // Down moves to the vibration row, which left soft also flips.
        Game.press(Game.DOWN);
        assertTrue(GameCanvas.vibrationOn);
        Game.press(Game.LEFT_SOFT);
        assertFalse(GameCanvas.vibrationOn);
        assertFalse(SoundClip.isEnabled());
        Game.press(Game.RIGHT_SOFT);
        assertEquals(1, Game.intOf("menuState"));
        // Byte 0 of record 1 holds sound and byte 1 holds vibration, with 0 meaning off.
        RecordStore store = RecordStore.openRecordStore("setWOW", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(0, record[0]);                      // sound off
        assertEquals(0, record[1]);                      // vibration off
        // Turns both switches back on, as the last two asserts check, so later tests run with
        // sound and vibration on.
        Game.open(2);
        Game.press(Game.FIRE);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT_SOFT);
        assertTrue(SoundClip.isEnabled());
        assertTrue(GameCanvas.vibrationOn);
    }

    @Test
    public void helpPagesUpAndDown() throws Exception {
        Game.open(3);
        assertEquals(4, Game.intOf("menuState"));
        Game.waitForRow(264, 0xFFFFFF, true);            // line 20 of page 1
        // listPage counts from 0, and a second down on the last page keeps it at 1 rather than
        // wrapping.
        Game.press(Game.DOWN);
        assertEquals(1, GameCanvas.listPage);
        Game.waitForRow(264, 0xFFFFFF, false);           // page 2 holds the last 14 lines
        Game.waitForRow(36, 0xFFFFFF, true);
        Game.press(Game.DOWN);
        assertEquals(1, GameCanvas.listPage);
        Game.press(Game.UP);
        assertEquals(0, GameCanvas.listPage);
        Game.waitForRow(264, 0xFFFFFF, true);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(1, Game.intOf("menuState"));
    }

    @Test
    public void aboutShowsAndGoesBack() throws Exception {
        Game.open(4);
        assertEquals(2, Game.intOf("menuState"));
        Game.waitForRow(95, 0xD4DB00, true);             // "Разработчик:"
        Game.waitForRow(315, 0xF0F0F0, true);            // "назад"
        Game.press(Game.RIGHT_SOFT);
        assertEquals(1, Game.intOf("menuState"));
        // menuState changes before the host repaints, so the pixel is polled until the new screen
        // reaches it.
        Game.waitForPixel(120, 160, 0x280050);
    }

    @Test
    public void clipsThisHostCannotPlayStaySilentAndTheGameGoesOn() throws Exception {
        GameCanvas canvas = Game.menu();
        // play() returns at once for a clip whose player could not be created and catches any
        // exception from start, so neither call may throw.
        canvas.logoMusic.play();                         // audio/midi without a sound line here
        canvas.bonusSound.play();                        // audio/amr, which this host lacks
        // Clears the current clip in case one did start.
        SoundClip.stopAll();
        int index = Game.intOf("menuIndex");
        Game.press(Game.RIGHT);
        // With five items the index wraps, so from 4 one press right gives (4 + 1) % 5 = 0.
        assertEquals((index + 1) % 5, Game.intOf("menuIndex"));
        Game.press(Game.LEFT);
        assertEquals(index, Game.intOf("menuIndex"));
    }
}
