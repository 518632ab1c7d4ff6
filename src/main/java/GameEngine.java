import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The engine: the MIDlet's Canvas, its frame loop on its own thread, input, time, the camera, the
 * level and the game systems. Everything the game code reaches is static and called as
 * GameEngine.X; only the lifecycle that GloftSHOL drives is on the instance.
 * Fixed point is 256 units a pixel; tiles are 12 pixels; the creatures' view is the top 320x224
 * of the 320x240 screen, above the status line.
 */
final class GameEngine extends Canvas implements Runnable {

	/** Set to -1 by GloftSHOL.destroyApp; ends the loop, the MIDlet's last thread. */
	static int exitCode;

	static GloftSHOL midlet;
	static Display display;
	static GameEngine instance;

	/**
	 * The loop thread; resume starts one only while this is null, and run sets it back to null
	 * when it ends.
	 */
	private Thread thread;
	/**
	 * False between pause and resume: the thread goes on sleeping but draws nothing.
	 */
	private boolean running;

	static Creature player;
	static Creature partner;

	/** The Graphics of the frame being drawn. */
	static Graphics graphics;
	static int screenWidth = 320;
	static int screenHeight = 240;

	/** All sheets by index, loaded at start from /sheets/<index>.txt. */
	static SpriteSheet[] spriteSheets = new SpriteSheet[64];

	/** Milliseconds of this frame, slowed during bullet time; realFrameTime is never slowed. */
	static int frameTime;
	static int realFrameTime;
	/** Animation ticks of this frame (GameObject.advanceAnimations). */
	static int frameScale;
	static int frameCount;
	static boolean turbo;
	/**
	 * 0 means no previous frame, so the first frame after resume counts 40 ms and the pause does
	 * not count as time.
	 */
	private static long lastFrame;

	static Random random = new Random();

	/** View top-left corner, fixed point. */
	static int cameraX;
	static int cameraY;
	/** Position the status and effect code reads as the player's, fixed point. */
	static int playerX;
	static int playerY;
	/** Auto-scroll speed; the view moves frameTime * scrollSpeed * 12 / 1000 units a frame. */
	static int scrollSpeed;
	static int scrollOffset;
	static boolean scrollStopped;
	/** Camera-zone rectangle x, y, w, h, fixed point. */
	static int[] triggerBox = new int[4];
	/** 9 is the full-size screen; other values scale offsets to a 176 wide one. */
	static int screenMode = 9;

	static boolean inputEnabled = true;
	static boolean minigameMode;
	static boolean noClip;
	static boolean godMode;
	/** Objects run their type's branch only while this is on (GameObject.isInputAllowed). */
	static boolean cheatsEnabled = true;
	static boolean debugMode;

	/** Per-draw effect state: drawFlags has bit n set while effect n is on, effectParams[n] its values. */
	static int drawFlags;
	static int[][] effectParams = new int[12][4];

	// key ids 0..31 as bits: down now, went down since the last frame, and the same for the
	// alternate set; frame() turns them into this frame's hit and down sets
	private static int keysDown, keysHit, altDown, altHit;
	private static int frameHit, frameDown, frameAltHit, frameAltDown;

	GameEngine(GloftSHOL midlet, Display display) {
		GameEngine.midlet = midlet;
		GameEngine.display = display;
		instance = this;
		setFullScreenMode(true);
	}

	/** Loads the sheets and the level and readies the tile layers for the first frame. */
	final void initialize() {
		// Every sheet is loaded before loadLevel, as its layer lines read spriteSheets.
		for (int i = 0; i < spriteSheets.length; i++) {
			spriteSheets[i] = SpriteSheet.load(i);
		}
		// the layers fill the 224 px view above the status line and clamp their scroll to it
		TileAnimator.init(screenWidth, 224, screenWidth, 224);
		GameObject.loadLabelTail();
		loadLevel(1);
	}

