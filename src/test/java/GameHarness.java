import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet in MicroEmulator's Headless host, as a phone starts it, then holds its loop
 * so that a test steps frames itself and presses keys through the engine's Canvas.
 */
final class GameHarness {

	static Image SCREEN;

	private GameHarness() {
	}

	/** Starts the game once per test JVM and pauses its own loop. */
	static GameEngine start() throws Exception {
		// GloftSHOL.game is static, so only the first test in the JVM starts Headless.
		if (GloftSHOL.game == null) {
			org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--device", "device/device.xml", "GloftSHOL"});
			// This waits at most 200 × 50 ms = 10 s for the game Canvas to be shown.
			for (int i = 0; i < 200 && (GloftSHOL.game == null || Display.getDisplay(GloftSHOL.instance).getCurrent() != GloftSHOL.game); i++) {
				Thread.sleep(50);
			}
		}
		if (SCREEN == null) {
			// Frames are drawn into this 320x240 image so that pixel can read them back.
			SCREEN = Image.createImage(320, 240);
		}
		// Pausing stops the game's own loop, so step is the only thing that runs frames.
		GloftSHOL.instance.pauseApp();
		Thread.sleep(100);
		return GloftSHOL.game;
	}

	/** Starts the game and restarts its level the game's own way, as after a lost life; returns the hero. */
	static Creature freshLevel() throws Exception {
		start();
		GameEngine.setGameState(4);
		step(2);
		GameEngine.extraLives = 0;
		return GameEngine.player;
	}

	/** Runs n frames of about 40 ms each. */
	static void step(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			// Sleeping first gives each frame about 40 ms of real time.
			Thread.sleep(40);
			GameEngine.frame(SCREEN.getGraphics());
		}
	}

	/** Holds a phone key for n frames, then lets it go. */
	static void hold(int keyCode, int n) throws InterruptedException {
		GloftSHOL.game.keyPressed(keyCode);
		step(n);
		GloftSHOL.game.keyReleased(keyCode);
		// One more frame lets the release be seen before the caller continues.
		step(1);
	}

	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		SCREEN.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is dropped so that pixels compare as plain RGB.
		return rgb[0] & 0xFFFFFF;
	}

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static final int STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND;
}
