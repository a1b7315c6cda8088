/*
 * Each test starts a fresh MIDlet through Phone, usually begins a game, writes cards straight into
 * board with Phone.lay, then drops, moves or turns the falling pair and checks board, score,
 * rotation, column or the printed lines. One test skips play and calls scan on a bottom row it
 * builds itself.
 */
package JalriTor;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// The rules the jobs rest on, played through the running MIDlet
public class RulesTest {
    // Ranks 0,0,1,1,... and suits 0,1,0,1,...: no tris, flush or straight in the column
    static final int[] SAFE = {0, 1, 4, 5, 0, 1, 4, 5, 0};

    /**
     * Copies the first n entries of SAFE, so n may be at most 9 or arraycopy throws.
     */
    static int[] safe(int n) {
        int[] col = new int[n];
        System.arraycopy(SAFE, 0, col, 0, n);
        return col;
    }

    @Test
    public void aPairRestingInTheTopRowsEndsTheGame() {
        final MainPRG m = Phone.start();
        Phone.startGame(m, false);
        // safe(7) fills rows 0 to 6 of column 2, so the first pair comes to rest from row 7.
        Phone.lay(m, new int[][] {{}, {}, safe(7), {}, {}});
        Phone.drop(m);
        assertTrue("row 7 goes on", Phone.printed("Row 7"));
        assertEquals(2, m.cards);
        // The next pair starts on the stack and rests in row 8
        Phone.waitFor("the menu after GAME OVER", () -> "Start".equals(m.menu[0]));
        assertTrue(Phone.printed("Row 8"));
        assertEquals(-1, m.board[2][9]);
    }

    @Test
    public void withNoFreeSideColumnTheTurnFlips() {
        final MainPRG m = Phone.start();
        Phone.startGame(m, false);
        // Columns 1 and 3 are filled up to row 8, leaving the pair in column 2 no free side
        // column, and the turn is expected to end at rotation 3.
        Phone.lay(m, new int[][] {{}, safe(9), {}, safe(9), {}});
        Phone.hold(m, Phone.KEY_5, "the turn", () -> m.rotation != 1);
        assertEquals(3, m.rotation);
        Phone.hold(m, Phone.KEY_3, "the turn back", () -> m.rotation != 3);
        assertEquals(1, m.rotation);
        Phone.tap(m, Phone.KEY_POUND);
    }

    @Test
    public void turningWhileMovingPastTheLeftEdgePushesThePairInward() {
        final MainPRG m = Phone.start();
        Phone.startGame(m, false);
        Phone.hold(m, Phone.KEY_4, "the left edge", () -> m.column == 0);
        // 4 is pressed again and held through the turn, so the pair keeps pushing left while it
        // turns.
        Phone.press(m, Phone.KEY_4);
        Phone.hold(m, Phone.KEY_5, "the turn", () -> m.rotation != 1);
        Phone.release(m, Phone.KEY_4);
        assertEquals(2, m.rotation);
        Phone.waitFor("the push", () -> m.column == 1);
        Phone.tap(m, Phone.KEY_POUND);
    }

    @Test
    public void aStraightIsReadInBothDirections() {
        MainPRG m = Phone.start();
        // The third line swaps 8 and 13, so its ranks are out of order and no straight is
        // expected.
        int[][] lines = {{0, 4, 8, 13, 17}, {17, 13, 8, 4, 0}, {0, 4, 13, 8, 17}};
        int[] found = {1, 1, 0};
        for (int i = 0; i < lines.length; i++) {
            for (int col = 0; col < 5; col++) {
                for (int row = 0; row < 10; row++) {
                    // Both grids are cleared each round so that scan sees only this line's row 0.
                    m.board[col][row] = -1;
                    m.joined[col][row] = -1;
                }
                m.board[col][0] = (byte) lines[i][col];
            }
            m.hits[MainPRG.HIT_STRAIGHT] = 0;
            Cell start = new Cell();
            m.scan(start, start, MainPRG.DIR_RIGHT, MainPRG.HIT_STRAIGHT);
            assertEquals("line " + i, found[i], m.hits[MainPRG.HIT_STRAIGHT]);
        }
    }

    @Test
    public void aChainRaisesTheMultiplier() {
        final MainPRG m = Phone.start();
        Phone.startGame(m, false);
        // Three tens between kings: once they go, the kings fall together into a second tris
        Phone.lay(m, new int[][] {{}, {}, {}, {}, {14, 0, 1, 2, 12, 13}});
        Phone.drop(m);
        // 5 for the pair, 10*5 for the first tris, 10*(2*5) for the second
        assertEquals(155, m.score);
        assertEquals(-1, m.board[4][0]);
    }

    @Test
    public void theLevelRisesEvery20Cards() {
        final MainPRG m = Phone.start();
        Phone.startGame(m, false);
        // 18 plus the two cards of the dropped pair makes 20, the point where the level goes up to
        // 6.
        m.cards = 18;
        Phone.drop(m);
        assertEquals(6, m.level);
        assertEquals(5, m.score);
    }
}
