/*
 * A card-dropping puzzle MIDlet. Pairs of cards fall into a 5 by 10 board, and the player slides
 * and turns them. Lines of three to five cards that form poker hands are flashed, scored and
 * removed, the cards above them fall, and each repeated round raises a combo multiplier. startApp
 * builds the canvas and starts one thread, whose runGame loads images, reads the best score from
 * the record store, shows the title and runs the menus. playGame is the frame loop: update lands a
 * resting block and resolves hits, drawScreen both draws and advances the fall, and blockKeys
 * reads input, all through shared fields such as board, joined, moveflags and the timestamps.
 * Trick mode plays the levels in order, and a goal met inside update, checkHits or scoreHits is
 * signalled by a GoalReachedException that playGame catches.
 */
package JalriTor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Serves as both the MIDlet and the Runnable of its own game thread: startApp creates the canvas
 * and starts a thread on this object, and the loading, menus, game loop and drawing all run inside
 * run().
 */
public class MainPRG extends MIDlet implements Runnable {
    private Display display;
    /**
     * Gives access to key state (keys), screen size (w, h), the graphics context (g) and the image
     * table. Created once in startApp and read by the drawing and input methods.
     */
    public GameCanvas canvas;
    /**
     * Loaded from a resource in loadResources; its sin and abs drive the landing bounce and the
     * menu arrow swing.
     */
    public TrigTable trig = new TrigTable();
    // ** Storage
    RecordStorage storage = new RecordStorage();
    // ** Demo Registration
    Registration registration;
    public Thread gameThread;
    /**
     * Entry point of the game thread. By the time runGame returns, the store is closed and the
     * MIDlet has asked to be destroyed.
     */
    public void run() {
        runGame();
    }
    public int startCount = 0; // Prevents multiple invocation of startApp()
    /**
     * The platform calls startApp again when the app resumes after a pause. The counter lets only
     * the first call build the canvas and start the thread; later calls only set paused.
     */
    public void startApp() {
        System.out.println("abcdef");
        startCount++;
        if (startCount < 2) {
            display = Display.getDisplay(this);
            // The canvas receives this MIDlet and must exist before Registration, which is given
            // the canvas.
            canvas = new GameCanvas(this);

            // ** Demo Registration
            registration = new Registration(canvas, "008");

            try {display.setCurrent(canvas);} catch (Exception e) {}
            // Assign canvas to display
            try {display.setCurrent(canvas);} catch (Exception e) {}
            // Start game thread
            gameThread = new Thread(this);
            // runGame executes on this thread, so startApp returns while loading and the menus
            // carry on.
            gameThread.start();
        }
        else {
            paused = true;
        }
    }
    /**
     * Records the pause and informs the platform; the game thread is not stopped here.
     */
    public void pauseApp() {
        paused = true;
        notifyPaused();
    }
    /**
     * Ignores the unconditional flag and always ends the MIDlet.
     */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
    // ** Variables
    boolean showFps = false;
    /**
     * Start of the current 100-frame window measured by updateFps.
     */
    long startMillis = 0L;        // Initial milliseconds (for FPS calculation)
    int fps = 0, frameCounter = 0; // FPS data
    boolean paused = false;       // Set when the app is paused
    boolean running = true;       // Sounds are only played while true
    /**
     * trickMode selects the level-goal game. demo is true while Registration reports the app as
     * unregistered; in that case a game stops after 40 cards and the main menu gains a Register
     * entry.
     */
    boolean loaded = false, trickMode = false, demo;
    /**
     * Labels for drawMenu. Each menu screen rewrites the entries it shows on every frame and sets
     * menuItems to their count.
     */
    public String menu[] = new String[6];
    String msgs[] = new String[200];
    /**
     * Goals for trick mode, filled by initLevels. level indexes this array only while trickMode is
     * set.
     */
    Level[] levels = new Level[15];
    /**
     * Hits of the level's kind removed so far in a type 1 trick level; startGame resets it for
     * each level.
     */
    int hitsEliminated;
    /**
     * menuItem is the highlighted entry, shared by every menu and wrapped by menuKey against
     * menuItems.
     */
    int menuItem = 0, menuItems = 0, maxMenuItems = 40;
    boolean debug = false;
    /**
     * Set to canvas.w/2-46 in loadResources. Card columns are drawn 15 px apart starting here, and
     * the side boxes start at x+75.
     */
    int x;                        // left edge of the board
    /**
     * Row 0 is the bottom row. A block that comes to rest with its base in row 8 or higher ends
     * the game (see update).
     */
    static final int columns = 5, rows = 10;
    /**
     * Each cell holds a card index 0..19, or -1 when empty. Rank is index/4 and suit is index%4,
     * matching the order of the loaded card images (10, J, Q, K, A, each in four suits).
     */
    byte[][] board = new byte[columns][rows];
    /**
     * For each cell, -1 or the HIT_ kind of the hit that claimed it during the current checkHits;
     * claimed cells are removed after scoring.
     */
    int[][] joined = new int[columns][rows];
    int initialLevel = 5;
    /**
     * Normal-mode starting level, 1..19, chosen in options.
     */
    int startLevel = 5;
    /**
     * In normal mode it is the fall-speed factor and score multiplier, growing by one every 20
     * cards. In trick mode it is the index into levels.
     */
    int level;
    /**
     * Cards placed in the current game, two per landed block.
     */
    int cards;
    /**
     * bestScore is raised live by drawData during play and persisted by saveHiScore.
     */
    int score = 0, bestScore = 0;
    // Scan directions
    static final int
        DIR_UP         = 0,
        DIR_UP_RIGHT   = 1,
        DIR_RIGHT      = 2,
        DIR_DOWN_RIGHT = 3,
        DIR_DOWN       = 4,
        DIR_DOWN_LEFT  = 5,
        DIR_LEFT       = 6,
        DIR_UP_LEFT    = 7;
    /**
     * Hit kinds, also used as indexes into hits. checkHits scans kinds 0..4 in this order, so a
     * higher hit claims its cells before a lower one can count them.
     */
    static final int
        HIT_ROYAL    = 0,
        HIT_STRAIGHT = 1,
        HIT_FLUSH    = 2,
        HIT_POKER    = 3,
        HIT_TRIS     = 4,
        HIT_PAIR     = 5;
    /**
     * Number of hits found per kind in the current checkHits, which zeroes it before scanning.
     */
    int[] hits = new int[5];
    // Move flags
    int moveflags = 0;
    /**
     * LEFT and RIGHT mark a 300 ms slide; TURN, TURN_R and FLIP mark a 300 ms turn. While any of
     * these is set, blockKeys takes no new moves. SPEEDY is set only while down is held.
     */
    static final int
        LEFT   = 1,
        RIGHT  = 2,
        SPEEDY = 4,
        TURN   = 8,
        TURN_R = 16,
        FLIP   = 32,
        LEFTY  = 1;
    /**
     * Starts at 1 for each landing and grows by one per extra round of hits in update; scoreHits
     * and comboWin read it.
     */
    int mult = 1;                 // combo multiplier
    int cardA = -1, cardB = -1;   // Next cards
    /**
     * In rotation 1, A sits below B; in rotation 3, A sits above B; in rotations 2 and 4, B sits
     * beside A on the left or the right.
     */
    int cardAp = -1, cardBp = -1; // Cards of the falling block
    int column = 0;               // column occupied by current falling block
    long time;                    // helper for time calculation
    long movingStartTime;         // time the falling block came to rest, -1 while it falls
    long slideStartTime;          // initial time of the sideways slide
    long rotatingStartTime;       // initial time of the rotation
    /**
     * Grows downward. yPos adds the distance for the time since the last frame.
     */
    int y0;                       // Y position of the falling block (x100)
    boolean moving;
    /**
     * Block orientation 1..4; rotation-1 indexes posRotate.
     */
    int rotation = 1;
    int[][][] posRotate = new int[4][2][2]; // per rotation state: offsets [card][horizontal, vertical]
    // Vars used to store sorted cards before collapsing the columns
    int[] sortedCard = new int[50];
    int[][] sortedCardPos = new int[50][2]; // 50 is max number of cards, 2 is column+row
    int[] sortedCardPosDest = new int[50]; // 50 is max number of cards
    /**
     * Row height in pixels, (canvas.h-20)/8 from loadResources. posy, currow and the fall speed
     * depend on it, and animateLanding changes it briefly.
     */
    int ystep;
    /**
     * blo is the gap between the screen bottom and the top edge of row 0, which posy places at
     * canvas.h-blo.
     */
    static final int blh = 16, blo = 20;
    // Images
    Image[] image = new Image[10];
    static final int
        SND_START    = 1,
        SND_COMBO    = 2,
        SND_GAMEOVER = 3,
        SND_DROP     = 4,
        SND_LEVEL    = 5;
    /**
     * Slots in the canvas image table. IMG_NUM+d holds digit d and IMG_CARD+c holds the card with
     * index c, as loaded in loadResources.
     */
    static final int
        IMG_0            =  0,
        IMG_MENUCENTER   =  1,
        IMG_MENUTOP      =  2,
        IMG_MENUBOTTOM   =  3,
        IMG_MENUARROW    =  4,
        IMG_INFOBG       =  5,
        IMG_LOGO         =  6,
        IMG_PANEL        =  7,
        IMG_TITLE        =  8,
        IMG_CREDITS      =  9,
        IMG_KEYS         = 10,
        IMG_LEVEL        = 14,
        IMG_SCOREBOX     = 15,
        IMG_NEXTBOX      = 17,
        IMG_COMBO        = 18,
        IMG_NUM          = 59,
        IMG_CARD         = 70;
    /**
     * Logical keys, tested through consume.
     */
    static final int
        KEY_LEFT  = 1,
        KEY_RIGHT = 2,
        KEY_UP    = 3,
        KEY_DOWN  = 4,
        KEY_FIRE  = 5,
        KEY_BACK  = 6,
        KEY_QUIT  = 8;

