import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The direction keys and the keypad move the hero, walls stop him, the view and the layers
 * follow. Most of it runs in the middle room's open south part (x 252..456, y 120..168).
 */
public class MoveTest {

	@Before
	public void startGame() throws Exception {
		GameHarness.start();
		// a brawler: a gunner with an enemy in view aims instead (see the last test)
		GameEngine.player.side = 0;
	}

	/** Puts the hero at a pixel position and lets him settle. */
	private static Creature placeHero(int px, int py) throws InterruptedException {
		Creature hero = GameEngine.player;
		hero.setPixelPosition(px, py);
		// 12 frames let the hero settle at the new position before a test measures.
		GameHarness.step(12);
		return hero;
	}

	/** The first tile layer the engine draws and scrolls. */
	private static int[] drawnLayer() {
		for (int[] info : TileAnimator.layerInfo) {
			// info[0] 1 marks a drawn tile layer; info[12] and info[13] hold its scroll x and y in
			// pixels.
			if (info[0] == 1) {
				return info;
			}
		}
		throw new AssertionError("no tile layer");
	}

	@Test
	public void holdingRightWalksTheHeroAndTheViewAndLayersFollow() throws Exception {
		Creature hero = placeHero(330, 150);
		int camera = GameEngine.cameraX;
		GloftSHOL.game.keyPressed(GameHarness.RIGHT);
		GameHarness.step(8);
		int x1 = hero.getX();
		GameHarness.step(8);
		int x2 = hero.getX();
		GloftSHOL.game.keyReleased(GameHarness.RIGHT);
		GameHarness.step(12);
		int stopped = hero.getX();
		GameHarness.step(5);
		// 12 px past the start of 330 after 8 frames.
		assertTrue("a held key walks him: " + x1, x1 > 342);
		assertTrue("and keeps walking him: " + x1 + " -> " + x2, x2 > x1 + 12);
		assertEquals("he stops when the key is let go", stopped, hero.getX());
		assertEquals(150, hero.getY());
		assertTrue(GameEngine.cameraX > camera);
		// The view is 320 px wide, so centring puts its left edge 160 px left of the hero.
		assertEquals("the view is centred on him", hero.getX() - 160, GameEngine.toPixels(GameEngine.cameraX));
		assertEquals("the layer scrolls with the view", GameEngine.toPixels(GameEngine.cameraX), drawnLayer()[12]);
		assertEquals(GameEngine.toPixels(GameEngine.cameraY), drawnLayer()[13]);
	}

	@Test
	public void aMoveTargetWithNoDistanceOrNoSpeedIsReachedAtOnce() throws Exception {
		Creature hero = placeHero(330, 150);
		hero.setMoveTarget(-1, -1, 5, 0);
		GameHarness.step(1);
		assertEquals(330, hero.getX());
		hero.setMoveTarget(354, 150, 0, 0);
		// frameScale is set directly because stepTowardTarget is called here without a frame.
		GameEngine.frameScale = 40;
		assertTrue(hero.stepTowardTarget());
		assertEquals("with neither speed nor time he is there at once", 354, hero.getX());
	}

	@Test
	public void onLayersWithInvertedRowsTheTileProbesCountRowsFromTheBottom() throws Exception {
		// Rows are 12 px high; each probe is at a row's middle, 6 px down.
		int rows = GameEngine.getMapHeight() / 12;
		boolean[] walls = new boolean[rows];
		for (int r = 0; r < rows; r++) {
			walls[r] = GameEngine.checkTileBlocking(66, r * 12 + 6, GameEngine.TILE_WALL);
		}
		for (int[] info : TileAnimator.layerInfo) {
			// Flag 8 of info[14] inverts the rows: with 30 rows, row 0 then reads what row 29
			// held.
			info[14] |= 8;
		}
		try {
			for (int r = 0; r < rows; r++) {
				assertEquals("row " + r, walls[rows - 1 - r], GameEngine.checkTileBlocking(66, r * 12 + 6, GameEngine.TILE_WALL));
			}
		} finally {
			// Cleared in finally so a failing assertion does not leave the layers inverted for
			// later tests.
			for (int[] info : TileAnimator.layerInfo) {
				info[14] &= ~8;
			}
		}
	}

