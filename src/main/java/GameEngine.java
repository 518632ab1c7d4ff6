import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The engine: the MIDlet's Canvas, its frame loop on its own thread, input, time, the camera, the
 * level and the game systems. Everything the game code reaches is static and called as
 * GameEngine.X; only the lifecycle that GloftSHOL drives is on the instance.
 * Fixed point is 256 units a pixel; tiles are 12 pixels; the creatures' view is the top 320x224
 * of the 320x240 screen, above the status line.
 */
final class GameEngine extends Canvas implements Runnable {

	/** Set to -1 by GloftSHOL.destroyApp; ends the loop and the MIDlet. */
	static int exitCode;

	static GloftSHOL midlet;
	static Display display;
	static GameEngine instance;

	private Thread thread;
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
	/** Animation ticks of this frame (GameObject.getSpeed). */
	static int frameScale;
	static int frameCount;
	static boolean turbo;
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
	static boolean cheatsEnabled;
	static boolean debugMode;

	/** Per-draw effect state: drawFlags has bit n set while effect n is on, effectParams[n] its values. */
	static int drawFlags;
	static int[][] effectParams = new int[12][4];

	// key ids 0..31 as bits: held now, pressed since the last frame, and the same for the
	// alternate set
	private static int keysDown, keysHit, altDown, altHit;
	private static int keysHeld, keysPressed, altHeld, altPressed;

	GameEngine(GloftSHOL midlet, Display display) {
		GameEngine.midlet = midlet;
		GameEngine.display = display;
		instance = this;
		setFullScreenMode(true);
	}

	/** Loads the sheets and the level and readies the tile layers for the first frame. */
	final void initialize() {
		for (int i = 0; i < spriteSheets.length; i++) {
			spriteSheets[i] = SpriteSheet.load(i);
		}
		TileAnimator.init(screenWidth, screenHeight, screenWidth, screenHeight);
		GameObject.loadFont();
		loadLevel(1);
	}

