/*
 * Checks what the player sees by sampling the frame through GameHarness.pixel after stepping
 * frames. Each sample is compared against the colour constants or against a pixel read before the
 * change. The frame counts that the assertion messages pair with seconds, such as 50 frames for
 * two seconds, set how long each box is expected to last.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Messages, hints, the item dialog's label and the status line. */
public class MessagesTest {

	/**
	 * 24-bit RGB values, compared directly with GameHarness.pixel results.
	 */
	private static final int WHITE = 0xFFFFFF, HINT_BLUE = 0xC8E0FF, RED = 0xE02020;

	private Creature hero;

	@Before
	public void startOnAFreshLevel() throws Exception {
		hero = GameHarness.freshLevel();
	}

	/** True if the colour shows somewhere on the row between x0 and x1. */
	private static boolean rowHas(int y, int x0, int x1, int color) {
		// Scans x0 up to x1 - 1 on a single row.
		for (int x = x0; x < x1; x++) {
			if (GameHarness.pixel(x, y) == color) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void aPickupShowsItsMessageAtTheTopForThreeSecondsAndItsIconInTheStatusLine() throws Exception {
		// Sampled before the pickup, so the later check can tell the box is gone by finding this
		// colour again.
		int floor = GameHarness.pixel(160, 12);
		hero.pickUpItem(1);
		GameHarness.step(1);
		assertEquals("Picked up: Medkit", GameEngine.messageText);
		assertEquals("the message box at the top of the view", WHITE, GameHarness.pixel(160, 12));
		int icon = GameHarness.pixel(120, 230);
		assertTrue("the medkit's icon in the status line", icon != 0);
		GameHarness.step(50);
		assertEquals("still there after two seconds", WHITE, GameHarness.pixel(160, 12));
		GameHarness.step(40);
		assertEquals("gone after three", floor, GameHarness.pixel(160, 12));
		// The status-line icon's pixel is unchanged after the message goes.
		assertEquals(icon, GameHarness.pixel(120, 230));
	}

	@Test
	public void theActionKeyOnASignShowsItsHintForFiveSeconds() throws Exception {
		GameObject sign = GameObject.findByIdNumber(32);
		hero.setPixelPosition(sign.getX(), sign.getY() + 2);
		GameHarness.step(1);
		GameHarness.hold(GameHarness.FIRE, 2);
		assertTrue("the hint box near the bottom of the view", rowHas(190, 60, 260, HINT_BLUE));
		GameHarness.step(100);
		assertTrue("still there after four seconds", rowHas(190, 60, 260, HINT_BLUE));
		GameHarness.step(40);
		assertFalse("gone after five", rowHas(190, 60, 260, HINT_BLUE));
	}

	@Test
	public void aRisingObstacleAnnouncesItselfWithTheHintBubbleForItsThreeSeconds() throws Exception {
		int below = GameHarness.pixel(160, 182);
		// a type-24 object of behaviour 11 (params[0]), made as the level loader makes one
		GameObject obstacle = GameObject.create(24, new int[] {GameEngine.toFixed(200), GameEngine.cameraY + GameEngine.toFixed(100), 0});
		obstacle.setSheet(GameEngine.spriteSheets[4]);
		obstacle.playSequence(0, -1);
		int[] params = new int[24];
		params[0] = 11;
		// Behaviour 11 goes in params[0] of a 24-slot block; start and activate then set the
		// object running like a loaded one.
		obstacle.allocData(params, params.length);
		obstacle.start();
		obstacle.activate();
		GameHarness.step(2);
		assertNotNull("the hint plays", hero.hintAnimator);
		int bubble = GameHarness.pixel(160, 182);
		assertTrue("the bubble is drawn above the bottom of the view", bubble != below);
		GameHarness.step(50);
		// Four frames of 744 ms make about 2976 ms, so the sequence plays past 2 s and is over by
		// 4 s.
		assertNotNull("its sequence (4 frames of 744 ms) still plays after 2 s", hero.hintAnimator);
		GameHarness.step(50);
		assertNull("and is over after 4 s", hero.hintAnimator);
		assertEquals(below, GameHarness.pixel(160, 182));
	}

	@Test
	public void theHealthBarShowsTheHealthLeft() throws Exception {
		hero.hitPoints = 50;
		GameHarness.step(1);
		assertEquals(RED, GameHarness.pixel(4, 230));
		assertEquals(RED, GameHarness.pixel(32, 230));
		// At 50 of 100 points, pixels 4 and 32 are red and 36 is empty, so the red ends between x
		// 32 and 36.
		assertEquals("half of the 60 px bar", 0, GameHarness.pixel(36, 230));
	}

	@Test
	public void anObjectLowInTheViewStaysAboveTheStatusLine() throws Exception {
		GameHarness.step(1);
		int strip = GameHarness.pixel(90, 225);
		// the start room's enemy, its feet 12 px below the view's bottom edge
		GameObject.findByIdNumber(12).setPixelPosition(90, GameEngine.toPixels(GameEngine.cameraY) + 236);
		GameHarness.step(1);
		// The status strip at this point is black (0) before the enemy moves there.
		assertEquals(0, strip);
		assertEquals("the strip is drawn over, not the enemy", strip, GameHarness.pixel(90, 225));
		assertTrue("the enemy above it", GameHarness.pixel(90, 220) != GameHarness.pixel(90, 200));
	}

	/** True if the colour shows in the box x0..x1, y0..y1. */
	private static boolean boxHas(int x0, int y0, int x1, int y1, int color) {
		// Clamps the top row at 0, since a label box can reach above the view.
		for (int y = Math.max(0, y0); y < y1; y++) {
			if (rowHas(y, x0, x1, color)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void anItemUsedOnAnObjectShowsItsDialogInTheObjectsLabelForTwoSeconds() throws Exception {
		GameObject cache = GameObject.findByIdNumber(73);
		hero.addItem(5, 0, false);
		// The hero stands 6 and 14 px off the cache's position, near enough for the action key to
		// use the key on it.
		hero.setPixelPosition(cache.getX() + 6, cache.getY() + 14);
		GameHarness.step(1);
		GameHarness.hold(GameHarness.FIRE, 2);
		assertEquals("Used: Key", GameEngine.dialogText);
		cache.updateScreenPos();
		int x = cache.screenX, y = cache.screenY - 16;
		assertTrue("a white label above the object", boxHas(x - 20, y - 30, x + 20, y, WHITE));
		GameHarness.step(55);
		assertFalse("for two seconds", boxHas(x - 20, y - 30, x + 20, y, WHITE));
	}
}
