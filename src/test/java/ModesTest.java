/*
 * Turns engine-wide modes on through keys or static flags. Each mode is judged by the hero's
 * movement, his energy in params[5], enemy alertness or the ratio of frameTime to realFrameTime.
 * The modes are static engine state, so the @After switches all three off again for the next test.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Bullet time on the # key, stealth, and the minigame's alternate controls. */
public class ModesTest {

	private Creature hero;

	@Before
	public void startOnAFreshLevel() throws Exception {
		hero = GameHarness.freshLevel();
	}

	@After
	public void leaveTheModes() {
		GameEngine.stopBulletTime();
		GameEngine.minigameMode = false;
		GameEngine.stealthMode = false;
	}

	@Test
	public void poundTogglesBulletTimeWhichSlowsTheWorldAndSpendsEnergy() throws Exception {
		int energy = hero.params[5];
		GameHarness.hold(GameHarness.POUND, 4);
		assertTrue("# starts bullet time", GameEngine.isBulletTime());
		GameHarness.step(5);
		assertTrue("the world runs at a quarter of real time",
				GameEngine.frameTime * 4 <= GameEngine.realFrameTime && GameEngine.frameTime * 4 > GameEngine.realFrameTime - 4);
		assertTrue("it spends the hero's energy", hero.params[5] < energy);
		GameHarness.hold(GameHarness.POUND, 4);
		assertFalse("# again stops it, once however long it is held", GameEngine.isBulletTime());
	}

	@Test
	public void bulletTimeLastsAboutFourSecondsOnAFullBarAndStopsWhenTheEnergyIsGone() throws Exception {
		GameHarness.hold(GameHarness.POUND, 1);
		GameHarness.step(20);
		assertTrue("a full bar lasts longer than 1 s", GameEngine.isBulletTime());
		// Five energy left runs out within the 15 frames that follow.
		hero.params[5] = 5;
		GameHarness.step(15);
		assertFalse("empty energy ends bullet time", GameEngine.isBulletTime());
		assertEquals("and the world's time is real again", GameEngine.realFrameTime, GameEngine.frameTime);
	}

	@Test
	public void theHeroKeepsRealSpeedInBulletTime() throws Exception {
		hero.setPixelPosition(60, 84);
		int x = hero.getX();
		GameHarness.hold(GameHarness.RIGHT, 10);
		int normal = hero.getX() - x;
		hero.setPixelPosition(60, 84);
		GameHarness.hold(GameHarness.POUND, 1);
		assertTrue(GameEngine.isBulletTime());
		x = hero.getX();
		GameHarness.hold(GameHarness.RIGHT, 10);
		int slowed = hero.getX() - x;
		assertTrue("walked " + normal + " px normally", normal > 20);
		// Walking in bullet time must cover at least 70% of the normal walk over the same 10
		// frames.
		assertTrue("walked " + slowed + " px in bullet time, against " + normal, slowed * 10 >= normal * 7);
	}

	@Test
	public void inStealthModeAnEnemyNearTheHeroDoesNotNoticeHim() throws Exception {
		Enemy enemy = (Enemy) GameObject.findByIdNumber(12);
		GameEngine.stealthMode = true;
		// 30 px west of the enemy on its row, near enough to be seen once stealth is off.
		hero.setPixelPosition(enemy.getX() - 30, enemy.getY());
		GameHarness.step(10);
		assertFalse("unseen in stealth mode", enemy.isAlerted());
		GameEngine.stealthMode = false;
		GameHarness.step(2);
		assertTrue("seen without it", enemy.isAlerted());
	}

	@Test
	public void minigameArrowsSetTheHeroRunningAndTheKeypadDiagonalsStopAndTurnIt() throws Exception {
		GameEngine.minigameMode = true;
		hero.reset();
		int x = hero.getX();
		GameHarness.hold(GameHarness.LEFT, 3);
		GameHarness.step(3);
		assertTrue("the hero runs left and keeps running", hero.getX() < x - 6);
		// A keypad digit goes to hold as its character code.
		GameHarness.hold('9', 2);
		x = hero.getX();
		GameHarness.step(4);
		assertEquals("keypad 9, an alternate key only, stops the hero", x, hero.getX());
		// 0x900 | 0x2040 gives 0x2940 as the expected moveFlags.
		assertEquals("and turns it down and right", 0x900 | 0x2040, hero.moveFlags);
	}
}
