package JalriTor;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

// One test a job, each on a MIDlet started anew in the headless phone
public class JobsTest {
    // Each menu frame writes its items anew (the options first draw the start level through
    // menu[0]), so this waits for a frame that shows them
    static void waitForMenu(final MainPRG m, final String... items) {
        Phone.waitFor(Arrays.toString(items), () -> {
            // Only the first menuItems entries count, since older items past them stay in the
            // array.
            String[] shown = new String[m.menuItems];
            System.arraycopy(m.menu, 0, shown, 0, shown.length);
            return Arrays.equals(items, shown);
        });
    }

    @Test
    public void loadsThenTheTitleWaitsFor5() {
        final MainPRG m = Phone.start();
        // Slots the loader must fill; IMG_CARD+19 is the last slot of the image array.
        int[] slots = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 14, 15, 17, 18, MainPRG.IMG_NUM+9, MainPRG.IMG_CARD+19};
        for (int i = 0; i < slots.length; i++) {
            assertNotNull("picture " + slots[i], m.canvas.image[slots[i]]);
        }
        // Shows the cosine table was read: sin(225) comes from cos[135].
        assertEquals(100, m.trig.sin(90));
        assertEquals(-71, m.trig.sin(225));
        assertEquals(200000, m.levels[14].value);
        // Without a key the title must stay up.
        Phone.sleep(300);
        assertEquals("no menu before 5", 0, m.menuItems);
        Phone.tap(m, Phone.KEY_5);
        Phone.waitFor("the menu", () -> m.menuItems == 5);
    }

    @Test
    public void theMenuWrapsAndExitEndsTheMIDlet() {
        MainPRG m = Phone.start();
        Phone.tap(m, Phone.KEY_5);
        waitForMenu(m, "Start", "Options", "Credits", "Register", "Exit");
        // Up from item 0 wraps to Exit at 4, and down from there goes back to 0.
        Phone.tap(m, Phone.KEY_2);
        assertEquals(4, m.menuItem);
        Phone.tap(m, Phone.KEY_8);
        assertEquals(0, m.menuItem);
        // The full version's menu, reached by the test's own call, has Exit at 3
        m.registration.registered = true;
        // Up twice from Start reaches item 3, Register in the demo menu.
        Phone.tap(m, Phone.KEY_2);
        Phone.tap(m, Phone.KEY_2);
        Phone.tap(m, Phone.KEY_5);
        waitForMenu(m, "Start", "Options", "Credits", "Exit");
        // Up from Start wraps to Exit, now item 3.
        Phone.tap(m, Phone.KEY_2);
        Phone.tap(m, Phone.KEY_5);
        Phone.waitFor("the MIDlet to end", () -> !m.gameThread.isAlive());
        assertNotSame(m, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void aPairMovedTurnedAndDroppedLands() {
        final MainPRG m = Phone.start();
        Phone.startGame(m, false);
        // The hold ends as soon as the rotation changes, so only one turn is taken.
        Phone.hold(m, Phone.KEY_5, "the turn", () -> m.rotation != 1);
        assertEquals(2, m.rotation);
        Phone.hold(m, Phone.KEY_6, "the move", () -> m.column != 2);
        assertEquals(3, m.column);
        Phone.drop(m);
        // Card A (J of diamonds) in column 3, card B (Q of spades) on its left
        assertEquals(5, m.board[3][0]);
        assertEquals(11, m.board[2][0]);
        // 5 points for the pair, with no hit.
        assertEquals(5, m.score);
        Phone.tap(m, Phone.KEY_POUND);
        Phone.waitFor("the menu", () -> "Start".equals(m.menu[0]));
    }

    @Test
    public void everyKindOfHitIsScoredAndRemoved() {
        final MainPRG m = Phone.start();
        Phone.startGame(m, false);
        Phone.lay(m, new int[][] {
            {0, 13, 14, 15, 13},    // royal straight on row 0; poker of kings upwards
            {4, 9},                 // flush of diamonds on row 1
            {8, 1, 10},             // tris of queens on the diagonal
            {12, 1, 7, 11},
            {16, 17, 14, 9, 6, 1}}); // straight A K Q J 10 upwards
        Phone.drop(m);
        String[] kinds = {"royal straight", "straight", "flush", "poker", "tris"};
        for (int i = 0; i < kinds.length; i++) {
            assertTrue(kinds[i], Phone.printed("Found 1 " + kinds[i] + "\n"));
        }
        // The pair's 5 plus 25 × 12610 = 315250 for the five hits, 315255 in all.
        assertEquals(5 + 25*(10000+2000+500+100+10), m.score);
        // The jack of spades and the landed pair fell to the bottom
        assertEquals(7, m.board[3][0]);
        assertEquals(5, m.board[2][0]);
        assertEquals(11, m.board[2][1]);
        assertEquals(-1, m.board[2][2]);
        assertEquals(-1, m.board[0][0]);
        assertEquals(-1, m.board[4][0]);
    }

    @Test
    public void aMetTrickGoalEndsTheLevel() {
        final MainPRG m = Phone.start();
        Phone.startGame(m, true);
        // Level 0 asks for 5 tris.
        assertEquals("Eliminate 5 tris", m.goalText(m.levels[0].value));
        Phone.lay(m, new int[][] {{0, 1, 2}, {}, {}, {}, {}});
        Phone.drop(m);
        assertEquals(1, m.hitsEliminated);
        assertEquals("Eliminate 4 tris", m.goalText(m.levels[0].value-m.hitsEliminated));
        // Four more tris, one a column; the pair lands between them
        Phone.lay(m, new int[][] {{0, 1, 2}, {4, 6, 7}, {}, {8, 9, 10}, {13, 14, 15}});
        // Pairs keep dropping until the met goal brings level 1, with the count reset.
        Phone.hold(m, Phone.KEY_8, "the next trick", () -> m.level == 1);
        assertEquals(0, m.hitsEliminated);
    }

    @Test
    public void theStartLevelGoesRoundFrom19To1() {
        MainPRG m = Phone.start();
        // Menu, down to Options, and 5 to open them.
        Phone.tap(m, Phone.KEY_5);
        Phone.tap(m, Phone.KEY_8);
        Phone.tap(m, Phone.KEY_5);
        waitForMenu(m, "Level", "Keys", "Back");
        Phone.tap(m, Phone.KEY_2);
        // The start level begins at 5, so the first 5 makes it 6.
        for (int level = 6; level <= 19; level++) {
            Phone.tap(m, Phone.KEY_5);
            assertEquals(level, m.startLevel);
        }
        // Past 19 it goes round to 1.
        Phone.tap(m, Phone.KEY_5);
        assertEquals(1, m.startLevel);
    }

    @Test
    public void theBestScoreIsSavedAndRecovered() {
        final MainPRG m = Phone.start();
        Phone.startGame(m, false);
        Phone.drop(m);
        Phone.tap(m, Phone.KEY_POUND);
        Phone.waitFor("the menu", () -> "Start".equals(m.menu[0]));
        // Clearing bestScore shows that loadHiScore reads the 5 back from the record store.
        m.bestScore = 0;
        m.loadHiScore();
        assertEquals(5, m.bestScore);
        assertTrue(Phone.printed("HiScore Loaded: 5"));
    }

    @Test
    public void theDemoEndsAfter40Cards() {
        final MainPRG m = Phone.start();
        assertTrue(m.demo);
        // Menu, down three to Register, and 5 to choose it; the copy must stay the demo.
        Phone.tap(m, Phone.KEY_5);
        Phone.tap(m, Phone.KEY_8);
        Phone.tap(m, Phone.KEY_8);
        Phone.tap(m, Phone.KEY_8);
        Phone.tap(m, Phone.KEY_5);
        assertTrue(m.demo);
        assertEquals("Register", m.menu[3]);
        assertEquals(0, m.menuItem);
        Phone.startFromMenu(m, false);
        // Two cards short of 40, so this drop ends the demo and the MIDlet.
        m.cards = 38;
        Phone.drop(m);
        assertNotSame(m, MIDletBridge.getCurrentMIDlet());
    }
}
