import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The side-1 partner (level 1: id 2, beside the hero) picks the enemy in view in the
 * sector it faces, the crosshair shrinks and locks on it, the partner shoots, the shot line is
 * drawn and the enemy (id 12, one shot) is hit.
 */
public class AimTest {

	/** Colour of the shot line (Creature.render). */
	private static final int SHOT_LINE = 0xFFE000;

	@Before
	public void freshLevel() throws Exception {
		GameHarness.start();
		GameEngine.restartLevel();
	}

	private static Enemy target() {
		return (Enemy) GameObject.findByIdNumber(12);
	}

	/** The screen pixel at the crosshair's top-left corner. */
	private static int crosshairCorner(int size, int x, int y) {
		// crosshair[0] is read as the size and [7], [8] as the centre. The corner is half the size
		// up and left of the centre, 4 pixels higher.
		return GameHarness.pixel(x - (size >> 1), y - 4 - (size >> 1));
	}

	@Test
	public void thePartnerLocksTheCrosshairOnTheEnemyInViewAndShootsIt() throws Exception {
		Creature partner = GameEngine.partner;
		Enemy target = target();
		int kills = GameEngine.statCounters[3];
		int largest = 0, lockedFrames = 0, corner = -1, targetX = 0;
		for (int i = 0; i < 150 && !target.isDying(); i++) {
			// This is read before the step, so after the loop it holds the target's position in
			// the frame of the shot.
			targetX = target.getX();
			GameHarness.step(1);
			int[] crosshair = Creature.crosshair;
			if (!target.isDying() && Creature.isAimCardinal()) {
				assertTrue("on the target", Math.abs(crosshair[7] - target.getX()) <= 2);
				largest = Math.max(largest, crosshair[0]);
				// Locked means the size has come down to crosshair[4].
				if (crosshair[0] == crosshair[4]) {
					lockedFrames++;
					corner = crosshairCorner(crosshair[0], crosshair[7], crosshair[8]);
				}
			}
		}
		assertTrue("shrinks from its start size", largest > Creature.crosshair[4] + 10);
		assertTrue("locks at its smallest", lockedFrames >= 2);
		assertTrue("shot", target.isDying());
		assertEquals(kills + 1, GameEngine.statCounters[3]);
		// the line, drawn in the frame of the shot, from beside the partner (aiming right) to the target
		partner.updateScreenPos();
		// This is the midpoint between the shot line's ends: 24 px right of and 36 px above the
		// partner, and 34 px above the target. The ±5 rows below allow for its slope.
		int midX = (partner.screenX + 24 + targetX) / 2;
		int midY = (partner.screenY - 36 + target.getY() - 34) / 2;
		boolean line = false;
		for (int y = midY - 5; y <= midY + 5; y++) {
			line |= GameHarness.pixel(midX, y) == SHOT_LINE;
		}
		assertTrue("shot line", line);
		// once the shot is over, with no target left, the crosshair is no longer drawn
		for (int i = 0; i < 40 && Creature.isAimCardinal(); i++) {
			GameHarness.step(1);
		}
		assertFalse(Creature.isAimCardinal());
		int[] crosshair = Creature.crosshair;
		assertTrue("crosshair gone", crosshairCorner(crosshair[0], crosshair[7], crosshair[8]) != corner);
	}

	@Test
	public void aShieldedAWalledOffOrADiagonalEnemyIsNotAimedAt() throws Exception {
		Enemy target = target();
		// params[16] set to 2 marks the enemy as shielded, as in FightTest.
		target.params[16] = 2;
		GameHarness.step(40);
		assertFalse("shielded", Creature.isAimCardinal());
		target.params[16] = 0;
		// in view, but the wall row of the start room lies across the line of fire
		placeEnemy(target, 260, 192);
		GameHarness.step(40);
		assertFalse("behind a wall", Creature.isAimCardinal());
		// Hit points still at 30 show that no shot was fired.
		assertEquals(30, target.hitPoints);
		// up and right of the partner (30, 108) at 45 degrees: sector 1, and no cardinal one
		placeEnemy(target, 120, 18);
		GameHarness.step(40);
		assertFalse("diagonal", Creature.isAimCardinal());
		assertEquals(30, target.hitPoints);
	}

	/** Puts the enemy at (x, y) px and makes that its place. */
	private static void placeEnemy(Enemy foe, int x, int y) {
		foe.setPixelPosition(x, y);
		// Setting the home position as well keeps the enemy at the new place.
		foe.homePos[0] = x;
		foe.homePos[1] = y;
	}
}