    // Checks a logical key against its key codes, optionally clearing it
    private boolean consume(int key, boolean clear) {
        // A logical key reads true when either of its two codes is down in canvas.keys, which is
        // indexed directly by key code; negative codes are used by their absolute value. With
        // clear false the flag stays set, so a held key keeps reading true on later calls.
        int leftCode = -13;
        int rightCode = -12;
        int upCode = -10;
        int downCode = -11;
        int fireCode = 53;
        int backCode = 51;
        if (key == KEY_LEFT) {
            if (canvas.keys[Math.abs(leftCode)]) {
                if (clear) {
                    canvas.keys[Math.abs(leftCode)] = false;
                }
                return true;
            }
            if (canvas.keys[Canvas.KEY_NUM4]) {
                if (clear) {
                    canvas.keys[Canvas.KEY_NUM4] = false;
                }
                return true;
            }
        }
        if (key == KEY_RIGHT) {
            if (canvas.keys[Math.abs(rightCode)]) {
                if (clear) {
                    canvas.keys[Math.abs(rightCode)] = false;
                }
                return true;
            }
            if (canvas.keys[Canvas.KEY_NUM6]) {
                if (clear) {
                    canvas.keys[Canvas.KEY_NUM6] = false;
                }
                return true;
            }
        }
        if (key == KEY_UP) {
            if (canvas.keys[Math.abs(upCode)]) {
                if (clear) {
                    canvas.keys[Math.abs(upCode)] = false;
                }
                return true;
            }
            if (canvas.keys[Canvas.KEY_NUM2]) {
                if (clear) {
                    canvas.keys[Canvas.KEY_NUM2] = false;
                }
                return true;
            }
        }
        if (key == KEY_DOWN) {
            if (canvas.keys[Math.abs(downCode)]) {
                if (clear) {
                    canvas.keys[Math.abs(downCode)] = false;
                }
                return true;
            }
            if (canvas.keys[Canvas.KEY_NUM8]) {
                if (clear) {
                    canvas.keys[Canvas.KEY_NUM8] = false;
                }
                return true;
            }
        }
        if (key == KEY_FIRE) {
            if (canvas.keys[Math.abs(fireCode)]) {
                if (clear) {
                    canvas.keys[Math.abs(fireCode)] = false;
                }
                return true;
            }
            if (canvas.keys[Canvas.KEY_NUM5]) {
                if (clear) {
                    canvas.keys[Canvas.KEY_NUM5] = false;
                }
                return true;
            }
        }
        if (key == KEY_BACK) {
            if (canvas.keys[Math.abs(backCode)]) {
                if (clear) {
                    canvas.keys[Math.abs(backCode)] = false;
                }
                return true;
            }
            if (canvas.keys[Canvas.KEY_NUM3]) {
                if (clear) {
                    canvas.keys[Canvas.KEY_NUM3] = false;
                }
                return true;
            }
        }
        // Only the # key quits.
        if (key == KEY_QUIT && canvas.keys[Canvas.KEY_POUND]) {
            if (clear) {
                canvas.keys[Canvas.KEY_POUND] = false;
            }
            return true;
        }
        return false;
    }

    // ************************************************************************
    // **** Loading
    // ************************************************************************

    void drawLoading(int pct) {
        // Centers the title, with its top 40 px above the screen middle.
        int x = canvas.w/2-canvas.image[IMG_TITLE].getWidth()/2;
        int y = canvas.h/2-40;
        canvas.refresh = true;
        canvas.begin();
        canvas.fillRect(0, 0, canvas.w, canvas.h, 0x66, 0xcc, 0);
        canvas.drawImage(IMG_TITLE, x*100, y*100);              // Image (title)
        canvas.drawImage(IMG_LOGO, (x+19)*100, (y+47)*100);     // logo
        // A white bar over part of the title shrinks from 26 px as pct rises: pct 10 gives
        // (100-10)*26/100 = 23 px, and pct 100 gives 0.
        canvas.fillRect(x+62, y+3, 20, (100-pct)*26/100, 0xff, 0xff, 0xff);
        canvas.g.setColor(0,0,0);
        canvas.end();
    }
    /**
     * Trick levels in play order. The third argument is a HIT_ kind, so levels[0] asks for 5 tris
     * and levels[13] for 3 royal straights.
     */
    public void initLevels() {
        // Level(type, goal[, hit kind]): 1 = eliminate hits, 2 = combo, 3 = score, 4 = cards
        levels[0]    =    new Level(1, 5, 4);
        levels[1]    =    new Level(2, 2);
        levels[2]    =    new Level(3, 5000);
        levels[3]    =    new Level(4, 100);
        levels[4]    =    new Level(1, 3, 3);
        levels[5]    =    new Level(3, 20000);
        levels[6]    =    new Level(4, 300);
        levels[7]    =    new Level(2, 3);
        levels[8]    =    new Level(1, 3, 2);
        levels[9]    =    new Level(4, 1000);
        levels[10]   =    new Level(3, 50000);
        levels[11]   =    new Level(1, 3, 1);
        levels[12]   =    new Level(2, 4);
        levels[13]   =    new Level(1, 3, 0);
        levels[14]   =    new Level(3, 200000);
    }
    /**
     * Loads the images and the trig table while redrawing the progress bar, then derives the board
     * geometry. It must run before anything draws cards or uses ystep.
     */
    public void loadResources() {
        canvas.clip();
        // The board panel is 75 px wide starting at this edge.
        x = canvas.w/2-46;
        canvas.begin();
        // ** Prepare images
        canvas.prepareImages();
        // ** Load initial images
        canvas.loadImage(IMG_TITLE     , "/pics/title_screen.png");
        canvas.loadImage(IMG_LOGO      , "/pics/microforum_logo.png");
        drawLoading(10);
        // The trig table is read from a text resource; sin and abs used later depend on it.
        trig.load("/tabella_cos.txt");
        drawLoading(20);
        // ** Load misc images
        canvas.loadImage(IMG_INFOBG    , "/pics/info_message.png");
        canvas.loadImage(IMG_PANEL     , "/pics/title_screen_backdrop.png");
        drawLoading(30);
        canvas.loadImage(IMG_CREDITS   , "/pics/credits.png");
        drawLoading(40);
        canvas.loadImage(IMG_KEYS      , "/pics/key_screen.png");
        drawLoading(50);
        // ** Load menu images
        canvas.loadImage(IMG_MENUCENTER, "/pics/menu_center.png");
        canvas.loadImage(IMG_MENUTOP   , "/pics/menu_up.png");
        canvas.loadImage(IMG_MENUBOTTOM, "/pics/menu_down.png");
        canvas.loadImage(IMG_MENUARROW , "/pics/menu_arrow.png");
        drawLoading(60);
        // ** Load card images
        canvas.loadImage(IMG_CARD + 0  , "/cards/10_c.png");
        canvas.loadImage(IMG_CARD + 1  , "/cards/10_d.png");
        canvas.loadImage(IMG_CARD + 2  , "/cards/10_h.png");
        canvas.loadImage(IMG_CARD + 3  , "/cards/10_s.png");
        drawLoading(65);
        canvas.loadImage(IMG_CARD + 4  , "/cards/j_c.png");
        canvas.loadImage(IMG_CARD + 5  , "/cards/j_d.png");
        canvas.loadImage(IMG_CARD + 6  , "/cards/j_h.png");
        canvas.loadImage(IMG_CARD + 7  , "/cards/j_s.png");
        drawLoading(70);
        canvas.loadImage(IMG_CARD + 8  , "/cards/q_c.png");
        canvas.loadImage(IMG_CARD + 9  , "/cards/q_d.png");
        canvas.loadImage(IMG_CARD + 10 , "/cards/q_h.png");
        canvas.loadImage(IMG_CARD + 11 , "/cards/q_s.png");
        drawLoading(75);
        canvas.loadImage(IMG_CARD + 12 , "/cards/k_c.png");
        canvas.loadImage(IMG_CARD + 13 , "/cards/k_d.png");
        canvas.loadImage(IMG_CARD + 14 , "/cards/k_h.png");
        canvas.loadImage(IMG_CARD + 15 , "/cards/k_s.png");
        drawLoading(80);
        canvas.loadImage(IMG_CARD + 16 , "/cards/a_c.png");
        canvas.loadImage(IMG_CARD + 17 , "/cards/a_d.png");
        canvas.loadImage(IMG_CARD + 18 , "/cards/a_h.png");
        canvas.loadImage(IMG_CARD + 19 , "/cards/a_s.png");
        drawLoading(85);
        // ** Load bar images
        canvas.loadImage(IMG_LEVEL     , "/pics/level.png");
        canvas.loadImage(IMG_SCOREBOX  , "/pics/score.png");
        drawLoading(90);
        canvas.loadImage(IMG_NEXTBOX   , "/pics/next.png");
        canvas.loadImage(IMG_COMBO     , "/pics/combo.png");
        drawLoading(95);
        // ** Load #... images
        for (int i=0;i<=9;i++) {
            canvas.loadImage(IMG_NUM + i,
                "/fonts/font_02/" + i + ".png");
        }

        drawLoading(100);
        initLevels();
        // Eight row heights fit between the top and the 20 px bottom margin; with h = 160, ystep =
        // 140/8 = 17.
        ystep = (canvas.h-20)/8;
        System.out.println(ystep);
        // For each rotation, the offsets of card A and then card B from the block position, in
        // hundredths of a pixel. Rotation 1 puts B one row above A, 2 puts B one 15 px column to
        // the left, 3 puts A one row above B, and 4 puts B one column to the right. The vertical
        // offsets use ystep, so they must follow its computation.
        posRotate[0][0][0] =  0;
        posRotate[0][0][1] =  0;
        posRotate[0][1][0] =  0;
        posRotate[0][1][1] = -ystep*100;
        posRotate[1][0][0] =  0;
        posRotate[1][0][1] =  0;
        posRotate[1][1][0] = -1500;
        posRotate[1][1][1] =  0;
        posRotate[2][0][0] =  0;
        posRotate[2][0][1] = -ystep*100;
        posRotate[2][1][0] =  0;
        posRotate[2][1][1] =  0;
        posRotate[3][0][0] =  0;
        posRotate[3][0][1] =  0;
        posRotate[3][1][0] =  1500;
        posRotate[3][1][1] =  0;
        canvas.begin();
    }
    /**
     * Resets the clip to the whole screen after drawDissolveBox narrows it.
     */
    public void clip() {
        canvas.g.setClip(0, 0, canvas.w+1, canvas.h+1);
    }

