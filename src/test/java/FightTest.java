import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Melee: the attack key (5) starts combos on the enemy in reach, which is hit, knocked down
 * and dies, and the kill count rises. Grabbing: the attack key next to a grabbable enemy grabs and
 * throws it. Level 1: the hero is side 0; in the hall west enemy 10 (shielded) is to fight and
 * enemy 11 (shielded, grabbable) to grab.
 */
public class FightTest {

	@Before
	public void freshLevel() throws Exception {
		GameHarness.start();
		GameEngine.restartLevel();
		// out of play: the partner's target in the start room, whose kill would add to the count
		enemy(12).freeze();
		GameHarness.step(1);
	}

	private static Enemy enemy(int id) {
		return (Enemy) GameObject.findByIdNumber(id);
	}

	/** The hero at (x, y), turned right by a tap. */
	private static Creature heroFacingRight(int x, int y) throws Exception {
		Creature hero = GameEngine.player;
		hero.setPixelPosition(x, y);
		GameHarness.hold(GameHarness.RIGHT, 1);
		return hero;
	}

	/** Presses the attack key once and steps until the attack ends (at most 30 frames). */
	private static void attack(Creature hero, int[] seen) throws Exception {
		GameHarness.hold(GameHarness.FIRE, 1);
		// State 8 is the attack. The loop stops when it ends or after 30 frames.
		for (int i = 0; i < 30 && hero.state == 8; i++) {
			// The sequence ids seen are collected as bits. & 31 keeps the shift within an int, so
			// ids 24-26 and 29 each map to their own bit.
			seen[0] |= 1 << (hero.actions.sequenceId & 31);
			GameHarness.step(1);
		}
	}

	@Test
	public void comboBlowsHitKnockDownAndKillTheEnemyAndCountTheKill() throws Exception {
		Creature hero = heroFacingRight(172, 204);
		Enemy foe = enemy(10);
		int kills = GameEngine.statCounters[3];
		int[] seen = new int[1];
		boolean knockedDown = false, hurt = false;
		for (int i = 0; i < 40 && !foe.isDying() && !foe.isDead(); i++) {
			int hp = foe.hitPoints;
			attack(hero, seen);
			hurt |= foe.hitPoints < hp;
			knockedDown |= foe.isKnockedDown();
		}
		// right-facing attacks: 24 the jab (200), 25 the second blow (201), 26 the heavy kick (202)
		assertTrue("jab, second blow and heavy kick: " + Integer.toBinaryString(seen[0]), (seen[0] & 7 << 24) == 7 << 24);
		assertTrue(hurt);
		assertTrue("the heavy kick knocks it down", knockedDown);
		assertTrue("it dies", foe.isDying() || foe.isDead());
		assertEquals(kills + 1, GameEngine.statCounters[3]);
		GameHarness.step(30);
		// 30 more frames let the dying state end.
		assertTrue("dead and out of play", foe.isDead() && foe.isFrozen());
	}

	@Test
	public void theAttackKeyNextToAGrabbableEnemyGrabsAndThrowsIt() throws Exception {
		Creature hero = heroFacingRight(240, 324);
		Enemy foe = enemy(11);
		int kills = GameEngine.statCounters[3];
		// Two frames let the hero settle beside enemy 11 before the key is pressed.
		GameHarness.step(2);
		int x = foe.getX();
		GameHarness.hold(GameHarness.FIRE, 1);
		for (int i = 0; i < 10 && !foe.isDying(); i++) {
			GameHarness.step(1);
		}
		assertTrue("the throw kills it", foe.isDying());
		assertEquals("grab and throw, right-facing", 29, hero.actions.sequenceId);
		assertEquals(kills + 1, GameEngine.statCounters[3]);
		GameHarness.step(5);
		// The enemy must move more than 6 px to the right, the way the hero faces.
		assertTrue("thrown the way the hero faces: " + x + " -> " + foe.getX(), foe.getX() > x + 6);
	}

	@Test
	public void anArmoredEnemyTurnsTheComboIntoTheHeavyKick() throws Exception {
		Creature hero = heroFacingRight(172, 204);
		Enemy foe = enemy(10);
		// Bit 0 adds armour and keeps the shield bit.
		foe.params[16] |= 1;
		int[] seen = new int[1];
		// 60 is its starting hit points; the loop ends at the first blow that lands.
		for (int i = 0; i < 10 && foe.hitPoints == 60; i++) {
			// on his feet, not attacking, with the enemy in reach ahead
			for (int j = 0; j < 60 && !(hero.state < 10 && hero.state != 8 && GameEngine.isInReach(hero, foe, hero.moveFlags, 30, 12)); j++) {
				GameHarness.step(1);
			}
			attack(hero, seen);
		}
		assertEquals("only the heavy kick (202, sequence 26), at once", 1 << 26, seen[0] & 7 << 24);
		assertEquals("it lands, as punches would not", 30, foe.hitPoints);
		assertTrue(foe.isKnockedDown());
	}

