/*
 * Sets up and runs one grid level, with cells of 32 pixels, addressed as [column][row]. loadLevel
 * reads the scene and fills the unit, pickup, overlay and item grids from each cell's attribute
 * and base-layer tile, marking some cells with animation 16 and counting them in
 * GameScreen.trapCount. The static cursorCol/cursorRow cell is shared by the play methods:
 * selection, neighbour counting, item use through performAction, pickup collection and stage
 * progression, which saves SaveData and switches GameScreen states. updateCamera is called
 * repeatedly and either scrolls toward a target or follows the hero. loadLevel must run first,
 * because it creates the map, the grids and the hero that every other method reads.
 */
import javax.microedition.lcdui.Image;

public final class GameController {
	/**
	 * Current GameScreen state id; written only through setCurrentState so the switch to 32 can
	 * first leave state 40.
	 */
	public static int currentState = 0;

	/**
	 * Persistent progress: level indices per mode, item counts, candles and clear flags; saved by
	 * advanceStage.
	 */
	public SaveData data = new SaveData();

	public GameScreen game;

	/**
	 * Id of the level loaded by loadLevel; advanceStage and script starts branch on it.
	 */
	public static byte mapId = 1;

	/**
	 * Scene holding the tile layers and per-cell attributes; replaced on every loadLevel.
	 */
	public static Scene map;

	/**
	 * Column of the cell the play methods act on; loadLevel puts it on the hero's start cell.
	 */
	public static int cursorCol;

	public static int cursorRow;

	/**
	 * Grid of cell units indexed [col][row]; null means no unit. A unit on animation 16 is what
	 * the neighbour checks, hint count and wake-up logic look for.
	 */
	public Unit[][] units;

	/**
	 * Units for cells with attribute 20, created in loadLevel and not touched elsewhere in this
	 * class.
	 */
	public Unit[][] items;

	/**
	 * Pickup units per cell, created by spawnPickup and consumed by collectPickup.
	 */
	public Unit[][] pickups;

	/**
	 * Per-cell overlays placed by tryUseAt; selecting or waking a cell hides its overlay.
	 */
	public Unit[][] overlays;

	/**
	 * Shows the number of animation-16 units around the cursor; its animation index is that count
	 * minus one.
	 */
	public Unit indicator;

	/**
	 * Marker sprite placed by placeSprite, by item 0 at the hero and by item 3 on the target cell.
	 */
	public Unit cursorSprite;

	/**
	 * Shared effect sprite placed over the hero: animation 8 for item 1, 9 for item 2, 10 for
	 * pickups.
	 */
	public Unit popup;

	public Unit hero;

	public Unit[] bullets;

	public Unit resultBanner;

	/**
	 * Single sprite shared by attributes 21 to 24, so on a map with several such cells the last
	 * one in scan order sets its position and animation.
	 */
	public Unit markers;

	/**
	 * Scratch counters for the 18 attribute groups 25..42: first the cell count per group, then a
	 * running count during the selection pass.
	 */
	private int[] tileCounts = new int[18];
	/**
	 * Per group, the 1-based position in scan order of the one cell that gets a unit; 0 for an
	 * empty group, which a running count never equals.
	 */
	private int[] tileThresholds = new int[18];

	/**
	 * Set true when item 3 succeeds; loadLevel resets it.
	 */
	public boolean moved;

	/**
	 * True from using item 1 until wakeNeighbors runs.
	 */
	public boolean busy;

	/**
	 * Cursor cell saved by item 1; wakeNeighbors scans around it rather than around the current
	 * cursor.
	 */
	private int savedCol;

	private int savedRow;

	/**
	 * 0 scrolls the camera toward targetX/targetY; 1 follows the hero. Other values make
	 * updateCamera do nothing.
	 */
	public static byte cameraMode = 1;

	/**
	 * Camera position in map pixels, kept in step with the scene through moveCamera deltas.
	 */
	public static int camX;

	public static int camY;

	/**
	 * Destination used by camera mode 0 and as the start position in loadLevel.
	 */
	public static int targetX;

	public static int targetY;

	/**
	 * Most pixels the camera moves per updateCamera call on one axis.
	 */
	private static byte scrollStepX = 16;

	private static byte scrollStepY = 16;

	/**
	 * Larger step used when the camera backs off the right-hand limit.
	 */
	private static byte scrollStepBig = 16;

	public Image soundAskImage;
	public Image coverImage;
	/**
	 * Set by loadTextData when it gets an empty string; never cleared here.
	 */
	public boolean hasNoData;

	/**
	 * If the save slot named "ugame_project16" does not exist yet, default save data is written
	 * before anything reads it.
	 */
	public GameController(GameScreen gameScreen) {
		if (!SaveData.hasSaveData("ugame_project16")) {
			SaveData.resetSaveData();
		}
		game = gameScreen;
	}

	/**
	 * A switch to state 32 from state 33 or 40 first calls leaveState(40) on the running game, so
	 * that state is closed before the new id is stored; other transitions just store the id.
	 */
	public static void setCurrentState(int state) {
		if (state == 32) {
			switch (currentState) {
				case 33:
				case 40:
					_Project.instance.canvas.game.leaveState(40);
					break;
				default:
					break;
			}
		}
		currentState = state;
	}

