package JalriTor;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts MainPRG in MicroEmulator's headless phone and works its keypad as a person would.
 */
class Phone {
    static final int KEY_2 = Canvas.KEY_NUM2, KEY_3 = Canvas.KEY_NUM3, KEY_4 = Canvas.KEY_NUM4,
        KEY_5 = Canvas.KEY_NUM5, KEY_6 = Canvas.KEY_NUM6, KEY_8 = Canvas.KEY_NUM8,
        KEY_POUND = Canvas.KEY_POUND;
    static final PrintStream console = System.out;
    static ByteArrayOutputStream out;

    interface Condition {
        boolean met();
    }

    // Starts the MIDlet and waits until it has loaded and shows the title
    static MainPRG start() {
        out = new ByteArrayOutputStream();
        // Echoes all output to the console and keeps a copy for printed(); autoflush makes each
        // println visible at once.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                console.write(b);
            }
        }, true));
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "JalriTor.MainPRG"});
        // The line loadHiScore prints shows that loading is done.
        waitFor("the title", () -> printed("HiScore Loaded"));
        return (MainPRG) MIDletBridge.getCurrentMIDlet();
    }
    static boolean printed(String s) {
        return out.toString().indexOf(s) >= 0;
    }
    static void waitFor(String what, Condition c) {
        // 30 seconds in all, checked every 5 ms.
        long end = System.currentTimeMillis()+30000;
        while (!c.met()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            sleep(5);
        }
    }
    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { }
    }
    static void press(MainPRG m, int key) {
        m.canvas.keyPressed(key);
    }
    static void release(MainPRG m, int key) {
        m.canvas.keyReleased(key);
    }
    // Presses a key, lets it go once the game has taken it, and gives the game a moment to act
    static void tap(final MainPRG m, final int key) {
        press(m, key);
        // The game clears the key's flag when it takes the press; releasing before that could lose
        // the tap.
        waitFor("key " + key + " taken", () -> !m.canvas.keys[key]);
        release(m, key);
        sleep(50);
    }
    // Holds a key until the condition is met
    static void hold(MainPRG m, int key, String what, Condition c) {
        press(m, key);
        waitFor(what, c);
        release(m, key);
    }
    // From the title: 5 for the menu, then startFromMenu
    static void startGame(MainPRG m, boolean trick) {
        tap(m, KEY_5);
        startFromMenu(m, trick);
    }
    // From the menu at Start: Start, Normal or Trick, and waits for the first falling pair
    static void startFromMenu(final MainPRG m, boolean trick) {
        tap(m, KEY_5);
        if (trick) tap(m, KEY_8);
        tap(m, KEY_5);
        waitFor("the falling pair", () -> m.moving);
    }
    // Lays out the board, column by column from the bottom row; -1 is an empty cell
    static void lay(MainPRG m, int[][] columns) {
        for (int col = 0; col < 5; col++)
            for (int row = 0; row < 10; row++)
                m.board[col][row] = (byte) (row < columns[col].length ? columns[col][row] : -1);
    }
    // Drops the falling pair with 8 held and waits until the next pair falls
    static void drop(final MainPRG m) {
        final int placed = m.cards;
        // A rise in cards alone is not enough: moving must be set again, so the next pair is
        // falling.
        hold(m, KEY_8, "the pair placed", () -> m.cards > placed && m.moving);
    }
}
