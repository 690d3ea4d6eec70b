/*
 * Runs the game's screens on one full-screen Canvas. The byte currentScreen picks what paint draws
 * each frame and how keyPressed reacts, and setScreen changes it while zeroing the shared
 * screenTimer and keeping previousScreen for back keys. Most drawing is queued into SpriteDraw
 * with a layer number, and flushSprites draws the queue in layer order at the end of paint.
 * Inventory rows in itemTable and equipped rows in statTable feed recalcStats, which adds item
 * bonuses to the player's stats. Saves go to a record store in a fixed byte order that loadGame
 * reads back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Static fields hold state shared across screens and reachable through the class name; instance
 * fields belong to the screen published through instance.
 */
public final class GameScreen extends Canvas{
	public static byte flag;
	/**
	 * Logical screen size used for all layout; cell sizes, page layouts and the centred menus are
	 * derived from these 240x320 values.
	 */
	public static final int screenWidth = 240;
	public static final int screenHeight = 320;
	static {
		flag = 0;
	}
	/**
	 * Small system font that paint sets on the Graphics at the start of every frame, before any
	 * screen draws text.
	 */
	protected static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Device key codes; keyPressed compares raw literals such as -5 and -7 rather than these
	 * names, and the negative values are the soft and navigation keys.
	 */
	public static final int KEY_SOFT_LEFT_CODE = -1;
	public static final int KEY_SOFT_RIGHT_CODE = -2;
	public static final int KEY_UP_CODE = -3;
	public static final int KEY_DOWN_CODE = -4;
	public static final int KEY_FIRE_CODE = -6;
	public static final int KEY_BACK_CODE = -7;
	public static final int KEY_SELECT_CODE = -5;
	/**
	 * Digit key codes equal the character codes '0' to '9', the same values as the MIDP Canvas
	 * KEY_NUM constants, so digits 2, 4, 6 and 8 can act as direction keys in the menus.
	 */
	public static final byte KEY_0 = 48;
	public static final byte KEY_1 = 49;
	public static final byte KEY_2 = 50;
	public static final byte KEY_3 = 51;
	public static final byte KEY_4 = 52;
	public static final byte KEY_5 = 53;
	public static final byte KEY_6 = 54;
	public static final byte KEY_7 = 55;
	public static final byte KEY_8 = 56;
	public static final byte KEY_9 = 57;
	/**
	 * Star and hash codes; hash (35) is the key that skips the opening animation on screen 37.
	 */
	public static final byte KEY_STAR = 42;
	public static final byte KEY_HASH = 35;
	String[] dialogLines;
	String[] menuLabels;
	String[] helpLabels;
	/**
	 * Small byte constants used as screen ids passed to setScreen and as the logo codes in
	 * drawTitleImage; CODE_1 also serves as the plus-one step when menu cursors wrap.
	 */
	protected static final byte CODE_M3 = -3;
	protected static final byte CODE_M2 = -2;
	protected static final byte CODE_M1 = -1;
	protected static final byte CODE_0 = 0;
	protected static final byte CODE_1 = 1;
	protected static final byte CODE_2 = 2;
	protected static final byte CODE_3 = 3;
	protected static final byte CODE_4 = 4;
	protected static final byte CODE_5 = 5;
	protected static final byte CODE_6 = 6;
	protected static final byte CODE_7 = 7;
	protected static final byte CODE_8 = 8;
	protected static final byte CODE_9 = 9;
	protected static final byte CODE_10 = 10;
	protected static final byte CODE_11 = 11;
	protected static final byte CODE_13 = 13;
	protected static final byte CODE_14 = 14;
	protected static final byte CODE_15 = 15;
	protected static final byte CODE_16 = 16;
	protected static final byte CODE_17 = 17;
	protected static final byte CODE_18 = 18;
	protected static final byte CODE_19 = 19;
	protected static final byte CODE_20 = 20;
	protected static final byte CODE_21 = 21;
	protected static final byte CODE_22 = 22;
	protected static final byte CODE_23 = 23;
	protected static final byte CODE_24 = 24;
	protected static final byte CODE_25 = 25;
	protected static final byte CODE_26 = 26;
	protected static final byte CODE_27 = 27;
	protected static final byte CODE_28 = 28;
	protected static final byte CODE_29 = 29;
	protected static final byte CODE_30 = 30;
	protected static final byte CODE_31 = 31;
	protected static final byte CODE_32 = 32;
	protected static final byte CODE_33 = 33;
	protected static final byte CODE_34 = 34;
	protected static final byte CODE_35 = 35;
	protected static final byte CODE_36 = 36;
	protected static final byte CODE_37 = 37;
	protected static final byte CODE_38 = 38;
	/**
	 * Music player built during the startup sequence (screen 34) and used by the pause, sound
	 * toggle and stage music code.
	 */
	static MusicPlayer soundPlayer;
	/**
	 * Id of the screen that paint draws and keyPressed handles: -3 to 0 are the logo splashes, 38
	 * is the pause screen entered when the canvas is hidden, and the rest match the numbered cases
	 * of paint.
	 */
	static byte currentScreen;
	/**
	 * Screen that back keys return to; setScreen stores the old screen here except when leaving 27
	 * or 29, and paint itself overwrites it while screens 2, 3 and 7 are shown.
	 */
	static byte previousScreen;
	/**
	 * Per-screen counter zeroed by setScreen and reused by each screen for its own purpose: a
	 * frame timer for logos, fades and the loading bar, the page number on the help and quest
	 * screens, and the highlighted choice on screens 8 and 20.
	 */
	static int screenTimer;
	/**
	 * Highlighted row of the main menu (screen 2) and option menu (screen 3), 0 to 5; it also
	 * indexes the six-entry button frame tables, so it must stay below 6.
	 */
	static int menuCursor;
	/**
	 * True until a new game reaches gameplay; the story screen uses it to choose between the
	 * loading screen and the title fade, and the fade-in clears it.
	 */
	static boolean firstRun;
	/**
	 * Incremented once per paint and used for two-frame blinking and bobbing animations.
	 */
	public static int frameCounter;
	/**
	 * Music track last started, replayed when the pause screen resumes or the sound toggle turns
	 * music back on.
	 */
	public byte soundTrack;
	public static boolean paused;
	public static boolean musicOn;
	/**
	 * Engine holding the camera, player, effects and task progress that these screens draw and
	 * change.
	 */
	GameCanvas engine;
	static GameScreen instance;
	String[] mainMenuItems;
	String[] optionMenuItems;
	/**
	 * Texts queued for the story screen; set to null whenever the story screen is left by key.
	 */
	String[] pendingTexts;
	int textScroll;
	/**
	 * When set before a paint of screen 22, drawStoryText shows the second story text for that
	 * frame only, because it clears the flag after drawing.
	 */
	boolean showLongText;
	/**
	 * Per chapter and line, the speaker id passed to drawSpriteAt for the dialog box; loadScripts
	 * fills it in step with scriptTexts, so both have the same shape.
	 */
	byte[][] scriptIds;
	/**
	 * Per chapter and line, the dialog text; storyChapter and storyLine select the entry
	 * drawDialog shows.
	 */
	String[][] scriptTexts;
	static final int TEXT_WRAP = 8;
	static final int MAX_SCRIPT_LEVEL = 2;
	/**
	 * First wrapped line of the current dialog text shown in the box; drawDialog advances it by
	 * one per finished scroll and sets it back to 0 when a new script line starts.
	 */
	static int scrollOffset;
	static byte storyChapter;
	static byte storyLine;
	/**
	 * True while drawDialog is animating a one-line scroll; keyPressed ignores dialog presses
	 * until it clears.
	 */
	boolean textAdvancing;
	static final byte UNIT;
	static boolean menuOpen;
	static boolean dialogOpen;
	byte sceneId;
	/**
	 * Cell geometry for the screen 15 transition: cellSize is reused as the column count,
	 * cellsPerRow as the cell size in pixels, visibleCells as the row count, and cellStep as the
	 * radius a row must pass before the row below starts growing.
	 */
	byte cellSize;
	byte cellStep;
	byte cellPadding;
	int cellsPerRow;
	int visibleCells;
	/**
	 * Current half-size of the black squares in each row of the transition grid; row 0 grows every
	 * frame and pulls the later rows along.
	 */
	int[] cellRadius;
	/**
	 * Radius row 0 must reach before drawMapTiles ends the transition and picks the next screen.
	 */
	int cellLimit;
	/**
	 * Text lines drawn on the info screen (screen 6), 20 pixels apart.
	 */
	private static final String[] infoLines;
	/**
	 * Page count computed by the last draw of the help or quest pages, read by keyPressed to bound
	 * page changes.
	 */
	private int pageCount;
	int pageIndex;
	boolean keyHeld;
	boolean hasMoved;
	/**
	 * Works as the music switch: set when music is accepted at the sound prompt or toggled on in
	 * screen 4; saveScripts, the pause resume and the startup sequence only start music while it
	 * is true.
	 */
	boolean saveOnExit;
	/**
	 * True while pause screen 38 is up after hideNotify, so a second hide does not overwrite
	 * previousScreen with 38.
	 */
	boolean pausedByHide;
	/**
	 * When true during gameplay, paint jumps to screen 9 directly rather than through setScreen;
	 * drawing the status panel clears it.
	 */
	boolean eventPending;
	public static final byte MAX_ITEM_SLOTS = 15;
	public static final byte STATE_IDLE = 0;
	public static final byte STATE_WALK = 1;
	public static final byte STATE_FIGHT = 2;
	public static final byte STATE_TALK = 3;
	public static final byte STATE_SHOP = 4;
	public static final byte STATE_MENU = 5;
	public static final byte STATE_SAVE = 6;
	public static final byte STATE_ITEM = 7;
	public static final byte STATE_MAP = 8;
	public static final byte STATE_STAT = 9;
	public static final byte STATE_END = 10;
	public static final byte TIER_0 = 0;
	public static final byte TIER_1 = 1;
	public static final byte TIER_2 = 2;
	public static final byte TIER_3 = 3;
	public static final byte GROUP_0 = 0;
	public static final byte GROUP_1 = 1;
	public static final byte GROUP_2 = 2;
	public static final byte GROUP_3 = 3;
	/**
	 * Equipped gear, one row per slot 0 to 3, read as {count, item id, tier}; an item's slot is
	 * its id / 15, so ids 0-14 go to row 0, 15-29 to row 1, 30-44 to row 2 and 45-59 to row 3.
	 */
	static byte[][] statTable;
	/**
	 * Inventory of 20 rows {count, item id, tier}, kept packed from row 0: countUsed stops at the
	 * first row whose count is 0, so a gap would hide every row after it.
	 */
	static byte[][] itemTable;
	/**
	 * Per item, five UTF-8 strings from item.dat: entry 0 is the name and 1 to 4 are the
	 * description lines the item card shows by tier.
	 */
	String[][] itemNames;
	/**
	 * Per item stats from item.dat in entries 4 to 10; recalcStats reads 4 as attack, 5
	 * acceleration, 6 defense, 7 max hit points, 8 priority, 9 resist chance and 10 max energy.
	 */
	short[][] itemStats;
	final int maxLevel;
	/**
	 * Panel colours: A fills window frames, B fills unselected buttons and C fills selected ones.
	 */
	int bgColorA;
	int bgColorB;
	int bgColorC;
	/**
	 * Cursor per menu: 0 pause menu, 2 equipment list, 3 inventory grid, 4 equipment action menu,
	 * 5 and 7 the two item action menus, 6 save slot; setScreen zeroes all of them on entering
	 * screen 2 or 23.
	 */
	static int[] slotCursors;
	static final byte ROW_0 = 0;
	static final byte ROW_1 = 1;
	static final byte ROW_2 = 2;
	static final byte ROW_3 = 3;
	static final byte ROW_4 = 4;
	static final byte ROW_5 = 5;
	static final byte ROW_6 = 6;
	static final byte ROW_7 = 7;
	/**
	 * Name colour for tiers 0 to 3, indexed by the tier byte of a table row.
	 */
	int[] tierColors;
	int listCursor;
	int listScroll;
	int selectedItem;
	int selectedTier;
	/**
	 * Equipment bonus totals from the last recalcStats; the status panel subtracts them from the
	 * player's stats to show base plus bonus.
	 */
	int attackBonus;
	int accelerationXBonus;
	int defenseBonus;
	int resistChanceBonus;
	int maxHitPointsBonus;
	int maxEnergyBonus;
	int priorityBonus;
	int battleTimer;
	int battleStep;
	int damageShown;
	int healShown;
	int battleResult;
	int lastKey;
	int lastTarget;
	/**
	 * Per set index 0 to 14, 1 when the four equipped rows hold items i, i+15, i+30 and i+45; this
	 * unlocks the tier-3 set bonus in recalcStats and colours the set line on item cards.
	 */
	byte[] equipSlots;
	RecordStore recordStore;
	/**
	 * Save headers, 4 slots of 7 bytes: year mod 100, month 1-12, day, hour, minute, second and
	 * player level; drawSaveSlots treats a year byte of 0 as a slot without a header.
	 */
	static byte[][] saveSlots;
	Calendar calendar;
	/**
	 * Name per world-map node, shown for the selected node on screen 32.
	 */
	final String[] nodeNames;
	/**
	 * Per node, 1 when it may be entered; resetGame unlocks node 0 alone, and locked nodes get a
	 * marker on the map.
	 */
	byte[] unlocked;
	/**
	 * Stage number started from each node; choosing node 5, for example, starts stage 7.
	 */
	final byte[] nodeStages;
	/**
	 * Node points on the map image in pixels; the player is placed 5 pixels right of and 15 above
	 * the chosen point.
	 */
	final short[][] nodePositions;
	/**
	 * Neighbour node per direction in the order up, down, left, right, as the positions show: node
	 * 4 at 110,130 links up to 1, down to 7, left to 5 and right to 3. -1 means no neighbour that
	 * way.
	 */
	final byte[][] nodeLinks;
	/**
	 * Node the player stands on or walks towards; it is saved with the game and picks the name and
	 * stage on the map.
	 */
	int selectedNode;
	/**
	 * Frame counter of the opening animation on screen 37, advanced once per paint; the animation
	 * hands over to the main menu when it reaches 275.
	 */
	int shakeTimer;
	/**
	 * Offsets of the two scrolling tile layers: entries 2 and 3 are the back layer moving 1 pixel
	 * per frame, entries 0 and 1 the front layer moving 3; x wraps at -128 and y at 0.
	 */
	short[] scrollPos;
	/**
	 * Step within the three-frame pulse played by drawAnimFrame.
	 */
	byte pulseIndex;
	/**
	 * Random position of the next pulse, chosen when fxTimer reaches 10.
	 */
	int mapX;
	int mapY;
	/**
	 * Countdown to the next pulse: at 10 a new position is chosen, at 0 the pulse plays, and the
	 * end of the pulse resets it to 20.
	 */
	byte fxTimer;
	public static final byte FX_A = 0;
	public static final byte FX_B = 1;
	byte wallFlag;
	/**
	 * Opening animation modes: shapeMode picks still, looping or finishing frames for
	 * drawShapeSprite, shapeIndex drives its frame, and sideMode makes the side piece of
	 * drawSkyTile flicker.
	 */
	byte shapeMode;
	int shapeIndex;
	byte sideMode;
	/**
	 * Bottom y of the sidebar icons in the first phase of the opening, moved between 320 and 350.
	 */
	short panelY;
	/**
	 * Width of the black side bars of the opening animation; the playfield between them is 240 - 2
	 * * 32 = 176 pixels wide.
	 */
	byte panelWidth;

	/**
	 * Builds the screen with empty label tables and the fixed map data, then turns on full-screen
	 * mode, publishes itself in instance and creates the engine.
	 */
	public GameScreen() {
		dialogLines = new String[] {
			"",
			"",
			"",
			"",
			""
		};
		menuLabels = new String[] {
			"",
			"",
			"",
			"",
			""
		};
		helpLabels = new String[] {
			"",
			"",
			""
		};
		soundTrack = 0;
		mainMenuItems = new String[] {
			"",
			"",
			"",
			"",
			"",
			""
		};
		optionMenuItems = new String[] {
			"",
			"",
			"",
			"",
			"",
			""
		};
		pendingTexts = null;
		textScroll = 0;
		showLongText = false;
		cellSize = 8;
		cellStep = 1;
		cellPadding = 3;
		// Each value builds on the one before: cells are 240 / 8 = 30 pixels, there are 320 / 30 +
		// 1 = 11 rows, and the finishing radius is 11 * 1 + 30 / 2 + 2 = 28.
		cellsPerRow = (screenWidth / cellSize);
		visibleCells = (screenHeight / cellsPerRow) + 1;
		cellRadius = new int[visibleCells];
		cellLimit = visibleCells * cellStep + cellsPerRow / 2 + 2;
		pageIndex = 0;
		pausedByHide = false;
		eventPending = false;
		// Placeholder sizes; loadItemTable replaces both arrays with ones sized by the item count
		// in item.dat.
		itemNames = new String[60][5];
		itemStats = new short[60][15];
		maxLevel = 15;
		bgColorA = 7573726;
		bgColorB = 6715799;
		bgColorC = 5589090;
		// Tier colours for tiers 0 to 3: white, green, blue and gold.
		tierColors = new int[] { 0xFFFFFF, 0x33FF33, 0x3399FF, 0xFFCC00 };
		attackBonus = 0;
		accelerationXBonus = 0;
		defenseBonus = 0;
		resistChanceBonus = 0;
		maxHitPointsBonus = 0;
		maxEnergyBonus = 0;
		priorityBonus = 0;
		battleTimer = 0;
		battleStep = 0;
		damageShown = 0;
		healShown = 0;
		battleResult = 0;
		lastKey = 0;
		lastTarget = 0;
		// One set flag per possible set, rebuilt by recalcStats and by the item cards.
		equipSlots = new byte[] {
			0, 0, 0, 0, 0,
			0, 0, 0, 0, 0,
			0, 0, 0, 0, 0
		};
		nodeNames = new String[] {
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			""
		};
		// Every node starts locked until resetGame or a full load fills this array.
		unlocked = new byte[12];
		nodeStages = new byte[] { 1, 2, 3, 4, 5, 7, 9, 11, 12, 14, 15, 17 };
		nodePositions = new short[][] { { 40, 60 }, { 110, 60 }, { 180, 60 }, { 180, 130 }, { 110, 130 }, { 40, 130 }, { 40, 200 }, { 110, 200 }, { 180, 200 }, { 180, 270 }, { 110, 270 }, { 40, 270 } };
		nodeLinks = new byte[][] { { -1, 5, -1, 1 }, { -1, 4, 0, 2 }, { -1, 3, 1, -1 }, { 2, 8, 4, -1 }, { 1, 7, 5, 3 }, { 0, 6, -1, 4 }, { 5, 11, -1, 7 }, { 4, 10, 6, 8 }, { 3, 9, 7, -1 }, { 8, -1, 10, -1 }, { 7, -1, 11, 9 }, { 6, -1, -1, 10 } };
		// Both layers start with x at 0 and y at -128, one tile above the top of the screen.
		scrollPos = new short[] { 0, -128, 0, -128 };
		pulseIndex = 0;
		// The first pulse comes after the full 20-frame countdown.
		fxTimer = 20;
		panelWidth = 32;

		// Full-screen mode gives paint the whole 240x320 area, including where soft-key labels
		// would otherwise appear.
		setFullScreenMode(true);
		instance = this;
		engine = new GameCanvas();
	}

	/**
	 * Switches to a screen: restarts screenTimer, saves the old screen for back keys unless it was
	 * the equipment action menu (27) or the item action menu (29), so that backing out of an item
	 * card opened from them returns to the list below, and clears every menu cursor on entering
	 * the main menu (2) or the pause menu (23).
	 */
	public static void setScreen(final byte screen) {
		screenTimer = 0;
		if (currentScreen != 27 && currentScreen != 29) {
			previousScreen = currentScreen;
		}
		currentScreen = screen;
		if (screen != 23 && screen != 2) {
			return;
		}
		for (int i = 0; i < GameScreen.slotCursors.length; ++i) {
			GameScreen.slotCursors[i] = 0;
		}
	}

	/**
	 * Queues the title image 35 at the tile camera position; nothing is queued when
	 * GameCanvas.checkChecksum1() returns true.
	 */
	private void showIntro() {
		if (GameCanvas.checkChecksum1()) {
			return;
		}
		SpriteDraw.addImage(35, TileMap.cameraX, TileMap.cameraY, 20, (byte)0, 0);
	}

