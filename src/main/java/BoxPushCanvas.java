/*
 * Runs a MIDP box-pushing puzzle game on one full-screen Canvas. A static screen number selects
 * what paint draws, what runLoop advances each frame and how keyPressed reacts, so those three
 * switches must be kept in step whenever a screen is added or changed. runLoop advances about
 * every 60 ms: it updates the level timers, the gun animation, the story typing and staged image
 * loading, then forces a repaint. paint stores its Graphics in a static field that every draw
 * helper reads. A level is a grid of three-slot cells wrapped in a Level by loadLevel; the push
 * methods move the player and the box they stand in, and a cell holding the player plus boxes in
 * both slots wins. Progress and per-level records go to record store "txdata", and saving also
 * makes runLoop return.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class BoxPushCanvas extends Canvas {
    /**
     * Owning MIDlet; showNotify calls its startApp after the canvas has been hidden and shown
     * again.
     */
    public _AMidlet midlet;
    /**
     * VolumeControl of the player created by the latest playMusic call. It is null when that
     * player offers none, and it is set to volumeLevel each time music starts.
     */
    private VolumeControl volume;
    private final SmsMenu menu = new SmsMenu(this);
    /**
     * Scratch buffer that drawNumber refills on every call, units digit first. Sixteen slots are
     * more than the ten decimal digits an int can have.
     */
    private int[] digits = new int[16]; // 预分配数组
    /**
     * Level handed to VolumeControl.setLevel, which uses a 0–100 scale.
     */
    private int volumeLevel = 60;
    /**
     * Ticks to wait after a level is won or lost before the result strip appears. Each level start
     * sets it to 2, and runLoop counts it down only while levelEnding or levelComplete holds.
     */
    private int cooldown = 0;

    /**
     * Story pages for storyPage 0–4 on screen 8. runLoop reveals them one character per tick
     * through typedChars and typedText.
     */
    private String[] messages = new String[]{
        "继蒙奇勇闯海底大监狱—推进城，并成功救出波斯卡特后。署长麦哲伦垂涎蒙奇的女友柏莎已久，以通敌罪名，将其囚禁在推进城最神秘的监狱中，故事由此展开……",
        "这里是推进城安全级别最高的监狱，你乖乖的做我老婆吧。哈哈哈哈！",
        "滚开！肮脏的毒人……",
        "蒙奇，你会来吗？",
        "一张信纸……"
    };
    /**
     * Tutorial progress on screen 13, from 0 to 13. Steps 0–2 and 12 are text pages advanced by
     * key 1, steps 3–11 each accept one direction, and reaching 13 leaves the tutorial.
     */
    private int tutorialStep = 0;
    /**
     * Raised on a loss (gun hit, time out, or a slower challenge run) and briefly during a restart
     * or quit. While set it freezes play, and on screen 10 it scrolls the result panel back out.
     */
    private boolean levelEnding = false;
    /**
     * Raised when the player's cell holds values 1–4 in both box slots. It freezes play, lets key
     * 1 open the result screen, and makes the loading screen advance currentLevel.
     */
    private boolean levelComplete = false;
    /**
     * Gun schedule counter shared by play and the tutorial. It starts at -10, so gun 1 is first
     * armed after 30 ticks and guns 0 and 2 after 50. After that it cycles 0–39, arming gun 1 at
     * 20 and guns 0 and 2 at 40.
     */
    private int frameCount = 0;
    /**
     * Per-screen tick counter. In play it counts 12 ticks per game second and resets; on other
     * screens it paces blinking, the wave frame and story typing.
     */
    private int tickCount = 0;
    /**
     * Countdown shown in the play HUD. runLoop borrows a minute when seconds drop below zero, so
     * 1:00 becomes 0:59.
     */
    private int secondsRemaining = 0;
    /**
     * Time spent on the current level, counted up alongside the countdown. It becomes the stored
     * record time and is what challenge mode compares against.
     */
    private int elapsedSeconds = 0;
    private int minutesRemaining = 0;
    private int elapsedMinutes = 0;
    /**
     * Main menu selection, 0–7. Stepping skips 6, and the value times 32 selects the label row
     * drawn from image 20.
     */
    private int menuIndex = 0;
    /**
     * 0/1 toggle choosing which 13-px row of an arrow image is drawn. It also shifts the arrow by
     * one pixel so it bobs; it flips every third tick on the menu and in the tutorial.
     */
    private int blinkFrame = 0;
    /**
     * Door travel on the result screen. It grows 20 per tick while levelComplete holds and is
     * clamped at 283.
     */
    private int slideOffset = 0;
    /**
     * Vertical offset of the result panel on screen 10. It grows to 283 once the door is open,
     * shrinks 20 per tick while levelEnding holds, and below -200 the screen is left.
     */
    private int scrollOffset = 0;
    /**
     * Boat x on the loading screen, advanced by 3 per tick. Particular values trigger resource
     * loading, and values above 235 start the level.
     */
    public int animStep = 0;
    /**
     * Result score, computed as remaining minutes × 6000 + remaining seconds × 100. For example,
     * 1:40 left gives 6000 + 4000 = 10000.
     */
    private int score = 0;

    /**
     * Resource paths indexed by the image numbers used in every draw call; there are 55 entries,
     * matching the size of images. Inserting a path shifts every later index, so new ones go at
     * the end.
     */
    private String[] imagePaths = {
        "/jinlin.png", "/map.png", "/gameback.png", "/lufei.png", "/box1.png", "/box2.png", "/box3.png", "/box4.png",
        "/gun.png", "/sea.png", "/gamelogo.png", "/gameletter.png", "/gamenum.png", "/num.png", "/mark.png", "/music.png",
        "/mainmenu.png", "/logos.png", "/seback.png", "/searrow.png",
        "/mainmenuword.png", "/door1.png", "/door2.png", "/door3.png", "/load1.png", "/load2.png", "/boat.png",
        "/dialog1.png", "/dialog2.png", "/dialog3.png", "/dialog4.png", "/dialog5.png",
        "/helpback.png", "/helparrow.png", "/secword.png", "/fist.png", "/over.png",
        "/gameword.png", "/letter.png", "/result.png", "/result2.png", "/option.png", "/onoff.png", "/lead.png", "/leadbox.png", "/dialog33.png", "/dialog55.png",
        "/leadarrow.png", "/box5.png", "/icon.png",
        "/secmenu.png", "/last.png", "/mobile.png", "/mobile2.png", "/dcn.png"};
    /**
     * Lazy cache parallel to imagePaths. Whichever helper loads an index first decides whether the
     * raw or the colour-keyed copy is cached, and later draws reuse that copy.
     */
    private Image[] images = new Image[55];

    /**
     * Four animations: slot 0 holds the board backgrounds drawn by part, 1 the sea on the loading
     * screen, 2 the three gun sequences, and 3 the main-menu intro.
     */
    private AnimatedSprite[] sprites = new AnimatedSprite[4];
    /**
     * Image index each sprite slot draws from. loadSpriteImage clears that images entry after
     * handing the picture to the sprite.
     */
    private int[] spriteImageIndex = {1, 9, 8, 17};
    private String[] spritePaths = {"/map.sprite", "/sea.sprite", "/gun.sprite", "/mainmenu.sprite"};
    /**
     * Story-mode level, 0–19, saved as the first int of the record. It wraps to 0 once level 19 is
     * cleared.
     */
    private int currentLevel;
    /**
     * One result per level 0–19. A score of 0 marks a level never cleared in story mode; challenge
     * mode uses this both to list levels and to skip the time comparison.
     */
    private ScoreRecord[] records;
    /**
     * Current MIDI player, replaced by each playMusic call. It is null until the first one, so
     * callers that stop, start or close it depend on music having been started.
     */
    private Player player;
    /**
     * Column and row of the cell whose slot 2 is 0. loadLevel sets them, and the push methods move
     * them in step with the grid.
     */
    private int playerX;
    private int playerY;
    private Level level;
    /**
     * Layouts indexed [level][row][column][slot]. Slots 0 and 1 hold box values or -1; slot 2 is 0
     * in the player's cell and -1 elsewhere. Entries 0–19 are story levels and 20 is the tutorial
     * board.
     */
    private int[][][][] levelData;
    /**
     * Current screen id read by paint, runLoop, keyPressed and the notify callbacks. It is static,
     * so it is shared by every instance.
     */
    public static int screen = 0;
    /**
     * When set, the next loading screen opens the tutorial board instead of a normal level.
     * Finishing the tutorial toggles it off.
     */
    public boolean practiceMode;
    /**
     * On screen 0 it times the splash: the image changes at 15 and the screen is left after 30. On
     * screen 2 it times the menu intro and stops at 20, the value paint waits for before drawing
     * the labels.
     */
    private int splashTimer;
    /**
     * Help page, 0–2, clamped after each key on screen 5.
     */
    private int helpPage;
    /**
     * Tick counter behind tickAnimation's 11-tick blink.
     */
    private int animClock;
    /**
     * Set when options or help were opened from the pause menu, so their back key returns there
     * instead of to the main menu.
     */
    private boolean fromPauseMenu;
    /**
     * Pause menu entry, 0–3: resume, options, help, quit.
     */
    private int pauseCursor;
    /**
     * Selected level on the challenge list, 0 to maxRecordIndex; in challenge mode it replaces
     * currentLevel as the level played.
     */
    private int recordCursor;
    /**
     * Challenge mode: the level is chosen from the records, wins are judged on time, and exits
     * return to the records list.
     */
    private boolean recordMode;
    /**
     * Highest level index with a nonzero score, found when the challenge list opens; the cursor
     * wraps within 0 to this value.
     */
    private int maxRecordIndex;
    /**
     * Story page, 0–4. Page 5 means the story is over and runLoop stops typing.
     */
    private int storyPage;
    private boolean menuPromptShown;
    private int dialogPage;
    /**
     * Number of characters of the current story page revealed so far.
     */
    private int typedChars;
    /**
     * Visible prefix of the current story page, rebuilt each tick from typedChars.
     */
    private StringBuffer typedText;
    /**
     * Pixels the story text has been lifted so that long pages stay inside the panel.
     */
    private int textScroll;
    /**
     * 0/1 blink phase, used for flashing images and the one-pixel bob of help and option arrows.
     */
    private int blinkTick;
    /**
     * Boat bob phase, 0–2, subtracted from the boat's y on the loading screen.
     */
    private int waveFrame;
    /**
     * Top-left of the board background and the grid, chosen per level in paint; cells sit 8 px in
     * from it and 33 px apart.
     */
    private int boardX;
    private int boardY;
    /**
     * Part of the board sprite drawn behind the grid.
     */
    private int boardSprite;
    /**
     * Level being shown or played. Several places copy it from recordCursor in challenge mode or
     * from currentLevel otherwise before using it.
     */
    private int levelIndex;
    /**
     * Whether music plays. The sound prompt, the options screen and every play or close of the
     * player check it.
     */
    public boolean soundOn;
    /**
     * When true, paint, runLoop frames and keyPressed do nothing. setScreen raises it only around
     * its own assignment.
     */
    private boolean suspended;
    /**
     * Width of one CJK character and the line height of font, used to place the fixed labels.
     */
    protected static int charWidth = 0, charHeight = 0;
    /**
     * Graphics of the paint call in progress. The draw helpers and drawGameBoard use it, so they
     * are only valid while paint runs.
     */
    private static Graphics graphics;
    protected static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Minimum milliseconds between runLoop frames. Twelve frames make one game second, so a game
     * second lasts at least 720 ms.
     */
    private int delay;
    /**
     * Global frame counter that wraps from 9999 back to 0.
     */
    private static int frameNumber = 0;
    /**
     * runLoop keeps going while running is true and exitRequested is false. hideNotify and
     * stopLoop clear running; saveProgress sets exitRequested.
     */
    private static boolean running = false;
    private static boolean exitRequested = false;
    /**
     * Set by hideNotify so that showNotify restarts the MIDlet and music only after a real hide.
     */
    private boolean pausedByHide;
    /**
     * keyMask has a key number ORed in on press and masked out on release. keyDown holds the
     * pressed state for each toGameKey result, 0–9.
     */
    private static int keyMask = 0;
    private static boolean[] keyDown = new boolean[10];

    // Cell layout: [0] and [1] hold box types, [2] is 0 where the player stands.
    private void pushBoxUp(int col, int row) {
        // Moves the player one row up from (col,row), carrying the box or boxes they stand in. A
        // box with value 1 or 5 stays behind instead. Row 0 has no row above, so nothing happens
        // there.
        if (row > 0) {
            // These three early returns stop a carried box from landing on an occupied slot. A
            // carried slot-0 box needs both target slots empty, and a carried slot-1 box needs
            // target slot 1 empty.
            if (level.cells[row][col][0] != -1 && level.cells[row][col][0] != 1 && level.cells[row][col][0] != 5 && level.cells[row - 1][col][1] != -1) {
                return;
            }
            if (level.cells[row][col][0] != -1 && level.cells[row][col][0] != 1 && level.cells[row][col][0] != 5 && level.cells[row - 1][col][0] != -1) {
                return;
            }
            if (level.cells[row][col][1] != -1 && level.cells[row][col][1] != 1 && level.cells[row][col][1] != 5 && level.cells[row - 1][col][1] != -1) {
                return;
            }
            // The cell above may be entered only if neither slot holds a listed value, which
            // leaves -1, 2 and 6 among the level values, and 9 in slot 0 blocks the move. For
            // example, a cell above holding (2,-1) is entered, and the player then stands inside
            // that box.
            if (level.cells[row - 1][col][0] != 1 && level.cells[row - 1][col][0] != 9 && level.cells[row - 1][col][0] != 3 && level.cells[row - 1][col][0] != 4
                    && level.cells[row - 1][col][0] != 5 && level.cells[row - 1][col][0] != 7 && level.cells[row - 1][col][0] != 8
                    && level.cells[row - 1][col][1] != 1 && level.cells[row - 1][col][1] != 3 && level.cells[row - 1][col][1] != 4
                    && level.cells[row - 1][col][1] != 5 && level.cells[row - 1][col][1] != 7 && level.cells[row - 1][col][1] != 8) {
                // The player marker and playerY move first, so the carry steps below write into
                // the new cell through playerX and playerY.
                level.cells[row][col][2] = -1;
                level.cells[row - 1][col][2] = 0;
                playerY--;

                // A carried slot-0 box drags any slot-1 box along whatever its value. The origin
                // slots are cleared before the copy, so the boxes end up only in the new cell.
                if (level.cells[row][col][0] != -1 && level.cells[row][col][0] != 1 && level.cells[row][col][0] != 5) {
                    int temp = level.cells[row][col][0];
                    level.cells[row][col][0] = -1;
                    level.cells[playerY][playerX][0] = temp;

                    if (level.cells[row][col][1] != -1) {
                        temp = level.cells[row][col][1];
                        level.cells[row][col][1] = -1;
                        level.cells[playerY][playerX][1] = temp;
                    }
                }

                // A lone slot-1 box is carried unless it is 1 or 5. If the block above already
                // moved slot 1, this slot now reads -1, so no box moves twice.
                if (level.cells[row][col][1] != -1 && level.cells[row][col][1] != 1 && level.cells[row][col][1] != 5) {
                    int temp = level.cells[row][col][1];
                    level.cells[row][col][1] = -1;
                    level.cells[playerY][playerX][1] = temp;
                }
            }
        }
    }

    private void pushBoxDown(int col, int row) {
        // Mirror of pushBoxUp toward the last row. Boxes 2 and 6 stay behind, and among the values
        // 1–8 only 1 and 5 may already be in the cell below.
        if (row < level.cells.length - 1) {
            if (level.cells[row][col][0] != -1 && level.cells[row][col][0] != 2 && level.cells[row][col][0] != 6 && level.cells[row + 1][col][1] != -1) {
                return;
            }
            if (level.cells[row][col][0] != -1 && level.cells[row][col][0] != 2 && level.cells[row][col][0] != 6 && level.cells[row + 1][col][0] != -1) {
                return;
            }
            if (level.cells[row][col][1] != -1 && level.cells[row][col][1] != 2 && level.cells[row][col][1] != 6 && level.cells[row + 1][col][1] != -1) {
                return;
            }
            // The same acceptance test as the upward move, with the lists swapped: 9 in slot 0
            // blocks, and 1 or 5 in the cell below is entered.
            if (level.cells[row + 1][col][0] != 2 && level.cells[row + 1][col][0] != 9 && level.cells[row + 1][col][0] != 3 && level.cells[row + 1][col][0] != 4
                    && level.cells[row + 1][col][0] != 6 && level.cells[row + 1][col][0] != 7 && level.cells[row + 1][col][0] != 8
                    && level.cells[row + 1][col][1] != 2 && level.cells[row + 1][col][1] != 3 && level.cells[row + 1][col][1] != 4
                    && level.cells[row + 1][col][1] != 6 && level.cells[row + 1][col][1] != 7 && level.cells[row + 1][col][1] != 8) {
                // As for the upward move, playerY is updated before the carry, so the copies
                // target the new row.
                level.cells[row][col][2] = -1;
                level.cells[row + 1][col][2] = 0;
                playerY++;

                // The carry follows the same two-step rule as pushBoxUp: a slot-0 box takes slot 1
                // with it, then a remaining slot-1 box moves alone unless it is 2 or 6.
                if (level.cells[row][col][0] != -1 && level.cells[row][col][0] != 2 && level.cells[row][col][0] != 6) {
                    int temp = level.cells[row][col][0];
                    level.cells[row][col][0] = -1;
                    level.cells[playerY][playerX][0] = temp;

                    if (level.cells[row][col][1] != -1) {
                        temp = level.cells[row][col][1];
                        level.cells[row][col][1] = -1;
                        level.cells[playerY][playerX][1] = temp;
                    }
                }

                if (level.cells[row][col][1] != -1 && level.cells[row][col][1] != 2 && level.cells[row][col][1] != 6) {
                    int temp = level.cells[row][col][1];
                    level.cells[row][col][1] = -1;
                    level.cells[playerY][playerX][1] = temp;
                }
            }
        }
    }

    private void pushBoxLeft(int col, int row) {
        // Moves left unless the player is in column 0. Boxes 3 and 7 stay behind, and among 1–8
        // the cell to the left may already hold only 4 or 8.
        if (col > 0) {
            if (level.cells[row][col][0] != -1 && level.cells[row][col][0] != 3 && level.cells[row][col][0] != 7 && level.cells[row][col - 1][1] != -1) {
                return;
            }
            if (level.cells[row][col][0] != -1 && level.cells[row][col][0] != 3 && level.cells[row][col][0] != 7 && level.cells[row][col - 1][0] != -1) {
                return;
            }
            if (level.cells[row][col][1] != -1 && level.cells[row][col][1] != 3 && level.cells[row][col][1] != 7 && level.cells[row][col - 1][1] != -1) {
                return;
            }
            // Left-move acceptance test: 9 in slot 0 blocks, and only 4 and 8 can already be
            // present among the box values.
            if (level.cells[row][col - 1][0] != 2 && level.cells[row][col - 1][0] != 9 && level.cells[row][col - 1][0] != 1 && level.cells[row][col - 1][0] != 3
                    && level.cells[row][col - 1][0] != 6 && level.cells[row][col - 1][0] != 5 && level.cells[row][col - 1][0] != 7
                    && level.cells[row][col - 1][1] != 2 && level.cells[row][col - 1][1] != 1 && level.cells[row][col - 1][1] != 3
                    && level.cells[row][col - 1][1] != 6 && level.cells[row][col - 1][1] != 5 && level.cells[row][col - 1][1] != 7) {
                // playerX moves before the carry, so playerY and playerX address the new column.
                level.cells[row][col][2] = -1;
                level.cells[row][col - 1][2] = 0;
                playerX--;

                if (level.cells[row][col][0] != -1 && level.cells[row][col][0] != 3 && level.cells[row][col][0] != 7) {
                    int temp = level.cells[row][col][0];
                    level.cells[row][col][0] = -1;
                    level.cells[playerY][playerX][0] = temp;

                    if (level.cells[row][col][1] != -1) {
                        temp = level.cells[row][col][1];
                        level.cells[row][col][1] = -1;
                        level.cells[playerY][playerX][1] = temp;
                    }
                }

                // A lone slot-1 box moves left unless it is 3 or 7; slot 1 has already been
                // cleared if slot 0 carried it.
                if (level.cells[row][col][1] != -1 && level.cells[row][col][1] != 7 && level.cells[row][col][1] != 3) {
                    int temp = level.cells[row][col][1];
                    level.cells[row][col][1] = -1;
                    level.cells[playerY][playerX][1] = temp;
                }
            }
        }
    }

    private void pushBoxRight(int col, int row) {
        // Moves right unless the player is in the row's last column. Boxes 4 and 8 stay behind,
        // and a cell holding 3 or 7 can be entered. Level 0 traced: from row 0 column 0, down
        // enters box 1 at row 1 column 0. Right carries it to column 1; right again brings it into
        // column 2 beside slot-0 box 3, which wins.
        if (col < level.cells[row].length - 1) {
            if (level.cells[row][col][0] != -1 && level.cells[row][col][0] != 4 && level.cells[row][col][0] != 8 && level.cells[row][col + 1][1] != -1) {
                return;
            }
            if (level.cells[row][col][0] != -1 && level.cells[row][col][0] != 4 && level.cells[row][col][0] != 8 && level.cells[row][col + 1][0] != -1) {
                return;
            }
            if (level.cells[row][col][1] != -1 && level.cells[row][col][1] != 4 && level.cells[row][col][1] != 8 && level.cells[row][col + 1][1] != -1) {
                return;
            }
            // Right-move acceptance test: 9 in slot 0 blocks, and only 3 and 7 among 1–8 may
            // already be in the cell to the right.
            if (level.cells[row][col + 1][0] != 2 && level.cells[row][col + 1][0] != 9 && level.cells[row][col + 1][0] != 4 && level.cells[row][col + 1][0] != 1
                    && level.cells[row][col + 1][0] != 6 && level.cells[row][col + 1][0] != 8 && level.cells[row][col + 1][0] != 5
                    && level.cells[row][col + 1][1] != 4 && level.cells[row][col + 1][1] != 2 && level.cells[row][col + 1][1] != 1
                    && level.cells[row][col + 1][1] != 6 && level.cells[row][col + 1][1] != 8 && level.cells[row][col + 1][1] != 5) {
                level.cells[row][col][2] = -1;
                level.cells[row][col + 1][2] = 0;
                playerX++;

                // The carry mirrors the other directions: a slot-0 box brings slot 1 along, and a
                // lone slot-1 box moves unless it is 4 or 8.
                if (level.cells[row][col][0] != -1 && level.cells[row][col][0] != 4 && level.cells[row][col][0] != 8) {
                    int temp = level.cells[row][col][0];
                    level.cells[row][col][0] = -1;
                    level.cells[playerY][playerX][0] = temp;

                    if (level.cells[row][col][1] != -1) {
                        temp = level.cells[row][col][1];
                        level.cells[row][col][1] = -1;
                        level.cells[playerY][playerX][1] = temp;
                    }
                }

                if (level.cells[row][col][1] != -1 && level.cells[row][col][1] != 8 && level.cells[row][col][1] != 4) {
                    int temp = level.cells[row][col][1];
                    level.cells[row][col][1] = -1;
                    level.cells[playerY][playerX][1] = temp;
                }
            }
        }
    }

    private void loadLevel(int levelNum) {
        // Drops the old Level before the new one is built. The index must be 0–20, because
        // levelData has 21 entries.
        level = null;
        level = new Level(this, levelNum, levelData[levelNum]);

        // find the player's start cell
        for (int i = 0; i < level.rows; i++) {
            for (int j = 0; j < level.columns; j++) {
                // Takes the first cell in row-major order whose slot 2 is 0. If no cell has that
                // value, the previous player position is kept.
                if (level.cells[i][j][2] == 0) {
                    playerX = j;
                    playerY = i;
                    return;
                }
            }
        }
    }

    /**
     * Loads image imageIndex from imagePaths. Except for indices 2, 9, 13, 17 and 52, every pixel
     * matching the top-left pixel's colour is made fully transparent. If the resource can't be
     * read, it prints the trace and returns null.
     */
    private Image loadImage(int imageIndex) {
        try {
            Image img = Image.createImage(imagePaths[imageIndex]);

            switch (imageIndex) {
                case 2:
                case 9:
                case 13:
                case 17:
                case 52:
                    return img;
                default:
                    // pixels of the top-left colour become transparent
                    int w = img.getWidth();
                    int h = img.getHeight();
                    int[] rgb = new int[w * h];
                    img.getRGB(rgb, 0, w, 0, 0, w, h);
                    // The key is whatever colour sits at (0,0), so every pixel of that colour
                    // elsewhere in the picture becomes transparent too.
                    int colorkey = rgb[0];

                    for (int i = 0; i < rgb.length; ++i) {
                        if (rgb[i] == colorkey) {
                            // ANDing with 0xFFFFFF keeps the RGB and zeroes the alpha byte; for
                            // example, 0xFF00FF00 becomes 0x0000FF00.
                            rgb[i] &= 16777215;
                        }
                    }

                    // With processAlpha true the cleared alpha bytes take effect, and the new RGB
                    // image replaces the decoded one.
                    img = Image.createRGBImage(rgb, w, h, true);
                    return img;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Draws the absolute value of number from the ten-glyph strip in image 13. The units digit
     * goes at x and each higher digit one glyph width further left, so x is the right-hand digit's
     * position.
     */
    private void drawNumber(int imageIndex, int x, int y, int number, boolean rightAlign) {
        if (images[13] == null) {
            images[13] = loadImage(13);
        }

        // Image 13 holds 0–9 side by side, so a glyph is a tenth of its width; a 150-px strip
        // gives 15-px digits.
        int digitWidth = images[13].getWidth() / 10;
        int digitHeight = images[13].getHeight();
        int num = number;

        // 计算数字位数
        int length;
        int i;
        for (i = 0; i < 16; i++) digits[i] = 0; // 清空数组

        i = 0;
        if (num < 0) num = -num;

        // The do/while always emits at least one digit, so 0 draws a single glyph. 125 yields
        // digits 5, 2, 1, drawn at x, x−w and x−2w.
        do {
            digits[i++] = num % 10;
        } while ((num /= 10) > 0 && i < 16);
        length = i;

        // 绘制数字
        for (i = 0; i < length; i++) {
            graphics.drawRegion(images[13], digits[i] * digitWidth, 0, digitWidth, digitHeight,
                    Sprite.TRANS_NONE, x - i * digitWidth, y, 0);
        }
    }

    /**
     * Plays resource "/<musicID>.mid"; id 1 becomes "/1.mid". The new player replaces the player
     * field. Media and I/O failures are only printed.
     */
    public final void playMusic(int musicID, int level) {
        StringBuffer path = new StringBuffer();
        path.append("/");
        path.append(musicID);
        path.append(".mid");

        try {
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream(path.toString()), "audio/midi");
            this.player.realize();
            this.player.prefetch();
            // A loop count of -1 repeats without end, so tracks 0 and 1 loop while other ids play
            // once.
            if (musicID == 0 || musicID == 1) {
                this.player.setLoopCount(-1);
            }

            // The control may be absent; the volume is then left at the device's level.
            this.volume = (VolumeControl) this.player.getControl("VolumeControl");
            if (this.volume != null) {
                this.volume.setLevel(volumeLevel);
            }

            this.player.start();
        } catch (MediaException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws image imageIndex with its top-left at x,y, loading it raw (without colour key) on
     * first use. The graphics anchor is fixed at 0, which MIDP treats as TOP|LEFT.
     */
    private void drawImage(int imageIndex, int x, int y, int anchor) {
        if (images[imageIndex] == null) {
            try {
                images[imageIndex] = Image.createImage(imagePaths[imageIndex]);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        graphics.drawImage(images[imageIndex], x, y, 0);
    }

    /**
     * Like drawImage, but a first load goes through loadImage, so the cached copy is colour-keyed.
     */
    private void drawMaskedImage(int imageIndex, int x, int y, int anchor) {
        if (images[imageIndex] == null) {
            images[imageIndex] = loadImage(imageIndex);
        }
        graphics.drawImage(images[imageIndex], x, y, 0);
    }

    /**
     * Draws the source rectangle at (xOffset, yOffset, width, height) of a raw-loaded image.
     * flipFlag is a Sprite TRANS_ constant applied before placing the result at x,y.
     */
    private void drawImageRegion(int imageIndex, int xOffset, int yOffset, int width, int height, int flipFlag, int x, int y, int anchor) {
        if (images[imageIndex] == null) {
            try {
                images[imageIndex] = Image.createImage(imagePaths[imageIndex]);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        graphics.drawRegion(images[imageIndex], xOffset, yOffset, width, height, flipFlag, x, y, 0);
    }

    /**
     * Colour-keyed counterpart of drawImageRegion. It reads from source x 0 and yOffset, so
     * callers pick a horizontal strip by y, for example menuIndex × 32 on the menu.
     */
    private void drawMaskedRegion(int imageIndex, int xOffset, int yOffset, int width, int height, int flipFlag, int x, int y, int anchor) {
        if (images[imageIndex] == null) {
            images[imageIndex] = loadImage(imageIndex);
        }
        graphics.drawRegion(images[imageIndex], 0, yOffset, width, height, flipFlag, x, y, 0);
    }

    /**
     * Creates the AnimatedSprite for slot spriteIdx from its .sprite file with frameCount entries,
     * and sets flag on each. The sprite's image is loaded into images only for the duration, and
     * that entry is cleared at the end.
     */
    private void initSprite(int spriteIdx, int yOffset, boolean flag, int frameCount) {
        if (this.images[this.spriteImageIndex[spriteIdx]] == null) {
            this.images[this.spriteImageIndex[spriteIdx]] = this.loadImage(this.spriteImageIndex[spriteIdx]);
        }

        // The sprite is constructed without an image; loadSpriteImage or drawSprite supplies one
        // later.
        this.sprites[spriteIdx] = new AnimatedSprite(this.spritePaths[spriteIdx], null, frameCount);
        this.sprites[spriteIdx].load();

        for (int i = 0; i < frameCount; ++i) {
            this.sprites[spriteIdx].setFrameFlag(0, flag, i);
        }

        this.images[this.spriteImageIndex[spriteIdx]] = null;
    }

    /**
     * Gives the sprite a colour-keyed image when it has none. It then clears the images entry, so
     * the canvas cache keeps no reference of its own.
     */
    private void loadSpriteImage(int spriteIdx) {
        if (this.sprites[spriteIdx].getImage() == null) {
            this.images[this.spriteImageIndex[spriteIdx]] = this.loadImage(this.spriteImageIndex[spriteIdx]);
            this.sprites[spriteIdx].setImage(this.images[this.spriteImageIndex[spriteIdx]]);
            this.images[this.spriteImageIndex[spriteIdx]] = null;
        }
    }

    /**
     * Draws entry frameIdx of sprite spriteIdx at posX,posY, loading the image on first use. For
     * the gun sprite, callers pass the gun sequence 0–2 here.
     */
    private void drawSprite(int spriteIdx, int posX, int posY, int frameIdx) {
        if (this.sprites[spriteIdx].getImage() == null) {
            this.loadSpriteImage(spriteIdx);
        }

        this.sprites[spriteIdx].draw(graphics, posX, posY, frameIdx);
    }

    /**
     * Calls activate for entry frameIdx only while its flag is false, so an entry already running
     * is not restarted each tick.
     */
    private void playSpriteFrame(int spriteIdx, int frameIdx) {
        if (this.sprites[spriteIdx].getImage() == null) {
            this.loadSpriteImage(spriteIdx);
        }

        if (!this.sprites[spriteIdx].flags[frameIdx]) {
            this.sprites[spriteIdx].activate(frameIdx);
        }
    }

    /**
     * True when entry frameIdx is on its final frame; with 20 frames that is frame 19.
     */
    private boolean isLastFrame(int spriteIdx, int frameIdx) {
        return this.sprites[spriteIdx].getFrame(frameIdx) == this.sprites[spriteIdx].getFrameCount(frameIdx) - 1;
    }

    /**
     * Sets every field, builds the 21 layouts, loads level 0 so that level exists before the first
     * paint, prepares the four sprites and zeroes the 20 records. Saved progress is read later,
     * when the sound prompt is answered.
     */
    public BoxPushCanvas(_AMidlet midlet) {
        new Random(System.currentTimeMillis());
        this.currentLevel = 0;
        this.records = new ScoreRecord[20];
        this.player = null;
        this.level = null;
        // Every layout has exactly one cell whose slot 2 is 0. Level 0 puts the player at row 0
        // column 1, a slot-1 box 1 at row 1 column 0, and a slot-0 box 3 at row 1 column 2.
        this.levelData = new int[][][][]{
            {
                {{-1, -1, -1}, {-1, -1, 0}, {-1, -1, -1}},
                {{-1, 1, -1}, {-1, -1, -1}, {3, -1, -1}}
            },
            {
                {{-1, 4, -1}, {-1, -1, -1}},
                {{5, -1, -1}, {-1, -1, 0}},
                {{1, -1, -1}, {-1, -1, -1}}
            },
            {
                {{-1, -1, -1}, {7, -1, -1}, {-1, 2, -1}, {-1, -1, 0}},
                {{-1, -1, -1}, {-1, -1, -1}, {4, -1, -1}, {-1, -1, -1}}
            },
            {
                {{-1, -1, 0}, {-1, -1, -1}, {7, -1, -1}},
                {{-1, -1, -1}, {1, -1, -1}, {-1, -1, -1}},
                {{-1, 1, -1}, {-1, -1, -1}, {-1, -1, -1}}
            },
            {
                {{-1, -1, -1}, {2, -1, -1}, {-1, -1, 0}},
                {{-1, -1, -1}, {-1, 8, -1}, {-1, -1, -1}},
                {{-1, 4, -1}, {-1, -1, -1}, {-1, -1, -1}}
            },
            {
                {{8, -1, -1}, {-1, -1, -1}, {-1, -1, 0}},
                {{-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}},
                {{-1, -1, -1}, {3, -1, -1}, {-1, 1, -1}}
            },
            {
                {{-1, -1, -1}, {6, -1, -1}, {-1, -1, -1}},
                {{-1, 4, -1}, {-1, -1, 0}, {2, -1, -1}},
                {{-1, -1, -1}, {5, -1, -1}, {-1, -1, -1}}
            },
            {
                {{-1, -1, -1}, {-1, -1, -1}, {4, -1, -1}, {-1, -1, -1}},
                {{-1, -1, -1}, {-1, 5, -1}, {-1, 1, -1}, {-1, -1, 0}}
            },
            {
                {{-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}, {6, -1, -1}, {-1, -1, -1}},
                {{-1, -1, -1}, {1, -1, -1}, {7, -1, -1}, {-1, -1, 0}, {-1, 1, -1}}
            },
            {
                {{-1, -1, -1}, {-1, -1, -1}, {-1, -1, 0}, {2, -1, -1}},
                {{-1, -1, -1}, {9, -1, -1}, {-1, 4, -1}, {-1, -1, -1}},
                {{-1, -1, -1}, {-1, 7, -1}, {9, -1, -1}, {-1, -1, -1}},
                {{5, -1, -1}, {-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}}
            },
            {
                {{-1, -1, -1}, {6, -1, -1}, {-1, -1, -1}, {-1, -1, 0}},
                {{-1, -1, -1}, {-1, 3, -1}, {-1, 5, -1}, {7, -1, -1}},
                {{2, -1, -1}, {-1, 5, -1}, {-1, 8, -1}, {-1, -1, -1}},
                {{-1, -1, -1}, {-1, -1, -1}, {5, -1, -1}, {-1, -1, -1}}
            },
            {
                {{-1, -1, -1}, {-1, -1, -1}, {-1, -1, 0}, {-1, -1, -1}},
                {{4, -1, -1}, {-1, 5, -1}, {-1, -1, -1}, {7, -1, -1}},
                {{8, -1, -1}, {-1, -1, -1}, {-1, 5, -1}, {7, -1, -1}},
                {{8, -1, -1}, {-1, 1, -1}, {-1, -1, -1}, {7, -1, -1}}
            },
            {
                {{-1, -1, -1}, {7, -1, -1}, {2, -1, -1}, {-1, -1, -1}},
                {{6, -1, -1}, {-1, -1, 0}, {-1, 7, -1}, {-1, 5, -1}},
                {{-1, 4, -1}, {-1, 5, -1}, {5, -1, -1}, {7, -1, -1}},
                {{-1, -1, -1}, {5, -1, -1}, {-1, 5, -1}, {-1, -1, -1}}
            },
            {
                {{-1, 2, -1}, {-1, -1, -1}, {8, -1, -1}, {-1, -1, -1}, {9, -1, -1}},
                {{-1, -1, -1}, {9, -1, -1}, {-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}},
                {{-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}, {9, -1, -1}, {-1, -1, -1}},
                {{-1, -1, -1}, {-1, -1, -1}, {9, -1, -1}, {4, -1, -1}, {-1, -1, -1}},
                {{-1, -1, 0}, {9, -1, -1}, {-1, -1, -1}, {-1, -1, -1}, {7, -1, -1}}
            },
            {
                {{-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}},
                {{8, -1, -1}, {-1, 5, -1}, {9, -1, -1}, {-1, -1, -1}, {9, -1, -1}},
                {{1, -1, -1}, {-1, 3, -1}, {-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}},
                {{-1, -1, 0}, {9, -1, -1}, {6, -1, -1}, {9, -1, -1}, {5, -1, -1}},
                {{-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}}
            },
            {
                {{-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}, {-1, 2, -1}},
                {{8, -1, -1}, {-1, 5, -1}, {5, -1, -1}, {-1, 5, -1}, {-1, -1, -1}},
                {{-1, -1, -1}, {9, -1, -1}, {9, -1, -1}, {9, -1, -1}, {-1, -1, 0}},
                {{-1, -1, -1}, {-1, 6, -1}, {6, -1, -1}, {-1, 6, -1}, {3, -1, -1}},
                {{-1, 5, -1}, {-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}}
            },
            {
                {{-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}, {-1, 6, -1}, {-1, -1, -1}},
                {{-1, -1, -1}, {9, -1, -1}, {-1, 5, -1}, {-1, -1, -1}, {-1, 1, -1}},
                {{8, -1, -1}, {-1, -1, -1}, {-1, -1, -1}, {9, -1, -1}, {-1, -1, -1}},
                {{-1, -1, -1}, {7, -1, -1}, {9, -1, -1}, {-1, -1, -1}, {6, -1, -1}},
                {{8, -1, -1}, {-1, -1, -1}, {-1, -1, -1}, {1, -1, -1}, {-1, -1, 0}}
            },
            {
                {{-1, -1, -1}, {-1, -1, -1}},
                {{-1, -1, -1}, {-1, -1, 0}},
                {{4, -1, -1}, {-1, 5, -1}},
                {{-1, 1, -1}, {-1, -1, -1}},
                {{8, -1, -1}, {-1, -1, -1}},
                {{-1, -1, -1}, {-1, -1, -1}}
            },
            {
                {{8, -1, -1}, {-1, -1, -1}},
                {{-1, 6, -1}, {-1, -1, -1}},
                {{-1, -1, -1}, {-1, 2, -1}},
                {{-1, -1, -1}, {6, -1, -1}},
                {{-1, -1, 0}, {-1, -1, -1}},
                {{4, -1, -1}, {-1, -1, -1}}
            },
            {
                {{8, -1, -1}, {-1, 6, -1}},
                {{-1, -1, -1}, {-1, -1, -1}},
                {{-1, 2, -1}, {-1, -1, -1}},
                {{4, -1, -1}, {-1, -1, -1}},
                {{-1, -1, -1}, {-1, -1, 0}},
                {{-1, -1, -1}, {-1, -1, -1}}
            },
            {
                {{8, -1, -1}, {-1, -1, -1}, {-1, 2, -1}},
                {{-1, -1, -1}, {4, -1, -1}, {-1, -1, 0}},
                {{-1, -1, -1}, {7, -1, -1}, {-1, -1, -1}}
            }
        };
        this.practiceMode = false;
        this.splashTimer = 0;
        this.fromPauseMenu = false;
        this.pauseCursor = 0;
        this.recordCursor = 0;
        this.recordMode = false;
        this.menuPromptShown = false;
        this.dialogPage = 0;
        this.typedChars = 0;
        this.typedText = new StringBuffer();
        this.blinkTick = 0;
        this.waveFrame = 0;
        this.suspended = false;
        // 60 ms between frames, which with 12 ticks per game second gives the level timers.
        this.delay = 60;
        this.pausedByHide = false;
        this.midlet = midlet;
        // Full-screen mode; paint assumes a 240×320 layout.
        this.setFullScreenMode(true);
        System.out.print("______FreeMemory(kb)______:");
        System.out.println(Runtime.getRuntime().freeMemory() / 1024L);
        // Measured on one CJK glyph, because the on-screen labels are CJK text.
        charWidth = font.stringWidth("宽");
        charHeight = font.getHeight();
        screen = 0;
        this.soundOn = true;
        this.volumeLevel = 60;
        this.levelEnding = false;
        this.levelComplete = false;
        this.currentLevel = 0;
        loadLevel(this.currentLevel);
        // Gun sprite: three sequences, image loaded now, all disabled until levels 3–5 or the
        // tutorial enable them.
        initSprite(2, 0, false, 3);
        loadSpriteImage(2);
        sprites[2].setEnabled(false, 0);
        sprites[2].setEnabled(false, 1);
        sprites[2].setEnabled(false, 2);
        initSprite(3, 0, false, 1);
        initSprite(3, 0, false, 1);
        initSprite(0, 0, false, 1);
        loadSpriteImage(0);
        // Sea sprite: two sequences set to frames 0 and 1, drawn behind and in front of the boat.
        initSprite(1, 0, true, 2);
        sprites[1].setFrame(0, 0);
        sprites[1].setFrame(1, 1);
        loadSpriteImage(1);
        // Twenty zeroed records, one per story level; loadProgress later overwrites them in place.
        for (int i = 0; i < 20; i++) {
            records[i] = new ScoreRecord(this);
            records[i].score = 0;
            records[i].minutes = 0;
            records[i].seconds = 0;
        }
    }

    private void setScreen(int screenId, boolean flag) {
        // suspended is raised only around the assignment and is false again on return.
        suspended = true;
        screen = screenId;
        suspended = false;
    }

    private void tickAnimation() {
        // Every 11th call flips blinkTick. (x + 1 + 2) % 2 is x + 1 modulo 2, so 1 becomes 0 and 0
        // becomes 1.
        ++this.animClock;
        if (this.animClock % 11 == 0) {
            this.blinkTick = (this.blinkTick + 1 + 2) % 2;
        }
    }

    /**
     * Handles a game key on the play screen: 0 restarts the level, 1 pauses (or opens the result
     * screen after a win), and 2–5 move left, right, up and down.
     */
    private void handleLevelKey(int key) {
        if (this.recordMode) {
            // The level to restart comes from recordCursor in challenge mode and from currentLevel
            // otherwise.
            this.levelIndex = this.recordCursor;
        } else {
            this.levelIndex = this.currentLevel;
        }
        switch (key) {
            case 0:
                // The level reloads with levelEnding raised, and the gun entries, timers and
                // counters are reset before play resumes.
                this.levelEnding = true;
                this.loadLevel(this.levelIndex);
                this.levelComplete = false;
                if (!this.sprites[2].flags[0]) {
                    this.sprites[2].setFlag(false, 0);
                    this.sprites[2].setOffset(0, 0);
                }
                if (!this.sprites[2].flags[1]) {
                    this.sprites[2].setFlag(false, 1);
                    this.sprites[2].setOffset(0, 1);
                }
                if (!this.sprites[2].flags[0]) {
                    this.sprites[2].setFlag(false, 2);
                    this.sprites[2].setOffset(0, 2);
                }
                // frameCount -10 delays the first gun arming; cooldown 2 delays the result strip
                // after the next win or loss.
                this.frameCount = -10;
                this.tickCount = 0;
                this.secondsRemaining = 0;
                this.minutesRemaining = 0;
                this.elapsedSeconds = 0;
                this.elapsedMinutes = 0;
                this.cooldown = 2;
                // Time limit per level; level 1 gets 1:40 and level 19 gets 16:00. Level 3 enables
                // gun 0, level 4 guns 0 and 1, and level 5 guns 1 and 2. The same table is applied
                // in runLoop when a level is entered from the loading screen.
                switch (this.levelIndex) {
                    case 0:
                        this.minutesRemaining = 0;
                        this.secondsRemaining = 50;
                        break;
                    case 1:
                        this.minutesRemaining = 1;
                        this.secondsRemaining = 40;
                        break;
                    case 2:
                        this.minutesRemaining = 2;
                        this.secondsRemaining = 30;
                        break;
                    case 3:
                        this.minutesRemaining = 3;
                        this.secondsRemaining = 0;
                        this.sprites[2].setEnabled(true, 0);
                        break;
                    case 4:
                        this.minutesRemaining = 3;
                        this.secondsRemaining = 50;
                        this.sprites[2].setEnabled(true, 1);
                        this.sprites[2].setEnabled(true, 0);
                        this.sprites[2].setFrame(1, 1);
                        break;
                    case 5:
                        this.minutesRemaining = 4;
                        this.secondsRemaining = 40;
                        this.sprites[2].setEnabled(true, 2);
                        this.sprites[2].setEnabled(true, 1);
                        this.sprites[2].setFrame(1, 1);
                        break;
                    case 6:
                        this.minutesRemaining = 5;
                        this.secondsRemaining = 0;
                        break;
                    case 7:
                        this.minutesRemaining = 6;
                        this.secondsRemaining = 0;
                        break;
                    case 8:
                        this.minutesRemaining = 7;
                        this.secondsRemaining = 0;
                        break;
                    case 9:
                        this.minutesRemaining = 8;
                        this.secondsRemaining = 0;
                        break;
                    case 10:
                        this.minutesRemaining = 8;
                        this.secondsRemaining = 0;
                        break;
                    case 11:
                        this.minutesRemaining = 8;
                        this.secondsRemaining = 0;
                        break;
                    case 12:
                        this.minutesRemaining = 9;
                        this.secondsRemaining = 0;
                        break;
                    case 13:
                        this.minutesRemaining = 10;
                        this.secondsRemaining = 0;
                        break;
                    case 14:
                        this.minutesRemaining = 11;
                        this.secondsRemaining = 0;
                        break;
                    case 15:
                        this.minutesRemaining = 12;
                        this.secondsRemaining = 0;
                        break;
                    case 16:
                        this.minutesRemaining = 13;
                        this.secondsRemaining = 0;
                        break;
                    case 17:
                        this.minutesRemaining = 14;
                        this.secondsRemaining = 0;
                        break;
                    case 18:
                        this.minutesRemaining = 15;
                        this.secondsRemaining = 0;
                        break;
                    case 19:
                        this.minutesRemaining = 16;
                        this.secondsRemaining = 0;
                        break;
                    default:
                        break;
                }
                // Play resumes only once the reload and timer setup are finished.
                this.levelEnding = false;
                return;
            case 1:
                // After a win, key 1 opens the result screen with the panel fully up. Otherwise it
                // stops the music and opens the pause menu on its first entry.
                if (this.levelComplete) {
                    this.setScreen(10, false);
                    this.scrollOffset = 0;
                    return;
                }
                if (this.soundOn) {
                    try {
                        this.player.stop();
                    } catch (MediaException e) {
                        e.printStackTrace();
                    }
                }
                this.setScreen(15, false);
                this.pauseCursor = 0;
                return;
            case 2:
                // Moves are ignored once the level is won or lost, or while a restart is running.
                if (!this.levelEnding && !this.levelComplete) {
                    pushBoxLeft(playerX, playerY);
                }
                return;
            case 3:
                if (!this.levelEnding && !this.levelComplete) {
                    pushBoxRight(playerX, playerY);
                }
                return;
            case 4:
                if (!this.levelEnding && !this.levelComplete) {
                    pushBoxUp(playerX, playerY);
                }
                return;
            case 5:
                if (!this.levelEnding && !this.levelComplete) {
                    pushBoxDown(playerX, playerY);
                }
                return;
            case 6:
                return;
            default:
                break;
        }
    }

    /**
     * Draws the tutorial board on screen 13. It shows the play HUD with level number 0, board part
     * 2 at 64,104, the boxes, the player and gun sequence 1, then a text page or a pointing arrow
     * according to tutorialStep.
     */
    private void drawGameBoard() {
        this.levelIndex = 6;
        graphics.setColor(0);
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        this.drawImage(2, 0, 0, 0);
        this.drawImage(10, 5, 0, 0);
        if (this.minutesRemaining < 10) {
            this.drawNumber(13, 35, 16, 0, false);
        }

        this.drawNumber(13, 50, 16, this.minutesRemaining, false);
        this.drawImage(14, 70, 20, 0);
        if (this.secondsRemaining < 10) {
            this.drawNumber(13, 80, 16, 0, false);
        }

        this.drawNumber(13, 95, 16, this.secondsRemaining, false);
        this.drawImageRegion(11, 0, 0, 50, 25, Sprite.TRANS_NONE, 120, 13, 0);
        this.drawImageRegion(11, 50, 0, 24, 25, Sprite.TRANS_NONE, 197, 13, 0);
        this.drawNumber(13, 178, 15, 0, false);
        this.boardX = 64;
        this.boardY = 104;
        this.boardSprite = 2;

        this.sprites[0].drawPart(graphics, this.boardSprite, this.boardX, this.boardY, Sprite.TRANS_NONE, 0);

        // Cells sit 33 px apart and 8 px in from the board origin; row 1 column 2 lands at
        // 64+8+66, 104+8+33 = 138,145.
        for (int i1 = 0; i1 < level.cells.length; ++i1) {
            for (int i2 = 0; i2 < level.cells[i1].length; ++i2) {
                if (level.cells[i1][i2][1] == 1) {
                    this.drawMaskedRegion(4, 0, 0, 30, 30, Sprite.TRANS_MIRROR_ROT270, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                }

                if (level.cells[i1][i2][1] == 2) {
                    this.drawMaskedRegion(4, 0, 0, 30, 30, Sprite.TRANS_ROT270, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                }

                if (level.cells[i1][i2][1] == 3) {
                    this.drawMaskedRegion(4, 0, 0, 30, 30, Sprite.TRANS_NONE, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                }

                if (level.cells[i1][i2][1] == 4) {
                    this.drawMaskedRegion(4, 0, 0, 30, 30, Sprite.TRANS_ROT180, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                }

                if (level.cells[i1][i2][0] == 1) {
                    this.drawMaskedRegion(5, 0, 0, 30, 30, Sprite.TRANS_MIRROR_ROT270, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                }

                if (level.cells[i1][i2][0] == 2) {
                    this.drawMaskedRegion(5, 0, 0, 30, 30, Sprite.TRANS_ROT270, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                }

                if (level.cells[i1][i2][0] == 3) {
                    this.drawMaskedRegion(5, 0, 0, 30, 30, Sprite.TRANS_NONE, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                }

                if (level.cells[i1][i2][0] == 4) {
                    this.drawMaskedRegion(5, 0, 0, 30, 30, Sprite.TRANS_ROT180, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                }

                if (level.cells[i1][i2][1] == 5) {
                    this.drawMaskedRegion(6, 0, 0, 30, 30, Sprite.TRANS_MIRROR_ROT270, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                }

                if (level.cells[i1][i2][1] == 6) {
                    this.drawMaskedRegion(6, 0, 0, 30, 30, Sprite.TRANS_ROT270, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                }

                if (level.cells[i1][i2][1] == 7) {
                    this.drawMaskedRegion(6, 0, 0, 30, 30, Sprite.TRANS_NONE, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                }

                if (level.cells[i1][i2][1] == 8) {
                    this.drawMaskedRegion(6, 0, 0, 30, 30, Sprite.TRANS_ROT180, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                }

                if (level.cells[i1][i2][0] == 5) {
                    this.drawMaskedRegion(7, 0, 0, 30, 30, Sprite.TRANS_MIRROR_ROT270, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                }

                if (level.cells[i1][i2][0] == 6) {
                    this.drawMaskedRegion(7, 0, 0, 30, 30, Sprite.TRANS_ROT270, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                }

                if (level.cells[i1][i2][0] == 7) {
                    this.drawMaskedRegion(7, 0, 0, 30, 30, Sprite.TRANS_NONE, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                }

                if (level.cells[i1][i2][0] == 8) {
                    this.drawMaskedRegion(7, 0, 0, 30, 30, Sprite.TRANS_ROT180, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                }

                if (level.cells[i1][i2][2] == 0) {
                    this.drawMaskedImage(3, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                }
            }
        }
        this.drawSprite(2, this.boardX + 10, this.boardY + 116, 1);

        graphics.setColor(255, 255, 255);
        // Steps 0–2 and 12 draw a text panel. Steps 3–11 each draw the arrow at the cell the next
        // move heads for, bobbing with blinkFrame.
        switch (tutorialStep) {
            case 0:
                this.drawMaskedImage(44, 0, 246, 0);
                this.drawImage(18, 175, 293, 0);
                this.drawMaskedImage(43, 148, 158, 0);
                this.drawImageRegion(34, 0, 17, 34, 17, Sprite.TRANS_NONE, 190, 297, 0);
                drawWrappedText(graphics, "2,4,6,8键方向,小木箱推进大木箱胜利!", 13, 260, 150, 1);
                return;
            case 1:
                this.drawMaskedImage(44, 0, 246, 0);
                this.drawImage(18, 175, 293, 0);
                this.drawMaskedImage(43, 148, 158, 0);
                this.drawImageRegion(34, 0, 17, 34, 17, Sprite.TRANS_NONE, 190, 297, 0);
                drawWrappedText(graphics, "只有进入箱子才可以推动箱子!", 13, 260, 150, 1);
                return;
            case 2:
                this.drawMaskedImage(44, 0, 246, 0);
                this.drawImage(18, 175, 293, 0);
                this.drawMaskedImage(43, 148, 158, 0);
                this.drawImageRegion(34, 0, 17, 34, 17, Sprite.TRANS_NONE, 190, 297, 0);
                drawWrappedText(graphics, "不要被大炮击中，要小心哟!", 13, 260, 150, 1);
                return;
            case 3:
                this.drawImageRegion(47, 0, blinkFrame * 13, 26, 13, Sprite.TRANS_MIRROR_ROT270, 146, 116 + blinkFrame, 0);
                return;
            case 4:
                this.drawImageRegion(47, 0, blinkFrame * 13, 26, 13, Sprite.TRANS_NONE, 108 - blinkFrame, 120, 0);
                return;
            case 5:
                this.drawImageRegion(47, 0, blinkFrame * 13, 26, 13, Sprite.TRANS_NONE, 75 - blinkFrame, 120, 0);
                return;
            case 6:
                this.drawImageRegion(47, 0, blinkFrame * 13, 26, 13, Sprite.TRANS_ROT270, 80, 145 + blinkFrame, 0);
                return;
            case 7:
                this.drawImageRegion(47, 0, blinkFrame * 13, 26, 13, Sprite.TRANS_ROT270, 80, 145 + blinkFrame + 33, 0);
                return;
            case 8:
                this.drawImageRegion(47, 0, blinkFrame * 13, 26, 13, Sprite.TRANS_MIRROR, 106 - blinkFrame, 187, 0);
                return;
            case 9:
                this.drawImageRegion(47, 0, blinkFrame * 13, 26, 13, Sprite.TRANS_MIRROR, 139 - blinkFrame, 187, 0);
                return;
            case 10:
                this.drawImageRegion(47, 0, blinkFrame * 13, 26, 13, Sprite.TRANS_MIRROR_ROT270, 146, 116 + blinkFrame + 33, 0);
                return;
            case 11:
                this.drawImageRegion(47, 0, blinkFrame * 13, 26, 13, Sprite.TRANS_NONE, 108 - blinkFrame, 153, 0);
                return;
            case 12:
                this.drawMaskedImage(44, 0, 246, 0);
                this.drawImage(18, 175, 293, 0);
                this.drawMaskedImage(43, 148, 158, 0);
                this.drawImageRegion(34, 0, 17, 34, 17, Sprite.TRANS_NONE, 190, 297, 0);
                drawWrappedText(graphics, "你成功了，继续闯关吧!", 13, 260, 150, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Called when the canvas is hidden; it stops the frame loop. During play it goes through
     * handleLevelKey(1), so the game pauses with music stopped, or goes to results after a win.
     * Elsewhere it stops the music unless screen 16 is showing.
     */
    public final void hideNotify() {
        running = false;
        this.pausedByHide = true;
        if (screen == 3) {
            this.handleLevelKey(1);
            return;
        }
        if (this.soundOn && screen != 16 && this.player != null) {
            try {
                this.player.stop();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }

    public final void showNotify() {
        if (this.pausedByHide) {
            // After a hide, the MIDlet's startApp runs again. Menu music restarts unless the pause
            // menu or screen 16 is on screen.
            this.midlet.startApp();
            if (this.soundOn && screen != 16 && screen != 15) {
                this.playMusic(0, 0);
            }
        }

        this.pausedByHide = false;
    }

    public static void stopLoop() {
        running = false;
    }

    /**
     * Writes currentLevel, then score, minutes and seconds for each of the 20 records, as
     * big-endian ints: 4 + 20 × 12 = 244 bytes. Any failure is printed, and exitRequested is set
     * either way, so runLoop returns true.
     */
    public final void saveProgress() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(baos);
            output.writeInt(this.currentLevel);

            for (int i = 0; i < 20; ++i) {
                output.writeInt(this.records[i].score);
                output.writeInt(this.records[i].minutes);
                output.writeInt(this.records[i].seconds);
            }

            // The bytes are taken before the streams close; closing a ByteArrayOutputStream has no
            // effect on data already copied out.
            byte[] data = baos.toByteArray();
            saveRecord(data, "txdata");
            output.close();
            baos.close();
        } catch (Throwable e) {
            System.out.println(e.getMessage());
        }

        exitRequested = true;
    }

    /**
     * Draws the current screen. The clip is 240×320, the fixed layout every coordinate below
     * assumes.
     */
    protected final void paint(Graphics g) {
        if (this.suspended) return;
        // Draw helpers read this static field, so it must be set before any of them runs.
        graphics = g;
        g.setClip(0, 0, 240, 320);
        g.setFont(font);
        if (!this.suspended) {
            switch (screen) {
                case 0:
                    // Splash: for the first 15 ticks a white screen shows image 54, centred as a
                    // 200×74 picture; after that a black screen shows image 0 as 120×120.
                    if (this.splashTimer < 15) {
                        graphics.setColor(16777215);
                        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                        this.drawImage(54, (this.getWidth() - 200) / 2, (this.getHeight() - 74) / 2, 0);
                        return;
                    }
                    graphics.setColor(0);
                    graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                    graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                    this.drawImage(0, (this.getWidth() - 120) / 2, (this.getHeight() - 120) / 2, 0);
                    return;
                case 1:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    this.drawImage(15, 0, 0, 0);
                    return;
                case 2: {
                    graphics.setClip(0, 0, 240, 320);
                    this.drawImage(16, 0, 0, 0);
                    this.drawSprite(3, 0, -6, 0);
                    // Labels and arrows appear only once the intro has finished, which runLoop
                    // marks by holding splashTimer at 20.
                    if (this.splashTimer == 20) {
                        this.drawImage(35, 103, 20, 0);
                        int arrowShift;
                        switch (this.menuIndex) {
                            case 5:
                                // For item 5 both arrows are drawn 30 px closer to the centre.
                                arrowShift = 30;
                                break;
                            default:
                                arrowShift = 0;
                                break;
                        }
                        this.drawImageRegion(19, 0, this.blinkFrame * 13, 26, 13, Sprite.TRANS_NONE, arrowShift + 20 + this.blinkFrame, 268, 0);
                        this.drawImageRegion(19, 0, this.blinkFrame * 13, 26, 13, Sprite.TRANS_MIRROR, 190 - arrowShift + (1 - this.blinkFrame), 268, 0);
                        // menuIndex << 5 selects the 32-px label row, so item 3 starts at source y
                        // 96.
                        this.drawMaskedRegion(20, 0, this.menuIndex << 5, 122, 32, Sprite.TRANS_NONE, 59, 260, 0);
                    }
                    return;
                }
                case 3: {
                    // The HUD and board follow the challenge cursor in challenge mode and story
                    // progress otherwise.
                    if (this.recordMode) {
                        this.levelIndex = this.recordCursor;
                    } else {
                        this.levelIndex = this.currentLevel;
                    }

                    graphics.setColor(0);
                    graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                    graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                    this.drawImage(2, 0, 0, 0);
                    this.drawImage(10, 5, 0, 0);
                    // A separate 0 is drawn left of the value whenever it is below 10, giving
                    // two-digit minutes and seconds.
                    if (this.minutesRemaining < 10) {
                        this.drawNumber(13, 35, 16, 0, false);
                    }

                    this.drawNumber(13, 50, 16, this.minutesRemaining, false);
                    this.drawImage(14, 70, 20, 0);
                    if (this.secondsRemaining < 10) {
                        this.drawNumber(13, 80, 16, 0, false);
                    }

                    this.drawNumber(13, 95, 16, this.secondsRemaining, false);
                    this.drawImageRegion(11, 0, 0, 50, 25, Sprite.TRANS_NONE, 120, 13, 0);
                    this.drawImageRegion(11, 50, 0, 24, 25, Sprite.TRANS_NONE, 197, 13, 0);
                    // Levels are shown 1-based. Two-digit numbers are anchored 7 px further right,
                    // so index 9 draws 10 with its units digit at 185.
                    if (this.levelIndex + 1 < 10) {
                        this.drawNumber(13, 178, 15, this.levelIndex + 1, false);
                    } else {
                        this.drawNumber(13, 185, 15, this.levelIndex + 1, false);
                    }

                    // Picks the board part and its top-left to fit each grid size: levels 9–12
                    // (4×4) use part 6 at 48,88, and 13–16 (5×5) use part 5 at 31,71.
                    switch (this.levelIndex) {
                        case 0:
                            this.boardSprite = 0;
                            this.boardX = 64;
                            this.boardY = 120;
                            break;
                        case 1:
                            this.boardSprite = 1;
                            this.boardX = 80;
                            this.boardY = 104;
                            break;
                        case 2:
                        case 7:
                            this.boardSprite = 3;
                            this.boardX = 47;
                            this.boardY = 120;
                            break;
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            this.boardX = 64;
                            this.boardY = 104;
                            this.boardSprite = 2;
                            break;
                        case 8:
                            this.boardSprite = 4;
                            this.boardX = 31;
                            this.boardY = 120;
                            break;
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            this.boardSprite = 6;
                            this.boardX = 48;
                            this.boardY = 88;
                            break;
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                            this.boardSprite = 5;
                            this.boardX = 31;
                            this.boardY = 71;
                            break;
                        case 17:
                        case 18:
                        case 19:
                            this.boardSprite = 7;
                            this.boardX = 81;
                            this.boardY = 55;
                            break;
                        default:
                            break;
                    }

                    this.sprites[0].drawPart(graphics, this.boardSprite, this.boardX, this.boardY, Sprite.TRANS_NONE, 0);

                    // Draw order within a cell is: slot-1 boxes 1–4 (image 4), slot-0 boxes 1–4
                    // (image 5), slot-0 value 9 (image 48), slot-1 boxes 5–8 (image 6), slot-0
                    // boxes 5–8 (image 7), then the player. The value's position within 1–4 or 5–8
                    // picks the rotation: MIRROR_ROT270, ROT270, NONE or ROT180.
                    for (int i1 = 0; i1 < level.cells.length; ++i1) {
                        for (int i2 = 0; i2 < level.cells[i1].length; ++i2) {
                            if (level.cells[i1][i2][1] == 1) {
                                this.drawMaskedRegion(4, 0, 0, 30, 30, Sprite.TRANS_MIRROR_ROT270, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                            }

                            if (level.cells[i1][i2][1] == 2) {
                                this.drawMaskedRegion(4, 0, 0, 30, 30, Sprite.TRANS_ROT270, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                            }

                            if (level.cells[i1][i2][1] == 3) {
                                this.drawMaskedRegion(4, 0, 0, 30, 30, Sprite.TRANS_NONE, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                            }

                            if (level.cells[i1][i2][1] == 4) {
                                this.drawMaskedRegion(4, 0, 0, 30, 30, Sprite.TRANS_ROT180, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                            }

                            if (level.cells[i1][i2][0] == 1) {
                                this.drawMaskedRegion(5, 0, 0, 30, 30, Sprite.TRANS_MIRROR_ROT270, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                            }

                            if (level.cells[i1][i2][0] == 2) {
                                this.drawMaskedRegion(5, 0, 0, 30, 30, Sprite.TRANS_ROT270, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                            }

                            if (level.cells[i1][i2][0] == 3) {
                                this.drawMaskedRegion(5, 0, 0, 30, 30, Sprite.TRANS_NONE, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                            }

                            if (level.cells[i1][i2][0] == 4) {
                                this.drawMaskedRegion(5, 0, 0, 30, 30, Sprite.TRANS_ROT180, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                            }

                            if (level.cells[i1][i2][0] == 9) {
                                this.drawImageRegion(48, 0, 0, 30, 30, Sprite.TRANS_ROT180, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                            }

                            if (level.cells[i1][i2][1] == 5) {
                                this.drawMaskedRegion(6, 0, 0, 30, 30, Sprite.TRANS_MIRROR_ROT270, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                            }

                            if (level.cells[i1][i2][1] == 6) {
                                this.drawMaskedRegion(6, 0, 0, 30, 30, Sprite.TRANS_ROT270, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                            }

                            if (level.cells[i1][i2][1] == 7) {
                                this.drawMaskedRegion(6, 0, 0, 30, 30, Sprite.TRANS_NONE, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                            }

                            if (level.cells[i1][i2][1] == 8) {
                                this.drawMaskedRegion(6, 0, 0, 30, 30, Sprite.TRANS_ROT180, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                            }

                            if (level.cells[i1][i2][0] == 5) {
                                this.drawMaskedRegion(7, 0, 0, 30, 30, Sprite.TRANS_MIRROR_ROT270, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                            }

                            if (level.cells[i1][i2][0] == 6) {
                                this.drawMaskedRegion(7, 0, 0, 30, 30, Sprite.TRANS_ROT270, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                            }

                            if (level.cells[i1][i2][0] == 7) {
                                this.drawMaskedRegion(7, 0, 0, 30, 30, Sprite.TRANS_NONE, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                            }

                            if (level.cells[i1][i2][0] == 8) {
                                this.drawMaskedRegion(7, 0, 0, 30, 30, Sprite.TRANS_ROT180, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                            }

                            if (level.cells[i1][i2][2] == 0) {
                                this.drawMaskedImage(3, this.boardX + 8 + i2 * 33, this.boardY + 8 + i1 * 33, 0);
                            }
                        }
                    }

                    // Soft-key frames and labels from image 34, whose 17-px rows are selected by
                    // source y 0, 17, 34 and 51. The right label changes after a win.
                    this.drawImage(18, 175, 293, 0);
                    this.drawImage(18, 0, 293, 0);
                    this.drawImageRegion(34, 0, 0, 34, 17, Sprite.TRANS_NONE, 15, 298, 0);
                    if (this.levelComplete) {
                        this.drawImageRegion(34, 0, 17, 34, 17, Sprite.TRANS_NONE, 190, 297, 0);
                    } else {
                        this.drawImageRegion(34, 0, 51, 34, 17, Sprite.TRANS_NONE, 190, 299, 0);
                    }

                    // The three gun sequences are drawn below the board at x offsets 78, 10 and 45
                    // from boardX.
                    this.drawSprite(2, this.boardX + 78, this.boardY + 116, 0);
                    this.drawSprite(2, this.boardX + 10, this.boardY + 116, 1);
                    this.drawSprite(2, this.boardX + 45, this.boardY + 116, 2);
                    // Once cooldown reaches 0 after a loss, strip y 52 of image 37 appears; after
                    // a win, strip y 104. Challenge mode also draws strip 0 and shifts the second
                    // strip right.
                    if (this.levelEnding && this.cooldown == 0) {
                        if (this.recordMode) {
                            this.drawImageRegion(37, 0, 0, 104, 52, Sprite.TRANS_NONE, 41, 82, 0);
                            this.drawImageRegion(37, 0, 52, 104, 52, Sprite.TRANS_NONE, 93, 134, 0);
                        } else {
                            this.drawImageRegion(37, 0, 52, 104, 52, Sprite.TRANS_NONE, 68, 134, 0);
                        }
                    }

                    if (this.levelComplete && this.cooldown == 0) {
                        if (this.recordMode) {
                            this.drawImageRegion(37, 0, 0, 104, 52, Sprite.TRANS_NONE, 41, 82, 0);
                            this.drawImageRegion(37, 0, 104, 104, 52, Sprite.TRANS_NONE, 93, 134, 0);
                        } else {
                            this.drawImageRegion(37, 0, 104, 104, 52, Sprite.TRANS_NONE, 68, 134, 0);
                        }
                    }
                    return;
                }
                case 4:
                    graphics.setColor(0);
                    graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                    graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                    this.drawImage(24, 0, 0, 0);
                    // Even blinkTick overlays image 25 on image 24, so the background flashes with
                    // tickAnimation.
                    if (this.blinkTick % 2 == 0) {
                        this.drawImage(25, 0, 0, 0);
                    }

                    this.drawImage(18, 175, 293, 0);
                    this.drawImageRegion(34, 0, 51, 34, 17, Sprite.TRANS_NONE, 190, 299, 0);
                    // (240 − text width) / 2 centres each line; the title uses 8 × charWidth
                    // because it is eight characters long.
                    drawWrappedText(graphics, "黄金海盗暴力推箱", (240 - (charWidth << 3)) / 2, 60, font.stringWidth("黄金海盗暴力推箱"), 1);
                    drawWrappedText(graphics, "V 1.0", (240 - font.stringWidth("V 1.0")) / 2, 60 + charHeight, font.stringWidth("V 1.0"), 1);
                    drawWrappedText(graphics, "开发商:示例工作室", (240 - font.stringWidth("开发商:示例工作室")) / 2, 60 + (charHeight << 1), font.stringWidth("开发商:示例工作室"), 1);
                    drawWrappedText(graphics, "发行商:样例传媒", (240 - font.stringWidth("发行商:样例传媒")) / 2, 60 + charHeight * 3, font.stringWidth("开发商:示例工作室"), 1);
                    drawWrappedText(graphics, "客服电话:000-00000000", (240 - font.stringWidth("客服电话:000-00000000")) / 2, 60 + (charHeight << 2), font.stringWidth("客服电话:000-00000000"), 1);
                    return;
                case 5:
                    graphics.setColor(0);
                    graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                    graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                    this.drawImage(24, 0, 0, 0);
                    if (this.blinkTick % 2 == 0) {
                        this.drawImage(25, 0, 0, 0);
                    }

                    this.drawMaskedImage(32, 0, 0, 0);
                    // The three help pages flow one text into another; arrows above or below show
                    // when another page exists in that direction.
                    switch (this.helpPage) {
                        case 0:
                            drawWrappedText(graphics, "玩家通过2,4,6,8,键控制方向，进入箱子内部方可推动箱子，当小木箱进入大木箱时，监狱门开启，游戏", 46, 66, 140, 1);
                            this.drawImage(33, 112, 225 + this.blinkTick % 2, 0);
                            break;
                        case 1:
                            drawWrappedText(graphics, "胜利。当大炮击中木箱或控制单位时或每关倒计时结束时，游戏失败。", 46, 66, 140, 1);
                            this.drawImageRegion(33, 0, 0, 16, 9, Sprite.TRANS_ROT180, 112, 37 + this.blinkTick % 2, 0);
                            this.drawImage(33, 112, 225 + this.blinkTick % 2, 0);
                            break;
                        case 2:
                            this.drawImageRegion(33, 0, 0, 16, 9, Sprite.TRANS_ROT180, 112, 37 + this.blinkTick % 2, 0);
                            drawWrappedText(graphics, "另外还有挑战模式，挑战模式针对每一层进行挑战！", 46, 66, 140, 1);
                            break;
                        default:
                            break;
                    }

                    this.drawImage(18, 175, 293, 0);
                    this.drawImageRegion(34, 0, 51, 34, 17, Sprite.TRANS_NONE, 190, 299, 0);
                    return;
                case 6:
                    graphics.setColor(0);
                    graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                    graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                    this.drawImage(24, 0, 0, 0);
                    if (this.blinkTick % 2 == 0) {
                        this.drawImage(25, 0, 0, 0);
                    }

                    this.drawMaskedImage(32, 0, 0, 0);
                    this.drawImage(41, 64, 90, 0);
                    // Image 42 holds two 26-px icons side by side, selected by source x 0 or 26
                    // for sound on or off.
                    if (this.soundOn) {
                        this.drawImageRegion(42, 0, 0, 26, 27, Sprite.TRANS_NONE, 106, 155, 0);
                    } else {
                        this.drawImageRegion(42, 26, 0, 26, 27, Sprite.TRANS_NONE, 105, 155, 0);
                    }
                    this.drawImageRegion(33, 0, 0, 16, 9, Sprite.TRANS_ROT90, 85 + this.blinkTick % 2, 160, 0);
                    this.drawImageRegion(33, 0, 0, 16, 9, Sprite.TRANS_MIRROR_ROT270, 140 + (1 - this.blinkTick % 2), 160, 0);
                    this.drawImage(18, 175, 293, 0);
                    this.drawImageRegion(34, 0, 51, 34, 17, Sprite.TRANS_NONE, 190, 299, 0);
                    return;
                case 7:
                    graphics.setColor(0);
                    graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                    graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                    this.drawImage(51, 71, 115, 0);
                    graphics.setColor(16777215);
                    // Two text labels sit at the bottom corners, the right one placed two
                    // characters wide from the edge.
                    graphics.drawString("进入", 0, 320 - charHeight, 0);
                    graphics.drawString("退出", 240 - (charWidth << 1), 320 - charHeight, 0);
                    return;
                case 8:
                    graphics.setColor(0, 0, 0);
                    graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                    graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                    graphics.setColor(255, 255, 255);
                    switch (this.storyPage) {
                        case 0:
                            graphics.setColor(255, 255, 255);
                            // drawWrappedText returns the y below the last line. Once that passes
                            // 280 the text lifts by 2 px per frame, so a page that grows while
                            // typing creeps upward; the other pages lift by 1 px against their own
                            // limits.
                            if (drawWrappedText(graphics, this.typedText.toString(), 35, 220 - this.textScroll, 160, 1) > 280) {
                                this.textScroll += 2;
                            }
                            this.drawImage(27, 35, 45, 0);
                            break;
                        case 1:
                            graphics.setColor(255, 255, 255);
                            if (drawWrappedText(graphics, this.typedText.toString(), 13, 260 - this.textScroll, 215, 1) > 305) {
                                ++this.textScroll;
                            }
                            this.drawImage(29, 0, 0, 0);
                            if (this.blinkTick == 1) this.drawImage(45, 110, 60, 0);
                            this.drawMaskedImage(44, 0, 246, 0);
                            break;
                        case 2:
                            graphics.setColor(255, 255, 255);
                            if (drawWrappedText(graphics, this.typedText.toString(), 13, 260 - this.textScroll, 220, 1) > 300) {
                                ++this.textScroll;
                            }
                            this.drawImage(30, 0, 0, 0);
                            this.drawMaskedImage(44, 0, 246, 0);
                            break;
                        case 3:
                            graphics.setColor(255, 255, 255);
                            if (drawWrappedText(graphics, this.typedText.toString(), 13, 260 - this.textScroll, 220, 1) > 300) {
                                ++this.textScroll;
                            }
                            this.drawImage(31, 0, 0, 0);
                            if (this.blinkTick == 1) this.drawImage(46, 91, 108, 0);
                            this.drawMaskedImage(44, 0, 246, 0);
                            break;
                        case 4:
                            this.drawImage(38, 0, 0, 0);
                            graphics.setColor(0, 0, 0);
                            if (drawWrappedText(graphics, this.typedText.toString(), 40, 270 - this.textScroll, 110, 1) > 300) {
                                ++this.textScroll;
                            }
                            break;
                        default:
                            break;
                    }

                    this.drawImage(18, 175, 293, 0);
                    this.drawImageRegion(34, 0, 17, 34, 17, Sprite.TRANS_NONE, 190, 297, 0);
                    return;
                case 9:
                    this.drawImage(24, 0, 0, 0);
                    if (this.blinkTick % 2 == 0) {
                        this.drawImage(25, 0, 0, 0);
                    }

                    // waveFrame cycles 0, 1, 2 every eighth tick and lifts the boat 0–2 px. Sea
                    // sequence 1 is drawn behind the boat and sequence 0 in front.
                    if (this.tickCount % 8 == 0) {
                        this.waveFrame = (this.waveFrame + 1 + 3) % 3;
                    }

                    this.drawSprite(1, 125, 297, 1);
                    this.drawImage(26, this.animStep, 242 - this.waveFrame, 0);
                    this.drawSprite(1, 125, 297, 0);
                    return;
                case 10:
                    // The door (image 23) rises with slideOffset and is hidden while leaving. The
                    // panel images sit at negative y plus scrollOffset so they drop in from above;
                    // at 283, image 39 lands at −250 + 283 = 33.
                    this.drawImage(22, 32, 37, 0);
                    if (!this.levelEnding) {
                        this.drawImage(23, 30, 37 - this.slideOffset, 0);
                    }

                    this.drawMaskedImage(21, 0, 0, 0);
                    this.drawImage(40, 40, -285 + this.scrollOffset, 0);
                    this.drawImage(40, 188, -285 + this.scrollOffset, 0);
                    this.drawImage(39, 30, -250 + this.scrollOffset, 0);
                    if (this.elapsedMinutes < 10) {
                        this.drawNumber(13, 80, -234 + this.scrollOffset + 100, 0, false);
                    }

                    this.drawNumber(13, 95, -234 + this.scrollOffset + 100, this.elapsedMinutes, false);
                    this.drawImage(14, 115, -230 + this.scrollOffset + 100, 0);
                    if (this.elapsedSeconds < 10) {
                        this.drawNumber(13, 125, -234 + this.scrollOffset + 100, 0, false);
                    }

                    this.drawNumber(13, 140, -234 + this.scrollOffset + 100, this.elapsedSeconds, false);
                    this.drawNumber(13, 140, -63 + this.scrollOffset, this.score, false);
                    this.drawImageRegion(11, 0, 0, 50, 25, Sprite.TRANS_NONE, 70, -210 + this.scrollOffset, 0);
                    this.drawImageRegion(11, 50, 0, 24, 25, Sprite.TRANS_NONE, 147, -210 + this.scrollOffset, 0);
                    if (this.levelIndex + 1 < 10) {
                        this.drawNumber(13, 128, -208 + this.scrollOffset, this.levelIndex + 1, false);
                    } else {
                        this.drawNumber(13, 133, -208 + this.scrollOffset, this.levelIndex + 1, false);
                    }

                    // Soft-key labels appear only when the door is fully open and the panel is not
                    // leaving.
                    if (this.slideOffset == 283 && !this.levelEnding) {
                        this.drawImage(18, 175, 293, 0);
                        if (!this.recordMode) {
                            this.drawImageRegion(34, 0, 17, 34, 17, Sprite.TRANS_NONE, 190, 297, 0);
                        } else {
                            this.drawImageRegion(34, 0, 51, 34, 17, Sprite.TRANS_NONE, 190, 299, 0);
                        }
                    }
                    return;
                case 11:
                    graphics.setColor(0);
                    graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                    graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                    this.drawImage(24, 0, 0, 0);
                    if (this.blinkTick % 2 == 0) {
                        this.drawImage(25, 0, 0, 0);
                    }

                    this.drawImage(33, 112, 305 + this.blinkTick % 2, 0);
                    this.drawImageRegion(33, 0, 0, 16, 9, Sprite.TRANS_ROT180, 112, 295 + (1 - this.blinkTick % 2), 0);
                    // (recordCursor + 10) % 10 is the row within a page of ten, 27 px tall; cursor
                    // 13 highlights row 3 at y 81.
                    this.drawImage(10, 5, (this.recordCursor + 10) % 10 * 27, 0);
                    // Cursor 0–9 lists records 0 to min(maxRecordIndex, 9). Higher cursors reuse
                    // the same rows for records 10 to maxRecordIndex.
                    if (this.recordCursor <= 9) {
                        for (int ix = 0; ix <= this.maxRecordIndex && ix <= 9; ++ix) {
                            if (this.records[ix].minutes < 10) {
                                this.drawNumber(13, 35, 16 + ix * 27, 0, false);
                            }

                            this.drawNumber(13, 50, 16 + ix * 27, this.records[ix].minutes, false);
                            this.drawImage(14, 70, 20 + ix * 27, 0);
                            if (this.records[ix].seconds < 10) {
                                this.drawNumber(13, 80, 16 + ix * 27, 0, false);
                            }

                            this.drawNumber(13, 95, 16 + ix * 27, this.records[ix].seconds, false);
                            this.drawImageRegion(11, 0, 0, 50, 25, Sprite.TRANS_NONE, 120, 13 + ix * 27, 0);
                            this.drawImageRegion(11, 50, 0, 24, 25, Sprite.TRANS_NONE, 197, 13 + ix * 27, 0);
                            if (ix + 1 > 10) {
                                this.drawNumber(13, 178, 15 + ix * 27, ix + 1, false);
                            } else {
                                this.drawNumber(13, 185, 15 + ix * 27, ix + 1, false);
                            }
                        }
                    } else {
                        for (int ix = 0; ix <= this.maxRecordIndex - 10; ++ix) {
                            if (this.records[ix + 10].minutes < 10) {
                                this.drawNumber(13, 35, 16 + ix * 27, 0, false);
                            }

                            this.drawNumber(13, 50, 16 + ix * 27, this.records[ix + 10].minutes, false);
                            this.drawImage(14, 70, 20 + ix * 27, 0);
                            if (this.records[ix + 10].seconds < 10) {
                                this.drawNumber(13, 80, 16 + ix * 27, 0, false);
                            }

                            this.drawNumber(13, 95, 16 + ix * 27, this.records[ix + 10].seconds, false);
                            this.drawImageRegion(11, 0, 0, 50, 25, Sprite.TRANS_NONE, 120, 13 + ix * 27, 0);
                            this.drawImageRegion(11, 50, 0, 24, 25, Sprite.TRANS_NONE, 197, 13 + ix * 27, 0);
                            if (ix + 1 > 10) {
                                this.drawNumber(13, 178, 15 + ix * 27, ix + 10 + 1, false);
                            } else {
                                this.drawNumber(13, 185, 15 + ix * 27, ix + 10 + 1, false);
                            }
                        }
                    }
                    this.drawImage(18, 0, 293, 0);
                    this.drawImage(18, 175, 293, 0);
                    this.drawImageRegion(34, 0, 51, 34, 17, Sprite.TRANS_NONE, 190, 299, 0);
                    this.drawImageRegion(34, 0, 34, 34, 17, Sprite.TRANS_NONE, 15, 299, 0);
                    return;
                case 12:
                    graphics.setColor(0);
                    graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                    graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                    switch (this.dialogPage) {
                        case 0:
                            graphics.setColor(16777215);
                            this.drawImage(28, 35, 50, 0);
                            drawWrappedText(graphics, "我来了...", 35, 220, 170, 1);
                            break;
                        case 1:
                            graphics.setColor(16777215);
                            this.drawImage(36, 0, 0, 0);
                            this.drawMaskedImage(44, 0, 246, 0);
                            drawWrappedText(graphics, "我知道你一定会来救我的。不愧是我看中的男人。", 13, 260, 215, 1);
                            break;
                        default:
                            break;
                    }

                    this.drawImage(18, 175, 293, 0);
                    this.drawImageRegion(34, 0, 17, 34, 17, Sprite.TRANS_NONE, 190, 297, 0);
                    return;
                case 13:
                    this.drawGameBoard();
                    return;
                case 14:
                    graphics.setColor(0);
                    graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                    graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                    this.drawImage(24, 0, 0, 0);
                    if (this.blinkTick % 2 == 0) {
                        this.drawImage(25, 0, 0, 0);
                    }
                    this.drawMaskedImage(32, 0, 0, 0);
                    drawWrappedText(graphics, "挑战模式是针对每一层使用的最少游戏时间进行挑战,只有通过的关卡才可以进行重新挑战!(第一关除外)", 46, 66, 140, 1);
                    this.drawImage(18, 175, 293, 0);
                    this.drawImageRegion(34, 0, 17, 34, 17, Sprite.TRANS_NONE, 190, 297, 0);
                    return;
                case 15:
                    this.drawImage(24, 0, 0, 0);
                    if (this.blinkTick % 2 == 0) {
                        this.drawImage(25, 0, 0, 0);
                    }

                    this.drawImage(50, 40, 55, 0);
                    this.drawImage(18, 0, 293, 0);
                    this.drawImage(18, 175, 293, 0);
                    this.drawImageRegion(34, 0, 51, 34, 17, Sprite.TRANS_NONE, 190, 299, 0);
                    this.drawImageRegion(34, 0, 34, 34, 17, Sprite.TRANS_NONE, 15, 299, 0);
                    // The arrow marks pause entry pauseCursor at 32-px spacing, starting at y 120.
                    this.drawImageRegion(33, 0, 0, 16, 9, Sprite.TRANS_ROT90, 170, 120 + (this.pauseCursor << 5), 0);
                    return;
                case 16:
                    // Screen 16 is painted entirely by the menu object.
                    this.menu.paint(graphics);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Frame loop. It polls the clock without sleeping, and once at least delay ms have passed it
     * advances the current screen, repaints and waits for the paint to finish. It returns
     * exitRequested, which is true when saveProgress ended it and false when running was cleared.
     */
    public final boolean runLoop() {
        long then = 0L;
        running = true;

        while (running && !exitRequested) {
            if (exitRequested) {
                return true;
            }
            long now;
            if ((now = System.currentTimeMillis()) >= this.delay + then) {
                then = now;
                frameNumber = frameNumber < 9999 ? frameNumber + 1 : 0;
                if (!this.suspended) {
                    switch (screen) {
                        case 0:
                            // Leaves the splash after 31 ticks, about 1.9 s at 60 ms per tick.
                            if (++this.splashTimer > 30) {
                                this.setScreen(1, false);
                                this.splashTimer = 0;
                            }
                            break;
                        case 2:
                            // The menu intro plays. blinkFrame flips every third tick, and
                            // splashTimer counts up to 20 and holds there.
                            this.playSpriteFrame(3, 0);
                            ++this.tickCount;
                            if (this.tickCount % 3 == 0) {
                                this.blinkFrame = (this.blinkFrame + 1 + 2) % 2;
                            }

                            ++this.splashTimer;
                            if (this.splashTimer > 20) {
                                this.splashTimer = 20;
                            }
                            break;
                        case 3:
                            // The level index is refreshed each tick in case challenge mode
                            // changed the source.
                            if (this.recordMode) {
                                this.levelIndex = this.recordCursor;
                            } else {
                                this.levelIndex = this.currentLevel;
                            }

                            // This branch runs only while the level is live. Once it is won or
                            // lost, control skips to the cooldown and scoring below.
                            if (!this.levelEnding && !this.levelComplete) {
                                this.playSpriteFrame(0, 0);
                                this.playSpriteFrame(2, 0);
                                this.playSpriteFrame(2, 1);
                                this.playSpriteFrame(2, 2);
                                // A gun sequence on its final frame has its flag cleared and
                                // setOffset applied, so activate can restart it at the next arming
                                // by frameCount.
                                if (this.isLastFrame(2, 0)) {
                                    this.sprites[2].setFlag(false, 0);
                                    if (!this.levelEnding) {
                                        this.sprites[2].setOffset(0, 0);
                                    }
                                }

                                if (this.isLastFrame(2, 1)) {
                                    this.sprites[2].setFlag(false, 1);
                                    if (!this.levelEnding) {
                                        this.sprites[2].setOffset(0, 1);
                                    }
                                }

                                if (this.isLastFrame(2, 2)) {
                                    this.sprites[2].setFlag(false, 2);
                                    if (!this.levelEnding) {
                                        this.sprites[2].setOffset(0, 2);
                                    }
                                }

                                // a cannon shot near its last frames hits anything standing in its row
                                switch (this.levelIndex) {
                                    // Hit window: the last 14 frames of a gun sequence, while any
                                    // slot of the aimed cell is non-empty. Level 3 aims gun 0 at
                                    // row 1 column 2, level 4 adds gun 1 at row 1 column 0, and
                                    // level 5 aims guns 1 and 2 at row 1 columns 0 and 1.
                                    case 3:
                                        if (this.sprites[2].getFrame(0) >= this.sprites[2].getFrameCount(0) - 14 && this.sprites[2].getFrame(0) <= this.sprites[2].getFrameCount(0) - 1
                                                && (level.cells[1][2][0] != -1 || level.cells[1][2][1] != -1 || level.cells[1][2][2] != -1)) {
                                            this.levelEnding = true;
                                        }
                                        break;
                                    case 4:
                                        if (this.sprites[2].getFrame(0) >= this.sprites[2].getFrameCount(0) - 14 && this.sprites[2].getFrame(0) <= this.sprites[2].getFrameCount(0) - 1
                                                && (level.cells[1][2][0] != -1 || level.cells[1][2][1] != -1 || level.cells[1][2][2] != -1)) {
                                            this.levelEnding = true;
                                        }

                                        if (this.sprites[2].getFrame(1) >= this.sprites[2].getFrameCount(1) - 14 && this.sprites[2].getFrame(1) <= this.sprites[2].getFrameCount(1) - 1
                                                && (level.cells[1][0][0] != -1 || level.cells[1][0][1] != -1 || level.cells[1][0][2] != -1)) {
                                            this.levelEnding = true;
                                        }
                                        break;
                                    case 5:
                                        if (this.sprites[2].getFrame(1) >= this.sprites[2].getFrameCount(1) - 14 && this.sprites[2].getFrame(1) <= this.sprites[2].getFrameCount(0) - 1
                                                && (level.cells[1][0][0] != -1 || level.cells[1][0][1] != -1 || level.cells[1][0][2] != -1)) {
                                            this.levelEnding = true;
                                        }

                                        if (this.sprites[2].getFrame(2) >= this.sprites[2].getFrameCount(2) - 14 && this.sprites[2].getFrame(2) <= this.sprites[2].getFrameCount(2) - 1
                                                && (level.cells[1][1][0] != -1 || level.cells[1][1][1] != -1 || level.cells[1][1][2] != -1)) {
                                            this.levelEnding = true;
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                // The 40-tick cycle arms guns 0 and 2 together and gun 1 halfway
                                // between.
                                ++this.frameCount;
                                if (this.frameCount == 40) {
                                    this.sprites[2].setFlag(true, 0);
                                    this.sprites[2].setFlag(true, 2);
                                    this.frameCount = 0;
                                }

                                if (this.frameCount == 20) {
                                    this.sprites[2].setFlag(true, 1);
                                }

                                // Twelve ticks make one game second. The countdown drops and the
                                // elapsed clock rises together; 59 elapsed seconds roll over to
                                // one minute and zero seconds.
                                ++this.tickCount;
                                if (this.tickCount == 12) {
                                    --this.secondsRemaining;
                                    if (this.secondsRemaining < 0) {
                                        this.secondsRemaining = 59;
                                        --this.minutesRemaining;
                                    }

                                    this.tickCount = 0;
                                    ++this.elapsedSeconds;
                                    if (this.elapsedSeconds > 59) {
                                        ++this.elapsedMinutes;
                                        this.elapsedSeconds = 0;
                                    }
                                }

                                // Reaching 0:00 loses the level on the tick the last second ends.
                                if (this.minutesRemaining == 0 && this.secondsRemaining == 0) {
                                    this.levelEnding = true;
                                }

                                // both box slots of the player's cell hold a small and a big box
                                if (level.cells[playerY][playerX][0] > 0 && level.cells[playerY][playerX][0] < 5
                                        && level.cells[playerY][playerX][1] > 0 && level.cells[playerY][playerX][1] < 5) {
                                    // For example, after the level-0 trace the player's cell holds
                                    // slot-0 box 3 and slot-1 box 1.
                                    levelComplete = true;
                                }
                                break;
                            }

                            // Counts down only after play has stopped, so the result strip appears
                            // two ticks after a win or loss.
                            if (this.cooldown > 0) {
                                --this.cooldown;
                            }

                            if (this.levelComplete) {
                                // Score from the time left; 0:50 left gives 5000.
                                this.score = this.minutesRemaining * 60 * 100 + this.secondsRemaining * 100;
                                // Story mode keeps the best score per level. A nonzero score later
                                // lists the level in challenge mode.
                                if (!this.recordMode && this.score > this.records[this.levelIndex].score) {
                                    this.records[this.levelIndex].score = this.score;
                                }

                                // In challenge mode, a level with a stored score is lost when the
                                // run took longer. For example, 1:05 against a stored 0:58 (65 >
                                // 58 seconds). An equal or faster run falls through and becomes
                                // the new time.
                                if (this.recordMode && this.records[this.levelIndex].score != 0 && this.elapsedMinutes * 60 + this.elapsedSeconds > this.records[this.levelIndex].minutes * 60 + this.records[this.levelIndex].seconds) {
                                    this.levelEnding = true;
                                    this.levelComplete = false;
                                    break;
                                }

                                // These lines run on every tick after a win, rewriting the same
                                // stopped time.
                                this.records[this.levelIndex].minutes = this.elapsedMinutes;
                                this.records[this.levelIndex].seconds = this.elapsedSeconds;
                            }
                            break;
                        case 4:
                        case 5:
                        case 6:
                        case 15:
                            this.tickAnimation();
                            break;
                        case 8:
                            ++this.tickCount;
                            if (this.tickCount % 5 == 0) {
                                this.blinkTick = (this.blinkTick + 1 + 2) % 2;
                            }

                            // Pages 0–4 gain one character per tick, with typedText rebuilt from
                            // the first typedChars characters; page 5 types nothing.
                            if (this.storyPage != 5) {
                                ++this.tickCount;
                                char[] chars = this.messages[this.storyPage].toCharArray();
                                // reveal the story text one character per tick
                                if (this.typedChars < this.messages[this.storyPage].length()) {
                                    ++this.typedChars;
                                    this.typedText.delete(0, this.typedText.length());
                                    this.typedText.append(chars, 0, this.typedChars);
                                }

                                // Keeps the counter from growing without bound while a page waits
                                // for a key.
                                if (this.tickCount > 1000) {
                                    this.tickCount = 1;
                                }
                            }
                            break;
                        case 9:
                            this.playSpriteFrame(1, 0);
                            this.playSpriteFrame(1, 1);
                            ++this.tickCount;
                            if (this.tickCount % 11 == 0) {
                                this.blinkTick = (this.blinkTick + 1 + 2) % 2;
                            }

                            // resources are loaded step by step while the boat moves
                            this.animStep += 3;
                            // animStep only takes multiples of 3, so each case fires once. Step 3
                            // closes the old music; steps 12–42 load the box images, background,
                            // player, digits, HUD images and result strips. Image 37 is cached
                            // colour-keyed here, so later raw draws of it reuse that copy.
                            switch (this.animStep) {
                                case 3:
                                    if (this.soundOn) {
                                        this.player.close();
                                    }
                                    break;
                                case 12:
                                    if (this.images[4] == null) {
                                        this.images[4] = this.loadImage(4);
                                    }
                                    break;
                                case 15:
                                    if (this.images[5] == null) {
                                        this.images[5] = this.loadImage(5);
                                    }
                                    break;
                                case 18:
                                    if (this.images[6] == null) {
                                        this.images[6] = this.loadImage(6);
                                    }
                                    break;
                                case 21:
                                    if (this.images[7] == null) {
                                        this.images[7] = this.loadImage(7);
                                    }
                                    break;
                                case 24:
                                    try {
                                        if (this.images[2] == null) {
                                            this.images[2] = Image.createImage(this.imagePaths[2]);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case 27:
                                    if (this.images[3] == null) {
                                        this.images[3] = this.loadImage(3);
                                    }
                                    break;
                                case 30:
                                    try {
                                        if (this.images[13] == null) {
                                            this.images[13] = Image.createImage(this.imagePaths[13]);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case 33:
                                    try {
                                        if (this.images[10] == null) {
                                            this.images[10] = Image.createImage(this.imagePaths[10]);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case 36:
                                    try {
                                        if (this.images[11] == null) {
                                            this.images[11] = Image.createImage(this.imagePaths[11]);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case 39:
                                    try {
                                        if (this.images[14] == null) {
                                            this.images[14] = Image.createImage(this.imagePaths[14]);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case 42:
                                    if (this.images[37] == null) {
                                        this.images[37] = this.loadImage(37);
                                    }
                                    break;
                                default:
                                    break;
                            }

                            // After 79 ticks (3 × 79 = 237 > 235), the boat holds at 235 and the
                            // next level is set up.
                            if (this.animStep > 235) {
                                this.animStep = 235;
                                if (this.recordMode) {
                                    this.loadLevel(this.recordCursor);
                                    this.levelIndex = this.recordCursor;
                                } else {
                                    if (this.levelComplete) {
                                        // (currentLevel + 1 + 21) % 21 is currentLevel + 1 wrapped
                                        // at 21. Reaching 20 means level 19 was cleared, so the
                                        // ending dialog follows, with guns and timers reset and
                                        // story progress back at 0.
                                        this.currentLevel = (this.currentLevel + 1 + 21) % 21;
                                        if (this.currentLevel == 20) {
                                            this.currentLevel = 0;
                                            this.setScreen(12, false);
                                            this.levelEnding = false;
                                            this.levelComplete = false;
                                            this.sprites[2].setFlag(false, 0);
                                            this.sprites[2].setFlag(false, 1);
                                            this.sprites[2].setFlag(false, 2);
                                            this.sprites[2].setOffset(0, 0);
                                            this.sprites[2].setOffset(0, 1);
                                            this.sprites[2].setOffset(0, 2);
                                            this.frameCount = -10;
                                            this.tickCount = 0;
                                            this.slideOffset = 0;
                                            this.elapsedSeconds = 0;
                                            this.elapsedMinutes = 0;
                                            this.dialogPage = 0;
                                            break;
                                        }
                                    }

                                    this.loadLevel(this.currentLevel);
                                    this.levelIndex = this.currentLevel;
                                }

                                // Practice mode replaces the level just loaded with tutorial board
                                // 20. It starts 5:00 with gun 1 enabled and tutorialStep 0, then
                                // opens screen 13 with the play music.
                                if (this.practiceMode) {
                                    this.loadLevel(20);
                                    this.setScreen(13, false);
                                    this.minutesRemaining = 5;
                                    this.secondsRemaining = 0;
                                    this.sprites[2].setEnabled(true, 1);
                                    this.tutorialStep = 0;
                                    this.sprites[2].setFlag(false, 1);
                                    this.sprites[2].setOffset(0, 1);
                                    this.frameCount = -10;
                                    this.tickCount = 0;
                                    if (this.soundOn) {
                                        this.playMusic(1, 0);
                                    }
                                    break;
                                }

                                // Normal start: all guns are disabled first, then the per-level
                                // table re-enables those the level uses. Index 20 gets 8:00 and
                                // gun 1.
                                this.setScreen(3, false);
                                this.sprites[2].setEnabled(false, 2);
                                this.sprites[2].setEnabled(false, 1);
                                this.sprites[2].setEnabled(false, 0);
                                this.levelEnding = false;
                                this.levelComplete = false;
                                switch (this.levelIndex) {
                                    case 0:
                                        this.minutesRemaining = 0;
                                        this.secondsRemaining = 50;
                                        break;
                                    case 1:
                                        this.minutesRemaining = 1;
                                        this.secondsRemaining = 40;
                                        break;
                                    case 2:
                                        this.minutesRemaining = 2;
                                        this.secondsRemaining = 30;
                                        break;
                                    case 3:
                                        this.minutesRemaining = 3;
                                        this.secondsRemaining = 0;
                                        this.sprites[2].setEnabled(true, 0);
                                        break;
                                    case 4:
                                        this.minutesRemaining = 3;
                                        this.secondsRemaining = 50;
                                        this.sprites[2].setEnabled(true, 1);
                                        this.sprites[2].setEnabled(true, 0);
                                        this.sprites[2].setFrame(1, 1);
                                        break;
                                    case 5:
                                        this.minutesRemaining = 4;
                                        this.secondsRemaining = 40;
                                        this.sprites[2].setEnabled(true, 2);
                                        this.sprites[2].setEnabled(true, 1);
                                        this.sprites[2].setFrame(1, 1);
                                        break;
                                    case 6:
                                        this.minutesRemaining = 5;
                                        this.secondsRemaining = 0;
                                        break;
                                    case 7:
                                        this.minutesRemaining = 6;
                                        this.secondsRemaining = 0;
                                        break;
                                    case 8:
                                        this.minutesRemaining = 7;
                                        this.secondsRemaining = 0;
                                        break;
                                    case 9:
                                        this.minutesRemaining = 8;
                                        this.secondsRemaining = 0;
                                        break;
                                    case 10:
                                        this.minutesRemaining = 8;
                                        this.secondsRemaining = 0;
                                        break;
                                    case 11:
                                        this.minutesRemaining = 8;
                                        this.secondsRemaining = 0;
                                        break;
                                    case 12:
                                        this.minutesRemaining = 9;
                                        this.secondsRemaining = 0;
                                        break;
                                    case 13:
                                        this.minutesRemaining = 10;
                                        this.secondsRemaining = 0;
                                        break;
                                    case 14:
                                        this.minutesRemaining = 11;
                                        this.secondsRemaining = 0;
                                        break;
                                    case 15:
                                        this.minutesRemaining = 12;
                                        this.secondsRemaining = 0;
                                        break;
                                    case 16:
                                        this.minutesRemaining = 13;
                                        this.secondsRemaining = 0;
                                        break;
                                    case 17:
                                        this.minutesRemaining = 14;
                                        this.secondsRemaining = 0;
                                        break;
                                    case 18:
                                        this.minutesRemaining = 15;
                                        this.secondsRemaining = 0;
                                        break;
                                    case 19:
                                        this.minutesRemaining = 16;
                                        this.secondsRemaining = 0;
                                        break;
                                    case 20:
                                        this.minutesRemaining = 8;
                                        this.secondsRemaining = 0;
                                        this.sprites[2].setEnabled(true, 1);
                                        break;
                                    default:
                                        break;
                                }
                                // Guns are disarmed and reset, the timers zeroed, frameCount set
                                // to -10 for the first-volley delay, and cooldown 2 delays the
                                // result strip.
                                this.sprites[2].setFlag(false, 0);
                                this.sprites[2].setFlag(false, 1);
                                this.sprites[2].setFlag(false, 2);
                                this.sprites[2].setOffset(0, 0);
                                this.sprites[2].setOffset(0, 1);
                                this.sprites[2].setOffset(0, 2);
                                this.frameCount = -10;
                                this.tickCount = 0;
                                this.slideOffset = 0;
                                this.elapsedSeconds = 0;
                                this.elapsedMinutes = 0;
                                this.cooldown = 2;
                                if (this.soundOn) {
                                    this.playMusic(1, 0);
                                }
                            }
                            break;
                        case 10:
                            // The door opens 20 px per tick: 15 ticks take slideOffset past 283,
                            // where it is clamped, and then the panel drops in 20 px per tick.
                            if (this.levelComplete) {
                                this.slideOffset += 20;
                            }
                            if (this.slideOffset > 283) {
                                this.scrollOffset += 20;
                                this.slideOffset = 283;
                                if (this.scrollOffset > 283) {
                                    this.scrollOffset = 283;
                                }
                            }
                            if (this.levelEnding) {
                                this.scrollOffset -= 20;
                            }
                            // Leaving from 283 at 20 px per tick passes -200 after 25 ticks (283 −
                            // 25 × 20 = −217).
                            if (this.scrollOffset < -200) {
                                if (this.recordMode) {
                                    this.setScreen(11, false);
                                    break;
                                }
                                this.setScreen(9, false);
                                // Screen 10 is only entered after a win, so levelComplete is
                                // restored here (key 1 cleared it to stop the door), and the
                                // loading screen advances to the next level.
                                this.levelComplete = true;
                                this.animStep = 0;
                                this.slideOffset = 0;
                            }
                            break;
                        case 11:
                        case 14:
                            this.tickAnimation();
                            break;
                        case 13:
                            // Tutorial tick: blinkFrame flips every third tick and gun 1 re-arms
                            // every 40 ticks.
                            ++this.frameCount;
                            if (this.frameCount % 3 == 0) {
                                this.blinkFrame = (this.blinkFrame + 1 + 2) % 2;
                            }
                            this.playSpriteFrame(2, 1);

                            if (this.isLastFrame(2, 1)) {
                                this.sprites[2].setFlag(false, 1);
                                if (!this.levelEnding) {
                                    this.sprites[2].setOffset(0, 1);
                                }
                            }

                            if (this.frameCount == 40) {
                                this.sprites[2].setFlag(true, 1);
                                this.frameCount = 0;
                            }

                            // When gun 1's shot is in its last 14 frames and row 1 column 0 is
                            // occupied, the player is pushed down and the step advances, as if
                            // down had been pressed.
                            if (this.sprites[2].getFrame(1) >= this.sprites[2].getFrameCount(1) - 14 && this.sprites[2].getFrame(1) <= this.sprites[2].getFrameCount(1) - 1
                                    && (level.cells[1][0][0] != -1 || level.cells[1][0][1] != -1 || level.cells[1][0][2] != -1)) {
                                this.pushBoxDown(this.playerX, this.playerY);
                                this.tutorialStep++;
                            }
                            break;
                        default:
                            break;
                    }
                    this.repaint();
                    this.serviceRepaints();
                }
            }
        }

        return exitRequested;
    }

    /**
     * Maps a raw key code to the game's numbers. Directions and fire from getGameAction become the
     * digit keys first; then -6 → 0, -7 → 1, 2 → 4, 4 → 2, 5 → 6, 6 → 3, 8 → 5, 1 → 7, 3 → 8, and
     * anything else → 9.
     */
    private int toGameKey(int keyCode) {
        int mapped;
        try {
            // getGameAction throws IllegalArgumentException for an invalid code; that case is
            // treated as no game action, and the raw code is used.
            mapped = this.getGameAction(keyCode);
        } catch (Exception e) {
            mapped = -1;
        }

        switch (mapped) {
            case UP:
                keyCode = KEY_NUM2;
                break;
            case LEFT:
                keyCode = KEY_NUM4;
                break;
            case RIGHT:
                keyCode = KEY_NUM6;
                break;
            case DOWN:
                keyCode = KEY_NUM8;
                break;
            case FIRE:
                keyCode = KEY_NUM5;
                break;
            default:
                break;
        }

        switch (keyCode) {
            case -7:
                return 1;
            case -6:
                return 0;
            case KEY_NUM1:
                return 7;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 2;
            case KEY_NUM5:
                return 6;
            case KEY_NUM6:
                return 3;
            case KEY_NUM8:
                return 5;
            default:
                return 9;
        }
    }

    /**
     * key must be 0–9 to index keyDown, which every toGameKey result is.
     */
    private static void setKeyState(int key, boolean pressed) {
        if (pressed) {
            keyMask |= key;
        } else {
            keyMask &= ~key;
        }

        keyDown[key] = pressed;
    }

    /**
     * Dispatches a pressed key by screen, using toGameKey's numbers: 0 and 1 from the negative
     * codes -6 and -7, 2–5 left/right/up/down, and 6 fire. State changes made here are drawn on
     * the next runLoop frame.
     */
    protected final void keyPressed(int keyCode) {
        setKeyState(toGameKey(keyCode), true);
        int key = toGameKey(keyCode);
        if (this.suspended) {
            return;
        }
        switch (screen) {
            case 1:
                switch (key) {
                    // Key 0 turns sound on and starts the menu music; key 1 starts silently. Both
                    // read saved progress and preselect item 1 when a saved level exists.
                    case 0:
                        this.setScreen(2, false);
                        this.loadProgress();
                        if (this.currentLevel > 0) {
                            this.menuIndex = 1;
                        }
                        this.soundOn = true;
                        this.playMusic(0, 0);
                        break;
                    case 1:
                        this.setScreen(2, false);
                        this.loadProgress();
                        if (this.currentLevel > 0) {
                            this.menuIndex = 1;
                        }
                        this.soundOn = false;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // Menu keys work only after the intro sequence reaches its last frame.
                if (this.isLastFrame(3, 0)) {
                    switch (key) {
                        case 0:
                            break;
                        case 1:
                            this.menuPromptShown = false;
                            break;
                        case 2:
                        case 4:
                            // Stepping wraps over 0–7 and skips 6: down from 5 gives 7, and up
                            // from 7 gives 5.
                            this.menuIndex = (this.menuIndex - 1 + 8) % 8;
                            if (this.menuIndex == 6) {
                                this.menuIndex = 5;
                            }
                            break;
                        case 3:
                        case 5:
                            this.menuIndex = (this.menuIndex + 1 + 8) % 8;
                            if (this.menuIndex == 6) {
                                this.menuIndex = 7;
                            }
                            break;
                        case 6:
                            // The first fire during the intro only finishes it, by jumping
                            // splashTimer to 20.
                            if (this.splashTimer != 20) {
                                this.splashTimer = 20;
                                break;
                            }
                            switch (this.menuIndex) {
                                // Item 0 starts the story from level 0; item 1 continues,
                                // replaying the story when no level is saved and otherwise going
                                // to the loading screen. Items 2–5 open the challenge intro,
                                // options, help and about screens; items 6 and 7 save and exit.
                                case 0:
                                    this.setScreen(8, false);
                                    this.levelEnding = false;
                                    this.levelComplete = false;
                                    this.currentLevel = 0;
                                    this.loadLevel(this.currentLevel);
                                    this.storyPage = 0;
                                    this.typedChars = 0;
                                    this.textScroll = 0;
                                    break;
                                case 1:
                                    if (this.currentLevel == 0) {
                                        this.setScreen(8, false);
                                        this.storyPage = 0;
                                        this.typedChars = 0;
                                        this.textScroll = 0;
                                    } else {
                                        this.setScreen(9, false);
                                        this.animStep = 0;
                                    }
                                    this.levelEnding = false;
                                    this.levelComplete = false;
                                    this.loadLevel(this.currentLevel);
                                    this.animStep = 0;
                                    break;
                                case 2:
                                    this.setScreen(14, false);
                                    break;
                                case 3:
                                    this.setScreen(6, false);
                                    break;
                                case 4:
                                    this.setScreen(5, false);
                                    this.helpPage = 0;
                                    break;
                                case 5:
                                    this.setScreen(4, false);
                                    break;
                                case 6:
                                    new HomePageThread(this).start();
                                    this.saveProgress();
                                    break;
                                case 7:
                                    this.saveProgress();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 3:
                this.handleLevelKey(key);
                break;
            case 4:
                if (key == 1) {
                    this.setScreen(2, false);
                }
                break;
            case 5:
                switch (key) {
                    case 1:
                        // Back returns to the pause menu when help was opened from there.
                        if (this.fromPauseMenu) {
                            this.setScreen(15, false);
                            this.fromPauseMenu = false;
                            break;
                        }
                        this.setScreen(2, false);
                        break;
                    case 4:
                        this.helpPage--;
                        break;
                    case 5:
                        this.helpPage++;
                        break;
                    default:
                        break;
                }
                // Page stays within 0–2 however far up or down is pressed.
                if (this.helpPage < 0) {
                    this.helpPage = 0;
                }
                if (this.helpPage > 2) {
                    this.helpPage = 2;
                }
                break;
            case 6:
                switch (key) {
                    case 0:
                    case 1:
                        if (this.fromPauseMenu) {
                            this.setScreen(15, false);
                            this.fromPauseMenu = false;
                            break;
                        }
                        this.setScreen(2, false);
                        break;
                    case 2:
                    case 3:
                        // Turning sound on starts the in-game track when options came from pause
                        // and the menu track otherwise; turning it off closes the player.
                        if (!this.soundOn) {
                            if (this.fromPauseMenu) {
                                this.playMusic(1, 0);
                            } else {
                                this.playMusic(0, 0);
                            }
                        } else {
                            this.player.close();
                        }
                        this.soundOn = !this.soundOn;
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch (key) {
                    case 0:
                        new WebsiteLinkThread(this).start();
                        // falls through: save and exit as well
                    case 1:
                        this.saveProgress();
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                // Key 1 first completes a page still typing, by setting typedChars one short so
                // the next tick finishes it, and otherwise advances. After page 4,
                // menu.loadState(0) decides: false opens screen 16 and closes the music; true
                // opens the loading screen in practice mode.
                if (this.storyPage <= 5 && key == 1) {
                    if (this.typedChars < this.messages[this.storyPage].length()) {
                        this.typedChars = this.messages[this.storyPage].length() - 1;
                        break;
                    }
                    this.storyPage++;
                    this.textScroll = 0;
                    this.typedChars = 0;
                    if (this.storyPage == 5) {
                        if (!this.menu.loadState(0)) {
                            this.setScreen(16, false);
                            if (this.soundOn) {
                                this.player.close();
                            }
                            break;
                        }
                        this.setScreen(9, false);
                        this.practiceMode = true;
                        this.animStep = 0;
                    }
                }
                break;
            case 10:
                // Key 1 works only with the door and panel fully shown. It starts the panel
                // leaving, and challenge runs switch to the menu music.
                if (this.slideOffset == 283 && this.scrollOffset == 283 && key == 1) {
                    this.levelEnding = true;
                    this.levelComplete = false;
                    if (this.soundOn && this.recordMode) {
                        this.player.close();
                        this.playMusic(0, 0);
                    }
                }
                break;
            case 11:
                switch (key) {
                    case 0:
                    case 6:
                        // Key 0 or fire plays the highlighted level through the loading screen;
                        // with recordMode set it loads recordCursor.
                        this.setScreen(9, false);
                        this.animStep = 0;
                        break;
                    case 1:
                        this.setScreen(2, false);
                        this.recordMode = false;
                        break;
                    case 4:
                        // (cursor − 1 + max + 1) % (max + 1) wraps within 0 to maxRecordIndex;
                        // with max 4, up from 0 gives 4.
                        this.recordCursor = (this.recordCursor - 1 + this.maxRecordIndex + 1) % (this.maxRecordIndex + 1);
                        break;
                    case 5:
                        this.recordCursor = (this.recordCursor + 1 + this.maxRecordIndex + 1) % (this.maxRecordIndex + 1);
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                if (key == 1) {
                    this.dialogPage++;
                    // Two dialog pages; after the second, the main menu returns on item 0 with the
                    // menu music.
                    if (this.dialogPage == 2) {
                        this.setScreen(2, false);
                        this.menuIndex = 0;
                        if (this.soundOn) {
                            this.player.close();
                            this.playMusic(0, 0);
                        }
                    }
                }
                break;
            case 13:
                switch (key) {
                    case 1:
                        // Text steps 0–2 and 12 advance on key 1. Reaching 13 opens the loading
                        // screen and turns practice mode off, so the next level is a normal one.
                        switch (this.tutorialStep) {
                            case 0:
                            case 1:
                            case 2:
                            case 12:
                                this.tutorialStep++;
                                break;
                            default:
                                break;
                        }
                        if (this.tutorialStep == 13) {
                            this.setScreen(9, false);
                            this.animStep = 0;
                            this.practiceMode = !this.practiceMode;
                        }
                        break;
                    case 2:
                        // Each direction is accepted only at the steps where the tutorial expects
                        // it: up at 3 and 10, left at 4, 5 and 11, down at 6 and 7, right at 8 and
                        // 9.
                        if (this.tutorialStep == 4 || this.tutorialStep == 5 || this.tutorialStep == 11) {
                            this.pushBoxLeft(this.playerX, this.playerY);
                            this.tutorialStep++;
                        }
                        break;
                    case 3:
                        if (this.tutorialStep == 8 || this.tutorialStep == 9) {
                            this.pushBoxRight(this.playerX, this.playerY);
                            this.tutorialStep++;
                        }
                        break;
                    case 4:
                        if (this.tutorialStep == 3 || this.tutorialStep == 10) {
                            this.pushBoxUp(this.playerX, this.playerY);
                            this.tutorialStep++;
                        }
                        break;
                    case 5:
                        // During gun 1's hit window, down is handled as the gun event when row 1
                        // column 0 is occupied, and is ignored when that cell is empty.
                        if (this.sprites[2].getFrame(1) >= this.sprites[2].getFrameCount(1) - 14 && this.sprites[2].getFrame(1) <= this.sprites[2].getFrameCount(1) - 1) {
                            if (level.cells[1][0][0] == -1 && level.cells[1][0][1] == -1 && level.cells[1][0][2] == -1) {
                                break;
                            }
                            this.pushBoxDown(this.playerX, this.playerY);
                            this.tutorialStep++;
                            break;
                        }
                        if (this.tutorialStep == 6 || this.tutorialStep == 7) {
                            this.pushBoxDown(this.playerX, this.playerY);
                            this.tutorialStep++;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                if (key == 1) {
                    this.setScreen(11, false);
                    this.recordCursor = 0;
                    this.recordMode = true;
                    // maxRecordIndex becomes the highest level with a nonzero score. If none has
                    // one, it keeps its previous value, 0 at first.
                    for (int i = 19; i >= 0; i--) {
                        if (this.records[i].score != 0) {
                            this.maxRecordIndex = i;
                            break;
                        }
                    }
                }
                break;
            case 15:
                if (this.recordMode) {
                    this.levelIndex = this.recordCursor;
                } else {
                    this.levelIndex = this.currentLevel;
                }
                switch (key) {
                    // Key 0 or fire activates pauseCursor; key 1 resumes directly and restarts the
                    // stopped music.
                    case 0:
                    case 6:
                        switch (this.pauseCursor) {
                            case 0:
                                this.setScreen(3, false);
                                if (this.soundOn) {
                                    try {
                                        this.player.start();
                                    } catch (MediaException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            case 1:
                                this.setScreen(6, false);
                                this.fromPauseMenu = true;
                                break;
                            case 2:
                                this.setScreen(5, false);
                                this.helpPage = 0;
                                this.fromPauseMenu = true;
                                break;
                            case 3:
                                // Quit raises levelEnding around the switch, then returns to the
                                // records list in challenge mode or to the menu otherwise,
                                // preselecting continue when a level is saved.
                                this.levelEnding = true;
                                if (this.recordMode) {
                                    this.setScreen(11, false);
                                    if (this.soundOn) {
                                        this.player.close();
                                        this.playMusic(0, 0);
                                    }
                                } else {
                                    this.setScreen(2, false);
                                    if (this.currentLevel > 0) {
                                        this.menuIndex = 1;
                                    }
                                    if (this.soundOn) {
                                        this.player.close();
                                        this.playMusic(0, 0);
                                    }
                                }
                                this.levelEnding = false;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        this.setScreen(3, false);
                        if (this.soundOn) {
                            try {
                                this.player.start();
                            } catch (MediaException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 4:
                        // The four entries wrap: up from 0 gives 3.
                        this.pauseCursor = (this.pauseCursor - 1 + 4) % 4;
                        break;
                    case 5:
                        this.pauseCursor = (this.pauseCursor + 1 + 4) % 4;
                        break;
                    default:
                        break;
                }
                break;
            case 16:
                this.menu.handleKey(key);
                break;
            default:
                break;
        }
    }

    /**
     * Repeats only refresh the held state; moves happen on presses alone.
     */
    protected final void keyRepeated(int keyCode) {
        setKeyState(toGameKey(keyCode), true);
    }

    protected final void keyReleased(int keyCode) {
        // Release clears the held state of the same game key.
        setKeyState(toGameKey(keyCode), false);
        toGameKey(keyCode);
    }

    /**
     * Stores bytes as record 1 of the named store, creating the store if needed. An empty store
     * gets addRecord, whose first ID in a new store is 1; later saves overwrite record 1. Errors
     * are printed and the data is not stored.
     */
    private static void saveRecord(byte[] bytes, String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(bytes, 0, bytes.length);
            } else {
                rs.setRecord(1, bytes, 0, bytes.length);
            }

            rs.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
            System.out.println(e);
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            System.out.println(e);
            e.printStackTrace();
        } catch (RecordStoreFullException e) {
            System.out.println(e);
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            System.out.println(e);
            e.printStackTrace();
        } catch (RecordStoreException e) {
            System.out.println(e);
            e.printStackTrace();
        }
    }

    /**
     * Returns record 1 of the named store. It returns null when the suite has no stores at all
     * (listRecordStores gives null) or when the store or record can't be read.
     */
    private static byte[] loadRecord(String name) {
        try {
            String[] recordStores = RecordStore.listRecordStores();
            if (recordStores == null) {
                System.out.println("the stores is null");
                return null;
            }

            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (RecordStoreException e) {
            System.out.println(e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the layout saveProgress writes: one int, then 20 triples. A missing store leaves
     * everything unchanged; a short record stops at the first missing int, with earlier values
     * already applied.
     */
    private void loadProgress() {
        try {
            byte[] data = loadRecord("txdata");
            if (data == null) {
                return;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(bais);

            this.currentLevel = input.readInt();
            for (int i = 0; i < 20; ++i) {
                this.records[i].score = input.readInt();
                this.records[i].minutes = input.readInt();
                this.records[i].seconds = input.readInt();
            }
            bais.close();
            input.close();
        } catch (Throwable e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Draws text top-left at x,y, breaking it character by character into lines about width pixels
     * wide and font height + 1 apart. It returns the y just below the last line.
     */
    private static int drawWrappedText(Graphics graphics, String text,
                                       int x, int y, int width, int justify) {
        graphics.setFont(font);
        int lineHeight = font.getHeight() + 1;
        int numLines = 0;
        int lineStart = 0;
        for (int lineEnd = 1; lineEnd < text.length(); lineEnd++) {
            // The width tested covers up to the character at lineEnd − 1, and the line drawn ends
            // at lineEnd. Each drawn line is therefore the shortest prefix wider than width.
            if (font.substringWidth(text, lineStart, lineEnd - lineStart) > width) {
                graphics.drawString(text.substring(lineStart, lineEnd), x, y + numLines * lineHeight, Graphics.TOP | Graphics.LEFT);
                lineStart = lineEnd;
                numLines++;
            }
        }
        // The remainder is drawn as the last line, even when empty, so empty text still takes one
        // line and returns y + lineHeight.
        graphics.drawString(text.substring(lineStart, text.length()), x, y + numLines * lineHeight, Graphics.TOP | Graphics.LEFT);
        // For example, y 260 with a 12-px font (13-px lines) and three lines returns 260 + 3 × 13
        // = 299.
        return y + (numLines + 1) * lineHeight;
    }
}
