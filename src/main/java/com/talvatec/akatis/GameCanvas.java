/*
 * Runs the whole game on one full-screen canvas as a state machine: `paint` switches on `state` to
 * draw the splash, menus, upgrade shop, level selection, text pages, score table and play, and
 * moves between them through `setState`. The `run` loop turns wall-clock time into `frameDelta`
 * ticks of about 4 ms, replays queued key events into ship movement during play, and then repaints
 * synchronously. During play `drawGame` both advances and draws the level: layers, shots, actors,
 * collisions, particles and the ship. Most state is static and shared with the layer, actor and
 * shot classes, and positions are kept in 1/256 pixel units. Resources load on the early frames of
 * state 31, level data loads in `startLevel`, and saves and unlocks go to record stores.
 */
package com.talvatec.akatis;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The single instance is created in the static initializer and returned by `getInstance`. It is
 * both the screen and the Runnable frame loop, and keeping most fields static lets the other game
 * classes and the loop share them.
 */
final class GameCanvas extends Canvas implements Runnable {
   private static int[] scoreDigitWidths;
   private static int[] glyphWidths;
   private static int[] bigDigitWidths;
   private static int barOffsetY;
   private static int barOffsetX;
   private static int progressOffsetX;
   private static int scoreOffsetX;
   private static int scoreOffsetY;
   private static int livesOffsetX;
   private static int livesOffsetY;
   private static int[] droneLifts;
   private static int listOffsetY;
   private static int textGapY;
   private static int descOffsetY;
   private static int hintOffsetY;
   private static int laneOffsetX;
   private static int laneOffsetY;
   private static int hitOffsetY;
   private static int stripHeight;
   /**
    * Current screen state, which `paint` dispatches on. It starts at 31, where the first frames
    * show a logo and load resources; every later change goes through `setState`.
    */
   private int state = 31;
   /**
    * Target of transitions that end by jumping elsewhere. States 5 and 105 hand control to it when
    * they finish, and the level end, game over and new game paths set it first.
    */
   private int pendingState;
   /**
    * State before the last `setState` call. Some `paint` cases vary their drawing by it, and a few
    * overwrite it directly to mark that a screen was already shown.
    */
   private int previousState;
   private final int screenWidth;
   private final int screenHeight;
   private final int designWidth;
   private final int designHeight;
   /**
    * Playfield edges in screen pixels: `viewTop` is below the top bar and `viewBottom` is above
    * the bottom bar. `hudBottom` is the lower edge of the top HUD, where the hit flash bars begin.
    */
   static int viewLeft;
   static int viewRight;
   static int viewTop;
   static int hudBottom;
   static int viewBottom;
   /**
    * Ship position inside the level in 1/256 pixel units. `moveShip` clamps it to 0..`maxPlayerX`
    * and 0..`maxPlayerY`.
    */
   static int playerX;
   static int playerY;
   static int maxPlayerX;
   static int maxPlayerY;
   /**
    * Ship health. `shownHitPoints` caches the value last drawn, so state 4 repaints the bar only
    * when health changes; -1 forces a repaint.
    */
   static int hitPoints;
   static int shownHitPoints;
   static int maxHitPoints;
   static int tilt;
   /**
    * -1 while the ship is alive. From 0 it counts ticks of the ship explosion, and after 192 ticks
    * `drawGame` respawns the ship or ends the game.
    */
   static int deathTimer;
   /**
    * Ticks of lost steering left after a stun shot; below 0 means none. `run` counts it down by
    * `frameDelta` during play.
    */
   static int stunTimer;
   /**
    * Bought equipment, -1 for none. A is a primary weapon id 0..11 and B a secondary id 12..15;
    * both index `fireIntervals` and `upgradeCosts` directly. C is the orbit count minus one, with
    * its price at C + 16, and D is the drone type, with its price at D + 18.
    */
   private int equippedA = -1;
   private int equippedB = -1;
   private int equippedC = -1;
   private int equippedD = -1;
   /**
    * Drone position in 1/256 pixels. `drawGame` pulls it toward its spot beside the ship at a
    * capped speed.
    */
   static int dronePosX;
   static int dronePosY;
   /**
    * Fire accumulators in ticks for the primary, secondary and drone weapons. Each fires one wave
    * per elapsed interval from `fireIntervals` and keeps the remainder for the next frame.
    */
   static int fireTimerA;
   static int fireTimerB;
   static int fireTimerC;
   /**
    * Alternation flags for patterns that fire from the left and right barrel in turn, or swing
    * between two angles.
    */
   static boolean flipLeft;
   static boolean flipRight;
   /**
    * Side of the ship the drone follows. The fire action toggles it once per press.
    */
   static boolean droneOnLeft;
   /**
    * True until a text file has been picked from the first menu. While it is set, entries 20..24
    * load texts instead of opening shop pages, and the back key does nothing.
    */
   static boolean useBuiltinText;
   /**
    * Held state of left, right, up and down. When all four are false, `drawGame` drops any queued
    * movement events.
    */
   static boolean[] keysHeld;
   /**
    * Set while `loadTextFile` swaps the text table, so state 2 skips drawing the menu in the
    * meantime.
    */
   static boolean loadingText;
   /**
    * Set when a level ends. State 7 uses it to open the shop instead of returning to the main
    * menu.
    */
   static boolean levelCompleted;
   static int viewWidth;
   static int viewHeight;
   /**
    * `levelWidth` is the play width in pixels, wider than the view by the parallax margin.
    * `cullRight` is the same width in 1/256 pixels and marks where shots are dropped on the right.
    */
   static int levelWidth;
   static int cullRight;
   static int halfLevelWidth;
   /**
    * `cameraX` is taken from `cameraBase` when a level's entry state runs, with 224 subtracted for
    * levels 6 to 8.
    */
   static int cameraX;
   static int cameraCenter;
   /**
    * Set in `loadLevel` and `moveShip`. `cameraOffset` is the sideways scroll of the play area in
    * 1/256 pixels, and `cameraOffsetHalf` is the same shift rounded to whole pixels.
    */
   static int worldScale;
   static int maxLayerSpeed;
   static int lastLayerSpeed;
   static int scaleFactor;
   static int cameraOffset;
   static int cameraOffsetHalf;
   static int layerScale;
   /**
    * Level distance, in pixels, at the far edge of the view. Script events and actors start once
    * their `bgPosition` is at or below it.
    */
   static int viewEdge;
   static int cameraBase;
   static int tileCount;
   /**
    * Wall-clock base in milliseconds. `nowTime` and key event times are measured from it, and
    * `startLevel` resets it.
    */
   static long lastTick;
   /**
    * Ticks of about 4 ms since the previous frame, clamped to 1..32. Movement, fire timers and
    * animations all advance by it.
    */
   private int frameDelta;
   /**
    * Scroll ticks since the level start or the last checkpoint. Added to `levelTicks`, it gives
    * the level position passed to the layers.
    */
   private int elapsedTicks;
   private int previousTime;
   private int nowTime;
   /**
    * Scratch values for the homing search in `drawGame`.
    */
   private long nearestDist;
   private int nearestDx;
   private int nearestDy;
   /**
    * Scroll ticks stored at a checkpoint event. `saveGame` writes it, and `startLevel` keeps a
    * loaded value so a continued game starts past the checkpoint.
    */
   private int levelTicks;
   /**
    * Images named by the level's image list file, with their sizes cached.
    */
   static Image[] levelImages;
   static int[] levelImageWidths;
   static int[] levelImageHeights;
   static Layer[] layers;
   /**
    * Actors and script events of the current level in file order. A slot becomes null once its
    * actor is gone or its event has run.
    */
   static Actor[] actors;
   /**
    * Per-kind actor image and one-frame size, filled on first use by `loadLevel`. The Fixed arrays
    * hold the same sizes in 1/256 pixels.
    */
   static Image[] actorImages;
   private static final int[] actorBaseWidths;
   static final int[] actorHeights;
   private static final int[] actorWidthFixed;
   private static final int[] actorHeightFixed;
   private static final int[] explosionFrameIndex;
   static int explosionSize;
   static int explosionSizeFixed;
   /**
    * First actor index still worth scanning. `drawGame` moves it past leading nulls, so finished
    * actors are not visited again.
    */
   static int actorCursor;
   /**
    * Per shot type image and one-frame size. Types that have no image keep null.
    */
   static final Image[] shotImages;
   private static final int[] shotHeights;
   private static final int[] shotWidths;
   private static final int[] shotHeightFixed;
   protected static final int[] shotWidthFixed;
   /**
    * Every live projectile, friendly or hostile, plus orbit orbs and health pickups. `shotCount`
    * is one past the highest slot in use, and it bounds the shot loops.
    */
   public static final Mover[] shots;
   public static int shotCount;
   /**
    * Set to 1 by `stop`, so the next drawn frame repaints the bars and numbers that are otherwise
    * drawn only on change. Cleared after that repaint.
    */
   public static int redrawFlag;
   public static int pauseRequest;
   /**
    * Ticks between waves, indexed by weapon id: 0..11 are primary and 12..15 secondary. The drone
    * fires pattern D * 3, so it uses entries 0, 3 and 6.
    */
   private final int[] fireIntervals = {95, 80, 160, 95, 100, 120, 150, 180, 240, 160, 160, 160, 256, 190, 460, 300};
   /**
    * Prices indexed like `equippedA` and `equippedB`, then orbit counts at 16..17 and drone types
    * at 18..20. Sold items are refunded at the same price, and states 29 and 30 add the equipped
    * prices to the final score.
    */
   private static final int[] upgradeCosts;
   /**
    * Frames per shot image, by image id. `loadResources` divides each sheet's width by it to get
    * the frame width.
    */
   protected static final int[] frameCounts;
   static Image[] explosionFrames;
   static Image playerImage;
   static int playerWidth;
   static int playerHeight;
   static int playerWidthFixed;
   static int playerHeightFixed;
   static int readyFrameWidth;
   static int readyFrameHeight;
   /**
    * Movement paths shared by all levels, read once from a resource.
    */
   static Path[] paths;
   /**
    * Characters in the order of their glyphs in the font strip. `glyphWidths` and `fontOffsets`
    * use the same index, `charIndex` searches this array, and name entry cycles through it.
    */
   static final char[] fontChars;
   private static final int[] fontOffsets;
   private static final int[] scoreDigitOffsets;
   private static final int[] bigDigitOffsets;
   static int fontHeight;
   static int digitHeight;
   static int bigFontHeight;
   static Image bigFont;
   static Image digitImage;
   static Image fontImage;
   static Image readyImage;
   static Image topImage;
   static Image topLiveImage;
   static Image topScoreImage;
   static Image menuIconImage;
   /**
    * Current slide positions of the HUD pieces, stored by the draw helpers. `drawUpgradePreview`
    * compares `scoreBarY` with `scoreHeight` to tell whether the score bar is fully shown.
    */
   static int scoreBarY;
   static int liveBarY;
   static int topY;
   static int menuY;
   private Image bottomLeftImage;
   private Image bottomRightImage;
   private Image bottomCenterImage;
   private int bottomY;
   static int bottomRightX;
   static int bottomLeftX;
   static int bottomCenterY;
   static Image nextImage;
   static Image backImage;
   static Image selectedButtonImage;
   static Image hpImage;
   static Image askImage;
   static int leftPanelX;
   static int rightPanelX;
   static int topHeight;
   static int scoreWidth;
   static int liveWidth;
   static int scoreHeight;
   static int menuHeight;
   static int menuWidth;
   static int bottomHeight;
   static int bottomLeftWidth;
   static int bottomRightWidth;
   static int backWidth;
   static int nextWidth;
   static int nextHeight;
   static int doorWidth;
   static int menuPanelWidth;
   static int winHeight;
   static int menuActiveHeight;
   /**
    * Animation clock of the current state in ticks. Most transitions run it from 0 to 256 and use
    * it as a progress value. `Integer.MIN_VALUE` defers a state's work to the next frame.
    */
   static int stateTimer;
   private Image menuImage;
   private Image menuActiveImage;
   private Image menuActiveAltImage;
   private Image door2Image;
   private Image doorImage;
   static int doorOffset;
   static int menuPanelOffset;
   static int winOffset;
   private Image winImage;
   private Image winBackImage;
   private Image winNewImage;
   private Image navArrowImage;
   static Image[] chapterBackgrounds;
   static Image[] chapterImages;
   static Image[] chapterFonts;
   /**
    * Horizontal swipe of the level selection pages, from -256 to 256. Reaching either end moves
    * `pageIndex` by one.
    */
   static int scrollOffset;
   /**
    * Swipe direction: -1 toward the next page, 1 toward the previous one, 0 at rest.
    */
   static int scrollDirection;
   /**
    * Chapter background index for each of the ten level pages.
    */
   static int[] pageBackgrounds;
   private int pageIndex;
   /**
    * Menu index of the entry that opened the current page, or -1. The shop uses its value 20..23
    * to know which category is being edited.
    */
   static int selectedAction;
   /**
    * Row 0..4 of the highlighted entry. `menuPage` is the index of the page's first entry, a
    * multiple of 5.
    */
   private int menuCursor;
   private int menuPage;
   private static final int[] menuTexts;
   private static final int[] menuTargets;
   private static final int[] menuHelp;
   /**
    * Text table read from a resource file. Menus, titles and text pages index into it.
    */
   private String[] texts;
   /**
    * Actor types from the types file, indexed by type ids below 64.
    */
   static LevelType[] levelTypes;
   /**
    * Countdown in ticks for the ready banner at the start of a level; a script event can set it
    * again.
    */
   static int flashTimer;
   /**
    * Ticks of protection left. While it is not negative, ramming and ordinary hostile shots do no
    * harm and the ship blinks.
    */
   static int invulnerableTimer;
   static Random rng;
   /**
    * Side-bar flash after a hit. `hitFlash` counts down from 64, and `hitFlashKind` picks red for
    * damage, cyan for a stun or white for a heal.
    */
   static int hitFlash;
   static int hitFlashKind;
   /**
    * Upper limit on the number of side bars in the flash, set to one per 32 pixels of width.
    */
   static int flashLines;
   static int lineBottom;
   /**
    * Particle pool of 64 slots, reallocated for each level. A slot is free when its life is 0 or
    * less. Positions are in 1/256 pixels, and direction values are scaled back by >>16 when
    * applied.
    */
   static Image[] partImages;
   static int[] particleX;
   static int[] particleY;
   static int[] particleLife;
   static int[] particleDX;
   static int[] particleDY;
   static int[] particleRate;
   static int[] particleAngle;
   /**
    * Points and money at once: kills add to it, and the shop spends it.
    */
   private int score = 0;
   /**
    * Points collected toward the next health pickup. Reaching `comboWindow` spawns one and
    * restarts the count at 20.
    */
   private int comboScore = 0;
   private int comboWindow = 0;
   /**
    * Level in play before the last `resetProgress`; state 29 looks up its goal text.
    */
   private int previousLevel = 0;
   static int currentLevel;
   /**
    * Items being previewed in the shop. They become equipped only when bought.
    */
   private int slotA;
   private int slotB;
   private int slotC;
   private int slotD;
   private static final int[] orbSlots;
   /**
    * Character offset where each page of the current text starts. Entry 0 is the text start, and
    * `drawTextLines` fills in the next entry when a page is full.
    */
   static int[] textLineStart;
   static int textIndex;
   static int textLine;
   static int textLineOld;
   /**
    * Highest page that can be shown. It stays unbounded until `drawTextLines` reaches the end of
    * the text.
    */
   static int textLineMax;
   /**
    * Side margin in pixels, a thirty-second of the screen width. `textWidth` is the width left
    * between two margins.
    */
   static int margin;
   static int textWidth;
   /**
    * Boss health last drawn on the bottom bar, -1 to force a redraw.
    */
   static int bossShownHp;
   /**
    * Last started actor of kind 20 or above. Its health feeds the boss bar, and kind 22 stops the
    * scroll when it reaches the view.
    */
   static Actor boss;
   /**
    * Cleared once the kind 22 boss is in view; `run` then stops advancing `elapsedTicks`.
    */
   static boolean scrolling;
   /**
    * Explosion spots scattered over a dying boss. They are created on first use with 5 entries, or
    * 8 for kind 22.
    */
   static int[] sparkTimers;
   static int[] sparkX;
   static int[] sparkY;
   /**
    * Emitter state shared by the side-to-side sweeps of `spawnPattern`.
    */
   static boolean leftSide;
   static int bossPhase;
   /**
    * Spare lives. The game ends when a death takes the count below 0.
    */
   static int lives;
   /**
    * Text index shown before each level, -1 for none.
    */
   private static final int[] levelIntroText;
   /**
    * Text index shown after each story level, -1 for none.
    */
   static final int[] levelGoals;
   /**
    * When set, the next score table draw inserts the current score as a new entry, if it beats
    * one.
    */
   private boolean showScoreEntry = false;
   /**
    * Cleared while the ship leaves at level end, so `drawGame` stops firing and no longer draws
    * the ship.
    */
   static boolean gameRunning;
   /**
    * HUD values last drawn; -1 forces the lives and score to be drawn again.
    */
   static int lastLives;
   static int lastScore;
   public static int heightScale;
   /**
    * Exhaust frames: `flameImage` under the ship, `flameImage2` and `flameImage3` above enemies.
    * Each image holds two frames side by side.
    */
   static Image flameImage;
   static Image flameImage2;
   static Image flameImage3;
   static int flameOffsetX;
   static int flameOffsetY;
   static int flameWidth;
   static int flameHeight;
   static int flameTicks;
   /**
    * Current music player and the resource it plays. `startMusic` builds the player from
    * `musicName`.
    */
   public static Player music;
   public static String platform;
   public static String musicName;
   /**
    * True once story play has started this session. It makes entry 12 of the main menu visible.
    */
   private boolean storyPlayed = false;
   /**
    * Score and loadout captured when play starts. They are restored when the player quits from the
    * pause card or resumes from the menu prompt.
    */
   private int savedScore;
   private int savedSlotA;
   private int savedSlotB;
   private int savedSlotC;
   private int savedSlotD;
   private static final GameCanvas instance;
   /**
    * Loop thread. It is created in `startGame` and started or replaced by `resume`.
    */
   Thread thread;
   /**
    * Loop flag read by `run`; `stop` clears it and `resume` sets it.
    */
   public static boolean running;
   /**
    * Slot cursor for `spawnShot`. `spawnWave` resets it to 0 before each volley.
    */
   static int freeShotSlot;
   /**
    * In level selection, only the highest unlocked level can be started when this is set.
    */
   private boolean highestLevelOnly = false;
   private boolean arcadeMode = false;
   /**
    * Story score and loadout parked while arcade mode is active.
    */
   private int storySlotA;
   private int storySlotB;
   private int storySlotC;
   private int storySlotD;
   private int storyScore;
   /**
    * 0, 1 or 2. It selects `maxHitPoints`, the level cap and the byte of `unlockData`.
    */
   private int difficulty = 0;
   /**
    * Highest unlocked level, one byte per difficulty.
    */
   private byte[] unlockData = {0, 0, 0};
   /**
    * Order in which the shop cycles the choices of each category; `choiceOrders` groups them by
    * category index 0..3.
    */
   private static final int[] primaryOrder;
   private static final int[] secondaryOrder;
   private static final int[] orbitOrder;
   private static final int[] droneOrder;
   private static final int[][] choiceOrders;
   /**
    * For each category, and each unlock level, the highest index into that category's order list
    * that may be chosen. -1 means the category is closed.
    */
   private static final int[][] choiceLimits;
   /**
    * Arcade money per level. Arcade play sets the score to the entry for the chosen level before
    * opening the shop.
    */
   private static final int[] levelBudgets;
   /**
    * Choices that first become available at each unlock level, per category. `isNewChoice` marks
    * them with the new panel, and `drawMenu` lights categories that have any.
    */
   private static final int[][] primaryUnlocks;
   private static final int[][] secondaryUnlocks;
   private static final int[][] orbitUnlocks;
   private static final int[][] droneUnlocks;
   private static final int[][][] upgradeChoicesAll;
   /**
    * Score table row whose name is being edited, -1 for none. `nameCursor` and `nameBuffer` hold
    * that edit.
    */
   static int selectedScoreRow;
   static int nameCursor;
   static char[] nameBuffer;
   static int animTicks;
   /**
    * Read from storage when the instance is built. `setSoundEnabled` writes it back only while the
    * loop runs.
    */
   private boolean soundOn = RecordStorage.getInstance().readString("Akatis_sound", "true").equals("true");
   /**
    * Overlap rectangle left by the last successful `rectsOverlap` call. Its centre places sparks.
    */
   static int overlapX0;
   static int overlapX1;
   static int overlapY0;
   static int overlapY1;
   /**
    * Ring of 16 key events. Head and tail count up freely, and slots are addressed by their low
    * four bits.
    */
   private final Cell[] inputQueue = new Cell[16];
   private int queueHead = 0;
   private int queueTail = 0;
   /**
    * Set by the first `showError`, so only that error is shown.
    */
   private boolean errorShown;