	/**
	 * Main menu frame: clears to black at origin 0,0, queues the title image and then the menu box
	 * whose button strip shows the row picked by menuCursor.
	 */
	public void drawIntro(final Graphics g) {
		this.engine.camera.setOrigin(0, 0);
		this.fillBackground(g, 0);
		// Identity mapping from cursor rows 0-5 to button strip rows.
		final byte[] buttonFrames = { 0, 1, 2, 3, 4, 5 };
		this.showIntro();
		this.drawMenuBox(120, 315, buttonFrames[GameScreen.menuCursor], 10);
	}

	/**
	 * Queues the menu backdrop (image 36) anchored bottom-centre at x,y, the 49x13 label cut from
	 * image 38 at y 13 * buttonIndex (row 3 starts at y 39), and two arrows 38 pixels either side,
	 * the right one mirrored. The arrows move out by one pixel on alternate pairs of frames,
	 * because frameCounter / 2 % 2 flips every two paints.
	 */
	public void drawMenuBox(final int xPos, final int yPos, final int buttonIndex, final int colorOrLayer) {
		SpriteDraw.addImage(36, xPos, yPos, Graphics.BOTTOM | Graphics.HCENTER, (byte)0, colorOrLayer);
		SpriteDraw.addImageRegion(38, xPos, yPos - 10, 0, 13 * buttonIndex, 49, 13, Graphics.BOTTOM | Graphics.HCENTER, (byte)0, colorOrLayer);
		SpriteDraw.addImage(39, xPos - 28 - 10 + ((GameScreen.frameCounter / 2 % 2 == 0) ? 0 : -1), yPos - 16, Graphics.VCENTER | Graphics.HCENTER, (byte)0, colorOrLayer);
		SpriteDraw.addImage(39, xPos + 28 + 10 + ((GameScreen.frameCounter / 2 % 2 == 0) ? 0 : 1), yPos - 16, Graphics.VCENTER | Graphics.HCENTER, (byte)1, colorOrLayer);
	}

	/**
	 * Places the same menu box 15 pixels above the screen centre in world coordinates, for the
	 * in-game option menu drawn over the camera view.
	 */
	private void drawBattleBox(final Graphics g, final int x, final int y) {
		final byte[] buttonFrames = { 0, 1, 2, 3, 4, 5 };
		this.drawMenuBox(x + screenWidth / 2, y + screenHeight / 2 - 15, buttonFrames[GameScreen.menuCursor], 10);
	}

	/**
	 * Fills the 240x320 view at the camera position, so after paint translates by minus the camera
	 * the fill covers exactly the screen.
	 */
	public void fillBackground(final Graphics g, final int color) {
		g.setColor(color);
		g.fillRect(this.engine.camera.cameraX, this.engine.camera.cameraY, screenWidth, screenHeight);
	}

	/**
	 * Screen 18: for 25 frames queues a dark overlay and a text line whose y is 5 pixels per frame
	 * (50 at frame 10), then moves to the main menu.
	 */
	private void runTitleFade() {
		if (++GameScreen.screenTimer > 25) {
			setScreen(CODE_2);
		}
		else {
			final int min = Math.min(GameScreen.screenTimer * 5, 160);
			SpriteDraw.addRoundShape(SpriteDraw.KIND_RECT, 0, 0, screenWidth, screenHeight, 4, 4, true, 20, 0, 50);
			SpriteDraw.addText(SpriteDraw.KIND_TEXT, "", 120, min, Graphics.TOP | Graphics.HCENTER, 0x123456, 0);
		}
	}