	@Test
	public void aOneFrameTapTurnsTheHeroWithoutAStep() throws Exception {
		Creature hero = placeHero(380, 150);
		GameHarness.hold(GameHarness.RIGHT, 3);
		GameHarness.step(12);
		assertEquals(1, hero.dirX);
		int x = hero.getX();
		GameHarness.hold(GameHarness.LEFT, 1);
		GameHarness.step(3);
		assertEquals("the fresh press turns him", -1, hero.dirX);
		// A single-frame press moves no pixel.
		assertEquals("a tap is no step", x, hero.getX());
	}

	@Test
	public void wallsStopTheHero() throws Exception {
		// the middle room's west wall (x 240..252) and the map's top row (y 0..12)
		Creature hero = placeHero(290, 40);
		GameHarness.hold(GameHarness.LEFT, 20);
		GameHarness.step(5);
		// The wall spans x 240..252, so the hero must stop between 252 and 261.
		assertTrue("he reached the wall: " + hero.getX(), hero.getX() < 262);
		assertTrue("but not into it: " + hero.getX(), hero.getX() >= 252);
		assertEquals(40, hero.getY());
		int x = hero.getX();
		GameHarness.hold(GameHarness.UP, 20);
		GameHarness.step(5);
		assertEquals(x, hero.getX());
		// The top row spans y 0..12, so the hero stops between 12 and 21.
		assertTrue("he stops under the top wall: " + hero.getY(), hero.getY() >= 12 && hero.getY() < 22);
	}

	@Test
	public void keypadDigitsMoveDiagonallyAndStraight() throws Exception {
		Creature hero = placeHero(380, 150);
		GameHarness.hold('3', 10); // up-right
		GameHarness.step(12);
		assertTrue("3 moves right: " + hero.getX(), hero.getX() > 390);
		assertTrue("and up: " + hero.getY(), hero.getY() < 140);
		int x = hero.getX(), y = hero.getY();
		GameHarness.hold('7', 10); // down-left
		GameHarness.step(12);
		assertTrue(hero.getX() < x - 10);
		assertTrue(hero.getY() > y + 10);
		x = hero.getX();
		y = hero.getY();
		GameHarness.hold('2', 10); // up
		GameHarness.step(12);
		assertEquals(x, hero.getX());
		assertTrue(hero.getY() < y - 10);
		y = hero.getY();
		GameHarness.hold('6', 10); // right
		GameHarness.step(12);
		assertTrue(hero.getX() > x + 10);
		assertEquals(y, hero.getY());
	}

	@Test
	public void theViewStopsAtTheMapEdgesAndShowsTheBottomRowAboveTheStatusLine() throws Exception {
		placeHero(30, 340);
		assertEquals(0, GameEngine.cameraX);
		// The map is 360 px high and the view 224, so cameraY stops at 136.
		assertEquals("the view's bottom is the map's bottom", 360 - 224, GameEngine.toPixels(GameEngine.cameraY));
		assertEquals(360 - 224, drawnLayer()[13]);
		// the bottom wall row (y 348..360) is drawn at 212..224, the colour of the left wall
		int wall = GameHarness.pixel(3, 100);
		assertEquals(wall, GameHarness.pixel(250, 218));
		assertTrue(wall != GameHarness.pixel(250, 200));
		placeHero(700, 20);
		// The map is 720 px wide and the view 320, so cameraX stops at 400.
		assertEquals(720 - 320, GameEngine.toPixels(GameEngine.cameraX));
		assertEquals(0, GameEngine.cameraY);
		assertEquals(720 - 320, drawnLayer()[12]);
	}

	@Test
	public void aGunnerAimingAtAnEnemyInViewStillWalksWithAHeldKey() throws Exception {
		// the hall's west part: the enemies there are in view, so a gunner aims (state 6)
		GameEngine.player.side = 1;
		try {
			Creature hero = placeHero(100, 200);
			GameHarness.hold(GameHarness.RIGHT, 1); // turns him towards them
			GameHarness.step(3);
			assertEquals("he aims", 6, hero.state);
			GameHarness.hold(GameHarness.DOWN, 10);
			// Ten frames of DOWN from y 200 must take him past 224 even while aiming.
			assertTrue("a held key walks him: " + hero.getY(), hero.getY() > 224);
		} finally {
			// Restored in finally so a failure leaves the hero a brawler again.
			GameEngine.player.side = 0;
		}
	}
}
