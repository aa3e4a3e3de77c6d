/*
 * Plays real levels. Each test starts a new game through Game.newGame, which walls every enemy
 * into its tile and parks all bullets. It then writes tiles straight into GameCanvas.tileIds and
 * tileFlags, or moves enemy 0 with placeEnemy, to set up one situation: a wall, a pickup tile, or
 * an enemy in the hero's column. It then reads the hero's tile, health, ammo and stats through
 * reflection, or polls pixels on the painted screen, because the game loop acts on its own thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Jobs 6 to 10, 13 and 16: a new game, moving, shooting, enemies, tiles, game over, hidden canvas.
public class PlayTest {

    /**
     * Reads slot 0 of a per-enemy array, the only enemy these tests move.
     */
    private static int enemy(String field) throws Exception {
        return Game.ints(field)[0];
    }

    @Test
    public void newGameStartsTheSameWithFireOrChoose() throws Exception {
        Game.newGame(false, Game.FIRE);
        assertFalse(Game.bool("useAltHero"));
        assertEquals(0, GameCanvas.levelIndex);
        assertEquals(100, Game.intOf("health"));
        // The first level starts with three enemies to defeat.
        assertEquals(3, Game.ints("enemiesLeft")[0]);
        Game.press(Game.RIGHT_SOFT);
        Game.set("health", Integer.valueOf(0));          // as a game over leaves it
        // Left soft picks the hero as fire does, and starting over resets health from 0 to 100 and
        // clears gameOver.
        Game.newGame(true, Game.LEFT_SOFT);              // "выбор"
        assertTrue(Game.bool("useAltHero"));
        assertEquals(100, Game.intOf("health"));
        assertFalse(Game.bool("gameOver"));
        Game.waitForPixel(2, 2, 0x404040);               // the HUD of play
    }

    @Test
    public void heroWalksWallsBlockAndTheMapPans() throws Exception {
        Game.newGame(false, Game.FIRE);
        Game.waitForPixel(2, 2, 0x404040);               // HUD panel
        Game.waitForRow(18, 0xD4DB00, true);             // enemies left
        Game.waitForPixel(140, 6, 0x404040);             // no health lost
        // Map rows are 64 tiles wide, so start + 1 is the tile to the right and start - 128 is two
        // rows up.
        int start = Game.heroTile();
        // Id 2 with flag 1 is the wall that cage also uses.
        Game.tile(start + 1, 2, 1);
        // Twenty frames of holding right against the wall leave the hero on the start tile.
        Game.hold(Game.RIGHT, 20);
        assertEquals(start, Game.heroTile());
        Game.tile(start + 1, 0, 0);
        Game.walkTo(Game.RIGHT, start + 4);
        // After four steps the hero stays at x 120, half the 240-pixel screen, and the map moves
        // instead; either tileX grows or scrollX passes one tile.
        assertEquals(120, Game.intOf("heroScreenX"));
        assertTrue(Game.intOf("tileX") > 2 || Game.intOf("scrollX") < -16);
        int tileY = Game.intOf("tileY");
        Game.walkTo(Game.UP, start + 4 - 128);
        assertEquals(110, Game.intOf("heroScreenY"));    // the map moved, not the hero
        assertTrue(Game.intOf("tileY") < tileY || Game.intOf("scrollY") > -16);
        // Walks left one column and back down, ending one tile left of start + 4.
        Game.walkTo(Game.LEFT, start - 128 + 3);
        Game.walkTo(Game.DOWN, start + 3);
        // The exit cage also covers start + 4 and start + 6, so the hero can step onto start + 4
        // but is stopped by enemy 0 itself on start + 5.
        Game.placeEnemy(0, 2, 0, 126);                  // the first enemy blocks like any other
        Game.hold(Game.RIGHT, 20);
        assertEquals(start + 4, Game.heroTile());
        // The exit tile under the hero did no harm.
        assertFalse(Game.bool("hazardTouched"));
    }

    @Test
    public void shotsSpendAmmoHitEnemiesAndGiveExperience() throws Exception {
        Game.newGame(false, Game.FIRE);
        // Star cycles weaponType 1, 2, 3, 0, so four presses return to 0 and a fifth picks weapon
        // 1.
        for (int weapon = 1; weapon <= 4; weapon++) {
            Game.press(Game.STAR);
            assertEquals(weapon % 4, Game.intOf("weaponType"));
        }
        Game.press(Game.STAR);
        Game.fire();
        assertEquals(2, Game.ints("shotDir")[0]);        // where the hero faces
        assertEquals(1, Game.ints("shotType")[0]);
        Game.fire();
        Game.fire();
        // Three shots empty ammoBlue, so weapon 1 starts with three charges.
        assertEquals(0, Game.intOf("ammoBlue"));
        Game.fire();                                     // none left: weapon 0, and the shot goes
        assertEquals(0, Game.intOf("weaponType"));
        // A shot resets frameCounter to 0, which is why Game.fire waits for it to reach 10 before
        // the next one.
        assertEquals(0, Game.intOf("frameCounter"));
        // The wall of id 27 around enemy 0 lets only the hero's shots reach it.
        Game.placeEnemy(0, 3, 0, 27);
        final int experience = Game.ints("statValues")[1];
        final int left = Game.ints("enemiesLeft")[0];
        Game.fire();
        // The hit is polled for because the shot needs frames to travel three tiles.
        Game.waitFor("a hit", new Game.Condition() {
            public boolean holds() throws Exception {
                return enemy("enemyHealth") < 10;
            }
        });
        assertEquals(9, enemy("enemyHealth"));           // weapon 0 plus attack 1
        assertTrue(Game.ints("statValues")[1] >= experience + 5);
        // enemiesLeft drops only once the enemy's health reaches 0, as the loop below checks after
        // 20 frames.
        assertEquals(left, Game.ints("enemiesLeft")[0]);
        while (enemy("enemyHealth") > 0) {
            Game.fire();
        }
        Game.frames(20);
        assertEquals(left - 1, Game.ints("enemiesLeft")[0]);
    }

    @Test
    public void enemiesWanderShootAlongAColumnAndHurtWithVibraOnlyWhenOn() throws Exception {
        Game.newGame(false, Game.FIRE);
        Game.nextLevel(5);                               // its camera has tileX far from tileY
        // cageEnemies walls only the neighbouring tiles, so enemy 1 can still move inside its own
        // tile, enough to change enemyX.
        final int x = Game.ints("enemyX")[1];
        Game.waitFor("an enemy to wander", new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.ints("enemyX")[1] != x;
            }
        });
        // The headless host reports vibration by printing to System.out, so output is captured
        // here and restored in the finally block.
        PrintStream out = System.out;
        final ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true));
        try {
            Game.placeEnemy(0, 0, -3, 126);              // above the hero, in its column
            Game.waitForInt("health", 98);               // a bullet down the column: 3 less defence 1
            // -10 is the parked value cageEnemies sets, so the bullet was used up on the hit.
            assertEquals(-10, enemy("bulletX"));
            Game.waitFor("the vibra", new Game.Condition() {
                public boolean holds() {
                    return console.toString().contains("vibra");
                }
            });
            Game.placeEnemy(0, 0, 0, 2);                 // contact
            // Contact costs 2 health as well: 98 becomes 96.
            Game.waitForInt("health", 96);
            assertTrue(Game.bool("hurtFlag"));           // blinking: no more hits for a while
            // Ten frames later health is still 96, because the hero is blinking.
            Game.frames(10);
            assertEquals(96, Game.intOf("health"));
            // With vibration off and the captured text cleared, the next hit at 94 must print
            // nothing.
            GameCanvas.vibrationOn = false;
            console.reset();
            Game.waitForInt("health", 94);               // the blinking ended
            Game.frames(5);
            assertFalse(console.toString().contains("vibra"));
        } finally {
            System.setOut(out);
            GameCanvas.vibrationOn = true;
        }
    }

    @Test
    public void tilesGiveAmmoHurtRegenerateAndUnlock() throws Exception {
        Game.newGame(false, Game.FIRE);
        int start = Game.heroTile();
        // The four special tiles lie two apart, so each is stepped on alone, in order: ammo, hurt,
        // regeneration, unlock.
        Game.tile(start + 1, 206, 4);
        Game.tile(start + 3, 218, 30);
        Game.tile(start + 5, 117, 6);
        Game.tile(start + 7, 149, 3);
        Game.walkTo(Game.RIGHT, start + 1);
        assertEquals(3 + 5, Game.intOf("ammoBlue"));
        // The pickup tile's flag is cleared, so stepping on it again gives nothing.
        assertEquals(0, GameCanvas.tileFlags[start + 1]);
        Game.walkTo(Game.RIGHT, start + 3);
        // Health falls from 100 to 90 on the hurting tile.
        Game.waitForInt("health", 90);
        Game.walkTo(Game.RIGHT, start + 5);
        Game.waitForInt("health", 91);
        Game.frames(80);
        // Eighty frames on the regeneration tile raise health above 91.
        assertTrue(Game.intOf("health") > 91);
        int hidden = start + 8;                          // the level's hidden wall column
        assertEquals(188, GameCanvas.tileIds[hidden]);
        assertEquals(1, GameCanvas.tileFlags[hidden]);
        Game.walkTo(Game.RIGHT, start + 7);
        assertEquals(0, GameCanvas.tileIds[hidden]);
        // The unlock also clears the tile one row above the hidden wall, 64 indices back.
        assertEquals(0, GameCanvas.tileFlags[hidden - 64]);
        // Walking onto the former wall shows it no longer blocks.
        Game.walkTo(Game.RIGHT, hidden);
    }

    @Test
    public void gameOverReturnsToTheMenuWithProgressResetAndSaved() throws Exception {
        Game.newGame(false, Game.FIRE);
        GameCanvas.levelIndex = 3;                       // as on mission 4
        // One health, then contact with enemy 0 on the hero's own spot, ends the game.
        Game.set("health", Integer.valueOf(1));
        Game.placeEnemy(0, 0, 0, 2);
        Game.waitForRow(154, 0xFFFFFF, true);            // "!! КОНЕЦ ИГРЫ !!"
        assertTrue(Game.bool("gameOver"));
        // menu() presses right soft until the main menu returns.
        Game.menu();
        assertEquals(0, GameCanvas.levelIndex);
        RecordStore store = RecordStore.openRecordStore("setWOW", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // The OR of bytes 2 to 5 is zero only if each byte is zero, so the saved progress was
        // reset.
        assertEquals(0, record[2] | record[3] | record[4] | record[5]);
    }

    @Test
    public void hiddenCanvasReturnsToTheMenuAndPauseResumes() throws Exception {
        Game.newGame(false, Game.FIRE);
        final GameCanvas canvas = Game.canvas;
        final int tile = Game.heroTile();
        final Display display = Display.getDisplay(GameCanvas.midlet);
        // Showing another screen hides the canvas, as a phone call would, and the game drops to
        // its menu.
        display.setCurrent(new Form("call"));
        Game.waitFor("the menu behind", new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.intOf("screenState") == 0 && Game.intOf("menuState") == 1;
            }
        });
        // Pausing and then starting the MIDlet through the bridge, as the host does on resume,
        // puts the canvas back.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Game.waitFor("the canvas back", new Game.Condition() {
            public boolean holds() {
                return display.getCurrent() == canvas;
            }
        });
        Game.menu();
        assertEquals(5, Game.intOf("maxMenuIndex"));     // "Продолжить"
        Game.open(0);
        Game.waitForPlay();
        // Continuing resumes on the same tile, not at the level's start.
        assertEquals(tile, Game.heroTile());
    }
}
