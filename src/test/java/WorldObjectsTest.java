/*
 * Checks the objects of the right room of level 1 by restarting the level before each test, moving
 * the player by pixel position, stepping GameHarness frames and reading the objects found by id.
 * Unlike the east-hall tests, placeHero steps no frame, so each test steps itself or relies on its
 * stepUntil helper, whose waits are bounded. Tile checks pass pixel coordinates divided by 12 to
 * tileHasFlag, and statCounters entries are read before an action so an exact increase of one can
 * be asserted.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Types 5, 13, 14, 16, 17, 19, 20, 21, 23 and 24: the objects of the right room of level 1
 * (ids 501-511) do what their GameObject.update branch does while the game runs.
 */
public class WorldObjectsTest {

	@Before
	public void freshLevel() throws Exception {
		GameHarness.start();
		// No frame is stepped after the restart, so object 501 still exists when the first test
		// looks for it.
		GameEngine.restartLevel();
	}

	private static GameObject obj(int id) {
		return GameObject.findByIdNumber(id);
	}

	private static void placeHero(int x, int y) {
		GameEngine.player.setPixelPosition(x, y);
	}

	/** Steps up to n frames until the condition holds; returns whether it did. */
	private interface Check {
		boolean ok();
	}

	/**
	 * The check runs before every step, so a condition already true returns at once; after n steps
	 * a last check gives the result.
	 */
	private static boolean stepUntil(int n, Check check) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			if (check.ok()) {
				return true;
			}
			GameHarness.step(1);
		}
		return check.ok();
	}

	// ---- effects and pickups: 5, 16 ----

	@Test
	public void effectWithNothingLeftToPlayRemovesItself() throws Exception {
		assertNotNull(obj(501));
		GameHarness.step(2);
		assertNull(obj(501));
	}

	@Test
	public void countedPickupIsTakenByTouchAndCounted() throws Exception {
		GameObject pickup = obj(504);
		// Counter 1 is read before the touch, so the pickup must raise it by exactly one.
		int counted = GameEngine.statCounters[1];
		placeHero(520, 126);
		GameHarness.step(2);
		assertTrue(pickup.isFrozen());
		assertEquals(counted + 1, GameEngine.statCounters[1]);
	}

	// ---- breakables: 13, 14 ----

	@Test
	public void damageableBreaksUnderTheHerosBlowAndFreesItsCells() throws Exception {
		GameObject wall = obj(502);
		// 648 / 12 and 66 / 12 give cell (54, 5), whose flag 4 is set before the break and cleared
		// once the wall has broken.
		assertTrue(GameEngine.tileHasFlag(648 / 12, 66 / 12, 4));
		placeHero(628, 72);
		// One frame of RIGHT before the blows.
		GameHarness.hold(GameHarness.RIGHT, 1);
		// Up to six presses of fire, each followed by eight frames, stopping as soon as params[3]
		// reaches 2.
		for (int i = 0; i < 6 && wall.params[3] != 2; i++) {
			GameHarness.hold(GameHarness.FIRE, 1);
			GameHarness.step(8);
		}
		assertEquals("the blow starts the break", 2, wall.params[3]);
		assertTrue(stepUntil(50, () -> wall.params[2] == 2));
		assertEquals(50, wall.actions.sequenceId);
		assertFalse(GameEngine.tileHasFlag(648 / 12, 66 / 12, 4));
	}

	@Test
	public void flyingCrateSlidesBreaksAndLeavesItsItems() throws Exception {
		GameObject crate = obj(503);
		int x0 = crate.getX();
		GameHarness.step(3);
		assertTrue("it slides right", crate.getX() > x0);
		assertTrue(stepUntil(80, crate::isFrozen));
		// The crate stops between 90 and 110 px right of where it started.
		assertTrue(crate.getX() - x0 >= 90 && crate.getX() - x0 <= 110);
		int found = 0;
		for (GameObject o = GameObject.firstActor[0]; o != null; o = o.next) {
			// Counts live type-16 objects at the crate's final x whose params[6] is 4 or 1;
			// exactly two must be found.
			if (o.type == 16 && !o.isFrozen() && o.getX() == crate.getX() && (o.params[6] == 4 || o.params[6] == 1)) {
				found++;
			}
		}
		assertEquals("items [1] and [2] lie where it broke", 2, found);
	}

	// ---- movers: 17, 20, 21 ----

	@Test
	public void blockSlidesAwayWhenTheHeroComesNearAndStops() throws Exception {
		GameObject block = obj(505);
		GameHarness.step(5);
		assertEquals("it waits for the hero", 552, block.getX());
		placeHero(522, 126);
		GameHarness.step(2);
		assertEquals(1, block.params[6]);
		assertTrue(stepUntil(100, () -> block.params[6] == 0));
		// The final x is at least 600 and a multiple of 12, so the block ends on a cell, whose
		// row-11 flag 4 is then checked while cell 45 is clear.
		assertTrue("it slid several cells right", block.getX() >= 600 && block.getX() % 12 == 0);
		assertTrue(GameEngine.tileHasFlag(block.getX() / 12, 11, 4));
		assertFalse(GameEngine.tileHasFlag(45, 11, 4));
	}

	@Test
	public void moverFollowsItsRouteAndHoldsTheHeroOnIt() throws Exception {
		GameObject mover = obj(508);
		GameHarness.step(10);
		assertTrue("first toward route point 591", mover.getX() < 600 && mover.getY() == 36);
		assertTrue(stepUntil(150, () -> mover.getX() == 516));
		assertTrue("then on to 592", stepUntil(60, () -> mover.getX() > 530));
		// The hero is put at the mover's x 14 px below its y of 36; one frame later his y is 36.
		placeHero(mover.getX(), 50);
		GameHarness.step(1);
		assertEquals(36, GameEngine.player.getY());
	}

	@Test
	public void critterRunsFromTheHero() throws Exception {
		GameObject critter = obj(509);
		GameHarness.step(2);
		assertEquals(684, critter.getX());
		assertEquals(44, critter.getY());
		// Same x as the critter, 18 px below it, so the hero is close enough for params[2] to
		// become 1 in one frame.
		placeHero(684, 62);
		GameHarness.step(1);
		assertEquals(1, critter.params[2]);
		GameHarness.step(2);
		assertTrue(critter.getX() != 684 || critter.getY() != 44);
	}

	@Test
	public void critterUnderTheMoverBlinksAndIsGone() throws Exception {
		GameObject critter = obj(509);
		assertTrue(stepUntil(300, () -> critter.params[2] == 3));
		boolean blinked = false;
		// The flag is collected over every frame until the critter freezes, so a blink seen on any
		// frame counts.
		for (int i = 0; i < 120 && !critter.isFrozen(); i++) {
			GameHarness.step(1);
			blinked |= critter.hasFlag(64);
		}
		assertTrue(blinked);
		assertTrue(critter.isFrozen());
	}

	// ---- enemies' kin: 19, 23, 24 ----

	@Test
	public void groupLinesUpItsMemberAndSoundsTheAlarm() throws Exception {
		GameObject post = obj(506);
		Enemy member = (Enemy) obj(507);
		assertTrue(stepUntil(60, () -> member.getX() == 540 && member.getY() == 82));
		assertEquals(540, member.homePos[0]);
		assertEquals(0, post.params[1]);
		// No frame is stepped here; stepUntil does the stepping while waiting for phase 1.
		placeHero(560, 130);
		assertTrue("a member engaged: phase 1", stepUntil(40, () -> post.params[1] == 1));
	}

	@Test
	public void groupPostPlaysOutAndFreesItsCellsWhileTheHeroStaysAtIt() throws Exception {
		GameObject post = obj(506);
		GameHarness.step(20);
		placeHero(540, 100);
		assertTrue(stepUntil(40, () -> post.params[1] == 1));
		assertTrue(stepUntil(80, () -> post.params[1] == 2));
		// Cell (45, 5) is cleared within 60 frames of phase 2 while the hero stays at the post.
		assertTrue(stepUntil(60, () -> !GameEngine.tileHasFlag(540 / 12, 66 / 12, 4)));
	}

	@Test
	public void grabberHoldsAndTrapsTheHeroWhoWalksIntoIt() throws Exception {
		GameObject grabber = obj(510);
		GameHarness.step(3);
		assertEquals(672, grabber.getX());
		placeHero(652, 132);
		// The grabber reaches aiState 7 and traps the hero without moving from x 672.
		assertTrue(stepUntil(60, () -> grabber.aiState == 7));
		assertTrue(GameEngine.player.trapped);
		assertEquals(672, grabber.getX());
	}

	@Test
	public void runnerStartsWhenTheHeroComesAndIsGoneAfterTheTouch() throws Exception {
		GameObject runner = obj(511);
		GameHarness.step(5);
		assertEquals("it waits while off screen", 690, runner.getX());
		// Counter 3 is read before the hero comes near, so the touch must add exactly one.
		int kills = GameEngine.statCounters[3];
		placeHero(600, 114);
		GameHarness.step(4);
		assertTrue(runner.getX() < 690);
		assertTrue("the touch counts a kill", stepUntil(60, () -> GameEngine.statCounters[3] == kills + 1));
		// done: it plays its hit sequence where it stands, keeping its id, then freezes (gone)
		assertEquals(12, runner.actions.sequenceId);
		// The runner's x is kept to show it does not move during its hit sequence.
		int x = runner.getX();
		GameHarness.step(2);
		assertEquals(x, runner.getX());
		assertSame(runner, obj(511));
		assertTrue(stepUntil(60, () -> runner.isFrozen()));
		// After it freezes the counter is still only one higher, so the touch was counted once.
		assertEquals(kills + 1, GameEngine.statCounters[3]);
	}
}