	/**
	 * Logo splash: codes -3 to 0 pick one of four images, drawn directly rather than queued,
	 * centred on white for frames 1 to 19. From frame 20 it feeds KEY_0 into keyPressed, which
	 * takes the same path as a real key and moves to the next splash, so any key press ends a
	 * splash early.
	 */
	private void drawTitleImage(final Graphics g, final int logo) {
		Image image = null;
		switch (logo) {
		case CODE_M3:
			image = SpriteDraw.getImage(41);
			break;
		case CODE_M2:
			image = SpriteDraw.getImage(74);
			break;
		case CODE_M1:
			image = SpriteDraw.getImage(15);
			break;
		case CODE_0:
			image = SpriteDraw.getImage(35);
			break;
		}
		if (++GameScreen.screenTimer < 20) {
			this.fillBackground(g, 0xFFFFFF);
			g.drawImage(image, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
		}
		else {
			this.keyPressed(CODE_0 + KEY_0);
		}
	}

	/**
	 * Runs once per frame: advances frameCounter, draws the current screen mostly by queuing into
	 * SpriteDraw, then flushes the queue in layer order. The dialog box of screen 10 is drawn
	 * straight after the flush so it covers the scene; portraits for stages 7, 8 and 18 are queued
	 * after the flush, so the next frame's flush draws them.
	 */
	protected void paint(final Graphics g) {
		++GameScreen.frameCounter;
		g.setFont(GameScreen.smallFont);
		switch (GameScreen.currentScreen) {
		case -3:
			this.drawTitleImage(g, CODE_M3);
			break;
		case -2:
			this.drawTitleImage(g, CODE_M2);
			break;
		case -1:
			this.drawTitleImage(g, CODE_M1);
			break;
		case 0:
			this.drawTitleImage(g, CODE_0);
			break;
		case 1:
			// Screens that translate by minus the camera work in world coordinates and add the
			// camera position to every offset they queue.
			g.translate(-this.engine.camera.cameraX, -this.engine.camera.cameraY);
			this.drawLoadingBar(g);
			break;
		case 2:
			this.engine.camera.setOrigin(0, 0);
			// While the main menu shows, previousScreen stays 2, the stage is reset to 0 and
			// firstRun is set on every frame, so a new game chosen here starts from stage 0 and
			// screens opened from the menu return to it.
			GameScreen.previousScreen = 2;
			this.fillBackground(g, 0);
			this.drawIntro(g);
			GameCanvas.stage = 0;
			GameScreen.firstRun = true;
			this.textScroll = 0;
			break;
		case 37:
			this.fillBackground(g, 0);
			this.drawSceneStrip(g);
			SpriteDraw.addText(SpriteDraw.KIND_TEXT, "", 0, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF, 1000);
			break;
		case 38:
			g.setColor(0);
			SpriteDraw.addFilledShape(SpriteDraw.KIND_RECT, 0, 0, screenWidth, screenHeight, true, 20, 0, 1);
			SpriteDraw.addText(SpriteDraw.KIND_TEXT, "", screenWidth / 2, 150, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
			SpriteDraw.addText(SpriteDraw.KIND_TEXT, "", screenWidth / 2, 180, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
			break;
		case 3:
			// Option menu over the current camera view; its sub-screens return here through
			// previousScreen.
			GameScreen.previousScreen = CODE_3;
			g.translate(-this.engine.camera.cameraX, -this.engine.camera.cameraY);
			this.engine.camera.render(g);
			this.drawBattleBox(g, this.engine.camera.cameraX, this.engine.camera.cameraY);
			break;
		case 4:
			g.translate(-this.engine.camera.cameraX, -this.engine.camera.cameraY);
			this.fillBackground(g, 0);
			this.drawNameEntry(g);
			break;
		case 5:
			g.translate(-this.engine.camera.cameraX, -this.engine.camera.cameraY);
			this.fillBackground(g, 0);
			this.drawHelpPage(g);
			break;
		case 7:
			// Gameplay: the engine updates and renders each frame, and screens opened from here
			// come back to 7.
			GameScreen.previousScreen = CODE_7;
			this.engine.updateFrame();
			this.engine.render(g, true);
			// Jumps to screen 9 without setScreen, so screenTimer and previousScreen keep their
			// gameplay values.
			if (this.eventPending) {
				GameScreen.currentScreen = CODE_9;
			}
			break;
		case 6:
			g.translate(-this.engine.camera.cameraX, -this.engine.camera.cameraY);
			this.fillBackground(g, 0);
			this.drawHud(g, this.engine.camera.cameraX, this.engine.camera.cameraY);
			break;
		case 10:
			// The player keeps animating behind the dialog box that is drawn after the flush.
			this.engine.player.tick();
			this.engine.render(g, true);
			break;
		case 11:
			this.engine.render(g, false);
			break;
		case 14:
			this.engine.player.tick();
			this.engine.render(g, false);
			this.drawFadeIn(g);
			break;
		case 16:
			this.drawSplashWait(g);
			break;
		case 15:
			g.translate(-this.engine.camera.cameraX, -this.engine.camera.cameraY);
			this.drawMapTiles(g);
			break;
		case 18:
			this.fillBackground(g, 0);
			g.translate(-this.engine.camera.cameraX, -this.engine.camera.cameraY);
			this.runTitleFade();
			break;
		case 19:
			this.engine.updateFrame();
			this.engine.render(g, true);
			this.runTimeout();
			break;
		case 20:
			g.translate(-this.engine.camera.cameraX, -this.engine.camera.cameraY);
			this.fillBackground(g, 0);
			this.drawConfirmExit(g);
			break;
		case 21:
			this.fillBackground(g, 0);
			this.drawCredits(g);
			break;
		case 22:
			this.drawStoryText(g);
			break;
		case 24:
			g.translate(-this.engine.camera.cameraX, -this.engine.camera.cameraY);
			this.drawStatusPanel(50 + this.engine.camera.cameraX, 4 + this.engine.camera.cameraY, 100);
			// Showing the status panel clears the pending jump to screen 9.
			this.eventPending = false;
			break;
		case 25:
			g.translate(-this.engine.camera.cameraX, -this.engine.camera.cameraY);
			this.drawItemPanel(50 + this.engine.camera.cameraX - 10, 25 + this.engine.camera.cameraY - 10, 100);
			break;
		case 26:
			g.translate(-this.engine.camera.cameraX, -this.engine.camera.cameraY);
			this.drawInventoryGrid(50 + this.engine.camera.cameraX, 25 + this.engine.camera.cameraY, 100);
			this.engine.drawEffects(g);
			break;
		case 23:
			g.translate(-this.engine.camera.cameraX, -this.engine.camera.cameraY);
			this.engine.camera.drawBackground(g);
			this.engine.camera.render(g);
			this.drawSkillPanel(100 + this.engine.camera.cameraX, 40 + this.engine.camera.cameraY, 100);
			break;
		case 27:
			g.translate(-this.engine.camera.cameraX, -this.engine.camera.cameraY);
			this.drawEquipPanel(58 + this.engine.camera.cameraX, 60 + this.engine.camera.cameraY, 100);
			break;
		case 28:
			g.translate(-this.engine.camera.cameraX, -this.engine.camera.cameraY);
			this.drawItemCard(50 + this.engine.camera.cameraX, 35 + this.engine.camera.cameraY, 100, this.selectedItem, this.selectedTier);
			break;
		case 29:
			g.translate(-this.engine.camera.cameraX, -this.engine.camera.cameraY);
			this.drawSpellPanel(50 + this.engine.camera.cameraX, 40 + this.engine.camera.cameraY, 100);
			break;
		case 30:
		case 31:
			g.translate(-this.engine.camera.cameraX, -this.engine.camera.cameraY);
			this.drawSaveSlots(50 + this.engine.camera.cameraX, 35 + this.engine.camera.cameraY, 100);
			break;
		case 32:
			this.drawMapView(0, 0);
			break;
		case 33:
			this.drawSoundPrompt(g);
			break;
		case 34:
			this.drawStartupSequence(g);
			break;
		case 35:
			g.translate(-this.engine.camera.cameraX, -this.engine.camera.cameraY);
			this.drawQuestPanel(this.engine.camera.cameraX, this.engine.camera.cameraY, 100);
			break;
		case 36:
			g.translate(-this.engine.camera.cameraX, -this.engine.camera.cameraY);
			this.drawSavePanel(50 + this.engine.camera.cameraX, 40 + this.engine.camera.cameraY, 100);
			break;
		}
		this.flushSprites(g);
		if (GameScreen.currentScreen == 10) {
			this.drawDialog(g, TileMap.cameraX, TileMap.cameraY);
		}
		// The portrait checks below only apply while the engine runs a script.
		if (!this.engine.scriptActive) {
			return;
		}
		if (GameCanvas.stage == 7 && this.engine.holding) {
			this.drawPortrait(g, this.engine.cameraX, this.engine.player.originY + 10, 3, true);
		}
		if (GameCanvas.stage == 8 && this.engine.holding) {
			this.drawPortrait(g, this.engine.cameraX, this.engine.player.originY + 10, 5, true);
		}
		if (GameCanvas.stage == 18 && this.engine.scriptIndex == 15) {
			this.drawPortrait(g, this.engine.player.originX + 90, this.engine.player.originY + 10, 6, true);
		}
		if (GameCanvas.stage == 18 && this.engine.holding && this.engine.scriptIndex == 15) {
			this.drawPortrait(g, this.engine.cameraX, this.engine.player.originY + 10, 0, true);
		}
	}

	/**
	 * Screen 20: draws a heading and two option lines directly in world coordinates and queues a
	 * cursor whose y is 80 + 20 * screenTimer, so choice 0 points at the first option and choice 1
	 * at the second; its frame alternates every paint.
	 */
	public void drawConfirmExit(final Graphics g) {
		SpriteDraw.drawText(g, "\u662f\u5426\u7ee7\u7eed\u6e38\u620f", 120 + this.engine.camera.cameraX, 50 + this.engine.camera.cameraY, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
		SpriteDraw.drawText(g, "", 120 + this.engine.camera.cameraX, 80 + this.engine.camera.cameraY, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
		SpriteDraw.drawText(g, "", 120 + this.engine.camera.cameraX, 100 + this.engine.camera.cameraY, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
		final byte[][] cursorFrames = { { 0, 0, 16, 16 }, { 16, 0, 16, 16 } };
		SpriteDraw.addImageBytes(68, 50 + this.engine.camera.cameraX, 80 + 20 * GameScreen.screenTimer + this.engine.camera.cameraY, cursorFrames[GameScreen.frameCounter % 2], 20, (byte)1, 10);
	}

	/**
	 * Screen 19: while the player is in state 21 or 9 it is forced into state 21 facing right;
	 * after 20 frames the screen moves to the screen 15 transition.
	 */
	public void runTimeout() {
		if (this.engine.player.state == 21 || this.engine.player.state == 9) {
			this.engine.player.facingLeft = false;
			this.engine.player.changeState((byte)21);
		}
		if (++GameScreen.screenTimer == 20) {
			setScreen((byte)15);
		}
	}

	/**
	 * Screen 16 passes straight to gameplay on its first paint.
	 */
	private void drawSplashWait(final Graphics g) {
		setScreen(CODE_7);
	}

	public void drawStoryText(final Graphics g) {
		this.fillBackground(g, 0xFFFFFF & 0);
		g.setColor(0xFFFFFF);
		String s = "\u8377\u9a6c\u7684\u53f2\u8bd7\u8bb0\u8f7d\uff0c\u6b7b\u7075\u4e4b\u56fd\u4f4d\u65bc\u5730\u5e95\u7684\u6df1\u5904\uff0c\u5176\u4e0b\u4e0e\u5927\u5730\u6709\u7740\u5982\u5929\u5730\u4e00\u822c\u9065\u8fdc\u7684\u95f4\u9694\u4e4b\u5904\u5c31\u662f\u51a5\u754c--\u638c\u7ba1\u4e00\u5207\u4ea1\u7075\u7684\u6700\u9ad8\u56fd\u5ea6\uff0c\u6b64\u65f6\u88ab\u6b63\u4e49\u5973\u795e\u96c5\u5178\u5a1c\u5c01\u5370\u4e86\u51e0\u767e\u5e74\u7684\u51a5\u738b\u54c8\u5e1d\u65af\u6b63\u5728\u6c89\u7761\u4e2d\u89c9\u9192\u3002\u5723\u57df\uff0c\u5386\u4ee3\u5b88\u62a4\u5973\u795e\u7684\u5723\u6597\u58eb\u7684\u53d1\u6e90\u5730\uff0c\u521a\u6210\u5e74\u7684\u5929\u9a6c\u6b64\u523b\u6b63\u4e3a\u52aa\u529b\u6210\u4e3a\u4e00\u540d\u5723\u6597\u58eb\u800c\u594b\u6597\uff0c\u51a5\u51a5\u4e2d\u5929\u9a6c\u7684\u547d\u8fd0\u4e4b\u8f6e\u5df2\u7ecf\u5f00\u542f\u2026\u2026";
		if (this.showLongText) {
			s = "\u82b1\u5f00\u82b1\u843d\uff0c\u518d\u707f\u70c2\u7684\u661f\u5149\u4e5f\u4f1a\u6d88\u5931\uff0c\u8fd9\u4e2a\u5730\u7403\u592a\u9633\u548c\u94f6\u6cb3\u7cfb\u2026\u2026\uff0c\u5c31\u8fde\u8fd9\u4e2a\u5927\u5b87\u5b99\u4e5f\u4f1a\u6709\u6d88\u706d\u7684\u65f6\u5019\u3002\u4eba\u7684\u4e00\u751f\u4e0e\u8fd9\u4e9b\u76f8\u6bd4\uff0c\u7b80\u76f4\u65e7\u8c61\u662f\u5239\u90a3\u95f4\u7684\u4e8b\u3002\u5728\u5239\u90a3\u95f4\uff0c\u4eba\u8bde\u751f\u4e86\u2026\u2026\uff0c\u7231\u8c01\uff1f\u6068\u8c01\uff1f\u559c\u60a6\u4e0e\u60b2\u4f24\uff0c\u6b22\u7b11\u4e0e\u6d41\u6cea\uff0c\u6218\u6597\u548c\u53d7\u4f24\u2026\u2026\uff0c\u6700\u540e\u90fd\u8981\u5f52\u5165\u6c38\u7720\u2026\u2026\u3002";
		}
		final Vector wrapText = wrapText(s, 9);
		if (300 - GameScreen.screenTimer + wrapText.size() * 20 > 0) {
			for (int i = 0; i < wrapText.size(); ++i) {
				g.drawString((String)wrapText.elementAt(i), screenWidth / 2 + this.engine.camera.cameraX, screenHeight - 10 - GameScreen.screenTimer + i * 20 + this.engine.camera.cameraY, Graphics.TOP | Graphics.HCENTER);
			}
			GameScreen.screenTimer += 2;
		}
		else {
			this.keyPressed(-6);
		}
		// Black bands 30 pixels high at top and bottom hide lines as they enter and leave the
		// screen.
		g.setColor(0);
		g.fillRect(0, this.engine.camera.cameraY, screenWidth, 30);
		g.fillRect(0, screenHeight - 30 + this.engine.camera.cameraY, screenWidth, 30);
		// Cleared each frame, so the second text must be requested again before every paint.
		this.showLongText = false;
	}

	/**
	 * Screen 1: a red bar grows 24 pixels per frame (screenTimer * 240 / 10, 120 at step 5) while
	 * engine.onEvent receives steps 0 to 10; after step 10 the fade-in screen 14 opens and the
	 * stage's music starts.
	 */
	private void drawLoadingBar(final Graphics g) {
		if (GameCanvas.checkChecksum1()) {
			return;
		}
		this.fillBackground(g, 0xFFFFFF & 0);
		SpriteDraw.addText(SpriteDraw.KIND_TEXT, "", screenWidth / 2 + this.engine.camera.cameraX, 160 + this.engine.camera.cameraY - 10, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 10);
		SpriteDraw.addFilledShape(SpriteDraw.KIND_RECT, this.engine.camera.cameraX, 160 + this.engine.camera.cameraY + 10, GameScreen.screenTimer * screenWidth / 10, 2, true, 20, 0xFF0000, 10);
		// Called with the value before the increment, so the engine sees 0 through 10 once each.
		this.engine.onEvent(GameScreen.screenTimer);
		if (++GameScreen.screenTimer == 10 + 1) {
			setScreen((byte)14);
			this.saveScripts();
		}
	}

	/**
	 * Queues image 12 with its bottom-left corner at x,y on layer 50.
	 */
	public void drawBox(final Graphics g, final int x, final int y) {
		SpriteDraw.addImage(12, x, y, Graphics.BOTTOM | Graphics.LEFT, (byte)0, 50);
	}

	public void drawNothing(final int x, final int y, final int width, final int height) {
	}

	/**
	 * Reads /dat/script.dat: a short chapter count, then per chapter an unsigned byte line count
	 * (up to 255) and per line a speaker byte, a short byte length and that many UTF-8 bytes. An
	 * error is printed and leaves the tables filled as far as reading got.
	 */
	public void loadScripts() {
		final DataInputStream dataInputStream = new DataInputStream(GameCanvas.openResource(this.getClass(), "/dat/script.dat"));
		// Cleared first so a failure before the counts are read leaves null tables instead of the
		// previous ones.
		this.scriptIds = null;
		this.scriptTexts = null;
		try {
			final short chapterCount = dataInputStream.readShort();
			this.scriptIds = new byte[chapterCount][];
			this.scriptTexts = new String[chapterCount][];
			for (int chapter = 0; chapter < chapterCount; ++chapter) {
				final int lineCount = SpriteDraw.toUnsigned(dataInputStream.readByte());
				this.scriptIds[chapter] = new byte[lineCount];
				this.scriptTexts[chapter] = new String[lineCount];
				for (int line = 0; line < lineCount; ++line) {
					this.scriptIds[chapter][line] = dataInputStream.readByte();
					final byte[] array = new byte[dataInputStream.readShort()];
					dataInputStream.readFully(array);
					this.scriptTexts[chapter][line] = new String(array, "UTF-8");
				}
			}
			dataInputStream.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Cuts text into consecutive pieces of charsPerLine characters with a shorter last piece; 20
	 * characters at 8 per line give pieces of 8, 8 and 4. An empty string gives an empty Vector.
	 * charsPerLine must be positive, because a width of 0 never shortens the text and the loop
	 * would not end.
	 */
	public static Vector wrapText(String text, final int charsPerLine) {
		final Vector vector = new Vector();
		while (!text.equals("")) {
			if (text.length() > charsPerLine) {
				vector.addElement(text.substring(0, charsPerLine));
				text = text.substring(charsPerLine);
				continue;
			}
			vector.addElement(text);
			text = "";
		}
		return vector;
	}

	/**
	 * Draws the dialog speaker for an id: 0 draws nothing, 1 to 5 pick a 40x40 cell of image 76, 9
	 * reuses cell 2, 6, 8 and 10 to 12 reuse cell 5, and 7 draws the 68x63 image 83 instead.
	 */
	public void drawSpriteAt(final Graphics g, final int x, final int y, int frame) {
		if (frame == 0) {
			return;
		}
		final int[][] regions = { { 0, 0, 40, 40 }, { 40, 0, 40, 40 }, { 80, 0, 40, 40 }, { 120, 0, 40, 40 }, { 160, 0, 40, 40 } };
		if (frame > 5) {
			switch (frame) {
			case 9: {
				frame = 2;
				break;
			}
			case 6:
			case 8:
			case 10:
			case 11:
			case 12:
				frame = 5;
				break;
			}
		}
		if (frame != 7) {
			SpriteDraw.drawImageRegion(g, 76, x, y, regions[frame - 1][0], regions[frame - 1][1], regions[frame - 1][2], regions[frame - 1][3], Graphics.BOTTOM | Graphics.LEFT, 0);
		}
		else {
			SpriteDraw.drawImageRegion(g, 83, x, y, 0, 0, 68, 63, Graphics.BOTTOM | Graphics.LEFT, 0);
		}
	}

	/**
	 * Draws a bar from image 12 whose middle is 176 * fill / 8 pixels wide, with 6-pixel end caps
	 * half that width either side of centre; fill 8 gives a 176-pixel middle with caps 88 pixels
	 * out, fill 4 an 88-pixel middle with caps 44 out.
	 */
	public void drawSlider(final Graphics g, final int fill, final int offsetX, final int y) {
		SpriteDraw.drawImageRegion(g, 12, screenWidth / 2 + offsetX, y, 6, 0, 176 * fill / 8, 54, Graphics.BOTTOM | Graphics.HCENTER, 0);
		SpriteDraw.drawImageRegion(g, 12, screenWidth / 2 + offsetX - 176 * fill / 16, y, 0, 0, 6, 54, Graphics.BOTTOM | Graphics.RIGHT, 0);
		SpriteDraw.drawImageRegion(g, 12, screenWidth / 2 + offsetX + 176 * fill / 16, y, 234, 0, 6, 54, Graphics.BOTTOM | Graphics.LEFT, 0);
	}

	/**
	 * Queues a character portrait: 0 to 4 are cells of image 43, 5 is image 7 and 6 is image 10;
	 * facingRight false mirrors it, and other numbers queue nothing.
	 */
	public void drawPortrait(final Graphics g, final int x, final int y, final int portrait, final boolean facingRight) {
		final int[][] regions = { { 0, 0, 35, 44 }, { 35, 2, 32, 42 }, { 67, 1, 27, 43 }, { 94, 1, 28, 42 }, { 119, 1, 29, 44 } };
		if (portrait < 5) {
			SpriteDraw.addImageRegion(43, x, y, regions[portrait][0], regions[portrait][1], regions[portrait][2], regions[portrait][3], Graphics.BOTTOM | Graphics.LEFT, facingRight ? ((byte)0) : ((byte)1), 50);
		}
		if (portrait == 5) {
			SpriteDraw.addImageRegion(7, x, y, 0, 0, 41, 41, Graphics.BOTTOM | Graphics.LEFT, facingRight ? ((byte)0) : ((byte)1), 50);
		}
		if (portrait == 6) {
			SpriteDraw.addImageRegion(10, x, y, 0, 0, 39, 63, Graphics.BOTTOM | Graphics.LEFT, facingRight ? ((byte)0) : ((byte)1), 50);
		}
	}

	/**
	 * Draws the dialog box directly for screen 10: the box image, the speaker of the current line,
	 * a blinking prompt arrow and the line's text wrapped to 8 characters. At rest two wrapped
	 * lines show, 20 pixels apart, starting at scrollOffset.
	 */
	public void drawDialog(final Graphics g, final int x, final int y) {
		g.drawImage(SpriteDraw.getImage(12), x, y + screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		this.drawSpriteAt(g, x + 6, y + screenHeight - 50, this.scriptIds[GameScreen.storyChapter][GameScreen.storyLine]);
		// The prompt arrow alternates between two 14x12 cells every two frames.
		SpriteDraw.drawImageRegion(g, 13, x + screenWidth - 5, y + screenHeight, (GameScreen.frameCounter / 2 % 2 == 0) ? 14 : 0, 0, 14, 12, Graphics.BOTTOM | Graphics.RIGHT, 0);
		g.setColor(0xFFFFFF);
		g.setFont(GameScreen.smallFont);
		final Vector wrapText = wrapText(this.scriptTexts[GameScreen.storyChapter][GameScreen.storyLine], 8);
		final int size = wrapText.size();
		if (this.textAdvancing) {
			// scroll the two visible lines up by one line over four frames
			g.setClip(x, y + screenHeight - 44, screenWidth, 40);
			for (int i = GameScreen.scrollOffset; i < GameScreen.scrollOffset + 2 + 1; ++i) {
				if (i <= size - 1) {
					g.drawString((String)wrapText.elementAt(i), x + 20, y + screenHeight - 42 + (i - GameScreen.scrollOffset) * 20 - GameScreen.screenTimer * 5, Graphics.TOP | Graphics.LEFT);
				}
			}
			// Before animating, a step with no further wrapped line is settled at once: on the
			// last script line the dialog ends, otherwise the next script line starts at its first
			// wrapped line.
			if (GameScreen.storyLine >= this.scriptTexts[GameScreen.storyChapter].length - 1) {
				if (GameScreen.scrollOffset + 1 > size - 1) {
					this.endDialog();
					this.textAdvancing = false;
					return;
				}
			}
			else if (GameScreen.scrollOffset + 1 >= size) {
				++GameScreen.storyLine;
				GameScreen.scrollOffset = 0;
				GameScreen.screenTimer = 0;
				this.textAdvancing = false;
				return;
			}
			// After the fourth frame the step is committed. Example: a 20-character text wraps
			// into 3 lines; presses move scrollOffset from 0 to 1 to 2, and the next press,
			// finding no line after 2, goes to the next script line.
			if (++GameScreen.screenTimer >= 4) {
				this.textAdvancing = false;
				if (GameScreen.storyLine >= this.scriptTexts[GameScreen.storyChapter].length - 1) {
					if (GameScreen.scrollOffset + 1 > size - 1) {
						this.endDialog();
						this.textAdvancing = false;
						GameScreen.screenTimer = 0;
						return;
					}
					++GameScreen.scrollOffset;
				}
				else {
					if (GameScreen.scrollOffset + 1 >= size) {
						++GameScreen.storyLine;
						GameScreen.scrollOffset = 0;
						GameScreen.screenTimer = 0;
						this.textAdvancing = false;
						return;
					}
					++GameScreen.scrollOffset;
				}
				this.textAdvancing = false;
			}
		}
		else {
			// At rest only the two lines from scrollOffset are drawn, and a line past the end of
			// the text is skipped.
			for (int j = GameScreen.scrollOffset; j < GameScreen.scrollOffset + 2; ++j) {
				if (j <= size - 1) {
					g.drawString((String)wrapText.elementAt(j), x + 20, y + screenHeight - 42 + (j - GameScreen.scrollOffset) * 20, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * Closes a dialog: whatever the chapter, menuOpen is cleared and gameplay (screen 7) resumes.
	 */
	public void endDialog() {
		switch (GameScreen.storyChapter) {
		case 2:
		case 3:
		case 4:
		case 8:
		case 10:
		case 11:
		case 13:
		case 14:
		case 0:
		case 1: {
			GameScreen.menuOpen = false;
			setScreen(CODE_7);
			break;
		}
		}
		GameScreen.menuOpen = false;
		setScreen(CODE_7);
	}

	/**
	 * Screen 15 transition: a grid of 8 columns by 11 rows of 30-pixel cells, each holding a black
	 * square of side 2 * radius (capped at 30) centred in its cell, on layer 500. When row 0
	 * reaches cellLimit the radii are reset and the next screen is chosen.
	 */
	private void drawMapTiles(final Graphics g) {
		if (this.cellRadius[0] < this.cellLimit) {
			for (int i = 0; i < this.visibleCells; ++i) {
				for (int j = 0; j < this.cellSize; ++j) {
					// x is camera + 15 + 30 * column - min(radius, 15); at radius 6 in column 2
					// the square starts at camera + 69 and is 12 pixels wide.
					SpriteDraw.addFilledShape(SpriteDraw.KIND_RECT, this.engine.camera.cameraX + this.cellsPerRow / 2 + j * this.cellsPerRow - ((this.cellRadius[i] > this.cellsPerRow / 2) ? (this.cellsPerRow / 2) : this.cellRadius[i]), this.engine.camera.cameraY + this.cellsPerRow / 2 + i * this.cellsPerRow - ((this.cellRadius[i] > this.cellsPerRow / 2) ? (this.cellsPerRow / 2) : this.cellRadius[i]), (this.cellRadius[i] * 2 > this.cellsPerRow) ? this.cellsPerRow : (this.cellRadius[i] * 2), (this.cellRadius[i] * 2 > this.cellsPerRow) ? this.cellsPerRow : (this.cellRadius[i] * 2), true, 20, 0, 500);
				}
			}
		}
		else {
			// Radii are reset before branching, and the increments after the branch still run, so
			// the next transition begins with row 0 at 1.
			for (int k = 0; k < this.visibleCells; ++k) {
				this.cellRadius[k] = 0;
			}
			// Stage 18 leads to the story screen, a dead player to the continue screen 20, a
			// nextStage of -1 to the world map with the player idle (state 9) on the selected
			// node, and any other value to the loading screen for nextStage.
			if (GameCanvas.stage == 18) {
				setScreen(CODE_22);
			}
			else if (this.engine.player.hitPoints <= 0) {
				SpriteDraw.clearAllImages();
				setScreen(CODE_20);
			}
			else if (this.engine.nextStage == -1) {
				SpriteDraw.clearAllImages();
				setScreen(CODE_32);
				this.engine.player.originX = this.nodePositions[this.selectedNode][0] + 5;
				this.engine.player.originY = this.nodePositions[this.selectedNode][1] - 15;
				this.engine.player.zOrder = 0;
				this.engine.player.state = CODE_9;
			}
			else {
				setScreen(CODE_1);
				GameCanvas.stage = this.engine.nextStage;
			}
		}
		++GameScreen.screenTimer;
		++this.cellRadius[0];
		for (int l = 0; l < this.cellRadius.length - 1; ++l) {
			// The loop runs top down and sees the row above already grown this frame, so each row
			// starts one frame after the one above; when row 0 reaches 28, row 10 is at 18, past
			// the 15 that fills its cells.
			if (this.cellRadius[l] > this.cellStep) {
				++this.cellRadius[l + 1];
			}
		}
	}

	/**
	 * Screen 14: four 90-degree wedges of a 400-pixel circle centred on the screen cover it in
	 * black on layer 3000, each wedge's arc shrinking by 9 degrees per frame (90 at frame 0, 45 at
	 * frame 5); after 10 frames gameplay starts and firstRun is cleared.
	 */
	private void drawFadeIn(final Graphics g) {
		if (GameScreen.screenTimer < 10) {
			for (int i = 0; i < 4; ++i) {
				SpriteDraw.addRoundShape(SpriteDraw.KIND_ARC, this.engine.camera.cameraX - 200 + 120, this.engine.camera.cameraY - 200 + 160, 400, 400, 90 * i, 9 * (10 - GameScreen.screenTimer), true, 20, 0, 3000);
			}
		}
		else {
			setScreen(CODE_7);
			GameScreen.firstRun = false;
		}
		++GameScreen.screenTimer;
	}

	/**
	 * Screen 6: a full-screen window frame with a title and the infoLines from y 45, each 20
	 * pixels apart.
	 */
	private void drawHud(final Graphics g, final int x, final int y) {
		this.fillBackground(g, 0xFFFFFF & 0);
		this.drawWindowFrame(this.engine.camera.cameraX, this.engine.camera.cameraY, screenWidth, screenHeight, 1, 0xDDBA76);
		g.setFont(GameScreen.smallFont);
		SpriteDraw.addText(SpriteDraw.KIND_TEXT, "", x + screenWidth / 2, 4 + y, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
		g.setFont(GameScreen.smallFont);
		for (int i = 0; i < GameScreen.infoLines.length; ++i) {
			SpriteDraw.addText(SpriteDraw.KIND_TEXT, GameScreen.infoLines[i], x + screenWidth / 2, y + 45 + i * 20, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
		}
		SpriteDraw.addText(SpriteDraw.KIND_TEXT, "", 236 + this.engine.camera.cameraX, 316 + this.engine.camera.cameraY, Graphics.BOTTOM | Graphics.RIGHT, 0xF0F0FF, 111);
	}

	public void idle() {
	}

	/**
	 * Screen 5: the 15 help lines are paged 8 at a time, giving (15 - 1) / 8 + 1 = 2 pages, with
	 * screenTimer as the page number; arrows show whether an earlier or later page exists. Nothing
	 * is drawn when GameCanvas.checkChecksum1() returns true.
	 */
	private void drawHelpPage(final Graphics g) {
		if (GameCanvas.checkChecksum1()) {
			return;
		}
		final String[] array = { "\u51a5\u738b\u54c8\u5e1d\u65af\u6b63\u5728", "\u6c89\u7761\u4e2d\u89c9\u9192.\u521a\u6210",
				"\u5e74\u7684\u5929\u9a6c,\u6b64\u523b\u6b63", "\u4e3a\u6210\u4e3a\u4e00\u540d\u5723\u6597\u58eb",
				"\u800c\u594b\u6597\u5929\u9a6c\u7684\u547d\u8fd0", "\u4e4b\u8f6e\u5df2\u7ecf\u5f00\u542f...",
				"", "",
				"\u65b9\u5411\u952e\u5de6\u53f3:\u79fb\u52a8", "",
				"\u6570\u5b57\u952e5:\u653b\u51fb/\u5bf9\u8bdd", "",
				"", "\u6740\u6b7b\u654c\u4eba\u4f1a\u589e\u52a0",
				"\u81ea\u5df1\u7684\u8840\u548c\u9b54\u6cd5\u503c" };
		this.fillBackground(g, 0xFFFFFF & 0);
		final int linesPerPage = 8;
		this.pageCount = (array.length - 1) / linesPerPage + 1;
		// Brings a page just outside the range back by one wrap: -1 becomes the last page and
		// pageCount becomes 0.
		if (GameScreen.screenTimer >= this.pageCount || GameScreen.screenTimer < 0) {
			GameScreen.screenTimer = (GameScreen.screenTimer + this.pageCount) % this.pageCount;
		}
		final int firstLine = GameScreen.screenTimer * linesPerPage;
		this.drawWindowFrame(this.engine.camera.cameraX, this.engine.camera.cameraY, screenWidth, screenHeight, 100, 0xDDBA76);
		SpriteDraw.addText(SpriteDraw.KIND_TEXT, "", screenWidth / 2 + 1 + this.engine.camera.cameraX, 30 + this.engine.camera.cameraY, Graphics.TOP | Graphics.HCENTER, 0xF0F0FF, 111);
		g.setFont(GameScreen.smallFont);
		for (int i = 0; i < linesPerPage && firstLine + i < array.length; ++i) {
			SpriteDraw.addText(SpriteDraw.KIND_TEXT, array[firstLine + i], this.engine.camera.cameraX + screenWidth / 2, 55 + i * 20 + this.engine.camera.cameraY, Graphics.TOP | Graphics.HCENTER, 0xF0F0FF, 111);
		}
		if (GameScreen.screenTimer != 0) {
			SpriteDraw.addText(SpriteDraw.KIND_TEXT, "<<", this.engine.camera.cameraX + screenWidth / 2 - 1, 300 + this.engine.camera.cameraY, Graphics.TOP | Graphics.RIGHT, 0xF0F0FF, 111);
		}
		if (GameScreen.screenTimer != this.pageCount - 1) {
			SpriteDraw.addText(SpriteDraw.KIND_TEXT, ">>", this.engine.camera.cameraX + screenWidth / 2 + 1, 300 + this.engine.camera.cameraY, Graphics.TOP | Graphics.LEFT, 0xF0F0FF, 111);
		}
		SpriteDraw.addText(SpriteDraw.KIND_TEXT, "", 236 + this.engine.camera.cameraX, this.engine.camera.cameraY + screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT, 0xF0F0FF, 111);
	}

	/**
	 * Screen 21: shows the closing line for 30 frames, then exits through GameMIDlet.exitGame.
	 */
	private void drawCredits(final Graphics g) {
		if (GameCanvas.checkChecksum0()) {
			return;
		}
		TileMap.setOrigin(0, 0);
		final String[] array = { "\u611f\u8c22\u4f7f\u7528\u793a\u4f8b\u516c\u53f8\u4ea7\u54c1" };
		g.setFont(GameScreen.smallFont);
		for (int i = 0; i < array.length; ++i) {
			SpriteDraw.addText(SpriteDraw.KIND_TEXT, array[i], 120, 40 + i * 20, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
		}
		if (++GameScreen.screenTimer > 30) {
			GameMIDlet.exitGame();
		}
	}

	/**
	 * Screen 4: a title, a label and a value line chosen by saveOnExit, the music switch that the
	 * select key flips on this screen.
	 */
	private void drawNameEntry(final Graphics g) {
		this.fillBackground(g, 0xFFFFFF & 0);
		SpriteDraw.addText(SpriteDraw.KIND_TEXT, "", screenWidth / 2 + 1 + this.engine.camera.cameraX, 30 + this.engine.camera.cameraY, Graphics.TOP | Graphics.HCENTER, 0xF0F0FF, 1);
		SpriteDraw.addText(SpriteDraw.KIND_TEXT, "", screenWidth / 2 - 50 + this.engine.camera.cameraX, 90 + this.engine.camera.cameraY, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
		SpriteDraw.addText(SpriteDraw.KIND_TEXT, this.saveOnExit ? "" : "", screenWidth / 2 - 10 + this.engine.camera.cameraX, 90 + this.engine.camera.cameraY, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
		SpriteDraw.addText(SpriteDraw.KIND_TEXT, "", screenWidth - 1 + this.engine.camera.cameraX, screenHeight - 1 + this.engine.camera.cameraY, Graphics.BOTTOM | Graphics.RIGHT, 0xF0F0FF, 111);
	}

	/**
	 * Starts the current stage's track when music is on and stores it in soundTrack for later
	 * resumes. Stages pair up: 0-1 and 7-8 and 13-14 play track 2, 2-4 and 11-12 track 1, 5-6
	 * track 0, 9-10 and 15-16 track 3, 17-18 track 4; any other stage leaves the music as it was.
	 */
	public void saveScripts() {
		if (!this.saveOnExit) {
			return;
		}
		switch (GameCanvas.stage) {
		case 0:
		case 1: {
			GameScreen.soundPlayer.play(2);
			this.soundTrack = 2;
			break;
		}
		case 2:
		case 3:
		case 4: {
			GameScreen.soundPlayer.play(1);
			this.soundTrack = 1;
			break;
		}
		case 5:
		case 6: {
			GameScreen.soundPlayer.play(0);
			this.soundTrack = 0;
			break;
		}
		case 7:
		case 8: {
			GameScreen.soundPlayer.play(2);
			this.soundTrack = 2;
			break;
		}
		case 9:
		case 10: {
			GameScreen.soundPlayer.play(3);
			this.soundTrack = 3;
			break;
		}
		case 11:
		case 12: {
			GameScreen.soundPlayer.play(1);
			this.soundTrack = 1;
			break;
		}
		case 13:
		case 14: {
			GameScreen.soundPlayer.play(2);
			this.soundTrack = 2;
			break;
		}
		case 15:
		case 16: {
			GameScreen.soundPlayer.play(3);
			this.soundTrack = 3;
			break;
		}
		case 17:
		case 18: {
			GameScreen.soundPlayer.play(4);
			this.soundTrack = 4;
			break;
		}
		}
	}

	/**
	 * Routes a key by screen. On pause screen 38 only select (-5) acts; every other screen first
	 * passes the key to engine.handleKey and then applies its own menu logic, so one key can
	 * change both engine and menu state.
	 */
	public void keyPressed(final int keyCode) {
		switch (GameScreen.currentScreen) {
		case 38: {
			if (keyCode == -5) {
				if (this.saveOnExit) {
					GameScreen.soundPlayer.play(this.soundTrack);
				}
				// Assigned directly rather than through setScreen, so screenTimer and
				// previousScreen keep their values from before the pause.
				GameScreen.currentScreen = GameScreen.previousScreen;
				this.pausedByHide = false;
			}
			return;
		}
		default: {
			this.engine.handleKey(keyCode);
			switch (GameScreen.currentScreen) {
			// Logo chain: a key moves -3 to -2 to -1 to the sound prompt (33), and screen 0 to the
			// opening animation (37); the steps from -2, -1 and 0 free the logo image just left.
			case -3: {
				setScreen((byte)(-2));
				break;
			}
			case -2: {
				SpriteDraw.clearImage(74);
				setScreen((byte)(-1));
				break;
			}
			case -1: {
				SpriteDraw.clearImage(15);
				setScreen((byte)33);
				break;
			}
			case 0: {
				SpriteDraw.clearImage(35);
				setScreen((byte)37);
				break;
			}
			// Main menu: fire, select or 5 acts on menuCursor (0 new game through the story, 1
			// load list, 2 help, 3 info, 4 sound, 5 credits then exit); -4 or 6 moves forward and
			// -3 or 4 back, wrapping over the six rows.
			case 2: {
				switch (keyCode) {
				case -6:
				case -5:
				case 53: {
					switch (GameScreen.menuCursor) {
					case 0: {
						setScreen(CODE_22);
						this.resetGame();
						break;
					}
					case 1: {
						// Reads only slot 0's header so the load list (31) can show its date and
						// level.
						this.loadGame(0, false);
						setScreen((byte)31);
						break;
					}
					case 2: {
						setScreen(CODE_5);
						break;
					}
					case 3: {
						setScreen(CODE_6);
						break;
					}
					case 4: {
						setScreen(CODE_4);
						break;
					}
					case 5: {
						setScreen(CODE_21);
						break;
					}
					}
					// Cursor reset so the next menu opens on its first row.
					GameScreen.menuCursor = 0;
					break;
				}
				case -4:
				case 54: {
					if (GameScreen.menuCursor < this.mainMenuItems.length - 1) {
						++GameScreen.menuCursor;
						break;
					}
					GameScreen.menuCursor = 0;
					break;
				}
				case -3:
				case 52: {
					if (GameScreen.menuCursor > 0) {
						--GameScreen.menuCursor;
						break;
					}
					GameScreen.menuCursor = this.mainMenuItems.length - 1;
					break;
				}
				}
				break;
			}
			// In-game option menu: row 0 resumes play, row 1 goes to the main menu and restarts
			// the stage track if music is on, and rows 2 to 5 match the main menu.
			case 3: {
				switch (keyCode) {
				case -6:
				case -5:
				case 53: {
					switch (GameScreen.menuCursor) {
					case 0: {
						setScreen(CODE_7);
						break;
					}
					case 1: {
						setScreen((byte)2);
						if (this.saveOnExit) {
							this.saveScripts();
						}
						break;
					}
					case 2: {
						setScreen(CODE_5);
						break;
					}
					case 3: {
						setScreen(CODE_6);
						break;
					}
					case 4: {
						setScreen(CODE_4);
						break;
					}
					case 5: {
						setScreen(CODE_21);
						break;
					}
					}
					GameScreen.menuCursor = 0;
					break;
				}
				case -4:
				case 54: {
					if (GameScreen.menuCursor < this.optionMenuItems.length - 1) {
						++GameScreen.menuCursor;
						break;
					}
					GameScreen.menuCursor = 0;
					break;
				}
				case -3:
				case 52: {
					if (GameScreen.menuCursor > 0) {
						--GameScreen.menuCursor;
						break;
					}
					GameScreen.menuCursor = this.optionMenuItems.length - 1;
					break;
				}
				}
				break;
			}
			// Sound screen: back returns; select flips the music switch and either replays the
			// remembered track or stops all sound.
			case 4: {
				switch (keyCode) {
				case -7: {
					setScreen(GameScreen.previousScreen);
					break;
				}
				case -6:
				case -5:
				case 53: {
					this.saveOnExit = !this.saveOnExit;
					if (this.saveOnExit) {
						GameScreen.soundPlayer.play(this.soundTrack);
						break;
					}
					GameScreen.soundPlayer.stopAll();
					break;
				}
				}
				break;
			}
			// Help pages move by one and stop at the ends; drawHelpPage recomputes pageCount every
			// frame.
			case 5: {
				switch (keyCode) {
				case -7: {
					GameScreen.screenTimer = 0;
					setScreen(GameScreen.previousScreen);
					break;
				}
				case -4:
				case 54: {
					if (GameScreen.screenTimer < this.pageCount - 1) {
						++GameScreen.screenTimer;
					}
					break;
				}
				case -3:
				case 52: {
					if (GameScreen.screenTimer > 0) {
						--GameScreen.screenTimer;
					}
					break;
				}
				}
				break;
			}
			case 6: {
				switch (keyCode) {
				case -7: {
					setScreen(GameScreen.previousScreen);
					break;
				}
				}
				break;
			}
			// Gameplay: the player receives every key; -7 opens the pause menu and -6 the option
			// menu unless a script is running, and queued effects are dropped on leaving.
			case 7: {
				this.engine.player.onKeyPress(keyCode);
				switch (keyCode) {
				case -7: {
					if (!this.engine.scriptActive) {
						this.engine.effects.removeAllElements();
						setScreen(CODE_23);
					}
					break;
				}
				case -6: {
					if (!this.engine.scriptActive) {
						setScreen(CODE_3);
						this.engine.effects.removeAllElements();
					}
					break;
				}
				}
				break;
			}
			// Screen 8 uses screenTimer as a three-way choice that -2 and -1 cycle through 0, 1
			// and 2.
			case 8: {
				switch (keyCode) {
				case -6:
				case -5: {
					switch (GameScreen.screenTimer) {
					case 0: {
						setScreen((byte)1);
						break;
					}
					case 1: {
						setScreen((byte)2);
						break;
					}
					case 2: {
						setScreen(CODE_21);
						break;
					}
					}
					break;
				}
				case -2: {
					GameScreen.screenTimer = ((GameScreen.screenTimer + CODE_1 >= 3) ? 0 : (GameScreen.screenTimer + CODE_1));
					break;
				}
				case -1: {
					GameScreen.screenTimer = ((GameScreen.screenTimer - CODE_1 <= -1) ? (3 - 1) : (GameScreen.screenTimer - CODE_1));
					break;
				}
				}
				break;
			}
			case 9: {
				switch (keyCode) {
				case -6: {
					setScreen(CODE_7);
					break;
				}
				}
				break;
			}
			// Dialog: select or 5 starts one scroll step; presses during a running step are
			// ignored.
			case 10: {
				switch (keyCode) {
				case -5:
				case 53: {
					if (!this.textAdvancing) {
						this.textAdvancing = true;
						GameScreen.screenTimer = 0;
					}
					break;
				}
				}
				break;
			}
			// Continue screen: choice 0 clears the player's experience and reloads the stage
			// through the loading screen, choice 1 goes to the main menu; -2/8 and -1/2 toggle
			// between them. Images are freed first either way.
			case 20: {
				switch (keyCode) {
				case -6:
				case -5:
				case 53: {
					SpriteDraw.clearAllImages();
					switch (GameScreen.screenTimer) {
					case 0:
						if (GameCanvas.stage < 3) {
						}
						this.engine.player.experience = 0;
						setScreen((byte)1);
						break;
					case 1:
						setScreen((byte)2);
						break;
					default:
						break;
					}
					GameScreen.screenTimer = 0;
					break;
				}
				case -2:
				case 56: {
					if (GameScreen.screenTimer < 1) {
						++GameScreen.screenTimer;
						break;
					}
					GameScreen.screenTimer = 0;
					break;
				}
				case -1:
				case 50: {
					if (GameScreen.screenTimer > 0) {
						--GameScreen.screenTimer;
						break;
					}
					GameScreen.screenTimer = 1;
					break;
				}
				}
				break;
			}
			// Story: skipping goes straight to loading on a first run and to the title fade
			// otherwise.
			case 22: {
				switch (keyCode) {
				case -6:
				case -5:
				case 53: {
					if (GameScreen.firstRun) {
						this.pendingTexts = null;
						setScreen((byte)1);
						break;
					}
					setScreen(CODE_18);
					this.pendingTexts = null;
					break;
				}
				}
				break;
			}
			// Pause menu: back recomputes stats and returns to gameplay; select opens status,
			// equipment, inventory, quests after collecting pending tasks, or the save list after
			// reading slot 0's header. -2/8 and -1/2 wrap over the five rows.
			case 23: {
				switch (keyCode) {
				case -7: {
					this.recalcStats();
					this.engine.effects.removeAllElements();
					setScreen((byte)7);
					break;
				}
				case -6:
				case -5:
				case 53: {
					switch (GameScreen.slotCursors[0]) {
					case 0: {
						setScreen((byte)24);
						break;
					}
					case 1: {
						setScreen((byte)25);
						break;
					}
					case 2: {
						setScreen((byte)26);
						break;
					}
					case 3: {
						setScreen((byte)35);
						this.engine.progress.collectPending();
						break;
					}
					case 4: {
						this.loadGame(0, false);
						setScreen((byte)30);
						break;
					}
					}
					break;
				}
				case -2:
				case 56: {
					GameScreen.slotCursors[0] = ((GameScreen.slotCursors[0] + CODE_1 > 4) ? 0 : (GameScreen.slotCursors[0] + CODE_1));
					break;
				}
				case -1:
				case 50: {
					GameScreen.slotCursors[0] = ((GameScreen.slotCursors[0] - CODE_1 < 0) ? 4 : (GameScreen.slotCursors[0] - CODE_1));
					break;
				}
				}
				break;
			}
			case 24: {
				if (keyCode == -7) {
					setScreen((byte)23);
					break;
				}
				break;
			}
			// Equipment list: four slots wrapping with -2/8 and -1/2; the action menu opens only
			// for an occupied slot.
			case 25: {
				switch (keyCode) {
				case -7: {
					setScreen((byte)23);
					break;
				}
				case -6:
				case -5:
				case 53: {
					if (GameScreen.statTable[GameScreen.slotCursors[2]][0] > 0) {
						setScreen((byte)27);
					}
					break;
				}
				case -2:
				case 56: {
					GameScreen.slotCursors[2] = ((GameScreen.slotCursors[2] + CODE_1 > 3) ? 0 : (GameScreen.slotCursors[2] + CODE_1));
					break;
				}
				case -1:
				case 50: {
					GameScreen.slotCursors[2] = ((GameScreen.slotCursors[2] - CODE_1 < 0) ? 3 : (GameScreen.slotCursors[2] - CODE_1));
					break;
				}
				}
				break;
			}
			// Inventory grid: the loop counts the packed rows into itemCount and then handles the
			// key once. With 5 cells per row, -2/8 moves 5 forward and -1/2 five back, while -4/6
			// and -3/4 move one; each move happens only if the target stays within the used rows.
			// Select does nothing on an empty inventory, opens menu 29 for ids below 60 and menu
			// 36 otherwise.
			case 26: {
				int itemCount = 0;
				int index = 0;
				while (true) {
					if (index >= GameScreen.itemTable.length || GameScreen.itemTable[index][0] == 0) {
						switch (keyCode) {
						case -7: {
							setScreen((byte)23);
							break;
						}
						case -6:
						case -5:
						case 53: {
							if (countUsed(GameScreen.itemTable) < 1) {
								return;
							}
							if (GameScreen.itemTable[GameScreen.slotCursors[3]][1] < 60) {
								setScreen((byte)29);
								break;
							}
							setScreen((byte)36);
							break;
						}
						case -4:
						case 54: {
							if (GameScreen.slotCursors[3] < itemCount - 1) {
								++GameScreen.slotCursors[3];
							}
							break;
						}
						case -3:
						case 52: {
							if (GameScreen.slotCursors[3] != 0) {
								--GameScreen.slotCursors[3];
							}
							break;
						}
						case -2:
						case 56: {
							if (GameScreen.slotCursors[3] < itemCount - 5) {
								GameScreen.slotCursors[3] += 5;
							}
							break;
						}
						case -1:
						case 50: {
							if (GameScreen.slotCursors[3] > 4) {
								GameScreen.slotCursors[3] -= 5;
								return;
							}
							break;
						}
						}
						break;
					}
					++itemCount;
					++index;
				}
				break;
			}
			// Equipment action: 0 shows the item card for the slot, 1 unequips it into the
			// inventory, 2 cancels; the cursor wraps over three rows.
			case 27: {
				switch (keyCode) {
				case -7: {
					setScreen((byte)25);
					break;
				}
				case -6:
				case -5:
				case 53: {
					switch (GameScreen.slotCursors[4]) {
					case 0: {
						if (GameScreen.statTable[GameScreen.slotCursors[2]][0] > 0) {
							this.selectedTier = GameScreen.statTable[GameScreen.slotCursors[2]][CODE_2];
							this.selectedItem = GameScreen.statTable[GameScreen.slotCursors[2]][CODE_1];
							setScreen((byte)28);
						}
						break;
					}
					case 1: {
						this.addItemToInventory();
						setScreen((byte)25);
						break;
					}
					case 2: {
						setScreen((byte)25);
						break;
					}
					}
					break;
				}
				case -2:
				case 56: {
					GameScreen.slotCursors[4] = ((GameScreen.slotCursors[4] + CODE_1 > 2) ? 0 : (GameScreen.slotCursors[4] + CODE_1));
					break;
				}
				case -1:
				case 50: {
					GameScreen.slotCursors[4] = ((GameScreen.slotCursors[4] - CODE_1 < 0) ? 2 : (GameScreen.slotCursors[4] - CODE_1));
					break;
				}
				}
				break;
			}
			// Item card: back goes to previousScreen, which for cards opened from menus 27 and 29
			// is the list below them.
			case 28: {
				switch (keyCode) {
				case -7: {
					setScreen(GameScreen.previousScreen);
					break;
				}
				}
				break;
			}
			// Equip item menu: 0 item card, 1 equips it, 2 uses it, 3 cancels; after equipping or
			// using, the inventory cursor returns to 0 because rows may have shifted.
			case 29: {
				switch (keyCode) {
				case -7: {
					setScreen((byte)26);
					break;
				}
				case -5:
				case 53: {
					switch (GameScreen.slotCursors[5]) {
					case 0: {
						this.selectedItem = GameScreen.itemTable[GameScreen.slotCursors[3]][1];
						this.selectedTier = GameScreen.itemTable[GameScreen.slotCursors[3]][2];
						setScreen((byte)28);
						break;
					}
					case 1: {
						this.removeItemAt(GameScreen.slotCursors[3]);
						setScreen((byte)26);
						GameScreen.slotCursors[3] = 0;
						break;
					}
					case 2: {
						this.useItemOnSlot();
						setScreen((byte)26);
						GameScreen.slotCursors[3] = 0;
						break;
					}
					case 3: {
						setScreen((byte)26);
						break;
					}
					}
					break;
				}
				case -2:
				case 56: {
					if (GameScreen.slotCursors[5] < 3) {
						++GameScreen.slotCursors[5];
						break;
					}
					GameScreen.slotCursors[5] = 0;
					break;
				}
				case -1:
				case 50: {
					if (GameScreen.slotCursors[5] > 0) {
						--GameScreen.slotCursors[5];
						break;
					}
					GameScreen.slotCursors[5] = 3;
					break;
				}
				}
				break;
			}
			// Save list: select on screen 31 loads the chosen slot fully and reloads its stage, on
			// screen 30 it saves.
			case 30:
			case 31: {
				switch (keyCode) {
				case -7: {
					setScreen(GameScreen.previousScreen);
					break;
				}
				case -6:
				case -5:
				case 53: {
					if (GameScreen.currentScreen == 31) {
						this.loadGame(GameScreen.slotCursors[6], true);
						setScreen((byte)1);
						break;
					}
					this.saveGame(GameScreen.slotCursors[6]);
					break;
				}
				case -2:
				case 56: {
					if (GameScreen.slotCursors[6] < 3) {}
					break;
				}
				case -1:
				case 50: {
					if (GameScreen.slotCursors[6] > 0) {}
					break;
				}
				}
				break;
			}
			// World map: select enters the current node's stage if unlocked. Direction keys look
			// up the neighbour, and a walk starts only when one exists and the player is idle at a
			// node (state 9), setting state 21 and a target 5 pixels right of and 15 above the new
			// node. Left and right also turn the idle player.
			case 32: {
				byte target = -1;
				switch (keyCode) {
				case -5:
				case 53: {
					if (this.unlocked[this.selectedNode] == 1) {
						setScreen((byte)1);
						this.hasMoved = true;
						GameCanvas.stage = this.nodeStages[this.selectedNode];
					}
					break;
				}
				case -4:
				case 54: {
					target = this.nodeLinks[this.selectedNode][3];
					if (this.engine.player.state == CODE_9) {
						this.engine.player.facingLeft = false;
					}
					break;
				}
				case -3:
				case 52: {
					target = this.nodeLinks[this.selectedNode][2];
					if (this.engine.player.state == CODE_9) {
						this.engine.player.facingLeft = true;
					}
					break;
				}
				case -2:
				case 56: {
					target = this.nodeLinks[this.selectedNode][1];
					break;
				}
				case -1:
				case 50: {
					target = this.nodeLinks[this.selectedNode][0];
					break;
				}
				}
				if (target != -1 && this.engine.player.state == CODE_9) {
					this.selectedNode = target;
					this.engine.player.state = CODE_21;
					this.engine.player.zOrder = 0;
					this.engine.player.targetX = this.nodePositions[this.selectedNode][0] + 5;
					this.engine.player.targetY = this.nodePositions[this.selectedNode][1] - 15;
				}
				break;
			}
			// Sound prompt: back declines music and select accepts it; both continue to the
			// startup sequence.
			case 33: {
				switch (keyCode) {
				case -7: {
					setScreen(CODE_34);
					this.saveOnExit = false;
					break;
				}
				case -6:
				case -5:
				case 53: {
					this.saveOnExit = true;
					setScreen(CODE_34);
					break;
				}
				}
				break;
			}
			// Quest screen: -4/6 and -3/4 pick a quest within the pending list, -2/8 and -1/2 turn
			// its description pages.
			case 35: {
				switch (keyCode) {
				case -7: {
					setScreen(GameScreen.previousScreen);
					break;
				}
				case -4:
				case 54: {
					if (this.listCursor < this.engine.progress.pendingTasks.size() - 1) {
						++this.listCursor;
					}
					break;
				}
				case -3:
				case 52: {
					if (this.listCursor > 0) {
						--this.listCursor;
					}
					break;
				}
				case -2:
				case 56: {
					if (GameScreen.screenTimer < this.pageCount - 1) {
						++GameScreen.screenTimer;
					}
					break;
				}
				case -1:
				case 50: {
					if (GameScreen.screenTimer > 0) {
						--GameScreen.screenTimer;
					}
					break;
				}
				}
				break;
			}
			// Menu for items with ids of 60 and above: 0 item card, 1 use, 2 cancel, wrapping over
			// three rows.
			case 36: {
				switch (keyCode) {
				case -7: {
					setScreen((byte)26);
					break;
				}
				case -5:
				case 53: {
					switch (GameScreen.slotCursors[7]) {
					case 0: {
						this.selectedItem = GameScreen.itemTable[GameScreen.slotCursors[3]][1];
						this.selectedTier = GameScreen.itemTable[GameScreen.slotCursors[3]][2];
						setScreen((byte)28);
						break;
					}
					case 1: {
						this.useItemOnSlot();
						setScreen((byte)26);
						GameScreen.slotCursors[3] = 0;
						break;
					}
					case 2: {
						setScreen((byte)26);
						break;
					}
					}
					break;
				}
				case -2:
				case 56: {
					if (GameScreen.slotCursors[7] < 2) {
						++GameScreen.slotCursors[7];
						break;
					}
					GameScreen.slotCursors[7] = 0;
					break;
				}
				case -1:
				case 50: {
					if (GameScreen.slotCursors[7] > 0) {
						--GameScreen.slotCursors[7];
						break;
					}
					GameScreen.slotCursors[7] = 2;
					break;
				}
				}
				break;
			}
			// Only the hash key skips the opening; the animation's images are freed before the
			// main menu.
			case 37: {
				if (keyCode == 35) {
					SpriteDraw.clearAllImages();
					setScreen((byte)2);
				}
				break;
			}
			}
			return;
		}
		}
	}

	/**
	 * Clears keyHeld and, during gameplay only, passes the release to the player.
	 */
	public void keyReleased(final int keyCode) {
		this.keyHeld = false;
		if (GameScreen.currentScreen == CODE_7) {
			this.engine.player.onKeyRelease(keyCode);
		}
	}

	/**
	 * Queues a 177x47 region of image 12 at x,y on layer 100.
	 */
	public void drawCursorBox(final Graphics g, final int x, final int y, final int width, final int height) {
		SpriteDraw.addImageRegion(12, x, y, 0, 0, 177, 47, Graphics.TOP | Graphics.LEFT, (byte)0, 100);
	}

	/**
	 * Sorts the queued draw slots by layer, draws them in that order and empties the queue, so
	 * each paint starts from an empty queue.
	 */
	private void flushSprites(final Graphics graphics) {
		this.sortSprites();
		for (int i = 0; i < SpriteDraw.freeCount; ++i) {
			SpriteDraw.drawSlot(graphics, SpriteDraw.freeSlots[i]);
		}
		SpriteDraw.freeCount = 0;
	}

	// insertion sort of the queued draw slots by layer
	private void sortSprites() {
		System.out.println(SpriteDraw.freeCount);
		for (int i = 1; i < SpriteDraw.freeCount; ++i) {
			// The inner shift runs only when a slot's layer is strictly lower than its
			// predecessor's, so slots on the same layer keep their queue order and the later one
			// draws on top. Example: layers 10, 1, 10 come out as 1, 10, 10.
			if (SpriteDraw.layer[SpriteDraw.freeSlots[i]] < SpriteDraw.layer[SpriteDraw.freeSlots[i - 1]]) {
				final int slot = SpriteDraw.freeSlots[i];
				int j = i - 1;
				do {
					SpriteDraw.freeSlots[j + 1] = SpriteDraw.freeSlots[j];
				}
				while (--j >= 0 && SpriteDraw.layer[slot] < SpriteDraw.layer[SpriteDraw.freeSlots[j]]);
				SpriteDraw.freeSlots[j + 1] = slot;
			}
		}
	}

	/**
	 * When the canvas is shown again, sound is stopped; play resumes from the pause screen's
	 * select key. Nothing happens when GameCanvas.checkChecksum1() returns true.
	 */
	public void showNotify() {
		if (GameCanvas.checkChecksum1()) {
			return;
		}
		GameScreen.soundPlayer.stopAll();
	}

	/**
	 * On hide, stops sound and switches to pause screen 38, saving the interrupted screen only on
	 * the first hide so that repeated hides keep the original.
	 */
	public void hideNotify() {
		GameScreen.soundPlayer.stopAll();
		if (!this.pausedByHide) {
			GameScreen.previousScreen = GameScreen.currentScreen;
		}
		this.pausedByHide = true;
		GameScreen.currentScreen = 38;
	}

	/**
	 * Reads /dat/item.dat: a short item count, then per item one skipped byte, five strings each
	 * as a short length plus UTF-8 bytes, and seven shorts stored in stats 4 to 10. The tables are
	 * replaced before reading, so an error prints a message and leaves the remaining items empty.
	 */
	public void loadItemTable() {
		try {
			final DataInputStream dataInputStream = new DataInputStream(GameCanvas.openResource("".getClass(), "/dat/item.dat"));
			final short itemCount = dataInputStream.readShort();
			this.itemNames = new String[itemCount][5];
			this.itemStats = new short[itemCount][15];
			for (int item = 0; item < itemCount; ++item) {
				dataInputStream.readByte();
				for (int field = 0; field < 5; ++field) {
					final byte[] array = new byte[dataInputStream.readShort()];
					dataInputStream.readFully(array);
					final String name = new String(array, "UTF-8");
					this.itemNames[item][field] = name;
				}
				this.itemStats[item][4] = dataInputStream.readShort();
				this.itemStats[item][5] = dataInputStream.readShort();
				this.itemStats[item][6] = dataInputStream.readShort();
				this.itemStats[item][7] = dataInputStream.readShort();
				this.itemStats[item][8] = dataInputStream.readShort();
				this.itemStats[item][9] = dataInputStream.readShort();
				this.itemStats[item][10] = dataInputStream.readShort();
			}
			dataInputStream.close();
		}
		catch (Exception ex) {
			System.out.println("read item error");
		}
	}

	/**
	 * Queues a framed panel: a bgColorA fill inset 4 pixels one layer below, corner image 69 in
	 * four orientations, and along each side four 1-pixel lines in four shades that stop 13 pixels
	 * short of each corner. Corner anchors 20, 24, 36 and 40 are TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT
	 * and BOTTOM|RIGHT.
	 */
	public void drawWindowFrame(final int x, final int y, final int width, final int height, final int layer, final int color) {
		SpriteDraw.addFilledShape(SpriteDraw.KIND_RECT, x + 4, y + 4, width - 8, height - 8, true, 20, this.bgColorA, layer - 1);
		SpriteDraw.addImage(69, x, y - 8, 20, (byte)0, layer);
		SpriteDraw.addImage(69, x + width, y - 8, 20 + 4, (byte)1, layer);
		SpriteDraw.addImage(69, x, y + height + 8, 20 + 16, (byte)2, layer);
		SpriteDraw.addImage(69, x + width, y + height + 8, 20 + 20, (byte)3, layer);
		final int edgeDark = 0;
		final int edgeLight = 0xF0FEEF;
		final int edgeMid = 0x7A398D;
		final int edgeShadow = 0x010101;
		SpriteDraw.addShape(SpriteDraw.KIND_LINE, x + 13, y, x + width - 13, y, 20, edgeDark, layer);
		SpriteDraw.addShape(SpriteDraw.KIND_LINE, x + 13, y + 1, x + width - 13, y + 1, 20, edgeLight, layer);
		SpriteDraw.addShape(SpriteDraw.KIND_LINE, x + 13, y + 2, x + width - 13, y + 2, 20, edgeMid, layer);
		SpriteDraw.addShape(SpriteDraw.KIND_LINE, x + 13, y + 3, x + width - 13, y + 3, 20, edgeShadow, layer);
		SpriteDraw.addShape(SpriteDraw.KIND_LINE, x + width - 4, y + 13, x + width - 4, y + height - 13, 20, edgeDark, layer);
		SpriteDraw.addShape(SpriteDraw.KIND_LINE, x + 1 + width - 4, y + 13, x + 1 + width - 4, y + height - 13, 20, edgeLight, layer);
		SpriteDraw.addShape(SpriteDraw.KIND_LINE, x + 2 + width - 4, y + 13, x + 2 + width - 4, y + height - 13, 20, edgeMid, layer);
		SpriteDraw.addShape(SpriteDraw.KIND_LINE, x + 3 + width - 4, y + 13, x + 3 + width - 4, y + height - 13, 20, edgeShadow, layer);
		SpriteDraw.addShape(SpriteDraw.KIND_LINE, x, y + 13, x, y + height - 13, 20, edgeDark, layer);
		SpriteDraw.addShape(SpriteDraw.KIND_LINE, x + 1, y + 13, x + 1, y + height - 13, 20, edgeLight, layer);
		SpriteDraw.addShape(SpriteDraw.KIND_LINE, x + 2, y + 13, x + 2, y + height - 13, 20, edgeMid, layer);
		SpriteDraw.addShape(SpriteDraw.KIND_LINE, x + 3, y + 13, x + 3, y + height - 13, 20, edgeShadow, layer);
		SpriteDraw.addShape(SpriteDraw.KIND_LINE, x + 13, y + height - 4, x + width - 13, y + height - 4, 20, edgeDark, layer);
		SpriteDraw.addShape(SpriteDraw.KIND_LINE, x + 13, y + height - 3, x + width - 13, y + height - 3, 20, edgeLight, layer);
		SpriteDraw.addShape(SpriteDraw.KIND_LINE, x + 13, y + height - 2, x + width - 13, y + height - 2, 20, edgeMid, layer);
		SpriteDraw.addShape(SpriteDraw.KIND_LINE, x + 13, y + height - 1, x + width - 13, y + height - 1, 20, edgeShadow, layer);
	}

	/**
	 * Queues a button: a selected one gets an outline, a bgColorC fill one layer below and shade
	 * lines on its bottom and right edges, and its text drops 1 pixel to look pressed; an
	 * unselected one is a filled bgColorB rounded rectangle. The text is queued twice, black one
	 * pixel down and right, then in textColor.
	 */
	public void drawButton(final int x, final int y, final int width, final int height, final int layer, final boolean selected, final String s, final int textColor) {
		if (selected) {
			SpriteDraw.addRoundShape(SpriteDraw.KIND_ROUND_RECT, x, y, width, height, 4, 4, false, 20, 0x644543, layer);
			SpriteDraw.addFilledShape(SpriteDraw.KIND_RECT, x + 2, y + 2, width - 4, height - 4, true, 20, this.bgColorC, layer - 1);
			SpriteDraw.addShape(SpriteDraw.KIND_LINE, x + 2, y + height - 2, x + width - 2, y + height - 2, 20, 0x7D6D7A, layer);
			SpriteDraw.addShape(SpriteDraw.KIND_LINE, x + width - 2, y + 2, x + width - 2, y + height - 2, 20, 0x7D6D7A, layer);
		}
		else {
			SpriteDraw.addRoundShape(SpriteDraw.KIND_ROUND_RECT, x, y, width, height, 4, 4, true, 20, this.bgColorB, layer);
		}
		SpriteDraw.addText(SpriteDraw.KIND_TEXT, s, x + width / 2 + 1, selected ? (y + 2) : (y + 1), Graphics.TOP | Graphics.HCENTER, 0, layer);
		SpriteDraw.addText(SpriteDraw.KIND_TEXT, s, x + width / 2, selected ? (y + 1) : y, Graphics.TOP | Graphics.HCENTER, textColor, layer);
	}

	/**
	 * Status screen 24: eight label buttons and eight value buttons. recalcStats runs first so the
	 * player's stats include current gear, and derived values show base plus bonus, e.g. attack 30
	 * with a bonus of 8 reads 22+8.
	 */
	public void drawStatusPanel(final int x, final int y, final int layer) {
		final String[] labels = { "", "", "", "", "", "", "", "" };
		this.drawWindowFrame(x, y, 160, 200, layer, 0xDDBA76);
		this.drawButton(x + 40, y + 8, 80, 20, layer + 1, true, "", 0xFFFFFF);
		for (int i = 0; i < labels.length; ++i) {
			this.drawButton(x + 11, y + 35 + i * 20, 40, 18, layer + 1, false, labels[i], 0xFFFFFF);
		}
		// These defaults are all replaced below.
		final String[] values = { "100", "100", "100", "100", "100", "500", "120", "" };
		this.recalcStats();
		values[0] = intToString(this.engine.player.level);
		values[1] = new StringBuffer().append(intToString(this.engine.player.hitPoints)).append("/").append(intToString(this.engine.player.maxHitPoints)).toString();
		values[2] = new StringBuffer().append(intToString(this.engine.player.energy)).append("/").append(intToString(this.engine.player.maxEnergy)).toString();
		values[3] = new StringBuffer().append(intToString(this.engine.player.attack - this.attackBonus)).append("+").append(intToString(this.attackBonus)).toString();
		values[4] = new StringBuffer().append(intToString(this.engine.player.defense - this.defenseBonus)).append("+").append(intToString(this.defenseBonus)).toString();
		values[5] = new StringBuffer().append(intToString(this.engine.player.accelerationX - this.accelerationXBonus)).append("+").append(intToString(this.accelerationXBonus)).toString();
		values[6] = new StringBuffer().append(intToString(this.engine.player.resistChance - this.resistChanceBonus)).append("+").append(intToString(this.resistChanceBonus)).toString();
		values[7] = new StringBuffer().append(intToString(this.engine.player.experience)).append("/").append(intToString(this.engine.player.experienceNeeded)).toString();
		for (int j = 0; j < values.length; ++j) {
			this.drawButton(x + 7 + 50, y + 35 + j * 20, 90, 18, layer + 1, false, values[j], 0xFFFFFF);
		}
	}

	/**
	 * Pause menu 23: five buttons 22 pixels apart, the one at slotCursors[0] highlighted.
	 */
	public void drawSkillPanel(final int x, final int y, final int layer) {
		this.drawWindowFrame(x, y, 60, 135, layer, 0xDDBA76);
		final String[] labels = { "", "", "", "", "" };
		for (int i = 0; i < labels.length; ++i) {
			this.drawButton(x + 10, y + 15 + i * 22, 40, 18, layer + 1, GameScreen.slotCursors[0] == i, labels[i], 0xFFFFFF);
		}
	}

	public static final String intToString(final int intValue) {
		return new Integer(intValue).toString();
	}

	/**
	 * Same frame as drawButton, but holding an item icon instead of text; showIcon false leaves
	 * the square empty, as for empty rows.
	 */
	public void drawOptionButton(final int x, final int y, final int width, final int height, final int layer, final boolean selected, final int icon, final boolean showIcon) {
		if (selected) {
			SpriteDraw.addRoundShape(SpriteDraw.KIND_ROUND_RECT, x, y, width, height, 4, 4, false, 20, 0x644543, layer);
			SpriteDraw.addFilledShape(SpriteDraw.KIND_RECT, x + 2, y + 2, width - 4, height - 4, true, 20, this.bgColorC, layer - 1);
			SpriteDraw.addShape(SpriteDraw.KIND_LINE, x + 2, y + height - 2, x + width - 2, y + height - 2, 20, 0x7D6D7A, layer);
			SpriteDraw.addShape(SpriteDraw.KIND_LINE, x + width - 2, y + 2, x + width - 2, y + height - 2, 20, 0x7D6D7A, layer);
		}
		else {
			SpriteDraw.addRoundShape(SpriteDraw.KIND_ROUND_RECT, x, y, width, height, 4, 4, true, 20, this.bgColorB, layer);
		}
		if (showIcon) {
			drawIcon(icon, x + width / 2, y + height / 2, layer + 1);
		}
	}

	/**
	 * Icons below 60 come from image 31 in 20-pixel cells at column icon % 15 % 3 and row icon /
	 * 15 % 4; icon 22 gives column 1, row 1 (x 20, y 20). Icon 60 uses image 32, and other values
	 * queue nothing.
	 */
	public static void drawIcon(final int icon, final int x, final int y, final int layer) {
		if (icon < 60) {
			SpriteDraw.addImageRegion(31, x, y, icon % 15 % 3 * 20, icon / 15 % 4 * 20, 20, 20, Graphics.VCENTER | Graphics.HCENTER, (byte)0, layer);
		}
		else if (icon == 15 * 4) {
			SpriteDraw.addImageRegion(32, x, y, 0, 0, 15, 20, Graphics.VCENTER | Graphics.HCENTER, (byte)0, layer);
		}
	}

	/**
	 * Equipment screen 25: one row per slot with its icon and name in its tier colour; empty slots
	 * show no icon.
	 */
	public void drawItemPanel(final int x, final int y, final int layer) {
		this.drawWindowFrame(x, y, 160, 160, layer, 0xDDBA76);
		this.drawButton(x + 20, y + 8, 110, 20, layer + 1, true, "", 0xFFFFFF);
		for (int i = 0; i < GameScreen.statTable.length; ++i) {
			this.drawOptionButton(x + 12, y + 40 + 26 * i, 20, 20, layer + 1, GameScreen.slotCursors[2] == i, GameScreen.statTable[i][1], GameScreen.statTable[i][0] != 0);
			this.drawButton(x + 40, y + 40 + 26 * i, 110, 20, layer + 1, GameScreen.slotCursors[2] == i, (GameScreen.statTable[i][0] == 0) ? "" : this.itemNames[GameScreen.statTable[i][1]][0], this.tierColors[GameScreen.statTable[i][2]]);
		}
	}

	/**
	 * Quest screen 35: with no pending tasks a short message wrapped to 6 characters is shown,
	 * otherwise the description of the task at listCursor, so listCursor must lie within the
	 * pending list.
	 */
	public void drawQuestPanel(final int x, final int y, final int layer) {
		this.drawWindowFrame(x, y, screenWidth, screenHeight, layer, 0x997776);
		if (this.engine.progress.pendingTasks.size() < 1) {
			final Vector wrapText = wrapText("\u73b0\u5728\u6ca1\u6709\u4efb\u52a1", 6);
			for (int i = 0; i < wrapText.size(); ++i) {
				this.drawShadowText(layer, false, x + 6 + 40, y + 10 + i * 20, (String)wrapText.elementAt(i), 0xFFFFFF);
			}
			return;
		}
		this.drawQuestList(x + 20, y + 13, ((Integer)this.engine.progress.pendingTasks.elementAt(this.listCursor)).intValue());
	}

	/**
	 * Pages the description built by TaskList 9 lines at a time, screenTimer being the page, and
	 * stores pageCount for keyPressed; arrows show whether other quests exist before or after
	 * listCursor.
	 */
	public void drawQuestList(final int x, final int y, final int index) {
		if (GameCanvas.checkChecksum1()) {
			return;
		}
		final int linesPerPage = 9;
		final Vector buildDescription = TaskList.buildDescription(index, linesPerPage);
		this.pageCount = (buildDescription.size() - 1) / linesPerPage + 1;
		if (GameScreen.screenTimer >= this.pageCount || GameScreen.screenTimer < 0) {
			GameScreen.screenTimer = (GameScreen.screenTimer + this.pageCount) % this.pageCount;
		}
		final int firstLine = GameScreen.screenTimer * linesPerPage;
		for (int i = 0; i < linesPerPage && firstLine + i < buildDescription.size(); ++i) {
			final String s = (String)buildDescription.elementAt(i + firstLine);
			SpriteDraw.addText(SpriteDraw.KIND_TEXT, s, x, y + i * 20, 20, s.substring(0, 1).equals("") ? 0xFF0000 : (0xFFFFFF), 111);
		}
		if (this.listCursor != 0) {
			SpriteDraw.addText(SpriteDraw.KIND_TEXT, "<<", this.engine.camera.cameraX + screenWidth / 2 - 1, screenHeight - 10 + this.engine.camera.cameraY, Graphics.BOTTOM | Graphics.RIGHT, 0xF0F0FF, 111);
		}
		if (this.listCursor != this.engine.progress.pendingTasks.size() - 1) {
			SpriteDraw.addText(SpriteDraw.KIND_TEXT, ">>", this.engine.camera.cameraX + screenWidth / 2 - 1, screenHeight - 10 + this.engine.camera.cameraY, Graphics.BOTTOM | Graphics.LEFT, 0xF0F0FF, 111);
		}
		if (GameScreen.screenTimer != 0) {
			SpriteDraw.addText(SpriteDraw.KIND_TEXT, "", this.engine.camera.cameraX + screenWidth / 2 - 1 - 15, screenHeight - 10 + this.engine.camera.cameraY, Graphics.BOTTOM | Graphics.RIGHT, 0xF0F0FF, 111);
		}
		if (GameScreen.screenTimer != this.pageCount - 1) {
			SpriteDraw.addText(SpriteDraw.KIND_TEXT, "", this.engine.camera.cameraX + screenWidth / 2 - 1 - 15, screenHeight - 10 + this.engine.camera.cameraY, Graphics.BOTTOM | Graphics.RIGHT, 0xF0F0FF, 111);
		}
		SpriteDraw.addText(SpriteDraw.KIND_TEXT, "", 236 + this.engine.camera.cameraX, this.engine.camera.cameraY + screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT, 0xF0F0FF, 111);
	}

	/**
	 * Equipment action menu 27: three buttons, highlighted by slotCursors[4].
	 */
	public void drawEquipPanel(final int x, final int y, final int layer) {
		this.drawWindowFrame(x, y, 60, 80, layer, 0xDDBA76);
		final String[] labels = { "", "", "" };
		for (int i = 0; i < labels.length; ++i) {
			this.drawButton(x + 10, y + 10 + i * 22, 40, 18, layer + 1, GameScreen.slotCursors[4] == i, labels[i], 0xFFFFFF);
		}
	}

	/**
	 * Left-aligned text with a black copy one pixel lower; pressed moves both down another pixel.
	 * Both copies go on layer + 1.
	 */
	public void drawShadowText(final int layer, final boolean pressed, final int x, final int y, final String s, final int color) {
		SpriteDraw.addText(SpriteDraw.KIND_TEXT, s, x, pressed ? (y + 2) : (y + 1), Graphics.TOP | Graphics.LEFT, 0, layer + 1);
		SpriteDraw.addText(SpriteDraw.KIND_TEXT, s, x, pressed ? (y + 1) : y, Graphics.TOP | Graphics.LEFT, color, layer + 1);
	}

	public void drawShadowTextCentered(final int layer, final boolean pressed, final int x, final int y, final String s, final int color) {
		SpriteDraw.addText(SpriteDraw.KIND_TEXT, s, x, pressed ? (y + 2) : (y + 1), Graphics.TOP | Graphics.HCENTER, 0, layer + 1);
		SpriteDraw.addText(SpriteDraw.KIND_TEXT, s, x, pressed ? (y + 1) : y, Graphics.TOP | Graphics.HCENTER, color, layer + 1);
	}

	/**
	 * Variant of drawButton with fixed colours and text placed at textX,textY instead of centred.
	 */
	public void drawLabelButton(final int x, final int y, final int width, final int height, final int layer, final boolean selected, final int textX, final int textY, final String s, final int textColor) {
		if (selected) {
			SpriteDraw.addRoundShape(SpriteDraw.KIND_ROUND_RECT, x, y, width, height, 4, 4, false, 20, 0x644543, layer);
			SpriteDraw.addFilledShape(SpriteDraw.KIND_RECT, x + 2, y + 2, width - 4, height - 4, true, 20, 0x997776, layer - 1);
			SpriteDraw.addShape(SpriteDraw.KIND_LINE, x + 2, y + height - 2, x + width - 2, y + height - 2, 20, 0x7D6D7A, layer);
			SpriteDraw.addShape(SpriteDraw.KIND_LINE, x + width - 2, y + 2, x + width - 2, y + height - 2, 20, 0x7D6D7A, layer);
		}
		else {
			SpriteDraw.addRoundShape(SpriteDraw.KIND_ROUND_RECT, x, y, width, height, 4, 4, true, 20, 0xB79A78, layer);
		}
		SpriteDraw.addText(SpriteDraw.KIND_TEXT, s, textX, selected ? (textY + 2) : (textY + 1), Graphics.TOP | Graphics.LEFT, 0, layer + 1);
		SpriteDraw.addText(SpriteDraw.KIND_TEXT, s, textX, selected ? (textY + 1) : textY, Graphics.TOP | Graphics.LEFT, textColor, layer + 1);
	}

	/**
	 * Item card whose name colour comes from the tier in the equipped row at the inventory cursor
	 * index, while detail picks the description lines as in drawItemCard.
	 */
	public void drawCursorItemCard(final int x, final int y, final int layer, final int item, final int detail) {
		for (int i = 0; i < 15; ++i) {
			if (GameScreen.statTable[0][1] == i && GameScreen.statTable[1][1] == i + 15 && GameScreen.statTable[2][1] == i + 30 && GameScreen.statTable[3][1] == i + 45) {
				this.equipSlots[i] = 1;
			}
			else {
				this.equipSlots[i] = 0;
			}
		}
		this.drawWindowFrame(x, y, 120, 125, layer, 0x997776);
		final int selected = GameScreen.slotCursors[3];
		this.drawShadowTextCentered(layer, false, x + 60, y + 5, this.itemNames[item][0], this.tierColors[GameScreen.statTable[selected][2]]);
		this.drawShadowText(layer, false, x + 8, y + 30, this.itemNames[item][1], 0xFFFFFF);
		switch (detail) {
		case 0: {
			this.drawShadowText(layer, false, x + 8, y + 30, this.itemNames[item][1], 0xFFFFFF);
			return;
		}
		case 1: {
			break;
		}
		case 2: {
			this.drawShadowText(layer, false, x + 8, y + 30 + 30, this.itemNames[item][3], 0xFFFFFF);
			break;
		}
		case 3: {
			this.drawShadowText(layer, false, x + 8, y + 30 + 45, "", 0x8F22DC);
			if (this.equipSlots[item % 15] == 1) {
				this.drawShadowText(layer, false, x + 8, y + 30 + 60, this.itemNames[item][4], 0x8F22DC);
				this.drawShadowText(layer, false, x + 8, y + 30 + 30, this.itemNames[item][3], 0xFFFFFF);
				break;
			}
			this.drawShadowText(layer, false, x + 8, y + 30 + 60, this.itemNames[item][4], 0x2F2C2C);
			this.drawShadowText(layer, false, x + 8, y + 30 + 30, this.itemNames[item][3], 0xFFFFFF);
			break;
		}
		default: {
			return;
		}
		}
		this.drawShadowText(layer, false, x + 8, y + 30 + 15, this.itemNames[item][2], 0xFFFFFF);
	}

	public void drawItemCard(final int x, final int y, final int layer, final int item, final int detail) {
		// Set flags are rebuilt here so the card matches the current gear.
		for (int i = 0; i < 15; ++i) {
			if (GameScreen.statTable[0][1] == i && GameScreen.statTable[1][1] == i + 15 && GameScreen.statTable[2][1] == i + 30 && GameScreen.statTable[3][1] == i + 45) {
				this.equipSlots[i] = 1;
			}
			else {
				this.equipSlots[i] = 0;
			}
		}
		this.drawWindowFrame(x, y, 120, 125, layer, 0x997776);
		this.drawShadowTextCentered(layer, false, x + 60, y + 5, this.itemNames[item][0], this.tierColors[detail]);
		this.drawShadowText(layer, false, x + 8, y + 30, this.itemNames[item][1], 0xFFFFFF);
		switch (detail) {
		case 0: {
			this.drawShadowText(layer, false, x + 8, y + 30, this.itemNames[item][1], 0xFFFFFF);
			return;
		}
		case 1: {
			break;
		}
		case 2: {
			this.drawShadowText(layer, false, x + 8, y + 30 + 30, this.itemNames[item][3], 0xFFFFFF);
			break;
		}
		case 3: {
			this.drawShadowText(layer, false, x + 8, y + 30 + 45, "", 0x8F22DC);
			if (this.equipSlots[item % 15] == 1) {
				this.drawShadowText(layer, false, x + 8, y + 30 + 60, this.itemNames[item][4], 0x8F22DC);
				this.drawShadowText(layer, false, x + 8, y + 30 + 30, this.itemNames[item][3], 0xFFFFFF);
				break;
			}
			this.drawShadowText(layer, false, x + 8, y + 30 + 60, this.itemNames[item][4], 0x2F2C2C);
			this.drawShadowText(layer, false, x + 8, y + 30 + 30, this.itemNames[item][3], 0xFFFFFF);
			break;
		}
		default: {
			return;
		}
		}
		this.drawShadowText(layer, false, x + 8, y + 30 + 15, this.itemNames[item][2], 0xFFFFFF);
	}

	/**
	 * Inventory screen 26: 20 cells in 5 columns at a 22-pixel pitch, so cell 7 is column 2, row
	 * 1, offset 55,60 from the panel corner. Stacks show their count from the digit strip image
	 * 44. When row 0 holds an item, the name of the item under the cursor appears at the bottom in
	 * its tier colour.
	 */
	public void drawInventoryGrid(final int x, final int y, final int layer) {
		this.drawWindowFrame(x, y, 130, 170, layer, 0xDDBA76);
		this.drawButton(x + 25, y + 8, 80, 20, layer + 1, true, "", 0xFFFFFF);
		for (int i = 0; i < GameScreen.itemTable.length; ++i) {
			this.drawOptionButton(x + 11 + i % 5 * 22, y + 30 + 8 + i / 5 * 22, 20, 20, layer, GameScreen.slotCursors[3] == i, GameScreen.itemTable[i][1], GameScreen.itemTable[i][0] > 0);
			if (GameScreen.itemTable[i][0] > 0) {
				drawNumber((byte)44, GameScreen.itemTable[i][0], x + 11 + i % 5 * 22 + 1, y + 30 + 8 + i / 5 * 22 + 1, 6, 20, layer + 1);
			}
		}
		if (GameScreen.itemTable[0][0] < 1) {
			return;
		}
		final int selected = GameScreen.slotCursors[3];
		final byte item = GameScreen.itemTable[selected][1];
		this.drawButton(x + 4, y + 150 - 4, 130 - 8, 20, layer, true, this.itemNames[item][0], this.tierColors[GameScreen.itemTable[selected][2]]);
	}

	/**
	 * Equip item menu 29: four buttons, highlighted by slotCursors[5].
	 */
	public void drawSpellPanel(final int x, final int y, final int layer) {
		this.drawWindowFrame(x, y, 60, 100, layer, 0xDDBA76);
		final String[] labels = { "", "", "", "" };
		for (int i = 0; i < labels.length; ++i) {
			this.drawButton(x + 10, y + 10 + i * 22, 40, 18, layer + 1, GameScreen.slotCursors[5] == i, labels[i], 0xFFFFFF);
		}
	}

	/**
	 * Item menu 36: three buttons, highlighted by slotCursors[7].
	 */
	public void drawSavePanel(final int x, final int y, final int layer) {
		this.drawWindowFrame(x, y, 60, 90, layer, 0xDDBA76);
		final String[] labels = { "", "", "" };
		for (int i = 0; i < labels.length; ++i) {
			this.drawButton(x + 10, y + 10 + i * 22, 40, 18, layer + 1, GameScreen.slotCursors[7] == i, labels[i], 0xFFFFFF);
		}
	}

	/**
	 * Unequips the slot at slotCursors[2]: its count is zeroed, then the item joins an inventory
	 * stack with the same id and tier, or starts a new row after the used ones when a free row
	 * remains.
	 */
	public void addItemToInventory() {
		GameScreen.statTable[GameScreen.slotCursors[2]][0] = 0;
		final byte countUsed = countUsed(GameScreen.itemTable);
		for (int i = 0; i < countUsed; ++i) {
			if (GameScreen.itemTable[i][0] > 0 && GameScreen.itemTable[i][1] == GameScreen.statTable[GameScreen.slotCursors[2]][1] && GameScreen.itemTable[i][2] == GameScreen.statTable[GameScreen.slotCursors[2]][2]) {
				++GameScreen.itemTable[i][0];
				return;
			}
		}
		if (countUsed != GameScreen.itemTable.length) {
			GameScreen.itemTable[countUsed][1] = GameScreen.statTable[GameScreen.slotCursors[2]][1];
			GameScreen.itemTable[countUsed][2] = GameScreen.statTable[GameScreen.slotCursors[2]][2];
			GameScreen.itemTable[countUsed][0] = 1;
		}
	}

	/**
	 * Queues a one-line full-width banner at mid screen on layer 200; kind selects an item name, a
	 * task title or a number as its text.
	 */
	public void drawBattleText(final int x, final int y, final int index, final int kind) {
		String string = null;
		switch (kind) {
		case 0: {
			string = new StringBuffer().append("").append(this.itemNames[index][0]).toString();
			break;
		}
		case 1: {
			string = new StringBuffer().append("").append(this.itemNames[index][0]).toString();
			break;
		}
		case 2: {
			string = new StringBuffer().append("").append(this.itemNames[index][0]).toString();
			break;
		}
		case 3: {
			string = TaskList.taskTexts[index][0];
			break;
		}
		case 4: {
			string = "";
			break;
		}
		case 5: {
			string = new StringBuffer().append("").append(index).toString();
			break;
		}
		case 6: {
			string = new StringBuffer().append("").append(index).toString();
			break;
		}
		}
		this.drawButton(this.engine.camera.cameraX, screenHeight / 2 + this.engine.camera.cameraY - 20, screenWidth, 20, 200, true, string, 0xFFFFFF);
	}

	/**
	 * Posts engine effect 13 for the item under the inventory cursor with last argument 1, then
	 * removes one unit from that row.
	 */
	public void useItemOnSlot() {
		GameCanvas.addEffect(0, 0, (byte)13, 0, GameScreen.itemTable[GameScreen.slotCursors[3]][1], 1);
		removeSlot(GameScreen.slotCursors[3], GameScreen.itemTable);
	}

	/**
	 * Equips the item at index into slot id / 15 (id 37 goes to slot 2) and removes one unit from
	 * the inventory. If the slot already held an item, that item and tier go back into the
	 * inventory after the removal, merged into a matching stack when one exists.
	 */
	public void removeItemAt(final int index) {
		GameCanvas.addEffect(0, 0, (byte)13, 0, GameScreen.itemTable[GameScreen.slotCursors[3]][1], 0);
		final int slot = GameScreen.itemTable[index][1] / 15;
		if (GameScreen.statTable[slot][0] == 0) {
			incrementSlot(slot, GameScreen.statTable, GameScreen.itemTable[index][1], GameScreen.itemTable[index][2]);
			removeSlot(index, GameScreen.itemTable);
		}
		else {
			final byte oldItem = GameScreen.statTable[slot][1];
			final byte oldTier = GameScreen.statTable[slot][2];
			incrementSlot(slot, GameScreen.statTable, GameScreen.itemTable[index][1], GameScreen.itemTable[index][2]);
			removeSlot(index, GameScreen.itemTable);
			this.addToSlots(countUsed(GameScreen.itemTable), GameScreen.itemTable, oldItem, oldTier);
		}
	}

	/**
	 * Scans the packed rows and stops at the first empty one; true when a used row holds the item
	 * id, whatever its tier.
	 */
	public boolean hasItem(final int item) {
		for (int i = 0; i < GameScreen.itemTable.length; ++i) {
			if (GameScreen.itemTable[i][0] < 1) {
				return false;
			}
			if (GameScreen.itemTable[i][1] == item) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same scan as hasItem, returning the row index or -1.
	 */
	public int findItem(final int item) {
		for (int i = 0; i < GameScreen.itemTable.length; ++i) {
			if (GameScreen.itemTable[i][0] < 1) {
				return -1;
			}
			if (GameScreen.itemTable[i][1] == item) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Adds one to a row's count and overwrites its item and tier.
	 */
	public static void incrementSlot(final int index, final byte[][] table, final byte item, final byte tier) {
		++table[index][0];
		table[index][1] = item;
		table[index][2] = tier;
	}

	/**
	 * Merges one unit into the first of the first count rows with the same item and tier,
	 * otherwise places it at row count; callers pass countUsed, so that row is the first free one.
	 */
	public void addToSlots(final int count, final byte[][] table, final byte item, final byte tier) {
		for (int i = 0; i < count; ++i) {
			if (table[i][1] == item && table[i][2] == tier && table[i][0] > 0) {
				++table[i][0];
				return;
			}
		}
		++table[count][0];
		table[count][1] = item;
		table[count][2] = tier;
	}

	/**
	 * Adds one picked-up unit: merges into a matching stack or takes the first free row, posting
	 * effect 20 for the item and tier in both cases; with all 20 rows used and no match, nothing
	 * is added or posted.
	 */
	public void addItemByKind(final byte item, final byte tier) {
		final byte countUsed = countUsed(GameScreen.itemTable);
		for (int i = 0; i < countUsed; ++i) {
			if (GameScreen.itemTable[i][1] == item && GameScreen.itemTable[i][2] == tier && GameScreen.itemTable[i][0] > 0) {
				++GameScreen.itemTable[i][0];
				GameCanvas.addEffect(0, 0, (byte)20, 0, item, tier);
				return;
			}
		}
		if (countUsed < GameScreen.itemTable.length) {
			GameCanvas.addEffect(0, 0, (byte)20, 0, item, tier);
			++GameScreen.itemTable[countUsed][0];
			GameScreen.itemTable[countUsed][1] = item;
			GameScreen.itemTable[countUsed][2] = tier;
		}
	}

	/**
	 * Removes one unit from row index and keeps the table packed. A stack above 1, or the sole
	 * used row 0, is just decremented. A single unit elsewhere is removed by shifting later rows
	 * up: a full table stops one short and zeroes the last row, since no empty row lies past the
	 * end; otherwise the first empty row is copied up and closes the gap. Example: A(1), B(3),
	 * empty: removing row 0 leaves B(3), empty.
	 */
	public static void removeSlot(final int index, final byte[][] table) {
		final byte countUsed = countUsed(table);
		if (countUsed < 1) {
			return;
		}
		if (index == 0 && countUsed == 1) {
			--table[index][0];
			return;
		}
		if (table[index][0] > 1) {
			--table[index][0];
			return;
		}
		if (countUsed == table.length) {
			for (int i = index; i < countUsed - 1; ++i) {
				table[i][0] = table[i + 1][0];
				table[i][1] = table[i + 1][1];
				table[i][2] = table[i + 1][2];
			}
			table[countUsed - 1][0] = 0;
			return;
		}
		for (int i = index; i < countUsed; ++i) {
			table[i][0] = table[i + 1][0];
			table[i][1] = table[i + 1][1];
			table[i][2] = table[i + 1][2];
		}
	}

	/**
	 * Counts leading rows whose count is at least 1; the first row with count 0 ends the list.
	 */
	public static byte countUsed(final byte[][] table) {
		byte count = 0;
		for (int i = 0; i < table.length && table[i][0] >= 1; ++i) {
			++count;
		}
		System.out.println(new StringBuffer().append("len:").append(count).toString());
		return count;
	}

	/**
	 * Queues value as digit images: digits are taken least significant first into an array of 10,
	 * enough for any int, then drawn most significant first, each cut from the strip at digit *
	 * digitWidth. 305 becomes 5, 0, 3 and is drawn 3, 0, 5; 0 still draws one digit because the
	 * loop body runs before the test.
	 */
	public static void drawNumber(final byte image, int value, final int x, final int y, final int digitWidth, final int anchor, final int layer) {
		final int digitHeight = 19;
		int digitCount = 0;
		final int[] digits = new int[10];
		do {
			digits[digitCount] = value % 10;
			value /= 10;
			++digitCount;
		}
		while (value > 0);
		for (int i = 0; i < digitCount; ++i) {
			SpriteDraw.addImageRegion(image, x + i * digitWidth, y, digits[digitCount - 1 - i] * digitWidth, 0, digitWidth, digitHeight, anchor, (byte)0, layer);
		}
	}

	/**
	 * Rebuilds the equipment bonuses from zero and adds them to the player after scaleByLevel. For
	 * each occupied slot the tier decides which item stats count, and for tiers 0 to 3 each slot
	 * also adds one base stat: defense for slots 0 and 1, attack for slot 2, resist chance for
	 * slot 3. Tier-3 extras depend on the full-set flag, and hit points are clamped to the new
	 * maximum at the end.
	 */
	public void recalcStats() {
		this.attackBonus = 0;
		this.accelerationXBonus = 0;
		this.defenseBonus = 0;
		this.resistChanceBonus = 0;
		this.maxHitPointsBonus = 0;
		this.maxEnergyBonus = 0;
		this.priorityBonus = 0;
		// marks item sets whose four pieces are all equipped
		for (int i = 0; i < 15; ++i) {
			if (GameScreen.statTable[0][1] == i && GameScreen.statTable[1][1] == i + 15 && GameScreen.statTable[2][1] == i + 30 && GameScreen.statTable[3][1] == i + 45) {
				this.equipSlots[i] = 1;
			}
			else {
				this.equipSlots[i] = 0;
			}
		}
		for (int j = 0; j < GameScreen.statTable.length; ++j) {
			if (GameScreen.statTable[j][0] >= 1) {
				final byte item = GameScreen.statTable[j][1];
				final int slot = item / 15;
				final byte tier = GameScreen.statTable[j][2];
				// Slot 0 relies on fall-through: tier 3 adds acceleration when the set is complete
				// and continues into the tier 2 and tier 1 cases, so a tier-3 piece also gets max
				// hit points and max energy, a tier-2 piece hit points and energy, and a tier-1
				// piece energy only.
				switch (slot) {
				case 0:
					switch (tier) {
					case 0:
						break;
					case 3:
						if (this.equipSlots[item] == 1) {
							this.accelerationXBonus += this.itemStats[item][5];
						}
					case 2:
						this.maxHitPointsBonus += this.itemStats[item][7];
					case 1:
						this.maxEnergyBonus += this.itemStats[item][10];
						break;
					// A tier outside 0 to 3 skips the row entirely, base stat included.
					default:
						continue;
					}
					this.defenseBonus += this.itemStats[item][6];
					break;
				case 1:
					switch (tier) {
					case 0:
						break;
					case 1:
						this.maxHitPointsBonus += this.itemStats[item][7];
						break;
					case 2:
						this.resistChanceBonus += this.itemStats[item][9];
						this.maxHitPointsBonus += this.itemStats[item][7];
						break;
					case 3:
						// item - 15 turns the id back into its set index 0 to 14 for the flag
						// lookup; slots 2 and 3 subtract 30 and 45 for the same reason.
						if (this.equipSlots[item - 15] == 1) {
							this.maxEnergyBonus += this.itemStats[item][10];
							this.resistChanceBonus += this.itemStats[item][9];
							this.maxHitPointsBonus += this.itemStats[item][7];
							break;
						}
						// Without the full set, a tier-3 piece here gives the same stats as tier
						// 2; the same holds for slots 2 and 3.
						this.maxEnergyBonus += 0;
						this.resistChanceBonus += this.itemStats[item][9];
						this.maxHitPointsBonus += this.itemStats[item][7];
						break;
					default:
						continue;
					}
					this.defenseBonus += this.itemStats[item][6];
					break;
				case 2:
					switch (tier) {
					case 0:
						break;
					case 1:
						this.accelerationXBonus += this.itemStats[item][5];
						break;
					case 2:
						this.maxEnergyBonus += this.itemStats[item][10];
						this.accelerationXBonus += this.itemStats[item][5];
						break;
					case 3:
						if (this.equipSlots[item - 30] == 1) {
							this.resistChanceBonus += this.itemStats[item][9];
							this.maxEnergyBonus += this.itemStats[item][10];
							this.accelerationXBonus += this.itemStats[item][5];
							break;
						}
						this.resistChanceBonus += 0;
						this.maxEnergyBonus += this.itemStats[item][10];
						this.accelerationXBonus += this.itemStats[item][5];
						break;
					default:
						continue;
					}
					// Attack is slot 2's base stat for tiers 0 to 3.
					this.attackBonus += this.itemStats[item][4];
					break;
				case 3:
					switch (tier) {
					case 0:
						break;
					case 1:
						this.defenseBonus += this.itemStats[item][6];
						break;
					case 2:
						this.priorityBonus += this.itemStats[item][8];
						this.defenseBonus += this.itemStats[item][6];
						break;
					case 3:
						if (this.equipSlots[item - 45] == 1) {
							this.maxHitPointsBonus += this.itemStats[item][7];
							this.priorityBonus += this.itemStats[item][8];
							this.defenseBonus += this.itemStats[item][6];
							break;
						}
						this.maxHitPointsBonus += 0;
						this.priorityBonus += this.itemStats[item][8];
						this.defenseBonus += this.itemStats[item][6];
						break;
					default:
						continue;
					}
					this.resistChanceBonus += this.itemStats[item][9];
					break;
				default:
					break;
				}
			}
		}
		// Bonuses are added onto whatever scaleByLevel leaves in the player's stats; since the
		// status panel calls this every frame, the totals stay stable only if those stats are
		// rebuilt there on each call.
		this.engine.player.scaleByLevel();
		this.engine.player.attack += this.attackBonus;
		this.engine.player.accelerationX += this.accelerationXBonus;
		this.engine.player.defense += this.defenseBonus;
		this.engine.player.maxHitPoints += this.maxHitPointsBonus;
		this.engine.player.maxEnergy += this.maxEnergyBonus;
		this.engine.player.resistChance += this.resistChanceBonus;
		this.engine.player.priority += this.priorityBonus;
		if (this.engine.player.hitPoints > this.engine.player.maxHitPoints) {
			this.engine.player.hitPoints = this.engine.player.maxHitPoints;
		}
	}

	/**
	 * Opens the record store named save, creating it when missing; a failure is printed and leaves
	 * recordStore as it was.
	 */
	private void openRecordStore() {
		try {
			this.recordStore = RecordStore.openRecordStore("save", true);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Writes one record: the 7-byte header for slot (two-digit year, month made 1-based, day,
	 * hour, minute, second, level), then the 20 inventory rows, the 4 equipment rows, the script,
	 * task and unlock arrays, the level as an int, the stage byte and the selected node as an int.
	 * loadGame reads these in the same order.
	 */
	public void saveGame(final int slot) {
		this.openRecordStore();
		this.calendar = Calendar.getInstance();
		try {
			final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(byteStream);
			// Calendar fields 1, 2, 5, 11, 12 and 13 are YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY,
			// MINUTE and SECOND; MONTH counts from 0, hence the + 1.
			saveSlots[slot][0] = (byte)(this.calendar.get(1) % 100);
			saveSlots[slot][1] = (byte)(this.calendar.get(2) + 1);
			saveSlots[slot][2] = (byte)this.calendar.get(5);
			saveSlots[slot][3] = (byte)this.calendar.get(11);
			saveSlots[slot][4] = (byte)this.calendar.get(12);
			saveSlots[slot][5] = (byte)this.calendar.get(13);
			saveSlots[slot][6] = (byte)this.engine.player.level;
			dataOutputStream.write(saveSlots[slot]);
			for (int i = 0; i < GameScreen.itemTable.length; ++i) {
				dataOutputStream.write(GameScreen.itemTable[i]);
			}
			for (int i = 0; i < GameScreen.statTable.length; ++i) {
				dataOutputStream.write(GameScreen.statTable[i]);
			}
			dataOutputStream.write(this.engine.scriptDone);
			dataOutputStream.write(this.engine.scriptPlayed);
			dataOutputStream.write(this.engine.progress.taskPhase);
			dataOutputStream.write(this.unlocked);
			dataOutputStream.writeInt(this.engine.player.level);
			dataOutputStream.writeByte(GameCanvas.stage);
			dataOutputStream.writeInt(this.selectedNode);
			final byte[] byteArray = byteStream.toByteArray();
			byteStream.close();
			dataOutputStream.close();
			try {
				// Record 1 is overwritten when it exists; when setRecord fails, addRecord creates
				// a record, which in a new store gets id 1.
				this.recordStore.setRecord(1, byteArray, 0, byteArray.length);
			}
			catch (Exception ex) {
				this.recordStore.addRecord(byteArray, 0, byteArray.length);
			}
			this.recordStore.closeRecordStore();
		}
		catch (Exception e) {
			e.printStackTrace();
			try {
				this.recordStore.closeRecordStore();
			}
			catch (Exception ex3) {
			}
		}
	}

	/**
	 * Reads record slot + 1: the header into saveSlots[slot] every time, the rest only when full
	 * is true. An empty store counts as success with nothing read, and any error returns false
	 * after closing the store.
	 */
	public boolean loadGame(final int slot, final boolean full) {
		this.openRecordStore();
		try {
			if (this.recordStore.getNumRecords() < 1) {
				this.recordStore.closeRecordStore();
				return true;
			}
			final ByteArrayInputStream byteStream = new ByteArrayInputStream(this.recordStore.getRecord(slot + 1));
			final DataInputStream dataInputStream = new DataInputStream(byteStream);
			dataInputStream.read(GameScreen.saveSlots[slot]);
			if (full) {
				for (int i = 0; i < GameScreen.itemTable.length; ++i) {
					dataInputStream.read(GameScreen.itemTable[i]);
				}
				for (int i = 0; i < GameScreen.statTable.length; ++i) {
					dataInputStream.read(GameScreen.statTable[i]);
				}
				dataInputStream.read(this.engine.scriptDone);
				dataInputStream.read(this.engine.scriptPlayed);
				dataInputStream.read(this.engine.progress.taskPhase);
				dataInputStream.read(this.unlocked);
				this.engine.player.level = dataInputStream.readInt();
				GameCanvas.stage = dataInputStream.readByte();
				this.selectedNode = dataInputStream.readInt();
				// Rebuilds task states from saved phases: phase 0 gives state 3 or 2 depending on
				// the task's type byte, phase 2 gives state 3 and for type 2 tasks copies field 11
				// into field 12, and phase 1 gives state 4; other phases leave the state alone.
				for (int task = 0; task < this.engine.progress.taskPhase.length; ++task) {
					if (this.engine.progress.taskPhase[task] == 0) {
						if (TaskList.tasks[task][1] == 0) {
							this.engine.progress.setState(task, (short)3);
						}
						else {
							this.engine.progress.setState(task, (short)2);
						}
					}
					if (this.engine.progress.taskPhase[task] == 2) {
						this.engine.progress.setState(task, (short)3);
						if (TaskList.tasks[task][1] == 2) {
							TaskList.tasks[task][12] = TaskList.tasks[task][11];
						}
					}
					if (this.engine.progress.taskPhase[task] == 1) {
						this.engine.progress.setState(task, (short)4);
					}
				}
			}
			byteStream.close();
			dataInputStream.close();
			this.recordStore.closeRecordStore();
			return true;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			try {
				this.recordStore.closeRecordStore();
			}
			catch (Exception e) {
			}
			return false;
		}
	}

	/**
	 * Save and load list: one slot button and a detail box for the slot at slotCursors[6]. A
	 * header with a non-zero year byte is listed as five lines, the year padded to two digits (7
	 * shows as 07); a zero year shows a single placeholder line.
	 */
	public void drawSaveSlots(final int x, final int y, final int layer) {
		this.drawWindowFrame(x, y, 160, 160, layer, 0xDDBA76);
		this.drawButton(x + 25 + 5, y + 8, 80, 20, layer + 1, true, "", 0xFFFFFF);
		final String[] labels = { "", "", "", "" };
		for (int i = 0; i < 1; ++i) {
			this.drawButton(x + 10, y + 40 + i * 22 + 30, 40, 18, layer + 1, GameScreen.slotCursors[6] == i, labels[i], 0xFFFFFF);
		}
		this.drawButton(x + 55, y + 40, 82, 106, layer + 1, true, "", 0xFFFFFF);
		final String[] details = { "",
				new StringBuffer().append(GameScreen.saveSlots[GameScreen.slotCursors[6]][0] < 10 ? "0" : "").append(GameScreen.saveSlots[GameScreen.slotCursors[6]][0]).append("")
						.append(GameScreen.saveSlots[GameScreen.slotCursors[6]][1]).append("").toString(),
				new StringBuffer().append(GameScreen.saveSlots[GameScreen.slotCursors[6]][2]).append("").append(GameScreen.saveSlots[GameScreen.slotCursors[6]][3]).append("")
						.toString(),
				new StringBuffer().append(GameScreen.saveSlots[GameScreen.slotCursors[6]][4]).append("").append(GameScreen.saveSlots[GameScreen.slotCursors[6]][5]).append("")
						.toString(),
				new StringBuffer().append("").append(GameScreen.saveSlots[GameScreen.slotCursors[6]][6]).toString() };
		if (GameScreen.saveSlots[GameScreen.slotCursors[6]][0] != 0) {
			for (int i = 0; i < details.length; ++i) {
				this.drawTextShadow(x + 60, y + 43 + 20 * i, details[i], layer + 2);
			}
			return;
		}
		this.drawTextShadow(x + 60, y + 43 + 20, "", layer + 2);
	}

	/**
	 * Queues the text twice on layer + 1, black at x and white one pixel to its right, as a
	 * shadowed label.
	 */
	public void drawTextShadow(final int x, final int y, final String s, final int layer) {
		SpriteDraw.addText(SpriteDraw.KIND_TEXT, s, x, y + 1, Graphics.TOP | Graphics.LEFT, 0, layer + 1);
		SpriteDraw.addText(SpriteDraw.KIND_TEXT, s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, layer + 1);
	}

	/**
	 * World map 32: a solid fill, the map image, a marker at each node still locked, the selected
	 * node's name at the bottom right, then the player's animation step and sprite.
	 */
	public void drawMapView(final int x, final int y) {
		this.engine.player.hidden = false;
		this.engine.camera.setOrigin(0, 0);
		SpriteDraw.addFilledShape(SpriteDraw.KIND_RECT, 0, 0, screenWidth, screenHeight, true, 20, 0x5EB3, 5);
		SpriteDraw.addImage(37, x, y, 20, (byte)0, 10);
		for (int i = 0; i < this.unlocked.length; ++i) {
			if (this.unlocked[i] == 0) {
				SpriteDraw.addImage(42, x + this.nodePositions[i][0] + 3, y + x + this.nodePositions[i][1] - 3, Graphics.BOTTOM | Graphics.LEFT, (byte)0, 10);
			}
		}
		SpriteDraw.addText(SpriteDraw.KIND_TEXT, "", x, y + screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF, 1000);
		SpriteDraw.addText(SpriteDraw.KIND_TEXT, this.nodeNames[this.selectedNode], x + screenWidth, y + screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT, 0xFFFFFF, 1000);
		this.engine.player.animate();
		this.engine.player.render();
	}

	/**
	 * Sound prompt 33: a centred line and two soft-key labels near the bottom corners; nothing is
	 * drawn when GameCanvas.checkChecksum1() returns true.
	 */
	public void drawSoundPrompt(final Graphics graphics) {
		if (GameCanvas.checkChecksum1()) {
			return;
		}
		this.fillBackground(graphics, 0xFFFFFF & 0);
		SpriteDraw.addText(SpriteDraw.KIND_TEXT, "\u662f\u5426\u5f00\u542f\u97f3\u4e50", 120, 160, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFF, 50);
		SpriteDraw.addText(SpriteDraw.KIND_TEXT, "", 10, screenHeight - 15, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFF, 50);
		SpriteDraw.addText(SpriteDraw.KIND_TEXT, "", screenWidth - 10, screenHeight - 15, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFF, 50);
	}

	/**
	 * Startup screen 34: a bar grows 24 pixels per tick while one setup job runs on each even
	 * tick: 2 creates the music player, 4 loads scripts, 6 loads image 38, 8 loads the opening's
	 * first images. Tick 10 starts the opening animation and track 2 if music is on. The bar uses
	 * the value before the increment.
	 */
	public void drawStartupSequence(final Graphics g) {
		this.fillBackground(g, 0xFFFFFF & 0);
		SpriteDraw.addText(SpriteDraw.KIND_TEXT, "", screenWidth / 2, 160 - 10, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 10);
		SpriteDraw.addFilledShape(SpriteDraw.KIND_RECT, 0, 160 + 10, GameScreen.screenTimer * screenWidth / 10, 2, true, 20, 0xFF0000, 10);
		switch (++GameScreen.screenTimer) {
		case 2: {
			GameScreen.soundPlayer = new MusicPlayer();
			break;
		}
		case 4: {
			this.loadScripts();
			break;
		}
		case 6: {
			SpriteDraw.getImage(38);
			break;
		}
		case 8: {
			this.resetShapes();
			break;
		}
		case 10: {
			setScreen(CODE_37);
			if (this.saveOnExit) {
				GameScreen.soundPlayer.play(2);
				this.soundTrack = 2;
				break;
			}
			break;
		}
		}
	}

	/**
	 * Starts a new game: node 0 alone unlocked, script 0 pending and the others marked done,
	 * nothing played, every task phase -1 with states set from initialFlags (0 gives state 1, -1
	 * state 0), stage 0, level 1, no energy, empty tables, and stats rescaled for level 1.
	 */
	public void resetGame() {
		this.unlocked[0] = 1;
		for (int i = 1; i < this.unlocked.length; ++i) {
			this.unlocked[i] = 0;
		}
		for (int j = 0; j < this.engine.scriptDone.length; ++j) {
			this.engine.scriptPlayed[j] = 0;
			if (j != 0) {
				this.engine.scriptDone[j] = 1;
			}
			else {
				this.engine.scriptDone[j] = 0;
			}
		}
		for (int k = 0; k < this.engine.progress.taskPhase.length; ++k) {
			this.engine.progress.taskPhase[k] = -1;
		}
		for (int l = 0; l < this.engine.progress.initialFlags.length; ++l) {
			if (this.engine.progress.initialFlags[l] == 0) {
				this.engine.progress.setState(l, (short)1);
			}
			if (this.engine.progress.initialFlags[l] == -1) {
				this.engine.progress.setState(l, (short)0);
			}
		}
		GameCanvas.stage = 0;
		this.engine.nextStage = 0;
		this.engine.player.level = 1;
		this.engine.player.energy = 0;
		this.selectedNode = 0;
		this.engine.player.facingLeft = false;
		GameScreen.statTable = new byte[][] { { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 } };
		GameScreen.itemTable = new byte[][] { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 } };
		this.engine.player.scaleByLevel();
	}

	/**
	 * Queues two 3x3 grids of 128-pixel tiles, image 62 on layer and image 61 one layer above,
	 * then moves them: the back grid 1 pixel left and down per frame, the front grid 3. Offsets
	 * wrap by a whole tile, x back to 0 at -128 and y back to -128 at 0, so the tiling repeats
	 * without a visible jump.
	 */
	private void drawScrollingBackground(final int layer) {
		for (int i = 0; i < 3; ++i) {
			for (int j = 0; j < 3; ++j) {
				SpriteDraw.addImage(62, this.scrollPos[2] + 128 * j, this.scrollPos[3] + 128 * i, 20, (byte)0, layer);
			}
		}
		for (int k = 0; k < 3; ++k) {
			for (int l = 0; l < 3; ++l) {
				SpriteDraw.addImage(61, this.scrollPos[0] + 128 * l, this.scrollPos[1] + 128 * k, 20, (byte)0, layer + 1);
			}
		}
		if (this.scrollPos[2] <= -128) {
			this.scrollPos[2] = 0;
		}
		if (this.scrollPos[3] >= 0) {
			this.scrollPos[3] = -128;
		}
		--this.scrollPos[2];
		++this.scrollPos[3];
		if (this.scrollPos[0] <= -128) {
			this.scrollPos[0] = 0;
		}
		if (this.scrollPos[1] >= 0) {
			this.scrollPos[1] = -128;
		}
		this.scrollPos[0] -= 3;
		this.scrollPos[1] += 3;
	}

	/**
	 * Plays one frame of a three-frame pulse (small, large, small) at x,y, the large frame shifted
	 * 4 pixels left and down; after the last frame it rewinds and restarts the 20-frame countdown.
	 */
	private void drawAnimFrame(final int x, final int y, final int layer) {
		final byte[][] regions = { { 0, 0, 16, 16 }, { 16, 0, 24, 24 } };
		final byte[] frameOrder = { 0, 1, 0 };
		final byte[][] offsets = { { 0, -4, 0 }, { 0, 4, 0 } };
		SpriteDraw.addImageBytes(64, x + offsets[0][this.pulseIndex], y + offsets[1][this.pulseIndex], regions[frameOrder[this.pulseIndex]], Graphics.BOTTOM | Graphics.LEFT, (byte)0, layer);
		if (++this.pulseIndex >= frameOrder.length) {
			this.pulseIndex = 0;
			this.fxTimer = 20;
		}
	}

	/**
	 * Queues one of four 8x8 cells of image 63, chosen by frame % 4, shifted 4 pixels left and
	 * down so it is centred on x,y.
	 */
	private void drawTile(final int x, final int y, final int frame, final int layer) {
		final byte[][] regions = { { 0, 0, 8, 8 }, { 8, 0, 8, 8 }, { 16, 0, 8, 8 }, { 24, 0, 8, 8 } };
		SpriteDraw.addImageBytes(63, x - regions[frame % 4][2] / 2, y + regions[frame % 4][2] / 2, regions[frame % 4], Graphics.BOTTOM | Graphics.LEFT, (byte)0, layer);
	}

	/**
	 * Stacks image 51 directly on top of image 52, whose bottom-left corner is at panelWidth,y.
	 */
	private void drawSidebarIcons(final int y, final int layer) {
		SpriteDraw.addImage(52, this.panelWidth, y, Graphics.BOTTOM | Graphics.LEFT, (byte)0, layer);
		SpriteDraw.addImage(51, this.panelWidth, y - SpriteDraw.getImage(52).getHeight(), Graphics.BOTTOM | Graphics.LEFT, (byte)0, layer);
	}

	/**
	 * Queues one of the two 73x60 halves of image 59.
	 */
	private void drawDecor(final Graphics g, final int x, final int y, final int frame, final int layer) {
		final byte[][] regions = { { 0, 0, 73, 60 }, { 73, 0, 73, 60 } };
		SpriteDraw.addImageBytes(59, x, y, regions[frame], Graphics.BOTTOM | Graphics.LEFT, (byte)0, layer);
	}

	/**
	 * Frames 0 to 4 grow from 20 to 40 pixels and back, and the x offset of minus half the width
	 * keeps each frame centred on x.
	 */
	private void drawDecorSprite(final int x, final int y, final int frame, final int layer) {
		final int[][] regions = { { 0, 0, 20, 20 }, { 20, 0, 30, 30 }, { 50, 0, 40, 40 }, { 20, 0, 30, 30 }, { 0, 0, 20, 20 } };
		final byte[][] offsets = { { -10, -15, -20, -15, -10 }, { 0, 0, 0, 0, 0 } };
		SpriteDraw.addImageInts(56, x + offsets[0][frame], y + offsets[1][frame], regions[frame], Graphics.BOTTOM | Graphics.LEFT, (byte)0, layer);
	}

	/**
	 * Queues the figure from image 54: mode 0 a still frame, mode 1 frames 0 to 3 looping with
	 * shapeIndex, mode 2 frames 4, 4, 5 stepping 5 pixels left each and then holding 5.
	 */
	private void drawShapeSprite(final int x, final int y, final int layer) {
		final byte[][] regions = { { 0, 0, 40, 60 }, { 40, 0, 40, 60 }, { 80, 0, 40, 60 }, { 120, 0, 40, 60 }, { 0, 60, 50, 60 }, { 50, 60, 60, 60 } };
		switch (this.shapeMode) {
		case 0: {
			SpriteDraw.addImageBytes(54, x, y, regions[0], Graphics.BOTTOM | Graphics.LEFT, (byte)0, layer);
			break;
		}
		case 1: {
			final byte[] frameOrder = { 0, 1, 2, 3 };
			final byte[][] offsets = { { 0, 0, 0, 0 }, { 0, 0, 0, 0 } };
			SpriteDraw.addImageBytes(54, x + offsets[0][this.shapeIndex % 4], y + offsets[1][this.shapeIndex % 4], regions[frameOrder[this.shapeIndex % 4]], Graphics.BOTTOM | Graphics.LEFT, (byte)0, layer);
			break;
		}
		case 2: {
			final byte[] frameOrder = { 4, 4, 5 };
			final byte[][] offsets = { { 0, -5, -10 }, { 0, 0, 0 } };
			SpriteDraw.addImageBytes(54, x + offsets[0][Math.min(this.shapeIndex, 2)], y + offsets[1][Math.min(this.shapeIndex, 2)], regions[frameOrder[Math.min(this.shapeIndex, 2)]], Graphics.BOTTOM | Graphics.LEFT, (byte)0, layer);
			break;
		}
		}
	}

	/**
	 * Queues the base piece of image 55 and a side piece 55 pixels right and 86 up; with sideMode
	 * 1 the side piece switches between two cells every 5 frames, the 20-entry table being read at
	 * frame % 20.
	 */
	private void drawSkyTile(final int x, final int y, final int frame, final int layer) {
		final int[][] regions = { { 0, 0, 85, 100 }, { 85, 0, 60, 60 }, { 85, 60, 60, 60 } };
		SpriteDraw.addImageInts(55, x, y, regions[0], Graphics.BOTTOM | Graphics.LEFT, (byte)0, layer);
		switch (this.sideMode) {
		case 0: {
			SpriteDraw.addImageInts(55, x + 55, y - 86, regions[1], Graphics.BOTTOM | Graphics.LEFT, (byte)0, layer);
			break;
		}
		case 1: {
			SpriteDraw.addImageInts(55, x + 55, y - 86, regions[(new byte[] { 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2 })[frame % 20]], Graphics.BOTTOM | Graphics.LEFT, (byte)0, layer);
			break;
		}
		}
	}

	/**
	 * Sparkles from image 50. Mode 0: up to frame 12 one sparkle flickering between 20 and 12
	 * pixels, from frame 13 five small ones placed by offset row frame - 13, spreading wider each
	 * frame. Mode 1 reads the rows from 3 - frame, closing them in. The row must stay within 0 to
	 * 3, so mode 0 takes frames up to 16 and mode 1 frames 0 to 3.
	 */
	private void drawAnimRow(final int x, final int y, final int frame, final int mode, final int layer) {
		final byte[][] regions = { { 0, 0, 20, 20 }, { 20, 0, 12, 12 } };
		final short[][][] offsets = { { { -40, 0 }, { -20, -20 }, { 0, -30 }, { 20, -20 }, { 40, 0 } }, { { -60, 10 }, { -30, -30 }, { 0, -45 }, { 30, -30 }, { 60, 10 } },
				{ { -80, 20 }, { -40, -40 }, { 0, -60 }, { 40, -40 }, { 80, 20 } }, { { -100, 30 }, { -50, -50 }, { 0, -75 }, { 50, -50 }, { 100, 30 } } };
		switch (mode) {
		case 0: {
			if (frame <= 12) {
				SpriteDraw.addImageBytes(50, x - regions[frame % 2][2] / 2, y + regions[frame % 2][2] / 2, regions[frame % 2], Graphics.BOTTOM | Graphics.LEFT, (byte)0, layer);
			}
			if (frame >= 13) {
				for (int i = 0; i < 5; ++i) {
					SpriteDraw.addImageBytes(50, x + offsets[frame - 13][i][0], y + offsets[frame - 13][i][1], regions[1], Graphics.BOTTOM | Graphics.LEFT, (byte)0, layer);
				}
			}
			break;
		}
		case 1: {
			for (int j = 0; j < 5; ++j) {
				SpriteDraw.addImageBytes(50, x + offsets[3 - frame][j][0], y + offsets[3 - frame][j][1], regions[1], Graphics.BOTTOM | Graphics.LEFT, (byte)0, layer);
			}
			break;
		}
		}
	}

	/**
	 * Middle phase of the opening: scrolls the background and runs the pulse cycle, picking a
	 * random spot from engine.randomInt(130) and randomInt(139) at countdown 10 and playing the
	 * pulse 23 pixels inside it once the countdown reaches 0.
	 */
	private void updateShapeAnim() {
		this.drawScrollingBackground(0);
		if (this.fxTimer == 10) {
			this.mapX = this.engine.randomInt(130);
			this.mapY = this.engine.randomInt(139);
		}
		if (this.fxTimer == 0) {
			this.drawAnimFrame(this.mapX + 23, this.mapY + 23, 1);
		}
		if (this.fxTimer > 0) {
			--this.fxTimer;
		}
	}

	/**
	 * Queues a 120x40 strip of image 58 centred on x: mode 0 the first strip, mode 1 the strip for
	 * frame, held at the third from frame 2 on.
	 */
	private void drawBanner(final int x, final int y, final int frame, final int mode, final int layer) {
		final byte[][] regions = { { 0, 0, 120, 40 }, { 0, 40, 120, 40 }, { 0, 80, 120, 40 } };
		switch (mode) {
		case 0: {
			SpriteDraw.addImageBytes(58, x - regions[0][2] / 2, y, regions[0], 20, (byte)0, layer);
			break;
		}
		case 1: {
			SpriteDraw.addImageBytes(58, x - regions[0][2] / 2, y, regions[Math.min(frame, 2)], 20, (byte)0, layer);
			break;
		}
		}
	}

	// scripted opening animation, each phase keyed to a frame range of shakeTimer
	private void drawSceneStrip(final Graphics graphics) {
		// Timeline with t = shakeTimer and start 15: up to t 65 the sidebar icons and tiles, 68 to
		// 82 the decor halves, 84 to 243 the walking figure, sky piece, sparkles and scrolling
		// background, 245 to 263 the banner between black bands, 264 to 266 the three title
		// layers, white from 267 and the main menu at 275. Images are loaded and freed at t 67, 83
		// and 244 so mostly the current phase's art stays loaded.
		final int groundOffset = 80;
		final int start = 15;
		final int slideStep = 6;
		final byte[][] tilePositions = { { 15, 100 }, { 40, 120 }, { 65, 90 }, { 90, 120 }, { 115, 100 } };
		// Black side bars on layer 999 frame the 176-pixel playfield above everything else.
		SpriteDraw.addFilledShape(SpriteDraw.KIND_RECT, 0, 0, this.panelWidth, screenHeight, true, 20, 0, 999);
		SpriteDraw.addFilledShape(SpriteDraw.KIND_RECT, screenWidth - this.panelWidth, 0, this.panelWidth, screenHeight, true, 20, 0, 999);
		if (this.shakeTimer <= start + 50) {
			// Up to t 15 the icons sit 2 pixels lower per frame (bottom at 340 at t 10), then stay
			// at 350 until t 54.
			if (this.shakeTimer <= start) {
				this.panelY = (short)(screenHeight + Math.min(this.shakeTimer * 2, start * 2));
			}
			if (this.shakeTimer > start && this.shakeTimer < start + 40) {
				this.panelY = 350;
			}
			// From t 26 to 54 the five tiles appear one every 3 frames, each animating through its
			// four cells.
			if (this.shakeTimer > start + 10 && this.shakeTimer < start + 40) {
				for (int i = 0; i < 5; ++i) {
					if (this.shakeTimer >= start + 10 + i * 3) {
						this.drawTile(this.panelWidth + tilePositions[i][0], tilePositions[i][1], this.shakeTimer + i, 1);
					}
				}
			}
			// From t 55 to 60 white streaks fall 8 pixels per frame from the tiles while the icons
			// rise 6 pixels per frame back to 320.
			if (this.shakeTimer >= start + 40 && this.shakeTimer <= start + 45) {
				for (int j = 0; j < 5; ++j) {
					SpriteDraw.addFilledShape(SpriteDraw.KIND_RECT, this.panelWidth + tilePositions[j][0] - 1, tilePositions[j][1] + (this.shakeTimer - (start + 40)) * 8, 2, 40, true, 20, 0xFFFFFF, 1);
				}
				this.panelY = (short)Math.max(screenHeight, 350 - (this.shakeTimer - (start + 40)) * slideStep);
			}
			if (this.shakeTimer >= start + 46 && this.shakeTimer <= start + 50) {
				this.panelY = screenHeight;
				SpriteDraw.addImage(53, this.panelWidth + 28, 226, Graphics.BOTTOM | Graphics.LEFT, (byte)0, 1);
			}
			this.drawSidebarIcons(this.panelY, 0);
		}
		if (this.shakeTimer > start + 50 && this.shakeTimer <= start + 67) {
			// At t 67 the first phase's images are freed and the next phase's are loaded.
			if (this.shakeTimer == start + 52) {
				SpriteDraw.clearImage(51);
				SpriteDraw.clearImage(52);
				SpriteDraw.clearImage(53);
				SpriteDraw.clearImage(63);
				SpriteDraw.getImage(59);
				SpriteDraw.getImage(49);
				SpriteDraw.getImage(56);
			}
			if (this.shakeTimer >= start + 53 && this.shakeTimer <= start + 67) {
				// The decor halves slide in from 70 pixels out, 10 per frame, over t 68 to 82; the
				// 15 offsets match that window exactly.
				final byte[] slideOffsets = { 70, 60, 50, 40, 30, 20, 10, 0, 0, 0, 0, 0, 0, 0, 0 };
				this.drawDecor(graphics, screenWidth - this.panelWidth - 42 - slideOffsets[this.shakeTimer - (start + 53)], screenHeight - groundOffset - 30, 0, 5);
				this.drawDecor(graphics, this.panelWidth + 42 + slideOffsets[this.shakeTimer - (start + 53)] - 73, screenHeight - groundOffset - 30, 1, 4);
				if (this.shakeTimer >= start + 57 && this.shakeTimer <= start + 61) {
					this.drawDecorSprite(120, screenHeight - groundOffset - 65, this.shakeTimer - (start + 57), 999);
				}
				if (this.shakeTimer == start + 62 || this.shakeTimer == start + 64 || this.shakeTimer == start + 66) {
					SpriteDraw.addImage(49, 32, 71, 20, (byte)0, 2);
				}
			}
		}
		if (this.shakeTimer == start + 68) {
			SpriteDraw.clearImage(59);
			SpriteDraw.clearImage(49);
			SpriteDraw.clearImage(56);
			SpriteDraw.getImage(61);
			SpriteDraw.getImage(62);
			SpriteDraw.getImage(64);
			SpriteDraw.getImage(55);
			SpriteDraw.getImage(66);
			SpriteDraw.getImage(54);
			SpriteDraw.getImage(57);
		}
		if (this.shakeTimer >= start + 69 && this.shakeTimer <= start + 228) {
			if (this.shakeTimer >= start + 80) {
				this.shapeIndex = this.shakeTimer;
				// From t 95 the figure walks in from the right bar at 5 pixels per frame until x
				// 103; at t 100 it stands at 240 - 32 - 25 = 183.
				this.drawShapeSprite(Math.max(screenWidth - this.panelWidth - (this.shakeTimer - (start + 80)) * 5, this.panelWidth + 71), screenHeight - groundOffset - 84, 5);
				SpriteDraw.addImage(57, Math.max(screenWidth - this.panelWidth - (this.shakeTimer - (start + 80)) * 5, this.panelWidth + 71) + 15, screenHeight - groundOffset - 84 + 31, Graphics.BOTTOM | Graphics.LEFT, (byte)0, 4);
			}
			if (this.shakeTimer >= start + 110 && this.shakeTimer <= start + 184) {
				// The sky piece slides in 17 pixels per frame over t 125 to 141, flickers until
				// 182, then slides back out by t 199.
				if (this.shakeTimer >= start + 110 && this.shakeTimer <= start + 126) {
					this.drawSkyTile(Math.min(this.panelWidth - 85 + (this.shakeTimer - start - 110) * 17, this.panelWidth), screenHeight - groundOffset - 20, this.shakeTimer, 5);
				}
				if (this.shakeTimer >= start + 127 && this.shakeTimer <= start + 167) {
					this.sideMode = 1;
					this.drawSkyTile(this.panelWidth, screenHeight - groundOffset - 20, this.shakeTimer, 5);
				}
				if (this.shakeTimer >= start + 168 && this.shakeTimer <= start + 184) {
					this.sideMode = 0;
					this.drawSkyTile(this.panelWidth - (this.shakeTimer - start - 168) * 17, screenHeight - groundOffset - 20, this.shakeTimer, 5);
				}
			}
			if (this.shakeTimer >= start + 185) {
				if (this.shakeTimer >= start + 190 && this.shakeTimer <= start + 210) {
					this.shapeMode = 1;
				}
				if (this.shakeTimer >= start + 211) {
					this.shapeMode = 2;
					this.shapeIndex = this.shakeTimer - start - 211;
				}
				if (this.shakeTimer >= start + 211 && this.shakeTimer <= start + 227) {
					this.drawAnimRow(this.panelWidth + 85, screenHeight - groundOffset - 100, this.shakeTimer - start - 211, 0, 999);
				}
				// The ground strip is left out at t 201 and 203, making it flash.
				if (this.shakeTimer != start + 186 && this.shakeTimer != start + 188) {
					SpriteDraw.addImage(66, this.panelWidth, screenHeight - groundOffset - 9, Graphics.BOTTOM | Graphics.LEFT, (byte)0, 2);
				}
			}
			this.updateShapeAnim();
		}
		if (this.shakeTimer == start + 229) {
			SpriteDraw.clearImage(61);
			SpriteDraw.clearImage(62);
			SpriteDraw.clearImage(64);
			SpriteDraw.clearImage(55);
			SpriteDraw.clearImage(66);
			SpriteDraw.clearImage(54);
			SpriteDraw.clearImage(57);
			SpriteDraw.getImage(46);
			SpriteDraw.getImage(47);
			SpriteDraw.getImage(48);
			SpriteDraw.getImage(60);
			SpriteDraw.getImage(65);
			SpriteDraw.getImage(58);
		}
		if (this.shakeTimer >= start + 230) {
			SpriteDraw.addFilledShape(SpriteDraw.KIND_RECT, this.panelWidth, 249, 176, 71, true, 20, 0, 999);
			SpriteDraw.addFilledShape(SpriteDraw.KIND_RECT, this.panelWidth, 0, 176, 71, true, 20, 0, 999);
			if (this.shakeTimer >= start + 230 && this.shakeTimer <= start + 242) {
				// The banner rises 12 pixels per frame over t 245 to 257, and the 13 offsets match
				// that window exactly.
				this.drawBanner(120, 249 - (new short[] { 0, 12, 24, 36, 48, 60, 72, 84, 96, 108, 120, 132, 144 })[this.shakeTimer - start - 230], this.shakeTimer - start - 330, 0, 10);
				if (this.shakeTimer >= start + 239 && this.shakeTimer <= start + 242) {
					this.drawAnimRow(120, 147, this.shakeTimer - start - 239, 1, 100);
				}
			}
			if (this.shakeTimer >= start + 243 && this.shakeTimer <= start + 248) {
				this.drawBanner(120, 105, this.shakeTimer - start - 243, 1, 10);
				if (this.shakeTimer >= start + 245) {
					SpriteDraw.addImage(65, this.panelWidth, 215, Graphics.BOTTOM | Graphics.LEFT, (byte)0, 2);
				}
			}
			SpriteDraw.addImage(60, this.panelWidth, 71, 20, (byte)0, 1);
		}
		if (this.shakeTimer >= start + 249 && this.shakeTimer <= start + 251) {
			if (this.shakeTimer >= start + 249) {
				SpriteDraw.addImage(46, this.panelWidth, 70, 20, (byte)0, 1);
			}
			if (this.shakeTimer >= start + 250) {
				SpriteDraw.addImage(47, this.panelWidth, 70, 20, (byte)0, 1);
			}
			if (this.shakeTimer >= start + 251) {
				SpriteDraw.addImage(48, this.panelWidth, 70, 20, (byte)0, 1);
			}
		}
		// From t 267 a white screen covers everything until the main menu takes over at t 275.
		if (this.shakeTimer >= start + 252) {
			SpriteDraw.addFilledShape(SpriteDraw.KIND_RECT, 0, 0, screenWidth, screenHeight, true, 20, 0xFFFFFF, 999);
		}
		if (++this.shakeTimer >= start + 260) {
			setScreen((byte)2);
		}
	}

	/**
	 * Resets the opening modes and loads the first phase's images before the animation starts.
	 */
	private void resetShapes() {
		this.shapeMode = 0;
		this.sideMode = 0;
		SpriteDraw.getImage(51);
		SpriteDraw.getImage(52);
		SpriteDraw.getImage(53);
		SpriteDraw.getImage(63);
	}

	static {
		// The game starts on logo screen -3 with every counter and flag at its start value.
		currentScreen = -3;
		previousScreen = -3;
		screenTimer = 0;
		menuCursor = 0;
		firstRun = true;
		frameCounter = 0;
		paused = false;
		musicOn = false;
		UNIT = 1;
		storyChapter = 0;
		storyLine = 0;
		menuOpen = false;
		dialogOpen = false;
		infoLines = new String[] { "", "", "", "" };
		// Equipment of 4 rows of 4 bytes, inventory of 20 rows of 3, 11 menu cursors and 4 save
		// headers of 7 bytes, all zero; resetGame and loadGame refill the tables.
		statTable = new byte[4][4];
		itemTable = new byte[20][3];
		slotCursors = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		saveSlots = new byte[4][7];
	}
}