	/** Starts or continues the frame loop. */
	final void resume() {
		// Keys held before a pause are forgotten.
		display.setCurrent(this);
		clearKeys();
		lastFrame = 0;
		running = true;
		// A second resume only sets running; the thread already started is kept.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	/** Halts the frame loop; resume continues it. */
	final void pause() {
		running = false;
	}

	/**
	 * Frame loop: at most one frame per 40 ms; it ends only when exitCode is -1.
	 */
	public final void run() {
		while (exitCode != -1) {
			long start = System.currentTimeMillis();
			if (running) {
				// serviceRepaints returns only after paint has run, so each pass draws at most one
				// frame and the 40 ms includes it.
				repaint();
				serviceRepaints();
			}
			// The sleep is at least 10 ms: a frame that took 35 ms is followed by 10 ms, not 5.
			long wait = 40 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 10 ? wait : 10);
			} catch (InterruptedException e) {
			}
		}
		// only destroyApp ends the loop: the host is destroying the MIDlet already, and a
		// notifyDestroyed now would make MicroEmulator start its launcher twice and fail
		thread = null;
	}

	protected final void paint(Graphics g) {
		// A repaint the platform asks for while paused or after destroyApp does nothing.
		if (running && exitCode != -1) {
			frame(g);
		}
	}

	/**
	 * Releases that happen while another screen is shown do not reach this Canvas, so keys down
	 * now could stay down.
	 */
	protected final void hideNotify() {
		clearKeys();
	}

	/** One frame: keys, time, logic, camera, then the layers, the objects and the hero's display. */
	static void frame(Graphics g) {
		graphics = g;
		// Creature's state machine reads frameHit, the keys that went down since the last frame,
		// and frameDown, the keys down now: a fresh press turns the hero or switches the aim, and
		// a key kept down walks him (states 0, 3, 6 and 7).
		frameHit = keysHit;
		// A key pressed and released within one frame still counts as down in that frame.
		frameDown = keysDown | keysHit;
		frameAltHit = altHit;
		frameAltDown = altDown | altHit;
		// Presses that come after this point belong to the next frame.
		keysHit = 0;
		altHit = 0;

		long now = System.currentTimeMillis();
		realFrameTime = lastFrame == 0 ? 40 : (int) (now - lastFrame);
		// The step is capped at 166 ms, so after a stall everything moves at most 166 ms worth.
		if (realFrameTime > 166) {
			realFrameTime = 166;
		}
		lastFrame = now;
		// Bullet time quarters the game step: 40 ms real becomes 10 ms.
		frameTime = isBulletTime() ? realFrameTime / 4 : realFrameTime;
		frameScale = frameTime;

		// Systems first, as they may restart the level; the camera last, so it follows this
		// frame's positions.
		updateSystems();
		GameObject.updateAll();
		updateCamera();

		// The whole screen, status line included, is cleared to black before the layers.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		TileAnimator.drawLayers(g, -1);
		// the objects' pass stays in the 224 px view; the hero's draw puts the status line below it
		g.setClip(0, 0, screenWidth, 224);
		GameObject.collectVisible();
		GameObject.drawIcons();
		// Only while a side-1 creature's aim holds a target in a cardinal sector (where it shrinks
		// and locks); otherwise it would stay where the last target was.
		if (Creature.isAimCardinal()) {
			Creature.drawCrosshair();
		}
		GameObject.drawHint();
		drawOverlays();
		frameCount++;
	}

	/** Auto-scroll, shake, then the layers' scroll from the camera. */
	private static void updateCamera() {
		if (scrollSpeed != 0 && !scrollStopped) {
			// With scrollSpeed 100 at 40 ms: 40 * 100 * 12 / 1000 = 48 units, under a fifth of a
			// pixel.
			cameraY += frameTime * scrollSpeed * 12 / 1000;
		}
		// Clamped after the scroll, so an auto-scroll stops at the bottom of the map.
		clampCamera();
		// Without a player the camera corner stands in for his position.
		playerX = player != null ? player.posX : cameraX;
		playerY = player != null ? player.posY : cameraY;
		for (int i = 0; i < TileAnimator.layerInfo.length; i++) {
			// Only layers flagged 1 follow the camera; loadLevel sets the flag layer to 0. The
			// shake is added after the clamp, so it can show past the map edge.
			if (TileAnimator.layerInfo[i][0] == 1) {
				TileAnimator.setLayerScroll(i, toPixels(cameraX) + shakeX, toPixels(cameraY) + shakeY);
			}
		}
	}

	private static void clampCamera() {
		// A map narrower than the screen gives a negative limit and so 0: 20 columns are 240 px,
		// 240 - 320 = -80, camera x 0.
		cameraX = Math.max(0, Math.min(cameraX, toFixed(getMapWidth() - screenWidth)));
		// the view is the 224 px above the status line, so the bottom rows can come into it
		cameraY = Math.max(0, Math.min(cameraY, toFixed(getMapHeight() - 224)));
	}

	/** Centres the view on the creature's pixel position; an auto-scrolling view keeps its y. */
	static void centerCamera(Creature creature, int px, int py, boolean snap) {
		cameraX = toFixed(px - screenWidth / 2);
		if (scrollSpeed == 0) {
			// 112 is half the 224 px view.
			cameraY = toFixed(py - 112);
		}
		clampCamera();
	}

	// ---- input ----

	protected final void keyPressed(int keyCode) {
		int keys = keyBits(keyCode);
		// A key can set bits in both the main and the alternate set.
		keysDown |= keys;
		keysHit |= keys;
		keys = altKeyBits(keyCode);
		altDown |= keys;
		altHit |= keys;
	}

	protected final void keyReleased(int keyCode) {
		// Only the down bits are cleared; a hit bit stays until frame takes it, so a tap shorter
		// than a frame still counts.
		keysDown &= ~keyBits(keyCode);
		altDown &= ~altKeyBits(keyCode);
	}

	/**
	 * Key ids: 1-4 up, down, left, right; 5 fire; 7-15 the keypad 1-9 (digit + 6); 17 the * key;
	 * 19 the # key.
	 */
	private int keyBits(int keyCode) {
		// The keypad is checked before getGameAction, so 2, 4, 6 and 8 give their digit bits here,
		// not directions; altKeyBits adds the directions.
		if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
			return 1 << (keyCode - KEY_NUM0 + 6);
		}
		if (keyCode == KEY_STAR) {
			return 1 << 17;
		}
		if (keyCode == KEY_POUND) {
			return 1 << 19;
		}
		int action = 0;
		try {
			// getGameAction throws IllegalArgumentException for a key code that is not valid; that
			// key then gives no bits.
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		switch (action) {
		case UP:
			return 1 << 1;
		case DOWN:
			return 1 << 2;
		case LEFT:
			return 1 << 3;
		case RIGHT:
			return 1 << 4;
		case FIRE:
			return 1 << 5;
		}
		return 0;
	}

	/** The alternate set, read in minigame mode: the keypad alone, 2/8/4/6 also giving 1-4. */
	private static int altKeyBits(int keyCode) {
		if (keyCode < KEY_NUM1 || keyCode > KEY_NUM9) {
			return 0;
		}
		int id = keyCode - KEY_NUM0 + 6;
		int bits = 1 << id;
		switch (id) {
		// Ids 8, 14, 10 and 12 are the keys 2, 8, 4 and 6.
		case 8:
			return bits | 1 << 1;
		case 14:
			return bits | 1 << 2;
		case 10:
			return bits | 1 << 3;
		case 12:
			return bits | 1 << 4;
		}
		return bits;
	}

	/** The key went down since the last frame (one frame per press). */
	static boolean isKeyHit(int key) {
		// inputEnabled false hides every key without forgetting it.
		return inputEnabled && (frameHit & 1 << key) != 0;
	}

	/** The key is down, or went down since the last frame. */
	static boolean isKeyDown(int key) {
		return inputEnabled && (frameDown & 1 << key) != 0;
	}

	static boolean isAltKeyHit(int key) {
		return inputEnabled && (frameAltHit & 1 << key) != 0;
	}

	static boolean isAltKeyDown(int key) {
		return inputEnabled && (frameAltDown & 1 << key) != 0;
	}

	/** Forgets every key, so a key still down must be pressed again. */
	static void clearKeys() {
		keysDown = keysHit = altDown = altHit = 0;
		frameHit = frameDown = frameAltHit = frameAltDown = 0;
	}

	// ---- conversions and numbers ----

	/** Fixed point to pixels. */
	static int toPixels(int fixed) {
		// The shift rounds toward minus infinity: -1 unit is -1 px, -256 is -1 px.
		return fixed >> 8;
	}

	/** Pixels to fixed point. */
	static int toFixed(int px) {
		return px << 8;
	}

	/** Pixels to a tile index. */
	static int toTile(int px) {
		// Division rounds toward zero, so -5 px would be tile 0; hasTileFlag passes -1 for
		// negative pixels instead.
		return px / 12;
	}

	/** A tile index to pixels. */
	static int fromTile(int tile) {
		return tile * 12;
	}

	/** A number from lo up to, not including, hi. */
	static int randomInt(int lo, int hi) {
		// The shift keeps the number non-negative before the modulo; randomInt(3, 7) gives 3 to 6,
		// and hi <= lo gives lo.
		return hi > lo ? lo + (random.nextInt() >>> 1) % (hi - lo) : lo;
	}

	// ---- drawing helpers ----

	static void beginEffect(int id, boolean unused) {
		drawFlags |= 1 << id;
	}

	static void endEffect(int id, boolean unused) {
		drawFlags &= ~(1 << id);
	}

	/** Mixes c2 into c1 by percent. */
	static int blendColor(int c1, int c2, int percent) {
		// blendColor(0xFF0000, 0x0000FF, 25): red 255 * 75 / 100 = 191, blue 255 * 25 / 100 = 63,
		// so 0xBF003F; any alpha byte is dropped.
		int red = ((c1 >> 16 & 255) * (100 - percent) + (c2 >> 16 & 255) * percent) / 100;
		int green = ((c1 >> 8 & 255) * (100 - percent) + (c2 >> 8 & 255) * percent) / 100;
		int blue = ((c1 & 255) * (100 - percent) + (c2 & 255) * percent) / 100;
		return red << 16 | green << 8 | blue;
	}

	/** Fills the rectangle in the current colour. */
	static void fillBox(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	/** Fills the corners' rectangle with the ARGB colour, its alpha blended over the frame. */
	static void fillTranslucentRect(Graphics g, int x1, int y1, int x2, int y2, int argb, int unused1, int unused2) {
		// Corners are inclusive: x1 0 and x2 319 give 320 px.
		int w = x2 - x1 + 1;
		int h = y2 - y1 + 1;
		if (w <= 0 || h <= 0) {
			return;
		}
		// One row is filled once and drawn on every line, so the buffer is w ints, not w * h.
		int[] row = new int[w];
		for (int i = 0; i < w; i++) {
			row[i] = argb;
		}
		for (int j = 0; j < h; j++) {
			g.drawRGB(row, 0, w, x1, y1 + j, w, 1, true);
		}
	}

	/** A line of the given width and colour. */
	static void drawLine(Graphics g, int width, int x1, int y1, int x2, int y2, int color, int unused1, int unused2) {
		g.setColor(color);
		// The width is made by drawing the line again 1 px lower each time, so the thickness lies
		// below the line; a vertical line only gets longer.
		for (int i = 0; i < width; i++) {
			g.drawLine(x1, y1 + i, x2, y2 + i);
		}
	}

	// =====================================================================================
	// Game systems: objects and events, items, text, messages and hints, the status line,
	// sound, bullet time, screen shake and game over. Timers of the overlays run on
	// realFrameTime, so bullet time does not slow them.
	// =====================================================================================

	// ---- objects and events ----
	// Event, effect, target and action ids all name level objects by id (GameObject.frame), as
	// GameObject.findByIdNumber does; running one activates that object.

	/** Since the level's (re)start: [1] counted pickups (item category 4), [3] enemies defeated. */
	static int[] statCounters = new int[8];

	/** Event queued by a type-65 zone; applyPendingEvent runs it. -1 none. */
	static int pendingEvent = -1;

	/** Last object a type-23 spawner linked; kept for the level code, nothing reads it yet. */
	static GameObject linkedObject;

	/** Set by devices drawn with params[1]; nothing reads it yet. */
	static boolean activationFlag;

	/** Devices highlight themselves while this is not -1; it follows selectedSlot. */
	static int linkedIndex = -1;

	/** Set when an object that takes an item is drawn; nothing reads it yet. */
	static boolean stateChanged;

	/** Set when a type-66 hold lets the player go; nothing reads it yet. */
	static boolean released;

	/** While true, a type-66 object grabs the player only inside the 185-197 px band of the view. */
	static boolean useGrabZone = true;

	/** Inventory slot offered by the item dialog, -1 none; objects that take items are highlighted. */
	static int selectedSlot = -1;

	/** When true, heal items (category 0) on the ground are taken on touch; off: the action key takes them. */
	static boolean pickupReady;

	private static GameObject flashObject;
	private static int flashTime, flashSavedVariant;

	/** A one-shot animation: sequence seq of sheet index sheet at a pixel position. */
	static void spawnEffect(int px, int py, int sheet, int seq) {
		// 1 plays the sequence once.
		spawnEffect(px, py, sheet, seq, 1);
	}

	/** As the 4-argument form, played repeats times (-1 loops); a negative sequence spawns nothing. */
	static void spawnEffect(int px, int py, int sheet, int seq, int repeats) {
		// Only this form drops negative sequences; the 7-argument form passes them on.
		if (seq < 0) {
			return;
		}
		GameObject effect = GameObject.spawnWithAnimation(px, py, spriteSheets[sheet], seq);
		// With repeats 1 the play started by spawnWithAnimation is kept; otherwise the sequence is
		// started again with repeats.
		if (effect != null && repeats != 1) {
			effect.playSequence(seq, repeats);
		}
	}

	/** Plays sequence seq of a sheet at a pixel position, left when it ends; source is not used. */
	static void spawnEffect(GameObject source, SpriteSheet sheet, int seq, int px, int py, boolean flip, int repeats) {
		GameObject effect = GameObject.spawnWithAnimation(px, py, sheet, seq);
		if (effect != null) {
			effect.isFlipped = flip;
			if (repeats != 1) {
				effect.playSequence(seq, repeats);
			}
		}
	}

	/**
	 * Spawns an object of the given type at x px on the top edge of the view, drawn with sequence
	 * seq of sheet 16, with value in params[0]; active starts it. A grenade (28) is then made by
	 * throwAt and thrown at the hero.
	 */
	static void spawnActor(int type, int seq, int value, int px, boolean active) {
		GameObject actor = GameObject.spawn(type, 0, new int[] {toFixed(px), cameraY, 0});
		actor.setSheet(spriteSheets[16]);
		actor.playSequence(seq, -1);
		actor.allocData(null, 16);
		actor.params[0] = value;
		if (type == 28) {
			// A grenade needs the hero: player must be set by then.
			actor.throwAt(player.getX(), player.getY(), 0);
		}
		if (active) {
			actor.activate();
		}
	}

	/** Look of a pickup of item id: {sheet index, sequence}, or null for an unknown item. */
	static int[] getItemLook(int itemId) {
		int icon = getItemProperty(itemId, 0);
		// Pickups always show sequence 0 of their icon sheet.
		return icon < 0 ? null : new int[] {icon, 0};
	}

	/** Pixel position of the object with this id, or null. */
	static int[] getActorPos(int id) {
		GameObject obj = GameObject.findByIdNumber(id);
		return obj == null ? null : new int[] {obj.getX(), obj.getY()};
	}

	/** Next point of a route: id + 1 while such an object exists, else -1 (back to the start). */
	static int nextRoutePoint(int id) {
		// Route points are objects with consecutive ids: after 7 comes 8 if an object 8 exists,
		// else -1.
		return GameObject.findByIdNumber(id + 1) != null ? id + 1 : -1;
	}

	/** Called after every object's draw; nothing needs doing there. */
	static void updateObject(GameObject obj) {
	}

	/** Called after every device's draw; nothing needs doing there. */
	static void notifyActivated(GameObject obj) {
	}

	/** Opens an unlocked type-63 object: plays its sequence params[10] once and frees its tiles. */
	static void openObject(GameObject obj) {
		// Without an 11th param no sequence plays, but the tiles are still freed.
		if (obj.params != null && obj.params.length > 10) {
			obj.playSequence(obj.params[10], 1);
		}
		if (obj.bodyBox != null) {
			// Mode 1 clears the marks, so the cells under it become walkable again.
			markTiles(obj, 1, false);
		}
		playSound(26);
	}

	/** A touched type-60 hazard: params[4] > 0 poisons at that interval, params[5] > 0 knocks down for that damage. */
	static void touchHazard(GameObject hazard) {
		if (player == null || hazard.params == null) {
			return;
		}
		if (hazard.params[4] > 0) {
			player.poison(hazard.params[4]);
		}
		if (hazard.params[5] > 0) {
			player.knockDown(2, hazard.getX() < player.getX() ? 4096 : 8192, hazard.params[5]);
		}
	}

	/**
	 * Runs event id: activates the object with that id (a switch's target or action, a device's
	 * effect). Returns 0, or -1 when there is none.
	 */
	static int runEvent(int id, int arg, int mapIndex, int layer) {
		GameObject obj = GameObject.findByIdNumber(id);
		// No object with that id: nothing runs and -1 is returned.
		if (obj == null) {
			return -1;
		}
		obj.activate();
		return 0;
	}

	static void applyPendingEvent() {
		// The event is cleared whether or not it ran, so it runs at most once.
		if (pendingEvent >= 0) {
			runEvent(pendingEvent, -1, -1, 0);
		}
		pendingEvent = -1;
	}

	static void applyAction(int eventId) {
		runEvent(eventId, -1, -1, 0);
	}

	/** Noise (kind 1) of a broken or lifted object: the enemies within radius px of source hear it. */
	static void makeNoise(GameObject source, int kind, int radius, boolean unused) {
		for (GameObject obj = GameObject.firstActor[0]; obj != null; obj = obj.next) {
			// The cast holds for objects made by loadObject, where type 12 is always an Enemy; the
			// radius is in px, and a distance equal to it counts.
			if (obj.type == 12 && distance(obj.getX() - source.getX(), obj.getY() - source.getY()) <= radius) {
				((Enemy) obj).alert();
			}
		}
	}

	/** Flashes an object white (sheet variant 3) for ms; Creature draws ignore it. */
	static void flash(GameObject obj, int ms) {
		// The object flashing before gets its own variant back first, so flashing the same object
		// twice does not save 3 as its variant.
		endFlash();
		flashObject = obj;
		flashSavedVariant = obj.colorVariant;
		flashTime = ms;
		obj.colorVariant = 3;
	}

	private static void endFlash() {
		if (flashObject != null) {
			flashObject.colorVariant = flashSavedVariant;
			flashObject = null;
		}
	}

	/** Holds the frame for ms (a short stop after leaving a climb). */
	static void holdFrame(int ms) {
		try {
			// This sleeps on the drawing path, so it stalls the whole frame; the next
			// realFrameTime includes the wait, up to the 166 ms cap.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Spot where a creature died in the minigame: a puff of smoke (sheet 28, sequence 4). */
	static void onCreatureDeath(Creature creature, int px, int py) {
		spawnEffect(px, py, 28, 4);
	}

	/** Makes creature id follow creature leaderId. */
	static void linkFollower(int id, int leaderId) {
		GameObject follower = GameObject.findByIdNumber(id);
		GameObject leader = GameObject.findByIdNumber(leaderId);
		// A follower that is not a Creature, or a missing leader, links nothing.
		if (follower instanceof Creature && leader != null) {
			((Creature) follower).setFollowTarget(leader, leaderId);
		}
	}

	// ---- items ----

	/**
	 * Rows by item id from /items.txt; a missing id has a null row. Columns: 0 icon sheet index,
	 * 1 message style, 2 category (0 heal, 1-3 kept items, 4 counted pickup, 5 energy), 3 name text
	 * id, 4 unused, 5 count added on pickup (0: kept, never used up), 6 amount (heal percent of the
	 * maximum, energy points, or for a category-0 pickup taken on touch, the item id it gives).
	 */
	static int[][] itemTable = loadItems();

	private static int[][] loadItems() {
		// The table starts with 16 rows and grows to the largest id + 1.
		int[][] rows = new int[16][];
		String text = readResource("/items.txt");
		// This runs during class initialization; parseText and parsePos are declared further down
		// without initializers, so nothing resets them afterwards. Without /items.txt every row is
		// null.
		parseText = text == null ? new byte[0] : text.getBytes();
		parsePos = 0;
		String word;
		while ((word = nextWord(false)) != null) {
			// Each row is an id then 7 numbers; a first word that is not a number throws
			// NumberFormatException here.
			int id = Integer.parseInt(word);
			if (id >= rows.length) {
				int[][] grown = new int[id + 1][];
				System.arraycopy(rows, 0, grown, 0, rows.length);
				rows = grown;
			}
			// A repeated id replaces the earlier row.
			rows[id] = new int[7];
			for (int col = 0; col < 7; col++) {
				rows[id][col] = nextNumber();
			}
		}
		parseText = null;
		return rows;
	}

	/** The row of an item, or null. */
	static int[] getItemData(int id) {
		return id >= 0 && id < itemTable.length ? itemTable[id] : null;
	}

	/** One column of an item's row, -1 for an unknown item. */
	static int getItemProperty(int id, int col) {
		int[] row = getItemData(id);
		return row == null ? -1 : row[col];
	}

	// ---- text ----

	private static String[] texts;

	/** Text id from /text/en.txt (lines "id=text", '#' comments, \n for a line break); "" if none. */
	static String getText(int id) {
		if (texts == null) {
			// Read once; without /text/en.txt every id gives "".
			texts = new String[0];
			String all = readResource("/text/en.txt");
			int start = 0;
			while (all != null && start < all.length()) {
				int end = all.indexOf('\n', start);
				if (end < 0) {
					end = all.length();
				}
				String line = all.substring(start, end);
				start = end + 1;
				int eq = line.indexOf('=');
				// Lines starting with '#', without '=', or starting with '=' are skipped.
				if (line.startsWith("#") || eq <= 0) {
					continue;
				}
				int lineId = Integer.parseInt(line.substring(0, eq).trim());
				if (lineId >= texts.length) {
					String[] grown = new String[lineId + 1];
					System.arraycopy(texts, 0, grown, 0, texts.length);
					texts = grown;
				}
				// The two characters backslash and n become a line break; spaces around the text
				// are trimmed.
				texts[lineId] = fillAll(line.substring(eq + 1).trim(), "\\n", "\n");
			}
		}
		return id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "";
	}

	/** The template with each "%U" replaced by arg. */
	static String fillPlaceholder(String template, String arg) {
		return fillAll(template, "%U", arg);
	}

	private static String fillAll(String s, String mark, String value) {
		// null passes through unchanged.
		if (s == null) {
			return null;
		}
		StringBuffer out = new StringBuffer();
		int from = 0, at;
		while ((at = s.indexOf(mark, from)) >= 0) {
			out.append(s.substring(from, at)).append(value);
			from = at + mark.length();
		}
		return out.append(s.substring(from)).toString();
	}

	/**
	 * Parts from..to - 1 of a text whose parts are its lines (split at '\n'), "" if none: a name
	 * text is one line, so sliceText(name, 0, 1) is the whole name.
	 */
	static String sliceText(String s, int from, int to) {
		// For "a\nbc\nd" with from 1 and to 2, start is 2 and end 4, giving "bc"; a from past the
		// last line gives "".
		int start = s.length(), end = -1;
		for (int i = 0; i < to && end < s.length(); i++) {
			if (i == from) {
				start = end + 1;
			}
			end = s.indexOf('\n', end + 1);
			if (end < 0) {
				end = s.length();
			}
		}
		return start < end ? s.substring(start, end) : "";
	}

	/** A resource as UTF-8 text, or null. */
	static String readResource(String name) {
		InputStream in = GameEngine.class.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			int count;
			while ((count = in.read(buf)) > 0) {
				bytes.write(buf, 0, count);
			}
			// An UnsupportedEncodingException is an IOException, so it gives null too.
			return new String(bytes.toByteArray(), "UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	// ---- messages, dialog, hints ----

	/** Fill colours of the box styles (item column 1); the border is black. */
	private static final int[] BOX_COLORS = {0xFFFFFF, 0xFFF0A0, 0xC8E0FF};

	static String messageText, dialogText;
	private static SpriteSheet messageIcon;
	private static int messageTime, messageStyle, dialogTime, hintId, hintTime;
	private static GameObject dialogObject;

	/** Hint ids are about this enemy; isHintShowing is true only while it is set. */
	static Enemy hintActor;

	/** A message box at the top of the view for ms, with an icon and a box style. */
	static void showMessage(String text, int ms, SpriteSheet icon, int style) {
		messageText = text;
		messageTime = ms;
		messageIcon = icon;
		messageStyle = style;
	}

	/**
	 * The item dialog: the text in obj's label (GameObject.drawLabel) for the given seconds. The
	 * player holds the item the object needs, in slot. An object not active yet takes the item (a
	 * slot of count 0 keeps it, as in Creature.useItem) and is activated, so the next action opens
	 * or starts it.
	 */
	static void showMessage(String text, int seconds, GameObject obj, int slot) {
		dialogText = text;
		dialogTime = seconds * 1000;
		dialogObject = obj;
		selectedSlot = slot;
		// Only an object not yet active takes the item and is activated; player must be set and
		// slot must be a valid index.
		if (!obj.isActive()) {
			int[] held = player.inventory[slot];
			// A count of 2 becomes 1 and the slot stays; a count of 1 becomes 0 and frees the
			// slot; a count of 0 is not touched.
			if (held != null && held[1] > 0 && --held[1] <= 0) {
				player.inventory[slot] = null;
			}
			obj.activate();
		}
	}

	/** Hint text id at the bottom of the view for ms. */
	static void showHint(int id, int ms) {
		showTimedHint(id, ms, true);
	}

	/** As showHint; with replace false a hint already showing is kept. */
	static void showTimedHint(int id, int ms, boolean replace) {
		// With replace false a new hint waits for nothing: it is dropped while another shows.
		if (replace || hintTime <= 0) {
			hintId = id;
			hintTime = ms;
		}
	}

	static boolean isHintShowing() {
		// drawOverlays draws a hint whatever hintActor holds; only this query needs it.
		return hintTime > 0 && hintActor != null;
	}

	/** A framed text box centred on cx, top at y, kept inside the view. */
	private static void drawTextBox(Graphics g, String text, SpriteSheet icon, int cx, int y, int style) {
		SpriteSheet font = spriteSheets[5];
		if (font == null || text == null) {
			return;
		}
		text = font.wrapText(text, 200);
		// measureText leaves the size in SpriteSheet.textWidth and textHeight, read just below, so
		// nothing may measure in between.
		font.measureText(text, null);
		int iconW = 0, iconH = 0;
		if (icon != null) {
			int region = icon.getFrameRegion(0, 0);
			iconW = icon.getRegionWidth(region) + 4;
			iconH = icon.getRegionHeight(region);
		}
		int w = SpriteSheet.textWidth + iconW + 10;
		int h = Math.max(SpriteSheet.textHeight, iconH) + 8;
		// A 100 px box centred on 160 starts at x 110; it stays 2 px inside both edges unless it
		// is wider than 316 px, when x is 2.
		int x = Math.max(2, Math.min(cx - w / 2, screenWidth - w - 2));
		y = Math.max(2, Math.min(y, 224 - h - 2));
		g.setColor(0);
		g.fillRect(x, y, w, h);
		// An unknown style falls back to white; the black fill left around it is the 1 px border.
		g.setColor(BOX_COLORS[style >= 0 && style < BOX_COLORS.length ? style : 0]);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
		if (icon != null) {
			icon.drawFrame(g, 0, 0, x + 5, y + (h - iconH) / 2, 0, 0, 0);
		}
		font.setAlignment(Graphics.LEFT);
		font.drawText(g, text, x + 5 + iconW, y + h / 2, Graphics.LEFT | Graphics.VCENTER, true);
	}

	// ---- the status line ----

	/** The hero's status line below the 224 px view: health, energy, items, kills. */
	static void drawStatus(Creature c) {
		// Only the hero's draw shows the line; params[3] is his maximum health, [4] maximum energy
		// and [5] energy.
		if (c != player || c.params == null || c.params.length < 6) {
			return;
		}
		Graphics g = graphics;
		// The objects' clip is saved and restored, so objects drawn after the hero stay inside the
		// view.
		int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
		g.setClip(0, 224, screenWidth, screenHeight - 224);
		g.setColor(0);
		g.fillRect(0, 224, screenWidth, screenHeight - 224);
		drawBar(g, 4, 60, c.hitPoints, c.params[3], 0xE02020);
		if (c.params[4] > 0) {
			// The energy bar shows only when there is a maximum; it turns yellow in bullet time.
			drawBar(g, 70, 40, c.params[5], c.params[4], isBulletTime() ? 0xFFE040 : 0x3070FF);
		}
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);
		int x = 116;
		// Slots are 26 px apart from 116, and none starts at 240 or beyond: at most 116, 142, 168,
		// 194 and 220.
		for (int i = 0; c.inventory != null && i < c.inventory.length && x < 240; i++) {
			int[] slot = c.inventory[i];
			int icon = slot == null ? -1 : getItemProperty(slot[0], 0);
			// Empty or unknown slots take no space, so the shown icons close up.
			if (icon < 0 || icon >= spriteSheets.length || spriteSheets[icon] == null) {
				continue;
			}
			spriteSheets[icon].drawFrame(g, 0, 0, x, 226, 0, 0, 0);
			if (i == selectedSlot) {
				g.setColor(0xFFE040);
				g.drawRect(x - 1, 225, 13, 13);
			}
			// Items kept forever have count 0 and show no number.
			if (slot[1] > 0) {
				g.setColor(0xFFFFFF);
				g.drawString(String.valueOf(slot[1]), x + 13, 239, Graphics.LEFT | Graphics.BOTTOM);
			}
			x += 26;
		}
		g.setColor(0xFFFFFF);
		// Text 55 with %U replaced by the kill count.
		g.drawString(fillPlaceholder(getText(55), String.valueOf(statCounters[3])), screenWidth - 4, 239,
				Graphics.RIGHT | Graphics.BOTTOM);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/** A framed bar, 8 px high at y 228, filled value/max of width. */
	private static void drawBar(Graphics g, int x, int width, int value, int max, int color) {
		g.setColor(0x808080);
		g.drawRect(x - 1, 227, width + 1, 9);
		// 30 of 60 hit points in a 60 px bar fill 30 px; a maximum of 0 fills nothing.
		int fill = max > 0 ? Math.max(0, Math.min(width, value * width / max)) : 0;
		g.setColor(color);
		g.fillRect(x, 228, fill, 8);
	}

	// ---- sound ----

	private static Player[] players = new Player[36];
	/**
	 * Once true for an id, that sound is never tried again.
	 */
	private static boolean[] soundBroken = new boolean[36];

	/** Plays /sounds/<id>.wav; 25 and 31 loop. A sound that cannot play is dropped for good. */
	static void playSound(int id) {
		if (id < 0 || id >= players.length || soundBroken[id]) {
			return;
		}
		try {
			Player p = players[id];
			if (p == null) {
				// Each player is made on the first play and reused after.
				InputStream in = GameEngine.class.getResourceAsStream(
						new StringBuffer("/sounds/").append(id).append(".wav").toString());
				if (in == null) {
					soundBroken[id] = true;
					return;
				}
				p = Manager.createPlayer(in, "audio/x-wav");
				p.realize();
				p.prefetch();
				// Infinite looping is set before the first start.
				if (id == 25 || id == 31) {
					p.setLoopCount(-1);
				}
				players[id] = p;
			} else if (p.getState() == Player.STARTED) {
				p.stop();
			}
			p.setMediaTime(0);
			p.start();
		} catch (Throwable e) {
			// no audio here: the game goes on silent
			soundBroken[id] = true;
			players[id] = null;
		}
	}

	static boolean isSoundPlaying(int id) {
		try {
			return id >= 0 && id < players.length && players[id] != null
					&& players[id].getState() == Player.STARTED;
		} catch (Throwable e) {
			return false;
		}
	}

	static void stopSound(int id) {
		try {
			if (isSoundPlaying(id)) {
				players[id].stop();
			}
		} catch (Throwable e) {
		}
	}

	static void vibrate(int ms) {
		try {
			display.vibrate(ms);
		} catch (Throwable e) {
		}
	}

	// ---- bullet time and stealth ----

	/**
	 * Real milliseconds a full energy bar (params[4]) lasts in bullet time, whatever the level's
	 * energy scale; bulletDrainRest keeps the fraction of a point between frames.
	 */
	private static final int BULLET_TIME_MS = 4000;
	private static int bulletDrainRest;

	static boolean bulletTimeUnlocked = true;
	/** The creature whose energy (params[5]) feeds bullet time: the hero. */
	static Creature bulletTimeUser;
	/**
	 * Set by a level's "stealth 1" line; nothing in play turns it on. While on, enemies within
	 * 48 px do not put a creature on guard, and poison tints the hero grey.
	 */
	static boolean stealthMode;

	private static boolean bulletTime;

	static boolean isBulletTime() {
		return bulletTime;
	}

	static void startBulletTime(int energy) {
		if (energy > 0) {
			bulletTime = true;
		}
	}

	static void stopBulletTime() {
		bulletTime = false;
	}

	static boolean isStealthMode() {
		return stealthMode;
	}

	// ---- game state and game over ----

	/** Lives left after this one; 0: death ends the game. */
	static int extraLives;
	/** 4: a life is lost, the level restarts next frame. */
	static int gameState;

	static boolean gameOver;
	private static int gameOverTime, gameOverShown;

	static boolean hasExtraLife() {
		return extraLives > 0;
	}

	static void setGameState(int state) {
		gameState = state;
	}

	/**
	 * Shows the game-over screen; after ms (Integer.MAX_VALUE: never) or a key pressed after 2 s,
	 * the level restarts. Calls while it shows are ignored.
	 */
	static void triggerGameOver(int ms, int unused1, int unused2) {
		if (!gameOver) {
			gameOver = true;
			gameOverTime = ms;
			gameOverShown = 0;
		}
	}

	private static void restart() {
		bulletTime = false;
		gameOver = false;
		gameState = 0;
		// the key that left game over, and the last try's counts, do not carry into the new one
		clearKeys();
		statCounters = new int[8];
		messageTime = dialogTime = hintTime = 0;
		selectedSlot = -1;
		pendingEvent = -1;
		stopShake();
		endFlash();
		// Every sound stops, the looping ones too.
		for (int i = 0; i < players.length; i++) {
			stopSound(i);
		}
		restartLevel();
	}

	// ---- screen effects ----

	/** Shake offsets in px, added to the camera by the frame loop. */
	static int shakeX, shakeY;
	private static int shakeTime, shakeAmpX, shakeAmpY, shakePeriod, shakeElapsed;

	/** Shakes the view for ms by ampX, ampY px, switching side every period ms. */
	static void shakeScreen(int ms, int ampX, int ampY, int period) {
		shakeTime = ms;
		shakeAmpX = ampX;
		shakeAmpY = ampY;
		// At least 1, as updateSystems divides by it.
		shakePeriod = Math.max(1, period);
		shakeElapsed = 0;
	}

	static void stopShake() {
		shakeTime = 0;
		shakeX = shakeY = 0;
	}

	/** Region frame of a sheet rotated by angle degrees (to the nearest quarter turn) about its centre. */
	static void drawRotated(SpriteSheet sheet, int frame, int x, int y, int angle, int unused) {
		if (sheet == null || sheet.image == null || frame < 0 || frame >= sheet.regionCount) {
			return;
		}
		int[] turns = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
		// Java's % keeps the sign, so 360 is added first: 44 gives quarter 0, 46 gives 1, -90
		// gives 3.
		int quarter = ((angle % 360 + 360 + 45) / 90) % 4;
		// The region is placed by its centre, so the rotation turns about the frame's middle.
		graphics.drawRegion(sheet.image, sheet.rx[frame], sheet.ry[frame], sheet.rw[frame], sheet.rh[frame],
				turns[quarter], x + sheet.rox[frame] + sheet.rw[frame] / 2, y + sheet.roy[frame] + sheet.rh[frame] / 2,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	/** drawRotated needs nothing prepared, so there is nothing to load. */
	static void startAnimation(SpriteSheet sheet, int frame) {
	}

	/** Nothing was loaded, so there is nothing to release. */
	static void releaseFrame(SpriteSheet sheet, int frame) {
	}

	/** A script's view coordinate (px, negative: keep) to fixed point. */
	static int convertX(int px) {
		// -1 is the value setViewX and setViewY ignore.
		return px < 0 ? -1 : toFixed(px);
	}

	static int convertY(int py) {
		return py < 0 ? -1 : toFixed(py);
	}

	/** Moves the view's left edge (fixed point); negative keeps it. */
	static void setViewX(int x) {
		if (x >= 0) {
			cameraX = x;
		}
	}

	static void setViewY(int y) {
		if (y >= 0) {
			cameraY = y;
		}
	}

	// ---- the hooks ----

	/** Once a frame before the objects update: timers, bullet time, shake, lives and game over. */
	static void updateSystems() {
		// Real time, so bullet time slows none of the overlays, the shake or the drain.
		int elapsed = realFrameTime;
		// State 4 costs a life and restarts the level before anything else this frame.
		if (gameState == 4) {
			extraLives--;
			restart();
			return;
		}
		if (gameOver) {
			// The time shown counts real ms.
			gameOverShown += elapsed;
			boolean anyKey = false;
			// Keys 1 to 19: the directions, fire, the keypad, * and #.
			for (int k = 1; k <= 19; k++) {
				// a fresh press, not a key still down from the fight
				anyKey |= isKeyHit(k);
			}
			// gameOverTime Integer.MAX_VALUE is never reached, so only a key ends that screen.
			if (gameOverShown >= gameOverTime || anyKey && gameOverShown >= 2000) {
				restart();
				return;
			}
		}
		// The hero is taken again every frame.
		bulletTimeUser = player;
		if (bulletTime) {
			Creature user = bulletTimeUser;
			if (user == null || user.params == null || user.isDead() || gameOver) {
				bulletTime = false;
			} else {
				// With params[4] = 30 at 40 ms frames: 40 * 30 = 1200, no point yet; the fourth
				// frame reaches 4800, takes 1 point and keeps 800, so 30 points last 4000 ms.
				bulletDrainRest += elapsed * user.params[4];
				user.params[5] -= bulletDrainRest / BULLET_TIME_MS;
				bulletDrainRest %= BULLET_TIME_MS;
				if (user.params[5] <= 0) {
					user.params[5] = 0;
					bulletTime = false;
				}
			}
		}
		messageTime -= elapsed;
		hintTime -= elapsed;
		// The end of the dialog also ends the offered slot.
		if (dialogTime > 0 && (dialogTime -= elapsed) <= 0) {
			selectedSlot = -1;
		}
		// Copied every frame, so devices stop highlighting as soon as selectedSlot is -1.
		linkedIndex = selectedSlot;
		if (flashObject != null && (flashTime -= elapsed) <= 0) {
			endFlash();
		}
		if (shakeTime > 0) {
			shakeElapsed += elapsed;
			if ((shakeTime -= elapsed) <= 0) {
				stopShake();
			} else {
				// The side flips every period: with 50 ms, ms 0 to 49 push +amp, 50 to 99 push
				// -amp.
				int side = (shakeElapsed / shakePeriod & 1) == 0 ? 1 : -1;
				shakeX = side * shakeAmpX;
				shakeY = side * shakeAmpY;
			}
		}
	}

	/** Once a frame after the world and the status line: the dialog, the message, the hint, game over. */
	static void drawOverlays() {
		Graphics g = graphics;
		if (dialogTime > 0 && dialogObject != null) {
			// drawLabel draws at the screen position, so it is brought up to date first.
			dialogObject.updateScreenPos();
			dialogObject.drawLabel(dialogText, 0, 0);
		}
		if (messageTime > 0) {
			drawTextBox(g, messageText, messageIcon, screenWidth / 2, 4, messageStyle);
		}
		if (hintTime > 0) {
			drawTextBox(g, getText(hintId), null, screenWidth / 2, 180, 2);
		}
		if (gameOver) {
			// Darkens the 224 px view only; corners inclusive, so 223 is its last row.
			fillTranslucentRect(g, 0, 0, screenWidth - 1, 223, 0xA0000000, 255, 255);
			g.setColor(0xFFFFFF);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
			g.drawString(getText(54), screenWidth / 2, 100, Graphics.HCENTER | Graphics.BASELINE);
			// The continue text shows after 2 s, when a key starts to count.
			if (gameOverShown >= 2000) {
				g.setFont(Font.getDefaultFont());
				g.drawString(getText(56), screenWidth / 2, 130, Graphics.HCENTER | Graphics.BASELINE);
			}
		}
	}

	//=========================================================
	// level: loading, tile queries and geometry
	//=========================================================

	/*
	 * Collision flags of a map cell (attribute bytes of the hidden flag layer, plus bit 4 from
	 * markTiles), as the callers' masks test them:
	 *   1  wall: blocks walking, pushed blocks, jumps, shots and blows
	 *   2  (free)
	 *   4  object: under the body box of an object marked by markTiles; never in the level file
	 *   8  ledge, low wall: blocks walking, pushed blocks, jumps and shots; blows reach over it
	 *  16  (free)
	 *  32  cover (tall grass): walkable; the hero searches on it instead of striking; stops pushed blocks
	 *  64  bars: block walking and blows; shots pass
	 * 128  water: blocks walking, pushed blocks and blows; shots and jumps pass over
	 * Masks: 205 isSolid (walking), 173 pushed blocks and the minigame probes, 197 the line of a
	 * blow, 9 the line of a shot, 13 jumps and walk paths, 32 cover, 4 objects. Cells outside the
	 * map are walls.
	 */
	static final int TILE_WALL = 1, TILE_OBJECT = 4, TILE_SOLID = 205;

	/** Map size in tiles, from the level's size line. */
	static int mapCols, mapRows;

	/** Number of the level loaded last. */
	static int levelNumber;

	/** TileAnimator layer holding the collision flags as its attributes; never drawn. */
	private static final int FLAG_LAYER = 4;

	/** 1 where markTiles put an object, by row * mapCols + col. */
	private static byte[] tileMarks;

	// the text nextWord reads (a level or a sheet) and the read position, only used while loading
	static byte[] parseText;
	static int parsePos;

	/**
	 * Loads /levels/&lt;number&gt;.txt (format in the header of levels/1.txt): the tile layers, the
	 * collision flags and the objects, replacing the objects of any earlier level, and sets
	 * player, partner, scrollSpeed and minigameMode. TileAnimator.init must have run.
	 */
	static void loadLevel(int number) {
		levelNumber = number;
		parseText = readLevel(number);
		parsePos = 0;
		GameObject.clearAll();
		player = null;
		partner = null;
		scrollSpeed = 0;
		minigameMode = false;
		stealthMode = false;
		for (int i = 0; i < TileAnimator.layerInfo.length; i++) {
			TileAnimator.allocLayer(i);
		}
		int layerCount = 0;
		mapCols = 0;
		mapRows = 0;
		byte[] header = null;
		byte[] flags = null;
		// map character -> {tile id, attribute, collision flags}
		int[][] legend = new int[128][];
		String word;
		while ((word = nextWord(false)) != null) {
			if (word.equals("size")) {
				mapCols = nextNumber();
				mapRows = nextNumber();
				// Header: columns then rows as 16-bit big-endian values, as readShort reads them.
				header = new byte[] {(byte) (mapCols >> 8), (byte) mapCols, (byte) (mapRows >> 8), (byte) mapRows};
				flags = new byte[mapCols * mapRows];
				tileMarks = new byte[mapCols * mapRows];
				// Bytes of -1 read as tile id -1 through readShort: the flag layer has no tiles.
				byte[] emptyIds = new byte[mapCols * mapRows * 2];
				for (int i = 0; i < emptyIds.length; i++) {
					emptyIds[i] = -1;
				}
				// The flags array is shared, so the layer lines below fill it in place.
				TileAnimator.loadLayer(FLAG_LAYER, header, emptyIds, flags, null, -1, 0, 0, 0);
				// 0 keeps the flag layer out of updateCamera's scrolling.
				TileAnimator.layerInfo[FLAG_LAYER][0] = 0;
			} else if (word.equals("scroll")) {
				scrollSpeed = nextNumber();
			} else if (word.equals("minigame")) {
				minigameMode = nextNumber() != 0;
			} else if (word.equals("stealth")) {
				stealthMode = nextNumber() != 0;
			} else if (word.equals("tile")) {
				char c = nextWord(true).charAt(0);
				// Java evaluates the arguments left to right: tile id, attribute, collision flags.
				legend[c & 127] = new int[] {nextNumber(), nextNumber(), nextNumber()};
			} else if (word.equals("layer")) {
				int sheet = nextNumber();
				int buffer = nextNumber();
				// Drawn layers are 0 to 3; index 4 is the flag layer.
				if (header == null || layerCount == FLAG_LAYER) {
					throw dataError("layer before size, or too many layers: ", String.valueOf(layerCount));
				}
				byte[] ids = new byte[mapCols * mapRows * 2];
				byte[] attrs = new byte[mapCols * mapRows];
				for (int row = 0; row < mapRows; row++) {
					String line = nextWord(false);
					// A row is one word, so it may hold no spaces or '#', and must be exactly
					// mapCols long.
					if (line == null || line.length() != mapCols) {
						throw dataError("wrong length of map row ", String.valueOf(row));
					}
					for (int col = 0; col < mapCols; col++) {
						int[] tile = legend[line.charAt(col) & 127];
						if (tile == null) {
							throw dataError("no tile line for a character in map row ", String.valueOf(row));
						}
						int cell = row * mapCols + col;
						// Tile ids are 16-bit big-endian, two bytes a cell.
						ids[cell << 1] = (byte) (tile[0] >> 8);
						ids[(cell << 1) + 1] = (byte) tile[0];
						attrs[cell] = (byte) tile[1];
						// Flags of all layers are ORed, so a cell solid in any layer is solid.
						flags[cell] |= tile[2];
					}
				}
				TileAnimator.loadLayer(layerCount, header, ids, attrs, spriteSheets[sheet], buffer, 0, 0, 0);
				layerCount++;
			} else if (word.equals("obj")) {
				// An object needs the map first, as mark uses the cell table made by size.
				if (header == null) {
					throw dataError("obj before size", "");
				}
				loadObject();
			} else {
				throw dataError("unknown word ", word);
			}
		}
		parseText = null;
		// Run after every object exists, so links by id may point forward in the file.
		GameObject.linkTargets();
		Creature.clearVisibleEnemies(true);
		if (player != null) {
			centerCamera(player, player.getX(), player.getY(), true);
		}
	}

	/** Loads the current level again, from the start. */
	static void restartLevel() {
		loadLevel(levelNumber);
	}

	/**
	 * One obj line: TYPE X Y SHEET SEQ, then options (see levels/1.txt). Type 10 is a Creature,
	 * 11 the device (TileWalker), 12 an Enemy, any other a GameObject; a grenade (28) is made by
	 * throwAt and thrown at the hero.
	 */
	private static void loadObject() {
		int type = nextNumber();
		int[] position = {toFixed(nextNumber()), toFixed(nextNumber()), 0};
		int sheet = nextNumber();
		int seq = nextNumber();
		// 24 zeros by default; a p line with more values gets an array of that size, and params it
		// does not give stay 0.
		int[] params = new int[24];
		int[] reach = null, body = null, attack = null;
		int id = 0, hp = 0, side = 0;
		boolean active = true, flip = false, mark = false, isPlayer = false, isPartner = false;
		String word;
		// Options are read to the end of the obj line.
		while ((word = nextWord(true)) != null) {
			if (word.equals("z")) {
				position[2] = toFixed(nextNumber());
			} else if (word.equals("id")) {
				id = nextNumber();
			} else if (word.equals("hp")) {
				hp = nextNumber();
			} else if (word.equals("side")) {
				side = nextNumber();
			} else if (word.equals("a")) {
				reach = nextBox();
			} else if (word.equals("b")) {
				body = nextBox();
			} else if (word.equals("c")) {
				attack = nextBox();
			} else if (word.equals("p")) {
				int count = nextNumber();
				if (count > params.length) {
					params = new int[count];
				}
				for (int i = 0; i < count; i++) {
					params[i] = nextNumber();
				}
			} else if (word.equals("off")) {
				active = false;
			} else if (word.equals("flip")) {
				flip = true;
			} else if (word.equals("mark")) {
				mark = true;
			} else if (word.equals("player")) {
				isPlayer = true;
			} else if (word.equals("partner")) {
				isPartner = true;
			} else {
				throw dataError("unknown obj option ", word);
			}
		}
		GameObject obj;
		if (type == 10) {
			obj = Creature.create(type, 0, position);
		} else if (type == 11) {
			obj = TileWalker.create(type, 0, position);
		} else if (type == 12) {
			obj = Enemy.create(type, 0, position);
		} else {
			obj = GameObject.create(type, position);
		}
		obj.id = id;
		// start runs after this, so an Enemy's hit points come from params[0], not from hp.
		obj.hitPoints = hp;
		obj.isFlipped = flip;
		if (sheet >= 0) {
			obj.setSheet(spriteSheets[sheet]);
		}
		if (seq >= 0) {
			obj.playSequence(seq, -1);
		}
		if (reach != null) {
			obj.setBoundsA(reach[0], reach[1], reach[2], reach[3]);
		}
		obj.bodyBox = body;
		if (attack != null) {
			obj.setAttackBox(attack[0], attack[1], attack[2], attack[3]);
		}
		obj.allocData(params, params.length);
		// start runs after allocData, so it sees the params.
		obj.start();
		if (type == 28) {
			// The hero's obj line must come before any grenade's.
			obj.throwAt(player.getX(), player.getY(), 0);
		}
		if (obj instanceof Creature) {
			Creature creature = (Creature) obj;
			creature.side = side;
			if (isPlayer) {
				player = creature;
				creature.initInventory();
			} else if (isPartner) {
				partner = creature;
			}
			// reset runs after side and the role are set.
			creature.reset();
		}
		if (active) {
			obj.activate();
		}
		if (mark) {
			// Marked after its position and bodyBox are set.
			markTiles(obj, 0, false);
		}
	}

	private static int[] nextBox() {
		return new int[] {nextNumber(), nextNumber(), nextNumber(), nextNumber()};
	}

	private static byte[] readLevel(int number) {
		String name = new StringBuffer("/levels/").append(number).append(".txt").toString();
		String text = readResource(name);
		if (text == null) {
			throw dataError("no resource ", name);
		}
		return text.getBytes();
	}

	/**
	 * The next word of the text being loaded (a level or a sheet): white space separates words and '#' starts a comment to the
	 * end of the line. With sameLine, null at the end of the line; otherwise null at the end of the
	 * text.
	 */
	static String nextWord(boolean sameLine) {
		byte[] text = parseText;
		while (parsePos < text.length) {
			// Bytes above 127 are negative here and so count as white space.
			int c = text[parsePos];
			if (c == '#') {
				while (parsePos < text.length && text[parsePos] != '\n') {
					parsePos++;
				}
			} else if (c == '\n' && sameLine) {
				// The position stays on the '\n', so further same-line calls also return null
				// until a call without sameLine moves past it.
				return null;
			} else if (c <= ' ') {
				parsePos++;
			} else {
				break;
			}
		}
		if (parsePos >= text.length) {
			return null;
		}
		int start = parsePos;
		while (parsePos < text.length && text[parsePos] > ' ') {
			parsePos++;
		}
		return new String(text, start, parsePos - start);
	}

	/** The next word as a decimal or 0x hex number. */
	static int nextNumber() {
		String word = nextWord(false);
		if (word == null) {
			throw dataError("number missing at the end", "");
		}
		try {
			if (word.startsWith("0x")) {
				// Hex above 0x7FFFFFFF does not parse and becomes a data error.
				return Integer.parseInt(word.substring(2), 16);
			}
			return Integer.parseInt(word);
		} catch (NumberFormatException e) {
			throw dataError("not a number: ", word);
		}
	}

	private static IllegalArgumentException dataError(String what, String value) {
		return new IllegalArgumentException(new StringBuffer(what).append(value).toString());
	}

	/** Signed 16-bit big-endian value at offset (the layer header and tile ids). */
	static int readShort(byte[] data, int offset) {
		// The low byte is masked as bytes are signed: 0x01, 0x2C gives 300; 0xFF, 0xFF gives -1.
		return (short) ((data[offset] << 8) | (data[offset + 1] & 255));
	}

	/** Level width in px. */
	static int getMapWidth() {
		return mapCols * 12;
	}

	/** Level height in px. */
	static int getMapHeight() {
		return mapRows * 12;
	}

	//=========================================================
	// tile queries
	//=========================================================

	/** True if the cell has any of the mask's flags, object marks included; outside = wall. */
	static boolean tileHasFlag(int col, int row, int mask) {
		if (col < 0 || row < 0 || col >= mapCols || row >= mapRows) {
			// Outside the map only masks with the wall bit match.
			return (mask & TILE_WALL) != 0;
		}
		int flags = TileAnimator.getTileAttr(FLAG_LAYER, col, row);
		// A mark adds the object bit on top of the map's own flags.
		if (tileMarks[row * mapCols + col] != 0) {
			flags |= TILE_OBJECT;
		}
		return (flags & mask) != 0;
	}

	/** tileHasFlag for the cell under a pixel. */
	static boolean hasTileFlag(int px, int py, int mask) {
		// Negative pixels become -1, since -5 / 12 would be column 0.
		return tileHasFlag(px < 0 ? -1 : px / 12, py < 0 ? -1 : py / 12, mask);
	}

	/** True if a pixel is in a cell nothing may walk into: walls, ledges, bars, water, objects. */
	static boolean isSolid(int px, int py) {
		return hasTileFlag(px, py, TILE_SOLID);
	}

	/**
	 * Like hasTileFlag but only the map's own flags: objects marked by markTiles do not count. The
	 * minigame probes use it to tell a wall beside the hero from any collision.
	 */
	static boolean checkTileBlocking(int px, int py, int mask) {
		int col = px < 0 ? -1 : px / 12;
		int row = py < 0 ? -1 : py / 12;
		if (col < 0 || row < 0 || col >= mapCols || row >= mapRows) {
			return (mask & TILE_WALL) != 0;
		}
		return (TileAnimator.getTileAttr(FLAG_LAYER, col, row) & mask) != 0;
	}

	/**
	 * Marks (mode 0) or clears (mode 1) the object flag of every cell under the object's bodyBox,
	 * so the queries see it as solid. A moving block clears its old cells and marks its new ones;
	 * freeze and a broken barrier clear. Nothing happens without a bodyBox. The boolean is unused.
	 */
	static void markTiles(GameObject obj, int mode, boolean unused) {
		int[] box = obj.bodyBox;
		if (box == null || tileMarks == null) {
			return;
		}
		int x = obj.getX() + box[0];
		int y = obj.getY() + box[1];
		// The box end is exclusive: x 10 and width 14 cover columns 0 and 1, as 23 / 12 is 1.
		// Cells are clamped to the map.
		int col0 = Math.max(0, x / 12);
		int row0 = Math.max(0, y / 12);
		int col1 = Math.min(mapCols - 1, (x + box[2] - 1) / 12);
		int row1 = Math.min(mapRows - 1, (y + box[3] - 1) / 12);
		byte value = (byte) (mode == 0 ? 1 : 0);
		for (int row = row0; row <= row1; row++) {
			for (int col = col0; col <= col1; col++) {
				// A cell holds one mark, not a count: clearing one object frees cells another
				// object also marks.
				tileMarks[row * mapCols + col] = value;
			}
		}
	}

	/**
	 * True if a cell with a mask flag lies on the line between two pixels, tested every 6 px.
	 * skipEnds leaves out the cells of the two end points (where the two creatures stand). ignored
	 * is unused (callers pass null).
	 */
	static boolean isLineBlocked(int x1, int y1, int x2, int y2, Object ignored, boolean skipEnds, int mask) {
		// 30 px apart: 30 / 6 + 1 = 6 steps, so 7 points 5 px apart, both ends included.
		int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / 6 + 1;
		int firstCol = x1 / 12, firstRow = y1 / 12, lastCol = x2 / 12, lastRow = y2 / 12;
		for (int i = 0; i <= steps; i++) {
			int x = x1 + (x2 - x1) * i / steps;
			int y = y1 + (y2 - y1) * i / steps;
			int col = x < 0 ? -1 : x / 12;
			int row = y < 0 ? -1 : y / 12;
			// With skipEnds, a wall in either end cell does not block.
			if (skipEnds && (col == firstCol && row == firstRow || col == lastCol && row == lastRow)) {
				continue;
			}
			if (tileHasFlag(col, row, mask)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if other is within reach of self in the facing given by direction flags (0x1010 left,
	 * 0x2040 right, 0x404 up, 0x900 down), by their pixel positions. Sideways: up to reach px ahead
	 * and less than depth px apart in y. Up or down: up to depth px ahead and reach / 2 px apart in
	 * x. The shape of GameObject's canMove, with both bands symmetric.
	 */
	static boolean isInReach(GameObject self, GameObject other, int direction, int reach, int depth) {
		int dx = other.getX() - self.getX();
		int dy = other.getY() - self.getY();
		if ((direction & 0x1010) != 0) {
			// Ahead includes 0 and reach; the depth band is strict: reach 20 and depth 8 take dx
			// -20 to 0 and dy -7 to 7.
			return dx <= 0 && dx >= -reach && Math.abs(dy) < depth;
		}
		if ((direction & 0x2040) != 0) {
			return dx >= 0 && dx <= reach && Math.abs(dy) < depth;
		}
		if ((direction & 0x404) != 0) {
			// Up and down take reach / 2 on each side inclusively: reach 20 allows dx -10 to 10.
			return dy <= 0 && dy >= -depth && Math.abs(dx) <= reach / 2;
		}
		if ((direction & 0x900) != 0) {
			return dy >= 0 && dy <= depth && Math.abs(dx) <= reach / 2;
		}
		return false;
	}

	//=========================================================
	// geometry
	//=========================================================

	/**
	 * True if two boxes {x, y, w, h} overlap. A box is in px relative to its object's pixel
	 * position, or absolute when the object is null; a null box never overlaps.
	 */
	static boolean intersects(int[] boxA, GameObject a, int[] boxB, GameObject b) {
		if (boxA == null || boxB == null) {
			return false;
		}
		int ax = boxA[0], ay = boxA[1], bx = boxB[0], by = boxB[1];
		if (a != null) {
			ax += a.getX();
			ay += a.getY();
		}
		if (b != null) {
			bx += b.getX();
			by += b.getY();
		}
		// Strict: boxes that only touch, one ending at x 10 and the other starting there, do not
		// overlap; rectsOverlap counts such edges.
		return ax < bx + boxB[2] && bx < ax + boxA[2] && ay < by + boxB[3] && by < ay + boxA[3];
	}

	/** True if the pixel lies in the box, placed as in intersects. */
	static boolean inBox(int px, int py, int[] box, GameObject obj) {
		if (box == null) {
			return false;
		}
		int x = box[0], y = box[1];
		if (obj != null) {
			x += obj.getX();
			y += obj.getY();
		}
		return px >= x && px < x + box[2] && py >= y && py < y + box[3];
	}

	/** Overlap of two rectangles given by their corners, edges included. */
	static boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
		return left1 <= right2 && left2 <= right1 && top1 <= bottom2 && top2 <= bottom1;
	}

	/** Length of the vector, rounded down. */
	static int distance(int dx, int dy) {
		// In long, as dx * dx overflows an int past 46340.
		long remainder = (long) dx * dx + (long) dy * dy;
		long root = 0;
		long bit = 1L << 62;
		// Starts at the largest power of 4 not above the sum; distance(3, 4) is 5 and distance(1,
		// 1) is 1.
		while (bit > remainder) {
			bit >>= 2;
		}
		while (bit != 0) {
			if (remainder >= root + bit) {
				remainder -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
			bit >>= 2;
		}
		return (int) root;
	}

	/** Squared distance of the two objects' pixel positions. */
	static int distanceSq(GameObject a, GameObject b) {
		int dx = a.getX() - b.getX();
		int dy = a.getY() - b.getY();
		// Stays in int range up to 32767 px on both axes.
		return dx * dx + dy * dy;
	}

	// tan of the midpoints between the 256ths of a turn 0 to 32, times 4096
	private static final short[] TAN_STEPS = {50, 151, 252, 353, 454, 556, 659, 763, 867, 973, 1080, 1188,
			1298, 1409, 1523, 1638, 1756, 1876, 1999, 2125, 2254, 2387, 2524, 2665, 2810, 2961, 3116, 3278,
			3446, 3622, 3805, 3997};

	/**
	 * Direction from the first point to the second in 256ths of a turn: 0 right, 64 up, 128 left,
	 * 192 down (screen y grows downward).
	 */
	static int angleBetween(int x1, int y1, int x2, int y2) {
		int dx = x2 - x1;
		// y is turned around so that up is positive.
		int dy = y1 - y2;
		int ax = Math.abs(dx), ay = Math.abs(dy);
		if (ax == 0 && ay == 0) {
			return 0;
		}
		// 0 to 4096: the smaller side over the larger, times 4096.
		int ratio = (int) ((long) Math.min(ax, ay) * 4096 / Math.max(ax, ay));
		int octant = 0;
		// From (0, 0) to (10, -10) the ratio is 4096, all 32 steps pass and the angle is 32, an
		// eighth of a turn.
		while (octant < 32 && TAN_STEPS[octant] <= ratio) {
			octant++;
		}
		// Steeper than 45 degrees is measured back from 64.
		int angle = ax >= ay ? octant : 64 - octant;
		if (dx < 0) {
			angle = 128 - angle;
		}
		if (dy < 0) {
			angle = 256 - angle;
		}
		// Wraps 256 to 0 for a point just below the x axis on the right.
		return angle & 255;
	}

	/**
	 * Direction from the first point to the second, {dx, dy}: with unit the vector of length 256,
	 * otherwise the plain difference. {0, 0} for the same point.
	 */
	static int[] getDirectionTo(int x1, int y1, int x2, int y2, boolean unit) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		int length = distance(dx, dy);
		if (!unit || length == 0) {
			return new int[] {dx, dy};
		}
		// Division rounds toward zero: (3, 4) has length 5 and gives {153, 204}.
		return new int[] {dx * 256 / length, dy * 256 / length};
	}
}