   static {
      scoreDigitWidths = new int[]{10, 8, 10, 10, 10, 10, 10, 10, 10, 10};
      glyphWidths = new int[]{0};
      bigDigitWidths = new int[]{9, 7, 8, 8, 9, 8, 9, 8, 9, 9};
      barOffsetY = 6;
      barOffsetX = 10;
      progressOffsetX = 6;
      scoreOffsetX = 8;
      scoreOffsetY = 6;
      livesOffsetX = 27;
      livesOffsetY = 6;
      // Height of each drone type above the ship's bottom edge in 1/256 pixels: 3, 4 and 4 pixels.
      droneLifts = new int[]{768, 1024, 1024};
      listOffsetY = 14;
      textGapY = 6;
      descOffsetY = 32;
      hintOffsetY = 9;
      // Side and vertical offsets of the boss emitters in 1/256 pixels: 9984 is 39 pixels and 6144
      // is 24 pixels.
      laneOffsetX = 9984;
      laneOffsetY = 6144;
      // Added to a type 24 shot's y when its smoke puff is placed.
      hitOffsetY = 8;
      // Top edge of the level selection pages in pixels.
      stripHeight = 24;
      scoreDigitWidths = new int[]{10, 8, 10, 10, 10, 10, 10, 10, 10, 10};
      glyphWidths = new int[]{7, 13, 11, 11, 12, 10, 10, 12, 12, 8, 9, 11, 10, 14, 12, 13, 11, 13, 11, 10, 12, 12, 13, 18,
            12, 12, 10, 4, 6, 4, 9, 4, 5, 7, 9, 6, 9, 10, 8, 11, 10, 11, 10, 10, 10, 11, 10, 13, 10, 8, 13, 13, 13, 12,
            12, 12, 13, 10, 13, 12, 11, 13, 10, 8, 13, 13, 10, 7, 8, 0};
      // Replaced for each difficulty by `resetLevel`.
      maxHitPoints = 100;
      droneOnLeft = false;
      useBuiltinText = true;
      keysHeld = new boolean[]{false, false, false, false};
      loadingText = false;
      levelCompleted = false;
      actorImages = new Image[32];
      actorBaseWidths = new int[32];
      actorHeights = new int[32];
      actorWidthFixed = new int[32];
      actorHeightFixed = new int[32];
      // Index into explosionFrames of each actor kind's explosion.
      explosionFrameIndex = new int[]{2, 2, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      actorCursor = 0;
      shotImages = new Image[38];
      shotHeights = new int[38];
      shotWidths = new int[38];
      shotHeightFixed = new int[38];
      shotWidthFixed = new int[38];
      // Capacity for all shots at once. `spawnShot` and the pickup code search it from the front
      // for a free slot.
      shots = new Mover[64];
      shotCount = 0;
      redrawFlag = 0;
      pauseRequest = 0;
      upgradeCosts = new int[]{1000, 1700, 4800, 1300, 2700, 6600, 4600, 7600, 11000, 7000, 9500, 0, 1000, 1300, 2200,
            4700, 5700, 9200, 4500, 6400, 9500};
      frameCounts = new int[]{1, 3, 2, 2, 3, 3, 3, 3, 3, 3, 3, 1, 1, 1, 1, 1, 1, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
            1, 3, 1, 1, 1, 1, 3, 3, 1, 1};
      fontChars = new char[]{' ', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q',
            'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '.', ',', '!', '?', ':', ';', '-', '/', '"', '\'', '0', '1',
            '2', '3', '4', '5', '6', '7', '8', '9', '\u00e1', '\u00e9', '\u00ed', '\u00f3', '\u00f6', '\u00f4',
            '\u00fa', '\u00fc', '_', '@', '\u00a7', '=', '~', '#', '$', '%', '^', '&', '+', '*', 'A', 'B', '\\'};
      fontOffsets = new int[fontChars.length];
      scoreDigitOffsets = new int[10];
      bigDigitOffsets = new int[10];
      pageBackgrounds = new int[]{0, 0, 0, 1, 1, 1, 2, 2, 2, 1};
      // These three tables are indexed by menuPage + menuCursor, five entries per page. menuTexts
      // holds the text shown (-1 hides the entry) and is rewritten at run time. menuTargets holds
      // the page opened on select (-1 for none). menuHelp holds the help text offset for the
      // -7 key.
      menuTexts = new int[]{0, 1, 2, 3, 4, 5, 6, 52, 7, 8, 9, 11, -1, 8, -1, 13, 14, 15, 16, 8, 17, 18, 19, 20, 8, 21, 22,
            23, 24, 8, 25, 8, -1, -1, -1, 13, 14, 15, 8, -1, -1};
      menuTargets = new int[]{5, 30, -1, -1, -1, 35, 10, 35, -1, 0, -1, 20, -1, 5, -1, -1, -1, -1, -1, 10, 25, 25, 25,
            25, 10, -1, -1, -1, -1, 20, 0, 0, -1, -1, -1, 10, 10, 10, 5, -1};
      menuHelp = new int[]{-1, -1, -1, -1, -1, 1, 2, 3, -1, -1, 5, 7, 8, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 4, -1, -1, -1, -1};
      levelTypes = null;
      // -1 marks these timers idle.
      flashTimer = -1;
      invulnerableTimer = -1;
      rng = new Random();
      hitFlash = -1;
      hitFlashKind = -1;
      currentLevel = 0;
      orbSlots = new int[2];
      textLineStart = new int[32];
      textIndex = 43;
      textLine = 0;
      textLineOld = 0;
      textLineMax = Integer.MAX_VALUE;
      bossShownHp = -1;
      boss = null;
      scrolling = true;
      sparkTimers = null;
      sparkX = null;
      sparkY = null;
      leftSide = false;
      bossPhase = 0;
      lives = 2;
      levelIntroText = new int[]{0, -1, -1, -1, -1, -1, -1, -1, -1, -1};
      levelGoals = new int[]{-1, -1, 1, -1, -1, 2, -1, -1, 3, 4};
      gameRunning = true;
      // Upper-cased first three characters of the platform property. State 31 compares it to
      // choose between the menu and the closing screen.
      platform = System.getProperty("microedition.platform").substring(0, 3).toUpperCase();
      // Created after orbSlots is allocated, because the constructor writes to it. The tables
      // below are not used during construction.
      instance = new GameCanvas();
      running = false;
      // Primary weapons in shop order; the entry at an index from `choiceLimits` is the furthest
      // choice allowed.
      primaryOrder = new int[]{0, 1, 3, 4, 2, 5, 6, 7, 9, 10, 8};
      secondaryOrder = new int[]{12, 13, 14, 15};
      orbitOrder = new int[]{0, 1};
      droneOrder = new int[]{0, 1, 2};
      choiceOrders = new int[][]{primaryOrder, secondaryOrder, orbitOrder, droneOrder};
      // At unlock level 2, for example, the primary limit is 3, so the shop cycles `primaryOrder`
      // indices 0..3: weapons 0, 1, 3 and 4. At level 0 the secondary limit is -1, so no secondary
      // is offered.
      choiceLimits = new int[][]{{0, 1, 3, 3, 4, 6, 8, 9, 10}, {-1, 0, 1, 1, 2, 2, 2, 3, 3},
            {-1, -1, -1, -1, -1, 0, 0, 0, 1}, {-1, -1, -1, 1, 1, 1, 1, 2}};
      levelBudgets = new int[]{0, 2000, 4500, 7500, 10500, 14500, 19000, 24000, 29000, 34000};
      // Weapon 1 is new at level 1, and weapons 3 and 4 at level 2.
      primaryUnlocks = new int[][]{new int[0], {1}, {3, 4}, new int[0], {2}, {5, 6}, {7, 9}, {10}, {8}};
      secondaryUnlocks = new int[][]{new int[0], {12}, {13}, new int[0], {14}, new int[0], new int[0], {15}};
      orbitUnlocks = new int[][]{new int[0], new int[0], new int[0], new int[0], new int[0], {0}, new int[0], new int[0],
            {1}};
      droneUnlocks = new int[][]{new int[0], new int[0], new int[0], {0, 1}, new int[0], new int[0], new int[0], {2},
            new int[0]};
      upgradeChoicesAll = new int[][][]{primaryUnlocks, secondaryUnlocks, orbitUnlocks, droneUnlocks};
      selectedScoreRow = -1;
      nameCursor = 0;
   }

   protected static GameCanvas getInstance() {
      return instance;
   }

   /**
    * Lays out for a fixed 240 by 320 screen, whatever the real canvas size. This gives a margin of
    * 7, a `textWidth` of 226, a `flashLines` of 7 and a `heightScale` of 640.
    */
   private GameCanvas() {
      setFullScreenMode(true);
      screenWidth = 240;
      screenHeight = 320;
      designWidth = screenWidth;
      designHeight = screenHeight;
      viewLeft = 0;
      viewRight = screenWidth;
      viewWidth = viewRight - viewLeft;
      // Half the view plus 64, which is 184 pixels here. `cameraBase` keeps it for the per-level
      // choice made while entering play.
      cameraX = (viewWidth >> 1) + 64;
      cameraBase = cameraX;
      orbSlots[1] = -1;
      orbSlots[0] = -1;
      margin = screenWidth >> 5;
      textWidth = screenWidth - 2 * margin;
      flashLines = screenWidth >> 5;
      heightScale = (screenHeight << 8) / 128;
   }

   /**
    * Loads the images and tables every screen needs and derives the view geometry from the bar
    * images. `step` names the current step, so the one error alert shows where loading failed.
    */
   private void loadResources() {
      String step = "debug 1";
      try {
         texts = LineReader.readLines(getClass().getResourceAsStream("/intla"), true);
         step = "debug 3";
         navArrowImage = Image.createImage("/nyil.png");
         step = "debug 3.1";
         playerImage = Image.createImage("/pl.png");
         step = "debug 3.2";
         // The player sheet holds three frames side by side, chosen through tilt.
         playerWidth = playerImage.getWidth() / 3;
         step = "debug 3.3";
         playerHeight = playerImage.getHeight();
         step = "debug 3.4";
         playerWidthFixed = playerWidth << 8;
         step = "debug 3.5";
         playerHeightFixed = playerHeight << 8;
         step = "debug 4";
         // Shot types 11, 30, 32 and 33 get no image, and types 15 and 16 share sheet 17. The file
         // name is the id as two digits, so id 7 reads `/en/b07.png`. The frame width is the sheet
         // width over that sheet's frame count.
         for (int i = 0; i < shotImages.length; i++) {
            int imageId = i;
            if (i != 30 && i != 32 && i != 33 && i != 11) {
               if (i == 15 || i == 16) {
                  imageId = 17;
               }
               step = "debug 4.1";
               shotImages[i] = Image.createImage("/en/b" + imageId / 10 + imageId % 10 + ".png");
               step = "debug 4.2";
               shotWidths[i] = shotImages[i].getWidth() / frameCounts[imageId];
               step = "debug 4.3";
               shotHeights[i] = shotImages[i].getHeight();
               shotWidthFixed[i] = shotWidths[i] << 8;
               shotHeightFixed[i] = shotHeights[i] << 8;
            }
         }
         step = "debug 5";
         readyImage = Image.createImage("/ready.png");
         // The ready banner sheet holds three frames side by side.
         readyFrameWidth = readyImage.getWidth() / 3;
         readyFrameHeight = readyImage.getHeight();
         fontImage = Image.createImage("/font.png");
         digitImage = Image.createImage("/num.png");
         step = "debug 6";
         // Glyphs sit side by side in the font strip, so each glyph's x offset is the sum of the
         // widths before it. With widths 7 and 13, glyph 2 starts at 20.
         int offset = 0;
         int glyph = 0;
         while (glyph < fontChars.length) {
            try {
               fontOffsets[glyph] = offset;
               offset += glyphWidths[glyph];
               glyph++;
            } catch (ArrayIndexOutOfBoundsException e) {
               return;
            }
         }
         step = "debug 7";
         // Same running sum for the HUD digits: digit 1 starts at 10 and digit 2 at 18.
         int digitOffset = 0;
         for (int digit = 0; digit < 10; digit++) {
            scoreDigitOffsets[digit] = digitOffset;
            digitOffset += scoreDigitWidths[digit];
         }
         step = "debug 8";
         fontHeight = fontImage.getHeight();
         digitHeight = digitImage.getHeight();
         step = "debug 8.1";
         bottomLeftImage = Image.createImage("/bottom_1.png");
         // Top of the bottom bar in pixels, used as the lower edge of the level selection pages.
         bottomY = screenHeight - bottomLeftImage.getHeight();
         bottomCenterImage = Image.createImage("/bottom_2.png");
         bottomRightImage = Image.createImage("/bottom_3.png");
         step = "debug 8.2";
         topImage = Image.createImage("/top.png");
         menuIconImage = Image.createImage("/menuk.png");
         topLiveImage = Image.createImage("/top_live.png");
         topScoreImage = Image.createImage("/top_score.png");
         step = "debug 8.3";
         topHeight = topImage.getHeight();
         scoreWidth = topScoreImage.getWidth();
         scoreHeight = topScoreImage.getHeight();
         liveWidth = topLiveImage.getWidth();
         menuHeight = menuIconImage.getHeight();
         menuWidth = menuIconImage.getWidth();
         step = "debug 8.4";
         bottomHeight = bottomCenterImage.getHeight();
         bottomLeftWidth = bottomLeftImage.getWidth();
         bottomRightWidth = bottomRightImage.getWidth();
         // Lowest row the hit flash bars reach: above the bottom bar by the taller of the score
         // and lives pieces.
         lineBottom = screenHeight - bottomHeight - Math.max(scoreHeight, topLiveImage.getHeight());
         step = "debug 8.5";
         HighScores.getInstance().load();
         // The playfield lies between the top bar and the bottom bar.
         viewTop = topHeight;
         hudBottom = Math.max(topHeight, scoreHeight);
         viewBottom = screenHeight - bottomHeight;
         viewHeight = viewBottom - viewTop;
         // Tile rows covering the view plus 128 pixels, rounded up to whole 32-pixel rows. A
         // 250-pixel view gives 378 >> 5 = 11, and the remainder 26 adds one, for 12.
         tileCount = viewHeight + 128 >> 5;
         if ((viewHeight & 0x1f) > 0) {
            tileCount++;
         }
      } catch (Exception e) {
         showError("loadStatic: " + step, e);
      }
   }

   /**
    * Builds the layer object for a type byte from the level file. Any type other than 0, 1 or 2
    * leaves the slot null.
    */
   private static void createLayer(int index, int type, byte[] data, int speed) {
      switch (type) {
         case 0:
            layers[index] = new SimpleTileStrip(data, speed);
            return;
         case 1:
            layers[index] = new TileStrip(data, speed);
            return;
         case 2:
            layers[index] = new SplitTileStrip(data, speed);
            break;
         default:
            break;
      }
   }

   /**
    * Reads the actor types, the level's image list, the shared paths (on the first call only) and
    * the level file with its layers, actors and events. It then derives the scroll scale and loads
    * images for the actor kinds used. Any exception is printed and ends loading at that point.
    */
   private void loadLevel(int level) {
      try {
         if (levelTypes == null) {
            levelTypes = new LevelType[64];
         }
         InputStream typeStream = getClass().getResourceAsStream("/entypes");
         String line = GameUtil.readLine(typeStream);
         int typeIndex = 0;
         // Reads until an empty line or the end of the file. A line starting with # uses no type
         // id, because the decrement cancels the increment below.
         while (line != null && line.length() > 0) {
            if (line.startsWith("#")) {
               typeIndex--;
            } else {
               String[] columns = new String[6];
               int pos = 0;
               int column = 0;
               StringBuffer buffer = new StringBuffer();
               // Splits on commas into exactly six columns. Past the end of the line a comma is
               // assumed, so a short line yields empty columns that `parseInt` rejects, and
               // loading ends in the catch.
               while (column < 6) {
                  char ch = pos < line.length() ? line.charAt(pos) : ',';
                  if (ch == ',') {
                     columns[column++] = buffer.toString();
                     buffer.setLength(0);
                  } else {
                     buffer.append(ch);
                  }
                  pos++;
               }
               int[] values = new int[columns.length];
               for (int v = 0; v < columns.length; v++) {
                  values[v] = Integer.parseInt(columns[v].trim());
               }
               levelTypes[typeIndex] = new LevelType(values[0], values[1], values[2], values[3], values[4], values[5]);
            }
            line = GameUtil.readLine(typeStream);
            typeIndex++;
         }
         typeStream.close();
         Vector images = new Vector(20, 10);
         InputStream imageList = getClass().getResourceAsStream("/l" + level + "trl");
         String imageName;
         // One image name per line, until a line of one character or less.
         while ((imageName = GameUtil.readLine(imageList)).length() > 1) {
            images.addElement(Image.createImage(imageName));
         }
         imageList.close();
         levelImages = new Image[images.size()];
         images.copyInto(levelImages);
         levelImageWidths = new int[levelImages.length];
         levelImageHeights = new int[levelImages.length];
         for (int i = 0; i < levelImages.length; i++) {
            levelImageWidths[i] = levelImages[i].getWidth();
            levelImageHeights[i] = levelImages[i].getHeight();
         }
         // Path format: a count byte; for each path a point count; for each point x and y bytes,
         // then a 16-bit little-endian weight and scale. The deltas are computed once the points
         // are read.
         if (paths == null) {
            InputStream pathStream = getClass().getResourceAsStream("/p");
            int pathCount = pathStream.read();
            paths = new Path[pathCount];
            for (int p = 0; p < pathCount; p++) {
               int pointCount = pathStream.read();
               Path path = new Path(pointCount);
               paths[p] = path;
               for (int q = 0; q < pointCount; q++) {
                  path.xs[q] = pathStream.read();
                  path.ys[q] = pathStream.read();
                  path.weights[q] = pathStream.read();
                  path.weights[q] += pathStream.read() << 8;
                  path.scales[q] = pathStream.read();
                  path.scales[q] += pathStream.read() << 8;
               }
               path.computeDeltas();
            }
            pathStream.close();
         }
         // Floor for the fastest layer speed, so `worldScale` is never divided by less than 5.
         maxLayerSpeed = 5;
         InputStream levelStream = getClass().getResourceAsStream("/l" + level);
         // Layout: a layer count byte; per layer a 16-bit little-endian data length and scroll speed, a
         // type byte and the data. Then an actor count byte; per actor a type byte, a 16-bit
         // little-endian position and arguments that depend on the type.
         int layerCount = levelStream.read();
         layers = new Layer[layerCount];
         int lowByte;
         // Stops early if the stream ends before `layerCount` layers are read.
         for (int li = 0; li < layerCount && (lowByte = levelStream.read()) != -1; li++) {
            int dataLength = lowByte + (levelStream.read() << 8);
            int speedLow = levelStream.read();
            int layerSpeed = speedLow + (levelStream.read() << 8);
            if (layerSpeed > maxLayerSpeed) {
               maxLayerSpeed = layerSpeed;
            }
            // The last layer's speed drives actor positions, scroll events and the camera offset.
            lastLayerSpeed = layerSpeed;
            int layerType = levelStream.read();
            byte[] data = new byte[dataLength];
            levelStream.read(data);
            createLayer(li, layerType, data, layerSpeed);
         }
         // 2^20 / maxLayerSpeed. When the last layer is as fast as the fastest, scaleFactor is
         // 16 * 256 = 4096, levelWidth is viewWidth + 32 and layerScale is 2^20 >> 16 = 16.
         worldScale = 1048576 / maxLayerSpeed;
         scaleFactor = 16 * ((lastLayerSpeed << 8) / maxLayerSpeed);
         levelWidth = viewWidth + (scaleFactor >> 7);
         cullRight = levelWidth << 8;
         halfLevelWidth = levelWidth >> 1;
         layerScale = worldScale * lastLayerSpeed + 32768 >> 16;
         for (int i = 0; i < layers.length; i++) {
            if (layers[i] instanceof SplitTileStrip) {
               ((SplitTileStrip) layers[i]).updateLayout();
            }
         }
         layers[layers.length - 1].freeze();
         int actorCount = levelStream.read();
         // Kind 19 actors get states 0, 1, 2, 0 and so on in file order. `drawGame` hides the
         // stripe whose state equals the current stripe phase, so the three take turns.
         int stripeVariant = 0;
         actors = new Actor[actorCount];
         for (int ai = 0; ai < actorCount; ai++) {
            int typeId = levelStream.read();
            int positionLow = levelStream.read();
            int position = positionLow + (levelStream.read() << 8);
            // Type ids below 64 are actors from the types table and carry three argument bytes; 64
            // and above are script events.
            if (typeId < 64) {
               LevelType type = levelTypes[typeId];
               int kind = type.kind;
               int argA = levelStream.read();
               int argB = levelStream.read();
               int argC = levelStream.read();
               actors[ai] = new Actor(kind, position, argA, argB, argC, type);
               if (kind == 19) {
                  actors[ai].state = stripeVariant;
                  if (++stripeVariant >= 3) {
                     stripeVariant -= 3;
                  }
               }
               // Each kind's image loads once, and kinds 20 and 16 borrow sheets 23 and 17. Kinds
               // 9 and 10 are five-frame sheets, other kinds below 20 have two frames, and kinds
               // 20 and above one frame. Kind 19 is a stripe 32 pixels wider than the screen and
               // 24 high, and it also loads image 18 for its rails.
               if (actorImages[kind] == null) {
                  int imageId = kind;
                  if (kind == 20) {
                     imageId = 23;
                  }
                  if (kind == 16) {
                     imageId = 17;
                  }
                  String fileName = "/en/e" + imageId / 10 + imageId % 10 + ".png";
                  actorImages[kind] = Image.createImage(fileName);
                  actorHeights[kind] = actorImages[kind].getHeight();
                  actorBaseWidths[kind] = actorImages[kind].getWidth();
                  if (kind != 9 && kind != 10) {
                     if (kind == 19) {
                        actorBaseWidths[kind] = screenWidth + 32;
                        actorHeights[kind] = 24;
                        actorImages[18] = Image.createImage("/en/e18.png");
                     } else if (kind < 20) {
                        actorBaseWidths[kind] = actorBaseWidths[kind] >> 1;
                     }
                  } else {
                     actorBaseWidths[kind] = actorBaseWidths[kind] / 5;
                  }
                  actorHeightFixed[kind] = actorHeights[kind] << 8;
                  actorWidthFixed[kind] = actorBaseWidths[kind] << 8;
               }
            } else {
               // Event 64 carries two data bytes, event 66 two bytes per layer, and the other
               // events none.
               switch (typeId) {
                  case 64: {
                     byte[] data = new byte[2];
                     data[0] = (byte) levelStream.read();
                     data[1] = (byte) levelStream.read();
                     actors[ai] = new Actor(typeId, position, data);
                     break;
                  }
                  case 66: {
                     byte[] data = new byte[layerCount * 2];
                     for (int b = 0; b < data.length; b++) {
                        data[b] = (byte) levelStream.read();
                     }
                     actors[ai] = new Actor(typeId, position, data);
                     break;
                  }
                  default:
                     actors[ai] = new Actor(typeId, position, null);
                     break;
               }
            }
         }
         levelStream.close();
         if (explosionFrames == null) {
            explosionFrames = new Image[3];
            for (int i = 0; i < 3; i++) {
               // All three entries hold the same sheet of square frames, explosionSize wide and
               // high.
               explosionFrames[i] = Image.createImage("/ex0.png");
            }
            explosionSize = explosionFrames[0].getHeight();
            explosionSizeFixed = explosionSize << 8;
         }
         // Particle and flame images load once. Flame sheets hold two frames, and `flameOffsetX`
         // centres one frame under the ship.
         if (partImages == null) {
            partImages = new Image[6];
            for (int i = 0; i < 6; i++) {
               partImages[i] = Image.createImage("/part" + i + ".png");
            }
            flameImage = Image.createImage("/ps.png");
            flameImage2 = Image.createImage("/ps2.png");
            flameImage3 = Image.createImage("/ps3.png");
            flameWidth = flameImage.getWidth() >> 1;
            flameHeight = flameImage.getHeight();
            flameOffsetX = (playerWidth >> 1) - (flameWidth >> 1);
            flameOffsetY = playerHeight - 1 - playerHeight / 24;
         }
         if (hpImage == null) {
            hpImage = Image.createImage("/bottom_3_hp.png");
         }
         // The particle arrays are replaced on every level load, which also clears any particles
         // still alive.
         particleX = new int[64];
         particleY = new int[64];
         particleLife = new int[64];
         particleRate = new int[64];
         particleDX = new int[64];
         particleDY = new int[64];
         particleAngle = new int[64];
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Loads the menu graphics that are still null. With `entry` set it also loads the menu panel
    * and the win panel set, which `unloadMenuImages` drops before play. Chapter art loads once and
    * stays. An exception is printed and ends loading.
    */
   private void loadMenuImages(boolean entry) {
      try {
         if (entry && menuImage == null) {
            menuImage = Image.createImage("/m.png");
            menuActiveImage = Image.createImage("/mact.png");
            menuActiveAltImage = Image.createImage("/mactz.png");
            menuPanelWidth = menuImage.getWidth();
            menuActiveHeight = menuActiveImage.getHeight();
         }
         if (doorImage == null) {
            doorImage = Image.createImage("/door.png");
            doorWidth = doorImage.getWidth();
         }
         if (door2Image == null) {
            door2Image = Image.createImage("/door2.png");
            doorWidth = doorImage.getWidth();
         }
         if (nextImage == null) {
            nextImage = Image.createImage("/bottom_3_next.png");
            backImage = Image.createImage("/bottom_1_back.png");
            askImage = Image.createImage("/bottom_3_ask.png");
            backWidth = backImage.getWidth();
            nextWidth = nextImage.getWidth();
            nextHeight = nextImage.getHeight();
            selectedButtonImage = nextImage;
         }
         if (entry && winImage == null) {
            winBackImage = Image.createImage("/winf.png");
            winNewImage = winBackImage;
            winNewImage = Image.createImage("/winfnew.png");
            bigFont = Image.createImage("/wfont.png");
            int x = 0;
            // Running sum of the big digit widths gives each digit's x in the big font strip.
            for (int digit = 0; digit < 10; digit++) {
               bigDigitOffsets[digit] = x;
               x += bigDigitWidths[digit];
            }
            bigFontHeight = bigFont.getHeight();
            winHeight = winBackImage.getHeight();
         }
         if (chapterBackgrounds == null) {
            chapterBackgrounds = new Image[3];
            chapterBackgrounds[0] = Image.createImage("/c1.png");
            chapterBackgrounds[1] = Image.createImage("/c2.png");
            chapterBackgrounds[2] = Image.createImage("/c3.png");
            chapterImages = new Image[2];
            chapterImages[0] = Image.createImage("/chapter1.png");
            chapterImages[1] = Image.createImage("/chapter2.png");
            chapterFonts = new Image[2];
            chapterFonts[0] = Image.createImage("/c1font.png");
            chapterFonts[1] = Image.createImage("/c1font.png");
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Drops references to menu art so its memory can be reclaimed during play. `freeNav` also drops
    * the doors and buttons, which `loadMenuImages` loads again when needed.
    */
   private void unloadMenuImages(boolean freeNav) {
      menuActiveAltImage = null;
      menuActiveImage = null;
      menuImage = null;
      if (freeNav) {
         selectedButtonImage = null;
         askImage = null;
         backImage = null;
         nextImage = null;
         door2Image = null;
         doorImage = null;
      }
      bigFont = null;
      winNewImage = null;
      winBackImage = null;
   }

   /**
    * Resets the clock and applies the stored sound setting, and creates the loop thread without
    * starting it. `resume`, which `showNotify` calls, starts the loop.
    */
   public final void startGame() {
      lastTick = System.currentTimeMillis();
      nowTime = 0;
      stateTimer = 0;
      setSoundEnabled(soundOn);
      thread = new Thread(this);
   }

   public final void resume() {
      if (!running) {
         // stop() closed the music; the stored choice starts it again.
         setSoundEnabled(soundOn);
         running = true;
         // A thread can be started only once, so a finished one is replaced; one still alive
         // carries on looping.
         if (!thread.isAlive()) {
            thread = new Thread(this);
            thread.start();
         }
      }
   }

   /**
    * Highest unlocked level for the current difficulty, capped. On difficulty 0 a stored 7 reads
    * as 4.
    */
   private int getUnlockedLevel() {
      return clampLevel(unlockData[difficulty]);
   }

   /**
    * Stores into the current difficulty's byte; only `saveUnlocks` makes it persistent.
    */
   private void setUnlockedLevel(int level) {
      unlockData[difficulty] = (byte) clampLevel(level);
   }

   private int clampLevel(int level) {
      int cap = getLevelCap();
      if (level > cap) {
         level = cap;
      }
      return level;
   }

   /**
    * Last level index: 4 on difficulty 0 and 9 otherwise.
    */
   private int getLevelCap() {
      int cap = 9;
      if (difficulty == 0) {
         cap = 4;
      }
      return cap;
   }

   /**
    * Writes the story save as one record after deleting the old store, so `loadGame` finds it as
    * record 1. Unlocks are saved first, and arcade play saves nothing.
    */
   private void saveGame() {
      if (arcadeMode) {
         return;
      }
      try {
         deleteSave();
         saveUnlocks("Akatis_story_levels");
         RecordStore store = RecordStore.openRecordStore("Akatis_game_1", true);
         // Eight bytes hold difficulty, score, the four equipment ids and lives. After a
         // checkpoint seven more hold the 32-bit `levelTicks`, the hit points and the combo score.
         byte[] data = new byte[levelTicks > 0 ? 15 : 8];
         data[0] = (byte) difficulty;
         // Only the low 16 bits of the score are stored, big-endian: 70000 would read back as
         // 4464.
         data[1] = (byte) (score >> 8 & 0xff);
         data[2] = (byte) (score & 0xff);
         // An empty slot's -1 is stored as 0xff and reads back as -1, because Java bytes are
         // signed.
         data[3] = (byte) equippedA;
         data[4] = (byte) equippedB;
         data[5] = (byte) equippedC;
         data[6] = (byte) equippedD;
         data[7] = (byte) lives;
         if (levelTicks > 0) {
            data[8] = (byte) (levelTicks >> 24 & 0xff);
            data[9] = (byte) (levelTicks >> 16 & 0xff);
            data[10] = (byte) (levelTicks >> 8 & 0xff);
            data[11] = (byte) (levelTicks & 0xff);
            data[12] = (byte) hitPoints;
            data[13] = (byte) (comboScore >> 8 & 0xff);
            data[14] = (byte) (comboScore & 0xff);
         }
         store.addRecord(data, 0, data.length);
         store.closeRecordStore();
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }
   }

   /**
    * Removes the story save. A missing store throws, which is ignored; if the store still opens
    * afterwards, the error alert is shown.
    */
   private void deleteSave() {
      if (arcadeMode) {
         return;
      }
      try {
         RecordStore.deleteRecordStore("Akatis_game_1");
      } catch (RecordStoreException e) {
      }
      if (saveExists()) {
         showError("Unable to delete game!", null);
      }
   }

   /**
    * Tests for the store by opening it without create.
    */
   private static boolean saveExists() {
      try {
         RecordStore.openRecordStore("Akatis_game_1", false).closeRecordStore();
         return true;
      } catch (RecordStoreException e) {
         return false;
      }
   }

   /**
    * Loads the story unlocks, then the save record if there is one. `resetProgress` sets the
    * defaults first, so the record overrides them, and the checkpoint part is read only from a
    * record longer than 8 bytes. The level itself is not stored, so `currentLevel` stays 0 until
    * level selection.
    */
   private void loadGame() {
      loadUnlocks("Akatis_story_levels");
      byte[] data = null;
      try {
         RecordStore store = RecordStore.openRecordStore("Akatis_game_1", false);
         data = store.getRecord(1);
         store.closeRecordStore();
      } catch (RecordStoreException e) {
      }
      if (data != null) {
         resetProgress();
         difficulty = data[0];
         score = ((data[1] & 0xff) << 8) + (data[2] & 0xff);
         equippedA = data[3];
         equippedB = data[4];
         equippedC = data[5];
         equippedD = data[6];
         lives = data[7];
         if (data.length > 8) {
            levelTicks = ((data[8] & 0xff) << 24) + ((data[9] & 0xff) << 16) + ((data[10] & 0xff) << 8)
                  + (data[11] & 0xff);
            hitPoints = data[12] & 0xff;
            comboScore = ((data[13] & 0xff) << 8) + (data[14] & 0xff);
         }
      }
   }

   /**
    * Starts a fresh run: level 0, primary weapon 0 and nothing else, 15 lives and zero score.
    * `previousLevel` keeps the level just left.
    */
   private void resetProgress() {
      resetLevel();
      previousLevel = currentLevel;
      currentLevel = 0;
      equippedA = 0;
      equippedB = -1;
      equippedC = -1;
      equippedD = -1;
      lives = 15;
      score = 0;
   }

   /**
    * Clears per-level state: all shots, checkpoint ticks, combo, any pause request and pending
    * input. Health refills to the difficulty's maximum of 200, 100 or 50. `lastScore` and
    * `lastLives` set to -1 make the HUD redraw its numbers.
    */
   private void resetLevel() {
      pauseRequest = 0;
      for (int i = 0; i < shots.length; i++) {
         shots[i] = null;
      }
      shotCount = 0;
      levelTicks = 0;
      switch (difficulty) {
         case 0:
            maxHitPoints = 200;
            break;
         case 1:
            maxHitPoints = 100;
            break;
         case 2:
            maxHitPoints = 50;
            break;
         default:
            break;
      }
      hitPoints = maxHitPoints;
      comboScore = 0;
      gameRunning = true;
      lastScore = -1;
      lastLives = -1;
      queueTail = queueHead;
   }

   /**
    * Prepares `currentLevel` for play and is called right before play entry. It picks the music
    * for the level group, resets level state while keeping a loaded checkpoint, loads the level,
    * skips actors already passed, and places the ship at the bottom centre with the ready banner
    * and short protection.
    */
   private void startLevel() {
      if (currentLevel == 0 || currentLevel == 1 || currentLevel == 2 || currentLevel == 9) {
         switchMusic("/ingame.mid");
      }
      if (currentLevel == 3 || currentLevel == 4 || currentLevel == 5) {
         switchMusic("/ingame2.mid");
      }
      if (currentLevel == 6 || currentLevel == 7 || currentLevel == 8) {
         switchMusic("/ingame3.mid");
      }
      // Only a checkpoint save read by loadGame leaves levelTicks above zero here; its position,
      // health and combo outlast the reset.
      int savedTicks = levelTicks;
      int savedHitPoints = hitPoints;
      int savedCombo = comboScore;
      resetLevel();
      if (savedTicks > 0) {
         levelTicks = savedTicks;
         hitPoints = savedHitPoints;
         comboScore = savedCombo;
      }
      comboWindow = 200;
      loadLevel(currentLevel);
      // skip actors that lie before the saved scroll position
      int scrolled = levelTicks * lastLayerSpeed >> 16;
      actorCursor = 0;
      while (actorCursor < actors.length && scrolled > actors[actorCursor].bgPosition) {
         actorCursor++;
      }
      elapsedTicks = 0;
      // Ship limits in 1/256 pixels: the level width minus the ship width across, and the view
      // height minus the ship height down. The shift applies after the subtraction.
      maxPlayerX = levelWidth - playerWidth << 8;
      maxPlayerY = viewHeight - playerHeight << 8;
      playerX = maxPlayerX >> 1;
      playerY = maxPlayerY;
      // The drone starts just right of the ship, raised by its type's lift.
      if (equippedD >= 0) {
         dronePosX = playerX + playerWidthFixed;
         dronePosY = playerY + playerHeightFixed - shotHeightFixed[15 + equippedD] - droneLifts[equippedD];
      }
      shownHitPoints = -1;
      boss = null;
      sparkY = null;
      sparkX = null;
      sparkTimers = null;
      bossShownHp = -1;
      scrolling = true;
      fireTimerB = 0;
      fireTimerA = 0;
      cameraCenter = 0;
      tilt = 32;
      deathTimer = -1;
      stunTimer = -1;
      for (int i = 0; i < shots.length; i++) {
         shots[i] = null;
      }
      // Makes orbs for the bought orbit count. The shot array was just cleared, so new ones are
      // created.
      syncOrbs(equippedC);
      lastTick = System.currentTimeMillis();
      nowTime = 0;
      // The ready banner runs for 1700 ticks, and the ship is protected for 400.
      flashTimer = 1700;
      invulnerableTimer = 400;
      // Zero steps moves nothing but recomputes the camera from the centred ship.
      moveShip(1, 1, 0);
   }

   /**
    * Keeps desired + 1 orbiting shots (type 14) alive, recording their slots in orbSlots; -1
    * removes both. A second orb starts 180 degrees from the first. Orbs are placed off screen here
    * and positioned every frame by the orbit code.
    */
   private static void syncOrbs(int desired) {
      // A slot is refilled when unused or when its shot was cleared, for example by `startLevel`.
      for (int i = 0; i <= desired; i++) {
         if (orbSlots[i] < 0 || shots[orbSlots[i]] == null) {
            int slot = 0;
            while (shots[slot] != null) {
               slot++;
            }
            orbSlots[i] = slot;
            int angle = i * 180;
            // The second orb takes the first orb's current angle plus 180, folded below 360: a
            // first orb at 270 gives 90.
            if (i != 0 && (angle = shots[orbSlots[i - 1]].angle + 180) >= 360) {
               angle -= 360;
            }
            shots[slot] = new Mover(false, -10000, -10000, angle, 0, 14, 30);
            slot++;
            // `shotCount` is raised so the shot loops reach the new slot.
            if (shotCount < slot) {
               shotCount = slot;
            }
         }
      }
      // Orbs beyond `desired` are removed, so -1 clears both.
      for (int i = desired + 1; i < 2; i++) {
         if (orbSlots[i] >= 0) {
            shots[orbSlots[i]] = null;
            orbSlots[i] = -1;
         }
      }
   }

   /**
    * Selects a text and rewinds paging to its first page.
    */
   private static void setTextIndex(int index) {
      textIndex = index;
      textLine = 0;
      textLineOld = 0;
      textLineMax = Integer.MAX_VALUE;
   }

   /**
    * Changes state, with side effects for two targets. Entering 2 refreshes the main menu: entry 6
    * shows only when a story save exists, and entry 12 only after story play this session.
    * Entering 4 in story mode records the loadout, and the score unless returning from pause, for
    * the pause card and the resume prompt to restore.
    */
   private void setState(int next) {
      if (next == 2) {
         menuTexts[6] = saveExists() ? 6 : -1;
         if (!arcadeMode && storyPlayed) {
            menuTexts[12] = 56;
         } else {
            menuTexts[12] = -1;
         }
      } else if (next == 4) {
         storyPlayed = !arcadeMode;
         if (storyPlayed) {
            if (previousState != 32) {
               savedScore = score;
            }
            savedSlotA = equippedA;
            savedSlotB = equippedB;
            savedSlotC = equippedC;
            savedSlotD = equippedD;
         }
      }
      previousState = state;
      state = next;
   }

   /**
    * Frame loop. About every 10 ms it derives `frameDelta`, replays queued input during play and
    * its two entry states, and repaints synchronously. When the loop ends in the quit state it
    * destroys the application.
    */
   public final void run() {
      while (running) {
         long frameStart = System.currentTimeMillis();
         // pauseRequest asks for a pause, which takes effect on the next frame.
         if (state == 4 && pauseRequest == 1) {
            setState(32);
            pauseRequest = 0;
         }
         if (state != 32) {
            previousTime = nowTime;
            nowTime = (int) (System.currentTimeMillis() - lastTick);
            // Milliseconds to ticks, rounded: a 17 ms gap gives (17 + 2) >> 2 = 4.
            frameDelta = nowTime - previousTime + 2 >> 2;
            // A gap of 0 or 1 ms is treated as 16 ms, which gives 4 ticks.
            if (frameDelta == 0) {
               previousTime = nowTime - 16;
               frameDelta = nowTime - previousTime + 2 >> 2;
            }
            // At most 32 ticks a frame, so a long stall moves nothing more than 128 ms worth.
            if (frameDelta > 32) {
               frameDelta = 32;
            } else if (frameDelta < 1) {
               frameDelta = 1;
            }
            // Level scroll time stops once the kind 22 boss has arrived; drawGame clears scrolling
            // at that point.
            if (scrolling) {
               elapsedTicks += frameDelta;
            }
         } else {
            // `nowTime` does not advance on the pause card; the first frame after it is clamped to
            // 32 ticks above.
            frameDelta = 1;
         }
         if (state == 4 || state == 12 || state == 3) {
            // replay queued key presses in time order; held keys are re-queued
            int processedTime = previousTime;
            int pending = pendingEvents();
            for (int n = 0; n < pending; n++) {
               Cell event = pollEvent();
               if (event == null) {
                  pending = pendingEvents();
               } else {
                  // A negative duration marks a key still held. keyReleased stores the remaining
                  // press length there.
                  int duration = event.duration;
                  if (processedTime < nowTime) {
                     // Stretches of time with no key event ease tilt back toward 32, in
                     // proportion to the gap.
                     int gap = event.time - processedTime >> 2;
                     if (gap > 0) {
                        approachCenter(gap);
                     }
                     processedTime = duration < 0 ? nowTime : event.time + event.duration;
                  }
                  if (duration < 0) {
                     duration = nowTime - event.time;
                     event.time = nowTime;
                     queueEvent(event);
                  }
                  // Held milliseconds become steps of 4 ms, and `moveShip` moves 142/256 pixel per
                  // step. A key held for 40 ms gives 10 steps, about 5.5 pixels.
                  int steps = duration >> 2;
                  // No steering while stunned (stunTimer) or while exploding (deathTimer).
                  if (stunTimer < 0 && deathTimer < 0) {
                     switch (event.action) {
                        case 1:
                           moveShip(0, -1, steps);
                           break;
                        case 2:
                           moveShip(-1, 0, steps);
                           break;
                        case 5:
                           moveShip(1, 0, steps);
                           break;
                        case 6:
                           moveShip(0, 1, steps);
                           break;
                        case 8:
                           // active is set after the first pass, so a held fire key toggles
                           // droneOnLeft only once per press.
                           if (!event.active) {
                              droneOnLeft = !droneOnLeft;
                           }
                           break;
                        default:
                           break;
                     }
                  }
                  event.active = true;
               }
            }
            if (processedTime < nowTime) {
               approachCenter(nowTime - processedTime >> 2);
            }
            // Stun wears off with frame time even while input is ignored.
            if (stunTimer >= 0) {
               stunTimer -= frameDelta;
            }
         }
         repaint();
         serviceRepaints();
         // Sleeps to fill a 10 ms frame, but for at least 1 ms.
         long sleep = 10L - (System.currentTimeMillis() - frameStart);
         if (sleep < 1L) {
            sleep = 1L;
         }
         try {
            Thread.sleep(sleep);
         } catch (InterruptedException e) {
            showError("Interrupted", e);
         }
      }
      if (state == 28) {
         Main.getInstance().destroy();
      }
   }

   /**
    * Ends the loop and silences the music. `redrawFlag` makes the next frame repaint the HUD
    * pieces that are otherwise drawn only on change.
    */
   private void stop() {
      running = false;
      redrawFlag = 1;
      setSoundEnabled(false);
   }

   /**
    * Moves the ship by steps of 142/256 pixel in the given direction and clamps it to the play
    * area. Hitting an edge cancels queued events for that direction, so a held key stops pushing.
    * Horizontal moves also update the camera offsets and the tilt.
    */
   private void moveShip(int dirX, int dirY, int steps) {
      if (dirX != 0) {
         playerX += dirX * 142 * steps;
         if (playerX < 0) {
            cancelEvents(2);
            playerX = 0;
         } else if (playerX > maxPlayerX) {
            cancelEvents(5);
            playerX = maxPlayerX;
         }
         // Maps playerX from 0..maxPlayerX onto 0..worldScale in 16.16 with rounding; the
         // background offsets then follow the ship sideways. maxPlayerX must not be zero.
         cameraCenter = playerX * ((worldScale << 16) / maxPlayerX) + 32768 >> 16;
         // Sideways shift of the play area in 1/256 pixels; `cameraOffsetHalf` is the same value
         // rounded to whole pixels.
         cameraOffset = cameraCenter * lastLayerSpeed + 127 >> 7;
         cameraOffsetHalf = cameraCenter * lastLayerSpeed + 32767 >> 15;
         // Recentred to the range -`worldScale`..`worldScale`, which is 0 with the ship in the
         // middle.
         cameraCenter = (cameraCenter << 1) - worldScale;
         // tilt runs 0..64 and picks the ship frame through (tilt + 16) >> 5. Below 16
         // gives frame 0, 16..47 frame 1, and 48 and above frame 2; 32 is level flight.
         tilt += dirX * steps;
         if (tilt > 64) {
            tilt = 64;
         }
         if (tilt < 0) {
            tilt = 0;
         }
      }
      if (dirY != 0) {
         playerY += dirY * 142 * steps;
         if (playerY < 0) {
            cancelEvents(1);
            playerY = 0;
            return;
         }
         if (playerY > maxPlayerY) {
            cancelEvents(6);
            playerY = maxPlayerY;
         }
      }
   }

   /**
    * Eases tilt toward 32 by step without overshooting, so the ship returns to the level
    * frame when no horizontal key is pressed.
    */
   private static void approachCenter(int step) {
      if (tilt > 32) {
         tilt -= step;
         if (tilt < 32) {
            tilt = 32;
         }
      } else {
         tilt += step;
         if (tilt > 32) {
            tilt = 32;
         }
      }
   }

   /**
    * Puts a new shot in the first free slot at or after `freeShotSlot` and leaves the cursor on
    * it, so callers can adjust the shot just made. `spawnWave` resets the cursor before a volley
    * and raises `shotCount` after it.
    */
   private static void spawnShot(boolean hostile, int x, int y, int angle, int speed, int type, int damage) {
      while (shots[freeShotSlot] != null) {
         freeShotSlot++;
      }
      shots[freeShotSlot] = new Mover(hostile, x, y, angle, speed, type, damage);
   }

   /**
    * Fires a hostile type 35 shot from x, y toward the ship's centre. Angle -1 with an explicit
    * step vector and its length stands in for the usual angle, and halving both parts keeps the
    * direction. A difference of 70000 by 10000 halves twice to 17500 by 2500.
    */
   private static void spawnTargeted(boolean hostile, int x, int y) {
      int deltaX = playerX + (playerWidthFixed >> 1) - x;
      int deltaY = playerY + (playerHeightFixed >> 1) - y;
      // scale down so the squared distance cannot overflow
      while (Math.abs(deltaX) > 32768 || Math.abs(deltaY) > 32768) {
         deltaX >>= 1;
         deltaY >>= 1;
      }
      int distance = GameUtil.sqrt(deltaX * deltaX + deltaY * deltaY);
      // A zero distance leaves no shot.
      if (distance > 0) {
         spawnShot(hostile, x, y, -1, 40, 35, 12);
         shots[freeShotSlot].stepY = deltaY;
         shots[freeShotSlot].stepX = deltaX;
         shots[freeShotSlot].stepLength = distance;
      }
   }

   /**
    * Boss script for pattern 29. The time since the boss's `fireTimer`, taken modulo 20480 ms and
    * turned into ticks, runs through a 5120-tick cycle of windows. Aimed straight shots fire in
    * four windows, only while bit 6 is set (64 ticks on, 64 off). Other windows fire paired
    * diagonals, alternating lane shots, or the four-emitter sweep.
    */
   private void spawnPattern(boolean hostile, int x, int y) {
      int time = (nowTime - boss.fireTimer) % 20480 >> 2;
      if ((time >= 0 && time < 512 || time >= 1280 && time < 2048 || time >= 2560 && time < 3072
            || time >= 3840 && time < 4608) && (time & 0x40) == 64) {
         spawnShot(hostile, x, y, 270, 50, 19, 4);
      }
      if (time >= 2560 && time < 3072) {
         spawnShot(hostile, x - laneOffsetX, y - laneOffsetY, 225, 72, 37, 3);
      }
      if (time >= 2560 && time < 3072) {
         spawnShot(hostile, x, y, 225, 72, 37, 3);
      }
      if (time >= 3072 && time < 3584) {
         spawnShot(hostile, x, y, 315, 72, 36, 3);
      }
      if (time > 3072 && time < 3584) {
         spawnShot(hostile, x + laneOffsetX, y - laneOffsetY, 315, 72, 36, 3);
      }
      // Lane shots alternate between the left and right emitter on each call.
      if (time >= 2048 && time < 2560 || time >= 512 && time < 1280) {
         spawnShot(hostile, leftSide ? x - laneOffsetX : x + laneOffsetX, y - laneOffsetY, 270, 60, 18, 3);
         leftSide = !leftSide;
      }
      // Starting from phase 0 with `leftSide` false, the sweep fires emitters 0, 1, 2, 3, 2, 1, 0,
      // 1 and so on, one per call.
      if (time >= 3584 && time < 5120) {
         switch (bossPhase) {
            case 0:
               spawnShot(hostile, x - laneOffsetX, y - laneOffsetY, 225, 72, 37, 3);
               break;
            case 1:
               spawnShot(hostile, x, y, 225, 72, 37, 3);
               break;
            case 2:
               spawnShot(hostile, x, y, 315, 72, 36, 3);
               break;
            case 3:
               spawnShot(hostile, x + laneOffsetX, y - laneOffsetY, 315, 72, 36, 3);
               break;
            default:
               break;
         }
         // sweep the four emitters back and forth
         if (leftSide) {
            if (bossPhase > 0) {
               bossPhase--;
               return;
            }
            leftSide = false;
            bossPhase = 1;
            return;
         }
         if (bossPhase < 3) {
            bossPhase++;
            return;
         }
         leftSide = true;
         bossPhase = 2;
      }
   }

   /**
    * Fires one volley of the given pattern from x, y in 1/256 pixels. Patterns 0..15 are the
    * player's weapon ids and mostly use angles near 90; enemy patterns from a level type use
    * angles near 270 or spread around it. 256 units make one pixel, so offsets of 1024 and 2560
    * are 4 and 10 pixels.
    */
   private void spawnWave(boolean hostile, int x, int y, int pattern) {
      freeShotSlot = 0;
      switch (pattern) {
         case 0:
            spawnShot(hostile, x, y, 90, 96, 0, 10);
            break;
         case 1:
            // Fires from the left and right barrel in turn, 10 pixels out and 3 pixels lower.
            spawnShot(hostile, flipLeft ? x - 2560 : x + 2560, y + 768, 90, 96, 0, 10);
            flipLeft = !flipLeft;
            break;
         case 2:
            spawnShot(hostile, x - 1024, y, 110, 85, 0, 10);
            spawnShot(hostile, x, y, 90, 96, 0, 10);
            spawnShot(hostile, x + 1024, y, 70, 85, 0, 10);
            break;
         case 3:
            spawnShot(hostile, x, y, 90, 60, 5, 15);
            break;
         case 4:
            spawnShot(hostile, flipLeft ? x - 2560 : x + 2560, y, 90, 65, 5, 15);
            flipLeft = !flipLeft;
            break;
         case 5:
            spawnShot(hostile, x - 1024, y, 180, 80, 7, 30);
            spawnShot(hostile, x, y, 90, 70, 8, 20);
            spawnShot(hostile, x + 1024, y, 0, 80, 6, 20);
            break;
         case 6:
            spawnShot(hostile, x, y, 90, 70, 1, 40);
            break;
         case 7:
            spawnShot(hostile, x - 2560, y, 90, 70, 1, 25);
            spawnShot(hostile, x + 2560, y, 90, 70, 1, 25);
            break;
         case 8:
            spawnShot(hostile, x - 1024, y, 135, 45, 3, 30);
            spawnShot(hostile, x, y, 90, 55, 4, 25);
            spawnShot(hostile, x + 1024, y, 45, 55, 2, 25);
            break;
         case 9:
            spawnShot(hostile, x, y, 90, 85, 9, 30);
            break;
         case 10:
            spawnShot(hostile, x, y, 90, 85, 10, 40);
            break;
         case 11:
            spawnShot(hostile, x, y, 90, 85, 11, 75);
            break;
         case 12:
            // Patterns 12 to 15 start a ship height lower and fire at 270.
            spawnShot(hostile, x, y + (playerHeight << 8), 270, 40, 12, 20);
            break;
         case 13:
            spawnShot(hostile, x, y + (playerHeight - 3 << 8), flipRight ? 300 : 240, 45, 12, 10);
            flipRight = !flipRight;
            break;
         case 14:
            spawnShot(hostile, x, y + (playerHeight << 8), 270, 50, 13, 20);
            break;
         case 15:
            spawnShot(hostile, x, y + (playerHeight << 8), 270, 50, 13, 20);
            break;
         case 16:
            spawnShot(hostile, x - 768, y, 225, 60, 20, 2);
            spawnShot(hostile, x - 256, y, 255, 60, 18, 2);
            spawnShot(hostile, x + 256, y, 285, 60, 18, 2);
            spawnShot(hostile, x + 768, y, 315, 60, 23, 2);
            break;
         case 17:
            spawnShot(hostile, x, y, 270, 60, 19, 16);
            break;
         case 18:
            spawnShot(hostile, x - 768, y, 225, 60, 20, 6);
            spawnShot(hostile, x - 256, y, 255, 60, 18, 6);
            spawnShot(hostile, x + 256, y, 285, 60, 18, 6);
            spawnShot(hostile, x + 768, y, 315, 60, 23, 6);
            y -= 2048;
            spawnShot(hostile, x - 768, y, 135, 50, 21, 6);
            spawnShot(hostile, x + 768, y, 45, 50, 22, 6);
            break;
         case 19:
            y -= 1536;
            spawnShot(hostile, x - 1280, y, 270, 50, 24, 10);
            // The two shots start with travel values of 0 and 23040.
            shots[freeShotSlot].travel = 0;
            spawnShot(hostile, x + 1280, y, 270, 50, 24, 10);
            shots[freeShotSlot].travel = 23040;
            break;
         case 20:
            y -= 512;
            // Random angle from 244 to 307: the low six bits of a random int add 0..63.
            spawnShot(hostile, x, y, 244 + (rng.nextInt() & 0x3f), 50, 24, 6);
            break;
         case 21:
            spawnShot(hostile, x, y, 270, 65, 18, 2);
            y -= 1536;
            spawnShot(hostile, x + 1280, y, 285, 50, 24, 14);
            spawnShot(hostile, x - 1280, y, 255, 50, 24, 14);
            break;
         case 22:
            spawnShot(hostile, x, y, 270, 60, 28, 4);
            break;
         case 23:
            spawnShot(hostile, x - 1024, y, 270, 60, 25, 8);
            spawnShot(hostile, x + 1024, y, 270, 60, 25, 8);
            break;
         case 24:
            spawnShot(hostile, x - 768, y, 240, 50, 28, 4);
            spawnShot(hostile, x, y, 270, 30, 28, 4);
            spawnShot(hostile, x + 768, y, 300, 50, 28, 4);
            spawnShot(hostile, x, y, 180, 30, 26, 12);
            spawnShot(hostile, x, y, 0, 30, 27, 12);
            break;
         case 25:
            spawnShot(hostile, x, y, 270, 50, 29, 130);
            break;
         case 26:
            spawnShot(hostile, x, y, 270, 50, 31, 200);
            break;
         case 27:
            spawnShot(hostile, x, y, 270, 30, 30, 128);
            spawnShot(hostile, x - 768, y, 225, 80, 32, 64);
            spawnShot(hostile, x + 768, y, 315, 80, 33, 64);
            break;
         case 28:
            spawnTargeted(hostile, x, y);
            break;
         case 29:
            spawnPattern(hostile, x, y);
            break;
         case 32:
            spawnShot(hostile, x - 256, y, 270, 40, 18, 2);
            break;
         case 33:
            spawnShot(hostile, x - 1536, y, 270, 60, 18, 2);
            spawnShot(hostile, x + 1536, y, 270, 60, 18, 2);
            break;
         case 34:
            spawnShot(hostile, x, y, 270, 60, 25, 8);
            break;
         default:
            break;
      }
      // `freeShotSlot` points at the last shot made, so `shotCount` becomes at least one past it.
      freeShotSlot++;
      if (shotCount < freeShotSlot) {
         shotCount = freeShotSlot;
      }
   }

   /**
    * Switches between story and arcade. Entering arcade parks the story score and loadout, starts
    * from the basic loadout, loads the arcade unlocks and relabels entry 24; leaving restores all
    * of them. A call with the current mode does nothing.
    */
   private void setArcadeMode(boolean enable) {
      if (arcadeMode == enable) {
         return;
      }
      arcadeMode = enable;
      if (enable) {
         storySlotA = equippedA;
         storySlotB = equippedB;
         storySlotC = equippedC;
         storySlotD = equippedD;
         storyScore = score;
         equippedA = 0;
         equippedB = -1;
         equippedC = -1;
         equippedD = -1;
         score = 0;
         menuTexts[24] = 9;
         loadUnlocks("Akatis_arcade_levels");
         return;
      }
      equippedA = storySlotA;
      equippedB = storySlotB;
      equippedC = storySlotC;
      equippedD = storySlotD;
      score = storyScore;
      menuTexts[24] = 8;
      loadUnlocks("Akatis_story_levels");
   }

   /**
    * Handles a menu key: 1 and 6 move the cursor, 8 selects, -6 goes back, and -7 shows help where
    * the entry has it. The entry index is `menuPage` + `menuCursor`. After the per-entry action,
    * an entry with a `menuTargets` page opens that page and is remembered in `selectedAction`.
    */
   private void handleMenuAction(int action) {
      switch (action) {
         case -7:
            if (menuHelp[menuCursor + menuPage] >= 0) {
               setTextIndex(34 + menuHelp[menuCursor + menuPage]);
               setState(37);
               return;
            }
            // no help text here: acts like select
         case 8: {
            switch (menuCursor + menuPage) {
               case 2:
                  setTextIndex(8);
                  setState(37);
                  break;
               case 3:
                  setTextIndex(7);
                  setState(37);
                  break;
               case 4:
                  setState(28);
                  break;
               case 5:
                  // menuTexts[6] > 0 means a save exists (set in setState). Confirm before a new
                  // game overwrites it.
                  if (menuTexts[6] > 0) {
                     setState(36);
                  } else {
                     setState(105);
                     pendingState = 104;
                  }
                  break;
               // Continue: loads the story save, and level selection then offers only the highest
               // unlocked level.
               case 6:
                  setArcadeMode(false);
                  highestLevelOnly = true;
                  loadGame();
                  break;
               // Arcade: a fresh run in arcade mode, with any unlocked level selectable.
               case 7:
                  resetProgress();
                  setArcadeMode(true);
                  highestLevelOnly = false;
                  pageIndex = 0;
                  scrollOffset = 0;
                  stateTimer = 0;
                  break;
               case 8:
                  setState(38);
                  break;
               // Level selection starts on the highest unlocked level.
               case 10:
                  if (!arcadeMode) {
                     highestLevelOnly = true;
                  }
                  setState(33);
                  pageIndex = getUnlockedLevel();
                  scrollOffset = 0;
                  stateTimer = 0;
                  break;
               case 11:
                  beginUpgrade();
                  break;
               case 12:
                  setState(102);
                  break;
               // While `useBuiltinText` is set, entries 20..24 pick a text file. Afterwards
               // entries 20..23 open a shop category with the equipped items copied into the
               // preview slots.
               case 20:
                  if (useBuiltinText) {
                     loadTextFile("/intla");
                     break;
                  }
                  slotA = equippedA;
                  slotB = equippedB;
                  slotC = equippedC;
                  slotD = equippedD;
                  setState(14);
                  break;
               case 21:
                  if (useBuiltinText) {
                     loadTextFile("/intln");
                     break;
                  }
                  slotA = equippedA;
                  slotB = equippedB;
                  slotC = equippedC;
                  slotD = equippedD;
                  setState(14);
                  break;
               case 22:
                  if (useBuiltinText) {
                     loadTextFile("/intlo");
                     break;
                  }
                  slotA = equippedA;
                  slotB = equippedB;
                  slotC = equippedC;
                  slotD = equippedD;
                  setState(14);
                  break;
               case 23:
                  if (useBuiltinText) {
                     loadTextFile("/intlf");
                     break;
                  }
                  slotA = equippedA;
                  slotB = equippedB;
                  slotC = equippedC;
                  slotD = equippedD;
                  setState(14);
                  break;
               case 24:
                  if (useBuiltinText) {
                     loadTextFile("/intls");
                     break;
                  }
                  setState(10);
                  break;
               // Next choice in the category named by `selectedAction`. Entry 27 is hidden while
               // the preview equals what is equipped.
               case 25:
                  switch (selectedAction) {
                     case 20:
                        slotA = cycleChoice(0, slotA, 1);
                        menuTexts[27] = slotA == equippedA ? -1 : 23;
                        break;
                     case 21:
                        slotB = cycleChoice(1, slotB, 1);
                        menuTexts[27] = slotB == equippedB ? -1 : 23;
                        break;
                     case 22:
                        slotC = cycleChoice(2, slotC, 1);
                        menuTexts[27] = slotC == equippedC ? -1 : 23;
                        // The preview ship's orbs follow the previewed count.
                        syncOrbs(slotC);
                        break;
                     case 23:
                        slotD = cycleChoice(3, slotD, 1);
                        menuTexts[27] = slotD == equippedD ? -1 : 23;
                        break;
                     default:
                        break;
                  }
                  break;
               case 26:
                  switch (selectedAction) {
                     case 20:
                        slotA = cycleChoice(0, slotA, -1);
                        menuTexts[27] = slotA == equippedA ? -1 : 23;
                        break;
                     case 21:
                        slotB = cycleChoice(1, slotB, -1);
                        menuTexts[27] = slotB == equippedB ? -1 : 23;
                        break;
                     case 22:
                        slotC = cycleChoice(2, slotC, -1);
                        menuTexts[27] = slotC == equippedC ? -1 : 23;
                        syncOrbs(slotC);
                        break;
                     case 23:
                        slotD = cycleChoice(3, slotD, -1);
                        menuTexts[27] = slotD == equippedD ? -1 : 23;
                        break;
                     default:
                        break;
                  }
                  break;
               case 27:
                  switch (selectedAction) {
                     case 20:
                        // Buys when the price is covered by the score alone, or by the score plus
                        // the refund of the equipped item. With score 800, weapon 0 (1000)
                        // equipped and weapon 1 (1700) chosen, 1800 covers it: the score drops to
                        // -900 and the refund brings it to 100. Otherwise state 16 shows a
                        // message.
                        if (slotA >= 0 && score >= upgradeCosts[slotA]
                              || equippedA >= 0 && score + upgradeCosts[equippedA] >= upgradeCosts[slotA]) {
                           score -= upgradeCosts[slotA];
                           int chosen = slotA;
                           if (equippedA >= 0) {
                              refundSlot(selectedAction);
                           }
                           // `refundSlot` clears the preview slot, so the chosen item is put back.
                           slotA = chosen;
                           equippedA = chosen;
                        } else {
                           setState(16);
                        }
                        break;
                     case 21:
                        if (slotB >= 0 && score >= upgradeCosts[slotB]
                              || equippedB >= 0 && score + upgradeCosts[equippedB] >= upgradeCosts[slotB]) {
                           score -= upgradeCosts[slotB];
                           int chosen = slotB;
                           if (equippedB >= 0) {
                              refundSlot(selectedAction);
                           }
                           slotB = chosen;
                           equippedB = chosen;
                        } else {
                           setState(16);
                        }
                        break;
                     case 22:
                        if (slotC >= 0 && score >= upgradeCosts[slotC + 16]
                              || equippedC >= 0 && score + upgradeCosts[equippedC + 16] >= upgradeCosts[slotC + 16]) {
                           score -= upgradeCosts[slotC + 16];
                           int chosen = slotC;
                           if (equippedC >= 0) {
                              refundSlot(selectedAction);
                           }
                           slotC = chosen;
                           equippedC = chosen;
                           syncOrbs(slotC);
                        } else {
                           setState(16);
                        }
                        break;
                     case 23:
                        if (slotD >= 0 && score >= upgradeCosts[slotD + 18]
                              || equippedD >= 0 && score + upgradeCosts[equippedD + 18] >= upgradeCosts[slotD + 18]) {
                           score -= upgradeCosts[slotD + 18];
                           int chosen = slotD;
                           if (equippedD >= 0) {
                              refundSlot(selectedAction);
                           }
                           slotD = chosen;
                           equippedD = chosen;
                        } else {
                           setState(16);
                        }
                        break;
                     default:
                        break;
                  }
                  break;
               // Sells the equipped item of the current category at its full price.
               case 28:
                  refundSlot(selectedAction);
                  break;
               // Leaving the preview restores the equipped items in the preview and lowers the
               // panel through state 15.
               case 29:
                  slotA = equippedA;
                  slotB = equippedB;
                  slotC = equippedC;
                  slotD = equippedD;
                  syncOrbs(slotC);
                  setState(15);
                  break;
               case 30:
                  setSoundEnabled(!soundOn);
                  break;
               // Difficulty entries; in arcade mode they lead straight to level selection.
               case 35:
                  difficulty = 0;
                  if (arcadeMode) {
                     setState(33);
                  }
                  break;
               case 36:
                  difficulty = 1;
                  if (arcadeMode) {
                     setState(33);
                  }
                  break;
               case 37:
                  difficulty = 2;
                  if (arcadeMode) {
                     setState(33);
                  }
                  break;
               default:
                  break;
            }
            // Entries with a target page open it with the cursor on its first row.
            int index = menuCursor + menuPage;
            int target = menuTargets[index];
            if (target < 0) {
               return;
            }
            selectedAction = index;
            setMenuPage(target);
            return;
         }
         case -6:
            // Back looks for the entry on this page that links to an earlier page and follows it,
            // putting the cursor on the entry that opened this page. Through entry 24 it also
            // closes the shop with state 10, and in arcade returns to story mode on page 5.
            // Through entry 29 it lowers the preview panel; on page 35 it always takes the fourth
            // entry.
            if (!useBuiltinText) {
               for (int i = 0; i < 5; i++) {
                  if (menuTargets[i + menuPage] >= 0 && menuTargets[i + menuPage] < menuPage) {
                     menuCursor = selectedAction >= 0 ? selectedAction % 5 : 0;
                     if (i + menuPage == 24 && !arcadeMode) {
                        setState(10);
                     } else if (i + menuPage == 24 && arcadeMode) {
                        setArcadeMode(false);
                        setState(10);
                        setMenuPage(5);
                        return;
                     }
                     if (i + menuPage == 29) {
                        setState(15);
                     }
                     if (menuPage == 35) {
                        i = 3;
                     }
                     selectedAction = -1;
                     setMenuPage(menuTargets[i + menuPage]);
                     return;
                  }
               }
            }
            return;
         case 1:
            // move up, wrapping around and skipping hidden entries
            menuCursor--;
            while (true) {
               if (menuCursor < 0) {
                  menuCursor += 5;
               }
               if (menuTexts[menuCursor + menuPage] >= 0) {
                  return;
               }
               menuCursor--;
            }
         case 6:
            // move down, wrapping around and skipping hidden entries
            menuCursor++;
            while (true) {
               if (menuCursor >= 5) {
                  menuCursor -= 5;
               }
               if (menuTexts[menuCursor + menuPage] >= 0) {
                  return;
               }
               menuCursor++;
            }
         default:
            return;
      }
   }

   /**
    * Names for difficulties 0..2 from texts 53..55; any other value shows "?".
    */
   public final String getDifficultyName(int id) {
      switch (id) {
         case 0:
            return texts[53];
         case 1:
            return texts[54];
         case 2:
            return texts[55];
         default:
            return "?";
      }
   }

   /**
    * Writes `unlockData` to the given store. A story save also raises each difficulty's byte in
    * the arcade store to at least the story value, or copies the whole record when no arcade store
    * exists. Arcade play therefore offers every level reached in the story.
    */
   private void saveUnlocks(String store) {
      RecordStorage.writeRecord(store, unlockData);
      if (store.equals("Akatis_story_levels")) {
         byte[] arcade = RecordStorage.readRecord("Akatis_arcade_levels");
         if (arcade == null) {
            arcade = unlockData;
         } else {
            for (int i = 0; i < unlockData.length; i++) {
               if (unlockData[i] > arcade[i]) {
                  arcade[i] = unlockData[i];
               }
            }
         }
         RecordStorage.writeRecord("Akatis_arcade_levels", arcade);
      }
   }

   /**
    * A missing store gives level 0 on all three difficulties.
    */
   private void loadUnlocks(String store) {
      unlockData = RecordStorage.readRecord(store);
      if (unlockData == null) {
         unlockData = new byte[]{0, 0, 0};
      }
   }

   /**
    * Opens the shop with the preview slots set to the equipped items; in arcade mode the score
    * becomes the level's budget. Entry 27 starts hidden until a different choice is previewed.
    */
   private void beginUpgrade() {
      slotA = equippedA;
      slotB = equippedB;
      slotC = equippedC;
      slotD = equippedD;
      syncOrbs(slotC);
      if (arcadeMode) {
         score = getLevelBudget();
      }
      menuTexts[27] = -1;
      setState(9);
   }

   private void setMenuPage(int page) {
      menuPage = page;
      menuCursor = 0;
   }

   /**
    * Levels past the table use its last budget, 34000.
    */
   private static int getLevelBudget() {
      int level = currentLevel;
      if (level >= levelBudgets.length) {
         level = levelBudgets.length - 1;
      }
      return levelBudgets[level];
   }

   /**
    * Steps through the category's order list within the current limit, wrapping at both ends. At
    * limit 3, primary 4 (index 3) plus one wraps to index 0, weapon 0. A value not in the list (-1
    * for empty) counts as index -1, so +1 gives the first choice and -1 gives the last allowed
    * one. A closed category always returns -1.
    */
   private int cycleChoice(int category, int value, int direction) {
      int limit = getChoiceCount(category);
      if (limit == -1) {
         return -1;
      }
      int index = indexOfValue(choiceOrders[category], value) + direction;
      if (index > limit) {
         index = 0;
      } else if (index < 0) {
         index = limit;
      }
      return choiceOrders[category][index];
   }

   private static int indexOfValue(int[] values, int value) {
      for (int i = 0; i < values.length; i++) {
         if (values[i] == value) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Highest index into the category's order list allowed now: story uses the unlocked level and
    * arcade the level being played. Past the table, the last column applies.
    */
   private int getChoiceCount(int category) {
      int level = getUnlockedLevel();
      if (arcadeMode) {
         level = currentLevel;
      }
      if (level >= choiceLimits[category].length) {
         level = choiceLimits[category].length - 1;
      }
      return choiceLimits[category][level];
   }

   /**
    * True when the choice unlocks exactly at the current level; past the table nothing is new.
    */
   private boolean isNewChoice(int category, int choice) {
      int[][] options = upgradeChoicesAll[category];
      int level = getUnlockedLevel();
      if (arcadeMode) {
         level = currentLevel;
      }
      if (level >= options.length) {
         return false;
      }
      return containsValue(options[level], choice);
   }

   private static boolean containsValue(int[] values, int value) {
      for (int i = 0; i < values.length; i++) {
         if (values[i] == value) {
            return true;
         }
      }
      return false;
   }

   /**
    * Sells the equipped item of shop category 20..23 at its full price, clearing both the equipped
    * and the preview slot. An empty category is left unchanged.
    */
   private void refundSlot(int slot) {
      switch (slot) {
         case 20:
            if (equippedA >= 0) {
               score += upgradeCosts[equippedA];
               slotA = -1;
               equippedA = -1;
               return;
            }
            break;
         case 21:
            if (equippedB >= 0) {
               score += upgradeCosts[equippedB];
               slotB = -1;
               equippedB = -1;
               return;
            }
            break;
         case 22:
            if (equippedC >= 0) {
               score += upgradeCosts[16 + equippedC];
               slotC = -1;
               equippedC = -1;
               syncOrbs(slotC);
               return;
            }
            break;
         case 23:
            if (equippedD >= 0) {
               score += upgradeCosts[18 + equippedD];
               slotD = -1;
               equippedD = -1;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Replaces the text table with the chosen file, leaves the built-in text mode and returns to
    * the main menu state. `loadingText` keeps `paint` from drawing the menu meanwhile.
    */
   private void loadTextFile(String path) {
      loadingText = true;
      setMenuPage(0);
      texts = LineReader.readLines(getClass().getResourceAsStream(path), true);
      for (int i = 0; i < texts.length; i++) {
         useBuiltinText = false;
      }
      menuCursor = 30;
      menuPage = 0;
      loadingText = false;
      setState(2);
   }

   /**
    * Draws the menu frame, the page title and the five-entry panel with the cursor row lit, then
    * the entry labels centred in the panel. The title is text 58 + page / 5, so page 20 uses text
    * 62. The help icon replaces the next icon when the cursor entry has help.
    */
   private void drawMenu(Graphics g) {
      drawTopBar(g, 256);
      int titleOffset = 0;
      if (menuPage > 0) {
         titleOffset = menuPage / 5;
      }
      drawScroll(g, 256, 1);
      drawTextCentered(g, screenWidth >> 1, fontHeight / 2 - 1, texts[titleOffset + 58]);
      if (texts[62] == "") {
         drawTextCentered(g, screenWidth >> 1, fontHeight / 2 - 1, texts[menuCursor]);
      }
      drawDoorLeft(g, 256);
      selectedButtonImage = menuHelp[menuCursor + menuPage] >= 0 ? askImage : nextImage;
      drawBottomButtons(g, 256, backImage, selectedButtonImage);
      // Entry 10 changes its label once the score is above 0.
      if (score > 0) {
         menuTexts[10] = 70;
      } else {
         menuTexts[10] = 9;
      }
      int x = screenWidth - menuPanelWidth;
      // The active image holds all five rows lit; clipping it to one row lights only the cursor
      // row.
      int itemHeight = menuActiveHeight / 5;
      int y = topHeight + listOffsetY;
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(menuImage, x, topHeight, 20);
      g.setClip(x, y + itemHeight * menuCursor, menuPanelWidth, itemHeight);
      g.drawImage(menuActiveImage, x, y, 20);
      if (previousState == 36 || previousState == 102 || previousState == 104) {
         previousState = -1;
         drawDoorLeft(g, 256);
      }
      for (int i = 0; i < 5; i++) {
         int textId = menuTexts[menuPage + i];
         if (textId >= 0) {
            if (i != menuCursor) {
               int category = -1;
               switch (textId) {
                  case 17:
                     category = 0;
                     break;
                  case 18:
                     category = 1;
                     break;
                  case 19:
                     category = 2;
                     break;
                  case 20:
                     category = 3;
                     break;
                  default:
                     break;
               }
               if (category != -1) {
                  // highlight upgrade categories that offer new choices at this level
                  int level = getUnlockedLevel();
                  if (arcadeMode) {
                     level = currentLevel;
                  }
                  if (level < upgradeChoicesAll[category].length && upgradeChoicesAll[category][level].length > 0) {
                     g.setClip(x, y + itemHeight * i, menuPanelWidth, itemHeight);
                     g.drawImage(menuActiveAltImage, x, y, 20);
                  }
               }
            }
            // (x + `screenWidth`) >> 1 is the horizontal centre of the panel.
            drawTextCentered(g, x + screenWidth >> 1, y + (itemHeight - fontHeight >> 1) + i * itemHeight, texts[textId]);
         }
      }
      drawBottomBar(g, 256);
      drawBottomButtons(g, 256, backImage, selectedButtonImage);
   }

   /**
    * Shop preview. It clears the left area, then flies the preview loadout there, with real shots
    * in the shared shot array, clipped between the score bar and the sliding info panel. Once the
    * panel is fully up, it names the previewed item with its price and tier.
    */
   private void drawUpgradePreview(Graphics g) {
      g.setColor(0);
      g.fillRect(0, topHeight, doorWidth, doorImage.getHeight());
      int clipTop = topHeight;
      // The score is shown only once its bar has fully slid in.
      if (scoreBarY == scoreHeight) {
         drawScroll(g, 256, 1);
         drawTopScoreBar(g, 256);
         drawScore(g, (screenWidth >> 1) + (menuWidth >> 1) - 10, fontHeight / 2 + 2, score);
         clipTop = Math.max(topHeight, scoreHeight);
      }
      // `winOffset` is how far the panel has risen above the view bottom.
      int panelTop = viewBottom - winOffset;
      if (winOffset > 0) {
         g.setClip(0, viewTop, screenWidth, viewHeight);
         Image panel = winBackImage;
         switch (selectedAction) {
            case 20:
               if (isNewChoice(0, slotA)) {
                  panel = winNewImage;
               }
               break;
            case 21:
               if (isNewChoice(1, slotB)) {
                  panel = winNewImage;
               }
               break;
            case 22:
               if (isNewChoice(2, slotC)) {
                  panel = winNewImage;
               }
               break;
            case 23:
               if (isNewChoice(3, slotD)) {
                  panel = winNewImage;
               }
               break;
            default:
               break;
         }
         g.drawImage(panel, 0, panelTop, 20);
         if (winOffset == winHeight) {
            switch (selectedAction) {
               case 20:
                  if (slotA >= 0) {
                     // Primary weapons come in families of three tiers: `slotA` 4 uses text 31 and
                     // tier 2.
                     drawText(g, margin >> 1, panelTop + textGapY, texts[30 + slotA / 3]);
                     drawBigScore(g, doorWidth, panelTop + descOffsetY, upgradeCosts[slotA]);
                     drawBigScore(g, doorWidth + 13, panelTop + hintOffsetY, slotA % 3 + 1);
                     break;
                  }
                  drawText(g, margin >> 1, panelTop + textGapY, texts[29]);
                  break;
               case 21:
                  if (slotB >= 12) {
                     // Secondaries come in pairs: `slotB` 15 uses text 35 and tier 2.
                     drawText(g, margin >> 1, panelTop + textGapY, texts[34 + (slotB - 12 >> 1)]);
                     drawBigScore(g, doorWidth, panelTop + descOffsetY, upgradeCosts[slotB]);
                     drawBigScore(g, doorWidth + 13, panelTop + hintOffsetY, (slotB & 1) + 1);
                     break;
                  }
                  drawText(g, margin >> 1, panelTop + textGapY, texts[29]);
                  break;
               case 22:
                  if (slotC >= 0) {
                     drawText(g, margin >> 1, panelTop + textGapY, texts[36]);
                     drawBigScore(g, doorWidth, panelTop + descOffsetY, upgradeCosts[slotC + 16]);
                     drawBigScore(g, doorWidth + 13, panelTop + hintOffsetY, slotC + 1);
                     break;
                  }
                  drawText(g, margin >> 1, panelTop + textGapY, texts[29]);
                  break;
               case 23:
                  if (slotD >= 0) {
                     drawText(g, margin >> 1, panelTop + textGapY, texts[37]);
                     drawBigScore(g, doorWidth, panelTop + descOffsetY, upgradeCosts[slotD + 18]);
                     drawBigScore(g, doorWidth + 13, panelTop + hintOffsetY, slotD + 1);
                     break;
                  }
                  drawText(g, margin >> 1, panelTop + textGapY, texts[29]);
                  break;
               default:
                  break;
            }
         }
      }
      int shipX = doorWidth / 2 - playerWidth / 2 << 8;
      // The ship sits halfway between the top bar and the panel top; << 7 halves the gap in 1/256
      // units.
      int shipY = (topHeight << 8) + (panelTop - topHeight << 7);
      int centerX = shipX + (playerWidthFixed >> 1);
      int centerY = shipY + (playerHeightFixed >> 1);
      if (slotC >= 0) {
         // The orbit turns about 90 degrees per 256 ticks, rounded: 4 ticks give 1 degree.
         int turn = frameDelta * 90 + 128 >> 8;
         for (int o = 0; o <= slotC; o++) {
            Mover orb = shots[orbSlots[o]];
            orb.angle += turn;
            while (orb.angle >= 360) {
               orb.angle -= 360;
            }
            orb.x = centerX + (GameUtil.cos(orb.angle) * playerWidthFixed >> 16) - (shotWidthFixed[14] >> 1);
            orb.y = centerY + (GameUtil.sin(orb.angle) * playerHeightFixed >> 16) - (shotHeightFixed[14] >> 1);
         }
      }
      int last = 0;
      for (int i = 0; i < shotCount; i++) {
         Mover shot = shots[i];
         if (shot != null) {
            shot.advance(frameDelta);
            int sx = shot.x >> 8;
            int sy = shot.y >> 8;
            int type = shot.typeIndex;
            // Only shots inside the preview area are drawn. Others are dropped, except orbs.
            if (sx + shotWidths[type] > 0 && sx < doorWidth && sy + shotHeights[type] > clipTop && sy < panelTop) {
               g.setClip(sx, sy, shotWidths[type], shotHeights[type]);
               g.clipRect(0, clipTop, doorWidth, panelTop - clipTop);
               g.drawImage(shotImages[type], sx - shot.frame * shotWidths[type], sy, 20);
               last = i;
            } else if (shot.typeIndex != 14) {
               shots[i] = null;
            }
         }
      }
      // Trims the loop bound to one past the last shot drawn.
      shotCount = last + 1;
      if (slotA >= 0 && slotA < 12) {
         fireTimerA += frameDelta;
         while (fireTimerA > fireIntervals[slotA]) {
            fireTimerA -= fireIntervals[slotA];
            spawnWave(false, centerX, shipY, slotA);
         }
      }
      if (slotB >= 12 && slotB < 16) {
         fireTimerB += frameDelta;
         while (fireTimerB > fireIntervals[slotB]) {
            fireTimerB -= fireIntervals[slotB];
            spawnWave(false, centerX, shipY - 1024, slotB);
         }
      }
      // The drone sits right of the preview ship and fires pattern D * 3, as in play.
      if (slotD >= 0) {
         int image = 15 + slotD;
         int pattern = slotD * 3;
         dronePosX = shipX + playerWidthFixed;
         dronePosY = shipY + playerHeightFixed - shotHeightFixed[image] - droneLifts[slotD];
         g.setClip(0, 0, screenWidth, screenHeight);
         g.drawImage(shotImages[image], dronePosX >> 8, dronePosY >> 8, 20);
         fireTimerC += frameDelta;
         while (fireTimerC > fireIntervals[pattern]) {
            fireTimerC -= fireIntervals[pattern];
            spawnWave(false, dronePosX + (shotWidthFixed[image] >> 1), dronePosY, pattern);
         }
      }
      int px = shipX >> 8;
      int py = shipY >> 8;
      g.setClip(px, py, playerWidth, playerHeight);
      // Frame 1 of the ship sheet, the level frame.
      g.drawImage(playerImage, px - playerWidth, py, 20);
   }

   /**
    * Draws the high score table, one row per entry. When `showScoreEntry` is set, the first entry
    * the score beats gets a new entry inserted at its row with an editable name, and the run is
    * reset.
    */
   private void drawScoreTable(Graphics g, int blink) {
      levelCompleted = false;
      g.setClip(0, viewTop, screenWidth, viewBottom);
      drawTextCentered(g, screenWidth >> 1, viewTop + margin, texts[38]);
      int y = viewTop + margin + (fontHeight + margin << 1);
      int rows = HighScores.getInstance().size();
      // One row fewer is shown unless the screen is 160 pixels high.
      if (screenHeight != 160) {
         rows--;
      }
      for (int i = 0; i < rows; i++) {
         HighScoreEntry entry = HighScores.getInstance().getScore(i);
         if (showScoreEntry && entry.getScore() < score) {
            // insert a new entry for the finished game and start name editing
            showScoreEntry = false;
            selectedScoreRow = i;
            nameCursor = 0;
            entry = new HighScoreEntry();
            HighScores.getInstance().insertScore(entry, i);
            rows = HighScores.getInstance().size();
            if (screenHeight != 160) {
               rows--;
            }
            entry.setScore(score);
            entry.setDifficulty(difficulty);
            nameBuffer = "a       ".toCharArray();
            resetProgress();
         }
         if (selectedScoreRow == i) {
            String name = new String(nameBuffer);
            // With bit 6 of `blink` set, the character under the cursor is left out, which makes
            // it blink.
            if ((blink & 0x40) > 0) {
               int cursorX = textWidth(name.substring(0, nameCursor + 1));
               drawText(g, margin, y, name.substring(0, nameCursor));
               drawText(g, margin + cursorX, y, name.substring(nameCursor + 1));
            } else {
               drawText(g, margin, y, name);
            }
         } else {
            drawText(g, margin, y, entry.getName());
         }
         drawTextCentered(g, screenWidth / 2, y, getDifficultyName(entry.getDifficulty()));
         drawTextRight(g, screenWidth - margin, y, Integer.toString(entry.getScore()));
         y += fontHeight + (margin >> 1);
      }
      // No entry was beaten: the run is reset without adding a row.
      if (showScoreEntry) {
         resetProgress();
         showScoreEntry = false;
      }
   }

   /**
    * Draws one page of the current text from page `fromLine`, wrapping to `textWidth`. It stops at
    * the end of the text, recording the last page, or when the next line would pass the view
    * bottom, recording where the following page starts.
    */
   private void drawTextLines(Graphics g, int offsetX, int fromLine) {
      String text = texts[43 + textIndex];
      int length = text.length();
      int x = margin + offsetX;
      int y = viewTop + margin;
      int start = textLineStart[fromLine];
      int wrapFrom = start;
      while (true) {
         int end = wrapText(text, wrapFrom, textWidth);
         drawText(g, x, y, text.substring(start, end).trim());
         if (end >= length) {
            textLineMax = Math.max(textLine, textLineOld);
            return;
         }
         if ((y += fontHeight + margin) > viewBottom - margin - fontHeight) {
            textLineStart[textLine + 1] = end + 1;
            return;
         }
         start = end;
         // `wrapFrom` skips the break character so the search does not stop on it again.
         wrapFrom = start + 1;
      }
   }

   private void drawTextPage(Graphics g) {
      g.setClip(0, viewTop, screenWidth, viewHeight);
      drawTextLines(g, 0, textLine);
   }

   /**
    * Slides the title strip at the top. Version 1 moves it down at twice the progress rate, fully
    * shown at 128. Version 0 retracts it as progress grows. Positions are in 1/256 pixels and
    * clamp at 8448, which is 33 pixels.
    */
   private void drawScroll(Graphics g, int progress, int version) {
      menuY = version == 1 ? progress * menuHeight << 3 >> 2 : 8448 - progress * menuHeight;
      if (menuY > 8300) {
         menuY = 8448;
      }
      g.drawImage(menuIconImage, (screenWidth >> 1) - (menuWidth >> 1), (menuY >> 8) - menuHeight, 20);
   }

   /**
    * Slides the top bar down as `progress` runs from 0 to 256.
    */
   private void drawTopBar(Graphics g, int progress) {
      topY = progress * topHeight;
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(topImage, 0, (topY + 128 >> 8) - topHeight, 20);
   }

   /**
    * Eases the right panel in with the square of the progress. A 100-pixel panel at progress 128
    * is 25 pixels in, and fully in at 256.
    */
   private void drawNextPanel(Graphics g, int progress) {
      menuPanelOffset = progress * progress * menuPanelWidth >> 8;
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(door2Image, screenWidth - (menuPanelOffset + 128 >> 8), topHeight, 20);
      if (previousState != 1) {
         drawBottomButtons(g, 256, backImage, nextImage);
      }
   }

   /**
    * Same squared easing for the left door, sliding in from the left edge.
    */
   private void drawDoorLeft(Graphics g, int progress) {
      doorOffset = progress * progress * doorWidth >> 8;
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(doorImage, (doorOffset + 128 >> 8) - doorWidth, topHeight, 20);
   }

   /**
    * Same squared easing for the menu panel from the right.
    */
   private void drawMenuRight(Graphics g, int progress) {
      menuPanelOffset = progress * progress * menuPanelWidth >> 8;
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(menuImage, screenWidth - (menuPanelOffset + 128 >> 8), topHeight, 20);
   }

   /**
    * The lives and score pieces slide down linearly with progress; 0 hides them.
    */
   private void drawTopLiveBar(Graphics g, int progress) {
      liveBarY = progress * scoreHeight + 128 >> 8;
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(topLiveImage, screenWidth - liveWidth, liveBarY - scoreHeight, 20);
   }

   private void drawTopScoreBar(Graphics g, int progress) {
      scoreBarY = progress * scoreHeight + 128 >> 8;
      g.setClip(0, 0, screenWidth, screenHeight);
      if (state != 15 && state != 11 && state != 14 && state != 16) {
         g.drawImage(topScoreImage, 0, scoreBarY - scoreHeight, 20);
      }
   }

   /**
    * The bottom bar pieces slide in linearly: the centre up, the sides inward.
    */
   private void drawBottomBar(Graphics g, int progress) {
      bottomCenterY = progress * bottomHeight;
      bottomLeftX = progress * bottomLeftWidth;
      bottomRightX = progress * bottomRightWidth;
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(bottomCenterImage, bottomLeftWidth, screenHeight - (bottomCenterY + 128 >> 8), 20);
      g.drawImage(bottomLeftImage, (bottomLeftX + 128 >> 8) - bottomLeftWidth, screenHeight - bottomHeight, 20);
      g.drawImage(bottomRightImage, screenWidth - (bottomRightX + 128 >> 8), screenHeight - bottomHeight, 20);
   }

   /**
    * Draws the two soft key icons, easing them in with the square of the progress. The left icon
    * appears in state 22, or on menu pages past the first once a text file is loaded. When the
    * right icon is the health bar, it is cut to the health fraction.
    */
   private void drawBottomButtons(Graphics g, int progress, Image leftIcon, Image rightIcon) {
      g.setClip(0, 0, screenWidth, screenHeight);
      if ((state == 22 || state != 22 && !useBuiltinText && menuPage != 0) && leftIcon != null) {
         leftPanelX = progress * progress * bottomLeftWidth >> 7;
         g.drawImage(leftIcon, (leftPanelX + 128 >> 8) - ((bottomLeftWidth << 1) - barOffsetX),
               screenHeight - bottomHeight + barOffsetY, 20);
      }
      if (rightIcon != null) {
         rightPanelX = progress * progress * bottomRightWidth >> 7;
         int x = screenWidth + bottomRightWidth - (rightPanelX + 128 >> 8) + progressOffsetX;
         if (rightIcon == hpImage) {
            // the health bar is clipped to the remaining hit points
            int width = hitPoints * ((nextWidth << 8) / maxHitPoints) + 128 >> 8;
            if (width == 0) {
               return;
            }
            g.setClip(x, screenHeight - bottomHeight + barOffsetY, width, hpImage.getHeight());
         }
         g.drawImage(rightIcon, x, screenHeight - bottomHeight + barOffsetY, 20);
      }
   }

   /**
    * Squared progress scaled to `winHeight`: 128 raises the panel by a quarter of its height, and
    * 256 raises it fully.
    */
   private static void setWinOffset(int progress) {
      winOffset = progress * progress * winHeight + 32768 >> 16;
   }

   /**
    * Common frame for text and score screens. It picks the title by state and text, clears the
    * view to black and redraws the bottom bar with both buttons.
    */
   private void drawTransition(Graphics g, int step) {
      if (redrawFlag == 1) {
         drawTopBar(g, 256);
         drawScroll(g, 256, 1);
         drawTextCentered(g, screenWidth >> 1, fontHeight / 2 - 1, texts[textIndex + 59]);
         redrawFlag = 0;
      }
      if (state == 21 && textIndex == 7 || textIndex == 8) {
         drawScroll(g, 256, 1);
         drawTextCentered(g, screenWidth >> 1, fontHeight / 2 - 1, texts[textIndex + 59]);
      } else if (state == 18 || state == 19 || state == 30) {
         drawScroll(g, 256, 1);
         drawTextCentered(g, screenWidth >> 1, fontHeight / 2 - 1, texts[68]);
      }
      if (textIndex >= 35 && textIndex <= 42 && state != 18 && state != 38 && state != 19 && state != 20) {
         drawScroll(g, 256, 1);
         drawTextCentered(g, screenWidth >> 1, fontHeight / 2 - 1, texts[67]);
      }
      animTicks += step;
      g.setClip(0, viewTop, screenWidth, viewHeight);
      g.setColor(0, 0, 0);
      g.fillRect(0, viewTop, screenWidth, viewHeight);
      drawBottomBar(g, 256);
      drawBottomButtons(g, 256, backImage, nextImage);
   }

   /**
    * Clears an area 64 pixels wider and 128 taller than the layout.
    */
   private void fillBlack(Graphics g) {
      g.setClip(0, 0, designWidth + 64, designHeight + 128);
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, designWidth + 64, designHeight + 128);
   }

   /**
    * Shows a resource image centred on black. A load error leaves the screen black.
    */
   private void drawImageFile(Graphics g, String resourceName) {
      try {
         fillBlack(g);
         Image image = Image.createImage(resourceName);
         g.drawImage(image, screenWidth - image.getWidth() >> 1, screenHeight - image.getHeight() >> 1, 20);
      } catch (Exception e) {
      }
   }

   /**
    * Stops and releases the player. Errors from the player are ignored.
    */
   private static void stopMusic() {
      if (music == null) {
         return;
      }
      try {
         music.stop();
         music.close();
      } catch (Exception e) {
      }
      music = null;
   }

   /**
    * Turns sound on or off. The choice is stored only while the loop runs, so the call in
    * `startGame` applies the stored value without writing it. The music is always stopped and
    * restarted only when enabled.
    */
   private void setSoundEnabled(boolean enabled) {
      if (running) {
         soundOn = enabled;
         RecordStorage.getInstance().writeString("Akatis_sound", "" + enabled);
      }
      stopMusic();
      if (enabled) {
         // menuTexts[30] switches the label of the sound entry.
         menuTexts[30] = 26;
         startMusic();
         return;
      }
      menuTexts[30] = 25;
   }

   /**
    * Creates a looping MIDI player for `musicName` when none exists; it starts only with sound on.
    */
   private void startMusic() {
      if (musicName != null && music == null) {
         try {
            music = Manager.createPlayer(getClass().getResourceAsStream(musicName), "audio/midi");
            music.setLoopCount(-1);
            if (soundOn) {
               music.start();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Changes the track. Asking for the current name keeps it playing.
    */
   private void switchMusic(String resourceName) {
      if (resourceName.equals(musicName)) {
         return;
      }
      musicName = resourceName;
      stopMusic();
      startMusic();
   }

   /**
    * One frame of the screen state machine. Each case draws its screen, advances `stateTimer` by
    * `frameDelta` and moves on when its animation ends. Some cases set `stateTimer` to
    * `Integer.MIN_VALUE`: adding a delta keeps it negative, so the next frame takes that case's
    * `stateTimer` < 0 branch and does its loading or saving after the final frame has been shown.
    */
   public final void paint(Graphics g) {
      switch (state) {
         // Splash: the first frame shows the start image, loads the menu art and starts the menu
         // music, and after 256 ticks state 1 opens the menu.
         case 0:
            if (stateTimer == 0) {
               drawImageFile(g, "/start.png");
               loadMenuImages(true);
               musicName = "/menu.mid";
               startMusic();
            }
            stateTimer += frameDelta;
            if (stateTimer > 256) {
               // -`frameDelta` becomes 0 after the next increment.
               stateTimer = -frameDelta;
               setState(1);
               return;
            }
            break;
         // Doors, bars and title slide in over 256 ticks, then state 7.
         case 1:
            stateTimer += frameDelta;
            previousState = state;
            if (stateTimer < 256) {
               drawDoorLeft(g, stateTimer);
               drawNextPanel(g, stateTimer);
               drawBottomBar(g, stateTimer);
               drawBottomButtons(g, stateTimer, backImage, selectedButtonImage);
               drawTopBar(g, stateTimer);
               drawScroll(g, stateTimer, 1);
               return;
            }
            drawDoorLeft(g, 256);
            drawNextPanel(g, 256);
            drawBottomBar(g, 256);
            drawBottomButtons(g, 256, backImage, selectedButtonImage);
            drawTopBar(g, 256);
            drawScroll(g, 256, 1);
            stateTimer = 0;
            setState(7);
            return;
         case 2:
            if (stateTimer != 0) {
               stateTimer = 1;
            }
            if (!loadingText) {
               drawMenu(g);
               return;
            }
            break;
         // Play entry: the level runs while the doors open, then state 12 brings in the HUD and
         // the menu art is freed.
         case 3:
            drawGame(g);
            cameraX = currentLevel != 6 && currentLevel != 7 && currentLevel != 8 ? cameraBase : cameraBase - 224;
            stateTimer += frameDelta;
            if (stateTimer < 256) {
               drawDoorLeft(g, 256 - stateTimer);
               drawNextPanel(g, 256 - stateTimer);
               drawBottomBar(g, 256);
               if (previousState == 102) {
                  drawTopBar(g, 256);
                  drawScroll(g, stateTimer, 0);
                  return;
               }
               break;
            }
            drawBottomBar(g, 256);
            stateTimer = 0;
            setState(12);
            unloadMenuImages(true);
            return;
         // Play. HUD numbers and bars are redrawn only when they change, so most frames touch only
         // the play area.
         case 4:
            drawGame(g);
            if (lastLives != lives) {
               g.setClip(0, 0, screenWidth, screenHeight);
               g.drawImage(topLiveImage, screenWidth - topLiveImage.getWidth(), 0, 20);
               drawCounter(g, screenWidth - livesOffsetX, livesOffsetY, lives);
               lastLives = lives;
            }
            if (lastScore != score) {
               g.setClip(0, 0, screenWidth, screenHeight);
               g.drawImage(topScoreImage, 0, 0, 20);
               drawScore(g, scoreWidth - scoreOffsetX, scoreOffsetY, score);
               lastScore = score;
            }
            if (shownHitPoints != hitPoints) {
               g.setClip(0, 0, screenWidth, screenHeight);
               g.drawImage(bottomRightImage, screenWidth - bottomRightWidth, screenHeight - bottomHeight, 20);
               shownHitPoints = hitPoints;
               // Bar width in pixels: health times `nextWidth` over `maxHitPoints`, rounded.
               int barWidth = hitPoints * ((nextWidth << 8) / maxHitPoints) + 128 >> 8;
               if (barWidth > 0) {
                  int barX = screenWidth - bottomRightWidth + progressOffsetX;
                  int barY = screenHeight - bottomHeight + barOffsetY;
                  g.setClip(barX, barY, barWidth, bottomHeight);
                  g.drawImage(hpImage, barX, barY, 20);
               }
            }
            if (boss != null && bossShownHp != boss.health) {
               g.setClip(0, 0, screenWidth, screenHeight);
               g.drawImage(bottomLeftImage, 0, screenHeight - bottomHeight, 20);
               bossShownHp = boss.health;
               // The bar shows the boss's health against its type's maxHealth, scaled to backWidth.
               int barWidth = boss.health * ((backWidth << 8) / boss.levelType.maxHealth) + 128 >> 8;
               if (barWidth > 0) {
                  g.setColor(255, 0, 0);
                  g.fillRect(barOffsetX, screenHeight - bottomHeight + barOffsetY, barWidth, nextHeight);
               }
               return;
            }
            break;
         // Leaving a level. The doors close, and on the deferred frame it saves and moves on to
         // `pendingState`.
         case 5:
            stateTimer += frameDelta;
            if (stateTimer < 0) {
               System.gc();
               switchMusic("/menu.mid");
               loadMenuImages(true);
               stateTimer = 0;
               resetLevel();
               boolean finished = false;
               // After a completed level (state 27), story mode unlocks the next level; past the
               // cap the story is finished. Difficulty 0 has a cap of 4, so finishing level 4 sets
               // `finished` and the save is deleted.
               if (previousState == 27) {
                  int nextLevel = currentLevel + 1;
                  if (nextLevel > getLevelCap()) {
                     finished = true;
                  } else if (getUnlockedLevel() < nextLevel && !arcadeMode) {
                     setUnlockedLevel(nextLevel);
                  }
               }
               if (finished) {
                  deleteSave();
               } else if (lives >= 0) {
                  // Otherwise the game is saved while lives remain.
                  saveGame();
               }
               if (arcadeMode) {
                  setMenuPage(5);
               }
               setState(pendingState);
               return;
            }
            if (stateTimer < 256) {
               drawDoorLeft(g, stateTimer);
               drawNextPanel(g, stateTimer);
               drawBottomBar(g, 256);
               if (levelGoals[currentLevel] == -1) {
                  drawScroll(g, stateTimer, 1);
               }
               drawTitleCard(g, 72);
               return;
            }
            drawDoorLeft(g, 256);
            drawNextPanel(g, 256);
            drawBottomBar(g, 256);
            drawBottomButtons(g, 256, backImage, nextImage);
            stateTimer = Integer.MIN_VALUE;
            drawTitleCard(g, 72);
            return;
         // After a 96-tick pause the right panel slides away over the menu. Then the shop opens
         // after a finished story level, or the main menu returns.
         case 7:
            stateTimer += frameDelta;
            if (stateTimer < 96) {
               return;
            }
            if (stateTimer < 224) {
               drawMenuRight(g, 256);
               drawDoorLeft(g, 256);
               // (224 - t) << 1 runs from 256 at t = 96 down to 0 at t = 224.
               drawNextPanel(g, 224 - stateTimer << 1);
               if (levelGoals[currentLevel] != -1 && previousState != 101 && previousState != 26
                     && previousState != 20) {
                  drawScroll(g, stateTimer, 1);
                  return;
               }
               break;
            }
            stateTimer = 0;
            if (!arcadeMode && levelCompleted) {
               setMenuPage(20);
               beginUpgrade();
               levelCompleted = false;
               return;
            }
            setState(2);
            return;
         // The panel closes at double speed. Then the level starts, or in arcade mode the shop
         // opens first.
         case 8:
            stateTimer += frameDelta;
            if (stateTimer < 0) {
               stateTimer = 0;
               if (arcadeMode) {
                  setMenuPage(20);
                  beginUpgrade();
                  return;
               }
               unloadMenuImages(false);
               System.gc();
               startLevel();
               setState(3);
               return;
            }
            if (stateTimer < 128) {
               drawNextPanel(g, stateTimer << 1);
               return;
            }
            stateTimer = Integer.MIN_VALUE;
            drawNextPanel(g, 256);
            return;
         // Shop opening: the left door slides away over the preview, then the shop runs in state
         // 11.
         case 9:
            if (!arcadeMode) {
               drawUpgradePreview(g);
            }
            stateTimer += frameDelta;
            if (stateTimer < 256) {
               drawDoorLeft(g, 256 - stateTimer);
               if (arcadeMode) {
                  drawMenu(g);
                  drawNextPanel(g, 256 - stateTimer);
                  drawUpgradePreview(g);
                  drawDoorLeft(g, 256 - stateTimer);
                  return;
               }
               break;
            }
            stateTimer = 0;
            setState(11);
            return;
         // Shop closing. Arcade mode then starts the chosen level; story mode returns to the menu.
         case 10:
            drawUpgradePreview(g);
            stateTimer += frameDelta;
            if (stateTimer < 262) {
               drawDoorLeft(g, stateTimer);
               if (arcadeMode) {
                  drawNextPanel(g, stateTimer);
                  drawTopBar(g, 256);
                  drawScroll(g, stateTimer, 0);
               }
               if (arcadeMode && stateTimer >= 250) {
                  drawTitleCard(g, 72);
                  return;
               }
               break;
            }
            drawDoorLeft(g, 256);
            stateTimer = 0;
            if (arcadeMode) {
               drawNextPanel(g, 256);
               startLevel();
               stateTimer = 0;
               setState(3);
               return;
            }
            setState(2);
            return;
         // Shop: menu and live preview each frame.
         case 11:
            drawMenu(g);
            drawUpgradePreview(g);
            return;
         // HUD bars slide in over the running game for 128 ticks at double rate, then play begins.
         case 12:
            drawGame(g);
            stateTimer += frameDelta;
            if (stateTimer < 128) {
               drawTopLiveBar(g, stateTimer << 1);
               drawTopScoreBar(g, stateTimer << 1);
               drawBottomBar(g, 256);
               drawBottomButtons(g, 256, null, hpImage);
               return;
            }
            drawTopLiveBar(g, 256);
            drawTopScoreBar(g, 256);
            drawBottomBar(g, 256);
            drawBottomButtons(g, 256, null, hpImage);
            stateTimer = 0;
            setState(4);
            return;
         // Game over or quit: the HUD slides out, then the menu art loads and state 5 closes the
         // level.
         case 13:
            previousState = state;
            drawTitleCard(g, 72);
            stateTimer += frameDelta;
            if (stateTimer < 0) {
               stateTimer = 0;
               loadMenuImages(false);
               setState(5);
               return;
            }
            if (stateTimer < 128) {
               int progress = 256 - (stateTimer << 1);
               drawTopBar(g, 256);
               drawTopLiveBar(g, progress);
               drawTopScoreBar(g, progress);
               drawBottomBar(g, 256);
               return;
            }
            drawTopBar(g, 256);
            drawTopLiveBar(g, 0);
            drawTopScoreBar(g, 0);
            drawBottomBar(g, 256);
            drawBottomButtons(g, 0, null, hpImage);
            stateTimer = Integer.MIN_VALUE;
            return;
         // The preview info panel rises over 128 ticks, then the shop continues.
         case 14:
            if (slotA != -1 && slotB != -1 && slotC != -1 && slotD != -1) {
               menuTexts[27] = 23;
            } else {
               menuTexts[27] = -1;
            }
            drawUpgradePreview(g);
            stateTimer += frameDelta;
            if (stateTimer < 128) {
               setWinOffset(stateTimer << 1);
               drawTopScoreBar(g, stateTimer << 1);
               return;
            }
            setWinOffset(256);
            drawTopScoreBar(g, 256);
            stateTimer = 0;
            setState(11);
            return;
         // The info panel lowers, then the shop continues without the score bar.
         case 15:
            drawUpgradePreview(g);
            stateTimer += frameDelta;
            if (stateTimer < 128) {
               setWinOffset(256 - (stateTimer << 1));
               drawTopScoreBar(g, 256 - (stateTimer << 1));
               return;
            }
            setWinOffset(0);
            stateTimer = 0;
            scoreBarY = 0;
            setState(11);
            return;
         // Purchase refused: a message shows for 192 ticks, then the shop continues.
         case 16:
            stateTimer += frameDelta;
            if (stateTimer < 192) {
               scoreBarY = 0;
               drawUpgradePreview(g);
               drawTopScoreBar(g, 256);
               drawScroll(g, 256, 1);
               drawTextCentered(g, screenWidth >> 1, fontHeight / 2 - 1, texts[71]);
               return;
            }
            scoreBarY = scoreHeight;
            stateTimer = 0;
            setState(11);
            return;
         // Score table opening. The doors open, then it stays in state 19.
         case 18:
            drawTransition(g, frameDelta);
            drawScoreTable(g, stateTimer);
            // From here the animation advances at least 10 ticks a frame, so a 256-tick slide
            // takes at most 26 frames.
            if (frameDelta < 10) {
               frameDelta = 10;
            }
            stateTimer += frameDelta;
            if (stateTimer < 256) {
               drawDoorLeft(g, 256 - stateTimer);
               drawNextPanel(g, 256 - stateTimer);
               return;
            }
            stateTimer = 0;
            setState(19);
            return;
         // Score table shown; a key press ends it.
         case 19:
            drawTransition(g, frameDelta);
            drawScoreTable(g, stateTimer);
            stateTimer += frameDelta;
            return;
         // Score table closing, then state 7.
         case 20:
            drawTransition(g, frameDelta);
            drawScoreTable(g, stateTimer);
            if (frameDelta < 10) {
               frameDelta = 10;
            }
            stateTimer += frameDelta;
            if (stateTimer < 256) {
               drawDoorLeft(g, stateTimer);
               drawNextPanel(g, stateTimer);
               return;
            }
            drawDoorLeft(g, 256);
            drawNextPanel(g, 256);
            stateTimer = 0;
            selectedScoreRow = -1;
            setState(7);
            return;
         // Text page opening, then paging in state 22.
         case 21:
            if (stateTimer <= 0) {
               g.setColor(0);
            }
            drawTransition(g, frameDelta);
            drawTextPage(g);
            if (frameDelta < 10) {
               frameDelta = 10;
            }
            stateTimer += frameDelta;
            if (stateTimer < 256) {
               drawDoorLeft(g, 256 - stateTimer);
               drawNextPanel(g, 256 - stateTimer);
               return;
            }
            drawBottomButtons(g, 256, backImage, nextImage);
            setState(22);
            return;
         // Text page shown; keys turn pages or open the level.
         case 22:
            drawTransition(g, frameDelta);
            drawTextPage(g);
            stateTimer += frameDelta;
            return;
         // Level intro text closing. On the deferred frame the level starts.
         case 24:
            if (stateTimer < 0) {
               startLevel();
               stateTimer = 0;
               setState(3);
               return;
            }
            drawTransition(g, frameDelta);
            drawTextPage(g);
            if (frameDelta < 10) {
               frameDelta = 10;
            }
            stateTimer += frameDelta;
            if (stateTimer < 256) {
               drawDoorLeft(g, stateTimer);
               drawNextPanel(g, stateTimer);
               drawTopBar(g, 256);
               return;
            }
            drawDoorLeft(g, 256);
            drawNextPanel(g, 256);
            stateTimer = Integer.MIN_VALUE;
            drawTitleCard(g, 72);
            return;
         // Goal text after a level opens, then paging in state 22.
         case 25:
            if (stateTimer <= 0) {
               g.setColor(0);
            }
            drawTransition(g, frameDelta);
            drawTextPage(g);
            if (frameDelta < 10) {
               frameDelta = 10;
            }
            stateTimer += frameDelta;
            if (stateTimer < 256) {
               drawDoorLeft(g, 256 - stateTimer);
               drawNextPanel(g, 256 - stateTimer);
               return;
            }
            setState(22);
            return;
         // Text closing back to the menu through state 7.
         case 26:
            drawTransition(g, frameDelta);
            drawTextPage(g);
            if (frameDelta < 10) {
               frameDelta = 10;
            }
            stateTimer += frameDelta;
            if (stateTimer < 256) {
               drawDoorLeft(g, stateTimer);
               drawNextPanel(g, stateTimer);
               if (textIndex < 5) {
                  drawScroll(g, stateTimer, 1);
                  return;
               }
               break;
            }
            drawDoorLeft(g, 256);
            drawNextPanel(g, 256);
            stateTimer = 0;
            setState(7);
            return;
         // Level end: the ship flies off the top while the HUD slides out, then the next screen is
         // chosen.
         case 27: {
            // High health keeps any remaining hit from costing a life. `gameRunning` set to false
            // stops firing and the normal ship drawing.
            hitPoints = 2000;
            gameRunning = false;
            levelCompleted = true;
            drawGame(g);
            stateTimer += frameDelta;
            if (stateTimer < 0) {
               // A story level with a goal text shows it in state 25. The last story level leads
               // to the ending and score entry, and other levels return to the menu through state
               // 7.
               loadMenuImages(false);
               if (!arcadeMode && levelGoals[currentLevel] >= 0) {
                  setTextIndex(levelGoals[currentLevel]);
                  pendingState = 25;
               } else if (!arcadeMode && currentLevel == getLevelCap()) {
                  deleteSave();
                  pendingState = 29;
                  showScoreEntry = true;
               } else {
                  pendingState = 7;
               }
               stateTimer = 0;
               setState(5);
               return;
            }
            if (stateTimer < 128) {
               // the ship flies off the top of the screen
               int px = (playerX - cameraOffset + 128 >> 8) + viewLeft;
               // Quadratic climb: at t = 128 the rise is 128 * 128 * `viewHeight` * 4 >> 8, which
               // is `viewHeight` pixels in 1/256 units.
               int rise = stateTimer * stateTimer * viewHeight * 4 >> 8;
               int py = (playerY - rise + 128 >> 8) + viewTop;
               if (equippedD >= 0) {
                  int droneX = dronePosX - cameraOffset + 128 >> 8;
                  int droneY = (dronePosY - rise >> 8) + viewTop;
                  g.setClip(0, viewTop, screenWidth, viewHeight);
                  g.drawImage(shotImages[15 + equippedD], droneX, droneY, 20);
               }
               if (equippedC >= 0) {
                  for (int o = 0; o <= equippedC; o++) {
                     Mover orb = shots[orbSlots[o]];
                     orb.x = -5000;
                     orb.y = -5000;
                  }
               }
               g.setClip(px, py, playerWidth, playerHeight);
               g.drawImage(playerImage, px - (tilt + 16 >> 5) * playerWidth, py, 20);
               int progress = 256 - (stateTimer << 1);
               drawTopLiveBar(g, progress);
               drawTopScoreBar(g, progress);
               drawBottomBar(g, 256);
               drawTopBar(g, 256);
               return;
            }
            drawTopLiveBar(g, 0);
            drawTopScoreBar(g, 0);
            drawBottomBar(g, 256);
            drawTopBar(g, 256);
            stateTimer = Integer.MIN_VALUE;
            return;
         }
         // Quit: `stop` ends the run loop, which then destroys the application.
         case 28:
            stop();
            break;
         case 29:
            // Equipped items count toward the final score at their price, on the first frame only.
            if (stateTimer == 0) {
               if (equippedA != -1) {
                  score += upgradeCosts[equippedA];
               }
               if (equippedC != -1) {
                  score += upgradeCosts[equippedC + 16];
               }
               if (equippedB != -1) {
                  score += upgradeCosts[equippedB];
               }
               if (equippedD != -1) {
                  score += upgradeCosts[equippedD + 18];
               }
            }
            // `resetLevel` runs while `stateTimer` is still 0 or below, which includes the first
            // frame.
            if (stateTimer <= 0) {
               resetLevel();
            }
            drawTransition(g, frameDelta);
            drawScoreTable(g, stateTimer);
            if (frameDelta < 10) {
               frameDelta = 10;
            }
            stateTimer += frameDelta;
            if (stateTimer < 256) {
               drawDoorLeft(g, 256 - stateTimer);
               drawNextPanel(g, 256 - stateTimer);
               if (previousState == 5 && levelGoals[previousLevel] < 0) {
                  break;
               }
               drawScroll(g, stateTimer, 1);
               return;
            }
            stateTimer = 0;
            setState(19);
            return;
         // Same as state 29, for the ending reached through state 103.
         case 30:
            if (stateTimer == 0) {
               if (equippedA != -1) {
                  score += upgradeCosts[equippedA];
               }
               if (equippedC != -1) {
                  score += upgradeCosts[equippedC + 16];
               }
               if (equippedB != -1) {
                  score += upgradeCosts[equippedB];
               }
               if (equippedD != -1) {
                  score += upgradeCosts[equippedD + 18];
               }
            }
            if (stateTimer <= 0) {
               resetLevel();
            }
            drawTransition(g, frameDelta);
            drawScoreTable(g, stateTimer);
            if (frameDelta < 10) {
               frameDelta = 10;
            }
            stateTimer += frameDelta;
            if (stateTimer < 256) {
               drawDoorLeft(g, 256 - stateTimer);
               drawNextPanel(g, 256 - stateTimer);
               if (previousState != 5 && previousState != 103) {
                  drawScroll(g, stateTimer, 1);
                  return;
               }
               break;
            }
            stateTimer = 0;
            setState(19);
            return;
         // Start-up. The first frame shows a logo. The next loads resources and replaces several
         // text entries with fixed strings for the first menu. After 320 ticks the platform prefix
         // selects state 0 or 217.
         case 31:
            if (stateTimer == 0) {
               fillBlack(g);
               drawImageFile(g, "/ge.png");
               stateTimer++;
            } else if (texts == null) {
               loadResources();
               texts[0] = "language";
               texts[1] = "sprache";
               texts[2] = "langue";
               texts[3] = "lingua";
               texts[4] = "lenguaje";
               texts[5] = "sngolul";
               texts[6] = "sngolul";
               texts[7] = "sngolul";
               texts[9] = "sngolul";
               texts[17] = "english";
               texts[18] = "german";
               texts[19] = "italian";
               texts[20] = "french";
               texts[8] = "spanich";
               texts[62] = "";
               setMenuPage(20);
            }
            stateTimer += frameDelta;
            if (stateTimer > 320) {
               stateTimer = 0;
               if (platform.compareTo("NOK") != 0) {
                  setState(217);
                  return;
               }
               setState(0);
               return;
            }
            break;
         // Pause card; keys resume or quit.
         case 32:
            drawTitleCard(g, 41);
            levelCompleted = false;
            previousState = state;
            return;
         // Level selection opening: the doors give way to the level pages.
         case 33:
            drawWipe(g);
            stateTimer += frameDelta;
            if (stateTimer < 256) {
               drawDoorLeft(g, 256 - stateTimer);
               drawNextPanel(g, stateTimer);
            } else {
               drawNextPanel(g, 256);
               setState(34);
               scrollDirection = 0;
            }
            drawScroll(g, 256, 1);
            drawTextCentered(g, screenWidth >> 1, fontHeight / 2 - 1, texts[69]);
            return;
         // Swipe animation at 2 units per tick. Moving to the next page drives `scrollOffset` down
         // to -256 and then increments `pageIndex`. A swipe reversed before crossing 0 stops at 0.
         case 34: {
            int speed = frameDelta * 2;
            if (scrollDirection < 0) {
               if (scrollOffset > 0 && scrollOffset <= speed) {
                  scrollOffset = 0;
                  scrollDirection = 0;
               } else {
                  scrollOffset -= speed;
                  if (scrollOffset <= -256) {
                     scrollOffset = 0;
                     scrollDirection = 0;
                     pageIndex++;
                  }
               }
            } else if (scrollDirection > 0) {
               if (scrollOffset < 0 && scrollOffset >= -speed) {
                  scrollOffset = 0;
                  scrollDirection = 0;
               } else {
                  scrollOffset += speed;
                  if (scrollOffset >= 256) {
                     scrollOffset = 0;
                     scrollDirection = 0;
                     pageIndex--;
                  }
               }
            }
            drawWipe(g);
            return;
         }
         // A level was picked. The door closes, then play starts through an intro text, a title
         // card or directly.
         case 35:
            drawWipe(g);
            stateTimer -= frameDelta;
            if (stateTimer > 0) {
               drawDoorLeft(g, 256 - stateTimer);
               if (!arcadeMode) {
                  drawTopBar(g, 256);
                  drawScroll(g, stateTimer - 120, 1);
                  return;
               }
               break;
            }
            drawDoorLeft(g, 256);
            if (arcadeMode) {
               stateTimer = Integer.MIN_VALUE;
               setTextIndex(levelIntroText[currentLevel]);
               setState(8);
               return;
            }
            if (levelIntroText[currentLevel] >= 0) {
               setTextIndex(levelIntroText[currentLevel]);
               stateTimer = 0;
               setState(21);
               return;
            }
            stateTimer = Integer.MIN_VALUE;
            drawTitleCard(g, 72);
            setState(8);
            return;
         // Asks whether to overwrite the existing save.
         case 36:
            drawTitleCard(g, 42);
            return;
         // Panel closes, then the chosen text page opens.
         case 37:
            stateTimer += frameDelta;
            if (stateTimer < 256) {
               drawNextPanel(g, stateTimer);
               return;
            }
            stateTimer = 0;
            setState(21);
            return;
         // Panel closes, then the score table opens.
         case 38:
            stateTimer += frameDelta;
            if (stateTimer < 256) {
               drawNextPanel(g, stateTimer);
               return;
            }
            stateTimer = 0;
            setState(18);
            return;
         // Back out of level selection through state 7.
         case 101:
            drawWipe(g);
            stateTimer += frameDelta;
            if (stateTimer < 256) {
               drawDoorLeft(g, stateTimer);
               return;
            }
            drawDoorLeft(g, 256);
            stateTimer = 0;
            previousState = state;
            setState(7);
            return;
         // Prompt to resume the interrupted story level.
         case 102:
            drawTitleCard(g, 57);
            previousState = state;
            return;
         // After the last story text, the doors close and the ending score screen follows.
         case 103:
            stateTimer += frameDelta;
            if (stateTimer < 258) {
               drawDoorLeft(g, stateTimer);
               drawNextPanel(g, stateTimer);
               drawScroll(g, stateTimer, 1);
               return;
            }
            stateTimer = 0;
            setState(30);
            return;
         case 104:
            // Confirmed new story game: clears the save, loadout and story unlocks, then writes
            // the record. The arcade record keeps its values, because saveUnlocks only raises them.
            setArcadeMode(false);
            highestLevelOnly = false;
            deleteSave();
            resetProgress();
            setUnlockedLevel(0);
            unlockData = new byte[]{0, 0, 0};
            saveUnlocks("Akatis_story_levels");
            storyPlayed = false;
            previousState = state;
            setState(2);
            return;
         // Shows a card for one frame, then moves to `pendingState`.
         case 105:
            drawTitleCard(g, 72);
            setState(pendingState);
            return;
         // Resume from the menu: the level restarted by the prompt in state 102 slides in, then
         // state 3.
         case 106:
            stateTimer += frameDelta;
            if (stateTimer < 256) {
               drawMenu(g);
               drawNextPanel(g, stateTimer);
               drawTopBar(g, 256);
               drawScroll(g, stateTimer, 0);
               return;
            }
            stateTimer = 0;
            setState(3);
            return;
         // Closing screen: two lines of text for 300 frames, then the loop stops and the
         // application is destroyed.
         case 217:
            stateTimer++;
            fillBlack(g);
            drawTextCentered(g, screenWidth >> 1, (screenHeight >> 2) - fontHeight / 2, "buy akatis");
            drawTextCentered(g, screenWidth >> 1, (screenHeight >> 1) - fontHeight / 2, "www.publisher.example");
            if (stateTimer > 300) {
               stop();
               Main.getInstance().destroy();
               return;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Draws a black band across the middle with one centred text line and both soft key icons.
    */
   private void drawTitleCard(Graphics g, int textId) {
      g.setColor(0);
      g.fillRect(0, (screenHeight >> 1) - fontHeight, screenWidth, fontHeight * 2);
      drawTextCentered(g, screenWidth >> 1, (screenHeight >> 1) - fontHeight / 2, texts[textId]);
      drawBottomButtons(g, 256, backImage, nextImage);
   }

   /**
    * Strict overlap test of two boxes given by their edges; edges that only touch do not count.
    * The overlap rectangle is left in `overlapX0`..`overlapY1`, and callers use its centre for
    * sparks.
    */
   private static boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2,
         int bottom2) {
      overlapX0 = left1 < left2 ? left2 : left1;
      overlapX1 = right1 > right2 ? right2 : right1;
      if (overlapX0 < overlapX1) {
         overlapY0 = top1 < top2 ? top2 : top1;
         overlapY1 = bottom1 > bottom2 ? bottom2 : bottom1;
         if (overlapY0 < overlapY1) {
            return true;
         }
      }
      return false;
   }

   /**
    * Smoke puff in the first free slot. It lives 80 ticks and drifts left 20/256 pixel per tick;
    * nothing is made when the pool is full.
    */
   private static void spawnParticle(int x, int y) {
      for (int i = 0; i < particleLife.length; i++) {
         if (particleLife[i] <= 0) {
            particleLife[i] = 80;
            particleX[i] = x;
            particleY[i] = y;
            particleDX[i] = -65536;
            particleDY[i] = 0;
            particleRate[i] = 20;
            particleAngle[i] = 0;
            return;
         }
      }
   }

   /**
    * Spawns 2 + `amount` / 2 sparks, so damage 10 gives 7. Each takes a free slot with a random
    * direction, a life of 0..`lifeMask` and a rate of `baseRate` plus 0..`rateMask`. Sparks that
    * find no free slot are skipped.
    */
   private static void spawnSparks(int x, int y, int amount, int lifeMask, int rateMask, int baseRate) {
      int count = 2 + (amount >> 1);
      for (int n = 0; n < count; n++) {
         for (int i = 0; i < particleLife.length; i++) {
            if (particleLife[i] <= 0) {
               particleLife[i] = Math.abs(rng.nextInt()) & lifeMask;
               int angle = Math.abs(rng.nextInt()) % 360;
               particleDX[i] = GameUtil.sin(angle);
               particleDY[i] = GameUtil.cos(angle);
               particleX[i] = x;
               particleY[i] = y;
               particleRate[i] = (Math.abs(rng.nextInt()) & rateMask) + baseRate;
               particleAngle[i] = 0;
               break;
            }
         }
      }
   }

   /**
    * Level selection strip: the current page is shifted by the swipe offset, and the neighbouring
    * page comes in from the side the offset points to.
    */
   private void drawWipe(Graphics g) {
      int offset = scrollOffset * doorWidth >> 8;
      g.setClip(0, stripHeight, doorWidth, bottomY);
      drawLevelPage(g, 0, offset, stripHeight, bottomY);
      if (offset > 0) {
         drawLevelPage(g, -1, offset, stripHeight, bottomY);
         drawLevelPage(g, 0, offset, stripHeight, bottomY);
         return;
      }
      if (offset < 0) {
         drawLevelPage(g, 1, offset, stripHeight, bottomY);
      }
   }

   /**
    * Draws the page for `pageIndex` + `pageDelta`, shifted by whole page widths. It shows the
    * chapter picture (frame 0 playable, 1 locked), the number tag and the banner. A pending
    * `redrawFlag` also repaints the surrounding frame once.
    */
   private void drawLevelPage(Graphics g, int pageDelta, int offsetX, int top, int bottom) {
      int frame = getSelectionFrame(pageIndex + pageDelta);
      g.drawImage(chapterImages[frame], offsetX + doorWidth * pageDelta, top + 10, 20);
      drawSelectionTag(g, doorWidth - offsetX - 74 - doorWidth * pageDelta, offsetX, top, doorWidth * pageDelta,
            bottom, frame, pageIndex + pageDelta);
      drawChapterBanner(g, pageIndex + pageDelta, offsetX + doorWidth * pageDelta, top + 24, bottom);
      if (redrawFlag == 1) {
         g.setClip(0, 0, screenWidth, screenHeight);
         if (stateTimer >= 256) {
            drawNextPanel(g, 256);
         }
         redrawFlag = 0;
         drawBottomBar(g, 256);
         drawBottomButtons(g, 256, backImage, nextImage);
         drawTopBar(g, 256);
         drawScroll(g, 256, 1);
         drawTextCentered(g, screenWidth >> 1, fontHeight / 2 - 1, texts[69]);
      }
   }

   /**
    * Each level page uses one of three chapter backgrounds, picked by `pageBackgrounds`.
    */
   private static void drawChapterBanner(Graphics g, int levelIndex, int offsetX, int top, int bottom) {
      Image image = chapterBackgrounds[pageBackgrounds[levelIndex]];
      g.setClip(0, top, doorWidth, bottom - top);
      g.drawImage(image, offsetX, top + 20, 20);
      g.setClip(0, stripHeight, doorWidth, bottom);
   }

   /**
    * Shows the level number from a strip of 15-pixel cells, cut to at most 15 pixels. Nothing is
    * drawn when the visible width is 0 or less.
    */
   private static void drawSelectionTag(Graphics g, int tagWidth, int offsetX, int top, int pageOffset, int bottom,
         int frame, int levelIndex) {
      if (tagWidth > 0) {
         if (tagWidth > 15) {
            tagWidth = 15;
         }
         g.setClip(offsetX + 73 + pageOffset, 45, tagWidth, 12);
         g.drawImage(chapterFonts[frame], offsetX + 72 - levelIndex * 15 + pageOffset, 45, 20);
         g.setClip(0, top, doorWidth, bottom - top);
      }
   }

   /**
    * Frame 0 marks a page that can be started. In story play (highestLevelOnly) only
    * the highest unlocked level qualifies; otherwise any level up to it does.
    */
   private int getSelectionFrame(int levelIndex) {
      if (highestLevelOnly) {
         if (levelIndex == getUnlockedLevel()) {
            return 0;
         }
         return 1;
      }
      if (levelIndex <= getUnlockedLevel()) {
         return 0;
      }
      return 1;
   }

   /**
    * Ready banner while `flashTimer` is below 1200. The middle band opens through widths of 2, 4
    * and 10 pixels with banner frames 0, 1 and 2: the first and last 50 ticks use frame 0, and the
    * next 50 on each side use frame 1.
    */
   private void drawStartFlash(Graphics g) {
      if (flashTimer > 0) {
         g.setColor(0, 0, 0);
         if (flashTimer < 1200) {
            if (flashTimer > 1150 || flashTimer <= 50) {
               g.fillRect(0, (screenHeight >> 1) - 1, screenWidth, 2);
               g.setClip((screenWidth >> 1) - (readyFrameWidth >> 1), (screenHeight >> 1) - (readyFrameHeight >> 1),
                     readyFrameWidth, readyFrameHeight);
               g.drawImage(readyImage, (screenWidth >> 1) - (readyFrameWidth >> 1),
                     (screenHeight >> 1) - (readyFrameHeight >> 1), 20);
               return;
            }
            if (flashTimer > 1100 || flashTimer <= 100) {
               g.fillRect(0, (screenHeight >> 1) - 2, screenWidth, 4);
               g.setClip((screenWidth >> 1) - (readyFrameWidth >> 1), (screenHeight >> 1) - (readyFrameHeight >> 1),
                     readyFrameWidth, readyFrameHeight);
               g.drawImage(readyImage, (screenWidth >> 1) - (readyFrameWidth >> 1) - readyFrameWidth,
                     (screenHeight >> 1) - (readyFrameHeight >> 1), 20);
               return;
            }
            g.fillRect(0, (screenHeight >> 1) - 5, screenWidth, 10);
            g.setClip((screenWidth >> 1) - (readyFrameWidth >> 1), (screenHeight >> 1) - (readyFrameHeight >> 1),
                  readyFrameWidth, readyFrameHeight);
            g.drawImage(readyImage, (screenWidth >> 1) - (readyFrameWidth >> 1) - readyFrameWidth - readyFrameWidth,
                  (screenHeight >> 1) - (readyFrameHeight >> 1), 20);
         }
      }
   }

   /**
    * Draws a two-frame exhaust flame above an actor, offset by the actor sheet's width >> `shift`.
    * It flickers on bit 4 of `elapsedTicks` and is clipped to the view.
    */
   private void drawFlameTag(Graphics g, Image image, int x, int y, int kind, int shift) {
      int tagX = x + (actorImages[kind].getWidth() >> shift) - (image.getWidth() >> 2);
      int tagY = y - image.getHeight();
      int width = image.getWidth() >> 1;
      int height = image.getHeight();
      g.setClip(tagX, Math.max(viewTop, tagY), width, Math.min(height, viewBottom - tagY));
      if ((elapsedTicks & 0x10) > 0) {
         tagX -= width;
      }
      g.drawImage(image, tagX, tagY, 20);
   }

   /**
    * Advances and draws one frame of play. It paints the layers, moves shots with homing, fires
    * the player's weapons and moves particles. It then starts, moves and draws actors with their
    * firing, ramming and shot hits, and tests hostile shots against the ship. Finally it handles
    * death and respawn and draws the ship, particles and hit flash.
    */
   private void drawGame(Graphics g) {
      int delta = frameDelta;
      // Level position passed to the layers: checkpoint ticks plus ticks since the checkpoint.
      int position = elapsedTicks + levelTicks;
      for (int i = 0; i < layers.length; i++) {
         layers[i].paint(g, position);
      }
      g.setClip(0, 0, screenWidth, screenHeight);
      drawStartFlash(g);
      g.drawImage(navArrowImage, 2, bottomY - 5, 20);
      // With no direction key held, leftover movement events are dropped.
      if (!keysHeld[0] && !keysHeld[1] && !keysHeld[2] && !keysHeld[3]) {
         queueTail = queueHead;
      }
      // After a resume, the HUD pieces drawn only on change are repainted once.
      if (redrawFlag == 1) {
         drawTopBar(g, 256);
         drawTopLiveBar(g, 256);
         drawTopScoreBar(g, 256);
         drawBottomBar(g, 256);
         drawBottomButtons(g, 256, null, hpImage);
         drawScore(g, scoreWidth - scoreOffsetX, scoreOffsetY, score);
         drawCounter(g, screenWidth - livesOffsetX, livesOffsetY, lives);
         redrawFlag = 0;
      }
      int lastShot = 0;
      for (int i = 0; i < shotCount; i++) {
         Mover shot = shots[i];
         if (shot != null) {
            if (shot.typeIndex == 13) {
               // homing shot: steer toward the nearest active enemy
               long nearest = Long.MAX_VALUE;
               int nearestX = 0;
               int nearestY = 0;
               for (int a = actorCursor; a < actors.length; a++) {
                  Actor target = actors[a];
                  if (target == null || target.explodeTimer >= 0) {
                     continue;
                  }
                  if (target.segment < 0) {
                     break;
                  }
                  nearestDx = target.posX + (actorWidthFixed[target.kind] >> 1) - shot.x;
                  nearestDy = target.posY + (actorHeightFixed[target.kind] >> 1) - shot.y;
                  nearestDist = (long) nearestDx * nearestDx + (long) nearestDy * nearestDy;
                  nearestDist = Math.abs(nearestDist);
                  if (nearestDist < nearest) {
                     nearest = nearestDist;
                     nearestX = nearestDx;
                     nearestY = nearestDy;
                  }
               }
               if (nearest < Long.MAX_VALUE) {
                  shot.setStep(nearestX, nearestY, GameUtil.sqrt(nearest), delta);
               } else {
                  shot.advance(delta);
               }
            } else {
               shot.advance(delta);
               // Type 24 shots leave a smoke puff every 50 ticks of travel.
               if (shot.typeIndex == 24 && shot.travel > 50) {
                  spawnParticle(shot.x, shot.y + hitOffsetY);
                  shot.travel = 0;
               }
            }
            lastShot = i;
         }
      }
      // Trims the loop bound to one past the last live shot.
      shotCount = lastShot + 1;
      // World position of the view's far edge: scroll distance scaled by lastLayerSpeed, plus
      // the view height. Actors and events trigger against it.
      viewEdge = ((elapsedTicks + levelTicks) * lastLayerSpeed >> 16) + viewHeight;
      int playerLeft = playerX;
      int playerRight = playerLeft + playerWidthFixed;
      int playerTop = playerY;
      int playerBottom = playerY + playerHeightFixed;
      int centerX = playerLeft + (playerWidthFixed >> 1);
      int centerY = playerY + (playerHeightFixed >> 1);
      // Which of the three kind 19 stripes is hidden now; it changes every 170 ticks.
      int stripePhase = elapsedTicks / 170 % 3;
      if (boss != null && boss.kind == 22 && scrolling && boss.bgPosition <= viewEdge) {
         scrolling = false;
      }
      // Weapons fire only while the ship is alive and the level is running.
      if (deathTimer < 0 && gameRunning) {
         if (equippedA >= 0 && equippedA < 12) {
            fireTimerA += delta;
            while (fireTimerA > fireIntervals[equippedA]) {
               fireTimerA -= fireIntervals[equippedA];
               spawnWave(false, centerX, playerY, equippedA);
            }
         }
         if (equippedB >= 12 && equippedB < 16) {
            fireTimerB += delta;
            while (fireTimerB > fireIntervals[equippedB]) {
               fireTimerB -= fireIntervals[equippedB];
               spawnWave(false, centerX, playerY - 1024, equippedB);
            }
         }
         if (equippedC >= 0) {
            // The orbit turns about 90 degrees per 256 ticks, as in the preview, and each orb is
            // centred on its point of an ellipse around the ship.
            int turn = delta * 90 + 128 >> 8;
            for (int o = 0; o <= equippedC; o++) {
               Mover orb = shots[orbSlots[o]];
               orb.angle += turn;
               while (orb.angle >= 360) {
                  orb.angle -= 360;
               }
               orb.x = centerX + (GameUtil.cos(orb.angle) * playerWidthFixed >> 16) - (shotWidthFixed[14] >> 1);
               orb.y = centerY + (GameUtil.sin(orb.angle) * playerHeightFixed >> 16) - (shotHeightFixed[14] >> 1);
            }
         }
         if (equippedD >= 0) {
            // the drone follows the ship on the side chosen by droneOnLeft
            int image = 15 + equippedD;
            int pattern = equippedD * 3;
            // Drone speed cap of 96/256 pixel per tick, 1.5 pixels at 4 ticks. Within reach it
            // snaps onto the spot; otherwise it moves `maxStep` along the direction, using a scale
            // in 1/256.
            int maxStep = 96 * delta;
            int targetX = droneOnLeft ? playerX - shotWidthFixed[image] : playerX + playerWidthFixed;
            int dx = targetX - dronePosX;
            int dy = playerY + playerHeightFixed - shotHeightFixed[image] - droneLifts[equippedD] - dronePosY;
            int distance = GameUtil.sqrt((long) dx * dx + (long) dy * dy);
            if (distance <= maxStep) {
               dronePosX += dx;
               dronePosY += dy;
            } else {
               int scale = (maxStep << 8) / distance;
               dronePosX += dx * scale + 128 >> 8;
               dronePosY += dy * scale + 128 >> 8;
            }
            fireTimerC += delta;
            while (fireTimerC > fireIntervals[pattern]) {
               fireTimerC -= fireIntervals[pattern];
               spawnWave(false, dronePosX + (shotWidthFixed[image] >> 1), dronePosY, pattern);
            }
         }
      }
      // Particles move by direction times rate times ticks, shifted down by 16.
      for (int i = 0; i < particleLife.length; i++) {
         if (particleLife[i] > 0) {
            particleLife[i] -= delta;
            int travel = delta * particleRate[i];
            particleX[i] += particleDX[i] * travel >> 16;
            particleY[i] += particleDY[i] * travel >> 16;
         }
      }
      // Scans actors from `actorCursor` on; leading nulls move the cursor forward.
      for (int a = actorCursor; a < actors.length; a++) {
         if (actors[a] == null) {
            if (a == actorCursor) {
               actorCursor++;
            }
            continue;
         }
         Actor actor = actors[a];
         if (actor.kind >= 64) {
            // level script events
            if (actor.bgPosition <= viewEdge) {
               switch (actor.kind) {
                  case 64:
                     flashTimer = actor.data[1] * 256;
                     break;
                  case 65:
                     // A checkpoint counts only after 768 ticks. It sets `levelTicks` to the
                     // elapsed ticks, restarts `elapsedTicks` at 0, shows the banner and saves.
                     if (elapsedTicks > 768) {
                        flashTimer = 768;
                        levelTicks = elapsedTicks;
                        elapsedTicks = 0;
                        saveGame();
                     }
                     break;
                  case 67:
                     completeLevel();
                     break;
                  default:
                     break;
               }
               // Script events run once and are removed.
               actors[a] = null;
            }
            continue;
         }
         // `segment` >= 0 means the actor has been started.
         if (actor.segment >= 0) {
            if (actor.explodeTimer < 0) {
               actor.update(delta, levelWidth, viewHeight);
            } else {
               if (actor.path == null) {
                  actor.update(delta, levelWidth, viewHeight);
                  if (actor.kind < 16) {
                     actor.posY += actorHeightFixed[actor.kind] - explosionSizeFixed >> 1;
                  }
               }
               actor.explodeTimer += delta;
               if (actor.kind < 16) {
                  // Small enemies vanish after six explosion frames of 32 ticks.
                  if (actor.explodeTimer >= 192) {
                     actors[a] = null;
                     continue;
                  }
               } else if (actor.kind < 20) {
                  if (actor.state == 0) {
                     if (actor.explodeTimer < 192) {
                        actor.posY += actorHeightFixed[actor.kind] - explosionSizeFixed >> 1;
                     } else {
                        actor.posX -= actorWidthFixed[actor.kind] - explosionSizeFixed >> 1;
                        actor.state = 1;
                     }
                  }
               } else if (actor.explodeTimer >= 1280) {
                  actors[a] = null;
                  completeLevel();
                  continue;
               }
            }
         } else {
            // The first actor not yet within its height of the view edge stops the scan, so later
            // entries wait behind it.
            if (actor.bgPosition > viewEdge + actorHeights[actor.kind]) {
               break;
            }
            actor.start(levelWidth, viewHeight, levelTicks, elapsedTicks);
            // Kind 20 and above becomes the boss and resets its bar and explosion spots.
            if (actor.kind >= 20) {
               boss = actor;
               bossShownHp = -1;
               sparkY = null;
               sparkX = null;
               sparkTimers = null;
               bossPhase = 0;
            }
         }
         int left = actor.posX;
         int top = actor.posY;
         int right;
         int bottom;
         // Firing and collisions apply to a live actor that is not a ghost turret. A kind 19
         // stripe takes part only while it is shown.
         if (actor.explodeTimer < 0 && actor.ghostPhase < 0 && (actor.kind != 19 || stripePhase != actor.state)) {
            right = left + actorWidthFixed[actor.kind];
            bottom = top + actorHeightFixed[actor.kind];
            // The stripe's hit box leaves out its bottom 8 pixels.
            if (actor.kind == 19) {
               bottom -= 2048;
            }
            // A negative `fireTimer` means the actor does not fire. Waves come from the box centre
            // with its type's pattern.
            if (actor.fireTimer >= 0) {
               actor.fireTimer += delta;
               while (actor.fireTimer > actor.fireInterval) {
                  actor.fireTimer -= actor.fireInterval;
                  spawnWave(true, left + (actorWidthFixed[actor.kind] >> 1), top + (actorHeightFixed[actor.kind] >> 1),
                        actor.levelType.pattern);
               }
            }
            if (invulnerableTimer < 0 && deathTimer < 0
                  && rectsOverlap(left, top, right, bottom, playerLeft, playerTop, playerRight, playerBottom)) {
               // ramming: both sides lose the same amount of health
               int damage = Math.min(hitPoints, actor.health);
               hitPoints -= damage;
               actor.health -= damage;
               hitFlash = 64;
               hitFlashKind = 1;
               int halfWidth = actorWidthFixed[actor.kind] >> 1;
               int halfHeight = actorHeightFixed[actor.kind] >> 1;
               // A killed actor below kind 20 has its box recentred on the explosion frame.
               if (actor.health <= 0) {
                  actor.explodeTimer = 0;
                  if (actor.kind < 20) {
                     int shiftX = halfWidth - (explosionSizeFixed >> 1);
                     int shiftY = halfHeight - (explosionSizeFixed >> 1);
                     actor.posX += shiftX;
                     actor.posY += shiftY;
                     left += shiftX;
                     top += shiftY;
                     right = left + explosionSizeFixed;
                     bottom = top + explosionSizeFixed;
                  }
               }
               // Losing the last hit point costs a life. The ship is recentred on its explosion by
               // half the size difference, (playerWidth - explosionSize) << 7 in 1/256 px.
               if (hitPoints <= 0) {
                  lives--;
                  deathTimer = 0;
                  playerX += playerWidth - explosionSize << 7;
                  playerY += playerHeight - explosionSize << 7;
               } else {
                  score += actor.levelType.points;
                  comboScore += actor.levelType.points;
                  // A health pickup (type 34) appears at the actor's centre and falls at the last
                  // layer's speed. It is marked hostile so the ship's collision test picks it up.
                  if (comboScore >= comboWindow) {
                     comboScore = 20;
                     int slot = 0;
                     while (shots[slot] != null) {
                        slot++;
                     }
                     shots[slot] = new Mover(true, actor.posX + (halfWidth - 1024), actor.posY + (halfHeight - 1024), 270,
                           lastLayerSpeed >> 8, 34, 0);
                  }
               }
            } else if (actor.kind != 19) {
               for (int s = 0; s < shotCount; s++) {
                  Mover shot = shots[s];
                  if (shot != null && !shot.hostile) {
                     int shotLeft = shot.x;
                     int shotRight = shotLeft + shotWidthFixed[shot.typeIndex];
                     int shotTop = shot.y;
                     int shotBottom = shotTop + shotHeightFixed[shot.typeIndex];
                     if (rectsOverlap(left, top, right, bottom, shotLeft, shotTop, shotRight, shotBottom)) {
                        actor.health -= shot.damage;
                        // Ordinary shots vanish on a hit and orbs survive. Piercing types 9..11
                        // continue while damage is left.
                        if (shot.typeIndex != 9 && shot.typeIndex != 10 && shot.typeIndex != 11) {
                           if (shot.typeIndex != 14) {
                              shots[s] = null;
                           }
                        } else if (actor.health < 0) {
                           // piercing shots keep the damage left over
                           shot.damage = -actor.health;
                        } else {
                           shots[s] = null;
                        }
                        if (actor.health <= 0) {
                           actor.explodeTimer = 0;
                           score += actor.levelType.points;
                           comboScore += actor.levelType.points;
                           int halfWidth = actorWidthFixed[actor.kind] >> 1;
                           int halfHeight = actorHeightFixed[actor.kind] >> 1;
                           // Only kills of path-following actors feed the pickup here, unlike
                           // ramming kills.
                           if (actor.path != null && comboScore >= comboWindow) {
                              comboScore = 20;
                              int slot = 0;
                              while (shots[slot] != null) {
                                 slot++;
                              }
                              shots[slot] = new Mover(true, actor.posX + (halfWidth - 1024), actor.posY + (halfHeight - 1024),
                                    270, lastLayerSpeed >> 8, 34, 0);
                           }
                           if (actor.kind < 20) {
                              int shiftX = halfWidth - (explosionSizeFixed >> 1);
                              int shiftY = halfHeight - (explosionSizeFixed >> 1);
                              actor.posX += shiftX;
                              actor.posY += shiftY;
                              left += shiftX;
                              top += shiftY;
                              right = left + explosionSizeFixed;
                              bottom = top + explosionSizeFixed;
                           }
                           spawnSparks(overlapX0 + overlapX1 >> 1, overlapY0 + overlapY1 >> 1, shot.damage, 255, 31, 20);
                           break;
                        }
                        // Kinds below 16 show their hit frame for 32 ticks; `state` counts it down
                        // when drawn.
                        if (actor.kind < 16) {
                           actor.state = 32;
                        }
                        spawnSparks(overlapX0 + overlapX1 >> 1, overlapY0 + overlapY1 >> 1, shot.damage, 127, 63, 20);
                     }
                  }
               }
            }
         } else {
            // Exploding actors use the square explosion box.
            right = left + explosionSizeFixed;
            bottom = top + explosionSizeFixed;
         }
         // `ghostX` and `ghostY` are fractions of the level size in 1/256, so the products are
         // positions in 1/256 pixels.
         if (actor.ghostPhase >= 0 && actor.explodeTimer < 0) {
            int turretX = actor.ghostX * levelWidth - cameraOffset + 128 >> 8;
            int turretY = (actor.ghostY * viewHeight + 128 >> 8) + viewTop;
            if (turretX < viewRight && turretY < viewBottom && turretX + actorBaseWidths[10] > viewLeft
                  && turretY + actorHeights[10] > viewTop) {
               g.setClip(turretX, Math.max(turretY, viewTop), actorBaseWidths[10],
                     Math.min(actorHeights[10], viewBottom - turretY));
               // Five-frame sheet; the frame steps with ghostPhase every 32 ticks.
               g.drawImage(actorImages[10], turretX - (4 - (actor.ghostPhase >> 5)) * actorBaseWidths[10], turretY, 20);
            }
         }
         // Kind 9 draws its three child parts, last first, with frames 2, 3 and 4 of its
         // five-frame sheet.
         if (actor.kind == 9 && actor.explodeTimer < 0) {
            for (int p = 2; p >= 0; p--) {
               int partX = actor.children[p].posX - cameraOffset + 128 >> 8;
               int partY = (actor.children[p].posY + 128 >> 8) + viewTop;
               if (partX < viewRight && partY < viewBottom && partX + actorBaseWidths[9] > viewLeft
                     && partY + actorHeights[9] > viewTop) {
                  g.setClip(partX, Math.max(partY, viewTop), actorBaseWidths[9],
                        Math.min(actorHeights[9], viewBottom - partY));
                  g.drawImage(actorImages[9], partX - (2 + p) * actorBaseWidths[9], partY, 20);
               }
            }
         }
         // Actors are placed with `cameraOffsetHalf` in whole pixels; shots below use
         // `cameraOffset` in 1/256 pixels.
         int screenLeft = (left + 128 >> 8) - cameraOffsetHalf;
         int screenTop = (top + 128 >> 8) + viewTop;
         int screenRight = (right + 128 >> 8) - cameraOffsetHalf;
         int screenBottom = (bottom + 128 >> 8) + viewTop;
         // Stripe: removed once its rails pass the view bottom. While shown, its image is tiled
         // every 104 pixels from a random start that changes every 16 ticks. The two rails sit 16
         // pixels inside each level edge.
         if (actor.kind == 19) {
            int railY = screenTop - 8;
            if (railY >= viewBottom) {
               actors[a] = null;
            } else {
               g.setClip(0, viewTop, screenWidth, viewHeight);
               if (stripePhase != actor.state) {
                  byte[] data = actor.data;
                  data[0] += delta;
                  if (data[0] >= 16) {
                     data[0] = 0;
                     data[1] = (byte) (Math.abs(rng.nextInt()) % 104);
                  }
                  for (int sx = -data[1]; sx <= screenWidth; sx += 104) {
                     g.drawImage(actorImages[19], sx, screenTop, 20);
                  }
               }
               g.drawImage(actorImages[18], 16 - (cameraOffset + 128 >> 8), railY, 20);
               g.drawImage(actorImages[18], levelWidth - 48 - (cameraOffset + 128 >> 8), railY, 20);
            }
         } else if (screenRight > viewLeft && screenLeft < viewRight && screenBottom > viewTop && screenTop < viewBottom) {
            // Exploding actors below kind 18: kinds 16 and 17 keep their wreck behind the
            // explosion. The explosion sheet advances one frame every 32 ticks.
            if (actor.explodeTimer >= 0 && actor.kind < 18) {
               if (actor.kind >= 16) {
                  int wreckX;
                  int wreckY;
                  if (actor.explodeTimer < 192) {
                     int shiftX = actorWidthFixed[actor.kind] - explosionSizeFixed >> 1;
                     int shiftY = actorHeightFixed[actor.kind] - explosionSizeFixed >> 1;
                     wreckX = left - cameraOffset - shiftX >> 8;
                     wreckY = (top - shiftY + 128 >> 8) + viewTop;
                  } else {
                     wreckX = screenLeft;
                     wreckY = screenTop;
                  }
                  g.setClip(wreckX, Math.max(viewTop, wreckY), actorBaseWidths[actor.kind],
                        Math.min(actorHeights[actor.kind], viewBottom - wreckY));
                  g.drawImage(actorImages[actor.kind], wreckX - actorBaseWidths[actor.kind], wreckY, 20);
               }
               g.setClip(screenLeft, Math.max(viewTop, screenTop), explosionSize,
                     Math.min(explosionSize, viewBottom - screenTop));
               g.drawImage(explosionFrames[explosionFrameIndex[actor.kind]],
                     screenLeft - (actor.explodeTimer >> 5) * explosionSize, screenTop, 20);
            } else {
               g.setClip(screenLeft, Math.max(viewTop, screenTop), actorBaseWidths[actor.kind],
                     Math.min(actorHeights[actor.kind], viewBottom - screenTop));
               // A positive `state` draws frame 1, the hit frame, and counts down.
               if (actor.state > 0) {
                  g.drawImage(actorImages[actor.kind], screenLeft - actorBaseWidths[actor.kind], screenTop, 20);
                  actor.state -= delta;
               } else if (actor.ghostPhase >= 0) {
                  g.drawImage(actorImages[actor.kind], screenLeft - (2 + (actor.ghostPhase >> 5)) * actorBaseWidths[10],
                        screenTop, 20);
               } else if (actor.kind < 20) {
                  g.drawImage(actorImages[actor.kind], screenLeft, screenTop, 20);
               } else {
                  // The boss image disappears 1024 ticks after death, while its explosions
                  // continue until 1280.
                  if (actor.explodeTimer < 1024) {
                     g.drawImage(actorImages[actor.kind], screenLeft, screenTop, 20);
                  }
                  if (actor.explodeTimer >= 0) {
                     // scattered explosions over a dying boss
                     if (sparkTimers == null) {
                        int count = 5;
                        if (actor.kind == 22) {
                           count = 8;
                        }
                        sparkTimers = new int[count];
                        sparkX = new int[count];
                        sparkY = new int[count];
                        for (int sp = 0; sp < count; sp++) {
                           sparkTimers[sp] = Integer.MAX_VALUE;
                        }
                     }
                     boolean spawned = false;
                     // At most one finished spot restarts per frame, each after 192 ticks, at a
                     // new random point.
                     for (int sp = 0; sp < sparkTimers.length; sp++) {
                        if (sparkTimers[sp] >= 192) {
                           if (spawned) {
                              continue;
                           }
                           spawned = true;
                           sparkTimers[sp] = 0;
                           int random = Math.abs(rng.nextInt());
                           // The same random value serves both axes. Subtracting half of
                           // explosionSize centres the explosion frame on the chosen point.
                           sparkX[sp] = random % actorBaseWidths[actor.kind] - (explosionSize >> 1);
                           sparkY[sp] = random % actorHeights[actor.kind] - (explosionSize >> 1);
                        }
                        int sparkLeft = screenLeft + sparkX[sp];
                        int sparkTop = screenTop + sparkY[sp];
                        g.setClip(sparkLeft, Math.max(viewTop, sparkTop), explosionSize,
                              Math.min(explosionSize, viewBottom - sparkTop));
                        // Even spots use explosion sheet 0 and odd ones sheet 2.
                        g.drawImage(explosionFrames[(sp & 1) << 1], sparkLeft - (sparkTimers[sp] >> 5) * explosionSize,
                              sparkTop, 20);
                        sparkTimers[sp] += delta;
                     }
                  }
               }
               // Flames for kinds not in this list: kind 2 gets the large one at quarter width;
               // bosses 20, 21 and 23 get two while the boss bar shows health; others get the
               // small one.
               if (actor.kind != 7 && actor.kind != 8 && actor.kind != 9 && actor.kind != 10 && actor.kind != 12
                     && actor.kind != 14 && actor.kind != 16 && actor.kind != 17 && actor.kind != 22) {
                  if (actor.kind == 2) {
                     drawFlameTag(g, flameImage3, screenLeft, screenTop, actor.kind, 2);
                  } else if (actor.kind == 20 || actor.kind == 21 || actor.kind == 23) {
                     if (bossShownHp > 0) {
                        drawFlameTag(g, flameImage3, screenLeft - 10, screenTop, actor.kind, 1);
                        drawFlameTag(g, flameImage3, screenLeft + 10, screenTop, actor.kind, 1);
                     }
                  } else {
                     drawFlameTag(g, flameImage2, screenLeft, screenTop, actor.kind, 2);
                  }
               }
            }
         } else if (actor.path != null) {
            if (actor.segment == actor.path.lastIndex) {
               actors[a] = null;
            }
         } else if (screenTop >= viewBottom) {
            actors[a] = null;
         }
      }
      // Hostile shots and pickups against the ship, only while it is alive.
      if (deathTimer < 0) {
         for (int s = 0; s < shotCount; s++) {
            Mover shot = shots[s];
            if (shot != null && shot.hostile) {
               int shotLeft = shot.x;
               int shotRight = shotLeft + shotWidthFixed[shot.typeIndex];
               int shotTop = shot.y;
               int shotBottom = shotTop + shotHeightFixed[shot.typeIndex];
               if (rectsOverlap(playerLeft, playerTop, playerRight, playerBottom, shotLeft, shotTop, shotRight,
                     shotBottom)) {
                  boolean consumed = true;
                  // Stun shots, types 29..33, take 5 from the displayed health and raise
                  // `stunTimer` to the shot's damage value.
                  if (shot.typeIndex >= 29 && shot.typeIndex <= 33) {
                     hitPoints = shownHitPoints - 5;
                     if (stunTimer < shot.damage) {
                        stunTimer = shot.damage;
                     }
                     hitFlash = 64;
                     hitFlashKind = 2;
                  } else if (shot.typeIndex == 34) {
                     hitPoints = maxHitPoints;
                     hitFlash = 64;
                     hitFlashKind = 3;
                  } else if (invulnerableTimer < 0) {
                     hitPoints -= shot.damage;
                     hitFlash = 64;
                     hitFlashKind = 1;
                     // Health below zero costs a life and starts the explosion, recentring the
                     // ship as in ramming and ending the scan.
                     if (hitPoints < 0) {
                        lives--;
                        deathTimer = 0;
                        playerX += playerWidth - explosionSize << 7;
                        playerY += playerHeight - explosionSize << 7;
                        break;
                     }
                     spawnSparks(overlapX0 + overlapX1 >> 1, overlapY0 + overlapY1 >> 1, shot.damage, 255, 31, 20);
                  } else {
                     consumed = false;
                  }
                  if (consumed) {
                     shots[s] = null;
                  }
               }
            }
         }
      } else {
         // The save is deleted on the first frame of the final death.
         if (deathTimer == 0 && lives < 0) {
            deleteSave();
         }
         // After the 192-tick explosion in play, the ship respawns at the bottom centre with full
         // health and 512 ticks of protection. With no lives left, the game ends through state 13:
         // to the score table in story mode, or to the menu in arcade.
         if (deathTimer >= 192 && state == 4) {
            if (lives >= 0) {
               invulnerableTimer = 512;
               // `deathTimer` becomes -1 after the increment below.
               deathTimer = -1 - delta;
               hitPoints = maxHitPoints;
               playerX = maxPlayerX >> 1;
               playerY = maxPlayerY;
            } else {
               if (!arcadeMode) {
                  pendingState = 29;
                  showScoreEntry = true;
               } else {
                  pendingState = 7;
               }
               setState(13);
            }
         }
         deathTimer += delta;
      }
      for (int s = 0; s < shotCount; s++) {
         Mover shot = shots[s];
         if (shot != null) {
            int shotX = shot.x - cameraOffset + 128 >> 8;
            int shotY = (shot.y + 128 >> 8) + viewTop;
            int type = shot.typeIndex;
            // Shots from 16 pixels left of the level to `cullRight` that overlap the view are
            // drawn. Others are dropped, except orbs, which are only repositioned.
            if (shot.x > -4096 && shot.x < cullRight && shotY + shotHeights[type] > viewTop && shotY < viewBottom) {
               g.setClip(shotX, Math.max(shotY, viewTop), shotWidths[type], Math.min(shotHeights[type], viewBottom - shotY));
               g.drawImage(shotImages[type], shotX - shot.frame * shotWidths[type], shotY, 20);
            } else if (shot.typeIndex != 14) {
               shots[s] = null;
            }
         }
      }
      if (gameRunning) {
         if (equippedD >= 0) {
            int droneX = dronePosX - cameraOffset + 128 >> 8;
            int droneY = (dronePosY >> 8) + viewTop;
            g.setClip(0, viewTop, screenWidth, viewHeight);
            g.drawImage(shotImages[15 + equippedD], droneX, droneY, 20);
         }
         int px = (playerX - cameraOffset + 128 >> 8) + viewLeft;
         int py = (playerY + 128 >> 8) + viewTop;
         // The ship explosion advances one frame every 32 ticks and stops showing after 192.
         if (deathTimer >= 0) {
            if (deathTimer < 192) {
               g.setClip(px, Math.max(viewTop, py), explosionSize, Math.min(explosionSize, viewBottom - py));
               g.drawImage(explosionFrames[0], px - (deathTimer >> 5) * explosionSize, py, 20);
            }
         } else {
            drawStartFlash(g);
            // blink while invulnerable after a respawn
            if (invulnerableTimer < 0 || (invulnerableTimer & 0x20) == 32) {
               g.setClip(px, py, playerWidth, playerHeight);
               g.drawImage(playerImage, px - (tilt + 16 >> 5) * playerWidth, py, 20);
               int flameX = px + flameOffsetX;
               int flameY = py + flameOffsetY;
               g.setClip(flameX, flameY, flameWidth, Math.min(flameHeight, viewBottom - flameY));
               // The engine flame flickers between its two frames on bit 4 of `elapsedTicks`.
               if ((elapsedTicks & 0x10) > 0) {
                  flameX -= flameWidth;
               }
               g.drawImage(flameImage, flameX, flameY, 20);
               flameTicks += delta;
            }
            if (invulnerableTimer >= 0) {
               invulnerableTimer -= delta;
               // Recomputes the camera from the respawned position while protection lasts.
               moveShip(1, 1, 0);
            }
         }
      }
      for (int i = 0; i < particleLife.length; i++) {
         if (particleLife[i] > 0) {
            int partX = particleX[i] - cameraOffset >> 8;
            int partY = (particleY[i] >> 8) + viewTop;
            g.setClip(partX, partY, 8, 8);
            g.clipRect(0, viewTop, screenWidth, viewHeight);
            // Particle frames are 8 pixels wide. The counter shows frames 0, 1 and 2 once, then
            // loops 3 and 4, because it wraps from 40 back to 24.
            g.drawImage(partImages[i % 5], partX - (particleAngle[i] & 0xfff8), partY, 20);
            particleAngle[i] += delta >> 1;
            while (particleAngle[i] >= 40) {
               particleAngle[i] -= 16;
            }
         }
      }
      if (hitFlash > 0) {
         g.setClip(0, 0, screenWidth, screenHeight);
         // Bar i shows while `hitFlash` * 2 is at least 16 * i, so up to `flashLines` bars show at
         // first and they drop away as `hitFlash` falls.
         for (int i = 0; i < flashLines && (hitFlash << 1) - 16 * i >= 0; i++) {
            switch (hitFlashKind) {
               case 1:
                  g.setColor(255, 0, 0);
                  break;
               case 2:
                  g.setColor(0, 255, 255);
                  break;
               case 3:
                  g.setColor(255, 255, 255);
                  break;
               default:
                  break;
            }
            g.fillRect(i, hudBottom, 8, lineBottom - 11);
            g.fillRect(screenWidth - i - 8, hudBottom, 8, lineBottom - 11);
         }
         hitFlash -= delta;
      }
      // The banner countdown runs down by frame ticks.
      if (flashTimer > 0) {
         flashTimer -= delta;
      }
   }

   /**
    * Level end starts in state 27, which flies the ship off and picks the next screen.
    */
   private void completeLevel() {
      setState(27);
   }

   /**
    * Draws `value` right-aligned, ending at x, taking digits from the right. Negative values draw
    * nothing, and 0 draws one digit.
    */
   private static void drawScore(Graphics g, int x, int y, int value) {
      if (value < 0) {
         return;
      }
      do {
         int digit = value % 10;
         value /= 10;
         x -= scoreDigitWidths[digit];
         g.setClip(x, y, scoreDigitWidths[digit], digitHeight);
         g.drawImage(digitImage, x - scoreDigitOffsets[digit], y, 20);
      } while (value > 0);
   }

   /**
    * Same, with the big font, drawn 15 pixels left and 1 pixel up.
    */
   private static void drawBigScore(Graphics g, int x, int y, int value) {
      if (value < 0) {
         return;
      }
      do {
         int digit = value % 10;
         value /= 10;
         x -= bigDigitWidths[digit];
         g.setClip(x - 15, y - 1, bigDigitWidths[digit], bigFontHeight);
         g.drawImage(bigFont, x - bigDigitOffsets[digit] - 15, y - 1, 20);
      } while (value > 0);
   }

   /**
    * Left-aligned from x: digits are collected lowest first and drawn from the highest.
    */
   private static void drawCounter(Graphics g, int x, int y, int value) {
      if (value < 0) {
         return;
      }
      byte[] digits = new byte[10];
      int last = -1;
      do {
         last++;
         digits[last] = (byte) (value % 10);
      } while ((value /= 10) > 0);
      for (; last >= 0; last--) {
         byte digit = digits[last];
         g.setClip(x, y, scoreDigitWidths[digit], digitHeight);
         g.drawImage(digitImage, x - scoreDigitOffsets[digit], y, 20);
         x += scoreDigitWidths[digit];
      }
   }

   /**
    * Linear search. An unknown character raises the error alert, which also stops the loop, and
    * falls back to glyph 0, the space.
    */
   private int charIndex(char ch) {
      for (int i = 0; i < fontChars.length; i++) {
         if (fontChars[i] == ch) {
            return i;
         }
      }
      showError("UNKNOWN CHAR AT GETCHARINDEX: " + ch + "(" + (byte) ch + ")", null);
      return 0;
   }

   /**
    * Glyphs overlap by one pixel, so each adds its width minus 1.
    */
   private int textWidth(String text) {
      int length = text.length();
      int width = 0;
      for (int i = 0; i < length; i++) {
         int index = charIndex(text.charAt(i));
         width += glyphWidths[index] - 1;
      }
      return width;
   }

   /**
    * Returns where a line from `start` must break: just after a backslash, at the last space
    * before the width is exceeded (`start` itself if no space came), or at the end of the text.
    */
   private int wrapText(String text, int start, int maxWidth) {
      int length = text.length();
      int width = 0;
      int lastSpace = start;
      for (int i = start; i < length; i++) {
         char ch = text.charAt(i);
         if (ch == '\\') {
            return i + 1;
         }
         if (ch == ' ') {
            lastSpace = i;
         }
         int index = charIndex(ch);
         if ((width += glyphWidths[index] - 1) > maxWidth) {
            return lastSpace;
         }
      }
      return length;
   }

   /**
    * Draws glyph by glyph from the font strip, skipping glyphs that start past the screen, with
    * the spacing of `textWidth`.
    */
   private void drawText(Graphics g, int x, int y, String text) {
      g.setClip(0, 0, screenWidth, screenHeight);
      int length = text.length();
      for (int i = 0; i < length; i++) {
         int index = charIndex(text.charAt(i));
         int glyphWidth = glyphWidths[index];
         if (glyphWidth + x >= 0 && x < screenWidth) {
            g.setClip(x, y, glyphWidth, fontHeight);
            g.drawImage(fontImage, x - fontOffsets[index], y, 20);
         }
         x += glyphWidth - 1;
      }
   }

   private void drawTextCentered(Graphics g, int x, int y, String text) {
      drawText(g, x - (textWidth(text) >> 1), y, text);
   }

   private void drawTextRight(Graphics g, int x, int y, String text) {
      drawText(g, x - textWidth(text), y, text);
   }

   /**
    * Events queued and not yet polled.
    */
   private int pendingEvents() {
      return queueTail - queueHead;
   }

   /**
    * Null when empty; a cancelled slot also comes back null while the head still advances.
    */
   private synchronized Cell pollEvent() {
      if (queueHead == queueTail) {
         return null;
      }
      Cell event = inputQueue[queueHead & 0xf];
      inputQueue[queueHead & 0xf] = null;
      queueHead++;
      return event;
   }

   /**
    * Both counters are masked back into 0..15 once both have reached 16.
    */
   private synchronized void queueEvent(Cell event) {
      if (queueTail >= 16 && queueHead >= 16) {
         queueTail &= 0xf;
         queueHead &= 0xf;
      }
      inputQueue[queueTail & 0xf] = event;
      queueTail++;
   }

   /**
    * Returns the still-held event (negative duration) for an action, so that keyReleased can close
    * it.
    */
   private Cell findEvent(int action) {
      for (int q = queueHead; q < queueTail; q++) {
         int slot = q & 0xf;
         if (inputQueue[slot] != null && inputQueue[slot].action == action && inputQueue[slot].duration < 0) {
            return inputQueue[slot];
         }
      }
      return null;
   }

   /**
    * Clears matching events in place. `run` sees the holes as null and rereads the count.
    */
   private void cancelEvents(int action) {
      for (int q = queueHead; q < queueTail; q++) {
         int slot = q & 0xf;
         if (inputQueue[slot] != null && inputQueue[slot].action == action) {
            inputQueue[slot] = null;
         }
      }
   }

   /**
    * Maps the key to an action: -6 and 42 go back, -7 and 35 are the other soft key, and the digit
    * codes 50, 52, 53, 54 and 56 are up, left, fire, right and down. Other keys go through
    * `getGameAction`. The action is then handled by state.
    */
   public final void keyPressed(int keyCode) {
      int time = (int) (System.currentTimeMillis() - lastTick);
      int action = keyCode != -6 && keyCode != 42
            ? keyCode == 52 ? 2
            : keyCode == 53 ? 8
            : keyCode != -7 && keyCode != 35
                  ? keyCode == 54 ? 5 : keyCode == 50 ? 1 : keyCode == 56 ? 6 : getGameAction(keyCode)
                  : -7
            : -6;
      switch (state) {
         // Menus; a key with no game action passes its raw key code.
         case 2:
         case 11:
            if (action != 0) {
               handleMenuAction(action);
               return;
            }
            handleMenuAction(keyCode);
            return;
         // Play: records held directions and queues the event with its time for `run` to replay.
         // -6 empties the queue and pauses; -7 is ignored.
         case 4: {
            if (action == 2) {
               keysHeld[0] = true;
            }
            if (action == 5) {
               keysHeld[1] = true;
            }
            if (action == 1) {
               keysHeld[2] = true;
            }
            if (action == 6) {
               keysHeld[3] = true;
            }
            if (action == -7) {
               return;
            }
            if (action == -6 && state == 4) {
               queueHead = queueTail;
               setState(32);
               return;
            }
            Cell event = new Cell();
            event.time = time;
            event.action = action;
            queueEvent(event);
            return;
         }
         // Score table: fire or a soft key saves an edited name and leaves. Otherwise up and down
         // move the name cursor right and left, and left and right cycle the character through
         // `fontChars`.
         case 19:
            switch (action) {
               case -7:
               case -6:
               case 8:
               case 53:
                  if (selectedScoreRow >= 0) {
                     HighScoreEntry entry = HighScores.getInstance().getScore(selectedScoreRow);
                     entry.setName(new String(nameBuffer));
                     HighScores.getInstance().save();
                  }
                  setMenuPage(5);
                  setState(20);
                  stateTimer = 0;
                  return;
               default:
                  if (selectedScoreRow >= 0) {
                     switch (action) {
                        case 1:
                           if (nameCursor < nameBuffer.length - 1) {
                              nameCursor++;
                           }
                           break;
                        case 2: {
                           int index = charIndex(nameBuffer[nameCursor]);
                           if (index == 0) {
                              index = fontChars.length - 1;
                           } else {
                              index--;
                           }
                           nameBuffer[nameCursor] = fontChars[index];
                           return;
                        }
                        case 5: {
                           int index = charIndex(nameBuffer[nameCursor]);
                           index++;
                           if (index >= fontChars.length) {
                              index -= fontChars.length;
                           }
                           nameBuffer[nameCursor] = fontChars[index];
                           return;
                        }
                        case 6:
                           if (nameCursor > 0) {
                              nameCursor--;
                              return;
                           }
                           break;
                        default:
                           break;
                     }
                     return;
                  }
                  return;
            }
         // Text pages: left or -6 pages back while not on the first page, right or -7 pages
         // forward while pages remain, and fire leaves through `openLevel`.
         case 22:
            if (action != 2 && action != -6) {
               if (action != 5 && action != -7) {
                  if (action != 8 && action != -7) {
                     break;
                  }
                  openLevel();
                  stateTimer = 0;
                  break;
               }
               if (textLine < textLineMax) {
                  textLineOld = textLine;
                  textLine++;
                  stateTimer = 0;
                  return;
               }
               break;
            }
            if (textLine > 0) {
               textLineOld = textLine;
               textLine--;
               stateTimer = 0;
               return;
            }
            break;
         case 28:
            switch (action) {
               case -7:
               case -6:
               case 8:
               case 53:
                  stateTimer = 2000;
                  break;
               default:
                  break;
            }
            return;
         // Pause card: -6 quits, restoring the story loadout saved when play began; -7 resumes.
         case 32:
            if (action == -6) {
               if (!arcadeMode) {
                  score = savedScore;
                  equippedA = savedSlotA;
                  equippedB = savedSlotB;
                  equippedC = savedSlotC;
                  equippedD = savedSlotD;
               }
               setState(13);
               pendingState = 7;
            }
            if (action == -7) {
               setState(4);
               return;
            }
            break;
         // Level selection: back, start the page's level when it is playable, or swipe while no
         // swipe is running.
         case 34:
            if (action == -6) {
               stateTimer = 0;
               if (arcadeMode) {
                  setMenuPage(5);
               }
               setState(101);
               return;
            }
            if ((action == -7 || action == 8) && scrollDirection == 0) {
               if (getSelectionFrame(pageIndex) == 0) {
                  currentLevel = pageIndex;
                  if (arcadeMode) {
                     score = getLevelBudget();
                  }
                  setState(35);
               }
               return;
            }
            if (action == 2 && (pageIndex > 0 || scrollOffset < 0)) {
               scrollDirection = 1;
               return;
            }
            if (action == 5 && (pageIndex < 9 || scrollOffset > 0)) {
               scrollDirection = -1;
               return;
            }
            break;
         // Overwrite prompt: -6 confirms a new game, and -7 returns to the menu.
         case 36:
            if (action == -6) {
               setState(105);
               pendingState = 104;
               return;
            }
            if (action == -7) {
               selectedAction = 0;
               setMenuPage(5);
               setState(2);
               return;
            }
            break;
         // Resume prompt: -6 restores the loadout and restarts the level; -7 returns to the menu.
         case 102:
            if (action == -6) {
               score = savedScore;
               equippedA = savedSlotA;
               equippedB = savedSlotB;
               equippedC = savedSlotC;
               equippedD = savedSlotD;
               startLevel();
               setState(106);
               return;
            }
            if (action == -7) {
               setState(2);
               return;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Leaves a text page. After the last story level it goes to the ending score screen (103); the
    * level's own intro text starts the level (24); any other text returns to the menu (26).
    */
   private void openLevel() {
      if (currentLevel == getLevelCap() && !arcadeMode) {
         deleteSave();
         setState(103);
         showScoreEntry = true;
         return;
      }
      if (textIndex == levelIntroText[currentLevel]) {
         setState(24);
         return;
      }
      setState(26);
   }

   /**
    * Auto-repeat scrolls menus only.
    */
   public final void keyRepeated(int keyCode) {
      if (state == 2 || state == 11) {
         handleMenuAction(getGameAction(keyCode));
      }
   }

   public final void keyReleased(int keyCode) {
      // Releases matter only in the states whose events `run` replays.
      if (state == 4 || state == 12 || state == 3) {
         int time = (int) (System.currentTimeMillis() - lastTick);
         int action = keyCode != -6 && keyCode != 42
               ? keyCode == 52 ? 2
               : keyCode == 53 ? 8
               : keyCode != -7 && keyCode != 35
                     ? keyCode == 54 ? 5 : keyCode == 50 ? 1 : keyCode == 56 ? 6 : getGameAction(keyCode)
                     : -7
               : -6;
         if (action == 2) {
            keysHeld[0] = false;
         }
         if (action == 5) {
            keysHeld[1] = false;
         }
         if (action == 1) {
            keysHeld[2] = false;
         }
         if (action == 6) {
            keysHeld[3] = false;
         }
         Cell event = findEvent(action);
         if (event != null) {
            // time was re-stamped each time run() processed the held key, so this is only the
            // part not yet applied.
            event.duration = time - event.time;
         }
      }
   }

   /**
    * Stops the loop when the screen is hidden, and turns play into the pause card.
    */
   protected final void hideNotify() {
      super.hideNotify();
      stop();
      if (state == 4) {
         setState(32);
      }
   }

   /**
    * Restarts the loop and music when the screen is shown again.
    */
   protected final void showNotify() {
      super.showNotify();
      resume();
   }

   /**
    * Stops the loop and shows the first error in an alert that stays up; later errors are ignored.
    */
   protected final void showError(String message, Throwable error) {
      if (errorShown) {
         return;
      }
      errorShown = true;
      stop();
      System.err.println("Error: " + message);
      if (error != null) {
         error.printStackTrace();
      }
      Alert alert = new Alert("Error", message + ":\n" + error, null, AlertType.ERROR);
      alert.setTimeout(Alert.FOREVER);
      Display.getDisplay(Main.getInstance()).setCurrent(alert);
   }
}