	/**
	 * In mode 0 the saved progress is reloaded first, so data.level is current. Per-run counters
	 * are reset, the scene is rebuilt at the view size, and the level for the mode is loaded: mode
	 * 0 uses data.level, 1 challengeLevel, 2 braveLevel. Any other mode loads nothing and leaves
	 * mapId unchanged.
	 */
	public final void loadLevel() {
		switch (GameScreen.mode) {
			case 0:
				data.load();
				break;
			default:
				break;
		}
		game.timeUsed = 0;
		game.candlesLost = 0;
		game.itemsUsed = 0;
		map = new Scene("standard.sce", "map0");
		map.setCamera(0, 0);
		map.setViewSize(MainCanvas.maxWidth, MainCanvas.maxHeight);
		switch (GameScreen.mode) {
			case 0:
				map.load(data.level);
				mapId = data.level;
				break;
			case 1:
				map.load(data.challengeLevel);
				mapId = data.challengeLevel;
				break;
			case 2:
				map.load(data.braveLevel);
				mapId = data.braveLevel;
				break;
			default:
				break;
		}
		GameScreen.fogCleared = false;
		busy = false;
		moved = false;
		GameScreen.trapCount = 0;
		cursorCol = (cursorRow = 0);
		// All four grids get the scene's column-by-row size, so every [col][row] lookup later is
		// valid for in-bounds cells only.
		units = new Unit[map.getColumns()][map.getRows()];
		pickups = new Unit[map.getColumns()][map.getRows()];
		overlays = new Unit[map.getColumns()][map.getRows()];
		items = new Unit[map.getColumns()][map.getRows()];
		bullets = new Unit[8];
		// Eight bullet units are created hidden and inactive at the origin.
		for (int i = 0; i < bullets.length; i++) {
			bullets[i] = new Unit();
			initSprite(bullets[i], (byte) 20, (byte) 0, 0, 0, (byte) 0, false, false);
		}
		indicator = new Unit();
		initSprite(indicator, (byte) 14, (byte) 0, 225, 160, (byte) 1, false, false);
		cursorSprite = new Unit();
		initSprite(cursorSprite, (byte) 18, (byte) 0, 0, 0, (byte) 0, false, false);
		popup = new Unit();
		initSprite(popup, (byte) 19, (byte) 0, 0, 0, (byte) 0, false, false);
		markers = new Unit();
		// Row-major scan (rows outer, columns inner): the attribute places the hero, pickups and
		// markers, then the base-layer tile decides whether the cell gets a unit.
		for (int i = 0; i < map.getRows(); i++) {
			for (int j = 0; j < map.getColumns(); j++) {
				switch (map.getAttribute(j, i)) {
					case 1:
						hero = new Unit();
						// Cell to pixel is col << 5, so column 3 maps to x 96. The hero's cell
						// also becomes the cursor and its recorded cell.
						initSprite(hero, (byte) 0, (byte) 0, j << 5, i << 5, (byte) 0, false, true);
						hero.chooseDirection();
						cursorRow = i;
						cursorCol = j;
						hero.cellCol = cursorCol;
						hero.cellRow = cursorRow;
						break;
					case 5:
						spawnPickup((byte) 5, j, i);
						break;
					case 6:
						spawnPickup((byte) 6, j, i);
						break;
					case 7:
						spawnPickup((byte) 7, j, i);
						break;
					case 8:
						spawnPickup((byte) 8, j, i);
						break;
					case 9:
						spawnPickup((byte) 9, j, i);
						break;
					case 10:
						spawnPickup((byte) 10, j, i);
						break;
					case 11:
						spawnPickup((byte) 11, j, i);
						break;
					case 12:
						// Attribute 12 stores no unit, only the pixel centre of its cell: column 2
						// gives (2 << 5) + 16 = 80.
						GameScreen.trapCountX = (j << 5) + 16;
						GameScreen.trapCountY = (i << 5) + 16;
						break;
					case 13:
						// Attribute 13 spawns pickup kind 12, which collectPickup turns into a
						// random kind when collected.
						spawnPickup((byte) 12, j, i);
						break;
					case 16:
						spawnPickup((byte) 22, j, i);
						break;
					case 20:
						items[j][i] = new Unit();
						initSprite(items[j][i], (byte) 17, (byte) 0, j << 5, i << 5, (byte) 0, false, true);
						break;
					case 21:
						initSprite(markers, (byte) 26, (byte) 0, j << 5, i << 5, (byte) 0, false, true);
						markers.setAnimation(0);
						break;
					case 22:
						initSprite(markers, (byte) 26, (byte) 0, j << 5, i << 5, (byte) 0, false, true);
						markers.setAnimation(1);
						break;
					case 23:
						initSprite(markers, (byte) 26, (byte) 0, j << 5, i << 5, (byte) 0, false, true);
						markers.setAnimation(2);
						break;
					case 24:
						initSprite(markers, (byte) 26, (byte) 0, j << 5, i << 5, (byte) 0, false, true);
						markers.setAnimation(3);
						break;
					default:
						break;
				}
				// These base-layer tile ids get a unit in modes 0 and 1 only; in mode 2 they stay
				// empty unless the group selection below adds one.
				switch (map.getLayerTile(0, j, i)) {
					case 19:
					case 20:
					case 21:
					case 22:
					case 23:
					case 24:
					case 25:
					case 34:
					case 35:
					case 36:
					case 37:
					case 38:
					case 39:
					case 44:
					case 45:
					case 46:
						switch (GameScreen.mode) {
							case 0:
							case 1:
								units[j][i] = new Unit();
								initSprite(units[j][i], (byte) 13, (byte) 0, j << 5, i << 5, (byte) 0, false, false);
								// The cell's own attribute decides here whether the unit becomes
								// an animation-16 unit (attribute 3 always, 4 by chance);
								// otherwise the tile id picks its look.
								applyTileRule(map.getAttribute(j, i), map.getLayerTile(0, j, i), j, i, false);
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}
			}
		}
		// Counters are cleared because the arrays are fields reused from the previous level.
		for (int i = 0; i < 18; i++) {
			tileCounts[i] = 0;
			tileThresholds[i] = 0;
		}
		for (int i = 0; i < map.getRows(); i++) {
			for (int j = 0; j < map.getColumns(); j++) {
				switch (map.getAttribute(j, i)) {
					case 25:
						tileCounts[0]++;
						break;
					case 26:
						tileCounts[1]++;
						break;
					case 27:
						tileCounts[2]++;
						break;
					case 28:
						tileCounts[3]++;
						break;
					case 29:
						tileCounts[4]++;
						break;
					case 30:
						tileCounts[5]++;
						break;
					case 31:
						tileCounts[6]++;
						break;
					case 32:
						tileCounts[7]++;
						break;
					case 33:
						tileCounts[8]++;
						break;
					case 34:
						tileCounts[9]++;
						break;
					case 35:
						tileCounts[10]++;
						break;
					case 36:
						tileCounts[11]++;
						break;
					case 37:
						tileCounts[12]++;
						break;
					case 38:
						tileCounts[13]++;
						break;
					case 39:
						tileCounts[14]++;
						break;
					case 40:
						tileCounts[15]++;
						break;
					case 41:
						tileCounts[16]++;
						break;
					case 42:
						tileCounts[17]++;
						break;
					default:
						break;
				}
			}
		}
		// For each attribute group 25..42, choose one random cell of that group to get a unit
		for (int i = 0; i < 18; i++) {
			// When random(n) returns 0..n-1, the threshold falls in 1..count. Example: a group
			// with 3 cells and a roll of 1 gives threshold 2, so the second cell of that group in
			// row-major order gets the unit.
			if (tileCounts[i] > 0) {
				tileThresholds[i] = ImageLoader.random(tileCounts[i]) + 1;
			}
		}
		// Counts restart at zero so the next pass can compare a running position with each
		// threshold.
		for (int i = 0; i < 18; i++) {
			tileCounts[i] = 0;
		}
		for (int i = 0; i < map.getRows(); i++) {
			for (int j = 0; j < map.getColumns(); j++) {
				switch (map.getAttribute(j, i)) {
					case 25:
						tileCounts[0]++;
						if (tileCounts[0] == tileThresholds[0]) {
							// A new unit replaces any unit the tile pass already put on this cell.
							// Because the attribute is 25..42, applyTileRule always sets animation
							// 16 and adds to trapCount, in every mode.
							units[j][i] = new Unit();
							initSprite(units[j][i], (byte) 13, (byte) 0, j << 5, i << 5, (byte) 0, false, false);
							applyTileRule(map.getAttribute(j, i), map.getLayerTile(0, j, i), j, i, false);
						}
						break;
					case 26:
						tileCounts[1]++;
						if (tileCounts[1] == tileThresholds[1]) {
							units[j][i] = new Unit();
							initSprite(units[j][i], (byte) 13, (byte) 0, j << 5, i << 5, (byte) 0, false, false);
							applyTileRule(map.getAttribute(j, i), map.getLayerTile(0, j, i), j, i, false);
						}
						break;
					case 27:
						tileCounts[2]++;
						if (tileCounts[2] == tileThresholds[2]) {
							units[j][i] = new Unit();
							initSprite(units[j][i], (byte) 13, (byte) 0, j << 5, i << 5, (byte) 0, false, false);
							applyTileRule(map.getAttribute(j, i), map.getLayerTile(0, j, i), j, i, false);
						}
						break;
					case 28:
						tileCounts[3]++;
						if (tileCounts[3] == tileThresholds[3]) {
							units[j][i] = new Unit();
							initSprite(units[j][i], (byte) 13, (byte) 0, j << 5, i << 5, (byte) 0, false, false);
							applyTileRule(map.getAttribute(j, i), map.getLayerTile(0, j, i), j, i, false);
						}
						break;
					case 29:
						tileCounts[4]++;
						if (tileCounts[4] == tileThresholds[4]) {
							units[j][i] = new Unit();
							initSprite(units[j][i], (byte) 13, (byte) 0, j << 5, i << 5, (byte) 0, false, false);
							applyTileRule(map.getAttribute(j, i), map.getLayerTile(0, j, i), j, i, false);
						}
						break;
					case 30:
						tileCounts[5]++;
						if (tileCounts[5] == tileThresholds[5]) {
							units[j][i] = new Unit();
							initSprite(units[j][i], (byte) 13, (byte) 0, j << 5, i << 5, (byte) 0, false, false);
							applyTileRule(map.getAttribute(j, i), map.getLayerTile(0, j, i), j, i, false);
						}
						break;
					case 31:
						tileCounts[6]++;
						if (tileCounts[6] == tileThresholds[6]) {
							units[j][i] = new Unit();
							initSprite(units[j][i], (byte) 13, (byte) 0, j << 5, i << 5, (byte) 0, false, false);
							applyTileRule(map.getAttribute(j, i), map.getLayerTile(0, j, i), j, i, false);
						}
						break;
					case 32:
						tileCounts[7]++;
						if (tileCounts[7] == tileThresholds[7]) {
							units[j][i] = new Unit();
							initSprite(units[j][i], (byte) 13, (byte) 0, j << 5, i << 5, (byte) 0, false, false);
							applyTileRule(map.getAttribute(j, i), map.getLayerTile(0, j, i), j, i, false);
						}
						break;
					case 33:
						tileCounts[8]++;
						if (tileCounts[8] == tileThresholds[8]) {
							units[j][i] = new Unit();
							initSprite(units[j][i], (byte) 13, (byte) 0, j << 5, i << 5, (byte) 0, false, false);
							applyTileRule(map.getAttribute(j, i), map.getLayerTile(0, j, i), j, i, false);
						}
						break;
					case 34:
						tileCounts[9]++;
						if (tileCounts[9] == tileThresholds[9]) {
							units[j][i] = new Unit();
							initSprite(units[j][i], (byte) 13, (byte) 0, j << 5, i << 5, (byte) 0, false, false);
							applyTileRule(map.getAttribute(j, i), map.getLayerTile(0, j, i), j, i, false);
						}
						break;
					case 35:
						tileCounts[10]++;
						if (tileCounts[10] == tileThresholds[10]) {
							units[j][i] = new Unit();
							initSprite(units[j][i], (byte) 13, (byte) 0, j << 5, i << 5, (byte) 0, false, false);
							applyTileRule(map.getAttribute(j, i), map.getLayerTile(0, j, i), j, i, false);
						}
						break;
					case 36:
						tileCounts[11]++;
						if (tileCounts[11] == tileThresholds[11]) {
							units[j][i] = new Unit();
							initSprite(units[j][i], (byte) 13, (byte) 0, j << 5, i << 5, (byte) 0, false, false);
							applyTileRule(map.getAttribute(j, i), map.getLayerTile(0, j, i), j, i, false);
						}
						break;
					case 37:
						tileCounts[12]++;
						if (tileCounts[12] == tileThresholds[12]) {
							units[j][i] = new Unit();
							initSprite(units[j][i], (byte) 13, (byte) 0, j << 5, i << 5, (byte) 0, false, false);
							applyTileRule(map.getAttribute(j, i), map.getLayerTile(0, j, i), j, i, false);
						}
						break;
					case 38:
						tileCounts[13]++;
						if (tileCounts[13] == tileThresholds[13]) {
							units[j][i] = new Unit();
							initSprite(units[j][i], (byte) 13, (byte) 0, j << 5, i << 5, (byte) 0, false, false);
							applyTileRule(map.getAttribute(j, i), map.getLayerTile(0, j, i), j, i, false);
						}
						break;
					case 39:
						tileCounts[14]++;
						if (tileCounts[14] == tileThresholds[14]) {
							units[j][i] = new Unit();
							initSprite(units[j][i], (byte) 13, (byte) 0, j << 5, i << 5, (byte) 0, false, false);
							applyTileRule(map.getAttribute(j, i), map.getLayerTile(0, j, i), j, i, false);
						}
						break;
					case 40:
						tileCounts[15]++;
						if (tileCounts[15] == tileThresholds[15]) {
							units[j][i] = new Unit();
							initSprite(units[j][i], (byte) 13, (byte) 0, j << 5, i << 5, (byte) 0, false, false);
							applyTileRule(map.getAttribute(j, i), map.getLayerTile(0, j, i), j, i, false);
						}
						break;
					case 41:
						tileCounts[16]++;
						if (tileCounts[16] == tileThresholds[16]) {
							units[j][i] = new Unit();
							initSprite(units[j][i], (byte) 13, (byte) 0, j << 5, i << 5, (byte) 0, false, false);
							applyTileRule(map.getAttribute(j, i), map.getLayerTile(0, j, i), j, i, false);
						}
						break;
					case 42:
						tileCounts[17]++;
						if (tileCounts[17] == tileThresholds[17]) {
							units[j][i] = new Unit();
							initSprite(units[j][i], (byte) 13, (byte) 0, j << 5, i << 5, (byte) 0, false, false);
							applyTileRule(map.getAttribute(j, i), map.getLayerTile(0, j, i), j, i, false);
						}
						break;
					default:
						break;
				}
			}
		}
		// The level's script is loaded for every map, but only the listed map ids start script 0
		// right away.
		game.scriptPlayer.loadScript(mapId);
		switch (mapId) {
			case 1:
				game.scriptPlayer.start(true, 0);
				break;
			case 2:
				game.scriptPlayer.start(true, 0);
				break;
			case 4:
				game.scriptPlayer.start(true, 0);
				break;
			case 5:
				game.scriptPlayer.start(true, 0);
				break;
			case 6:
				game.scriptPlayer.start(true, 0);
				break;
			case 8:
				game.scriptPlayer.start(true, 0);
				break;
			case 13:
				game.scriptPlayer.start(true, 0);
				break;
			case 16:
				game.scriptPlayer.start(true, 0);
				break;
			case 18:
				game.scriptPlayer.start(true, 0);
				break;
			case 20:
				game.scriptPlayer.start(true, 0);
				break;
			default:
				break;
		}
		// Starting camera puts the hero slightly left of centre: with a width of 240 and hero x
		// 320, the target is 320 - (120 - 16) = 216. The X clamp to the max bound comes last, so
		// on a map narrower than the view the max bound wins.
		targetX = hero.pixelX - (MainCanvas.maxWidth / 2 - 16);
		if (targetX < hero.camMinX) {
			targetX = hero.camMinX;
		}
		if (targetX > hero.camMaxX - MainCanvas.maxWidth) {
			targetX = hero.camMaxX - MainCanvas.maxWidth;
		}
		targetY = hero.pixelY - MainCanvas.maxHeight / 2;
		if (targetY < hero.camMinY) {
			targetY = hero.camMinY;
		}
		if (targetY > hero.camMaxY - MainCanvas.maxHeight) {
			targetY = hero.camMaxY - MainCanvas.maxHeight;
		}
		// A negative scene camera Y with a negative target keeps the current camY instead of
		// moving above the map.
		if (map.getCameraY() < 0) {
			if (targetY < 0) {
				targetY = camY;
			}
		}
		// The camera is placed at the target at once, with no scrolling, and follow mode starts.
		// The same position is kept as the hero's saved camera.
		cameraMode = 1;
		camX = targetX;
		camY = targetY;
		map.setCamera(camX, camY);
		hero.savedCamX = camX;
		hero.savedCamY = camY;
	}

	/**
	 * Every unit starts on action 0 and hidden at the given pixel position. Active units get
	 * showDelay 1, the value this class sets whenever a unit is meant to appear.
	 */
	public static void initSprite(Unit unit, byte kind, byte action, int x, int y, byte coordMode, boolean visible,
			boolean active) {
		unit.setKind(kind);
		unit.setAction((byte) 0);
		unit.setVisible(false);
		unit.pixelX = x;
		unit.pixelY = y;
		unit.setCoordMode(coordMode);
		if (active) {
			unit.showDelay = 1;
		} else {
			unit.setVisible(false);
		}
	}

	/**
	 * First tries to make the unit at (col,row) an animation-16 unit; if that does not happen,
	 * chooses its animation from the base-layer tile id. The unit must already exist in units.
	 * disarmed replaces the attribute with 5, which no case handles, so only the tile look is
	 * applied.
	 */
	public final void applyTileRule(int tileAttribute, int tileId, int col, int row, boolean disarmed) {
		int trapPlaced = 0;
		if (disarmed) {
			tileAttribute = 5;
		}
		switch (tileAttribute) {
			case 3:
				units[col][row].setAnimation(16);
				units[col][row].cellCol = col;
				units[col][row].cellRow = row;
				trapPlaced = 1;
				GameScreen.trapCount++;
				break;
			case 4:
				// Attribute 4 becomes an animation-16 unit in about 14 of 100 rolls when
				// random(100) returns 0..99; otherwise it falls through to the tile look.
				if (ImageLoader.random(100) < 14) {
					units[col][row].setAnimation(16);
					units[col][row].cellCol = col;
					units[col][row].cellRow = row;
					trapPlaced = 1;
					GameScreen.trapCount++;
				}
				break;
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
				units[col][row].setAnimation(16);
				units[col][row].cellCol = col;
				units[col][row].cellRow = row;
				trapPlaced = 1;
				GameScreen.trapCount++;
				break;
			case 43:
				// Attribute 43 is also counted in trapCount, but the unit ends on its last
				// animation and is shown at once.
				units[col][row].setAnimation(16);
				units[col][row].cellCol = col;
				units[col][row].cellRow = row;
				units[col][row].setAnimation(units[col][row].getAnimationCount() - 1);
				units[col][row].setVisible(true);
				trapPlaced = 1;
				GameScreen.trapCount++;
				break;
			default:
				break;
		}
		// Tile ids not listed leave the unit on whatever animation it already has.
		if (trapPlaced == 0) {
			switch (tileId) {
				case 19:
					units[col][row].setAnimation(0);
					break;
				case 20:
					units[col][row].setAnimation(6);
					break;
				case 21:
					units[col][row].setAnimation(1);
					break;
				case 22:
					units[col][row].setAnimation(9);
					break;
				case 23:
					units[col][row].setAnimation(15);
					break;
				case 24:
					units[col][row].setAnimation(14);
					break;
				case 25:
					units[col][row].setAnimation(13);
					break;
				case 34:
					units[col][row].setAnimation(3);
					break;
				case 35:
					units[col][row].setAnimation(4);
					break;
				case 36:
					units[col][row].setAnimation(2);
					break;
				case 37:
					units[col][row].setAnimation(7);
					break;
				case 38:
					units[col][row].setAnimation(8);
					break;
				case 39:
					units[col][row].setAnimation(5);
					break;
				case 44:
					units[col][row].setAnimation(10);
					break;
				case 45:
					units[col][row].setAnimation(12);
					break;
				case 46:
					units[col][row].setAnimation(11);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Called when the hero settles on the cursor cell. If there is a unit there, it is shown and
	 * its overlay hidden. On an animation-16 unit the hero gets action 31 and fogCleared is reset.
	 * On any other unit the hint is refreshed and the cell and camera are recorded as the hero's
	 * place to return to; updateCamera uses that place after action 31.
	 */
	public final void onCellSelected() {
		if (units[cursorCol][cursorRow] != null) {
			units[cursorCol][cursorRow].showDelay = 1;
			units[cursorCol][cursorRow].action = 0;
			if (overlays[cursorCol][cursorRow] != null) {
				overlays[cursorCol][cursorRow].setVisible(false);
			}
			if (units[cursorCol][cursorRow].getAnimation() == 16) {
				hero.setAction((byte) 31);
				GameScreen.fogCleared = false;
			} else {
				updateHintCount();
				hero.savedCamX = camX;
				hero.savedCamY = camY;
				hero.cellCol = cursorCol;
				hero.cellRow = cursorRow;
			}
		} else {
			updateHintCount();
		}
		// Attribute 2 opens state 43 in mode 0 and state 36 in the other modes. Attribute 21 on
		// map 20 starts script 1 only when no script is running, so stepping there again does not
		// restart it.
		switch (map.getAttribute(cursorCol, cursorRow)) {
			case 2:
				switch (GameScreen.mode) {
					case 0:
						game.enterState(43);
						break;
					default:
						game.enterState(36);
						break;
				}
				break;
			case 21:
				switch (mapId) {
					case 20:
						if (!game.scriptPlayer.isActive()) {
							game.scriptPlayer.start(true, 1);
						}
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Counts animation-16 units in the eight cells around the cursor, checking each index against
	 * the map bounds. Example: three such neighbours set the indicator to animation 2; none hides
	 * it. The highest count, 8, uses animation 7.
	 */
	private void updateHintCount() {
		int hintCount = 0;
		if (cursorCol - 1 >= 0) {
			if (units[cursorCol - 1][cursorRow] != null) {
				if (units[cursorCol - 1][cursorRow].getAnimation() == 16) {
					hintCount++;
				}
			}
			if (cursorRow - 1 >= 0) {
				if (units[cursorCol - 1][cursorRow - 1] != null) {
					if (units[cursorCol - 1][cursorRow - 1].getAnimation() == 16) {
						hintCount++;
					}
				}
			}
			if (cursorRow + 1 < map.getRows()) {
				if (units[cursorCol - 1][cursorRow + 1] != null) {
					if (units[cursorCol - 1][cursorRow + 1].getAnimation() == 16) {
						hintCount++;
					}
				}
			}
		}
		if (cursorCol + 1 < map.getColumns()) {
			if (units[cursorCol + 1][cursorRow] != null) {
				if (units[cursorCol + 1][cursorRow].getAnimation() == 16) {
					hintCount++;
				}
			}
			if (cursorRow - 1 >= 0) {
				if (units[cursorCol + 1][cursorRow - 1] != null) {
					if (units[cursorCol + 1][cursorRow - 1].getAnimation() == 16) {
						hintCount++;
					}
				}
			}
			if (cursorRow + 1 < map.getRows()) {
				if (units[cursorCol + 1][cursorRow + 1] != null) {
					if (units[cursorCol + 1][cursorRow + 1].getAnimation() == 16) {
						hintCount++;
					}
				}
			}
		}
		if (cursorRow - 1 >= 0) {
			if (units[cursorCol][cursorRow - 1] != null) {
				if (units[cursorCol][cursorRow - 1].getAnimation() == 16) {
					hintCount++;
				}
			}
		}
		if (cursorRow + 1 < map.getRows()) {
			if (units[cursorCol][cursorRow + 1] != null) {
				if (units[cursorCol][cursorRow + 1].getAnimation() == 16) {
					hintCount++;
				}
			}
		}
		if (hintCount > 0) {
			indicator.setAnimation(hintCount - 1);
			indicator.showDelay = 1;
		} else {
			indicator.showDelay = 0;
			indicator.setVisible(false);
		}
	}

	/**
	 * Gives the cursor unit action 31 unless it is an animation-16 unit.
	 */
	public final void sleepUnit() {
		if (units[cursorCol][cursorRow] != null) {
			if (units[cursorCol][cursorRow].getAnimation() != 16) {
				units[cursorCol][cursorRow].action = 31;
			}
		}
	}

	/**
	 * True only if the left neighbour exists, is on animation 16 and is visible; the three methods
	 * below test right, up and down the same way.
	 */
	public final boolean hasNeighborLeft() {
		if (cursorCol - 1 >= 0) {
			if (units[cursorCol - 1][cursorRow] != null) {
				if (units[cursorCol - 1][cursorRow].getAnimation() == 16) {
					if (units[cursorCol - 1][cursorRow].isVisible()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public final boolean hasNeighborRight() {
		if (cursorCol + 1 < map.getColumns()) {
			if (units[cursorCol + 1][cursorRow] != null) {
				if (units[cursorCol + 1][cursorRow].getAnimation() == 16) {
					if (units[cursorCol + 1][cursorRow].isVisible()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public final boolean hasNeighborUp() {
		if (cursorRow - 1 >= 0) {
			if (units[cursorCol][cursorRow - 1] != null) {
				if (units[cursorCol][cursorRow - 1].getAnimation() == 16) {
					if (units[cursorCol][cursorRow - 1].isVisible()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public final boolean hasNeighborDown() {
		if (cursorRow + 1 < map.getRows()) {
			if (units[cursorCol][cursorRow + 1] != null) {
				if (units[cursorCol][cursorRow + 1].getAnimation() == 16) {
					if (units[cursorCol][cursorRow + 1].isVisible()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public final boolean isCellEmpty() {
		if (units[cursorCol][cursorRow] == null) {
			return true;
		}
		return false;
	}

	/**
	 * Kind 22 is placed at the cell centre (+16 on each axis); every other kind is placed at the
	 * cell's top-left pixel.
	 */
	private void spawnPickup(byte type, int col, int row) {
		pickups[col][row] = new Unit();
		switch (type) {
			default:
				initSprite(pickups[col][row], type, (byte) 0, col << 5, row << 5, (byte) 0, false, true);
				break;
			case 22:
				initSprite(pickups[col][row], type, (byte) 0, (col << 5) + 16, (row << 5) + 16, (byte) 0, false, true);
				break;
		}
	}

	/**
	 * Acts only on a visible pickup under the cursor. Each kind adds to one counter and hides the
	 * pickup: kind 5 adds 2 to 4 to item 1, 6 adds 2 to 4 to item 3, 7 adds 2 to 5 to item 4, 8
	 * adds one to item 0, 9 adds one to item 2, 10 adds 3 to 7 to item 5 (ranges assume random(n)
	 * gives 0..n-1), and 11 adds a candle.
	 */
	public final void collectPickup() {
		if (pickups[cursorCol][cursorRow] != null) {
			if (pickups[cursorCol][cursorRow].isVisible()) {
				switch (pickups[cursorCol][cursorRow].kind) {
					case 5: {
						int amount = ImageLoader.random(3) + 2;
						data.itemCounts[1] += amount;
						pickups[cursorCol][cursorRow].setVisible(false);
						GameScreen.showMessage(0, new StringBuffer("\u83b7\u5f97").append(amount)
								.append("\u4e2a\u663e\u5f62\u7c89").toString());
						notifyPlayer();
						break;
					}
					case 6: {
						int amount = ImageLoader.random(3) + 2;
						data.itemCounts[3] += amount;
						pickups[cursorCol][cursorRow].setVisible(false);
						GameScreen.showMessage(0, new StringBuffer("\u83b7\u5f97").append(amount)
								.append("\u4e2a\u5177\u8c61\u7c89").toString());
						notifyPlayer();
						break;
					}
					case 7: {
						int amount = ImageLoader.random(4) + 2;
						data.itemCounts[4] += amount;
						pickups[cursorCol][cursorRow].setVisible(false);
						GameScreen.showMessage(0, new StringBuffer("\u83b7\u5f97").append(amount)
								.append("\u4e2a\u7a7a\u95f4\u7c89").toString());
						notifyPlayer();
						break;
					}
					case 8:
						data.itemCounts[0]++;
						pickups[cursorCol][cursorRow].setVisible(false);
						GameScreen.showMessage(0, new StringBuffer("\u83b7\u5f97").append(1)
								.append("\u4e2a\u65f6\u95f4\u7c89").toString());
						notifyPlayer();
						break;
					case 9:
						data.itemCounts[2]++;
						pickups[cursorCol][cursorRow].setVisible(false);
						GameScreen.showMessage(0, new StringBuffer("\u83b7\u5f97").append(1)
								.append("\u4e2a\u5149\u8292\u7c89").toString());
						notifyPlayer();
						break;
					case 10: {
						int amount = ImageLoader.random(5) + 3;
						data.itemCounts[5] += amount;
						pickups[cursorCol][cursorRow].setVisible(false);
						GameScreen.showMessage(0, new StringBuffer("\u83b7\u5f97").append(amount)
								.append("\u4e2a\u6807\u8bb0\u65d7").toString());
						notifyPlayer();
						break;
					}
					case 11:
						data.candles++;
						pickups[cursorCol][cursorRow].setVisible(false);
						GameScreen.showMessage(0, new StringBuffer("\u83b7\u5f97").append(1)
								.append("\u4e2a\u751f\u547d\u8721\u70db").toString());
						notifyPlayer();
						break;
					case 12:
						// The mystery kind turns into one of kinds 5 to 11 and recurses once; that
						// call reaches a counting case and hides the pickup.
						int kind = ImageLoader.random(7);
						pickups[cursorCol][cursorRow].kind = (byte) (kind + 5);
						collectPickup();
						break;
					case 22:
						// Kind 22 starts script 1 and leaves the pickup visible.
						game.scriptPlayer.start(true, 1);
						break;
					default:
						pickups[cursorCol][cursorRow].setVisible(false);
						notifyPlayer();
						break;
				}
			}
		}
	}

	/**
	 * Uses up one of the selected item, counts it for the run and records it as the current item.
	 */
	private void spendAction() {
		data.itemCounts[game.selectedItem]--;
		game.itemsUsed++;
		data.currentItem = game.selectedItem;
	}

	/**
	 * Runs the selected item. Items 0, 1 and 2 always succeed and spend it. Items 3, 4 and 5
	 * target a cell in the facing from directionPicker (0 left, 1 right, 2 up, 3 down) and spend
	 * only on success; every success also switches to state 32.
	 */
	public final void performAction() {
		switch (game.selectedItem) {
			case 0: {
				// Item 0 resets the shared timer to 2400 and places the marker sprite on the hero.
				_Project.instance.canvas.game.timeLeft = 2400;
				placeSprite(hero.pixelX, hero.pixelY);
				spendAction();
				setCurrentState(32);
				GameScreen.soundPlayer.playEffect((byte) 6);
				break;
			}
			case 1: {
				// Item 1 saves the cursor cell so that the later wakeNeighbors call scans around
				// it even if the cursor has moved.
				savedCol = cursorCol;
				savedRow = cursorRow;
				busy = true;
				popup.pixelX = hero.pixelX;
				popup.pixelY = hero.pixelY;
				popup.setAction((byte) 0);
				popup.setAnimation(8);
				popup.showDelay = 1;
				spendAction();
				setCurrentState(32);
				GameScreen.soundPlayer.playEffect((byte) 6);
				break;
			}
			case 2: {
				GameScreen.fogCleared = true;
				popup.pixelX = hero.pixelX;
				popup.pixelY = hero.pixelY;
				popup.setAction((byte) 0);
				popup.setAnimation(9);
				popup.showDelay = 1;
				spendAction();
				setCurrentState(32);
				GameScreen.soundPlayer.playEffect((byte) 6);
				break;
			}
			case 4: {
				// Item 4 targets the cell two steps away; if that cell is off the map, tryMoveTo
				// is not called and no message appears.
				switch (_Project.instance.canvas.game.directionPicker.facing) {
					case 0:
						if (cursorCol - 2 >= 0) {
							tryMoveTo(cursorCol - 2, cursorRow);
						}
						break;
					case 1:
						if (cursorCol + 2 < map.getColumns()) {
							tryMoveTo(cursorCol + 2, cursorRow);
						}
						break;
					case 2:
						if (cursorRow - 2 >= 0) {
							tryMoveTo(cursorCol, cursorRow - 2);
						}
						break;
					case 3:
						if (cursorRow + 2 < map.getRows()) {
							tryMoveTo(cursorCol, cursorRow + 2);
						}
						break;
					default:
						break;
				}
				break;
			}
			case 5: {
				// Item 5 targets the adjacent cell in the facing; off-map does nothing.
				switch (_Project.instance.canvas.game.directionPicker.facing) {
					case 0:
						if (cursorCol - 1 >= 0) {
							tryUseAt(cursorCol - 1, cursorRow);
						}
						break;
					case 1:
						if (cursorCol + 1 < map.getColumns()) {
							tryUseAt(cursorCol + 1, cursorRow);
						}
						break;
					case 2:
						if (cursorRow - 1 >= 0) {
							tryUseAt(cursorCol, cursorRow - 1);
						}
						break;
					case 3:
						if (cursorRow + 1 < map.getRows()) {
							tryUseAt(cursorCol, cursorRow + 1);
						}
						break;
					default:
						break;
				}
				break;
			}
			case 3: {
				boolean moveOk = false;
				switch (_Project.instance.canvas.game.directionPicker.facing) {
					case 0:
						if (cursorCol - 1 >= 0) {
							if (units[cursorCol - 1][cursorRow] != null) {
								if (units[cursorCol - 1][cursorRow].getAnimation() == 16) {
									if (units[cursorCol - 1][cursorRow].isVisible()) {
										moved = true;
										spendAction();
										// Shift binds looser than subtraction, so this is
										// (cursorCol - 1) << 5: the neighbour cell's pixel x.
										placeSprite(cursorCol - 1 << 5, cursorRow << 5);
										moveOk = true;
										setCurrentState(32);
										GameScreen.soundPlayer.playEffect((byte) 6);
									}
								}
							}
						}
						break;
					case 1:
						if (cursorCol + 1 < map.getColumns()) {
							if (units[cursorCol + 1][cursorRow] != null) {
								if (units[cursorCol + 1][cursorRow].getAnimation() == 16) {
									if (units[cursorCol + 1][cursorRow].isVisible()) {
										moved = true;
										spendAction();
										placeSprite(cursorCol + 1 << 5, cursorRow << 5);
										moveOk = true;
										setCurrentState(32);
										GameScreen.soundPlayer.playEffect((byte) 6);
									}
								}
							}
						}
						break;
					case 2:
						if (cursorRow - 1 >= 0) {
							if (units[cursorCol][cursorRow - 1] != null) {
								if (units[cursorCol][cursorRow - 1].getAnimation() == 16) {
									if (units[cursorCol][cursorRow - 1].isVisible()) {
										moved = true;
										spendAction();
										placeSprite(cursorCol << 5, cursorRow - 1 << 5);
										moveOk = true;
										setCurrentState(32);
										GameScreen.soundPlayer.playEffect((byte) 6);
									}
								}
							}
						}
						break;
					case 3:
						if (cursorRow + 1 < map.getRows()) {
							if (units[cursorCol][cursorRow + 1] != null) {
								if (units[cursorCol][cursorRow + 1].getAnimation() == 16) {
									if (units[cursorCol][cursorRow + 1].isVisible()) {
										moved = true;
										spendAction();
										placeSprite(cursorCol << 5, cursorRow + 1 << 5);
										moveOk = true;
										setCurrentState(32);
										GameScreen.soundPlayer.playEffect((byte) 6);
									}
								}
							}
						}
						break;
					default:
						break;
				}
				// Failure, including a facing off the map, shows a message and spends nothing.
				if (!moveOk) {
					GameScreen.showMessage(0, "\u65e0\u6cd5\u5bf9\u76ee\u6807\u4f7f\u7528");
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Places the marker sprite at a pixel position; dividing by 32 gives its cell, so x 96 is
	 * column 3.
	 */
	private void placeSprite(int pixelX, int pixelY) {
		cursorSprite.pixelX = pixelX;
		cursorSprite.pixelY = pixelY;
		cursorSprite.cellCol = pixelX / 32;
		cursorSprite.cellRow = pixelY / 32;
		cursorSprite.setAction((byte) 0);
		cursorSprite.setAnimation(1);
		cursorSprite.showDelay = 1;
	}

	public final void notifyPlayer() {
		popup.pixelX = hero.pixelX;
		popup.pixelY = hero.pixelY;
		popup.setAction((byte) 0);
		popup.setAnimation(10);
		popup.showDelay = 1;
		GameScreen.soundPlayer.playEffect((byte) 5);
	}

	/**
	 * Follows item 1: clears busy, then shows every animation-16 unit in the eight cells around
	 * the saved cell and hides their overlays. The sound plays once if at least one was found.
	 */
	public final void wakeNeighbors() {
		boolean woke = false;
		busy = false;
		if (savedCol - 1 >= 0) {
			if (units[savedCol - 1][savedRow] != null) {
				if (units[savedCol - 1][savedRow].getAnimation() == 16) {
					woke = true;
					units[savedCol - 1][savedRow].showDelay = 1;
					if (overlays[savedCol - 1][savedRow] != null) {
						overlays[savedCol - 1][savedRow].setVisible(false);
					}
				}
			}
			if (savedRow - 1 >= 0) {
				if (units[savedCol - 1][savedRow - 1] != null) {
					if (units[savedCol - 1][savedRow - 1].getAnimation() == 16) {
						woke = true;
						units[savedCol - 1][savedRow - 1].showDelay = 1;
						if (overlays[savedCol - 1][savedRow - 1] != null) {
							overlays[savedCol - 1][savedRow - 1].setVisible(false);
						}
					}
				}
			}
			if (savedRow + 1 < map.getRows()) {
				if (units[savedCol - 1][savedRow + 1] != null) {
					if (units[savedCol - 1][savedRow + 1].getAnimation() == 16) {
						woke = true;
						units[savedCol - 1][savedRow + 1].showDelay = 1;
						if (overlays[savedCol - 1][savedRow + 1] != null) {
							overlays[savedCol - 1][savedRow + 1].setVisible(false);
						}
					}
				}
			}
		}
		if (savedCol + 1 < map.getColumns()) {
			if (units[savedCol + 1][savedRow] != null) {
				if (units[savedCol + 1][savedRow].getAnimation() == 16) {
					woke = true;
					units[savedCol + 1][savedRow].showDelay = 1;
					if (overlays[savedCol + 1][savedRow] != null) {
						overlays[savedCol + 1][savedRow].setVisible(false);
					}
				}
			}
			if (savedRow - 1 >= 0) {
				if (units[savedCol + 1][savedRow - 1] != null) {
					if (units[savedCol + 1][savedRow - 1].getAnimation() == 16) {
						woke = true;
						units[savedCol + 1][savedRow - 1].showDelay = 1;
						if (overlays[savedCol + 1][savedRow - 1] != null) {
							overlays[savedCol + 1][savedRow - 1].setVisible(false);
						}
					}
				}
			}
			if (savedRow + 1 < map.getRows()) {
				if (units[savedCol + 1][savedRow + 1] != null) {
					if (units[savedCol + 1][savedRow + 1].getAnimation() == 16) {
						woke = true;
						units[savedCol + 1][savedRow + 1].showDelay = 1;
						if (overlays[savedCol + 1][savedRow + 1] != null) {
							overlays[savedCol + 1][savedRow + 1].setVisible(false);
						}
					}
				}
			}
		}
		if (savedRow - 1 >= 0) {
			if (units[savedCol][savedRow - 1] != null) {
				if (units[savedCol][savedRow - 1].getAnimation() == 16) {
					woke = true;
					units[savedCol][savedRow - 1].showDelay = 1;
					if (overlays[savedCol][savedRow - 1] != null) {
						overlays[savedCol][savedRow - 1].setVisible(false);
					}
				}
			}
		}
		if (savedRow + 1 < map.getRows()) {
			if (units[savedCol][savedRow + 1] != null) {
				if (units[savedCol][savedRow + 1].getAnimation() == 16) {
					woke = true;
					units[savedCol][savedRow + 1].showDelay = 1;
					if (overlays[savedCol][savedRow + 1] != null) {
						overlays[savedCol][savedRow + 1].setVisible(false);
					}
				}
			}
		}
		if (woke) {
			GameScreen.soundPlayer.playEffect((byte) 9);
		}
	}

	/**
	 * The move succeeds onto a cell whose unit is not a visible animation-16 unit and that the
	 * scene does not block, or onto an empty cell whose base tile is 27. On success the hero is
	 * hidden and its first child copies the hero's position, cell and facing, takes action 31 and
	 * is shown. The sound plays only in the first branch.
	 */
	private void tryMoveTo(int targetCol, int targetRow) {
		boolean moveOk = false;
		if (units[targetCol][targetRow] != null) {
			if (units[targetCol][targetRow].getAnimation() != 16 || !units[targetCol][targetRow].isVisible()) {
				if (!map.isBlocked((byte) 0, (byte) 1, targetCol, targetRow)) {
					hero.setFacing(_Project.instance.canvas.game.directionPicker.facing);
					hero.setAction((byte) 0);
					hero.setVisible(false);
					hero.children[0].pixelX = hero.pixelX;
					hero.children[0].pixelY = hero.pixelY;
					hero.children[0].cellCol = hero.cellCol;
					hero.children[0].cellRow = hero.cellRow;
					hero.children[0].facing = hero.facing;
					hero.children[0].setAction((byte) 31);
					hero.children[0].setVisible(true);
					spendAction();
					setCurrentState(32);
					moveOk = true;
					GameScreen.soundPlayer.playEffect((byte) 7);
				}
			}
		} else if (map.getLayerTile(0, targetCol, targetRow) == 27) {
			hero.setFacing(_Project.instance.canvas.game.directionPicker.facing);
			hero.setAction((byte) 0);
			hero.setVisible(false);
			hero.children[0].pixelX = hero.pixelX;
			hero.children[0].pixelY = hero.pixelY;
			hero.children[0].cellCol = hero.cellCol;
			hero.children[0].cellRow = hero.cellRow;
			hero.children[0].facing = hero.facing;
			hero.children[0].setAction((byte) 31);
			hero.children[0].setVisible(true);
			spendAction();
			setCurrentState(32);
			moveOk = true;
		}
		if (!moveOk) {
			GameScreen.showMessage(0, "\u65e0\u6cd5\u79fb\u52a8\u5230\u76ee\u6807\u4f4d\u7f6e");
		}
	}

	/**
	 * Puts a new overlay on the target cell, or reuses a hidden one. The unit and blocking rules
	 * are the same as tryMoveTo, but an empty cell always fails, and so does a cell whose overlay
	 * is already visible.
	 */
	private void tryUseAt(int targetCol, int targetRow) {
		boolean useOk = false;
		if (units[targetCol][targetRow] != null) {
			if (units[targetCol][targetRow].getAnimation() != 16 || !units[targetCol][targetRow].isVisible()) {
				if (!map.isBlocked((byte) 0, (byte) 1, targetCol, targetRow)) {
					if (overlays[targetCol][targetRow] == null) {
						overlays[targetCol][targetRow] = new Unit();
						initSprite(overlays[targetCol][targetRow], (byte) 16, (byte) 0, targetCol << 5, targetRow << 5,
								(byte) 0, false, true);
						setCurrentState(32);
						useOk = true;
						spendAction();
						GameScreen.soundPlayer.playEffect((byte) 6);
					} else if (!overlays[targetCol][targetRow].isVisible()) {
						initSprite(overlays[targetCol][targetRow], (byte) 16, (byte) 0, targetCol << 5,
								targetRow << 5, (byte) 0, false, true);
						setCurrentState(32);
						useOk = true;
						spendAction();
						GameScreen.soundPlayer.playEffect((byte) 6);
					}
				}
			}
		}
		if (!useOk) {
			GameScreen.showMessage(0, "\u65e0\u6cd5\u5bf9\u76ee\u6807\u4f4d\u7f6e\u4f7f\u7528");
		}
	}

	/**
	 * Maps 1 to 19 set the story level to the next map, save and open the menu. Map 20 ends the
	 * story and grants bonuses from the other modes. Maps 21 to 23 and 24 to 29 step through the
	 * challenge and brave runs, wrapping to their first map at the end. Any other id does nothing.
	 */
	public final void advanceStage() {
		switch (mapId) {
			case 1:
				data.level = 2;
				data.save();
				openMenu();
				break;
			case 2:
				data.level = 3;
				data.save();
				openMenu();
				break;
			case 3:
				data.level = 4;
				data.save();
				openMenu();
				break;
			case 4:
				data.level = 5;
				data.save();
				openMenu();
				break;
			case 5:
				data.level = 6;
				data.save();
				openMenu();
				break;
			case 6:
				data.level = 7;
				data.save();
				openMenu();
				break;
			case 7:
				data.level = 8;
				data.save();
				openMenu();
				break;
			case 8:
				data.level = 9;
				data.save();
				openMenu();
				break;
			case 9:
				data.level = 10;
				data.save();
				openMenu();
				break;
			case 10:
				data.level = 11;
				data.save();
				openMenu();
				break;
			case 11:
				data.level = 12;
				data.save();
				openMenu();
				break;
			case 12:
				data.level = 13;
				data.save();
				openMenu();
				break;
			case 13:
				data.level = 14;
				data.save();
				openMenu();
				break;
			case 14:
				data.level = 15;
				data.save();
				openMenu();
				break;
			case 15:
				data.level = 16;
				data.save();
				openMenu();
				break;
			case 16:
				data.level = 17;
				data.save();
				openMenu();
				break;
			case 17:
				data.level = 18;
				data.save();
				openMenu();
				break;
			case 18:
				data.level = 19;
				data.save();
				openMenu();
				break;
			case 19:
				data.level = 20;
				data.save();
				openMenu();
				break;
			case 20:
				data.save();
				// The brave-cleared refill is applied after the half-cleared one, so when both
				// flags are set each of the six items ends at 10.
				if (data.challengeCleared) {
					data.candles += 10;
				}
				if (data.braveHalfCleared) {
					for (int i = 0; i < 6; i++) {
						data.itemCounts[i] = 3;
					}
				}
				if (data.braveCleared) {
					for (int i = 0; i < 6; i++) {
						data.itemCounts[i] = 10;
					}
				}
				data.save();
				game.leaveState(32);
				game.enterState(38);
				break;
			case 21:
				// Intermediate challenge maps only advance the level in memory; nothing is saved
				// until map 23.
				data.challengeLevel = 22;
				openMenu();
				break;
			case 22:
				data.challengeLevel = 23;
				openMenu();
				break;
			case 23:
				data.challengeLevel = 21;
				// Finishing the challenge puts candles back to game.savedCandles before saving the
				// cleared flag.
				data.candles = game.savedCandles;
				data.challengeCleared = true;
				data.save();
				game.leaveState(32);
				game.enterState(11);
				break;
			case 24:
				data.braveLevel = 25;
				data.candles++;
				openMenu();
				break;
			case 25:
				data.braveLevel = 26;
				data.candles++;
				openMenu();
				break;
			case 26:
				data.braveLevel = 27;
				data.candles++;
				// The save here stores candles as game.savedCandles; the in-memory run total,
				// including this map's extra candle, is restored afterwards for the rest of the
				// run.
				int runCandles = data.candles;
				data.candles = game.savedCandles;
				data.braveHalfCleared = true;
				data.save();
				data.candles = runCandles;
				openMenu();
				break;
			case 27:
				data.braveLevel = 28;
				data.candles++;
				openMenu();
				break;
			case 28:
				data.braveLevel = 29;
				data.candles++;
				openMenu();
				break;
			case 29:
				data.braveLevel = 24;
				data.candles++;
				// Candles end at game.savedCandles when the brave run is finished and saved.
				data.candles = game.savedCandles;
				data.braveCleared = true;
				data.save();
				game.leaveState(32);
				game.enterState(11);
				break;
			default:
				break;
		}
	}

	/**
	 * Leaves state 32 and opens state 21.
	 */
	private void openMenu() {
		game.leaveState(32);
		game.enterState(21);
	}

	public static void setCameraMode(byte mode) {
		cameraMode = mode;
	}

	/**
	 * Switches to scroll mode toward an exact camera position, with no clamping.
	 */
	public static void setCameraTarget(int destX, int destY) {
		targetX = destX;
		targetY = destY;
		cameraMode = 0;
	}

	/**
	 * Scroll target that centres the focus unit horizontally and sits 48 pixels above vertical
	 * centre, clamped to the unit's camera bounds. A negative camera Y is what follow mode sets
	 * when the map is shorter than the view; in that case a negative target keeps the current
	 * camY.
	 */
	public static void centerCameraOn(Unit focus) {
		targetX = focus.pixelX - MainCanvas.maxWidth / 2;
		if (targetX < focus.camMinX) {
			targetX = focus.camMinX;
		}
		if (targetX > focus.camMaxX - MainCanvas.maxWidth) {
			targetX = focus.camMaxX - MainCanvas.maxWidth;
		}
		targetY = focus.pixelY - MainCanvas.maxHeight / 2 - 48;
		if (targetY < focus.camMinY) {
			targetY = focus.camMinY;
		}
		if (targetY > focus.camMaxY - MainCanvas.maxHeight) {
			targetY = focus.camMaxY - MainCanvas.maxHeight;
		}
		if (map.getCameraY() < 0) {
			if (targetY < 0) {
				targetY = camY;
			}
		}
		cameraMode = 0;
	}

	/**
	 * Called repeatedly. Mode 0 scrolls toward the target; mode 1 tracks the hero. Both pass the
	 * scene only the change in camX/camY since the last call, so camX/camY and the scene camera
	 * must stay in step.
	 */
	public final void updateCamera() {
		switch (cameraMode) {
			case 0: {
				int oldX = camX;
				int oldY = camY;
				if (camX != targetX) {
					if (camX < targetX) {
						// Each call moves up to scrollStepX single pixels and stops at the target.
						// Example: camX 100 and target 110 reach 110 in one call; from 100 toward
						// 140 it takes three calls.
						for (int i = 0; i < scrollStepX; i++) {
							if (camX + 1 <= targetX) {
								camX++;
							}
						}
					} else {
						for (int i = 0; i < scrollStepX; i++) {
							if (camX - 1 >= targetX) {
								camX--;
							}
						}
					}
				}
				if (camY != targetY) {
					if (camY < targetY) {
						for (int i = 0; i < scrollStepY; i++) {
							if (camY + 1 <= targetY) {
								camY++;
							}
						}
					} else {
						for (int i = 0; i < scrollStepY; i++) {
							if (camY - 1 >= targetY) {
								camY--;
							}
						}
					}
				}
				map.moveCamera(camX - oldX, camY - oldY);
				if (camX == targetX) {
					if (camY == targetY) {
						// Once the scroll is finished, a hidden hero on action 31 costs one candle
						// and returns to its recorded cell, set by onCellSelected. Its first child
						// is reset to match, the timer goes back to 2400, and follow mode resumes.
						if (!hero.isVisible()) {
							if (hero.action == 31) {
								data.candles--;
								game.candlesLost++;
								cursorCol = hero.cellCol;
								cursorRow = hero.cellRow;
								hero.pixelX = cursorCol << 5;
								hero.pixelY = cursorRow << 5;
								hero.setAction((byte) 0);
								hero.chooseDirection();
								hero.children[0].facing = hero.facing;
								hero.children[0].cellCol = cursorCol;
								hero.children[0].cellRow = cursorRow;
								hero.children[0].pixelX = cursorCol << 5;
								hero.children[0].pixelY = cursorRow << 5;
								hero.children[0].setAction((byte) 0);
								hero.children[0].setVisible(true);
								_Project.instance.canvas.game.timeLeft = 2400;
								cameraMode = 1;
								GameScreen.soundPlayer.playEffect((byte) 7);
							}
						}
					}
				}
				break;
			}
			case 1: {
				int oldX = camX;
				int oldY = camY;
				// The desired X keeps the hero 16 pixels left of centre. Within the bounds the
				// camera steps toward it and snaps once it is within a pixel of pixelX - maxWidth
				// / 2.
				if (hero.pixelX - MainCanvas.maxWidth / 2 + 16 >= hero.camMinX
						&& hero.pixelX - MainCanvas.maxWidth / 2 + 16 <= hero.camMaxX - MainCanvas.maxWidth) {
					for (int i = 0; i < scrollStepX; i++) {
						if (camX + 1 >= hero.pixelX - MainCanvas.maxWidth / 2
								&& camX - 1 <= hero.pixelX - MainCanvas.maxWidth / 2) {
							camX = hero.pixelX - MainCanvas.maxWidth / 2 + 16;
						} else {
							if (camX + 1 < hero.pixelX - MainCanvas.maxWidth / 2 + 16) {
								camX++;
							}
							if (camX - 1 > hero.pixelX - MainCanvas.maxWidth / 2 + 16) {
								camX--;
							}
						}
					}
				} else {
					// The hero is near the left edge: camX is pulled onto camMinX, one pixel per
					// step, and never left below it.
					if (hero.pixelX - MainCanvas.maxWidth / 2 + 16 < hero.camMinX) {
						for (int i = 0; i < scrollStepX; i++) {
							if (camX < hero.camMinX) {
								if (camX + 1 < hero.camMinX) {
									camX++;
								} else {
									camX = hero.camMinX;
								}
							} else {
								if (camX > hero.camMinX) {
									if (camX - 1 > hero.pixelX - MainCanvas.maxWidth / 2 + 16
											&& --camX < hero.camMinX) {
										camX = hero.camMinX;
									}
									if (camX - 1 <= hero.camMinX || camX + 1 >= hero.camMinX) {
										continue;
									}
								}
								camX = hero.camMinX;
							}
						}
					}
					// The hero is near the right edge: camX settles on camMaxX - maxWidth, backing
					// off by scrollStepBig at a time when it is past that limit.
					if (hero.pixelX - MainCanvas.maxWidth / 2 + 16 > hero.camMaxX - MainCanvas.maxWidth) {
						if (camX > hero.camMaxX - MainCanvas.maxWidth) {
							if (camX - scrollStepBig > hero.camMaxX - MainCanvas.maxWidth) {
								camX -= scrollStepBig;
							} else {
								camX = hero.camMaxX - MainCanvas.maxWidth;
							}
						} else if (camX < hero.camMaxX - MainCanvas.maxWidth) {
							if (camX + scrollStepBig < hero.pixelX - MainCanvas.maxWidth / 2 + 16) {
								camX += scrollStepBig;
								if (camX > hero.camMaxX) {
									camX = hero.camMaxX - MainCanvas.maxWidth;
								}
							}
							if (camX + scrollStepBig < hero.camMaxX) {
								camX = hero.camMaxX - MainCanvas.maxWidth;
							}
						} else {
							camX = hero.camMaxX - MainCanvas.maxWidth;
						}
					}
				}
				// Vertically the camera locks straight onto the hero, with no smoothing, while
				// that stays within bounds.
				if (hero.pixelY - MainCanvas.maxHeight / 2 >= hero.camMinY) {
					if (hero.pixelY - MainCanvas.maxHeight / 2 <= hero.camMaxY - MainCanvas.maxHeight) {
						camY = hero.pixelY - MainCanvas.maxHeight / 2;
						map.moveCamera(camX - oldX, camY - oldY);
						break;
					}
				}
				if ((hero.pixelY - MainCanvas.maxHeight / 2 < hero.camMinY)
						&& (map.getRows() << 5) > MainCanvas.maxHeight) {
					camY = hero.camMinY;
				} else {
					// If the map is not taller than the view, it is centred vertically: with a
					// height of 320 and 8 rows (256 pixels), camY = -(320 - 256) / 2 = -32,
					// leaving a 32-pixel band at top and bottom.
					camY = -(MainCanvas.maxHeight - (map.getRows() << 5)) / 2;
				}
				// At the bottom edge of a map taller than the view, camY is clamped to camMaxY -
				// maxHeight, and never below 0.
				if (hero.pixelY - MainCanvas.maxHeight / 2 > hero.camMaxY - MainCanvas.maxHeight) {
					if ((map.getRows() << 5) > MainCanvas.maxHeight) {
						camY = hero.camMaxY - MainCanvas.maxHeight;
						if (camY < 0) {
							camY = 0;
						}
					}
				}
				map.moveCamera(camX - oldX, camY - oldY);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Converts a map pixel x to screen x by subtracting the scene camera.
	 */
	public static int relativeX(int x) {
		return x - map.getCameraX();
	}

	public static int relativeY(int y) {
		return y - map.getCameraY();
	}

	/**
	 * A loading failure is ignored, so either image may stay null.
	 */
	public final void loadImages() {
		try {
			soundAskImage = ImageLoader.loadImage("logo/soundAsk");
			coverImage = ImageLoader.loadImage("logo/cover");
		} catch (Exception e) {
		}
	}

	public final void releaseImages() {
		soundAskImage = null;
		coverImage = null;
	}

	/**
	 * Hands the URL to the platform and then quits; a failure is printed and the application keeps
	 * running.
	 */
	public static void openUrl(String url) {
		try {
			_Project.instance.platformRequest(url);
			_Project.instance.quit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void openRanking() {
		MainCanvas.platform.handleEvent(2005);
	}

	/**
	 * Splits on an exact delimiter and keeps empty fields between delimiters; an empty input
	 * returns null. The array size is the number of delimiters plus one if text follows the last
	 * one, so "a||b" on "|" gives ["a","","b"] and "a|b|" gives ["a","b"].
	 */
	private static String[] splitString(String str, String delimiter) {
		String[] split = null;
		if (!str.equals("")) {
			int count = 0;
			String rest;
			int index;
			for (rest = str; (index = rest.indexOf(delimiter)) != -1; rest = rest.substring(index + delimiter.length())) {
				++count;
			}

			if (!rest.substring(0).equals("")) {
				++count;
			}

			split = new String[count];
			int delimiterAt;
			int i = 0;
			while ((delimiterAt = str.indexOf(delimiter)) != -1) {
				split[i] = str.substring(0, delimiterAt);
				str = str.substring(delimiterAt + delimiter.length());
				i++;
			}

			// After the loop delimiterAt is -1, so this tests the whole remainder and stores it as
			// the last element when it is not empty.
			if (!str.substring(delimiterAt + 1).equals("")) {
				split[i] = str;
			}
		}

		return split;
	}

	/**
	 * Parses ranking text where "|#|" separates entries and "|" separates the fields of an entry:
	 * "A|100|#|B|90" gives [["A","100"],["B","90"]]. Each row is the array from splitString, so
	 * its length follows the entry rather than the two columns first allocated. An empty string
	 * only sets hasNoData and leaves rankings as they were.
	 */
	public final void loadTextData(String textData) {
		if (textData.equals("")) {
			hasNoData = true;
		} else {
			String[] entries = null;
			if ((entries = splitString(textData, "|#|")) == null) {
				return;
			}

			game.rankings = new String[entries.length][2];
			if (entries != null) {
				for (int i = 0; i < entries.length; ++i) {
					if (entries[i] != null) {
						game.rankings[i] = splitString(entries[i], "|");
					}
				}
			}
		}
	}
}