	/** Starts or continues the frame loop. */
	final void resume() {
		display.setCurrent(this);
		clearKeys();
		lastFrame = 0;
		running = true;
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	/** Halts the frame loop; resume continues it. */
	final void pause() {
		running = false;
	}

	public final void run() {
		while (exitCode != -1) {
			long start = System.currentTimeMillis();
			if (running) {
				repaint();
				serviceRepaints();
			}
			long wait = 40 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 10 ? wait : 10);
			} catch (InterruptedException e) {
			}
		}
		thread = null;
		midlet.notifyDestroyed();
	}

	protected final void paint(Graphics g) {
		if (running && exitCode != -1) {
			frame(g);
		}
	}

	protected final void hideNotify() {
		clearKeys();
	}

	/** One frame: keys, time, logic, camera, then the layers, the objects and the hero's display. */
	static void frame(Graphics g) {
		graphics = g;
		keysHeld = keysDown;
		keysPressed = keysHit;
		altHeld = altDown;
		altPressed = altHit;
		keysHit = 0;
		altHit = 0;

		long now = System.currentTimeMillis();
		realFrameTime = lastFrame == 0 ? 40 : (int) (now - lastFrame);
		if (realFrameTime > 166) {
			realFrameTime = 166;
		}
		lastFrame = now;
		frameTime = isBulletTime() ? realFrameTime / 4 : realFrameTime;
		frameScale = frameTime;

		updateSystems();
		GameObject.updateAll();
		GameObject.scrollHint();
		updateCamera();

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		TileAnimator.drawLayers(g, -1);
		g.setClip(0, 0, screenWidth, screenHeight);
		GameObject.collectVisible();
		GameObject.applyTransforms();
		Creature.drawCrosshair();
		GameObject.drawHint();
		drawOverlays();
		frameCount++;
	}

	/** Auto-scroll, shake, then the layers' scroll from the camera. */
	private static void updateCamera() {
		if (scrollSpeed != 0 && !scrollStopped) {
			cameraY += frameTime * scrollSpeed * 12 / 1000;
		}
		clampCamera();
		playerX = player != null ? player.posX : cameraX;
		playerY = player != null ? ((GameObject) player).posY : cameraY;
		for (int i = 0; i < TileAnimator.layerInfo.length; i++) {
			if (TileAnimator.layerInfo[i][0] == 1) {
				TileAnimator.setPosition(i, toPixels(cameraX) + shakeX, toPixels(cameraY) + shakeY);
			}
		}
	}

	private static void clampCamera() {
		cameraX = Math.max(0, Math.min(cameraX, toFixed(getMapWidth() - screenWidth)));
		cameraY = Math.max(0, Math.min(cameraY, toFixed(getMapHeight() - screenHeight)));
	}

	/** Centres the view on the creature's pixel position; an auto-scrolling view keeps its y. */
	static void centerCamera(Creature creature, int px, int py, boolean snap) {
		cameraX = toFixed(px - screenWidth / 2);
		if (scrollSpeed == 0) {
			cameraY = toFixed(py - 112);
		}
		clampCamera();
	}

	// ---- input ----

	protected final void keyPressed(int keyCode) {
		int keys = keyBits(keyCode);
		keysDown |= keys;
		keysHit |= keys;
		keys = altKeyBits(keyCode);
		altDown |= keys;
		altHit |= keys;
	}

	protected final void keyReleased(int keyCode) {
		keysDown &= ~keyBits(keyCode);
		altDown &= ~altKeyBits(keyCode);
	}

	/**
	 * Key ids: 1-4 up, down, left, right; 5 fire; 7-15 the keypad 1-9 (digit + 6); 17 the * key;
	 * 19 the # key.
	 */
	private int keyBits(int keyCode) {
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

	static boolean isKeyHeld(int key) {
		return inputEnabled && (keysHeld & 1 << key) != 0;
	}

	static boolean isKeyPressed(int key) {
		return inputEnabled && (keysPressed & 1 << key) != 0;
	}

	static boolean isAltKeyHeld(int key) {
		return inputEnabled && (altHeld & 1 << key) != 0;
	}

	static boolean isAltKeyPressed(int key) {
		return inputEnabled && (altPressed & 1 << key) != 0;
	}

	/** Forgets every key, so a key still down must be pressed again. */
	static void clearKeys() {
		keysDown = keysHit = altDown = altHit = 0;
		keysHeld = keysPressed = altHeld = altPressed = 0;
	}

	// ---- conversions and numbers ----

	/** Fixed point to pixels. */
	static int toPixels(int fixed) {
		return fixed >> 8;
	}

	/** Pixels to fixed point. */
	static int toFixed(int px) {
		return px << 8;
	}

	/** Pixels to a tile index. */
	static int toTile(int px) {
		return px / 12;
	}

	/** A tile index to pixels. */
	static int fromTile(int tile) {
		return tile * 12;
	}

	/** A number from lo up to, not including, hi. */
	static int randomInt(int lo, int hi) {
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
		int r = ((c1 >> 16 & 255) * (100 - percent) + (c2 >> 16 & 255) * percent) / 100;
		int gr = ((c1 >> 8 & 255) * (100 - percent) + (c2 >> 8 & 255) * percent) / 100;
		int b = ((c1 & 255) * (100 - percent) + (c2 & 255) * percent) / 100;
		return r << 16 | gr << 8 | b;
	}

	/** Fills the rectangle in the current colour. */
	static void fillBox(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	/** Fills the corners' rectangle with the ARGB colour, its alpha blended over the frame. */
	static void fillTranslucentRect(Graphics g, int x1, int y1, int x2, int y2, int argb, int unused1, int unused2) {
		int w = x2 - x1 + 1;
		int h = y2 - y1 + 1;
		if (w <= 0 || h <= 0) {
			return;
		}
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
		for (int i = 0; i < width; i++) {
			g.drawLine(x1, y1 + i, x2, y2 + i);
		}
	}
}