    /**
     * Row the falling block is entering, from its pixel y. With h = 160, blo = 20, ystep = 17 and
     * y0 = 10000, this gives (140-100)/17 = 2. Returns -1 once the block reaches the drawing
     * position of row 0, meaning it stands on the floor.
     */
    int currow() {
        if (y0/100 >= canvas.h-blo) return -1;
        return (canvas.h-blo-y0/100)/ystep;
    }
    /**
     * Screen y of a row's top edge. Row 0 is lowest, and each higher row is ystep pixels further
     * up.
     */
    int posy(int r) {
        return canvas.h-blo-ystep*r;
    }
    /**
     * Advances the fall and returns the block's y in hundredths of a pixel. When the cell being
     * entered is the floor or already taken, it snaps the block to the row above and records once
     * when it came to rest; update lands the block after 500 ms of rest. Any frame in which the
     * block can fall again clears that time.
     */
    int yPos(long t) {
        int co = currow();
        if (co == -1) {
            if (movingStartTime == -1) movingStartTime = t;
            return posy(co+1)*100;
        }
        if (board[column][co] != -1) {
            if (movingStartTime == -1) movingStartTime = t;
            return posy(co+1)*100;
        }
        // In rotations 2 and 4, card B hangs over a side column that must also be free. That side
        // test applies only while no slide or turn is animating.
        int busy = LEFT+RIGHT+TURN+TURN_R+FLIP;
        if (rotation == 2 && (moveflags & busy) == 0 && board[column-1][co] != -1) {
            if (movingStartTime == -1) movingStartTime = t;
            return posy(co+1)*100;
        }
        if (rotation == 4 && (moveflags & busy) == 0 && board[column+1][co] != -1) {
            if (movingStartTime == -1) movingStartTime = t;
            return posy(co+1)*100;
        }
        movingStartTime = -1L;
        // Speed is ystep*level/50 pixels per ms, with level fixed at 5 in trick mode. For example,
        // ystep 17, level 5 and 100 ms give 100*17*5/50 = 170, i.e. 1.7 px. Holding down (SPEEDY)
        // uses 50 instead, one full row per 100 ms.
        if ((moveflags & SPEEDY) == 0)
            if (trickMode)
                y0 += (int)((t-time)*ystep*5/50);
            else
                y0 += (int)((t-time)*ystep*level/50);
        else y0 += (int)((t-time)*ystep*50/50);
        // time is the previous frame's timestamp. Callers reset it when a block starts falling, so
        // the first step does not cover the pause before it.
        time = t;
        return y0;
    }
    /**
     * Horizontal block position in hundredths, with columns 1500 apart. column already holds the
     * target, so a slide interpolates from the neighbouring column over 300 ms. For example,
     * moving left from column 3 at t = 150 gives 3000*150/300 + 4500*150/300 = 3750. When the time
     * is up it clears the flag, which lets blockKeys accept moves again.
     */
    int slidepos(long tc) {
        int PERIOD = 300;
        int L      = 1500;
        int pos = L*column;
        if ((moveflags & LEFT) != 0) {
            int t = (int)(tc-slideStartTime);
            if (t > PERIOD) {
                moveflags &= ~LEFT;
                return pos;
            }
            int from = L*(column+1);
            return pos*t/PERIOD + from*(PERIOD-t)/PERIOD;
        }
        if ((moveflags & RIGHT) != 0) {
            int t = (int)(tc-slideStartTime);
            if (t > PERIOD) {
                moveflags &= ~RIGHT;
                return pos;
            }
            int from = L*(column-1);
            return pos*t/PERIOD + from*(PERIOD-t)/PERIOD;
        }
        return pos;
    }
    /**
     * Draws both cards at xP, yP plus the posRotate offsets of the current rotation, blending in
     * from the previous rotation for 300 ms after a turn.
     */
    void drawBlock(int xP, int yP) {
        int dxA = 0;
        int dyA = 0;
        int dxB = 0;
        int dyB = 0;
        int PERIOD = 300;

        if ((moveflags & TURN) != 0||(moveflags & TURN_R) != 0||(moveflags & FLIP) != 0) {
            int t = (int)(System.currentTimeMillis()-rotatingStartTime);
            if (t > PERIOD) {
                // Once 300 ms have passed the flags are cleared here, and the test below then
                // draws the final offsets in the same frame.
                if ((moveflags & TURN) != 0)
                    moveflags &= ~TURN;
                if ((moveflags & TURN_R) != 0)
                    moveflags &= ~TURN_R;
                if ((moveflags & FLIP) != 0)
                    moveflags &= ~FLIP;
            }
            else {
                // rs is the current posRotate index and rd the index before the turn. TURN follows
                // rotation++, so the previous index is rotation-2, wrapping to 3. TURN_R follows
                // rotation--, so it is rotation, wrapping to 0. FLIP only toggles between indexes
                // 0 and 2.
                int rs = rotation-1;
                int rd = rs;
                if ((moveflags & TURN) != 0) {
                    rd = rotation-2;
                    if (rd < 0) rd = 3;
                }
                if ((moveflags & TURN_R) != 0) {
                    rd = rotation;
                    if (rd > 3) rd = 0;
                }
                if ((moveflags & FLIP) != 0) {
                    if (rs == 0) rd = 2;
                    else rd = 0;
                }
                // Interpolate from the previous state (rd) to the current one (rs)
                dxA = posRotate[rs][0][0]*t/PERIOD + posRotate[rd][0][0]*(PERIOD-t)/PERIOD;
                dyA = posRotate[rs][0][1]*t/PERIOD + posRotate[rd][0][1]*(PERIOD-t)/PERIOD;
                dxB = posRotate[rs][1][0]*t/PERIOD + posRotate[rd][1][0]*(PERIOD-t)/PERIOD;
                dyB = posRotate[rs][1][1]*t/PERIOD + posRotate[rd][1][1]*(PERIOD-t)/PERIOD;
            }
        }
        if ((moveflags & TURN) == 0&&(moveflags & TURN_R) == 0&&(moveflags & FLIP) == 0) {
            dxA = posRotate[rotation-1][0][0];
            dyA = posRotate[rotation-1][0][1];
            dxB = posRotate[rotation-1][1][0];
            dyB = posRotate[rotation-1][1][1];
        }
        // Card positions are clamped between x and x+60, the left edges of columns 0 and 4.
        int cx = xP+dxA;
        int cxs = xP+dxB;
        int mx = x+60;
        if (cx < x*100) cx = x*100;
        if (cx > mx*100) cx = mx*100;
        if (cxs < x*100) cxs = x*100;
        if (cxs > mx*100) cxs = mx*100;
        // The card at the block's base is drawn last, so it covers the other where they overlap;
        // in rotation 3 that card is B.
        if (rotation == 3) {
            canvas.drawImage(IMG_CARD+cardAp, cx, yP+dyA);
            canvas.drawImage(IMG_CARD+cardBp, cxs, yP+dyB);
        }
        else {
            canvas.drawImage(IMG_CARD+cardBp, cxs, yP+dyB);
            canvas.drawImage(IMG_CARD+cardAp, cx, yP+dyA);
        }
    }
    /**
     * Background of the board, 75 px wide from x; repainted on every frame before the cards.
     */
    void drawGreenPanel() {
        canvas.g.setColor(0x66, 0xcc, 0);
        canvas.g.fillRect(x, 0, 75, canvas.h-1);
    }
    void drawBlackBorder() {
        canvas.g.setColor(0, 0, 0);
        canvas.g.drawRect(x, 0, 75, canvas.h-1);
    }
    // Draws a number right-aligned, one digit image per character
    void drawNumber(int x0, int y0, int i) {
        // Digits are drawn from last to first, each 4 px left of the previous one, so x0 is the
        // right end: 125 at x0 = 50 puts the 5 at 50, the 2 at 46 and the 1 at 42.
        String sc = String.valueOf(i);
        int slen = sc.length();
        byte[] sb = sc.getBytes();
        int n = slen-1;
        while (n >= 0) {
            canvas.drawImage(IMG_NUM+sb[n]-'0', x0*100, y0*100);
            n--;
            x0 -= 4;
        }
    }
    /**
     * Top info line: in trick mode, the goal text with the amount still needed; otherwise, the
     * score box with score and best score.
     */
    void drawData() {
        if (trickMode) {
            Level lvl = levels[level];
            int center = canvas.w/2;
            int hw = canvas.image[IMG_INFOBG].getWidth()/2;
            canvas.drawImage(IMG_INFOBG, (center-hw)*100, 0);
            int sub = 0;
            // ** Draw what is left of the goal
            switch (lvl.type) {
                case 1:
                    // The amount left stops at 0. Combo goals (type 2) show their full value
                    // whatever has been done.
                    if (lvl.value>hitsEliminated) {
                        sub = lvl.value-hitsEliminated;
                    }
                    break;
                case 2:
                    sub = lvl.value;
                    break;
                case 3:
                    if (lvl.value>score)
                        sub = lvl.value-score;
                    break;
                case 4:
                    if (lvl.value > cards)
                        sub = lvl.value-cards;
                    break;
                default:
                    break;
            }
            canvas.drawText(0, center*100, 200, goalText(sub));
        } else {
            // Best score follows score live, so at the end of playGame score >= bestScore holds
            // whenever this game set or tied the record.
            if (bestScore < score) bestScore = score;
            canvas.drawImage(IMG_SCOREBOX, x*100, 0);
            drawNumber(x+85,    2,    score);
            drawNumber(x+85,    10,   bestScore);
        }
    }
    /**
     * Trick levels are 0-based indexes, so the number shown adds one in that mode.
     */
    void levelbox() {
        int endY = canvas.h/2+15;
        int shown = level;
        int endX = x+75;
        if (trickMode) shown++;

        canvas.drawImage(IMG_LEVEL, endX*100, endY*100);
        canvas.drawText(0, (endX+7)*100, (endY+10)*100, String.valueOf(shown));
    }
    /**
     * Combo badge at canvas.w/30 and canvas.h/30 pixels, with the multiplier digit 6 px to the
     * right and 4 px down; mult selects a single digit image.
     */
    void comboWin() {
        int endX = canvas.w*100/30;
        int endY = canvas.h*100/30;
        canvas.drawImage(IMG_COMBO, endX, endY);
        canvas.drawImage(IMG_NUM+mult, endX+600, endY+400);
    }
    /**
     * Clears the whole screen to black before a full redraw.
     */
    void drawBackground() {
        canvas.g.setColor(0, 0, 0);
        canvas.g.fillRect(0, 0, canvas.w, canvas.h);
        if (!trickMode) {
            int backdrop = score/10000%3;
        } else {
            int backdrop = level/5%3;
        }
    }
    /**
     * Preview of the next block, with card B above card A as they will fall in rotation 1. Hidden
     * while either card is -1, as at the start of playGame.
     */
    void nextbox() {
        int endY = canvas.h/2-(8+ystep+20)+15;
        int endX = x+75;
        canvas.drawImage(IMG_NEXTBOX, endX*100, endY*100);
        if (cardA != -1 && cardB != -1) {
            canvas.drawImage(IMG_CARD+cardB, endX*100, (endY+8)*100);
            canvas.drawImage(IMG_CARD+cardA, endX*100, (endY+8+ystep)*100);
        }
    }
    // ** Render screen (board, falling block, score box, level box, etc.)
    public void drawScreen(int flags) {
        // Drawing also moves the game: yPos advances the fall and may set the rest time, and
        // slidepos ends slides. playGame calls this once per frame.
        long now = System.currentTimeMillis();
        canvas.refresh = true;
        // Bit 1 of flags clears the whole screen first. The per-frame call passes 0 and repaints
        // only the board and boxes.
        if ((flags & 1) != 0) {
            drawBackground();
        }
        drawGreenPanel();
        if (moving) {
            drawBlock(slidepos(now) + x*100, yPos(now));
        }
        for (int col = 0; col < columns; col++) {
            for (int row = 9; row >= 0; row--) {
                byte card = board[col][row];
                if (card != -1) {
                    canvas.drawImage(IMG_CARD+card, (x+15*col)*100, posy(row)*100);
                }
            }
        }
        drawBlackBorder();
        drawData();
        nextbox();
        levelbox();
        if (showFps) {
            canvas.drawText(0, canvas.w*50, canvas.h*50, String.valueOf(fps));
        }
    }
    // Opens a message box from the center, then shows it for the given time
    void drawDissolveBox(String str, int cx, int y, int duration, boolean bl) {
        // Opening phase: for 300 ms, dw (the revealed half-width in hundredths) grows linearly; sc
        // = 40 and t2 = 150 give 40*15000/300 = 2000, i.e. 20 px. Two clipped copies of the box
        // image spread out from cx, one per half, and the text is clipped to the revealed width.
        int skipped = 0;
        int t = 300;
        int sc = canvas.image[IMG_INFOBG].getWidth()/2;
        int miny = y-canvas.image[IMG_INFOBG].getHeight()/2;
        if (mult>1) comboWin();
        long t1 = System.currentTimeMillis();
        int t2;
        do {
            t2 = (int)(System.currentTimeMillis()-t1);
            int dw = sc*(t2*100)/t;
            if (dw > sc*100) {
                dw = sc*100;
            }
            canvas.g.setClip(cx-dw/100, 0, dw/100, canvas.h+1);
            canvas.drawImage(IMG_INFOBG, cx*100-dw, miny*100);
            canvas.g.setClip(cx, 0, dw/100, canvas.h+1);
            canvas.drawImage(IMG_INFOBG, cx*100-sc*2*100+dw, miny*100);
            canvas.g.setClip(cx-dw/100, 0, dw*2/100, canvas.h+1);
            canvas.drawText(0, cx*100, (miny+2)*100, str);
            clip();
            canvas.end();
        } while (t2 < t);
        // Holding phase: redraws the full box until duration ms pass, and with duration 0 the
        // do-while still draws it once. Unless bl is set, fire or back ends it early, and consume
        // leaves those keys set for whatever reads them next.
        long shown = System.currentTimeMillis();
        do {
            t2 = (int)(System.currentTimeMillis()-shown);
            canvas.drawImage(IMG_INFOBG, (cx-sc)*100, miny*100);
            canvas.drawText(0, cx*100, (miny+2)*100, str);
            canvas.end();
            if (!bl) {
                if (consume(KEY_FIRE, false))
                    skipped = 1;
                if (consume(KEY_BACK, false))
                    skipped = 1;
            }
        } while (skipped == 0 && t2 < duration);
    }
    void drawDissolveBox(String str, int cx, int y, int duration) {
        drawDissolveBox(str, cx, y, duration, false);
    }
    /**
     * Centered box; bl true makes it ignore fire and back, as the end-of-demo message uses.
     */
    void drawDissolveBox(String str, int duration, boolean bl) {
        drawDissolveBox(str, canvas.w/2, canvas.h/2, duration, bl);
    }
    void drawDissolveBox(String str, int duration) {
        drawDissolveBox(str, canvas.w/2, canvas.h/2, duration, false);
    }
    /**
     * Moves the highlight one step per press and wraps at both ends of menuItems. Clearing the key
     * means a held key moves it only once.
     */
    void menuKey() {
        if (consume(KEY_DOWN, true)) {
            if (menuItem+1 < menuItems) menuItem++;
            else menuItem = 0;
        }
        if (consume(KEY_UP, true)) {
            if (menuItem > 0) menuItem--;
            else menuItem = menuItems-1;
        }
    }
    /**
     * Swaps which card is on top by toggling rotation between 1 and 3. Used when no side column is
     * free for a sideways turn.
     */
    void flip(long now) {
        this.rotatingStartTime = now;
        this.moveflags |= FLIP;
        if (rotation == 1) rotation = 3;
        else rotation = 1;
    }
    // Handles the player's keys for the falling block
    void blockKeys() {
        int pushLeft = 0;
        int pushRight = 0;
        long tc = System.currentTimeMillis();
        int leftFree = 0;   // leftmost free column
        int rightFree = 4;  // rightmost free column
        // Down is read without clearing, so SPEEDY lasts exactly as long as the key is held.
        if (consume(KEY_DOWN, false)) {
            moveflags |= SPEEDY;
        } else {
            moveflags &= ~SPEEDY;
        }
        // New moves are taken only between animations. Because left, right, fire and back are not
        // cleared either, a held key repeats once each time the 300 ms animation ends.
        if ((moveflags & LEFT) == 0 && (moveflags & RIGHT) == 0 &&
                (moveflags & TURN) == 0 && (moveflags & TURN_R) == 0 && (moveflags & FLIP) == 0) {
            // ** Compute the free region around the block
            int row = currow();
            // Free region is checked in the row just above currow(). It shrinks leftFree and
            // rightFree to the nearest occupied column on each side, and the loop variable is forced
            // to its end value to stop at that column.
            if (++row < rows && row > -1) {
                for (int lef = column-1; lef >= 0; lef--) {
                    if (board[lef][row] != -1) {
                        leftFree = lef+1;
                        lef = 0;
                    }
                }
                for (int ri = column+1; ri <= 4; ri++) {
                    if (board[ri][row] != -1) {
                        rightFree = ri-1;
                        ri = 4;
                    }
                }
            }
            if (consume(KEY_FIRE, false)) {
                // With no free column on either side the block cannot lie flat, so fire flips it
                // instead.
                if (rightFree-leftFree == 0) { flip(tc); return; }
                rotation++;
                if (rotation > 4) {
                    rotation -= 4;
                }
                // A turn into rotation 2 puts B on the left, which has no room at leftFree, so the
                // block is pushed one column right. Rotation 4 pushes it left at rightFree in the
                // same way.
                if (rotation == 2 && column == leftFree) pushRight = 1;
                if (rotation == 4 && column == rightFree) pushLeft = 1;
                moveflags |= TURN;
                rotatingStartTime = tc;
            }
            if (consume(KEY_BACK, false)) {
                if (rightFree-leftFree == 0) { flip(tc); return; }
                rotation--;
                if (rotation < 1) {
                    rotation += 4;
                }
                if (rotation == 2 && column == leftFree) pushRight = 1;
                if (rotation == 4 && column == rightFree) pushLeft = 1;
                moveflags |= TURN_R;
                rotatingStartTime = tc;
            }
            if (consume(KEY_LEFT, false) && pushRight == 0 || pushLeft != 0) {
                // In state 2 card B is one column left, so the block column cannot go below
                // leftFree+1. State 4 likewise stops at rightFree-1. A left press gives way to a
                // push right.
                if (column == leftFree || column == leftFree+1 && rotation == 2) {
                    // Returning here also skips the right check for this frame.
                    return;
                }
                column--;
                moveflags |= LEFT;
                slideStartTime = tc;
            }
            // A pushRight from a turn moves the block even without the key, unless the right side
            // is blocked as well.
            if (consume(KEY_RIGHT, false) || pushRight != 0) {
                if (column == rightFree || column == rightFree-1 && rotation == 4) {
                    return;
                }
                column++;
                moveflags |= RIGHT;
                slideStartTime = tc;
            }
        }
    }
    /**
     * Puts a new block near the top at y = ystep-2 pixels; with ystep 17 that is y 15, where
     * currow gives 7.
     */
    void resetFall() {
        y0 = (ystep-2)*100;
    }
    // Bounces the columns where the block has landed
    void animateLanding() {
        // For 500 ms the one or two columns of the landed block bounce. ystep is swapped for each
        // cell because posy reads it, and it is restored right after; otherwise later row
        // positions and the fall speed would use the bounced value.
        int period = 500;
        int colA = column;
        int colB = column;
        if (rotation == 2) {
            colB = colA-1;
        }
        if (rotation == 4) {
            colB = colA+1;
        }
        long start = System.currentTimeMillis();
        long now;
        do {
            now = System.currentTimeMillis();
            canvas.refresh = true;
            drawGreenPanel();
            for (int col = 0; col < columns; col++) {
                for (int row = 9; row >= 0; row--) {
                    byte card = board[col][row];
                    int step = ystep;
                    if (col == colA || col == colB) {
                        // The phase runs from 0 to 180 degrees over the period through the trig
                        // table, and the card is shifted by step-ystep as well.
                        ystep = trig.abs(trig.sin((int)((now-start)*180/period) % 360)) * step/200
                                + step/2;
                    }
                    if (card != -1) {
                        canvas.drawImage(IMG_CARD+card, (x+15*col)*100, (posy(row)+(step-ystep))*100);
                    }
                    ystep = step;
                }
            }
            drawBlackBorder();
            drawData();
            canvas.end();
        } while (now-start < period);
    }
    /**
     * Both cards come from canvas.random(20L), which must stay within 0..19, the loaded card
     * images. They are drawn independently, so A and B may be equal.
     */
    void nextCards() {
        cardA = (int) canvas.random(20L);
        cardB = (int) canvas.random(20L);
    }
    // Lets the cards fall down into the empty cells of their columns
    void collapseColumns() {
        // sortedCard is read as a list that ends at the first -1, so it is cleared in full first.
        for (int i = 0; i < 50; i++) {
            sortedCard[i] = -1;
        }
        int count = 0;
        // Collects the cards column by column, top row first, together with their positions.
        for (int col = 0; col < columns; col++) {
            for (int row = 9; row >= 0; row--) {
                if (board[col][row] != -1) {
                    sortedCard[count] = board[col][row];
                    sortedCardPos[count][0] = col;
                    sortedCardPos[count][1] = row;
                    count++;
                }
            }
        }
        // A card's target row drops by one for each empty cell below it in its column: a card in
        // row 4 with empty rows 1 and 2 below it goes to row 2.
        int falling = 0;
        for (int i = 0; sortedCard[i] != -1; i++) {
            int col = sortedCardPos[i][0];
            int row = sortedCardPos[i][1];
            sortedCardPosDest[i] = sortedCardPos[i][1];
            for (; row >= 0; row--) {
                if (board[col][row] == -1) {
                    sortedCardPosDest[i]--;
                    falling = 1;
                }
            }
        }
        // When nothing has to fall, the board stays as it is and no animation plays.
        if (falling == 0) {
            return;
        }
        long start = System.currentTimeMillis();
        int moved;
        do {
            moved = 0;
            int i = 0;
            // Falling cards move down 1 px per ms (elapsed*100 in hundredths) and stop at their
            // targets; the loop ends once every card has arrived.
            int dy = (int)(System.currentTimeMillis()-start)*100;
            canvas.refresh = true;
            drawGreenPanel();
            for (; sortedCard[i] != -1; i++) {
                int px = (x+15*sortedCardPos[i][0])*100;
                int from = posy(sortedCardPos[i][1])*100;
                int to = posy(sortedCardPosDest[i])*100;
                int py;
                if (from+dy > to) {
                    py = to;
                } else {
                    py = from+dy;
                    moved = 1;
                }
                canvas.drawImage(IMG_CARD+sortedCard[i], px, py);
            }
            drawBlackBorder();
            drawData();
            canvas.end();
        } while (moved == 1);
        // The board is rebuilt from the list only after the animation, which draws from the list
        // rather than the board.
        for (int col = 0; col < columns; col++) {
            for (int row = 0; row < rows; row++) {
                board[col][row] = -1;
            }
        }
        for (int i = 0; sortedCard[i] != -1; i++) {
            int col = sortedCardPos[i][0];
            int row = sortedCardPosDest[i];
            board[col][row] = (byte) sortedCard[i];
        }
    }
    /**
     * Rank is index/4, so the four suits of one rank match.
     */
    boolean sameRank(Cell c1, Cell c2) {
        byte card1 = board[c1.col][c1.row];
        byte card2 = board[c2.col][c2.row];
        if (card1/4 == card2/4) {
            return true;
        }
        return false;
    }
    /**
     * Suit is index%4, so cards of any rank in the same suit match.
     */
    boolean sameSuit(Cell c1, Cell c2) {
        byte card1 = board[c1.col][c1.row];
        byte card2 = board[c2.col][c2.row];
        if (card1%4 == card2%4) {
            return true;
        }
        return false;
    }
    /**
     * True when start rank c2 can begin a straight that reaches rank c1 at their distance, where
     * c1 is the scanned cell. The adjacent cell may be one rank up or down; further cells must
     * keep the direction set by the start and its next cell along dir. Example: start 10 (rank 0)
     * followed by J (rank 1); three steps on, only a K (rank 3) passes.
     */
    boolean inSequence(Cell c1, Cell c2, int dir) {
        int rank1 = board[c1.col][c1.row]/4;
        int rank2 = board[c2.col][c2.row]/4;
        if (c1.distanceTo(c2) < 2) {
            if (c1.distanceTo(c2) == trig.abs(rank1-rank2)) {
                return true;
            }
        } else {
            Cell next = step(c2, dir);
            if (rank2 > board[next.col][next.row]/4) {
                if (c1.distanceTo(c2) == rank2-rank1) {
                    return true;
                }
            } else if (c1.distanceTo(c2) == rank1-rank2) {
                return true;
            }
        }
        return false;
    }
    // Number of cards needed for a hit of the given kind
    int hitLength(int kind) {
        switch (kind) {
            case HIT_ROYAL:
                return 5;
            case HIT_STRAIGHT:
                return 5;
            case HIT_FLUSH:
                return 5;
            case HIT_POKER:
                return 4;
            case HIT_TRIS:
                return 3;
            default:
                return 0;
        }
    }
    // Marks the cells of a hit, counting it only if one of its cells is new
    void markHit(Cell from, Cell to, int kind) {
        // to only sets the direction; the hit covers hitLength cells, stepping by at most one
        // column and one row from from. If every cell is already claimed, as when the same line is
        // found again from its other end or a higher kind took it, nothing is counted.
        Cell cur = new Cell(from);
        int dc = 0;
        int dr = 0;
        if (from.col < to.col) {
            dc = 1;
        }
        if (from.col > to.col) {
            dc = -1;
        }
        if (from.row < to.row) {
            dr = 1;
        }
        if (from.row > to.row) {
            dr = -1;
        }
        int len = hitLength(kind);
        int i = 0;
        cur.set(from);
        int fresh = 0;
        for (; i < len; i++) {
            if (joined[cur.col][cur.row] == -1) {
                fresh = 1;
            }
            cur.col += dc;
            cur.row += dr;
        }
        if (fresh == 0) {
            return;
        }
        // hits counts the hits of each kind, and checkHits resets it before each scan.
        hits[kind]++;
        int j = 0;
        cur.set(from);
        for (; j < len; j++) {
            joined[cur.col][cur.row] = kind;
            cur.col += dc;
            cur.row += dr;
        }
    }
    /**
     * Rows grow upward, so DIR_UP is row+1. Returns a new Cell, which may lie outside the board;
     * scan checks the bounds.
     */
    Cell step(Cell cell, int dir) {
        Cell next = new Cell(cell);
        switch (dir) {
            case DIR_UP:
                next.row++;
                break;
            case DIR_UP_RIGHT:
                next.col++;
                next.row++;
                break;
            case DIR_RIGHT:
                next.col++;
                break;
            case DIR_DOWN_RIGHT:
                next.col++;
                next.row--;
                break;
            case DIR_DOWN:
                next.row--;
                break;
            case DIR_DOWN_LEFT:
                next.col--;
                next.row--;
                break;
            case DIR_LEFT:
                next.col--;
                break;
            case DIR_UP_LEFT:
                next.col--;
                next.row++;
                break;
            default:
                break;
        }
        return next;
    }
    // Follows a direction from start while the cards still form a hit of the kind
    void scan(Cell start, Cell cell, int dir, int kind) {
        // Recursive: each call checks one cell against the start, marks the hit when the cell is
        // hitLength-1 away, and otherwise moves one step along dir, so the recursion is at most
        // hitLength calls deep. A cell that is off the board or empty stops it.
        Cell cur = new Cell(cell);
        int len = hitLength(kind);
        if (cur.col >= 0 && cur.col < columns && cur.row >= 0 && cur.row < rows) {
            if (board[cur.col][cur.row] == -1) {
                return;
            }
            // Rank and suit kinds compare each cell with the start cell. Straights check ranks
            // through inSequence, and royal needs both a sequence and one suit.
            if (kind == HIT_TRIS && !sameRank(cur, start)) {
                return;
            }
            if (kind == HIT_POKER && !sameRank(cur, start)) {
                return;
            }
            if (kind == HIT_FLUSH && !sameSuit(cur, start)) {
                return;
            }
            if (kind == HIT_STRAIGHT && !inSequence(cur, start, dir)) {
                return;
            }
            if (kind == HIT_ROYAL && (!inSequence(cur, start, dir) || !sameSuit(cur, start))) {
                return;
            }
            if (cur.distanceTo(start) == len-1) {
                markHit(start, cur, kind);
                return;
            }
            scan(start, step(cur, dir), dir, kind);
        }
    }
    void playSound(int sound, int repeat) {
        if (!running) {
            return;
        }
    }
    // Blinks the cards that are part of a hit
    void flashHits() {
        // For 2 s the hit cells blink, hidden during each odd 500 ms slice of the clock, with the
        // combo badge drawn when mult > 1.
        int period = 2000;
        long start = System.currentTimeMillis();
        long now;
        do {
            now = System.currentTimeMillis();
            canvas.refresh = true;
            drawGreenPanel();
            for (int col = 0; col < columns; col++) {
                for (int row = 9; row >= 0; row--) {
                    byte card = board[col][row];
                    if (card != -1 && (now/500%2 == 0 || joined[col][row] == -1)) {
                        canvas.drawImage(IMG_CARD+card, (x+15*col)*100, posy(row)*100);
                    }
                }
            }
            drawBlackBorder();
            drawData();
            if (mult > 1) {
                comboWin();
            }
            canvas.end();
        } while (now-start < period);
        playSound(SND_COMBO, 2);
    }
    /**
     * Busy-waits on the game thread, drawing nothing and reading no keys.
     */
    void delay(long ms) {
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis()-start < ms) {}
    }
    /**
     * Points per kind are multiplier*kinds*hits^3 times the kind's base. For example, trick mode
     * at mult 1 (multiplier 5) with one kind and two tris gives 5*1*8 = 40, so 10*40 = 400. Each
     * found kind gets a message 16 px below the previous one, and the block of messages is
     * centered on the screen middle.
     */
    void scoreHits(int multiplier, int kinds) throws GoalReachedException {
        int line = 0;
        int cx = canvas.w/2;
        int top = canvas.h/2-kinds*8;
        for (int kind = 0; kind <= 4; kind++) {
            int points = multiplier*kinds*hits[kind]*hits[kind]*hits[kind];
            if (hits[kind] != 0) {
                String s;
                if (hits[kind] == 1) {
                    // A single hit shows only the name; several show a count prefix such as "2 x
                    // ".
                    s = "";
                } else {
                    s = hits[kind] + " x ";
                }
                System.out.println(s);
                switch (kind) {
                    case HIT_ROYAL:
                        System.out.println("Found " + hits[kind] + " royal straight");
                        score += 10000*points;
                        drawData();
                        drawDissolveBox(s + "Royal Straight", cx, top+line*16, 0);
                        line++;
                        break;
                    case HIT_STRAIGHT:
                        System.out.println("Found " + hits[kind] + " straight");
                        score += 2000*points;
                        drawData();
                        drawDissolveBox(s + "Straight", cx, top+line*16, 0);
                        line++;
                        break;
                    case HIT_FLUSH:
                        System.out.println("Found " + hits[kind] + " flush");
                        score += 500*points;
                        drawData();
                        drawDissolveBox(s + "Flush", cx, top+line*16, 0);
                        line++;
                        break;
                    case HIT_POKER:
                        System.out.println("Found " + hits[kind] + " poker");
                        score += 100*points;
                        drawData();
                        drawDissolveBox(s + "Poker", cx, top+line*16, 0);
                        line++;
                        break;
                    case HIT_TRIS:
                        System.out.println("Found " + hits[kind] + " tris");
                        score += 10*points;
                        drawData();
                        drawDissolveBox(s + "Tris", cx, top+line*16, 0);
                        line++;
                        break;
                    default:
                        break;
                }
            }
        }
        // After a pause the screen is fully redrawn, and only then is a trick score goal checked.
        // Throwing here leaves checkHits before it removes the cards.
        delay(1000L);
        drawScreen(1);
        if (trickMode) {
            Level lvl = levels[level];
            if (lvl.type == 3 && score >= lvl.value) {
                throw new GoalReachedException();
            }
        }
    }
    // Finds, scores and removes all hits on the board
    boolean checkHits() throws GoalReachedException {
        Cell cell = new Cell();
        for (int col = 0; col < columns; col++) {
            for (int row = 0; row < rows; row++) {
                joined[col][row] = -1;
            }
        }
        for (int kind = 0; kind < 5; kind++) {
            hits[kind] = 0;
        }
        // Every occupied cell is tried as a start for each kind, in directions 0 to 6, with kinds
        // in HIT_ order so that higher hits claim cells first.
        for (int kind = 0; kind <= 4; kind++) {
            cell.col = 0;
            while (cell.col < columns) {
                cell.row = 0;
                while (cell.row < rows) {
                    if (board[cell.col][cell.row] != -1) {
                        for (int dir = 0; dir < 7; dir++) {
                            scan(cell, cell, dir, kind);
                        }
                    }
                    cell.row++;
                }
                cell.col++;
            }
        }
        // Counts the distinct kinds found, which scale scoreHits. On a type 1 trick level, hits of
        // the level's kind are added up, and the goal throws as soon as it is met, before flashing
        // or scoring.
        int found = 0;
        int kinds = 0;
        for (int kind = 0; kind <= 4; kind++) {
            if (hits[kind] != 0) {
                if (trickMode) {
                    Level lvl = levels[level];
                    if (lvl.type == 1 && kind == lvl.hit) {
                        hitsEliminated += hits[kind];
                        if (hitsEliminated >= lvl.value) {
                            throw new GoalReachedException();
                        }
                    }
                }
                kinds++;
                found = 1;
            }
        }
        if (found == 0) {
            return false;
        }
        System.out.println("");
        flashHits();
        if (!trickMode) {
            scoreHits(mult*level, kinds);
        } else {
            scoreHits(mult*5, kinds);
        }
        // Cards claimed by any hit are removed and the rest fall. Returning true makes update look
        // for another round, which is a chain.
        for (int col = 0; col < columns; col++) {
            for (int row = 0; row < rows; row++) {
                if (joined[col][row] != -1) {
                    board[col][row] = -1;
                }
            }
        }
        collapseColumns();
        return true;
    }
    /**
     * Places a card in the lowest empty row of the column; in a full column the card is not
     * placed.
     */
    void dropCard(int col, byte card) {
        for (int row = 0; row < rows; row++) {
            if (board[col][row] == -1) {
                board[col][row] = card;
                return;
            }
        }
    }
    // Lands the block once it has rested long enough; false means game over
    boolean update() throws GoalReachedException {
        // While the block is falling there is no rest time, and nothing happens here.
        if (movingStartTime == -1) {
            return true;
        }
        if (System.currentTimeMillis()-movingStartTime > 500) {
            movingStartTime = -1L;
            moving = false;
            // The landing row is the one above the row currow reports. A block resting with its
            // base in row 8 or higher ends the game before any card is placed.
            int row = currow()+1;
            System.out.println("Row " + row);
            if (row >= 8) {
                return false;
            }
            // Cards go in bottom first: in rotation 1 A is below B, in rotation 3 B is below A,
            // and in rotations 2 and 4 each card drops into its own column.
            if (rotation == 1) {
                dropCard(column, (byte) cardAp);
                dropCard(column, (byte) cardBp);
            }
            if (rotation == 2) {
                dropCard(column, (byte) cardAp);
                dropCard(column-1, (byte) cardBp);
            }
            if (rotation == 3) {
                dropCard(column, (byte) cardBp);
                dropCard(column, (byte) cardAp);
            }
            if (rotation == 4) {
                dropCard(column, (byte) cardAp);
                dropCard(column+1, (byte) cardBp);
            }
            collapseColumns();
            // Each landing scores level points in normal mode and 5 in trick mode.
            score += trickMode ? 5 : 1*level;
            if (trickMode) {
                Level lvl = levels[level];
                if (lvl.type == 3 && score >= lvl.value) {
                    throw new GoalReachedException();
                }
            }
            playSound(SND_DROP, 2);
            animateLanding();
            // Each extra round of hits raises mult, so a chain of three rounds is scored with 1, 2
            // and 3. A combo goal of n is met once mult exceeds n, that is, after n rounds from a
            // single landing.
            mult = 1;
            while (checkHits()) {
                mult++;
                if (trickMode) {
                    Level lvl = levels[level];
                    if (lvl.type == 2 && mult > lvl.value) {
                        throw new GoalReachedException();
                    }
                }
            }
            // The previewed cards become the falling block, and new preview cards are drawn.
            cardAp = cardA;
            cardBp = cardB;
            nextCards();
            cards += 2;
            // A demo game shows a final message and ends the MIDlet after 40 cards.
            if (cards >= 40 && demo) {
                drawDissolveBox("End of DEMO", 5000, true);
                notifyDestroyed();
            }
            // The normal level rises by one every 20 cards: startLevel 5 gives level 7 at 40
            // cards.
            if (!trickMode) {
                level = startLevel+cards/20;
            } else {
                Level lvl = levels[level];
                if (lvl.type == 4 && cards >= lvl.value) {
                    throw new GoalReachedException();
                }
            }
            // The new block starts upright in the middle column, and time is reset so yPos
            // measures from now.
            moving = true;
            resetFall();
            column = 2;
            rotation = 1;
            time = System.currentTimeMillis();
        }
        return true;
    }
    /**
     * Every 100 frames, fps becomes 100000 / elapsed ms; 4000 ms gives 25.
     */
    void updateFps() {
        int elapsed = (int)(System.currentTimeMillis()-startMillis);
        int frames = 100;
        frameCounter++;
        if (frameCounter == frames) {
            frameCounter = 0;
            if (elapsed != 0) {
                fps = 1000*frames/elapsed;
            } else {
                fps = 0;
            }
            startMillis = System.currentTimeMillis();
        }
    }
    // Plays one game; true when the trick goal has been reached
    boolean playGame() {
        int over = 0;
        for (int col = 0; col < columns; col++) {
            for (int row = 0; row < rows; row++) {
                board[col][row] = -1;
            }
        }
        // Score restarts with every game, including each trick level, so type 3 goals count from
        // zero.
        score = 0;
        if (!trickMode) {
            level = startLevel;
        }
        cards = 0;
        moving = false;
        cardA = -1;
        cardB = -1;
        drawScreen(1);
        playSound(SND_START, 1);
        if (trickMode) {
            showGoal();
        } else {
            drawDissolveBox("Ready", 2000);
        }
        // The first falling and preview cards are fixed indexes; random cards start with the first
        // landing.
        moving = true;
        column = 2;
        cardAp = 5;
        cardBp = 11;
        cardA = 8;
        cardB = 18;
        resetFall();
        time = System.currentTimeMillis();
        // -1 marks the block as falling, so update does nothing until yPos records a rest.
        movingStartTime = -1L;
        drawScreen(1);
        // Frame loop: land or fall, draw, then read keys. A GoalReachedException from update or
        // its callees ends the level at once with success, and mult is reset because the exception
        // may be thrown mid-chain.
        while (over == 0) {
            try {
                if (!update()) {
                    over = 1;
                    drawDissolveBox("GAME OVER", canvas.w/2, canvas.h/2, 0);
                    playSound(SND_GAMEOVER, 1);
                    delay(3800L);
                }
                drawScreen(0);
                canvas.end();
            } catch (GoalReachedException e) {
                mult = 1;
                return true;
            }
            if (over == 0) {
                blockKeys();
            }
            // # ends the game at any time; playGame then returns false as for a loss.
            if (consume(KEY_QUIT, true)) {
                over = 1;
            }
            updateFps();
        }
        // Only normal games store a record, through saveHiScore.
        if (score >= bestScore && !trickMode) {
            bestScore = score;
            saveHiScore();
        }
        return false;
    }
    // Scrolling tiled backdrop of the menus
    void drawBackdrop() {
        // Tiles the panel image 48 px across and 32 px down, with every other tile 16 px lower,
        // scrolling 1 px per 100 ms over a 96 px cycle. Tiles wholly beyond the top or left edge
        // are skipped.
        long now = System.currentTimeMillis();
        int t = -(int)(now/100%96);
        for (int j = -(int)(now/100%96)-32; j < canvas.h; j += 32) {
            int upper = 1;
            for (int i = t; i < canvas.w; i += 48) {
                if (i+48 >= 0 && j+48 >= 0) {
                    if (upper != 0)
                        canvas.drawImage(IMG_PANEL, i*100, j*100);
                    else
                        canvas.drawImage(IMG_PANEL, i*100, (j+16)*100);
                }
                upper = upper == 0 ? 1 : 0;
            }
        }
    }
    /**
     * x and y are in hundredths. Draws a top cap, one 12 px center slice per item starting 8 px
     * down, and a bottom cap; labels sit 5 px right and 2 px down. The arrow sits 14 px left of
     * the highlighted item and swings with the trig sine.
     */
    void drawMenu(int x, int y, boolean arrow) {
        int top = y;
        canvas.drawImage(IMG_MENUTOP, x, y);
        int py = y+800;
        for (int i = 0; i < menuItems; i++) {
            canvas.drawImage(IMG_MENUCENTER, x, py);
            py += 1200;
        }
        canvas.drawImage(IMG_MENUBOTTOM, x, py);
        int ly = top+800;
        for (int ii = 0; ii < menuItems; ii++) {
            // "Register" blinks
            if (menu[ii] != "Register" || System.currentTimeMillis()/200%3 > 0) {
                canvas.drawLabel(1, x+500, ly+200, menu[ii]);
            }
            ly += 1200;
        }
        if (arrow) {
            int offset = trig.sin((int)(System.currentTimeMillis()/2%360))*3;
            canvas.drawImage(IMG_MENUARROW, x-offset-1400, top+800+1200*menuItem);
        }
    }
    /**
     * Title centered horizontally at a sixteenth of the screen height.
     */
    void drawTitle() {
        canvas.drawImage(IMG_TITLE,
            (canvas.w/2-canvas.image[IMG_TITLE].getWidth()/2)*100,
            canvas.h/16*100);
    }
    /**
     * Shows an image centered over the scrolling backdrop until fire or back. Both keys are
     * cleared, so the menu that follows does not react to the same press.
     */
    void showImage(int img) {
        int done = 0;
        while (done == 0) {
            drawBackdrop();
            canvas.drawImage(img, (canvas.w/2-canvas.image[img].getWidth()/2)*100,
                (canvas.h/2-canvas.image[img].getHeight()/2)*100);
            canvas.end();
            if (consume(KEY_FIRE, true)) {
                done = 1;
            }
            if (consume(KEY_BACK, true)) {
                done = 1;
            }
        }
    }
    void showCredits() {
        showImage(IMG_CREDITS);
    }
    void showKeys() {
        showImage(IMG_KEYS);
    }
    /**
     * Two menus per frame: a one-item box showing startLevel on the right, then the three-item
     * menu. menu and menuItems are set between them, so menuKey works on the three items.
     */
    void options() {
        int done = 0;
        while (done == 0) {
            drawBackdrop();
            drawTitle();
            menu[0] = "" + startLevel;
            menuItems = 1;
            drawMenu((canvas.w/2+5)*100, (canvas.h-50)*100, false);
            menu[0] = "Level";
            menu[1] = "Keys";
            menu[2] = "Back";
            menuItems = 3;
            drawMenu((canvas.w/2-40)*100, (canvas.h-50)*100, true);
            canvas.end();
            menuKey();
            if (consume(KEY_FIRE, true)) {
                if (menuItem == 0) {
                    // The start level cycles through 1..19, with 19 wrapping to 1.
                    startLevel++;
                    if (startLevel == 20) {
                        startLevel = 1;
                    }
                }
                if (menuItem == 1) {
                    showKeys();
                }
                if (menuItem == 2) {
                    done = 1;
                }
            }
        }
    }
    /**
     * Builds the goal sentence from the level type, with n as the amount and, for type 1, the name
     * of the hit kind.
     */
    String goalText(int n) {
        Level lvl = levels[level];
        String s = "";
        switch (lvl.type) {
            case 1:
                s = "Eliminate " + n;
                switch (lvl.hit) {
                    case HIT_ROYAL:
                        s = s + " royal straights";
                        break;
                    case HIT_STRAIGHT:
                        s = s + " straights";
                        break;
                    case HIT_FLUSH:
                        s = s + " flushes";
                        break;
                    case HIT_POKER:
                        s = s + " pokers";
                        break;
                    case HIT_TRIS:
                        s = s + " tris";
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                s = "Do " + n + " combo";
                break;
            case 3:
                s = "Reach " + n + " points";
                break;
            case 4:
                s = "Survive " + n + " cards";
                break;
            default:
                break;
        }
        return s;
    }
    /**
     * Shows the whole goal, then waits 3 s without reading keys.
     */
    void showGoal() {
        drawDissolveBox(goalText(levels[level].value), canvas.w/2, canvas.h/2, 0);
        delay(3000L);
    }
    /**
     * Trick mode plays the levels in order. Failing or quitting any level returns to the menu, and
     * hitsEliminated is reset for each level.
     */
    void startGame() {
        // Normal mode is a single game, and its result is not used here.
        if (!trickMode) {
            playGame();
        } else {
            level = 0;
            while (level < levels.length) {
                hitsEliminated = 0;
                if (!playGame()) {
                    return;
                }
                drawDissolveBox("Trick Completed", canvas.w/2, canvas.h/2, 0);
                delay(3000L);
                level++;
                if (level == levels.length) {
                    drawDissolveBox("ALL TRICKS", canvas.w/2, canvas.h/2, 0);
                    delay(3000L);
                    drawDissolveBox("COMPLETED", canvas.w/2, canvas.h/2, 0);
                    delay(3000L);
                    return;
                }
            }
        }
    }
    /**
     * Returns true with trickMode set from the chosen item, or false when back leaves without
     * starting.
     */
    boolean selectMode() {
        int done = 0;
        while (done == 0) {
            menu[0] = "Normal";
            menu[1] = "Trick";
            menuItems = 2;
            drawBackdrop();
            drawTitle();
            drawMenu((canvas.w/2-25)*100, (canvas.h-45)*100, true);
            canvas.end();
            menuKey();
            if (consume(KEY_FIRE, true)) {
                switch (menuItem) {
                    case 0:
                        trickMode = false;
                        break;
                    case 1:
                        trickMode = true;
                        break;
                    default:
                        break;
                }
                return true;
            }
            if (consume(KEY_BACK, true)) {
                return false;
            }
        }
        return true;
    }
    /**
     * Main menu loop until Exit is chosen. In demo mode Register takes index 3 and Exit moves to
     * 4.
     */
    void runMenu() {
        int exit = 0;
        while (exit == 0) {
            menu[0] = "Start";
            menu[1] = "Options";
            menu[2] = "Credits";
            if (demo) {
                menu[3] = "Register";
                menu[4] = "Exit";
                menuItems = 5;
            } else {
                menu[3] = "Exit";
                menuItems = 4;
            }
            drawBackdrop();
            drawTitle();
            // Places the menu so its bottom sits near the screen bottom: 12 px per item plus the
            // caps.
            drawMenu((canvas.w/2-25)*100, (canvas.h-(menuItems+1)*12-8)*100, true);
            canvas.end();
            menuKey();
            if (consume(KEY_FIRE, true)) {
                if (menuItem == 0) {
                    if (selectMode()) {
                        startGame();
                    }
                    menuItem = 0;
                }
                if (menuItem == 1) {
                    options();
                    menuItem = 0;
                }
                if (menuItem == 2) {
                    showCredits();
                    menuItem = 0;
                }
                // menuItem is reset before the Exit test; otherwise, once registration clears
                // demo, index 3 would also match Exit.
                if (menuItem == 3 && demo) { // Register - Demo only
                    registration.register();
                    demo = !registration.isRegistered();
                    menuItem = 0;
                }
                if (menuItem == 3 && !demo || menuItem == 4) { // Exit
                    exit = 1;
                }
            }
        }
    }
    /**
     * The prompt blinks, shown for two seconds out of every three, until fire is pressed.
     */
    void drawLogo() {
        int done = 0;
        canvas.refresh = true;
        int center = canvas.w/2;
        int hw = canvas.image[IMG_INFOBG].getWidth()/2;
        do {
            drawBackdrop();
            drawTitle();
            if (System.currentTimeMillis()/1000%3 != 0) {
                canvas.drawImage(IMG_INFOBG, (center-hw)*100, canvas.h/4*3*100);
                canvas.drawText(0, center*100, (canvas.h/4*3+2)*100, "Press 5 to start");
            }
            canvas.end();
            if (consume(KEY_FIRE, true)) {
                done = 1;
            }
        } while (done == 0);
    }
    /**
     * Creates the record on first run, then sets bestScore from record 1, which saveHiScore writes.
     */
    void loadHiScore() {
        // Default used when the record cannot be read; it parses to 0.
        String data = "0000000000";
        // An empty store gets one record, and the first record in an RMS store has id 1, the id
        // that both this read and saveHiScore use.
        if (storage.open("JalriTorData")) {
            int count = storage.recordCount();
            if (count == 0) {
                System.out.println("RMS data created");
                storage.create("", "0000000000");
            } else {
                System.out.println("RMS data opened (" + count + " records)");
            }
            try {
                int id = 1;
                String s = storage.readRecord(id);
                data = s;
                System.out.println("Load saved data: " + s);
            } catch (Exception e) {
                System.out.println("RMS error: Cannot read data");
            }
            bestScore = Integer.parseInt(data);
            System.out.println("HiScore Loaded: " + bestScore);
        }
    }
    /**
     * getNextRecordID acts as a check on the store, and any failure skips the write. The best
     * score is stored as decimal text, replacing record 1.
     */
    void saveHiScore() {
        try {
            storage.store.getNextRecordID();
        } catch (Exception e) {
            System.out.println("RMS error: Cannot getNextRecordID for writing data");
            return;
        }
        int id = 1;
        String s = String.valueOf(bestScore);
        byte[] bytes = s.getBytes();
        try {
            storage.store.setRecord(id, bytes, 0, bytes.length);
        } catch (RecordStoreNotOpenException e) {
            System.out.println("RMS error: RecordStoreNotOpenException");
        } catch (InvalidRecordIDException e) {
            System.out.println("RMS error: InvalidRecordIDException");
        } catch (RecordStoreException e) {
            System.out.println("RMS error: RecordStoreException");
        }
    }
    /**
     * Closes the store opened by loadHiScore; a failure is only logged.
     */
    void closeStorage() {
        try {
            storage.store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("RMS error: Cannot close record");
        }
    }
    /**
     * Order of the whole program on the game thread: input, assets and geometry, stored best
     * score, demo check, title, then menus. Afterwards the store is closed and the MIDlet ends.
     */
    public void runGame() {
        // Start scanning
        canvas.init();
        // Begin loading
        loadResources();
        // Recover hi-score
        loadHiScore();
        // Registration decides demo before the title and menu read it.
        demo = !registration.isRegistered();
        if (demo) {
            registration.checkDemo();
        }
        // Intro ...
        drawLogo();
        // Run Menu
        runMenu();
        closeStorage();
        notifyDestroyed();
    }
}
