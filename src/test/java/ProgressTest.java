/*
 * Follows the game across missions. Walking onto an exit tile with enemies left only shows a
 * message; with none it ends the mission, raises levelIndex, shows that mission's story, and
 * "Далее" loads the next level. Experience crossing a threshold opens the skills screen, where
 * fire spends points and pound opens and closes it during play. The "setWOW" record brings level,
 * ammo, stats and settings back after a fresh start. Missions are skipped by setting levelIndex
 * and enemiesLeft directly and walking onto an exit tile, as Game.nextLevel does.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

// Jobs 11, 12 and 14: mission end and story, skills, save and continue.
public class ProgressTest {

    @Test
    public void exitTellsEnemiesLeftOrEndsTheMissionWithItsStory() throws Exception {
        Game.newGame(false, Game.FIRE);
        int start = Game.heroTile();
        // Id 126 with flag 20 is the exit tile.
        Game.tile(start + 1, 126, 20);
        Game.walkTo(Game.RIGHT, start + 1);
        assertTrue(Game.bool("showMessage"));            // "! ЕЩЕ 3 ВРАГОВ !"
        Game.waitForRow(154, 0xFFFFFF, true);
        // Three enemies remain, so the mission does not end.
        assertFalse(Game.bool("levelEnding"));
        Game.walkTo(Game.LEFT, start);
        // Stepping off the exit hides the message.
        assertFalse(Game.bool("showMessage"));
        Game.ints("enemiesLeft")[0] = 0;                 // as when the last enemy fell
        Game.walkTo(Game.RIGHT, start + 1);
        assertTrue(Game.bool("levelEnding"));
        // levelIndex moves to the next mission as soon as the exit is reached, before the story
        // shows.
        assertEquals(1, GameCanvas.levelIndex);
        Game.waitForRow(174, 0xFFFFFF, true);            // "МИССИЯ 1" / "ЗАВЕРШЕНА!"
        // levelFrame reaching 30 is the point where the story replaces the mission-end banner.
        Game.waitFor("the story", new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.intOf("levelFrame") >= 30;
            }
        });
        Game.waitForPixel(120, 60, 0x503228);            // p1.png above the text
        Game.waitForRow(129, 0xD4DB00, true);            // legend line 1 and "Далее"
        Game.waitForRow(313, 0xD4DB00, true);
        Game.press(Game.DOWN);                           // 15 lines: one page
        assertEquals(0, Game.intOf("pageIndex"));
        Game.press(Game.LEFT_SOFT);                      // "Далее"
        // The new level's enemies are walled in before play starts.
        Game.cageEnemies();
        Game.waitFor("the mission 2 banner", new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.intOf("levelFrame") > 80;
            }
        });
        Game.waitForPlay();
        assertEquals(5, Game.intOf("tileX"));
        assertEquals(4, Game.intOf("tileY"));
        // With rows 64 tiles wide, the hero stands 7 rows and 6 columns from the camera tile (5,
        // 4).
        assertEquals((4 + 7) * 64 + 5 + 6, Game.heroTile());
        Game.waitForPixel(20, 250, 0x605030);            // lev0.png
        // nextLevel(5) ends level index 4, so index 5 loads, whose camera starts on row 32.
        Game.nextLevel(5);
        assertEquals(32, Game.intOf("tileY"));
        Game.waitForPixel(20, 250, 0x305060);            // lev1.png for levels 5-7
    }

    @Test
    public void afterMissionTenTheEndLeadsToTheMenu() throws Exception {
        Game.newGame(false, Game.FIRE);
        // Index 9 is the last mission; ending it sets 10 and shows the final story.
        GameCanvas.levelIndex = 9;
        Game.ints("enemiesLeft")[9] = 0;
        int exit = Game.heroTile() + 1;
        Game.tile(exit, 126, 20);
        Game.walkTo(Game.RIGHT, exit);
        assertEquals(10, GameCanvas.levelIndex);
        Game.waitFor("the last story", new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.intOf("levelFrame") >= 30;
            }
        });
        Game.waitForPixel(120, 60, 0x508C28);            // p10.png
        Game.press(Game.LEFT_SOFT);                      // "Конец"
        Game.menu();
        // Leaving the last story resets levelIndex to 0.
        assertEquals(0, GameCanvas.levelIndex);
    }

    @Test
    public void experienceTrainsSkillsSpentWithFireAndHashOpensThem() throws Exception {
        Game.newGame(false, Game.FIRE);
        int[] stats = Game.ints("statValues");
        stats[1] = 469;                                  // just short of 470
        Game.placeEnemy(0, 3, 0, 27);
        // A hit gives at least 5 experience, enough to cross 470.
        Game.fire();
        Game.waitForRow(154, 0xFFFFFF, true);            // "!! ОБУЧЕНИЕ !!"
        // screenState 2 is the skills screen, opened after the training banner.
        Game.waitForInt("screenState", 2);
        // Reaching the threshold sets stats[0] to 1 and gives one point in stats[2].
        assertEquals(1, stats[0]);
        assertEquals(1, stats[2]);
        assertEquals(3, Game.intOf("statMenuIndex"));
        Game.press(Game.UP);                             // wraps to "выносливость"
        // The list runs from 3 to 6 and wraps both ways; down from 6 goes 3, 4, 5.
        assertEquals(6, Game.intOf("statMenuIndex"));
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);                           // "скорость"
        Game.press(Game.FIRE);
        assertEquals(1, stats[5]);
        assertEquals(0, stats[2]);
        // With stats[2] at 0, fire changes nothing.
        Game.press(Game.FIRE);                           // no point left
        assertEquals(1, stats[5]);
        stats[2] = 5;
        for (int i = 0; i < 3; i++) {
            Game.press(Game.FIRE);
        }
        // Three fires from 1 spend only two points, since speed stops at 3, and leave 5 - 2 = 3.
        assertEquals(3, stats[5]);                       // speed stops at 3
        assertEquals(3, stats[2]);
        // Up from 5 reaches 4, so stats[4] rises.
        Game.press(Game.UP);                             // "ум"
        Game.press(Game.FIRE);
        assertEquals(1, stats[4]);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForInt("screenState", 1);
        // Closing the screen applies the skills: speed 3 on a base of 3, and regeneration 1 on a
        // base of 1.
        assertEquals(3 + 3, Game.intOf("heroSpeed"));
        assertEquals(1 + 1, Game.intOf("effectiveRegen"));
        // Pound opens the skills screen during play, and a second press closes it.
        Game.press(Game.POUND);
        assertEquals(2, Game.intOf("screenState"));
        stats[0] = 8;                                    // the last level: no next threshold
        // Game.paint raises any error thrown by paint, so this checks the screen draws when no
        // next threshold exists.
        Game.paint();
        Game.press(Game.POUND);
        assertEquals(1, Game.intOf("screenState"));
    }

    @Test
    public void savedGameContinuesAndIsReadAtTheNextStart() throws Exception {
        // Fire, down and fire turn both sound and vibration off, so the restart below can show
        // they were read back.
        Game.open(2);                                    // sound and vibration off
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT_SOFT);
        Game.newGame(false, Game.FIRE);
        Game.nextLevel(1);
        // Weapon 1 spends one of its three blue charges, leaving the 2 checked after the restart.
        Game.press(Game.STAR);
        Game.placeEnemy(0, 3, 0, 27);
        Game.fire();                                     // one blue charge for experience
        Game.waitFor("experience", new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.ints("statValues")[1] > 0;
            }
        });
        // Steps one row down, so the saved tile differs from the level's start.
        Game.walkTo(Game.DOWN, Game.heroTile() + 64);
        final short[] map = GameCanvas.tileIds;
        int tile = Game.heroTile();
        int[] stats = Game.ints("statValues").clone();
        Game.press(Game.RIGHT_SOFT);
        Game.menu();
        assertEquals(5, Game.intOf("maxMenuIndex"));     // "Продолжить"
        Game.open(0);
        Game.waitForPlay();
        // Continuing in the same run keeps the loaded map array and the hero's tile rather than
        // reloading the level.
        assertSame(map, GameCanvas.tileIds);
        assertEquals(tile, Game.heroTile());
        assertEquals(1, GameCanvas.levelIndex);
        Game.press(Game.RIGHT_SOFT);
        Game.menu();
        // a new start: nothing painted, the fields as a fresh JVM has them, the MIDlet's own start
        Display.getDisplay(GameCanvas.midlet).setCurrent(new Form("start"));
        Game.waitFor("the menu hidden", new Game.Condition() {
            public boolean holds() {
                return !Game.canvas.isShown();
            }
        });
        // Game.field(...).set(null, ...) works only because these fields are static; they get
        // values unlike the saved ones, so reading the record must overwrite each.
        GameCanvas.levelIndex = 0;
        GameCanvas.tileIds = null;
        GameCanvas.vibrationOn = true;
        SoundClip.setEnabled(true);
        Game.field("ammoBlue").set(null, Integer.valueOf(5));
        Game.field("statValues").set(null, new int[7]);
        Game.field("useAltHero").set(null, Boolean.TRUE);
        // Rebuilds and starts the MIDlet in place, which makes a new canvas that Game.canvas must
        // follow.
        GameCanvas.midlet.constructorMainApp();
        GameCanvas.midlet.startApp();
        Game.canvas = GameCanvas.midlet.canvas;
        Game.menu();
        assertEquals(1, GameCanvas.levelIndex);
        assertEquals(2, Game.intOf("ammoBlue"));
        assertArrayEquals(stats, Game.ints("statValues"));
        assertFalse(Game.bool("useAltHero"));
        assertFalse(GameCanvas.vibrationOn);
        assertFalse(SoundClip.isEnabled());
        assertEquals(5, Game.intOf("maxMenuIndex"));     // "Продолжить"
        Game.open(0);
        Game.waitForPlay();
        // With tileIds cleared, continuing reloads level index 1 and puts the hero on its start
        // tile, not the saved one.
        assertEquals((4 + 7) * 64 + 5 + 6, Game.heroTile());
    }
}
