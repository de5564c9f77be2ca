/*
 * Runs a vertical jumping game on a MIDP canvas. A thread started by the constructor loops through
 * readKeys, updateState and frameDelay, and paint draws the screen chosen by the state field.
 * States are grouped by tens: sound prompt, logo, menu, about text, game, level select and exit
 * dialog. Each group has an update method, a paint method and load/unload methods that swap sprite
 * groups in the shared SpriteSheet on every screen change. Key and pointer callbacks only set step
 * fields, which the update methods act on next frame. During play, updatePlayer chains readInput,
 * collectItems and updatePhysics over a grid of coin and item cells, and the tween array carries
 * every panel's slide and count-up animation.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * All screen layouts, game state and resource tables live in fields shared by the update, paint
 * and input methods. Pointer and key callbacks come from the platform while updateState runs on
 * the canvas's own thread, so the two sides talk only through plain fields such as the step
 * counters and touch flags.
 */
public final class JumperCanvas extends BaseCanvas
   implements Runnable
{
   //----------------------------------------
   // physics

   int accelStep;
   /**
    * Coin-collect speed before division: collectItems sets velocity to sprintTime / jumpDivisor,
    * which is 837 / 20 = 41 per frame with the values set in initLayout.
    */
   int sprintTime;

   // jumper part indices

   final int partIndex0  = 0,
             partIndex1  = 1,
             partIndex2  = 2,
             partIndex3  = 3,
             partIndex4  = 4,
             partIndex5  = 5,
             partIndex6  = 6,
             partIndex7  = 7,
             partIndex8  = 8,
             partIndex9  = 9,
             partIndex10 = 10,
             partIndex11 = 11;

   /**
    * Base cell push; updatePhysics copies it into pushX and pushY every frame before the balloon
    * and magnet add their terms, so these fields themselves never change during play.
    */
   int startOffsetX;
   int startOffsetY;

   // balloon

   int balloonPushX;
   int extraHeight;
   /**
    * Balloon modifiers, each multiplied by balloonLift and shifted right by 8 in updatePhysics, so
    * they reach full size only when the lift has ramped up to 256; balloonPushX instead switches
    * on whole once the lift passes 150.
    */
   int balloonScaleYBoost;
   int balloonSlowdown;
   int balloonGravityBoost;
   /**
    * Milliseconds the balloon stays at full lift (its state 2) before the deflating, blinking
    * phase begins.
    */
   int balloonHoldMs;
   int balloonScaleXBoost;

   int halfWidth;
   int halfHeight;

   // item slot ids

   int slotFire = 1, slotBalloon = 2, slotWeight = 3, slotMagnet = 4;

   // hud

   int coinsDigitsSpacing;
   /**
    * HUD positions in pixels, fixed by initLayout; drawNumber places the first digit at the X
    * value and each further digit one spacing to the right.
    */
   int coinsDigitsX;
   int coinsDigitsY;
   int coinsX;
   int coinsY;

   /**
    * Rise speed forced every frame while fire is active, replacing gravity entirely: 100 * 67 /
    * 160 = 41 world units per frame.
    */
   int fireVelocity;
   /**
    * Time fire stays in state 2; the blinking end phase that follows always lasts 2000 ms.
    */
   int fireHoldMs;

   // decoration alignment

   int alignCenter = 0, alignLeft = 1, alignRight = 2, alignRandom = 3;

   /**
    * Centres of the life-lost panel and of the two big buttons. The sound prompt, exit dialog and
    * result panels draw these buttons 4 * tween[1] below this spot while sliding in, so the
    * buttons travel four times as far as their panel.
    */
   int lifeLostPanelX;
   int lifeLostPanelY;
   int leftBtnX;
   int leftBtnY;
   int rightBtnX;
   int rightBtnY;

   /**
    * Rows of the result panels: three rows statRowSpacing apart, each with a label image offset by
    * statIcon and a number offset by statValue from the row centre.
    */
   int statRowSpacing;
   int statIconOffsetX;
   int statIconOffsetY;
   int statValueSpacing;
   int statValueX;
   int statValueY;
   int statRowX;
   int statRowY;

   /**
    * Hit box of the big result buttons; hitTest treats these as full width and height around the
    * button centre.
    */
   int btnHeight;
   int btnWidth;
   int resultPanelX;
   int resultPanelY;

   /**
    * Sound and music toggles of the pause panel, sharing the soundBtn hit box size.
    */
   int soundBtnX;
   int soundBtnY;
   int musicBtnX;
   int musicBtnY;
   int soundBtnHeight;
   int soundBtnWidth;

   /**
    * Pause panel layout; the buttons follow tween[1] and the panel tween[2] while it slides in.
    */
   int pauseBackX;
   int pauseBackY;
   int pauseResumeX;
   int pauseResumeY;
   int pauseBtnHeight;
   int pauseBtnWidth;
   int pausePanelX;
   int pausePanelY;

   /**
    * Screen y of the ground line, screenHeight - 30. World heights grow upward from it, so a
    * player at height h is drawn at groundY - h before any scrolling.
    */
   int groundY;

   /**
    * Rest position of the first HUD item slot; slot i rests itemSlotSpacing * i lower, 39 pixels
    * apart, and updateSlots eases icons toward that spot.
    */
   int itemSlotSpacing;
   int itemSlotBaseX;
   int itemSlotBaseY;

   /**
    * Player box after scaling: 85 * 67 / 100 = 56 wide and 282 * 67 / 100 = 188 tall; drawPlayer
    * anchors it bottom-centre on the given point.
    */
   int playerHeight;
   int playerWidth;

   /**
    * Defaults restored every frame by updatePhysics and by resetLevel and respawnPlayer before
    * item effects change scaleX, scaleY, jumpDivisor and gravityScale; the scales are passed
    * straight to transformFrame.
    */
   int baseScaleY;
   int baseJumpDivisor;
   int baseGravityScale;
   /**
    * Global size factor of 67 applied with integer division to player, cell and speed constants in
    * initLayout and to part offsets in loadLevel.
    */
   int scalePercent;
   int baseScaleX;
   /**
    * Height above which a fast fall turns into a tumble; below it a falling player simply lands on
    * the ground.
    */
   int fallThreshold;

   int leftArrowX;
   int leftArrowY;

   /**
    * Number of levels (6). It sizes the orbit, unlock and picture loops, so initLayout has to run
    * before initArrays allocates those arrays.
    */
   int levelCount;

   int flame1X;

   int livesDigitsSpacing;
   int livesDigitsX;
   int livesDigitsY;
   int livesX;
   int livesY;

   int menuHintX;
   int menuHintY;

   /**
    * Box around the orbit centre in which a short tap starts the selected level.
    */
   int tapHitHeight;
   int tapHitWidth;
   /**
    * Right shift applied to vertical drag distance on the level orbit: a 30-pixel drag turns the
    * orbit 15 degrees.
    */
   int dragShift;

   // level select orbit

   int orbitRadius;
   /**
    * Degrees the orbit turns per frame while up or down is held.
    */
   int rotationStep;
   /**
    * Screen centre of the orbit; levels are drawn at orbitX and orbitY plus their rotated y.
    */
   int orbitX;
   int orbitY;

   int upBtnX;
   int upBtnY;
   int downBtnX;
   int downBtnY;
   int arrowBtnHeight;
   int arrowBtnWidth;

   int levelBackX;
   int levelBackY;
   int playBtnX;
   int playBtnY;
   int playHitHeight;
   int playHitWidth;

   int levelSelectTitleX;
   int levelSelectTitleY;

   // magnet

   int magnetGravity;
   /**
    * Magnet push in pixels per frame; with pushX equal to pushY, animateCells shifts neighbouring
    * coins on both axes toward the player.
    */
   int magnetPushX;
   int magnetPushY;
   /**
    * Time the magnet stays in state 2 before its 2000 ms blinking end phase.
    */
   int magnetHoldMs;

   // column boundaries

   int col1X;
   /**
    * Column boundaries at multiples of cellWidth, 48, 96, 144 and 192 pixels; updatePlayer maps
    * playerX to one of the five columns with them.
    */
   int col2X;
   int col3X;
   int col4X;

   /**
    * Amplitude in pixels of the cell wobble, cellHeight / 2 = 39; wobbleStep is the phase advance
    * per frame over a cycle of 4 * wobbleRange.
    */
   int wobbleRange;
   int wobbleStep;
   int columnCount;

   // menu items

   int item1X;
   int item1Y;
   int item2X;
   int item2Y;
   int item3X;
   int item3Y;

   int musicToggleX;
   int musicToggleY;
   int soundToggleX;
   int soundToggleY;

   int menuBackX;
   int menuBackY;
   int titleX;
   int titleY;
   int menuInfoX;
   int menuInfoY;

   int bestScoreSpacing;
   int bestScoreX;
   int bestScoreY;
   int bestScoreLabelX;
   int bestScoreLabelY;

   int menuHitHeight;
   int menuHitWidth;

   int cellHeight;
   int cellWidth;

   int flame2X;

   int rightArrowX;
   int rightArrowY;
   int pauseButtonX;
   int pauseButtonY;

   // about

   int aboutScrollX;
   int aboutScrollY;
   int aboutX;
   int aboutY;
   int aboutBackX;
   int aboutBackY;
   /**
    * Travel of the scroll thumb in pixels; paintAbout maps the whole scroll range of the text onto
    * it.
    */
   int scrollBarLength;
   int scrollBarX;
   int scrollBarY;
   int aboutHitHeight;
   int aboutHitWidth;
   /**
    * Friction for the about text: the most the scroll speed loses per frame.
    */
   int maxScrollStep;
   /**
    * Size of the text window; text taller than aboutTextH scrolls, shorter text stays fixed and
    * shows no thumb.
    */
   int aboutTextH;
   /**
    * Scroll speed in pixels per frame set while up or down is held.
    */
   int scrollSpeed;
   int aboutTextW;
   int aboutTextX;
   int aboutTextY;
   int aboutTitleX;
   int aboutTitleY;

   int scoreDigitsSpacing;
   int scoreDigitsX;
   int scoreDigitsY;
   int scoreCounterX;
   int scoreCounterY;

   /**
    * Screen y the player may rise to; above it the world is shifted down instead of the player
    * moving up the screen.
    */
   int scrollMargin;
   /**
    * Edge strips of this width steer the player on the ground; the same width and height form the
    * pause button's hit box.
    */
   int touchZoneHeight;
   int touchZoneWidth;
   /**
    * Launch numerator: the jump sets velocity to jumpImpulse / jumpDivisor, 1256 / 20 = 62 units
    * per frame with the default layout.
    */
   int jumpImpulse;

   // touch

   boolean downTouch;
   /**
    * Touch versions of held keys, set by pointerPressed and cleared by pointerReleased in the
    * states that read them.
    */
   boolean leftTouch;
   boolean rightTouch;
   boolean upTouch;

   int logoX;
   int logoY;
   /**
    * Hit centres and box of the yes and no buttons, used by the sound prompt and the exit dialog.
    */
   int dialogNoX;
   int dialogNoY;
   int logoClipX;
   int logoClipY;
   int dialogYesX;
   int dialogYesY;
   int dialogBtnHeight;
   int dialogBtnWidth;
   int dialogPanelX;
   int dialogPanelY;

   /**
    * Added to jumpDivisor while the weight is active, so each coin gives 837 / (20 + 6) = 32
    * instead of 41.
    */
   int weightBoost;
   int weightHoldMs;

   /**
    * Looked up once by loadLevel; while it is null, readInput uses keys and touch alone and the
    * tutorial shows the key tip.
    */
   private Accelerometer accelerometer;

   /**
    * Limits the accelerometer lookup to the first level load.
    */
   boolean accelerometerChecked = false;
   int tick = 0;
   int tickStep = 0;
   int cursorIndex = 0;
   int[] scoreTable;
   /**
    * Counts 0..9 during play while there is no accelerometer and nothing is touched; paintGame
    * folds it into a 0..5..1 swing for the steering arrows.
    */
   int arrowPhase;

   private SoundPlayer soundPlayer;
   private Ticker ticker;

   // item effects

   int balloonState;
   /**
    * Ramp from 0 to 256 that scales every balloon modifier; collectItems moves it by 5 per frame.
    */
   int balloonLift;
   /**
    * Start times are milliseconds masked to 31 bits so they fit a non-negative int; every duration
    * check subtracts them from the current masked time.
    */
   int balloonStartMs;
   /**
    * Every item effect runs the same cycle: 0 off, 1 just collected, 2 active until its hold time
    * passes, 3 blinking end phase, then back to 0 with its HUD slot cleared.
    */
   int fireState;
   /**
    * Flame frame counter cycling 0..2, advanced by updatePhysics while fire is on.
    */
   int fireFrame;
   int fireStartMs;
   int magnetState;
   int magnetStartMs;
   int weightState;
   int weightStartMs;

   // slots

   int[][] slots;
   /**
    * Maps an item id minus one (fire 1, balloon 2, weight 3, magnet 4) to the slots row showing
    * its icon; slots rows hold item id, x, y and a blink counter, and updateSlots keeps this index
    * in step when icons move up.
    */
   int[] slotIndex;

   /**
    * Current orbit rotation in degrees; while keys or touch act it is normalised into 0..359.
    */
   int orbitAngle;
   /**
    * Angle the orbit eases toward, a multiple of orbitStep that may be 360, or -1 while the player
    * is still turning it.
    */
   int orbitTarget;
   /**
    * Previous target, skipped by the next key-driven snap so that each key press lands on a
    * different level.
    */
   int lastOrbitTarget;
   /**
    * Degrees between neighbouring levels on the orbit: 360 / 6 = 60.
    */
   int orbitStep;

   int coins;
   /**
    * Index into animFrames; animFrame picks a step of that sequence, and each step is a row number
    * of parts.
    */
   int anim;
   int animFrame;

   /**
    * Animation scratch for the current screen: [0] and [1] are slide offsets eased to 0, [2] a
    * third offset on the pause panel, and on the result panels [2..4] are targets and [5..7] the
    * counters that climb to them.
    */
   int[] tween;
   /**
    * -1 during play; set to the height at which a tumble became fast enough. After that the camera
    * and row window stay there and updateGameState counts a lost life.
    */
   int fallHeight;

   /**
    * Sprite groups are arrays of {image id, path}; SpriteSheet.loadGroup and unloadGroup take a
    * group index into one of these tables.
    */
   String[][][] exitGroups =
                  {
                     {
                        {"35", "/g/btn_big.png"}, {"36", "/g/btn_big_a.png"},
                        {"41", "/g/slot_big.png"},
                        {"50", "/g/bg.png"},
                        {"110", "/g/str_wanna-exit.png"},
                        {"101", "/g/btn_big_yes.png"},
                        {"102", "/g/btn_big_no.png"}
                     }
                  };

   int loadPhase;

   /**
    * Static and true until run starts, so paint draws nothing before the frame loop is going.
    */
   static boolean initializing = true;

   /**
    * Rows of {image id, x, world y}, built by placeDecorations with y growing from row to row.
    */
   short[][] decorations;

   /**
    * Per level, the decoration choices as {image id, alignment}; the alignment is one of
    * alignCenter, alignLeft, alignRight or alignRandom.
    */
   int[][][] decorationSets =
                  {
                     {{23, 0}, {24, 0}},
                     {{23, 1}, {24, 0}},
                     {{23, 2}, {24, 3}},
                     {{23, 2}, {24, 1}},
                     {{23, 3}, {24, 3}, {25, 2}, {26, 3}},
                     {{23, 1}, {24, 0}, {25, 0}, {26, 0}}
                  };

   private JumperCanvas self;

   /**
    * Index 0 holds the sprites used in play (fire, stars, coins, items and slot icons), 2 the HUD,
    * 3 the pause and result panels, and 4 + level each level's background, all levels reusing ids
    * 22 to 26.
    */
   String[][][] gameGroups =
                  {
                     {
                        {"0", "/g/jumper/fire.png"},
                        {"1", "/g/jumper/smoke.png"},
                        {"2", "/g/jumper/stars0.png"},
                        {"3", "/g/jumper/stars1.png"},
                        {"4", "/g/jumper/stars2.png"},
                        {"5", "/g/coin0.png"},
                        {"6", "/g/coin1.png"},
                        {"7", "/g/coin2.png"},
                        {"8", "/g/coin3.png"},
                        {"11", "/g/balloon2.png"},
                        {"12", "/g/magnet.png"},
                        {"13", "/g/star0.png"},
                        {"15", "/g/fire.png"},
                        {"16", "/g/bomb.png"},
                        {"17", "/g/weight.png"},

                        // item icons
                        {"131", "/g/bico_fire.png"},
                        {"132", "/g/bico_balloon.png"},
                        {"133", "/g/bico_weight.png"},
                        {"134", "/g/bico_magnet.png"}
                     },
                     // 1
                     new String[0][],
                     // 2
                     {
                        {"28", "/g/arw_left.png"},
                        {"29", "/g/arw_right.png"},
                        {"30", "/g/coins_counter.png"},
                        {"31", "/g/score_counter.png"},
                        {"32", "/g/btn_pause.png"},
                        {"37", "/g/btn.png"}, {"38", "/g/btn_a.png"}
                     },
                     // 3
                     {
                        {"33", "/g/btn_big_pause.png"},
                        {"34", "/g/btn_big_back.png"},
                        {"35", "/g/btn_big.png"}, {"36", "/g/btn_big_a.png"},
                        {"39", "/g/btn_sounds.png"}, {"40", "/g/btn_music.png"},
                        {"41", "/g/slot_big.png"},
                        {"42", "/g/slot_long.png"},
                        {"43", "/g/str_pause.png"},
                        {"44", "/g/str_game-over.png"},
                        {"45", "/g/str_coins.png"},
                        {"46", "/g/str_score.png"},
                        {"47", "/g/str_max-height.png"},
                        {"48", "/g/btn_big_restart.png"},
                        {"49", "/g/btn_big_next.png"},
                        {"130", "/g/str_level-complete.png"},
                        {"135", "/g/str_opppss.png"},
                        {"136", "/g/lives_counter.png"}
                     },
                     // 4
                     {
                        {"22", "/g/gamebg1.png"},
                        {"23", "/g/gamebg1a.png"},
                        {"24", "/g/gamebg1b.png"}
                     },
                     // 5
                     {
                        {"22", "/g/gamebg4.png"},
                        {"23", "/g/gamebg4a.png"},
                        {"24", "/g/gamebg1b.png"}
                     },
                     // 6
                     {
                        {"22", "/g/gamebg6.png"},
                        {"23", "/g/gamebg6a.png"},
                        {"24", "/g/gamebg6b.png"},
                        {"25", "/g/gamebg6c.png"},
                        {"26", "/g/gamebg6d.png"}
                     },
                     // 7
                     {
                        {"22", "/g/gamebg1.png"},
                        {"23", "/g/gamebg3a.png"},
                        {"24", "/g/gamebg3b.png"}
                     },
                     // 8
                     {
                        {"22", "/g/gamebg4.png"},
                        {"23", "/g/gamebg5a.png"},
                        {"24", "/g/gamebg5b.png"},
                        {"25", "/g/gamebg5c.png"},
                        {"26", "/g/gamebg5d.png"}
                     },
                     // 9
                     {
                        {"22", "/g/gamebg6.png"},
                        {"23", "/g/gamebg2a.png"},
                        {"24", "/g/gamebg2b.png"},
                        {"25", "/g/gamebg2c.png"},
                        {"26", "/g/gamebg2d.png"}
                     }
                  };

   /**
    * Entries 0 to 2 are control tips and 3 + level each level's first tip; all use id 27, so only
    * one tip can be loaded at a time and each swap unloads the previous one.
    */
   String[][][] tipGroups =
                  {
                     {{"27", "/g/tip1_0.png"}},
                     {{"27", "/g/tip1_1.png"}},
                     {{"27", "/g/tip2.png"}},

                     {{"27", "/g/tip0_0.png"}},
                     {{"27", "/g/tip0_1.png"}},
                     {{"27", "/g/tip0_2.png"}},
                     {{"27", "/g/tip0_3.png"}},
                     {{"27", "/g/tip0_4.png"}},
                     {{"27", "/g/tip0_5.png"}}
                  };

   private SaveManager saveManager;

   public int screenHeight;

   /**
    * End of the row window [rowStart, rowEnd) that drawCells and animateCells process: eight rows
    * around the player, computed by updatePlayer.
    */
   int rowEnd;
   /**
    * Highest points so far; raised on game over, level complete and leaving from pause, and stored
    * by saveSettings.
    */
   int bestScore;

   // button highlights

   int leftHighlight;
   /**
    * Pressed-button flags. A handler sets one for a single frame before the step that acts, so the
    * press is visible before the screen changes.
    */
   int rightHighlight;
   int item1Highlight;
   int item2Highlight;
   int item3Highlight;
   int item4Highlight;

   /**
    * Velocity lost per frame. updatePhysics sets it to accelStep - (2 - level), 2 on level 0 up to
    * 7 on level 5, minus magnetGravity while the magnet is active.
    */
   int gravity;

   // jumper animation sequences (indices into parts)

   int[][] animFrames =
                  {
                     {0}, {1}, {2}, {3}, {4}, {5, 5, 6, 6}, {7}, {8, 8, 9, 9, 10, 10},
                     {11, 11, 11, 11, 11, 11, 12, 12, 12, 12, 12, 12, 13, 13}, {14, 14, 15, 15}, {16, 16, 17, 17},
                     {19, 19, 19, 19, 19, 19, 19, 19, 20, 20, 20, 20, 20, 20, 20, 19, 19, 19, 19, 19, 19, 19, 19}
                  };

   /**
    * Per-frame push applied to cells near the player in animateCells; rebuilt every frame from the
    * start offsets plus balloon and magnet terms.
    */
   int pushX;
   int pushY;
   int rowOffset;
   int playerColumn;

   /**
    * Rows of (part id, x, y) triples. loadLevel replaces these literals with loaded data and
    * unloadLevel sets the array to null, so drawing or transforming the player needs a loaded
    * level.
    */
   int[][] parts =
                  {
                     {0, 0, -6}, {1, -11, -29}, {1, 11, -29}, {2, -11, -29}, {2, 11, -29}, {3, 0, 0}, {4, 0, 0},
                     {5, 0, 0}, {6, 0, 30}, {7, 0, 30}, {8, -34, -6}, {9, 34, -4}, {10, -34, -6}, {11, 34, -4},
                     {8, -34, -6}, {9, 34, -4}
                  };

   int scaleY;
   /**
    * Divides jumpImpulse and sprintTime into launch and coin speeds; the balloon lowers it and the
    * weight raises it, and updatePhysics resets it to baseJumpDivisor each frame.
    */
   int jumpDivisor;

   /**
    * Rows of {path, three flags written as "1" or "0"} passed to SpriteSheet.loadFrames.
    */
   String[][][] jumperFrames =
                  {
                     {
                        {"/g/jumper/body_1.png", "1", "1", "0"},
                        {"/g/jumper/eye_1_1.png", "1", "0", "0"},
                        {"/g/jumper/eye_1_2.png", "1", "0", "0"},
                        {"/g/jumper/mouth_1_1.png", "1", "0", "0"},
                        {"/g/jumper/mouth_1_2.png", "1", "0", "0"},
                        {"/g/jumper/mouth_1_3.png", "1", "0", "0"},
                        {"/g/jumper/feet_1_1.png", "1", "0", "0"},
                        {"/g/jumper/feet_1_2.png", "1", "0", "0"},
                        {"/g/jumper/larm_1_1.png", "1", "0", "0"},
                        {"/g/jumper/rarm_1_1.png", "1", "0", "0"},
                        {"/g/jumper/larm_1_2.png", "1", "0", "0"},
                        {"/g/jumper/rarm_1_2.png", "1", "0", "0"},
                        {"/g/jumper/body_2.png", "0", "0", "0"},
                        {"/g/jumper/arm_2_1.png", "0", "0", "0"},
                        {"/g/jumper/arm_2_2.png", "0", "0", "0"},
                        {"/g/jumper/feet_2_1.png", "0", "0", "0"},
                        {"/g/jumper/feet_2_2.png", "0", "0", "0"},
                        {"/g/jumper/eye_1_1.png", "1", "0", "0"},
                        {"/g/jumper/eye_1_2.png", "1", "0", "0"}
                     }
                  };

   // player state

   int playerAngle;
   /**
    * Snapshots taken at the start of updatePlayer. They tell whether transformPlayer must run
    * again, and lastX and lastY give the motion the body tilts along.
    */
   int lastAngle;
   int lastScaleX;
   int lastX;
   int lastY;
   /**
    * Extra gravity factor in 1/256 steps; baseGravityScale is 0, so only the balloon makes it
    * nonzero.
    */
   int gravityScale;
   int playerRow;
   /**
    * Vertical speed in world units per frame, positive upward; it is added to playerY before
    * gravity is taken off.
    */
   int velocity;
   int scaleX;
   int playerX;
   int playerY;

   /**
    * When true, cells off the player's neighbourhood follow a triangle-wave vertical wobble in
    * animateCells.
    */
   boolean wobble = false;

   int level;

   /**
    * 1 for each playable level. Index 0 starts unlocked, and finishing a level unlocks the next
    * one.
    */
   int[] unlocked;

   /**
    * World height of each level; resetLevel derives rowCount from it, for example 30000 / 79 = 379
    * rows.
    */
   int[] levelHeights = {30000, 40000, 50000, 60000, 60000, 60000};

   /**
    * Per level, the rotated x and y around the orbit centre and a scale of 0..256 taken from x.
    */
   int[][] orbitPositions;
   /**
    * Marks used by the draw-order sort in rotateOrbit.
    */
   int[] orbitUsed;
   /**
    * Level indices sorted by orbit x, drawn in that order so the largest picture ends on top.
    */
   int[] orbitOrder;

   /**
    * The first levelCount entries are the unlocked pictures and the next levelCount the locked
    * ones; each is a path and three flags.
    */
   String[][][] levelPictures =
                  {
                     {{"/g/level_pic0.png", "0", "1", "0"}},
                     {{"/g/level_pic3.png", "0", "1", "0"}},
                     {{"/g/level_pic5.png", "0", "1", "0"}},
                     {{"/g/level_pic2.png", "0", "1", "0"}},
                     {{"/g/level_pic4.png", "0", "1", "0"}},
                     {{"/g/level_pic1.png", "0", "1", "0"}},
                     {{"/g/level_pic0x.png", "0", "1", "0"}},
                     {{"/g/level_pic3x.png", "0", "1", "0"}},
                     {{"/g/level_pic5x.png", "0", "1", "0"}},
                     {{"/g/level_pic2x.png", "0", "1", "0"}},
                     {{"/g/level_pic4x.png", "0", "1", "0"}},
                     {{"/g/level_pic1x.png", "0", "1", "0"}}
                  };

   /**
    * Level-select screen sprites, loaded and freed as one group.
    */
   String[][][] levelSelectGroups =
                  {
                     // 0- level select
                     {
                        {"34", "/g/btn_big_back.png"}, {"35", "/g/btn_big.png"}, {"36", "/g/btn_big_a.png"},
                        {"37", "/g/btn.png"}, {"38", "/g/btn_a.png"},
                        {"41", "/g/slot_big.png"},
                        {"50", "/g/bg.png"},
                        {"90", "/g/str_select-level.png"},
                        {"91", "/g/btn_big_play.png"},
                        {"92", "/g/btn_up.png"},
                        {"93", "/g/btn_down.png"}
                     }
                  };

   /**
    * Attempts left: starts at 3, the HUD shows lives - 1, and reaching 0 brings the game-over
    * panel.
    */
   int lives;
   int rowStart;

   // level grid

   short[][] cells;

   /**
    * Background parallax in 1/256 steps: when the world scrolls by s pixels, the background moves
    * s * rate >> 8.
    */
   int bgScrollRate;
   /**
    * Number of grid rows of the current level, levelHeights[level] / cellHeight.
    */
   int rowCount;

   /**
    * Per cell: x push, y push and wobble phase, in pixels. drawCells adds the pushes, and
    * collectItems uses them to decide when a neighbouring cell has reached the player.
    */
   short[][][] cellOffsets;

   String[][][] menuGroups =
                  {
                     {
                        {"50", "/g/bg.png"},
                        {"80", "/g/name2.png"},
                        {"37", "/g/btn.png"}, {"38", "/g/btn_a.png"},
                        {"60", "/g/btn_back.png"},
                        {"61", "/g/btn_x.png"},
                        {"62", "/g/btn_i.png"},
                        {"63", "/g/btn_vbig.png"}, {"64", "/g/btn_vbig_a.png"}, {"65", "/g/btn_vbig_sounds.png"}, {"66", "/g/btn_vbig_music.png"},
                        {"67", "/g/str_play.png"},
                        {"68", "/g/str_settings.png"},
                        {"69", "/g/str_about.png"},
                        {"70", "/g/score_hiscore.png"},
                        {"71", "/g/btn_vbig_s.png"}
                     }
                  };

   /**
    * 0 for the main menu, 1 for the music and sound page; menuItem is the keyboard selection
    * within the current page.
    */
   int menuPage;
   int menuItem;
   int timeLimit = 7200;
   int pauseTime = 0;
   /**
    * 1 when the orbit was turned by touch and should settle on the nearest level, 0 after key
    * rotation so it settles on a level other than the last one.
    */
   int snapToNearest;

   private KeyState keyState;

   /**
    * 1 while standing, 0 in the air; chooses between ground and air steering in readInput and
    * between touch layouts in pointerPressed.
    */
   int onGround;
   /**
    * Set while the canvas is hidden; updateState does nothing until showNotify clears it.
    */
   boolean hidden;

   /**
    * Pointer movement since the previous drag event; pressX and pressY keep the press point so
    * pointerReleased can tell a tap from a drag.
    */
   int dragDX;
   int dragDY;
   boolean touchDown;
   int pressX;
   int lastPointerX;
   int pressY;
   int lastPointerY;

   /**
    * Animation and frame before this frame's update, compared afterwards to decide whether to
    * re-transform.
    */
   int lastAnim;
   int lastAnimFrame;

   /**
    * Sound prompt sprites: panel, question and yes/no buttons.
    */
   String[][][] soundPromptGroups =
                  {
                     {
                        {"35", "/g/btn_big.png"}, {"36", "/g/btn_big_a.png"},
                        {"41", "/g/slot_big.png"},
                        {"50", "/g/bg.png"},
                        {"100", "/g/str_enable-sound.png"},
                        {"101", "/g/btn_big_yes.png"},
                        {"102", "/g/btn_big_no.png"}
                     }
                  };

   int loadIndex;

   /**
    * Index 0 is shared by both text pages, 1 is the about title, 2 the instructions title, and 3
    * the two logo pictures named by "<p>" lines.
    */
   String[][][] aboutGroups =
                  {
                     {
                        {"37", "/g/btn.png"}, {"38", "/g/btn_a.png"},
                        {"60", "/g/btn_back.png"},
                        {"41", "/g/slot_big.png"},
                        {"50", "/g/bg.png"},
                        {"83", "/g/field.png"},
                        {"84", "/g/scrlr.png"}
                     },

                     {{"81", "/g/str_about.png"}},

                     {{"81", "/g/str_instructions.png"}},
                     // 3
                     {{"85", "/paz_logo.png"}, {"86", "/cellulup_logo.png"}}
                  };

   /**
    * Loop flag for run; clearing it saves the settings, stops the helper loops and quits.
    */
   boolean running = true;
   /**
    * Duration of the last loop pass in milliseconds, including the paint and the pacing sleep.
    */
   long frameTime;

   /**
    * Current height shown in the HUD, copied from playerY; points is the score built from coins
    * and items.
    */
   int heightScore;
   int points;

   /**
    * Draws the keyboard selection frame on the menu item at menuItem.
    */
   boolean showSelection = true;
   /**
    * Enables the bouncing steering arrows during play when there is no accelerometer.
    */
   boolean showArrows = false;
   /**
    * True while tips are shown in play. The first jump, or dismissing the tip after a lost life,
    * clears it; it is saved with the settings and set again on every level start.
    */
   boolean tutorial;

   /**
    * Counter 0..9 advanced once per paint and folded into a 0..5..1 bounce for the tip image.
    */
   int tipBounce;
   /**
    * Progress through the tutorial tips: 0 starts the timer, and 1 and 2 each wait 4000 ms before
    * swapping in the next tip.
    */
   int tipStep;

   // bonus items placed per level

   int[][] bonusPools =
                  {
                     {11, 11, 11, 11, 11, 12, 12, 12, 12, 12, 13, 13, 13, 13, 13, 15, 15, 15, 15, 15},
                     {11, 11, 11, 11, 12, 12, 12, 12, 13, 13, 13, 13, 15, 15, 15, 15, 16, 17},
                     {11, 11, 11, 11, 12, 12, 12, 12, 13, 13, 13, 13, 15, 15, 15, 15, 16, 16, 17, 17},
                     {11, 11, 11, 12, 12, 12, 13, 13, 13, 15, 15, 15, 16, 16, 17, 17},
                     {11, 11, 11, 12, 12, 12, 13, 13, 13, 15, 15, 15, 16, 16, 16, 17, 17, 17},
                     {11, 11, 12, 12, 13, 13, 15, 15, 16, 16, 16, 17, 17, 17}
                  };

   // state machine

   int state;
   /**
    * Sub-steps of each screen group: 0 waits for input, an odd value shows a pressed button for
    * one frame, and the following even value acts.
    */
   int promptStep;
   int menuStep;
   int aboutStep;
   int gameStep;
   int levelStep;
   int exitStep;
   int touchState;

   boolean optionFlag = false;
   int eventCount = 0;
   int eventIndex = 0;

   int[] frameCounts =
               {
                  18, 18, 10, 10, 20, 8, 21, 9, 17, 12, 5, 5, 11, 11, 41, 9, 12, 11, 12, 20, 10, 10, 10, 10, 120,
                  17
               };

   /**
    * Tracks whether frames 12..16 are currently mirrored by flipDirection: true is the orientation
    * used when moving right, false when moving left.
    */
   boolean flipped;

   private Thread thread;

   /**
    * Start of the current wait. hideNotify turns it into elapsed time and showNotify turns it back
    * into a start time, so time spent hidden is not counted.
    */
   long timerStart;

   String[][][] logoGroups =
                  {
                     {{"50", "/g/bg.png"}, {"51", "/g/name.png"}, {"52", "/g/logo.png"}}
                  };

   /**
    * Answer from the exit dialog, read once the panel has slid out.
    */
   boolean exitConfirmed;

   /**
    * Wrapped lines of the about or instructions text; lines starting "<p>" name a logo picture and
    * lines starting "<c>" are centred.
    */
   String[] textLines;

   /**
    * Text scroll in pixels: 0 at the top, down to aboutTextH minus the text height at the end;
    * scrollVelocity loses maxScrollStep per frame.
    */
   int scrollOffset;
   int scrollVelocity;

   int[] levelScores;

   /**
    * Shared sprite, frame, font and glyph store; every load and unload method goes through it.
    */
   private SpriteSheet sprites;

   public int screenWidth;

   /**
    * Set by sizeChanged only for a 320 x 240 screen; paint then shows a notice instead of any
    * screen.
    */
   static boolean landscape = false;

   /**
    * Creates the helpers, then lays out the screen, allocates arrays and loads saved data before
    * starting the thread. initLayout sets levelCount, which initArrays needs, and the thread
    * starts last because run and paint read all of these.
    */
   JumperCanvas(Main midlet)
   {
      this.midlet   = midlet;
      thread        = new Thread(this);
      ticker        = new Ticker(this.midlet);
      soundPlayer   = new SoundPlayer(this.midlet, 4, 7);
      saveManager   = new SaveManager(this.midlet, this);
      sprites       = new SpriteSheet(this, thread, 140);
      saveManager.storeName = "MyApp";

      screenWidth = getWidth();
      screenHeight = getHeight();

      self = this;

      initLayout();
      initArrays();
      saveManager.load();
      // Starting the thread runs run, which clears initializing and lets paint draw.
      thread.start();
   }

   /**
    * Shows an item's icon in the HUD. A repeat pickup only resets its blink counter; a new item
    * takes the first empty slot, starts at that slot's rest position and is recorded in slotIndex.
    */
   private final void addSlot(int item)
   {
      for (int i = 0; i < slots.length; i++)
      {
         if (slots[i][0] == item)
         {
            // A reset blink counter keeps the icon visible after a repeat pickup.
            slots[i][3] = 0;
            return;
         }
      }

      int i = 0;

      while (i < slots.length)
      {
         if (slots[i][0] > 0)
         {
            i++;
            continue;
         }

         slots[i][0] = item;
         slots[i][1] = itemSlotBaseX;
         slots[i][2] = itemSlotBaseY + i * itemSlotSpacing;
         slotIndex[item - 1] = i;
         break;
      }
   }

   /**
    * Frees the exit dialog group loaded by loadExitScreen.
    */
   private final void unloadExitScreen()
   {
      sprites.unloadGroup(0, exitGroups);
   }

   /**
    * Releases what loadLevel loaded: sounds, part data, digit glyphs (id 89), the pause, HUD,
    * background and shared groups, and the jumper frames. The background group comes from the
    * level field, so this must run before level changes.
    */
   private final void unloadLevel(int levelIndex)
   {
      releaseSounds();

      parts = null;

      sprites.freeSprite(89, false);
      sprites.unloadGroup(3, gameGroups);
      sprites.unloadGroup(2, gameGroups);
      sprites.unloadGroup(4 + level, gameGroups);
      sprites.unloadGroup(0, gameGroups);
      sprites.unloadFrames(0, jumperFrames);
   }

   /**
    * Frees up to ten sprite ids passed as arguments, stopping at the first negative one, so
    * callers pad the unused arguments with -1; wait adds a 30 ms sleep afterwards.
    */
   private final void freeSprites(int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9, int i10, boolean wait)
   {
      for (int i = 0; i < 10; i++)
      {
         // Selects the i-th argument.
         int j = (i == 0 ? i1 : i == 1 ? i2 : i == 2 ? i3 : i == 3 ? i4 : i == 4 ? i5 : i == 5 ? i6 : i == 6 ? i7 : i == 7 ? i8 : i == 8 ? i9 : i10);

         if (j < 0)
         {
            break;
         }

         sprites.freeSprite(j, false);
      }

      if (wait)
      {
         try
         {
            Thread.sleep(30L);
         }
         catch (InterruptedException e) {}
      }
   }

   /**
    * Frees the per-level picture frames 0..levelCount-1 loaded by loadLevelSelect, then its group.
    */
   private final void unloadLevelSelect()
   {
      for (int i = 0; i < levelCount; i++)
      {
         sprites.freeFrame(i);
      }

      sprites.unloadGroup(0, levelSelectGroups);
   }

   /**
    * Frees the digit glyphs and the menu group loaded by loadMenu.
    */
   private final void unloadMenu()
   {
      sprites.freeSprite(89, false);
      sprites.unloadGroup(0, menuGroups);
   }

   private final void unloadSoundPrompt()
   {
      sprites.unloadGroup(0, soundPromptGroups);
   }

   /**
    * Counterpart of loadImages: each listed index frees the ids its case names, and the list ends
    * at the first negative value; wait adds a 30 ms sleep.
    */
   private final void freeImages(int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9, int i10, boolean wait)
   {
      for (int i = 0; i < 10; i++)
      {
         int j = (i == 0 ? i1 : i == 1 ? i2 : i == 2 ? i3 : i == 3 ? i4 : i == 4 ? i5 : i == 5 ? i6 : i == 6 ? i7 : i == 7 ? i8 : i == 8 ? i9 : i10);

         if (j < 0)
         {
            break;
         }

         switch (j)
         {
            case 0:   sprites.freeImage(0, false);   sprites.freeImage(1, false);   break;
            case 2:   sprites.freeImage(2, false);   sprites.freeImage(3, false);   break;
            case 4:   sprites.freeImage(4, false);   sprites.freeImage(5, false);   break;
            case 6:   sprites.freeImage(6, false);   sprites.freeImage(7, false);   break;
            case 8:   sprites.freeImage(8, false);   sprites.freeImage(9, false);   break;
            case 230: sprites.freeImage(230, false); sprites.freeImage(231, false); break;
            case 232: sprites.freeImage(232, false); sprites.freeImage(233, false); break;
            case 234: sprites.freeImage(234, false); sprites.freeImage(235, false); break;
            case 236: sprites.freeImage(236, false); sprites.freeImage(237, false); break;
            case 238: sprites.freeImage(238, false); sprites.freeImage(239, false); break;
            case 240: sprites.freeImage(240, false); sprites.freeImage(241, false); break;
            case 241: sprites.freeImage(242, false); break;
            case 243: sprites.freeImage(244, false); break;
            case 245: sprites.freeImage(246, false); break;
            case 247: sprites.freeImage(248, false); break;
            case 249: sprites.freeImage(250, false); break;
            case 251: sprites.freeImage(252, false); break;
            case 253: sprites.freeImage(254, false); break;
            case 255: sprites.freeImage(256, false); break;
            case 257: sprites.freeImage(258, false); break;
            case 259: sprites.freeImage(260, false); break;
            case 261: sprites.freeImage(262, false); break;
            case 263: sprites.freeImage(263, false); break;
            case 264: sprites.freeImage(264, false); break;
            case 265: sprites.freeImage(265, false); break;
            case 266: sprites.freeImage(266, false); break;
            case 267: sprites.freeImage(267, false); break;
            case 268: sprites.freeImage(268, false); break;
            case 269: sprites.freeImage(269, false); break;
            case 270: sprites.freeImage(270, false); break;
            case 271: sprites.freeImage(271, false); break;
            case 272: sprites.freeImage(272, false); break;
            case 273: sprites.freeImage(273, false); break;
            case 274: sprites.freeImage(274, false); break;
            case 275: sprites.freeImage(275, false); break;
            case 276: sprites.freeImage(276, false); break;
            case 277: sprites.freeImage(277, false); break;
            case 278: sprites.freeImage(278, false); break;
            case 279: sprites.freeImage(279, false); break;
            case 280: sprites.freeImage(280, false); break;
            case 281: sprites.freeImage(281, false); break;
            case 282: sprites.freeImage(282, false); break;
            case 283: sprites.freeImage(283, false); break;
            case 284: sprites.freeImage(284, false); break;
            case 285: sprites.freeImage(286, false); break;
            case 287: sprites.freeImage(288, false); break;
            case 289: sprites.freeImage(289, false); sprites.freeImage(290, false); break;
            case 291: sprites.freeImage(291, false); sprites.freeImage(292, false); break;
            default: break;
         }
      }

      if (wait)
      {
         try
         {
            Thread.sleep(30L);
         }
         catch (InterruptedException e) {}
      }
   }

   /**
    * Undoes loadAbout by dropping the wrapped text and releasing its font and groups.
    */
   private final void unloadAbout()
   {
      textLines = null;

      sprites.freeFont(0);
      sprites.unloadGroup(3, aboutGroups);
      sprites.unloadGroup(1, aboutGroups);
      sprites.unloadGroup(0, aboutGroups);
   }

   private final void releaseSounds()
   {
      soundPlayer.release();
   }

   private final void unloadLogo()
   {
      sprites.unloadGroup(0, logoGroups);
   }

   /**
    * Puts the player back at mid-screen at the given height after a lost life. It clears item
    * effects, HUD slots and physics modifiers and restores eaten cells, but keeps coins, points
    * and lives. A height above zero starts in the air with the jump speed and animation 6; zero
    * starts standing with animation 11.
    */
   private final void respawnPlayer(int height)
   {
      anim = height > 0 ? 6 : 11;
      animFrame = 0;

      balloonState = 0;
      balloonLift = 0;

      fireState = 0;
      fireFrame = 0;

      magnetState = 0;

      weightState = 0;

      playerRow = 0;
      playerColumn = 0;

      onGround = height > 0 ? 0 : 1;

      playerX = screenWidth >> 1;
      playerY = height;

      velocity = height > 0 ? jumpImpulse / jumpDivisor : 0;
      playerAngle = 0;

      scaleX = baseScaleX;
      scaleY = baseScaleY;
      gravityScale = baseGravityScale;
      jumpDivisor = baseJumpDivisor;
      gravity = accelStep;
      pushX = startOffsetX;
      pushY = startOffsetY;

      // Transforms the parts for the reset angle and scales now, because updatePlayer only
      // re-transforms when these change between frames.
      transformPlayer(playerAngle, scaleX, scaleY, -1);

      // -1 marks that no fatal fall is in progress.
      fallHeight = -1;

      // Eaten coins and items come back for the next attempt.
      respawnCells();

      // slots

      for (int i = 0; i < slots.length; i++)
      {
         for (int j = 0; j < slots[i].length; j++)
         {
            slots[i][j] = 0;
         }
      }
      // Both slot arrays have four entries.
      for (int i = 0; i < slots.length; i++)
      {
         slotIndex[i] = 0;
      }
   }

   /**
    * Spreads count decorations up the level. Each gets a random entry of the set, an x from its
    * alignment and a world y climbing from startY by one of half a dozen-plus randomised steps.
    * Example on level 0: step = (379 * 79 - 100) / 30 = 994, and each step is 994 plus random(497)
    * minus 248.
    */
   private final void placeDecorations(int setIndex, int count, int startY)
   {
      int y = startY;
      int[][] set = decorationSets[setIndex];

      // The average gap that fills the level height with count decorations.
      int step = (rowCount * cellHeight - startY) / count;
      int half = count >> 1;

      int[] steps = new int[half];

      for (int i = 0; i < half; i++)
      {
         steps[i] = step + MathUtil.random(step >> 1) - (step >> 2);
      }

      decorations = new short[count][3];

      for (int i = 0; i < count; i++)
      {
         int pick = MathUtil.random(set.length);

         decorations[i][0] = (short) set[pick][0];

         int align = set[pick][1];

         if (align == alignCenter)
         {
            decorations[i][1] = (short) (screenWidth >> 1);
         }
         else if (align == alignLeft)
         {
            // Half the image width puts its left edge at 0, since decorations are drawn
            // horizontally centred.
            decorations[i][1] = (short) (sprites.imageWidth(decorations[i][0]) >> 1);
         }
         else if (align == alignRight)
         {
            // Mirrors the left case so the right edge meets the screen edge.
            decorations[i][1] = (short) (screenWidth - (sprites.imageWidth(decorations[i][0]) >> 1));
         }
         else
         {
            int halfW = sprites.imageWidth(decorations[i][0]) >> 1;
            // Random centre that keeps the whole image on screen.
            decorations[i][1] = (short) (halfW + MathUtil.random(screenWidth - 2 * halfW));
         }

         // Heights only grow, so the decorations end up ordered by y.
         y += steps[MathUtil.random(half)];

         decorations[i][2] = (short) y;
      }
   }

   /**
    * Fills the level grid. A random walk lays a path of coins from row 2 to the top, coin values
    * are drawn for the path and for scattered off-path cells, then the level's bonus pool drops
    * items onto empty cells. Rows 0 and 1 stay empty. Values 1..4 are coins worth value * 100, 11
    * and up are items, and 0 is empty.
    */
   private final void generateCells()
   {
      cells = new short[rowCount][columnCount];
      cellOffsets = new short[rowCount][columnCount][3];

      // random path of coins from the bottom to the top

      int row = 2;
      int column = MathUtil.random(columnCount);

      cells[row][column] = 1;

      // Every move that changes the row climbs one or two rows and shifts at most two columns.
      while (row < rowCount - 1)
      {
         int nextColumn = column;
         int nextRow = row;

         switch (MathUtil.random(8))
         {
            case 0:
               nextColumn--;
               nextRow += 2;
               break;
            case 1:
               nextRow += 2;
               break;
            case 2:
               nextColumn++;
               nextRow += 2;
               break;
            case 3:
               nextColumn -= 2;
               nextRow++;
               break;
            case 4:
               nextColumn--;
               nextRow++;
               break;
            case 5:
               nextRow++;
               break;
            case 6:
               nextColumn++;
               nextRow++;
               break;
            case 7:
               nextColumn += 2;
               nextRow++;
               break;
            case 8:
               nextColumn -= 2;
               break;
            case 9:
               nextColumn--;
               break;
            case 10:
               nextColumn++;
               break;
            case 11:
               nextColumn += 2;
               break;
            default:
               break;
         }

         // The top row caps the walk and ends the loop.
         if (nextRow >= rowCount)
         {
            nextRow = rowCount - 1;
         }

         // Leaving on the left clamps to column 0. A same-row move from column 0 climbs one row
         // instead, or on the last row steps to column 1, so the path keeps going.
         if (nextColumn < 0)
         {
            if (nextRow == row && column == 0)
            {
               if (row < rowCount - 1)
               {
                  nextColumn = 0;
                  nextRow = row + 1;
               }
               else
               {
                  nextColumn = 1;
               }
            }
            else
            {
               nextColumn = 0;
            }
         }

         // Same rule mirrored on the right edge.
         if (nextColumn >= columnCount)
         {
            if (nextRow == row && column == columnCount - 1)
            {
               if (row < rowCount - 1)
               {
                  nextColumn = columnCount - 1;
                  nextRow = row + 1;
               }
               else
               {
                  nextColumn = columnCount - 2;
               }
            }
            else
            {
               nextColumn = columnCount - 1;
            }
         }

         column = nextColumn;
         row = nextRow;

         cells[row][column] = 1;
      }

      // coin values and random coins

      int free = 0;

      for (int r = 0; r < rowCount; r++)
      {
         for (int c = 0; c < columnCount; c++)
         {
            // Path cells keep a draw only when it falls in 2..4 and otherwise become 1, so most
            // path coins are worth 1: a 3 stays 3, a 17 becomes 1.
            if (cells[r][c] == 1)
            {
               cells[r][c] = (short) (MathUtil.random(20) + 1);
               cells[r][c] = cells[r][c] >= 2 && cells[r][c] <= 4 ? cells[r][c] : 1;
            }
            else if (r >= 2)
            {
               // free counts off-path cells from row 2 up; the bonus ordinals are drawn from this
               // count.
               free++;

               // Off-path cells keep a draw of at most 4 as a coin and otherwise stay empty.
               cells[r][c] = (short) (MathUtil.random(40) + 1);
               cells[r][c] = cells[r][c] > 4 ? 0 : cells[r][c];
            }
         }
      }

      // bonus items on empty cells

      int[] pool = bonusPools[level];
      // Each bonus gets an item id from the pool and an ordinal among the free cells.
      int[][] bonuses = new int[pool.length][2];

      for (int i = 0; i < bonuses.length; i++)
      {
         bonuses[i][0] = pool[i];
         bonuses[i][1] = MathUtil.random(free);
      }

      // The second pass walks the still-empty cells in the same row-major order. When counter
      // matches an ordinal, that item is placed; a later bonus with the same ordinal overwrites an
      // earlier one.
      int counter = 0;

      for (int r = 0; r < rowCount; r++)
      {
         for (int c = 0; c < columnCount; c++)
         {
            if (cells[r][c] == 0 && r >= 2)
            {
               for (int i = 0; i < bonuses.length; i++)
               {
                  if (counter == bonuses[i][1])
                  {
                     cells[r][c] = (short) bonuses[i][0];
                  }
               }

               counter++;
            }
         }
      }

      for (int r = 0; r < rowCount; r++)
      {
         for (int c = 0; c < columnCount; c++)
         {
            cellOffsets[r][c][0] = 0;
            cellOffsets[r][c][1] = 0;

            // A random starting phase makes neighbouring cells wobble out of step.
            if (wobble)
            {
               cellOffsets[r][c][2] = (short) (MathUtil.random(2 * wobbleRange) - wobbleRange);

               animateCells();
            }
            else
            {
               cellOffsets[r][c][2] = 0;
            }
         }
      }
   }

   /**
    * Sounds 0..4 are the coin sounds chosen at random in collectItems. Sound 5 plays on item 16,
    * and sound 6 on the balloon, magnet, star and fire pickups.
    */
   private final void loadSounds()
   {
      soundPlayer.loadSound(0, "/sounds/c0.wav");
      soundPlayer.loadSound(1, "/sounds/c1.wav");
      soundPlayer.loadSound(2, "/sounds/c2.wav");
      soundPlayer.loadSound(3, "/sounds/c3.wav");
      soundPlayer.loadSound(4, "/sounds/c4.wav");
      soundPlayer.loadSound(5, "/sounds/b.wav");
      soundPlayer.loadSound(6, "/sounds/m.wav");
   }

   /**
    * Draws a decimal string one glyph per character from glyph set 89, the glyph index being the
    * digit value, each centred at x + i * spacing.
    */
   private final void drawNumber(Graphics g, String digits, int x, int y, int spacing)
   {
      for (int i = 0, len = digits.length(), val; i < len; i++)
      {
         val = digits.charAt(i) - '0';

         sprites.drawGlyph(g, 89, val, x + i * spacing, y, Graphics.HCENTER | Graphics.VCENTER, false);
      }
   }

   /**
    * bottom is the world height at the bottom edge of the screen. A decoration at world y is drawn
    * bottom-anchored at screen y = screenHeight - (y - bottom), and skipped when wholly off
    * screen. Example: screenHeight 320, bottom 500, y 700 gives screen y 120.
    */
   private final void drawDecorations(Graphics g, int bottom)
   {
      short[][] decorations = this.decorations;

      for (int i = 0; i < decorations.length; i++)
      {
         short id = decorations[i][0];
         int height = sprites.imageHeight(id);
         short x = decorations[i][1];

         int y = screenHeight - (decorations[i][2] - bottom);

         if (y >= 0 && y - height <= screenHeight)
         {
            sprites.drawImage(g, id, x, y, Graphics.HCENTER | Graphics.BOTTOM, true);
         }
      }
   }

   /**
    * Draws the player bottom-centred at (x, y). When fire is active in the air, the flames come
    * first; then each part of the current animation frame is drawn around the box's top-left
    * corner.
    */
   private final void drawPlayer(Graphics g, int x, int y)
   {
      int left = x - (playerWidth >> 1);
      int top = y - playerHeight;

      // fire flames while flying

      if (fireState > 0 && onGround == 0)
      {
         // flame1 cycles images 2, 3, 4 and flame2 shows the next one, with 5 wrapping back to 2.
         int flame1 = 2 + fireFrame;
         int flame2 = 2 + fireFrame + 1;

         if (flame2 > 4)
         {
            flame2 = 2;
         }

         int base = 0;

         // During the fire's end phase, image 1 replaces image 0.
         if (fireState == 3)
         {
            base = 1;
         }

         sprites.drawImage(g, base, x, y, Graphics.HCENTER | Graphics.TOP, false);
         sprites.drawImage(g, flame1, left + flame1X, y, Graphics.HCENTER | Graphics.TOP, false);
         sprites.drawImage(g, flame2, left + flame2X, y, Graphics.HCENTER | Graphics.TOP, false);
      }

      // anim picks a sequence, animFrame a step in it, and that entry a row of part triples.
      int[] frame = parts[animFrames[anim][animFrame]];

      for (int i = 0; i < frame.length; i += 3)
      {
         int part = frame[i];

         // A triple with a negative part id is skipped.
         if (frame[i] >= 0)
         {
            int px = frame[i + 1];
            int py = frame[i + 2];

            sprites.drawFrame(g, part, left + px, top + py, Graphics.HCENTER | Graphics.VCENTER, false);
         }
      }
   }

   /**
    * Draws a figure from fixed rows of parts. legs selects rows 10 + 2 * legs and 11 + 2 * legs,
    * body row 8 + body, arms rows 1 + 2 * arms and 2 + 2 * arms plus the hand offsets, mouth row 5
    * + mouth, and row 0 is the head. Legs are drawn first, so later parts cover them.
    */
   private final void drawCharacter(Graphics g, int w, int x, int y, int arms, int mouth, int legs, int body, int bodyY,
         int leftHandX, int leftHandY, int rightHandX, int rightHandY)
   {
      int sc;

      // left leg

      sc = 10 + legs * 2;
      sprites.drawFrame(g, parts[sc][0], x + parts[sc][1], y + parts[sc][2], Graphics.HCENTER | Graphics.VCENTER, false);

      // right leg

      sc = 11 + legs * 2;
      sprites.drawFrame(g, parts[sc][0], x + parts[sc][1], y + parts[sc][2], Graphics.HCENTER | Graphics.VCENTER, false);

      // body

      sc = 8 + body;
      sprites.drawFrame(g, parts[sc][0], x + parts[sc][1], y + bodyY + parts[sc][2], Graphics.HCENTER | Graphics.VCENTER, false);

      // head

      sc = 0;
      sprites.drawFrame(g, parts[sc][0], x + parts[sc][1], y + parts[sc][2], Graphics.HCENTER | Graphics.VCENTER, false);

      // left hand

      sc = 1 + arms * 2;
      sprites.drawFrame(g, parts[sc][0], x + leftHandX + parts[sc][1], y + leftHandY + parts[sc][2], Graphics.HCENTER | Graphics.VCENTER, false);

      // right hand

      sc = 2 + arms * 2;
      sprites.drawFrame(g, parts[sc][0], x + rightHandX + parts[sc][1], y + rightHandY + parts[sc][2], Graphics.HCENTER | Graphics.VCENTER, false);

      // mouth

      sc = 5 + mouth;
      sprites.drawFrame(g, parts[sc][0], x + parts[sc][1], y + parts[sc][2], Graphics.HCENTER | Graphics.VCENTER, false);
   }

   /**
    * Draws the coins and items of the row window. Row 0 sits just above y + offset, each higher
    * row one cellHeight up, columns start at x, and each cell's push offsets are added. Empty and
    * eaten cells, 0 or negative, are skipped. It then draws fire flames at (x, y) the same way
    * drawPlayer does.
    */
   private final void drawCells(Graphics g, int x, int y, int offset)
   {
      short[][] cells = this.cells;
      short[][][] cellOffsets = this.cellOffsets;

      int halfCellW = cellWidth >> 1;
      int halfCellH = cellHeight >> 1;

      for (int row = rowStart; row < rowEnd; row++)
      {
         // rowEnd can pass rowCount near the top of the level.
         if (row >= rowCount)
         {
            continue;
         }

         for (int col = 0; col < columnCount; col++)
         {
            if (cells[row][col] <= 0)
            {
               continue;
            }

            int x1 = x + col * cellWidth + halfCellW;
            // Example with floorY 290: row 2 is centred at 290 - 2 * 79 - 39 = 93.
            int y1 = y + offset - row * cellHeight - halfCellH;

            if (cellOffsets != null)
            {
               x1 += cellOffsets[row][col][0];
               y1 += cellOffsets[row][col][1];
            }

            // coins use images 5..8, items their own id

            int image;

            if (cells[row][col] < 9)
            {
               image = 4 + cells[row][col];
            }
            else
            {
               image = cells[row][col];
            }

            sprites.drawImage(g, image, x1, y1, Graphics.HCENTER | Graphics.VCENTER, false);
         }
      }

      int left = x - (playerWidth >> 1);

      if (fireState > 0 && onGround == 0)
      {
         int flame1 = 2 + fireFrame;
         int flame2 = 2 + fireFrame + 1;

         if (flame2 > 4)
         {
            flame2 = 2;
         }

         int base = 0;

         if (fireState == 3)
         {
            base = 1;
         }

         sprites.drawImage(g, base, x, y, Graphics.HCENTER | Graphics.TOP, false);
         sprites.drawImage(g, flame1, left + flame1X, y, Graphics.HCENTER | Graphics.TOP, false);
         sprites.drawImage(g, flame2, left + flame2X, y, Graphics.HCENTER | Graphics.TOP, false);
      }
   }

   /**
    * Mirrors frames 12..16 horizontally in place by swapping pixels k and width-1-k on every row,
    * so a second call restores them; flipped records which way they currently face. A frameData
    * row holds the width, the height and an offset at [2], with pixels starting at index 3 plus
    * that offset.
    */
   private final void flipDirection()
   {
      // mirror the pixel data of the jumper frames 12..16

      for (int i = 12; i < 17; i++)
      {
         int[] data = sprites.frameData[sprites.frameTable[i][2]];

         int start = 3 + data[2];
         int width = data[0];
         int height = data[1];

         for (int j = 0; j < height; j++)
         {
            // Only half of each row is walked; the middle pixel of an odd width stays put.
            for (int k = 0; k < width >> 1; k++)
            {
               // swap

               int c = data[start + width * j + k];
               data[start + width * j + k] = data[start + width * j + width - 1 - k];
               data[start + width * j + width - 1 - k] = c;
            }
         }
      }

      flipped = !flipped;
   }

   //----------------------------------------
   // Canvas events

   public void hideNotify()
   {
      // Runs when the canvas leaves the screen. It marks it hidden so updateState idles, turns
      // timerStart into elapsed time, opens the pause panel during play, and stops the music
      // channel of the current screen: 0 menu, 1 game, 2 victory, 3 lose.
      super.hideNotify();

      // pause

      hidden = true;

      // Example: a wait started at 10000 and hidden at 11500 stores 1500; showNotify at 20000 sets
      // 18500, so only 1500 ms count as elapsed.
      timerStart = System.currentTimeMillis() - timerStart;

      // pause game

      if (state == 41 && gameStep == 0 && !tutorial)
      {
         // In state 41, gameStep 3 opens the pause panel on the next update.
         gameStep = 3;
      }

      // sound

      if (state >= 10 && state <= 39 || state >= 50 && state <= 69)
      {
         soundPlayer.stopMusic(0);
      }
      else if (state == 40 && gameStep > 0 || state == 41 || state == 43 || state == 45)
      {
         soundPlayer.stopMusic(1);
      }
      else if (state == 42)
      {
         soundPlayer.stopMusic(3);
      }
      else if (state == 44)
      {
         soundPlayer.stopMusic(2);
      }
   }

   /**
    * True when (x, y) lies strictly inside the width-by-height box centred on (centerX, centerY);
    * points on the edge miss. Example: centre 45 and width 100 accept x from -4 to 94.
    */
   private final boolean hitTest(int x, int y, int centerX, int centerY, int width, int height)
   {
      int halfW = width >> 1,
          halfH = height >> 1;

      return (x > centerX - halfW && x < centerX + halfW &&
              y > centerY - halfH && y < centerY + halfH);
   }

   /**
    * Starts the state machine at the sound prompt and allocates the per-run arrays. The orbit and
    * unlock arrays are sized by levelCount, so initLayout must already have run. Only level 0
    * starts unlocked; loadSettings may later replace these values.
    */
   private void initArrays()
   {
      state = 0;

      // load

      loadPhase = 0;
      loadIndex = 0;

      tween = new int[10];

      level = 0;

      hidden = false;

      // slots

      slots = new int[4][4];

      // Four HUD slots and their reverse index, one per item id.
      slotIndex = new int[4];

      orbitPositions = new int[levelCount][3];

      orbitUsed = new int[levelCount];

      orbitOrder = new int[levelCount];

      unlocked = new int[levelCount];
      unlocked[0] = 1;
   }

   /**
    * Dispatches the key events of the current frame to their handlers.
    */
   protected final void processQueuedActions()
   {
      // Only press events act here. Held keys are polled directly by readInput, updateAboutState
      // and updateLevelSelectState.
      if (upKeyPressed) handleUpKey();

      if (downKeyPressed) handleDownKey();

      if (leftKeyPressed) handleLeftKey();

      if (rightKeyPressed) handleRightKey();

      if (fireKeyPressed) handleFireKey();

      if (rightSoftKeyPressed) handleRightSoftKey();

      if (gameAKeyPressed) {}

      if (gameBKeyPressed) {}

      if (leftSoftKeyPressed) handleLeftSoftKey();

      if (upKeyHeld) {}

      if (downKeyHeld) {}

      if (leftKeyHeld) {}

      if (rightKeyHeld) {}

      if (fireKeyHeld) {}

      if (rightSoftKeyHeld) {}

      if (gameAKeyHeld) {}

      if (gameBKeyHeld) {}

      if (leftSoftKeyHeld) {}
   }

   /**
    * Loads the exit dialog and starts its slide: tween[0] begins at the right edge, and tween[1]
    * places the panel at the vertical centre of the screen before it eases to its rest y.
    */
   private final void loadExitScreen()
   {
      sprites.loadGroup(0, exitGroups);

      tween[0] = screenWidth;
      tween[1] = (screenHeight >> 1) - dialogPanelY;
   }

   /**
    * Loads a level's sprites, then its tip or HUD group, the digits, the jumper frames and the
    * part data, and converts the part offsets. The level field is set first because the group
    * indices depend on it. In tutorial mode the level's tip takes the HUD's place until the
    * tutorial ends.
    */
   private final void loadLevel(int level)
   {
      this.level = level;

      if (!accelerometerChecked)
      {
         accelerometerChecked = true;
         accelerometer = Accelerometer.find();
      }

      // load level

      sprites.loadGroup(0, gameGroups);
      sprites.loadGroup(4 + this.level, gameGroups);

      // display tip

      if (tutorial)
      {
         // tipGroups entries from 3 on are the per-level first tips.
         sprites.loadGroup(3 + this.level, tipGroups);
      }
      else
      {
         sprites.loadGroup(2, gameGroups);
      }

      // pause

      sprites.loadGroup(3, gameGroups);

      // digits

      sprites.loadGlyphs(89, "/g/digits.png", "/g/digitsdata.png");

      // jumper anims

      sprites.loadFrames(0, jumperFrames);

      // 21 rows of part triples in unscaled pixels.
      parts = sprites.loadFrameData("/g/jumper/jumper.png", 0, 21);

      for (int i = 0; i < parts.length; i++)
      {
         for (int j = 0; j < parts[i].length; j += 3)
         {
            // Frame sizes come back scaled, so multiplying by 100 / scalePercent gives the
            // unscaled size.
            int w = sprites.frameWidth(parts[i][j]) * 100 / scalePercent;
            int h = sprites.frameHeight(parts[i][j]) * 100 / scalePercent;

            // Some part ids use fixed sizes instead of the measured ones. Each offset then moves
            // by half the size, turning a top-left position into the centre expected by HCENTER |
            // VCENTER drawing; part 0 counts as 74 x 70, so it moves by 37 and 35.
            switch (parts[i][j])
            {
               case 0:
                  w = 74;
                  h = 70;
                  break;

               case 3:
                  h = 9;
                  break;

               case 4:
                  h = 20;
                  break;

               case 5:
                  h = 20;
                  break;

               case 6:
                  h = 19;
                  break;

               case 7:
                  h = 20;
                  break;

               case 9:
                  h = 13;
                  break;

               case 10:
                  w = 16;
                  break;

               case 11:
                  w = 16;
                  break;

               default:
                  break;
            }

            // offset

            parts[i][j + 1] += (w >> 1);
            parts[i][j + 2] += (h >> 1);
         }
      }

      // Offsets are then scaled to screen size, for example 37 * 67 / 100 = 24.
      for (int i = 0; i < parts.length; i++)
      {
         for (int j = 0; j < parts[i].length; j += 3)
         {
            parts[i][j + 1] = parts[i][j + 1] * scalePercent / 100;
            parts[i][j + 2] = parts[i][j + 2] * scalePercent / 100;
         }
      }

      // Marks the freshly loaded frames with the orientation used for moving right, so the first
      // move right needs no mirroring.
      flipped = true;

      // sounds

      loadSounds();
   }

   /**
    * Registers the resource path of image slot i with the sprite sheet, one path per slot from 0
    * to 78.
    */
   private final void setImagePath(int i)
   {
      String name = "";

      switch (i)
      {
         case 0: name = "/g/area0a.png"; break;
         case 1: name = "/g/next.png"; break;
         case 2: name = "/g/prev.png"; break;
         case 3: name = "/g/area1.png"; break;
         case 4: name = "/g/area2.png"; break;
         case 5: name = "/g/area3.png"; break;

         case 6: name = "/g/area4.png"; break;
         case 7: name = "/g/area5.png"; break;
         case 8: name = "/g/area6.png"; break;

         case 9: name = "/g/area3/0.png"; break;
         case 10: name = "/g/area3/1.png"; break;
         case 11: name = "/g/area3/smoke1_452x0.png"; break;
         case 12: name = "/g/area3/smoke2_452x0.png"; break;
         case 13: name = "/g/area3/smoke3_452x0.png"; break;
         case 14: name = "/g/area3/smoke4_452x0.png"; break;
         case 15: name = "/g/area3/smoke5_452x0.png"; break;

         case 16: name = "/g/score.png"; break;

         case 17: name = "/g/scrlbr.png"; break;

         case 18: name = "/g/area6/34.png"; break;
         case 19: name = "/g/area6/35.png"; break;
         case 20: name = "/g/area6/36.png"; break;
         case 21: name = "/g/area6/37.png"; break;
         case 22: name = "/g/area6/38.png"; break;
         case 23: name = "/g/area6/39.png"; break;
         case 24: name = "/g/area6/40.png"; break;
         case 25: name = "/g/area6/41.png"; break;
         case 26: name = "/g/area6/42.png"; break;
         case 27: name = "/g/area6/43.png"; break;

         case 28: name = "/g/area4/18.png"; break;
         case 29: name = "/g/area4/19.png"; break;
         case 30: name = "/g/area4/20.png"; break;
         case 31: name = "/g/area4/21.png"; break;
         case 32: name = "/g/area4/22.png"; break;
         case 33: name = "/g/area4/23.png"; break;
         case 34: name = "/g/area4/24.png"; break;

         case 35: name = "/g/area6/44.png"; break;
         case 36: name = "/g/area6/45.png"; break;
         case 37: name = "/g/area6/46.png"; break;
         case 38: name = "/g/area6/47.png"; break;

         case 39: name = "/g/area1/15.png"; break;
         case 40: name = "/g/area1/16.png"; break;
         case 41: name = "/g/area1/17.png"; break;

         case 42: name = "/g/area2/3.png"; break;
         case 43: name = "/g/area2/4.png"; break;

         case 44: name = "/g/area5/1.png"; break;
         case 45: name = "/g/area5/2.png"; break;

         case 46: name = "/g/area4/39.png"; break;
         case 47: name = "/g/area4/40.png"; break;
         case 48: name = "/g/area4/41.png"; break;
         case 49: name = "/g/area4/42.png"; break;
         case 50: name = "/g/area4/43.png"; break;
         case 51: name = "/g/area4/44.png"; break;

         case 52: name = "/g/area5/6.png"; break;
         case 53: name = "/g/area5/7.png"; break;
         case 54: name = "/g/area5/8.png"; break;
         case 55: name = "/g/area5/9.png"; break;
         case 56: name = "/g/area5/10.png"; break;
         case 57: name = "/g/area5/11.png"; break;
         case 58: name = "/g/area5/12.png"; break;
         case 59: name = "/g/area5/13.png"; break;
         case 60: name = "/g/area5/14.png"; break;
         case 61: name = "/g/area5/15.png"; break;

         case 62: name = "/g/d.png"; break;
         case 63: name = "/g/g.png"; break;

         case 64: name = "/g/name0.png"; break;
         case 65: name = "/g/name2.png"; break;

         case 66: name = "/g/text1.png"; break;
         case 67: name = "/g/text2.png"; break;
         case 68: name = "/g/text3.png"; break;
         case 69: name = "/g/text4.png"; break;
         case 70: name = "/g/text5.png"; break;
         case 71: name = "/g/text6.png"; break;
         case 72: name = "/g/text7.png"; break;
         case 73: name = "/g/text8.png"; break;
         case 74: name = "/g/text9.png"; break;
         case 75: name = "/g/text10.png"; break;
         case 76: name = "/g/text11.png"; break;
         case 77: name = "/g/text12.png"; break;
         case 78: name = "/g/text13.png"; break;
         default: break;
      }

      sprites.setImagePath(i, name);
   }

   /**
    * Same argument convention as loadImages: up to ten indices, ending at the first negative one.
    */
   private final void setImagePaths(int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9, int i10)
   {
      for (int i = 0; i < 10; i++)
      {
         int j = (i == 0 ? i1 : i == 1 ? i2 : i == 2 ? i3 : i == 3 ? i4 : i == 4 ? i5 : i == 5 ? i6 : i == 6 ? i7 : i == 7 ? i8 : i == 8 ? i9 : i10);

         if (j < 0)
         {
            break;
         }

         setImagePath(j);
      }
   }

   /**
    * Loads the level-select screen with one frame per level, using the locked picture for levels
    * not yet unlocked, then resets the orbit to angle 0 with level 0 selected and places the
    * levels.
    */
   private final void loadLevelSelect()
   {
      // bg

      sprites.loadGroup(0, levelSelectGroups);

      String name;

      int picture;

      boolean flipX, flipY, alpha;

      // each level, locked ones use the second set of pictures

      for (int i = 0; i < levelCount; i++)
      {
         // With 6 levels, a locked level 2 uses entry 8.
         picture = unlocked[i] > 0 ? i : levelCount + i;

         name = levelPictures[picture][0][0];
         flipX = levelPictures[picture][0][1].equals("1");
         flipY = levelPictures[picture][0][2].equals("1");
         alpha = levelPictures[picture][0][3].equals("1");

         sprites.loadFrame(i, name, flipX, flipY, alpha);
      }

      // orbit data

      orbitStep = 360 / levelCount;

      orbitAngle = 0;

      orbitTarget = 0;

      lastOrbitTarget = 0;

      // The orbit snaps to the nearest level until a key turns it.
      snapToNearest = 1;

      // Places and scales the frames before the first paint of the screen.
      rotateOrbit(orbitAngle);
   }

   /**
    * Loads the menu and the digit glyphs for the best score, and opens the main page with its
    * first item selected.
    */
   private final void loadMenu()
   {
      sprites.loadGroup(0, menuGroups);
      sprites.loadGlyphs(89, "/g/digits.png", "/g/digitsdata.png");

      menuPage = 0;
      menuItem = 0;
   }

   private final void loadSoundPrompt()
   {
      sprites.loadGroup(0, soundPromptGroups);
   }

   /**
    * Loads a numbered image set. Most sets load one file into two consecutive ids with their own
    * flags, set 252 into three, and the single-file cases into one id.
    */
   private final void loadImage(int i)
   {
      switch (i)
      {
         case 0:
         {
            String name = "/g/jumper/body1.png";
            sprites.loadImage(0, name, false);
            sprites.loadImage(1, name, false);
            break;
         }
         case 2:
         {
            String name = "/g/area0z.png";
            sprites.loadImage(2, name, true);
            sprites.loadImage(3, name, true);
            break;
         }
         case 4:
         {
            String name = "/g/area3/helmet1.png";
            sprites.loadImage(4, name, true);
            sprites.loadImage(5, name, false);
            break;
         }
         case 6:
         {
            String name = "/g/area3/helmet2.png";
            sprites.loadImage(6, name, true);
            sprites.loadImage(7, name, false);
            break;
         }
         case 8:
         {
            String name = "/g/area3/helmet3.png";
            sprites.loadImage(8, name, false);
            sprites.loadImage(9, name, false);
            break;
         }
         case 230:
         {
            String name = "/g/area3/helmet4.png";
            sprites.loadImage(230, name, true);
            sprites.loadImage(231, name, false);
            break;
         }
         case 232:
         {
            String name = "/g/area3/shield.png";
            sprites.loadImage(232, name, true);
            sprites.loadImage(233, name, false);
            break;
         }
         case 234:
         {
            String name = "/g/area3/speer.png";
            sprites.loadImage(234, name, true);
            sprites.loadImage(235, name, false);
            break;
         }
         case 236:
         {
            String name = "/g/area3/speer.png";
            sprites.loadImage(236, name, true);
            sprites.loadImage(237, name, false);
            break;
         }
         case 238:
         {
            String name = "/g/area3/speer.png";
            sprites.loadImage(238, name, true);
            sprites.loadImage(239, name, false);
            break;
         }
         case 240:
         {
            String name = "/g/area3/speer.png";
            sprites.loadImage(240, name, true);
            sprites.loadImage(241, name, false);
            break;
         }
         case 242:
         {
            String name = "/g/area4/weed1.png";
            sprites.loadImage(242, name, false);
            sprites.loadImage(243, name, false);
            break;
         }
         case 244:
         {
            String name = "/g/area4/weed2.png";
            sprites.loadImage(244, name, false);
            sprites.loadImage(245, name, false);
            break;
         }
         case 246:
         {
            String name = "/g/area4/weed2.png";
            sprites.loadImage(246, name, false);
            sprites.loadImage(247, name, false);
            break;
         }
         case 248:
         {
            String name = "/g/area4/weed3.png";
            sprites.loadImage(248, name, false);
            sprites.loadImage(249, name, false);
            break;
         }
         case 250:
         {
            String name = "/g/area4/rock.png";
            sprites.loadImage(250, name, false);
            sprites.loadImage(251, name, false);
            break;
         }
         case 252:
         {
            String name = "/g/name1.png";
            sprites.loadImage(252, name, false);
            sprites.loadImage(253, name, false);
            sprites.loadImage(254, name, false);
            break;
         }
         case 253: sprites.loadImage(254, "/g/menu_7.png", false); break;
         case 255: sprites.loadImage(256, "/g/menu_8.png", false); break;
         case 257: sprites.loadImage(258, "/g/menu_9.png", false); break;
         case 259: sprites.loadImage(260, "/g/menu_off.png", false); break;
         case 261: sprites.loadImage(262, "/g/menu_on.png", false); break;
         case 263: sprites.loadImage(263, "/g/0_0.png", true); break;
         case 264: sprites.loadImage(264, "/g/1_0.png", true); break;
         case 265: sprites.loadImage(265, "/g/2_0.png", true); break;
         case 266: sprites.loadImage(266, "/g/3_0.png", true); break;
         case 267: sprites.loadImage(267, "/g/4_0.png", true); break;
         case 268: sprites.loadImage(268, "/g/5_0.png", true); break;
         case 269: sprites.loadImage(269, "/g/6_0.png", true); break;
         case 270: sprites.loadImage(270, "/g/7_0.png", true); break;
         case 271: sprites.loadImage(271, "/g/8_0.png", true); break;
         case 272: sprites.loadImage(272, "/g/9_0.png", true); break;
         case 273: sprites.loadImage(273, "/g/I_0.png", true); break;
         case 274: sprites.loadImage(274, "/g/0_1.png", true); break;
         case 275: sprites.loadImage(275, "/g/1_1.png", true); break;
         case 276: sprites.loadImage(276, "/g/2_1.png", true); break;
         case 277: sprites.loadImage(277, "/g/3_1.png", true); break;
         case 278: sprites.loadImage(278, "/g/4_1.png", true); break;
         case 279: sprites.loadImage(279, "/g/5_1.png", true); break;
         case 280: sprites.loadImage(280, "/g/6_1.png", true); break;
         case 281: sprites.loadImage(281, "/g/7_1.png", true); break;
         case 282: sprites.loadImage(282, "/g/8_1.png", true); break;
         case 283: sprites.loadImage(283, "/g/9_1.png", true); break;
         case 284: sprites.loadImage(284, "/g/I_1.png", true); break;
         case 285: sprites.loadImage(286, "/g/menu_off.png", false); break;
         case 287: sprites.loadImage(288, "/g/menu_on.png", false); break;
         case 289:
         {
            String name = "/g/q_pause.png";
            sprites.loadImage(289, name, true);
            sprites.loadImage(290, name, true);
            break;
         }
         case 291:
         {
            String name = "/g/q_exit.png";
            sprites.loadImage(291, name, true);
            sprites.loadImage(292, name, true);
            break;
         }
         default:
            break;
      }
   }

   /**
    * Loads up to ten image sets and stops at the first negative argument: loadImages(0, 2, -1,
    * ...) loads sets 0 and 2.
    */
   private final void loadImages(int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9, int i10)
   {
      for (int i = 0; i < 10; i++)
      {
         int j = (i == 0 ? i1 : i == 1 ? i2 : i == 2 ? i3 : i == 3 ? i4 : i == 4 ? i5 : i == 5 ? i6 : i == 6 ? i7 : i == 7 ? i8 : i == 8 ? i9 : i10);

         if (j < 0)
         {
            break;
         }

         loadImage(j);
      }
   }

   /**
    * Page 0 loads the about title, the logos and the about text; any other page loads the
    * instructions title and text. The text is wrapped to aboutTextW with font 0, and scrolling
    * starts at the top.
    */
   private final void loadAbout(int page)
   {
      sprites.loadGroup(0, aboutGroups);
      sprites.loadGroup(page == 0 ? 1 : 2, aboutGroups);

      if (page == 0)
      {
         sprites.loadGroup(3, aboutGroups);
      }

      sprites.loadFont(0, true, 0, false, "/g/font1.png", "/g/font1data.png");

      // The text resources are read with readText and split into lines no wider than the text
      // window.
      textLines = sprites.wrapText(0, sprites.readText(page == 0 ? "/about.png" : "/instructions.png"), aboutTextW, false, false);

      scrollOffset = 0;
      scrollVelocity = 0;
   }

   /**
    * Starts the logo animation: the logo begins one screen height below its spot, and tween[1]
    * begins at the name image's height so the revealed band starts empty.
    */
   private final void loadLogo()
   {
      sprites.loadGroup(0, logoGroups);

      tween[0] = screenHeight;
      tween[1] = sprites.imageHeight(51);
   }

   /**
    * Transforms every part of the current animation frame by angle and scales around one pivot
    * taken from the frame's fourth triple (entries 10 and 11), so each row must hold at least four
    * triples. mode is passed through unchanged.
    */
   private final void transformPlayer(int angle, int xScale, int yScale, int mode)
   {
      int[] frame = parts[animFrames[anim][animFrame]];

      int pivotX = frame[10];
      int pivotY = frame[11];

      for (int i = 0; i < frame.length; i += 3)
      {
         int part = frame[i];

         if (frame[i] >= 0)
         {
            int px = frame[i + 1];
            int py = frame[i + 2];

            sprites.transformFrame(part, px, py, pivotX, pivotY, angle, xScale, yScale, mode);
         }
      }
   }

   public final void paint(Graphics g)
   {
      // Nothing is drawn before run has started.
      if (initializing)
      {
         return;
      }

      // On a 320 x 240 screen a notice wrapped to screenWidth - 30 replaces every screen.
      if (landscape)
      {
         sprites.drawMessage(g, "Landscape mode is not supported. Please change your handset orientation to portrait.", screenWidth - 30, false, false);
         return;
      }

      // Menus

      if (state >= 0 && state < 10)
      {
         paintSoundPrompt(g);
      }
      else if (state >= 10 && state < 20)
      {
         paintLogo(g);
      }
      else if (state >= 20 && state < 30)
      {
         paintMenu(g);
      }
      else if (state >= 30 && state < 40)
      {
         paintAbout(g);
      }
      else if (state >= 40 && state < 50)
      {
         paintGame(g);
      }
      else if (state >= 50 && state < 60)
      {
         paintLevelSelect(g);
      }
      else if (state >= 60 && state < 70)
      {
         paintExitDialog(g);
      }

      // Screen border

      g.setColor(0x0);
      // A one-pixel black border is drawn over every screen.
      g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
   }

   /**
    * State 0 shows only white. From state 1 the panel is drawn offset by tween[0] and tween[1],
    * and the buttons by four times tween[1], so the buttons come from further below and arrive
    * together with the panel.
    */
   private final void paintSoundPrompt(Graphics g)
   {
      g.setColor(0x00FFFFFF);
      g.fillRect(0, 0, screenWidth - 1, screenHeight - 1);

      if (state > 0)
      {
         // bg

         sprites.drawImage(g, 50, 0, 0, Graphics.LEFT | Graphics.TOP, false);

         // slot

         int x = dialogPanelX + tween[0],
             y = dialogPanelY + tween[1];

         sprites.drawImage(g, 41, x, y, Graphics.HCENTER | Graphics.VCENTER, false);

         sprites.drawImage(g, 100, x, y, Graphics.HCENTER | Graphics.VCENTER, false);

         // no

         x = leftBtnX;
         // No sits on the left and yes on the right, matching the left and right soft keys.
         y = leftBtnY + 4 * tween[1];

         sprites.drawImage(g, 35, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
         if (leftHighlight > 0)
         {
            sprites.drawImage(g, 36, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
         }
         sprites.drawImage(g, 102, x, y, Graphics.HCENTER | Graphics.VCENTER, false);

         // yes

         x = rightBtnX;
         y = rightBtnY + 4 * tween[1];

         sprites.drawImage(g, 35, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
         if (rightHighlight > 0)
         {
            sprites.drawImage(g, 36, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
         }
         sprites.drawImage(g, 101, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
      }
   }

   /**
    * The logo is drawn tween[0] below its rest position. The name is clipped to a band of height
    * dim centred on logoClipY, which grows as tween[1] falls to 0.
    */
   private final void paintLogo(Graphics g)
   {
      g.setColor(0x00FFFFFF);
      g.fillRect(0, 0, screenWidth - 1, screenHeight - 1);

      // bg

      sprites.drawImage(g, 50, 0, 0, Graphics.LEFT | Graphics.TOP, false);

      // logo

      int x = logoX,
          y = logoY + tween[0];

      sprites.drawImage(g, 52, x, y, Graphics.HCENTER | Graphics.VCENTER, false);

      // name, revealed by the clip

      int dim = sprites.imageHeight(51) - tween[1];

      // The band is centred by starting it half its height above logoClipY.
      g.setClip(0, logoClipY - (dim >> 1), screenWidth, dim);
      sprites.drawImage(g, 51, logoClipX, logoClipY, Graphics.HCENTER | Graphics.VCENTER, true);
   }

   /**
    * Page 0 draws three large buttons (labels 67, 68 and 69 on base 63) with pressed and selection
    * overlays, plus the info and exit buttons. Page 1 draws the music and sound toggles, lit while
    * enabled, and a back button. The best score appears on both pages.
    */
   private final void paintMenu(Graphics g)
   {
      g.setColor(0x00FFFFFF);
      g.fillRect(0, 0, screenWidth - 1, screenHeight - 1);

      // bg

      sprites.drawImage(g, 50, 0, 0, Graphics.LEFT | Graphics.TOP, false);

      // title

      sprites.drawImage(g, 80, titleX, titleY, Graphics.HCENTER | Graphics.VCENTER, true);

      // items

      if (menuPage == 0)
      {
         int x, y, name, val;

         // menu

         for (int i = 0; i < 3; i++)
         {
            x = (i == 0 ? item1X : i == 1 ? item2X : item3X);
            y = (i == 0 ? item1Y : i == 1 ? item2Y : item3Y);

            name = (i == 0 ? 67 : i == 1 ? 68 : 69);
            val = (i == 0 ? item1Highlight : i == 1 ? item2Highlight : item3Highlight);

            sprites.drawImage(g, 63, x, y, Graphics.HCENTER | Graphics.VCENTER, false);

            if (val > 0)
            {
               sprites.drawImage(g, 64, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
            }

            // The selection frame marks the keyboard choice; touch input ignores it.
            if (showSelection && menuItem == i)
            {
               sprites.drawImage(g, 71, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
            }

            // name

            sprites.drawImage(g, name, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
         }

         // info

         x = menuInfoX;
         y = menuInfoY;

         sprites.drawImage(g, 37, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
         if (rightHighlight > 0)
         {
            sprites.drawImage(g, 38, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
         }

         sprites.drawImage(g, 62, x, y, Graphics.HCENTER | Graphics.VCENTER, false);

         // exit

         x = menuBackX;
         y = menuBackY;
         sprites.drawImage(g, 37, x, y, Graphics.HCENTER | Graphics.VCENTER, false);

         if (leftHighlight > 0)
         {
            sprites.drawImage(g, 38, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
         }

         sprites.drawImage(g, 61, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
      }
      else
      {
         int x, y, name, val;

         // music / sound settings

         for (int i = 0; i < 2; i++)
         {
            x = (i == 0 ? musicToggleX : soundToggleX);
            y = (i == 0 ? musicToggleY : soundToggleY);

            name = (i == 0 ? 66 : 65);
            // A toggle is lit from the current setting rather than from a pressed flag.
            val = (i == 0 ? (soundPlayer.musicEnabled ? 1 : 0) : (soundPlayer.soundEnabled ? 1 : 0));

            sprites.drawImage(g, 63, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
            if (val > 0)
            {
               sprites.drawImage(g, 64, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
            }
            if (showSelection && menuItem == i)
            {
               sprites.drawImage(g, 71, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
            }
            sprites.drawImage(g, name, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
         }

         // back

         x = menuBackX;
         y = menuBackY;
         sprites.drawImage(g, 37, x, y, Graphics.HCENTER | Graphics.VCENTER, false);

         if (leftHighlight > 0)
         {
            sprites.drawImage(g, 38, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
         }

         // arrow

         sprites.drawImage(g, 60, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
      }

      // Best

      sprites.drawImage(g, 70, bestScoreLabelX, bestScoreLabelY, Graphics.HCENTER | Graphics.VCENTER, false);
      // Concatenating with "" turns the score into the digit string drawNumber expects.
      drawNumber(g, "" + bestScore, bestScoreX, bestScoreY, bestScoreSpacing);
   }

   private final void paintAbout(Graphics g)
   {
      g.setColor(0x00FFFFFF);
      g.fillRect(0, 0, screenWidth - 1, screenHeight - 1);

      // bg

      sprites.drawImage(g, 50, 0, 0, Graphics.LEFT | Graphics.TOP, false);

      // title

      sprites.drawImage(g, 41, aboutTitleX, aboutTitleY, Graphics.HCENTER | Graphics.VCENTER, true);
      sprites.drawImage(g, 81, aboutTitleX, aboutTitleY, Graphics.HCENTER | Graphics.VCENTER, true);

      sprites.drawImage(g, 83, aboutScrollX, aboutScrollY, Graphics.HCENTER | Graphics.VCENTER, true);

      // Total text height decides whether the thumb is shown and whether the text can scroll.
      int h = textLines.length * sprites.lineHeight(0);

      // scroll

      if (h > aboutTextH)
      {
         // Maps scrollOffset, from 0 down to aboutTextH - h, onto 0 down to -scrollBarLength. With
         // 330 pixels of text, an offset of -82 gives -82 * 148 / 165 = -73, so the thumb sits 73
         // pixels below scrollBarY.
         int r = scrollOffset * scrollBarLength / (h - aboutTextH);

         r = r > 0 ? 0 : r < -scrollBarLength ? -scrollBarLength : r;

         sprites.drawImage(g, 84, scrollBarX, scrollBarY - r, Graphics.HCENTER | Graphics.VCENTER, true);
      }

      // text

      g.setClip(aboutTextX, aboutTextY, aboutTextW, aboutTextH);

      for (int i = 0; i < textLines.length; i++)
      {
         String s = textLines[i];

         int x = aboutTextX;
         int y = aboutTextY + i * sprites.lineHeight(0) + scrollOffset;

         // Lines wholly outside the window are skipped; the clip trims partly visible ones.
         if (y < aboutTextY - sprites.lineHeight(0) || y > aboutTextY + aboutTextH)
         {
            continue;
         }
         // The text after "<p>" picks logo 85 for "1" and 86 otherwise, centred in the text
         // window.
         if (s.startsWith("<p>"))
         {
            // picture line

            x += (aboutTextW >> 1);
            s = s.substring(3, s.length());

            sprites.drawImage(g, s.equals("1") ? 85 : 86, x, y, Graphics.HCENTER | Graphics.VCENTER, true);
         }
         else
         {
            // centered line

            if (s.startsWith("<c>"))
            {
               // The centring width is measured without the tag.
               x += (aboutTextW - sprites.textWidth(0, s.substring(3, s.length()))) >> 1;
               s = s.substring(3, s.length());
            }
            sprites.drawText(g, 0, s, x, y);
         }
      }

      // Restores the full clip so the back button is not cut off.
      g.setClip(0, 0, screenWidth, screenHeight);

      // Back

      int x = aboutBackX;
      int y = aboutBackY;
      sprites.drawImage(g, 37, x, y, Graphics.HCENTER | Graphics.VCENTER, false);

      if (leftHighlight > 0)
      {
         sprites.drawImage(g, 38, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
      }

      // arrow

      sprites.drawImage(g, 60, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
   }

   /**
    * While state 40 resets the level (gameStep 0), only white is drawn. Otherwise the world is
    * drawn in layers (background, cells, player, decorations), followed by the overlay of the
    * current game state: HUD or tip in play, result panels, pause or life lost.
    */
   private final void paintGame(Graphics g)
   {
      g.setColor(0x00FFFFFF);
      g.fillRect(0, 0, screenWidth - 1, screenHeight - 1);

      g.setClip(0, 0, screenWidth, screenHeight);

      if (!(state == 40 && gameStep == 0))
      {
         // scroll the view when the player gets above the margin

         int bgY = screenHeight, floorY = groundY;
         // World height becomes screen y through groundY - height. After a fatal fall the camera
         // follows fallHeight instead of the player.
         int playerScreenY = fallHeight < 0 ? groundY - playerY : groundY - fallHeight;

         // Above scrollMargin the world moves down and the player stays at the margin. Example:
         // groundY 290 and playerY 500 give -210, so scrolled is 390, floorY becomes 680 and the
         // player is drawn at 180.
         if (playerScreenY < scrollMargin)
         {
            int scrolled = scrollMargin - playerScreenY;

            floorY += scrolled;
            // The background moves by the parallax fraction of the world's scroll.
            bgY += (scrolled * bgScrollRate >> 8);
            playerScreenY = scrollMargin;

            if (fallHeight >= 0)
            {
               // With the camera frozen at fallHeight, the player is drawn at its own height in
               // that frozen view and drops out of the screen.
               playerScreenY = groundY - playerY + scrolled;
            }
         }

         // bg

         sprites.drawImage(g, 22, 0, bgY, Graphics.LEFT | Graphics.BOTTOM, true);

         drawCells(g, 0, floorY, 0);

         drawPlayer(g, playerX, playerScreenY);

         // Camera height minus the distance from ground to screen bottom is the world height at
         // the bottom edge.
         drawDecorations(g, (fallHeight < 0 ? playerY : fallHeight) - (screenHeight - groundY));

         if (state == 41)
         {
            if (!tutorial)
            {
               if (accelerometer == null && showArrows)
               {
                  // Folds arrowPhase 0..9 into 0, 1, ..., 5, 4, ..., 1, so the arrows move outward
                  // and back.
                  int n = arrowPhase <= 5 ? arrowPhase : 10 - arrowPhase;

                  // arrows

                  sprites.drawImage(g, 28, leftArrowX - n, leftArrowY, Graphics.HCENTER | Graphics.VCENTER, false);
                  sprites.drawImage(g, 29, rightArrowX + n, rightArrowY, Graphics.HCENTER | Graphics.VCENTER, false);
               }

               // coins

               sprites.drawImage(g, 30, coinsX, coinsY, Graphics.HCENTER | Graphics.VCENTER, false);

               drawNumber(g, "" + coins, coinsDigitsX, coinsDigitsY, coinsDigitsSpacing);

               // score

               sprites.drawImage(g, 31, scoreCounterX, scoreCounterY, Graphics.HCENTER | Graphics.VCENTER, false);

               drawNumber(g, "" + heightScore, scoreDigitsX, scoreDigitsY, scoreDigitsSpacing);

               // lives

               sprites.drawImage(g, 136, livesX, livesY, Graphics.HCENTER | Graphics.VCENTER, false);

               // Shows the lives left beyond the current one.
               drawNumber(g, "" + (lives - 1), livesDigitsX, livesDigitsY, livesDigitsSpacing);

               // slots

               for (int i = 0; i < slots.length; i++)
               {
                  if (slots[i][0] > 0)
                  {
                     // Icon ids 131..134 are 130 plus the slot's item id.
                     int icon = 130 + slots[i][0];

                     // blinking while the effect ends

                     if (slots[i][3] < 2)
                     {
                        int x = slots[i][1];
                        int y = slots[i][2];

                        sprites.drawImage(g, icon, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
                     }
                  }
               }

               // pause button

               sprites.drawImage(g, 37, pauseButtonX, pauseButtonY, Graphics.HCENTER | Graphics.VCENTER, false);

               if (rightHighlight > 0)
               {
                  sprites.drawImage(g, 38, pauseButtonX, pauseButtonY, Graphics.HCENTER | Graphics.VCENTER, false);
               }

               sprites.drawImage(g, 32, pauseButtonX, pauseButtonY, Graphics.HCENTER | Graphics.VCENTER, false);
            }
            else
            {
               // tip above the player

               int y = groundY - playerY - 2 * sprites.frameHeight(0) + 2 * (tipBounce <= 5 ? tipBounce : 10 - tipBounce);

               // tipBounce advances once per paint, so the bounce runs at the paint rate.
               tipBounce++;
               tipBounce = tipBounce >= 10 ? 0 : tipBounce;
               sprites.drawImage(g, 27, playerX, y, Graphics.HCENTER | Graphics.VCENTER, false);
            }
         }
         else if (state == 42)
         {
            // game over

            int x = resultPanelX - tween[0];
            // The result panel slides in from the left by tween[0] and down by tween[1]; the rows
            // move three times as far and the buttons four times.
            int y = resultPanelY + tween[1];

            sprites.drawImage(g, 41, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
            sprites.drawImage(g, 44, x, y, Graphics.HCENTER | Graphics.VCENTER, false);

            // results

            int rowX = statRowX;
            int rowY = statRowY + 3 * tween[1];

            for (int i = 0; i < 3; i++)
            {
               int itemY = rowY + i * statRowSpacing;

               sprites.drawImage(g, 42, rowX, itemY, Graphics.HCENTER | Graphics.VCENTER, false);

               int name = (i == 0 ? 46 : i == 1 ? 45 : 47);
               // Rows show points, coins and height, counted up by updateGameState in tween[5..7].
               int val = (i == 0 ? tween[5] : i == 1 ? tween[6] : tween[7]);

               sprites.drawImage(g, name, rowX + statIconOffsetX, itemY + statIconOffsetY, Graphics.LEFT | Graphics.VCENTER, false);
               drawNumber(g, "" + val, rowX + statValueX, itemY + statValueY, statValueSpacing);
            }

            // back

            x = leftBtnX;
            y = leftBtnY + 4 * tween[1];

            sprites.drawImage(g, 35, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
            if (leftHighlight > 0)
            {
               sprites.drawImage(g, 36, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
            }
            sprites.drawImage(g, 34, x, y, Graphics.HCENTER | Graphics.VCENTER, false);

            // restart

            x = rightBtnX;
            y = rightBtnY + 4 * tween[1];

            sprites.drawImage(g, 35, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
            if (rightHighlight > 0)
            {
               sprites.drawImage(g, 36, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
            }
            sprites.drawImage(g, 48, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
         }
         else if (state == 43)
         {
            // pause

            int x = pausePanelX + tween[0];
            // The pause panel slides with tween[2], while its buttons use tween[1].
            int y = pausePanelY + tween[2];

            sprites.drawImage(g, 41, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
            sprites.drawImage(g, 43, x, y, Graphics.HCENTER | Graphics.VCENTER, false);

            // return

            x = pauseBackX;
            y = pauseBackY + tween[1];

            sprites.drawImage(g, 35, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
            if (rightHighlight > 0)
            {
               sprites.drawImage(g, 36, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
            }
            sprites.drawImage(g, 34, x, y, Graphics.HCENTER | Graphics.VCENTER, false);

            // resume

            x = pauseResumeX;
            y = pauseResumeY + tween[1];

            sprites.drawImage(g, 35, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
            if (leftHighlight > 0)
            {
               sprites.drawImage(g, 36, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
            }
            sprites.drawImage(g, 48, x, y, Graphics.HCENTER | Graphics.VCENTER, false);

            // sounds

            x = soundBtnX;
            y = soundBtnY + tween[1];

            sprites.drawImage(g, 37, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
            // The sound and music buttons are lit while their setting is on.
            if (soundPlayer.soundEnabled)
            {
               sprites.drawImage(g, 38, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
            }
            sprites.drawImage(g, 39, x, y, Graphics.HCENTER | Graphics.VCENTER, false);

            // music

            x = musicBtnX;
            y = musicBtnY + tween[1];

            sprites.drawImage(g, 37, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
            if (soundPlayer.musicEnabled)
            {
               sprites.drawImage(g, 38, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
            }
            sprites.drawImage(g, 40, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
         }
         else if (state == 44)
         {
            // level complete

            int x = resultPanelX - tween[0];
            int y = resultPanelY + tween[1];

            sprites.drawImage(g, 41, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
            sprites.drawImage(g, 130, x, y, Graphics.HCENTER | Graphics.VCENTER, false);

            // results

            int rowX = statRowX;
            int rowY = statRowY + 3 * tween[1];

            for (int i = 0; i < 3; i++)
            {
               int itemY = rowY + i * statRowSpacing;

               sprites.drawImage(g, 42, rowX, itemY, Graphics.HCENTER | Graphics.VCENTER, false);

               int name = (i == 0 ? 46 : i == 1 ? 45 : 47);
               int val = (i == 0 ? tween[5] : i == 1 ? tween[6] : tween[7]);

               sprites.drawImage(g, name, rowX + statIconOffsetX, itemY + statIconOffsetY, Graphics.LEFT | Graphics.VCENTER, false);
               drawNumber(g, "" + val, rowX + statValueX, itemY + statValueY, statValueSpacing);
            }

            // next

            x = rightBtnX;
            // The level-complete panel has only the next button.
            y = rightBtnY + 4 * tween[1];

            sprites.drawImage(g, 35, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
            if (leftHighlight > 0)
            {
               sprites.drawImage(g, 36, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
            }
            sprites.drawImage(g, 49, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
         }
         else if (state == 45)
         {
            // life lost

            int x = lifeLostPanelX + tween[0];
            // The life-lost panel slides horizontally only.
            int y = lifeLostPanelY;

            sprites.drawImage(g, 41, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
            sprites.drawImage(g, 135, x, y, Graphics.HCENTER | Graphics.VCENTER, false);

            // During the tutorial the tip bounces while the panel is shown.
            if (tutorial)
            {
               int tipY = x - 2 * sprites.frameHeight(0) + 2 * (tipBounce <= 5 ? tipBounce : 10 - tipBounce);

               tipBounce++;
               tipBounce = tipBounce >= 10 ? 0 : tipBounce;
               sprites.drawImage(g, 27, playerX, tipY, Graphics.HCENTER | Graphics.VCENTER, false);
            }
         }
      }
   }

   /**
    * Draws the level frames in orbitOrder so the largest, on the right of the orbit, ends on top.
    * Only the rotated y positions them on screen; x serves as depth through the scale set in
    * rotateOrbit.
    */
   private final void paintLevelSelect(Graphics g)
   {
      g.setColor(0x00FFFFFF);
      g.fillRect(0, 0, screenWidth - 1, screenHeight - 1);

      // bg

      sprites.drawImage(g, 50, 0, 0, Graphics.LEFT | Graphics.TOP, false);

      // levels on the orbit, back to front

      int x = orbitX,
          y = orbitY;

      for (int i = 0; i < orbitOrder.length; i++)
      {
         int j = orbitOrder[i];

         int itemY = y + orbitPositions[j][1];

         sprites.drawFrame(g, j, x, itemY, Graphics.HCENTER | Graphics.VCENTER, false);
      }

      // title

      sprites.drawImage(g, 41, levelSelectTitleX, levelSelectTitleY, Graphics.HCENTER | Graphics.VCENTER, true);
      sprites.drawImage(g, 90, levelSelectTitleX, levelSelectTitleY, Graphics.HCENTER | Graphics.VCENTER, true);

      // play

      x = playBtnX;
      y = playBtnY;

      sprites.drawImage(g, 35, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
      if (leftHighlight > 0)
      {
         sprites.drawImage(g, 36, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
      }
      sprites.drawImage(g, 91, x, y, Graphics.HCENTER | Graphics.VCENTER, false);

      // back

      x = levelBackX;
      y = levelBackY;

      sprites.drawImage(g, 35, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
      if (rightHighlight > 0)
      {
         sprites.drawImage(g, 36, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
      }
      sprites.drawImage(g, 34, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
   }

   /**
    * Same layout as the sound prompt, with the exit question as the panel text.
    */
   private final void paintExitDialog(Graphics g)
   {
      g.setColor(0x00FFFFFF);
      g.fillRect(0, 0, screenWidth - 1, screenHeight - 1);

      // bg

      sprites.drawImage(g, 50, 0, 0, Graphics.LEFT | Graphics.TOP, false);

      // panel

      int x = dialogPanelX + tween[0];
      int y = dialogPanelY + tween[1];

      sprites.drawImage(g, 41, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
      sprites.drawImage(g, 110, x, y, Graphics.HCENTER | Graphics.VCENTER, false);

      // no

      x = leftBtnX;
      y = leftBtnY + 4 * tween[1];

      sprites.drawImage(g, 35, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
      if (leftHighlight > 0)
      {
         sprites.drawImage(g, 36, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
      }
      sprites.drawImage(g, 102, x, y, Graphics.HCENTER | Graphics.VCENTER, false);

      // yes

      x = rightBtnX;
      y = rightBtnY + 4 * tween[1];

      sprites.drawImage(g, 35, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
      if (rightHighlight > 0)
      {
         sprites.drawImage(g, 36, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
      }
      sprites.drawImage(g, 101, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
   }

   /**
    * Tracks movement since the previous drag event. In the about text it scrolls by the vertical
    * movement; on the level orbit it turns by half of it, since dragShift is 1.
    */
   protected final void pointerDragged(int x, int y)
   {
      dragDX = x - lastPointerX;
      lastPointerX = x;
      dragDY = y - lastPointerY;
      lastPointerY = y;

      if (state == 30)
      {
         if (aboutStep == 0)
         {
            scrollOffset += dragDY;
         }
      }
      else if (state == 51 && levelStep == 0)
      {
         // Dragging also sets touchDown, which clears the snap target in updateLevelSelectState.
         orbitAngle += dragDY >> dragShift;
      }
   }

   /**
    * Records the press point and maps it to the step field of the current screen. Buttons are
    * ignored while a panel is still sliding (tween[1] not 0) or a step is already in progress;
    * where two hit tests in one branch both match, the later assignment wins.
    */
   protected final void pointerPressed(int x, int y)
   {
      touchDown = true;
      pressX = x;
      pressY = y;
      lastPointerX = x;
      lastPointerY = y;

      if (state == 1)
      {
         if (promptStep == 0 && tween[1] == 0)
         {
            if (hitTest(x, y, dialogNoX, dialogNoY, dialogBtnWidth, dialogBtnHeight))
            {
               promptStep = 1;
            }
            if (hitTest(x, y, dialogYesX, dialogYesY, dialogBtnWidth, dialogBtnHeight))
            {
               promptStep = 3;
            }
         }
      }
      else if (state == 21)
      {
         if (menuStep == 0)
         {
            // Menu item hit boxes use the size of the big button image.
            int w = sprites.imageWidth(63);
            int h = sprites.imageHeight(63);

            if (menuPage == 0)
            {
               if (hitTest(x, y, item1X, item1Y, w, h))
               {
                  menuStep = 1;
               }
               if (hitTest(x, y, item2X, item2Y, w, h))
               {
                  menuStep = 3;
               }
               if (hitTest(x, y, item3X, item3Y, w, h))
               {
                  menuStep = 5;
               }
               if (hitTest(x, y, menuBackX, menuBackY, menuHitWidth, menuHitHeight))
               {
                  menuStep = 7;
               }
               if (hitTest(x, y, menuInfoX, menuInfoY, menuHitWidth, menuHitHeight))
               {
                  menuStep = 9;
               }
            }
            else
            {
               if (hitTest(x, y, musicToggleX, musicToggleY, w, h))
               {
                  // Toggling music takes effect at once on the menu channel.
                  soundPlayer.musicEnabled = !soundPlayer.musicEnabled;

                  if (soundPlayer.musicEnabled)
                  {
                     soundPlayer.playMusic(0, "/music/menu.mid");
                  }
                  else
                  {
                     soundPlayer.stopMusic(0);
                  }
               }
               if (hitTest(x, y, soundToggleX, soundToggleY, w, h))
               {
                  soundPlayer.soundEnabled = !soundPlayer.soundEnabled;
               }
               if (hitTest(x, y, menuBackX, menuBackY, menuHitWidth, menuHitHeight))
               {
                  menuStep = 11;
               }
            }
         }
      }
      else if (state == 30)
      {
         if (aboutStep == 0 && hitTest(x, y, aboutBackX, aboutBackY, aboutHitWidth, aboutHitHeight))
         {
            aboutStep = 1;
         }
      }
      else if (state == 41)
      {
         if (gameStep == 0)
         {
            // In play the pause box is tested first. On the ground the edge strips steer and the
            // middle starts a jump; in the air the two screen halves steer.
            if (hitTest(x, y, pauseButtonX, pauseButtonY, touchZoneWidth, touchZoneHeight))
            {
               gameStep = 2;
            }
            else if (onGround > 0)
            {
               if (x < touchZoneWidth)
               {
                  leftTouch = true;
               }
               else if (x > screenWidth - touchZoneWidth)
               {
                  rightTouch = true;
               }
               else
               {
                  upTouch = true;
               }
            }
            else if (x < screenWidth >> 1)
            {
               leftTouch = true;
            }
            else
            {
               rightTouch = true;
            }
         }
      }
      else if (state == 42)
      {
         if (gameStep == 0 && tween[1] == 0)
         {
            if (hitTest(x, y, leftBtnX, leftBtnY, btnWidth, btnHeight))
            {
               gameStep = 1;
            }
            if (hitTest(x, y, rightBtnX, rightBtnY, btnWidth, btnHeight))
            {
               gameStep = 3;
            }
         }
      }
      else if (state == 43)
      {
         if (gameStep == 0 && tween[1] == 0)
         {
            if (hitTest(x, y, pauseResumeX, pauseResumeY, pauseBtnWidth, pauseBtnHeight))
            {
               gameStep = 3;
            }
            else if (hitTest(x, y, pauseBackX, pauseBackY, pauseBtnWidth, pauseBtnHeight))
            {
               gameStep = 1;
            }
            else if (hitTest(x, y, soundBtnX, soundBtnY, soundBtnWidth, soundBtnHeight))
            {
               soundPlayer.soundEnabled = !soundPlayer.soundEnabled;
            }
            else if (hitTest(x, y, musicBtnX, musicBtnY, soundBtnWidth, soundBtnHeight))
            {
               soundPlayer.musicEnabled = !soundPlayer.musicEnabled;

               if (soundPlayer.musicEnabled)
               {
                  soundPlayer.playMusic(1, "/music/game.mid");
               }
               else
               {
                  soundPlayer.stopMusic(1);
               }
            }
         }
      }
      else if (state == 44)
      {
         // Next is available only before the last level.
         if (gameStep == 0 && tween[1] == 0 && level < levelCount - 1 && hitTest(x, y, rightBtnX, rightBtnY, btnWidth, btnHeight))
         {
            gameStep = 1;
         }
      }
      else if (state == 45)
      {
         // While the life-lost panel waits at step 2, any tap dismisses the tip.
         if (gameStep == 2)
         {
            gameStep = 3;
         }
      }
      else if (state == 51)
      {
         if (levelStep == 0)
         {
            // Play and back share the big-button hit size; the arrow buttons set the same touch
            // flags that held keys would.
            if (hitTest(x, y, playBtnX, playBtnY, playHitWidth, playHitHeight))
            {
               levelStep = 1;
            }
            else if (hitTest(x, y, levelBackX, levelBackY, playHitWidth, playHitHeight))
            {
               levelStep = 3;
            }
            else if (hitTest(x, y, upBtnX, upBtnY, arrowBtnWidth, arrowBtnHeight))
            {
               upTouch = true;
            }
            else if (hitTest(x, y, downBtnX, downBtnY, arrowBtnWidth, arrowBtnHeight))
            {
               downTouch = true;
            }
         }
      }
      else if (state == 61 && exitStep == 0)
      {
         if (hitTest(x, y, dialogNoX, dialogNoY, dialogBtnWidth, dialogBtnHeight))
         {
            exitStep = 1;
         }
         if (hitTest(x, y, dialogYesX, dialogYesY, dialogBtnWidth, dialogBtnHeight))
         {
            exitStep = 3;
         }
      }
   }

   /**
    * A release within 30 pixels of the press on both axes counts as a tap, and a tap on the level
    * orbit starts the selected level. Touch steering flags are cleared on release in the states
    * that use them.
    */
   protected final void pointerReleased(int x, int y)
   {
      dragDX = 0;
      dragDY = 0;

      // a short tap on the level orbit starts the level

      if (Math.abs(pressX - x) < 30 && Math.abs(pressY - y) < 30 && (state == 51 && (levelStep == 0 && hitTest(x, y, orbitX, orbitY, tapHitWidth, tapHitHeight))))
      {
         levelStep = 1;
      }

      if (state == 41 || state == 30 || state == 51)
      {
         leftTouch = false;
         rightTouch = false;
         upTouch = false;
         downTouch = false;
      }

      touchDown = false;
   }

   /**
    * Fire activates the selected menu item or toggle, closes the about text, dismisses the
    * life-lost tip or starts the selected level.
    */
   private final void handleFireKey()
   {
      if (state == 21)
      {
         if (menuStep == 0)
         {
            if (menuPage == 0)
            {
               if (menuItem == 0)
               {
                  menuStep = 1;
               }
               if (menuItem == 1)
               {
                  menuStep = 3;
               }
               if (menuItem == 2)
               {
                  menuStep = 5;
               }
            }
            else
            {
               if (menuItem == 0)
               {
                  soundPlayer.musicEnabled = !soundPlayer.musicEnabled;

                  if (soundPlayer.musicEnabled)
                  {
                     soundPlayer.playMusic(0, "/music/menu.mid");
                  }
                  else
                  {
                     soundPlayer.stopMusic(0);
                  }
               }
               if (menuItem == 1)
               {
                  soundPlayer.soundEnabled = !soundPlayer.soundEnabled;
               }
            }
         }
      }
      else if (state == 30)
      {
         if (aboutStep == 0)
         {
            aboutStep = 1;
         }
      }
      else if (state == 45)
      {
         if (gameStep == 2)
         {
            gameStep = 3;
         }
      }
      else if (state == 51 && levelStep == 0)
      {
         levelStep = 1;
      }
   }

   /**
    * Moves the menu selection down with wraparound: 0, 1, 2, 0 on the main page and 0, 1, 0 on the
    * settings page.
    */
   private final void handleDownKey()
   {
      if (state == 21 && menuStep == 0)
      {
         if (menuPage == 0)
         {
            menuItem += menuItem < 2 ? 1 : -2;
         }
         else
         {
            menuItem += menuItem < 1 ? 1 : -1;
         }
      }
   }

   private final void handleLeftKey() {}

   /**
    * The left soft key answers no, leaves menus, panels and level select, or pauses during play.
    */
   private final void handleLeftSoftKey()
   {
      if (state == 1)
      {
         if (promptStep == 0 && tween[1] == 0)
         {
            promptStep = 1;
         }
      }
      else if (state == 21)
      {
         if (menuStep == 0)
         {
            if (menuPage == 0)
            {
               menuStep = 7;
            }
            else
            {
               menuStep = 11;
            }
         }
      }
      else if (state == 41)
      {
         if (gameStep == 0)
         {
            gameStep = 2;
         }
      }
      else if (state == 42)
      {
         if (gameStep == 0 && tween[1] == 0)
         {
            gameStep = 1;
         }
      }
      else if (state == 43)
      {
         if (gameStep == 0 && tween[1] == 0)
         {
            gameStep = 1;
         }
      }
      else if (state == 51)
      {
         if (levelStep == 0)
         {
            levelStep = 3;
         }
      }
      else if (state == 61 && exitStep == 0)
      {
         exitStep = 1;
      }
   }

   private final void handleRightKey() {}

   /**
    * The right soft key answers yes, opens the instructions, closes the about text, restarts or
    * resumes, goes to the next level or plays the selected level.
    */
   private final void handleRightSoftKey()
   {
      if (state == 1)
      {
         if (promptStep == 0 && tween[1] == 0)
         {
            promptStep = 3;
         }
      }
      else if (state == 21)
      {
         if (menuStep == 0 && menuPage == 0)
         {
            menuStep = 9;
         }
      }
      else if (state == 30)
      {
         if (aboutStep == 0)
         {
            aboutStep = 1;
         }
      }
      else if (state == 41)
      {
         if (gameStep == 0)
         {
            gameStep = 2;
         }
      }
      else if (state == 42)
      {
         if (gameStep == 0 && tween[1] == 0)
         {
            gameStep = 3;
         }
      }
      else if (state == 43)
      {
         if (gameStep == 0 && tween[1] == 0)
         {
            gameStep = 3;
         }
      }
      else if (state == 44)
      {
         if (gameStep == 0 && tween[1] == 0 && level < levelCount - 1)
         {
            gameStep = 1;
         }
      }
      else if (state == 51)
      {
         if (levelStep == 0)
         {
            levelStep = 1;
         }
      }
      else if (state == 61 && exitStep == 0)
      {
         exitStep = 3;
      }
   }

   /**
    * Moves the selection up with wraparound: from 0 it jumps to 2 on the main page and to 1 on the
    * settings page.
    */
   private final void handleUpKey()
   {
      if (state == 21 && menuStep == 0)
      {
         if (menuPage == 0)
         {
            // At the top, subtracting -2 moves from 0 to 2.
            menuItem -= menuItem > 0 ? 1 : -2;
         }
         else
         {
            menuItem -= menuItem > 0 ? 1 : -1;
         }
      }
   }

   /**
    * Compacts the HUD icons and eases them into place. An icon resting at its spot moves into an
    * empty slot just above it, carrying slotIndex along, and each icon's y closes a quarter of its
    * remaining gap per frame, the last 4 pixels at once. A gap of 39 closes as 30, 23, 18, 14 and
    * onward to 0.
    */
   private final void updateSlots()
   {
      for (int i = 0; i < slots.length; i++)
      {
         if (slots[i][0] > 0)
         {
            // move up into a freed slot

            if (i > 0 && slots[i][2] == itemSlotBaseY + i * itemSlotSpacing && slots[i - 1][0] == 0)
            {
               slots[i - 1][0] = slots[i][0];
               slots[i - 1][1] = slots[i][1];
               slots[i - 1][2] = slots[i][2];
               slots[i - 1][3] = slots[i][3];

               slotIndex[slots[i - 1][0] - 1] = i - 1;

               slots[i][0] = 0;
               slots[i][1] = 0;
               slots[i][2] = 0;
               slots[i][3] = 0;
            }

            // After a move up the icon keeps its old y, so its gap is one spacing and it slides
            // into place.
            int d = slots[i][2] - (itemSlotBaseY + i * itemSlotSpacing);

            if (d > 0)
            {
               slots[i][2] -= d > 4 ? d >> 2 : d;
            }
         }
      }
   }

   /**
    * Collects what the player touches and steps the four item timers. The player's own cell counts
    * directly; a neighbour counts only once its push offset has carried it a full cell toward the
    * player. Collected cells lose 100, which marks them eaten for drawCells and respawnCells and
    * keeps the later checks in the same pass from matching them again. Nothing is collected while
    * tumbling (anim 5).
    */
   private final void collectItems()
   {
      if (anim != 5)
      {
         for (int dy = -1; dy <= 1; dy++)
         {
            for (int dx = -1; dx <= 1; dx++)
            {
               int col = playerColumn + dx;
               int row = playerRow + dy;

               if (row >= 0 && row < rowCount && col >= 0 && col < columnCount)
               {
                  // neighbour cells only count when pushed over the player

                  if (dy != 0 || dx != 0)
                  {
                     int reach = 1;

                     // A cell left of the player (dx -1) needs an x push of at least cellWidth, 48
                     // pixels, to count; the other directions mirror this.
                     if (dx < 0 && cellOffsets[row][col][0] < cellWidth || dx > 0 && cellOffsets[row][col][0] > -cellWidth)
                     {
                        reach = 0;
                     }
                     if (dy < 0 && cellOffsets[row][col][1] > -cellHeight || dy > 0 && cellOffsets[row][col][1] < cellHeight)
                     {
                        reach = 0;
                     }
                     if (reach == 0)
                     {
                        continue;
                     }
                  }

                  // Coins score value * 100 and set velocity to the coin speed, which keeps the
                  // player climbing from coin to coin.
                  if (cells[row][col] > 0 && cells[row][col] < 5)
                  {
                     points += cells[row][col] * 100;
                     coins++;
                     cells[row][col] -= 100;
                     velocity = sprintTime / jumpDivisor;
                     soundPlayer.playSound(MathUtil.random(5));
                  }
                  if (cells[row][col] == 11)
                  {
                     cells[row][col] -= 100;
                     balloonState = 1;
                     points += 100;
                     soundPlayer.playSound(6);
                     addSlot(slotBalloon);
                  }
                  if (cells[row][col] == 12)
                  {
                     cells[row][col] -= 100;
                     magnetState = 1;
                     points += 100;
                     soundPlayer.playSound(6);
                     addSlot(slotMagnet);
                  }
                  if (cells[row][col] == 13)
                  {
                     cells[row][col] -= 100;
                     points += 500;
                     soundPlayer.playSound(6);
                  }
                  if (cells[row][col] == 15)
                  {
                     cells[row][col] -= 100;
                     fireState = 1;
                     points += 100;
                     soundPlayer.playSound(6);
                     addSlot(slotFire);
                  }
                  if (cells[row][col] == 16)
                  {
                     cells[row][col] -= 100;
                     // Item 16 starts the tumble animation, which also stops collection until
                     // landing sets anim 8.
                     anim = 5;
                     animFrame = 0;
                     soundPlayer.playSound(5);
                  }
                  if (cells[row][col] == 17)
                  {
                     cells[row][col] -= 100;
                     weightState = 1;
                     addSlot(slotWeight);
                  }
               }
            }
         }
      }

      // balloon

      if (balloonState > 0)
      {
         switch (balloonState)
         {
            case 1:
               // Inflating by 5 per frame takes 52 frames to reach the cap of 256.
               balloonLift += 5;
               if (balloonLift >= 256)
               {
                  balloonLift = 256;
                  balloonState = 2;
                  // The hold time counts from the moment the lift is full.
                  balloonStartMs = (int) (System.currentTimeMillis() & 0x7fffffffL);
               }
               break;
            case 2:
               if ((int) (System.currentTimeMillis() & 0x7fffffffL) - balloonStartMs > balloonHoldMs)
               {
                  balloonState = 3;
               }
               break;
            case 3:
            {
               int i = slotIndex[slotBalloon - 1];
               // The blink counter cycles 0, 1, 2, 3, and the HUD draws the icon only on 0 and 1.
               slots[i][3] += slots[i][3] == 3 ? -3 : 1;
               balloonLift -= 5;
               if (balloonLift <= 0)
               {
                  balloonLift = 0;
                  balloonState = 0;
                  slots[i][0] = 0;
                  slots[i][1] = 0;
                  slots[i][2] = 0;
                  slots[i][3] = 0;
               }
               break;
            }
            default:
               break;
         }
      }

      // fire

      if (fireState > 0)
      {
         switch (fireState)
         {
            case 1:
               fireState = 2;
               fireStartMs = (int) (System.currentTimeMillis() & 0x7fffffffL);
               break;
            case 2:
               if ((int) (System.currentTimeMillis() & 0x7fffffffL) - fireStartMs > fireHoldMs)
               {
                  fireState = 3;
                  fireStartMs = (int) (System.currentTimeMillis() & 0x7fffffffL);
               }
               break;
            case 3:
            {
               int i = slotIndex[slotFire - 1];
               slots[i][3] += slots[i][3] == 3 ? -3 : 1;
               // The blinking end phase lasts 2000 ms, then the effect and its slot are cleared.
               if ((int) (System.currentTimeMillis() & 0x7fffffffL) - fireStartMs > 2000)
               {
                  fireState = 0;
                  slots[i][0] = 0;
                  slots[i][1] = 0;
                  slots[i][2] = 0;
                  slots[i][3] = 0;
               }
               break;
            }
            default:
               break;
         }
      }

      // magnet

      if (magnetState > 0)
      {
         switch (magnetState)
         {
            case 1:
               magnetState = 2;
               magnetStartMs = (int) (System.currentTimeMillis() & 0x7fffffffL);
               break;
            case 2:
               if ((int) (System.currentTimeMillis() & 0x7fffffffL) - magnetStartMs > magnetHoldMs)
               {
                  magnetState = 3;
                  magnetStartMs = (int) (System.currentTimeMillis() & 0x7fffffffL);
               }
               break;
            case 3:
            {
               int i = slotIndex[slotMagnet - 1];
               slots[i][3] += slots[i][3] == 3 ? -3 : 1;
               if ((int) (System.currentTimeMillis() & 0x7fffffffL) - magnetStartMs > 2000)
               {
                  magnetState = 0;
                  slots[i][0] = 0;
                  slots[i][1] = 0;
                  slots[i][2] = 0;
                  slots[i][3] = 0;
               }
               break;
            }
            default:
               break;
         }
      }

      // weight

      if (weightState > 0)
      {
         switch (weightState)
         {
            case 1:
               weightState = 2;
               weightStartMs = (int) (System.currentTimeMillis() & 0x7fffffffL);
               break;
            case 2:
               if ((int) (System.currentTimeMillis() & 0x7fffffffL) - weightStartMs > weightHoldMs)
               {
                  weightState = 3;
                  weightStartMs = (int) (System.currentTimeMillis() & 0x7fffffffL);
               }
               break;
            case 3:
            {
               int i = slotIndex[slotWeight - 1];
               slots[i][3] += slots[i][3] == 3 ? -3 : 1;
               if ((int) (System.currentTimeMillis() & 0x7fffffffL) - weightStartMs > 2000)
               {
                  weightState = 0;
                  slots[i][0] = 0;
                  slots[i][1] = 0;
                  slots[i][2] = 0;
                  slots[i][3] = 0;
               }
               break;
            }
            default:
               break;
         }
      }

      // The HUD shows raw world height.
      heightScore = playerY;

      // Runs after the pickups so new and freed slots settle in the same frame.
      updateSlots();
   }

   /**
    * Turns held keys, touch flags or the accelerometer into movement and animation changes; keys
    * and touch take precedence over tilt. In the air, anims 3 and 4 move airStep per frame and 6
    * waits for a direction. On the ground, 9 and 10 walk walkStep and 11 waits for a direction or
    * a jump. Leaving one side of the screen wraps to the other.
    */
   private final void readInput()
   {
      boolean moveLeft = leftKeyHeld || leftTouch,
              moveRight = rightKeyHeld || rightTouch,
              moveUp = upKeyHeld || fireKeyHeld || upTouch;

      int walkStep = 5, airStep = 20;

      // accelerometer input for movement (when no keyboard/touch input)

      if (accelerometer != null && (!moveLeft && !moveRight))
      {
         // On the ground the tilt must exceed 5 before it counts, and that 5 is taken off the
         // value.
         int deadZone = onGround > 0 ? 5 : 0;

         int v = accelerometer.tiltX > deadZone ? (accelerometer.tiltX - deadZone) : accelerometer.tiltX < -deadZone ? (accelerometer.tiltX + deadZone) : 0;

         // Positive tilt steers left. Tilt also sets airStep to |50 * v >> 5|: v = 16 gives 25
         // pixels per frame, and no tilt gives 0.
         moveRight = v < 0;
         moveLeft = v > 0;

         airStep = Math.abs(50 * v >> 5);
      }

      switch (anim)
      {
         case 3: // run left

            if (moveLeft)
            {
               playerX -= airStep;
            }
            else
            {
               anim = 6;
               animFrame = 0;
            }

            break;

         case 4: // run right

            if (moveRight)
            {
               playerX += airStep;
            }
            else
            {
               anim = 6;
               animFrame = 0;
            }

            break;

         case 6:

            if (moveLeft)
            {
               anim = 3;
               animFrame = 0;
            }
            else if (moveRight)
            {
               anim = 4;
               animFrame = 0;
            }

            break;

         case 9:

            if (moveLeft)
            {
               playerX -= walkStep;
            }
            else
            {
               anim = 11;
               animFrame = 0;
            }

            break;

         case 10:

            if (moveRight)
            {
               playerX += walkStep;
            }
            else
            {
               anim = 11;
               animFrame = 0;
            }

            break;

         case 11:

            if (moveLeft)
            {
               anim = 9;
               animFrame = 0;

               // Walking left needs the frames unmirrored and walking right needs them mirrored;
               // flipDirection runs only when they face the other way.
               if (flipped)
               {
                  flipDirection();
               }
            }
            else if (moveRight)
            {
               anim = 10;
               animFrame = 0;

               if (!flipped)
               {
                  flipDirection();
               }
            }
            else if (moveUp)
            {
               anim = 7; // jump
               animFrame = 0;
            }

            break;

         default:
            break;
      }

      // wrap around the screen edges

      int x = playerWidth >> 1;

      // With playerWidth 56, an x below -28 jumps to screenWidth + 28, and past that it jumps back
      // to -28.
      if (playerX < -x)
      {
         playerX = screenWidth + x;
      }
      if (playerX > screenWidth + x)
      {
         playerX = -x;
      }
   }

   /**
    * Advances vertical motion and rotation by one frame, then rebuilds the modifiers for the next
    * frame from base values plus active items. Finished jump and landing animations are handled
    * first, the landing and tumble checks use the height before the move, and velocity changes
    * after the move.
    */
   private final void updatePhysics()
   {
      int angleChange = 20;
      // Tumble thresholds in units per frame after scaling by 67 / 100. Above height 1000, falling
      // faster than 67 starts a tumble and faster than 107 freezes the camera; lower down both
      // limits are 33.
      int jVel = (playerY > 1000 ? -100 : -50) * scalePercent / 100;

      int fVel = (playerY > 1000 ? -160 : -50) * scalePercent / 100;

      // jump animation finished

      if (anim == 7 && animFrame == animFrames[anim].length - 1)
      {
         // Launch at jumpImpulse / jumpDivisor, 62 per frame by default.
         onGround = 0;

         velocity = jumpImpulse / jumpDivisor;

         lastAngle = 0;

         anim = 6;
         animFrame = 0;
      }
      // The landing animation ends in the standing animation 11.
      if (anim == 8 && animFrame == animFrames[anim].length - 1)
      {
         anim = 11;
         animFrame = 0;
      }
      if (onGround == 0)
      {
         if (velocity < 0)
         {
            // A fall that would pass height 0 lands on the ground with animation 8.
            if (playerY + velocity < 0)
            {
               onGround = 1;
               playerY = 0;
               velocity = 0;
               anim = 8;
               animFrame = 0;
            }

            // fall

            else if (playerY > fallThreshold)
            {
               // Only above fallThreshold can a fall turn into a tumble. A fast enough tumble
               // records fallHeight, which updateGameState treats as a lost life.
               if (anim != 5)
               {
                  if (velocity < jVel)
                  {
                     anim = 5;
                     animFrame = 0;
                  }
               }
               else
               {
                  if (velocity < fVel && fallHeight < 0)
                  {
                     fallHeight = playerY;
                  }
               }
            }
         }

         playerY += velocity;

         if (fireState == 0)
         {
            // Gravity grows by gravityScale * accelStep >> 8 while velocity is above it and
            // shrinks by the same amount when below. An inflated balloon (gravityScale 170) adds
            // 170 * 4 >> 8 = 2. On level 0, with gravity 2, a 62 launch climbs 62 + 60 + ... + 2 =
            // 992 units before falling.
            int currentGravity = this.gravity;

            if (velocity > currentGravity)
            {
               currentGravity += gravityScale * accelStep >> 8;
            }
            else if (velocity < currentGravity)
            {
               currentGravity -= gravityScale * accelStep >> 8;
            }

            velocity -= currentGravity;
         }
         else
         {
            // Fire holds a constant rise instead of applying gravity.
            velocity = fireVelocity;
         }

         if (anim == 5) // rotate on fall
         {
            // The tumble spins 20 degrees per frame in the direction of the last angle, clamped to
            // plus or minus 180.
            playerAngle += (lastAngle >= 0 ? angleChange : -angleChange);
            playerAngle = playerAngle < -180 ? -180 : playerAngle > 180 ? 180 : playerAngle;
         }
         else if (anim != 5)
         {
            if (velocity >= 0)
            {
               // tilt along the direction of movement

               int dx = playerX - lastX,
                   dy = playerY - lastY;

               // While rising, the body tilts toward the direction of motion using asin of dx /
               // distance in 1/256 steps; a change of 90 degrees or more from the last angle is
               // not taken.
               int dist = MathUtil.sqrt(dx * dx + dy * dy);

               if (dist != 0)
               {
                  int angle = MathUtil.asin((256 * dx) / dist);

                  playerAngle = Math.abs(lastAngle - angle) < 90 ? angle : lastAngle;
               }
            }
            else if (velocity < 0)
            {
               // While falling, the tilt returns toward 0 by 20 degrees per frame and snaps to 0
               // within 20.
               playerAngle -= (lastAngle >= 0 ? angleChange : -angleChange);
               playerAngle = Math.abs(playerAngle) <= angleChange ? 0 : playerAngle;
            }
         }
      }

      // fire anim

      if (fireState > 0)
      {
         // The flame frame cycles 0, 1, 2.
         fireFrame++;

         if (fireFrame > 2)
         {
            fireFrame = 0;
         }
      }

      // Modifiers are reset to base every frame so item effects cannot pile up.
      scaleX = baseScaleX;

      scaleY = baseScaleY;

      jumpDivisor = baseJumpDivisor;

      gravityScale = baseGravityScale;

      gravity = accelStep;

      // Level raises gravity: 4 - (2 - level) gives 2 on level 0 up to 7 on level 5.
      gravity -= 2 - level;

      pushX = startOffsetX;
      pushY = startOffsetY;

      // balloon

      if (balloonState > 0)
      {
         // At full lift the balloon adds 120 to scaleX, 80 to scaleY and 170 to gravityScale, and
         // takes 6 from jumpDivisor, so 20 becomes 14 and the coin speed 837 / 14 = 59.
         scaleX += (balloonScaleXBoost * balloonLift >> 8);

         scaleY += (balloonScaleYBoost * balloonLift >> 8);

         jumpDivisor -= (balloonSlowdown * balloonLift >> 8);

         gravityScale += (balloonGravityBoost * balloonLift >> 8);

         // Above lift 150 the large horizontal push carries same-row coins to the player in one
         // frame.
         pushX += (balloonLift > 150 ? balloonPushX : 0);
      }

      // weight

      if (weightState > 0)
      {
         // The weight raises jumpDivisor, lowering every coin boost.
         jumpDivisor += (weightBoost);
      }

      // magnet

      if (magnetState > 0)
      {
         // The magnet's equal pushes pull neighbouring coins in on both axes.
         gravity -= magnetGravity;

         pushX += magnetPushX;
         pushY += magnetPushY;
      }
   }

   /**
    * Moves coin cells (values 1..10) in the row window. Cells within one row and column of the
    * player shift by their distance times the push, which with positive pushes draws them toward
    * the player; other cells wobble when wobble is on. Items above 10 never move.
    */
   private final void animateCells()
   {
      short[][][] cellOffsets = this.cellOffsets;
      short[][] cells = this.cells;

      for (int i = rowStart; i < rowEnd; i++)
      {
         if (i >= rowCount)
         {
            continue;
         }

         for (int j = 0; j < columnCount; j++)
         {
            // Eaten cells are negative and items are above 10, so both are left alone.
            if (cells[i][j] <= 0 || cells[i][j] > 10)
            {
               continue;
            }

            // distx is positive for cells left of the player and disty for rows above it, so
            // positive pushes move cells toward the player.
            int distx = playerColumn - j;
            int disty = i - playerRow;

            if (Math.abs(distx) < 2 && Math.abs(disty) < 2)
            {
               // push cells away from the player

               if (pushX == pushY)
               {
                  // Equal pushes move a cell on both axes. The magnet adds 16 per frame, so a
                  // neighbour reaches the 48-pixel shift collectItems needs after three frames.
                  cellOffsets[i][j][0] += distx * pushX;
                  cellOffsets[i][j][1] += disty * pushY;
               }
               else if (pushY == 0 && disty == 0)
               {
                  // With only a horizontal push, only cells on the player's row move.
                  cellOffsets[i][j][0] += distx * pushX;
               }
            }
            else if (wobble)
            {
               cellOffsets[i][j][1] = 0;
               cellOffsets[i][j][2] += wobbleStep;

               // The phase cycles over 0..4 * wobbleRange; the displacement is a triangle wave
               // going from 0 down to -wobbleRange, up to +wobbleRange and back to 0.
               if (cellOffsets[i][j][2] >= 4 * wobbleRange)
               {
                  cellOffsets[i][j][2] = 0;
               }

               int disp;

               if (cellOffsets[i][j][2] < wobbleRange)
               {
                  disp = -cellOffsets[i][j][2];
               }
               else if (cellOffsets[i][j][2] < 3 * wobbleRange)
               {
                  disp = cellOffsets[i][j][2] - 2 * wobbleRange;
               }
               else
               {
                  disp = 4 * wobbleRange - cellOffsets[i][j][2];
               }

               cellOffsets[i][j][1] += disp;
            }
         }
      }
   }

   /**
    * Restores each eaten cell by adding back the 100 that collectItems took and clearing its
    * pushes.
    */
   private final void respawnCells()
   {
      // respawn eaten items

      for (int i = 0; i < rowCount; i++)
      {
         for (int j = 0; j < columnCount; j++)
         {
            if (cells[i][j] < 0)
            {
               cells[i][j] += 100;
               cellOffsets[i][j][0] = 0;
               cellOffsets[i][j][1] = 0;

               if (wobble)
               {
                  cellOffsets[i][j][2] = (short) (MathUtil.random(2 * wobbleRange) - wobbleRange);

                  animateCells();
               }
               else
               {
                  cellOffsets[i][j][2] = 0;
               }
            }
         }
      }
   }

   /**
    * Reads the settings in the order saveSettings writes them, so both must change together. On an
    * IOException the fields not yet read keep their current values.
    */
   public void loadSettings(DataInputStream stream)
   {
      try
      {
         soundPlayer.musicEnabled = stream.readInt() != 0;
         soundPlayer.soundEnabled = stream.readInt() != 0;
         soundPlayer.vibrationEnabled = stream.readInt() != 0;
         tutorial = stream.readInt() != 0;
         bestScore = stream.readInt();

         for (int i = 0; i < levelCount; i++)
         {
            unlocked[i] = stream.readInt();
         }
      }
      catch (IOException e) {}
   }

   /**
    * Defaults: music, sound and vibration on, tutorial on, best score 0, and only level 0
    * unlocked.
    */
   public void resetSettings()
   {
      soundPlayer.musicEnabled = true;
      soundPlayer.soundEnabled = true;
      soundPlayer.vibrationEnabled = true;
      tutorial = true;
      bestScore = 0;

      for (int i = 0; i < levelCount; i++)
      {
         unlocked[i] = i == 0 ? 1 : 0;
      }
   }

   /**
    * Writes the music, sound and vibration flags, the tutorial flag and the best score as ints,
    * then one unlock value per level; returns the same stream, including after a write error.
    */
   public DataOutputStream saveSettings(DataOutputStream stream)
   {
      try
      {
         stream.writeInt(soundPlayer.musicEnabled ? 1 : 0);
         stream.writeInt(soundPlayer.soundEnabled ? 1 : 0);
         stream.writeInt(soundPlayer.vibrationEnabled ? 1 : 0);
         stream.writeInt(tutorial ? 1 : 0);
         stream.writeInt(bestScore);

         for (int i = 0; i < levelCount; i++)
         {
            stream.writeInt(unlocked[i]);
         }

         return stream;
      }
      catch (IOException e) {}

      return stream;
   }

   /**
    * Paints synchronously and paces each call to about 77 ms: a 10 ms sleep, repaint and
    * serviceRepaints, then a sleep for the rest. A paint that ends 30 ms after the start sleeps 47
    * ms more; one longer than 77 ms gets no extra sleep.
    */
   public final void frameDelay()
   {
      long frame = 77L;
      long start = System.currentTimeMillis();

      try
      {
         Thread.sleep(10L);
      }
      catch (Exception e) {}

      repaint();
      // serviceRepaints waits for the pending paint, so drawing never overlaps the next update.
      serviceRepaints();

      long elapsed = System.currentTimeMillis() - start;

      if (elapsed < frame)
      {
         try
         {
            Thread.sleep(frame - elapsed);
         }
         catch (Exception e) {}
      }
   }

   /**
    * Frame loop on the canvas thread: clearing initializing lets paint draw, then each pass reads
    * keys, updates the state, paints and waits. When running turns false, it saves, stops the
    * accelerometer and ticker through their running flags and quits through the MIDlet.
    */
   public final void run()
   {
      initializing = false;

      while (running)
      {
         long start = System.currentTimeMillis();

         readKeys();
         updateState();
         frameDelay();

         frameTime = System.currentTimeMillis() - start;
      }

      // Saving here keeps the settings changed since the last level-complete save.
      saveManager.save();

      if (accelerometer != null)
      {
         accelerometer.running = false;
      }

      ticker.running = false;

      midlet.quit();
   }

   /**
    * Starts the current level from scratch: player off the left edge on the ground, effects and
    * slots cleared, coins, height and points at zero, three lives, frames facing right, then a new
    * grid, parallax rate and decoration layout.
    */
   private final void resetLevel()
   {
      anim = 11;
      animFrame = 0;

      balloonState = 0;
      balloonLift = 0;

      fireState = 0;
      fireFrame = 0;

      magnetState = 0;

      weightState = 0;

      playerRow = 0;
      playerColumn = 0;

      onGround = 1;

      // The player starts off screen so state 40 can walk in to x 100.
      playerX = -(playerWidth >> 1);
      playerY = 0;

      velocity = 0;
      playerAngle = 0;

      scaleX = baseScaleX;

      scaleY = baseScaleY;

      gravityScale = baseGravityScale;
      jumpDivisor = baseJumpDivisor;

      gravity = accelStep;

      pushX = startOffsetX;
      pushY = startOffsetY;

      transformPlayer(playerAngle, scaleX, scaleY, -1);

      coins = 0;
      heightScore = 0;
      points = 0;

      lives = 3;

      fallHeight = -1;

      // The walk-in uses animation 10, which expects the mirrored frames.
      if (!flipped)
      {
         flipDirection();
      }

      // Level 0 has 30000 / 79 = 379 rows. On a 320-pixel screen with a 1320-pixel background, the
      // parallax rate below is 1000 * 256 / (29941 + 180 - 290) = 8, so the background moves 1/32
      // of the world's scroll.
      rowCount = levelHeights[level] / cellHeight;

      // background parallax rate

      bgScrollRate = (sprites.imageHeight(22) - screenHeight) * 256 / (rowCount * cellHeight + scrollMargin - groundY);

      generateCells();

      // make sure an early fire exists on the first levels

      if (level < 3)
      {
         // Rows 2..4 are searched for a fire item (id 15) on the first three levels; if none is
         // found, cell [2][2] becomes one.
         int found = 0;

         for (int i = 2; i < 5; i++)
         {
            for (int j = 0; j < columnCount; j++)
            {
               if (cells[i][j] == 15)
               {
                  found = 1;
               }
            }
         }

         if (found == 0)
         {
            cells[2][2] = 15;
         }
      }

      // 30 decorations, starting 100 units above the ground, from the level's own set.
      placeDecorations(level, 30, 100);

      // slots

      for (int i = 0; i < slots.length; i++)
      {
         for (int j = 0; j < slots[i].length; j++)
         {
            slots[i][j] = 0;
         }
      }
      for (int i = 0; i < slots.length; i++)
      {
         slotIndex[i] = 0;
      }
   }

   /**
    * Recalculates all layout values from screenWidth/screenHeight.
    */
   private void initLayout()
   {
      // Everything is a fixed pixel value except the positions derived from screenWidth and
      // screenHeight; sizes and speeds go through scalePercent with integer division.
      halfWidth = screenWidth >> 1;
      halfHeight = screenHeight >> 1;

      scalePercent = 67;

      // player dimensions

      playerWidth = 85 * scalePercent / 100;
      // 56 x 188 player box; flame offsets 20 and 36.
      playerHeight = 282 * scalePercent / 100;
      flame1X = 30 * scalePercent / 100;
      flame2X = 55 * scalePercent / 100;

      levelCount = 6;

      // bg

      groundY = screenHeight - 30;

      // The player may rise to screen y 180 before the world scrolls.
      scrollMargin = 180;

      // cells

      cellWidth = 72 * scalePercent / 100;
      // Cells are 48 x 79 pixels.
      cellHeight = 119 * scalePercent / 100;

      columnCount = 5;

      col1X = cellWidth;
      col2X = 2 * cellWidth;
      col3X = 3 * cellWidth;
      col4X = 4 * cellWidth;

      // jumpImpulse is 3000 * 67 / 160 = 1256 and sprintTime 2000 * 67 / 160 = 837; both are later
      // divided by jumpDivisor, 30 * 67 / 100 = 20.
      jumpImpulse = 3000 * scalePercent / 160;

      accelStep = 4;

      sprintTime = 2000 * scalePercent / 160;

      startOffsetX = 0;
      startOffsetY = 0;

      fallThreshold = 100;

      baseScaleX = 100;
      baseScaleY = 128;
      baseGravityScale = 0;

      // 20 by default; the balloon can take up to 6 off and the weight adds 6.
      baseJumpDivisor = 30 * scalePercent / 100;

      // 79 >> 1 = 39 pixels of wobble.
      wobbleRange = cellHeight >> 1;
      wobbleStep = 5;

      // item effects

      balloonGravityBoost = 255 * scalePercent / 100;
      // Balloon slowdown is 6, and the gravity boost above it 170.
      balloonSlowdown = 10 * scalePercent / 100;
      balloonHoldMs = 2000;
      balloonScaleXBoost = 120;
      balloonScaleYBoost = 80;
      balloonPushX = 800;

      extraHeight = 0;

      // Fire rise 41, weight boost 6.
      fireVelocity = 100 * scalePercent / 160;
      fireHoldMs = 2000;

      magnetGravity = 0;
      magnetHoldMs = 4000;
      magnetPushX = 16;
      magnetPushY = 16;

      weightBoost = 10 * scalePercent / 100;
      weightHoldMs = 2000;

      // hud

      coinsX = 29;
      coinsY = 18;

      coinsDigitsX = 63;
      coinsDigitsY = 16;
      coinsDigitsSpacing = 14;

      livesX = 28;
      livesY = 300;

      livesDigitsX = 63;
      livesDigitsY = 298;
      livesDigitsSpacing = 14;

      scoreCounterX = 131;
      scoreCounterY = 16;

      scoreDigitsX = 170;
      scoreDigitsY = 16;
      scoreDigitsSpacing = 14;

      itemSlotBaseX = 221;
      itemSlotBaseY = 51;
      itemSlotSpacing = 39;

      pauseButtonX = 210;
      pauseButtonY = 302;

      menuHintX = 30;
      menuHintY = 302;

      // Edge strips and the pause box are 60 pixels wide.
      touchZoneWidth = 60;
      touchZoneHeight = 50;

      leftArrowX = 32;
      leftArrowY = 255;

      rightArrowX = 208;
      rightArrowY = 255;

      // results

      resultPanelX = screenWidth >> 1;
      resultPanelY = 51;

      statRowX = screenWidth >> 1;
      statRowY = 126;
      statRowSpacing = 46;

      statIconOffsetX = -101;
      statIconOffsetY = 0;

      statValueX = 21;
      statValueY = 0;
      statValueSpacing = 14;

      leftBtnX = 45;
      leftBtnY = 294;
      rightBtnX = 195;
      rightBtnY = 294;

      btnWidth = 100;
      btnHeight = 80;

      // pause

      pausePanelX = screenWidth >> 1;
      pausePanelY = 116;

      pauseBackX = 45;
      pauseBackY = 294;
      pauseResumeX = 195;
      pauseResumeY = 294;

      pauseBtnWidth = 100;
      pauseBtnHeight = 80;

      soundBtnX = 55;
      soundBtnY = 204;

      musicBtnX = 140;
      musicBtnY = 204;

      soundBtnWidth = 80;
      soundBtnHeight = 60;

      lifeLostPanelX = screenWidth >> 1;
      lifeLostPanelY = 116;

      // logo

      logoX = screenWidth >> 1;
      logoY = screenHeight >> 1;

      logoClipX = screenWidth >> 1;
      logoClipY = screenHeight >> 1;

      // menu

      titleX = screenWidth >> 1;
      titleY = 29;

      item1X = 73;
      item1Y = 94;

      item2X = 151;
      item2Y = 160;

      item3X = 121;
      item3Y = 226;

      musicToggleX = 92;
      musicToggleY = 112;

      soundToggleX = 146;
      soundToggleY = 189;

      bestScoreLabelX = 39;
      bestScoreLabelY = 271;

      bestScoreX = 84;
      bestScoreY = 271;
      bestScoreSpacing = 16;

      menuInfoX = 210;
      menuInfoY = 302;

      menuBackX = 30;
      menuBackY = 302;
      menuHitWidth = 60;
      menuHitHeight = 50;

      // about

      aboutX = screenWidth >> 1;
      aboutY = 69;

      aboutTitleX = screenWidth >> 1;
      aboutTitleY = 29;

      aboutScrollX = screenWidth >> 1;
      aboutScrollY = 172;

      scrollBarX = 214;
      scrollBarY = 101;
      scrollBarLength = 148;

      aboutBackX = 210;
      aboutBackY = 302;
      aboutHitWidth = 60;
      aboutHitHeight = 50;

      aboutTextX = 23;
      aboutTextY = 92;

      aboutTextW = 170;
      aboutTextH = 165;

      scrollSpeed = 30;
      maxScrollStep = 4;

      // level select

      levelSelectTitleX = screenWidth >> 1;
      levelSelectTitleY = 29;

      orbitX = screenWidth >> 1;
      orbitY = 175;

      // At radius 105 the level scale runs from 0 at x -105 to 256 at x 105.
      orbitRadius = 105;

      rotationStep = 15;

      dragShift = 1;

      playBtnX = 195;
      playBtnY = 294;

      levelBackX = 45;
      levelBackY = 294;

      playHitWidth = 100;
      playHitHeight = 80;

      upBtnX = 210;
      upBtnY = 85;

      downBtnX = 210;
      downBtnY = 241;

      arrowBtnWidth = 60;
      arrowBtnHeight = 50;

      tapHitWidth = 100;
      tapHitHeight = 100;

      // dialogs

      dialogPanelX = screenWidth >> 1;
      dialogPanelY = 116;

      dialogNoX = 45;
      dialogNoY = 294;
      dialogYesX = 195;
      dialogYesY = 294;

      dialogBtnWidth = 100;
      dialogBtnHeight = 80;
   }

   /**
    * Places each level on a circle of orbitRadius. The top point (0, -radius) is rotated by 90 +
    * angle, then by j * orbitStep for level j, with sines and cosines used as 8-bit fixed point
    * through the >> 8. x becomes depth: scale = (x + r) * 256 / (2r), 0 at the far left, 128 in
    * the middle and 256 at the right. Finally the levels are selection-sorted by x into orbitOrder
    * for back-to-front drawing.
    */
   private final void rotateOrbit(int angle)
   {
      // start at the top of the orbit, rotated by the angle

      int inx = 0;
      int iny = -orbitRadius;

      // At angle 0 the start point becomes (105, 0), so level 0 sits at the front at full scale,
      // level with orbitY.
      int ang = 90 + angle;

      int tmpx = (inx * MathUtil.cos(ang) - iny * MathUtil.sin(ang)) >> 8;
      int tmpy = (iny * MathUtil.cos(ang) + inx * MathUtil.sin(ang)) >> 8;

      for (int j = 0; j < orbitPositions.length; j++)
      {
         int ang2 = j * orbitStep;

         orbitPositions[j][0] = (tmpx * MathUtil.cos(ang2) - tmpy * MathUtil.sin(ang2)) >> 8;
         orbitPositions[j][1] = (tmpy * MathUtil.cos(ang2) + tmpx * MathUtil.sin(ang2)) >> 8;

         // scale grows with x

         orbitPositions[j][2] = (orbitPositions[j][0] + orbitRadius) * 256 / (2 * orbitRadius);

         // Each frame is scaled about its own position.
         sprites.transformFrame(j, orbitPositions[j][0], orbitPositions[j][1], orbitPositions[j][0], orbitPositions[j][1], 0, orbitPositions[j][2], orbitPositions[j][2], -1);

         // Clears the sort marks for this call.
         orbitUsed[j] = -1;
      }

      // draw order: smallest x first

      for (int m = 0; m < orbitOrder.length; m++)
      {
         int j = -1;
         int found = 0;

         for (int i = 0; i < orbitPositions.length; i++)
         {
            if (orbitUsed[i] >= 0)
            {
               continue;
            }

            if (found == 1)
            {
               // With <=, a later level with equal x wins the tie.
               j = (orbitPositions[i][0] <= orbitPositions[j][0] ? i : j);
            }
            else
            {
               j = i;
               found = 1;
            }
         }

         orbitOrder[m] = j;
         orbitUsed[j] = 1;
      }
   }

   /**
    * On return to the screen: full-screen mode, fresh screen size, cleared keys and touch. If the
    * canvas had been hidden, the timer becomes a start time again and the current screen's music
    * restarts on its channel.
    */
   public void showNotify()
   {
      super.showNotify();

      // Full-screen mode can change the size, so width and height are read after it.
      setFullScreenMode(true);

      screenWidth = getWidth();
      screenHeight = getHeight();

      resetKeys();

      touchDown = false;

      System.out.println("## INFO ##: shown");

      // continue paused state

      if (hidden)
      {
         hidden = false;

         timerStart = System.currentTimeMillis() - timerStart;

         if (state >= 10 && state <= 39 || state >= 50 && state <= 69)
         {
            soundPlayer.playMusic(0, "/music/menu.mid");
         }
         else if (state == 40 && gameStep > 0 || state == 41 || state == 43 || state == 45)
         {
            soundPlayer.playMusic(1, "/music/game.mid");
         }
         else if (state == 42)
         {
            soundPlayer.playMusic(3, "/music/lose.mid");
         }
         else if (state == 44)
         {
            soundPlayer.playMusic(2, "/music/victory.mid");
         }
      }
   }

   public final void sizeChanged(int width, int height)
   {
      screenWidth = width;
      screenHeight = height;

      System.out.println("## INFO ##: size changed: " + screenWidth + "x" + screenHeight);

      // The layout depends on the size, so it is rebuilt before the next paint.
      initLayout();

      // Only exactly 320 x 240 counts as landscape.
      landscape = (screenWidth == 320 && screenHeight == 240);
   }

   /**
    * State machine dispatch. Delegates to per-state handlers.
    */
   private final void updateState()
   {
      System.out.println(">> State = " + state);

      // Nothing advances while hidden, so waits measured against timerStart stay paused.
      if (hidden)
      {
         return;
      }

      if (state >= 0 && state < 10)
      {
         updateSoundPromptState();
      }
      else if (state >= 10 && state < 20)
      {
         updateLogoState();
      }
      else if (state >= 20 && state < 30)
      {
         updateMenuState();
      }
      else if (state >= 30 && state < 40)
      {
         updateAboutState();
      }
      else if (state >= 40 && state < 50)
      {
         updateGameState();
      }
      else if (state >= 50 && state < 60)
      {
         updateLevelSelectState();
      }
      else if (state >= 60 && state < 70)
      {
         updateExitState();
      }
   }

   /**
    * Runs one game frame for the player: snapshot, input, pickups, physics, animation step and
    * re-transform if needed, then the row window, column and cell animation from the new position.
    */
   private final void updatePlayer()
   {
      lastAnim = anim;
      lastAnimFrame = animFrame;
      lastX = playerX;
      lastY = playerY;
      lastAngle = playerAngle;
      lastScaleX = scaleX;

      readInput();
      collectItems();
      updatePhysics();

      int length = animFrames[anim].length;

      // Steps animFrame and wraps it to 0 after the last entry: with length 4, 3 + (1 - 4) = 0.
      animFrame += animFrame < length - 1 ? 1 : 1 - length;

      // transformPlayer runs only when the angle, the x scale or the drawn frame changed.
      if (playerAngle != lastAngle || lastScaleX != scaleX || lastAnim != anim || lastAnimFrame != animFrame)
      {
         transformPlayer(playerAngle, scaleX, scaleY, -1);
      }

      // After a fatal fall the row window stays at fallHeight.
      if (fallHeight < 0)
      {
         playerRow = playerY / cellHeight;
      }
      else
      {
         playerRow = fallHeight / cellHeight;
      }

      // visible rows

      rowStart = playerRow - 4;
      rowEnd = playerRow + 4;

      // Near the ground the eight-row window moves up: playerRow 1 gives rows 0..7 instead of
      // -3..4.
      if (rowStart < 0)
      {
         rowEnd -= rowStart;
         rowStart = 0;
      }

      // Five columns split at 48, 96, 144 and 192 pixels.
      if (playerX < col1X)
      {
         playerColumn = 0;
      }
      else if (playerX < col2X)
      {
         playerColumn = 1;
      }
      else if (playerX < col3X)
      {
         playerColumn = 2;
      }
      else if (playerX < col4X)
      {
         playerColumn = 3;
      }
      else
      {
         playerColumn = 4;
      }

      animateCells();
   }

   /**
    * State 0 loads the prompt and starts its slide. State 1 slides it in and handles the answer:
    * steps 1 and 2 for no, 3 and 4 for yes. State 2 swaps to the logo and starts the menu music.
    */
   private final void updateSoundPromptState()
   {
      switch (state)
      {
         case 0:
            loadSoundPrompt();

            promptStep = 0;

            // Panel starts at the right edge and at the vertical centre of the screen.
            tween[0] = screenWidth;
            tween[1] = (screenHeight >> 1) - dialogPanelY;

            state++;
            break;

         case 1:
            if (promptStep == 0)
            {
               // Shared easing: each frame removes a quarter, then the last 3 at once, so 240 goes
               // 180, 135, 102, 77, 58, 44, 33, 25, 19, 15, 12, 9, 7, 6, 5, 4, 3, 0. A negative
               // start snaps to 0 at once. The vertical slide starts only after the horizontal one
               // ends.
               tween[0] -= tween[0] >= 4 ? tween[0] >> 2 : tween[0];

               if (tween[0] == 0)
               {
                  tween[1] -= tween[1] >= 4 ? tween[1] >> 2 : tween[1];
               }
               break;
            }
            if (promptStep == 1)
            {
               // An answer waits until the panel has stopped moving.
               if (tween[1] == 0)
               {
                  leftHighlight = 1;
                  promptStep = 2;
               }
               break;
            }
            if (promptStep == 2)
            {
               leftHighlight = 0;

               // Declining the prompt turns off both music and sound.
               soundPlayer.musicEnabled = false;
               soundPlayer.soundEnabled = false;

               state = 2;
               promptStep = 0;
               break;
            }
            if (promptStep == 3)
            {
               if (tween[1] == 0)
               {
                  rightHighlight = 1;
                  promptStep = 4;
               }
               break;
            }
            if (promptStep == 4)
            {
               rightHighlight = 0;

               soundPlayer.musicEnabled = true;
               soundPlayer.soundEnabled = true;

               state = 2;
               promptStep = 0;
            }
            break;

         case 2:
            unloadSoundPrompt();
            loadLogo();

            // The menu music continues through the logo, menu, about and level-select screens.
            soundPlayer.playMusic(0, "/music/menu.mid");

            state = 10;
            break;

         default:
            break;
      }
   }

   /**
    * Slides the logo in, reveals the name, waits 3000 ms, then swaps to the menu.
    */
   private final void updateLogoState()
   {
      switch (state)
      {
         case 10:
            tween[0] -= tween[0] >= 4 ? tween[0] >> 2 : tween[0];

            if (tween[0] == 0)
            {
               tween[1] -= tween[1] >= 4 ? tween[1] >> 2 : tween[1];

               if (tween[1] == 0)
               {
                  // The hold is timed from the end of the reveal.
                  timerStart = System.currentTimeMillis();
                  state = 11;
               }
            }
            break;

         case 11:
            if (System.currentTimeMillis() - timerStart > 3000L)
            {
               state = 12;
            }
            break;

         case 12:
            unloadLogo();
            loadMenu();

            state = 20;
            menuStep = 0;
            break;

         default:
            break;
      }
   }

   /**
    * Each menu choice takes two frames: the odd step lights its button, the even step clears it
    * and acts.
    */
   private final void updateMenuState()
   {
      switch (state)
      {
         case 20:
            state = 21;
            break;

         case 21:
            if (menuStep == 0)
            {
               break;
            }

            // play

            if (menuStep == 1)
            {
               // Play goes to the level select, settings switch pages, about and instructions open
               // the text screen, and exit opens the dialog.
               item1Highlight = 1;
               menuStep = 2;
               break;
            }
            if (menuStep == 2)
            {
               item1Highlight = 0;

               unloadMenu();
               loadLevelSelect();

               state = 50;
               levelStep = 0;
               break;
            }

            // settings

            if (menuStep == 3)
            {
               item2Highlight = 1;
               menuStep = 4;
               break;
            }
            if (menuStep == 4)
            {
               item2Highlight = 0;

               // Settings stay on the same screen and only change page.
               menuPage = 1;
               menuItem = 0;
               menuStep = 0;
               break;
            }

            // about

            if (menuStep == 5)
            {
               item3Highlight = 1;
               menuStep = 6;
               break;
            }
            if (menuStep == 6)
            {
               item3Highlight = 0;

               unloadMenu();
               loadAbout(0);

               state = 30;
               aboutStep = 0;
               break;
            }

            // exit

            if (menuStep == 7)
            {
               leftHighlight = 1;
               menuStep = 8;
               break;
            }
            if (menuStep == 8)
            {
               leftHighlight = 0;

               unloadMenu();
               loadExitScreen();

               state = 60;
               exitStep = 0;
               break;
            }

            // instructions

            if (menuStep == 9)
            {
               rightHighlight = 1;
               menuStep = 10;
               break;
            }
            if (menuStep == 10)
            {
               rightHighlight = 0;

               unloadMenu();
               loadAbout(1);

               state = 30;
               aboutStep = 0;
               break;
            }

            // back from settings

            if (menuStep == 11)
            {
               leftHighlight = 1;
               menuStep = 12;
               break;
            }
            if (menuStep == 12)
            {
               leftHighlight = 0;

               menuPage = 0;
               menuItem = 0;
               menuStep = 0;
            }
            break;

         case 22:
            if (menuStep == 0)
            {
               running = false;
            }
            break;

         default:
            break;
      }
   }

   /**
    * Holding up or down sets the scroll speed to plus or minus scrollSpeed; otherwise the speed
    * decays by maxScrollStep per frame, so 30 goes 26, 22, 18, 14, 10, 6, 2, 0.
    */
   private final void updateAboutState()
   {
      int up = !upKeyHeld && !upTouch ? 0 : 1;
      int down = !downKeyHeld && !downTouch ? 0 : 1;

      switch (state)
      {
         case 30:
            if (aboutStep == 0)
            {
               this.scrollVelocity = up > 0 ? scrollSpeed : down > 0 ? -scrollSpeed : this.scrollVelocity;

               // Text that fits in the window does not scroll.
               int h = textLines.length * sprites.lineHeight(0);

               if (h > aboutTextH)
               {
                  scrollOffset += this.scrollVelocity;
                  scrollOffset = scrollOffset > 0 ? 0 : scrollOffset;
                  // Clamps between aboutTextH - h, the end of the text, and 0, the top.
                  scrollOffset = scrollOffset < aboutTextH - h ? aboutTextH - h : scrollOffset;

                  // slow the scrolling down

                  int step = this.maxScrollStep;
                  int v = this.scrollVelocity;

                  // Takes at most step off the speed and stops exactly at 0.
                  this.scrollVelocity += v > 0 ? v > step ? -step : -v : v < -step ? step : -v;
               }
               break;
            }
            if (aboutStep == 1)
            {
               leftHighlight = 1;
               aboutStep = 2;
               break;
            }
            if (aboutStep == 2)
            {
               leftHighlight = 0;

               unloadAbout();
               loadMenu();

               state = 20;
               menuStep = 0;
            }
            break;

         default:
            break;
      }
   }

   /**
    * Drives play. State 40 resets and walks the player in; 41 runs the game frame and watches for
    * a fall, the top or pause; 42 is game over, 43 pause, 44 level complete and 45 a lost life.
    * Panels use the shared easing, and the result counters count up only after their panel has
    * arrived.
    */
   private final void updateGameState()
   {
      switch (state)
      {
         case 40:
            if (gameStep == 0)
            {
               // Step 0 is painted as plain white while the level is rebuilt.
               resetLevel();

               soundPlayer.playMusic(1, "/music/game.mid");

               gameStep = 1;
            }
            else if (gameStep == 1)
            {
               anim = 10;
               animFrame = 0;

               gameStep = 2;
            }
            else if (gameStep == 2)
            {
               // walk in

               int length = animFrames[anim].length;

               // Walk-in: from x -28 at 5 pixels per frame, the player passes 100 after 26 frames.
               animFrame += animFrame < length - 1 ? 1 : 1 - length;

               playerX += 5;

               if (playerX >= 100)
               {
                  anim = 11;
                  animFrame = 0;

                  state = 41;
                  gameStep = 0;
                  tipStep = 0;
               }
            }
            // Reached from state 44 once the next level is loaded; the points carry over.
            if (gameStep == 3)
            {
               // next level keeps the points

               int saved = this.points;

               resetLevel();

               this.points = saved;

               soundPlayer.playMusic(1, "/music/game.mid");

               gameStep = 1;
            }
            break;

         case 41:
            updatePlayer();

            // Arrows animate only while nothing is steering.
            if (accelerometer == null && !touchDown)
            {
               arrowPhase++;
               arrowPhase = arrowPhase >= 10 ? 0 : arrowPhase;
            }

            if (gameStep == 0)
            {
               // The first jump ends the tutorial and brings in the HUD group in place of the
               // tips.
               if (tutorial && onGround == 0)
               {
                  tutorial = false;

                  sprites.unloadGroup(0, tipGroups);
                  sprites.loadGroup(2, gameGroups);
               }

               if (tutorial)
               {
                  // Tip order: the level's tip, then after 4000 ms the tilt or key control tip,
                  // then after another 4000 ms tip 2.
                  if (tipStep == 0)
                  {
                     timerStart = System.currentTimeMillis();
                     tipStep++;
                  }
                  else if (tipStep == 1)
                  {
                     if (System.currentTimeMillis() - timerStart > 4000L)
                     {
                        sprites.unloadGroup(3 + level, tipGroups);
                        sprites.loadGroup(accelerometer != null ? 0 : 1, tipGroups);

                        timerStart = System.currentTimeMillis();
                        tipStep++;
                     }
                  }
                  else if (tipStep == 2 && System.currentTimeMillis() - timerStart > 4000L)
                  {
                     sprites.unloadGroup(accelerometer != null ? 0 : 1, tipGroups);
                     sprites.loadGroup(2, tipGroups);

                     tipStep++;
                  }
               }

               // fell

               if (fallHeight >= 0)
               {
                  timerStart = System.currentTimeMillis();
                  gameStep = 1;
               }

               // reached the top

               if (rowEnd >= rowCount)
               {
                  // The top counts as reached when the window passes the last row, four rows
                  // before the player itself gets there.
                  timerStart = System.currentTimeMillis();
                  gameStep = 4;
               }
               break;
            }
            if (gameStep == 1)
            {
               if (System.currentTimeMillis() - timerStart > 2000L)
               {
                  // The life ends 2000 ms after the fall. On the last life, the game-over panel
                  // gets points, coins and the fall height as count-up targets.
                  lives--;

                  if (lives == 0)
                  {
                     soundPlayer.stopMusic(1);
                     soundPlayer.playMusic(3, "/music/lose.mid");

                     state = 42;
                     gameStep = 0;

                     tween[0] = screenWidth;
                     tween[1] = (screenHeight >> 1) - resultPanelY;
                     tween[2] = this.points;
                     tween[3] = coins;
                     tween[4] = fallHeight;

                     // The best score is updated before the panel shows.
                     bestScore = bestScore < this.points ? this.points : bestScore;

                     tween[5] = 0;
                     tween[6] = 0;
                     tween[7] = 0;
                     break;
                  }

                  // Otherwise the life-lost panel slides in, and respawnPlayer runs once it has
                  // left.
                  state = 45;
                  gameStep = 0;

                  tween[0] = screenWidth;
               }
               break;
            }
            if (gameStep == 2)
            {
               leftHighlight = 1;
               gameStep = 3;
               break;
            }
            if (gameStep == 3)
            {
               leftHighlight = 0;

               state = 43;
               gameStep = 0;

               // tween[1] drives the pause buttons from the middle of the screen, and tween[2] the
               // panel.
               tween[0] = screenWidth;
               tween[1] = screenHeight >> 1;
               tween[2] = (screenHeight >> 1) - pausePanelY;
               break;
            }
            // The level-complete panel opens 2000 ms after the top was reached; its height target
            // is the level height.
            if (gameStep == 4 && System.currentTimeMillis() - timerStart > 2000L)
            {
               soundPlayer.stopMusic(1);
               soundPlayer.playMusic(2, "/music/victory.mid");

               state = 44;
               gameStep = 0;

               tween[0] = screenWidth;
               tween[1] = (screenHeight >> 1) - resultPanelY;
               tween[2] = this.points;
               tween[3] = coins;
               tween[4] = levelHeights[level];

               bestScore = bestScore < this.points ? this.points : bestScore;

               tween[5] = 0;
               tween[6] = 0;
               tween[7] = 0;
            }
            break;

         case 42:
            if (gameStep == 0)
            {
               tween[0] -= tween[0] >= 4 ? tween[0] >> 2 : tween[0];

               if (tween[0] == 0)
               {
                  tween[1] -= tween[1] >= 4 ? tween[1] >> 2 : tween[1];

                  if (tween[1] == 0)
                  {
                     // count up the results

                     tween[5] += tween[2] - tween[5] >= 4 ? (tween[2] - tween[5]) >> 2 : tween[2] - tween[5];
                     // Each counter closes a quarter of its remaining gap per frame and the last 3
                     // at once, ending exactly on its target.
                     tween[6] += tween[3] - tween[6] >= 4 ? (tween[3] - tween[6]) >> 2 : tween[3] - tween[6];
                     tween[7] += tween[4] - tween[7] >= 4 ? (tween[4] - tween[7]) >> 2 : tween[4] - tween[7];
                  }
               }
               break;
            }
            if (gameStep == 1)
            {
               if (tween[1] == 0)
               {
                  leftHighlight = 1;
                  gameStep = 2;
               }
               break;
            }
            if (gameStep == 2)
            {
               soundPlayer.stopMusic(3);
               soundPlayer.playMusic(0, "/music/menu.mid");

               leftHighlight = 0;

               // unloadLevel runs before anything changes level, while the field still names the
               // loaded background.
               unloadLevel(level);
               loadMenu();

               state = 20;
               menuStep = 0;
               break;
            }
            if (gameStep == 3)
            {
               if (tween[1] == 0)
               {
                  rightHighlight = 1;
                  gameStep = 4;
               }
               break;
            }
            if (gameStep == 4)
            {
               soundPlayer.stopMusic(3);

               rightHighlight = 0;

               // Restart goes through state 40 step 0, which rebuilds the level and clears the
               // points.
               state = 40;
               gameStep = 0;
            }
            break;

         case 43:
            if (gameStep == 0)
            {
               tween[0] -= tween[0] >= 4 ? tween[0] >> 2 : tween[0];

               if (tween[0] == 0)
               {
                  tween[1] -= tween[1] >= 4 ? tween[1] >> 2 : tween[1];
                  tween[2] -= tween[2] >= 4 ? tween[2] >> 2 : tween[2];
               }
               break;
            }
            if (gameStep == 1)
            {
               rightHighlight = 1;
               gameStep = 2;
               break;
            }
            if (gameStep == 2)
            {
               // Leaving from pause still records the best score.
               bestScore = bestScore < this.points ? this.points : bestScore;

               soundPlayer.stopMusic(1);
               soundPlayer.playMusic(0, "/music/menu.mid");

               rightHighlight = 0;

               unloadLevel(level);
               loadMenu();

               state = 20;
               menuStep = 0;
               break;
            }
            if (gameStep == 3)
            {
               leftHighlight = 1;
               gameStep = 4;
               break;
            }
            if (gameStep == 4)
            {
               leftHighlight = 0;

               state = 41;
               gameStep = 0;
            }
            break;

         case 44:
            if (gameStep == 0)
            {
               tween[0] -= tween[0] >= 4 ? tween[0] >> 2 : tween[0];

               if (tween[0] == 0)
               {
                  tween[1] -= tween[1] >= 4 ? tween[1] >> 2 : tween[1];

                  if (tween[1] == 0)
                  {
                     tween[5] += tween[2] - tween[5] >= 4 ? (tween[2] - tween[5]) >> 2 : tween[2] - tween[5];
                     tween[6] += tween[3] - tween[6] >= 4 ? (tween[3] - tween[6]) >> 2 : tween[3] - tween[6];
                     tween[7] += tween[4] - tween[7] >= 4 ? (tween[4] - tween[7]) >> 2 : tween[4] - tween[7];

                     // last level: back to the menu a while after the results have counted up

                     if (level == levelCount - 1 && tween[5] == tween[2] && tween[6] == tween[3] && tween[7] == tween[4])
                     {
                        // The last level has no next button, so the menu returns 2000 ms after all
                        // counters reach their targets.
                        timerStart = System.currentTimeMillis();
                        gameStep = 3;
                     }
                  }
               }
               break;
            }
            if (gameStep == 1)
            {
               if (tween[1] == 0)
               {
                  leftHighlight = 1;
                  gameStep = 2;
               }
               break;
            }
            if (gameStep == 2)
            {
               soundPlayer.stopMusic(2);

               leftHighlight = 0;

               unloadLevel(level);

               // The next level is unlocked and saved before loadLevel changes level.
               unlocked[level + 1] = 1;

               saveManager.save();

               loadLevel(level + 1);

               state = 40;
               // State 40 step 3 resets the new level but keeps the points.
               gameStep = 3;
               break;
            }
            if (gameStep == 3 && System.currentTimeMillis() - timerStart > 2000L)
            {
               soundPlayer.stopMusic(2);
               soundPlayer.playMusic(0, "/music/menu.mid");

               leftHighlight = 0;

               unloadLevel(level);
               loadMenu();

               state = 20;
               menuStep = 0;
            }
            break;

         case 45:
            if (gameStep == 0)
            {
               tween[0] -= tween[0] >= 4 ? tween[0] >> 2 : tween[0];

               if (tween[0] == 0)
               {
                  timerStart = System.currentTimeMillis();
                  gameStep = 1;
               }
               break;
            }
            if (gameStep == 1)
            {
               if (System.currentTimeMillis() - timerStart > 2000L)
               {
                  // The panel eases back out to the right, and the player respawns on the ground
                  // once it has gone.
                  tween[0] += screenWidth - tween[0] >= 4 ? (screenWidth - tween[0]) >> 2 : screenWidth - tween[0];

                  if (tween[0] == screenWidth)
                  {
                     respawnPlayer(0);
                     gameStep = 4;
                  }
               }
               break;
            }
            if (gameStep == 2)
            {
               break;
            }
            if (gameStep == 3)
            {
               // Dismissing the tip ends the tutorial the same way the first jump does.
               tutorial = false;

               sprites.unloadGroup(0, tipGroups);
               sprites.loadGroup(2, gameGroups);

               gameStep = 4;
               break;
            }
            if (gameStep == 4)
            {
               state = 41;
               gameStep = 0;
            }
            break;

         default:
            break;
      }
   }

   /**
    * Turns and snaps the level orbit and handles play and back. While keys or touch act, the angle
    * is normalised to 0..359 and the target cleared; when input stops a target is chosen, and the
    * angle then halves its distance to it each frame.
    */
   private final void updateLevelSelectState()
   {
      int up = !upKeyHeld && !upTouch ? 0 : 1;
      int down = !downKeyHeld && !downTouch ? 0 : 1;

      switch (state)
      {
         case 50:
            state = 51;
            break;

         case 51:
            if (levelStep == 0)
            {
               item1Highlight = up > 0 ? 1 : 0;
               item2Highlight = down > 0 ? 1 : 0;

               orbitAngle += up > 0 ? rotationStep : 0;
               orbitAngle -= down > 0 ? rotationStep : 0;

               if (up > 0 || down > 0 || touchDown)
               {
                  // Touch input snaps to the nearest level, key input to the next different one.
                  snapToNearest = up == 0 && down == 0 ? 1 : 0;

                  while (orbitAngle < 0)
                  {
                     orbitAngle += 360;
                  }
                  while (orbitAngle >= 360)
                  {
                     orbitAngle -= 360;
                  }

                  // Keeps the last real target while the orbit is turning.
                  lastOrbitTarget = orbitTarget >= 0 ? orbitTarget : lastOrbitTarget;
                  orbitTarget = -1;
               }
               else if (orbitTarget < 0)
               {
                  // pick the level to snap to

                  int best = -1;
                  int bestDist = 1000;

                  // i runs to levelCount, so 360 is a candidate for angles near the top of the
                  // range. After key rotation the previous target and its 0/360 twin are skipped:
                  // from target 0, one frame of up gives angle 15, and the snap picks 60 instead
                  // of returning to 0.
                  for (int i = 0; i <= orbitPositions.length; i++)
                  {
                     int a = i * orbitStep;
                     int wrapped = a == 0 ? 360 : a == 360 ? 0 : a;
                     int dist = Math.abs(a - orbitAngle);

                     if (snapToNearest == 1)
                     {
                        if (bestDist > dist)
                        {
                           best = i;
                           bestDist = dist;
                        }
                     }
                     else if (bestDist > dist && lastOrbitTarget != a && lastOrbitTarget != wrapped)
                     {
                        best = i;
                        bestDist = dist;
                     }
                  }

                  orbitTarget = best * orbitStep;
               }
               else
               {
                  int diff = orbitAngle - orbitTarget;

                  if (diff > 0)
                  {
                     // Halves the gap and finishes the last 2 degrees at once: from 15 toward 60
                     // the angle goes 37, 48, 54, 57, 58, 60.
                     orbitAngle -= diff > 2 ? diff >> 1 : diff;
                  }
                  else if (diff < 0)
                  {
                     orbitAngle += -diff > 2 ? -diff >> 1 : -diff;
                  }
               }

               rotateOrbit(orbitAngle);
               break;
            }
            if (levelStep == 1)
            {
               leftHighlight = 1;
               levelStep = 2;
               break;
            }
            if (levelStep == 2)
            {
               leftHighlight = 0;

               // Play pressed while the orbit is still turning picks a target at once.
               if (orbitTarget < 0)
               {
                  int best = -1;
                  int bestDist = 1000;

                  for (int i = 0; i <= orbitPositions.length; i++)
                  {
                     int a = i * orbitStep;
                     int wrapped = a == 0 ? 360 : a == 360 ? 0 : a;
                     int dist = Math.abs(a - orbitAngle);

                     if (snapToNearest == 1)
                     {
                        if (bestDist > dist)
                        {
                           best = i;
                           bestDist = dist;
                        }
                     }
                     else if (bestDist > dist && lastOrbitTarget != a && lastOrbitTarget != wrapped)
                     {
                        best = i;
                        bestDist = dist;
                     }
                  }

                  orbitTarget = best * orbitStep;
               }

               // Converts the target to a level index: 0 or 360 gives level 0, and 60 gives (360 -
               // 60) / 60 = 5.
               int index = (360 - orbitTarget) / orbitStep;
               int selected = index == levelCount ? 0 : index;

               // Choosing a locked level goes back to browsing.
               if (unlocked[selected] > 0)
               {
                  // Every level start shows the tips again.
                  tutorial = true;

                  soundPlayer.stopMusic(0);

                  unloadLevelSelect();
                  loadLevel(selected);

                  state = 40;
                  gameStep = 0;
                  break;
               }

               levelStep = 0;
               break;
            }
            if (levelStep == 3)
            {
               rightHighlight = 1;
               levelStep = 4;
               break;
            }
            if (levelStep == 4)
            {
               rightHighlight = 0;

               unloadLevelSelect();
               loadMenu();

               state = 20;
               menuStep = 0;
               break;
            }
            if (levelStep == 5)
            {
               item1Highlight = 1;
               levelStep = 6;
               break;
            }
            if (levelStep == 6)
            {
               item1Highlight = 0;
               levelStep = 0;
               break;
            }
            if (levelStep == 7)
            {
               item2Highlight = 1;
               levelStep = 8;
               break;
            }
            if (levelStep == 8)
            {
               item2Highlight = 0;
               levelStep = 0;
            }
            break;

         default:
            break;
      }
   }

   /**
    * State 60 slides the dialog in, 61 waits for the answer, and 62 slides it out, first back to
    * the centre and then off to the right, before quitting or returning to the menu.
    */
   private final void updateExitState()
   {
      switch (state)
      {
         case 60:
            if (exitStep == 0)
            {
               tween[0] -= tween[0] >= 4 ? tween[0] >> 2 : tween[0];

               if (tween[0] == 0)
               {
                  tween[1] -= tween[1] >= 4 ? tween[1] >> 2 : tween[1];

                  if (tween[1] == 0)
                  {
                     state = 61;
                     exitStep = 0;
                  }
               }
            }
            break;

         case 61:
            if (exitStep == 0)
            {
               break;
            }
            if (exitStep == 1)
            {
               if (tween[1] == 0)
               {
                  leftHighlight = 1;
                  exitStep = 2;
               }
               break;
            }
            if (exitStep == 2)
            {
               leftHighlight = 0;

               exitConfirmed = false;

               state = 62;
               exitStep = 0;
               break;
            }
            if (exitStep == 3)
            {
               if (tween[1] == 0)
               {
                  rightHighlight = 1;
                  exitStep = 4;
               }
               break;
            }
            if (exitStep == 4)
            {
               rightHighlight = 0;

               exitConfirmed = true;

               state = 62;
               exitStep = 0;
            }
            break;

         case 62:
            if (exitStep == 0)
            {
               int target = (screenHeight >> 1) - dialogPanelY;

               // The panel eases back toward the screen centre by a quarter of the remaining gap
               // per frame.
               tween[1] += target - tween[1] >= 4 ? (target - tween[1]) >> 2 : target - tween[1];

               if (tween[1] == target)
               {
                  tween[0] += screenWidth - tween[0] >= 4 ? (screenWidth - tween[0]) >> 2 : screenWidth - tween[0];

                  if (tween[0] == screenWidth)
                  {
                     // Yes stops the frame loop; no reloads the menu.
                     if (exitConfirmed)
                     {
                        exitStep = 1;
                        break;
                     }

                     exitStep = 2;
                  }
               }
               break;
            }
            if (exitStep == 1)
            {
               // Ends run's loop, which saves and quits.
               running = false;
               break;
            }
            if (exitStep == 2)
            {
               // The dialog group is freed before the menu group loads.
               unloadExitScreen();
               loadMenu();

               state = 20;
               menuStep = 0;
            }
            break;

         default:
            break;
      }
   }
}
