/*
 * Drives the hero's health through the running engine. Each test gets a fresh level from
 * GameHarness, then either puts the hero on a trap looked up by id number or sets his fields
 * directly. It steps frames and checks hitPoints, state, the poison flag and drawn pixels. The
 * game-over test goes on to press FIRE on the game-over screen and checks that a new player object
 * replaces the old one.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Traps, poison, damage, knock-down, death, game over and the restart. */
public class HealthTest {

	private Creature hero;

	@Before
	public void startOnAFreshLevel() throws Exception {
		hero = GameHarness.freshLevel();
	}

	/**
	 * minigameMode and extraLives are static engine fields, so they are cleared after each test to
	 * keep one test's mode out of the next.
	 */
	@After
	public void leaveTheModes() {
		GameEngine.minigameMode = false;
		GameEngine.extraLives = 0;
	}

	/** Puts the hero on the trap with this id in the hall west. */
	private void stepOn(int id) throws InterruptedException {
		GameObject trap = GameObject.findByIdNumber(id);
		// The hero goes two pixels below the trap's position, then one frame runs, so the contact
		// is already handled when the caller looks.
		hero.setPixelPosition(trap.getX(), trap.getY() + 2);
		GameHarness.step(1);
	}

	/** Whether the middle of the hero's 16 x 24 sprite shows the colour of the region drawn. */
	private boolean drawnPlain() {
		SpriteSheet sheet = hero.actions.sheet;
		int region = sheet.getFrameRegion(hero.actions.sequenceId, hero.actions.frameIndex);
		int[] rgb = new int[1];
		// Reads the single pixel at the middle (8, 12) of the current frame's region straight from
		// the sheet image. Masking off the alpha byte puts it in the same 24-bit form that the
		// GameHarness.pixel result is compared in.
		sheet.image.getRGB(rgb, 0, 1, sheet.rx[region] + 8, sheet.ry[region] + 12, 1, 1);
		return GameHarness.pixel(hero.screenX, hero.screenY - 12) == (rgb[0] & 0xFFFFFF);
	}

	/** Steps until the game-over screen shows, at most n frames. */
	private void stepUntilGameOver(int n) throws InterruptedException {
		for (int i = 0; i < n && !GameEngine.gameOver; i++) {
			GameHarness.step(1);
		}
	}

	@Test
	public void theSpikesKnockTheHeroDownUntilItDiesThenGameOverRestartsTheLevel() throws Exception {
		stepOn(31);
		GameHarness.step(2);
		assertEquals("the spikes knock the hero down", 100, hero.state);
		assertEquals("for 20", 80, hero.hitPoints);
		// The spikes took 20 from 100. With 15 left, the hits that follow are enough to kill him.
		hero.hitPoints = 15;
		stepOn(31);
		// Waits at most 60 frames for the knock-down to end, so the next step onto the spikes
		// meets a standing hero.
		for (int i = 0; i < 60 && hero.state == 100; i++) {
			GameHarness.step(1);
		}
		stepOn(31);
		stepUntilGameOver(100);
		assertTrue("the hero is dead", hero.isDead());
		assertTrue("the game-over screen shows", GameEngine.gameOver);

		GameHarness.hold(GameHarness.FIRE, 2);
		assertTrue("a key in the first two seconds does not leave it", GameEngine.gameOver);
		GameHarness.hold(GameHarness.FIRE, 55);
		assertTrue("nor does a key kept down past them", GameEngine.gameOver);
		// Non-zero counters here mean the zero sum checked after the restart proves the restart
		// resets them.
		GameEngine.statCounters[1] = GameEngine.statCounters[3] = 1;
		GameHarness.hold(GameHarness.FIRE, 2);
		assertFalse("a key pressed after two seconds restarts", GameEngine.gameOver);
		assertNotSame("the level is loaded again", hero, GameEngine.player);
		assertTrue("the key that restarted does not make the new hero punch", GameEngine.player.state != 8);
		assertEquals("the dog tags and kills counted anew", 0, GameEngine.statCounters[1] + GameEngine.statCounters[3]);
		assertEquals(100, GameEngine.player.hitPoints);
		assertEquals(54, GameEngine.player.getX());
	}

	@Test
	public void poisonGasCostsAPointPerIntervalWhileTouchedAndForASecondAfterAndTintsTheHero() throws Exception {
		stepOn(30);
		GameHarness.step(24);
		int hp = hero.hitPoints;
		// The bounds 94..97 accept three to six points lost over these 24 frames.
		assertTrue("about a point each 250 ms: lost " + (100 - hp), hp <= 97 && hp >= 94);
		assertTrue(hero.isPoisoned());
		assertFalse("the poisoned hero is drawn tinted", drawnPlain());
		hero.setPixelPosition(90, 312);
		GameHarness.step(50);
		assertFalse("the poison wears off a second after leaving the gas", hero.isPoisoned());
		assertTrue("and the tint with it", drawnPlain());
		assertTrue("and costs a few points on the way", hero.hitPoints < hp && hero.hitPoints >= hp - 6);
		int cured = hero.hitPoints;
		// Ten more frames with no change in hitPoints show the drain has stopped.
		GameHarness.step(10);
		assertEquals(cured, hero.hitPoints);
	}

	@Test
	public void poisonAtOnePointKnocksTheHeroDownAndLeavesHimThePoint() throws Exception {
		hero.hitPoints = 1;
		stepOn(30);
		GameHarness.step(12);
		assertEquals("poison's last point is a knock-down", 100, hero.state);
		assertEquals("that does not drain it", 1, hero.hitPoints);
		assertFalse(hero.isDead());
	}

	@Test
	public void inTheMinigameATrapCostsTenOnceAndHoldsTheHeroForASecond() throws Exception {
		GameEngine.minigameMode = true;
		hero.reset();
		// as the minigame's traps (GameObject types 24, 66 and others) catch the hero
		hero.stunTime = 1000;
		hero.trapped = true;
		// The ten points are already gone after 5 frames; the unchanged 90 thirty frames later
		// shows the trap charged only once.
		GameHarness.step(5);
		assertEquals(90, hero.hitPoints);
		assertTrue(hero.trapped);
		GameHarness.step(30);
		assertFalse("a second later the hero is free", hero.trapped);
		assertEquals(90, hero.hitPoints);
	}
}