	@Test
	public void aKnockedDownEnemyIsNeitherHitNorGrabbedUntilItStands() throws Exception {
		Creature hero = heroFacingRight(240, 324);
		Enemy foe = enemy(11);
		GameHarness.step(2);
		// Type 3 is the heavy blow that knocks down. It takes 10 of 60, leaving 50.
		assertTrue(foe.takeHit(3, 0, 10));
		assertTrue(foe.isKnockedDown());
		int[] seen = new int[1];
		attack(hero, seen);
		assertEquals("no grab", 0, seen[0] & 1 << 29);
		// Still 50, so the attack did not hurt the enemy while it was down.
		assertEquals("no blow lands on it", 50, foe.hitPoints);
		for (int i = 0; i < 60 && foe.isKnockedDown(); i++) {
			GameHarness.step(1);
		}
		GameHarness.hold(GameHarness.FIRE, 1);
		GameHarness.step(2);
		assertTrue("on its feet it is grabbed and thrown", foe.isDying());
	}

	/** An enemy out of the way (hall east, bottom right), started from its params as the loader does. */
	private static Enemy fresh(int flags, int hp) {
		int[] params = new int[24];
		params[0] = hp;
		params[16] = flags;
		// The position is given in fixed point, as the loader passes it.
		Enemy foe = (Enemy) Enemy.create(12, 0, new int[] {GameEngine.toFixed(700), GameEngine.toFixed(340), 0});
		foe.setSheet(GameEngine.spriteSheets[3]);
		// params[0] is the hit points and params[16] the flags: 1 armoured, 2 shielded, 8 heavy.
		foe.allocData(params, params.length);
		foe.start();
		return foe;
	}

	@Test
	public void takeHitPunchesGlanceOffArmourShotsOffShieldsAndHeavyOnesStayUp() throws Exception {
		Enemy armored = fresh(1, 60);
		assertFalse(armored.takeHit(1, 0x2040, 10));
		assertFalse(armored.takeHit(11, 0x2040, 10));
		assertEquals(60, armored.hitPoints);
		assertTrue("a heavy blow lands and floors it", armored.takeHit(3, 0x2040, 30));
		assertEquals(30, armored.hitPoints);
		assertTrue(armored.isKnockedDown());

		Enemy shielded = fresh(2, 60);
		assertFalse(shielded.takeHit(10, 0x2040, 100));
		assertEquals(60, shielded.hitPoints);
		assertTrue("a punch lands and staggers it", shielded.takeHit(1, 0x2040, 10));
		assertEquals(50, shielded.hitPoints);
		assertFalse(shielded.isKnockedDown());

		Enemy heavy = fresh(8, 60);
		assertTrue(heavy.takeHit(3, 0x2040, 30));
		assertFalse("a heavy enemy stays up under a heavy blow", heavy.isKnockedDown());
		Enemy thrown = fresh(8, 60);
		assertTrue(thrown.takeHit(4, 0x2040, 30));
		assertTrue("a throw floors even a heavy one", thrown.isKnockedDown());
	}

	@Test
	public void takeHitIsRefusedJustAfterAHitAndWhileDyingOrDeadAndCountsOneKill() throws Exception {
		Enemy foe = fresh(0, 20);
		int kills = GameEngine.statCounters[3];
		assertTrue(foe.takeHit(1, 0x2040, 10));
		// A second takeHit right after a hit is refused. The 10 frames below let that window pass.
		assertFalse("one blow over several updates hits once", foe.takeHit(1, 0x2040, 10));
		GameHarness.step(10);
		assertTrue(foe.takeHit(1, 0x2040, 10));
		// 20 hit points less two blows of 10 reach 0.
		assertTrue(foe.isDying());
		assertEquals(kills + 1, GameEngine.statCounters[3]);
		GameHarness.step(10);
		assertTrue(foe.isDying());
		assertFalse(foe.takeHit(3, 0x2040, 30));
		for (int i = 0; i < 40 && !foe.isDead(); i++) {
			GameHarness.step(1);
		}
		assertTrue(foe.isDead());
		// A dead enemy refuses hits, and the kill was counted only once.
		assertFalse(foe.takeHit(3, 0x2040, 30));
		assertEquals(kills + 1, GameEngine.statCounters[3]);
	}
}
