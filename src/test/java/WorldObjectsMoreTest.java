/*
 * Drives the east hall of level 1 through GameHarness: before each test the level restarts, runs
 * two frames and the player is kept as hero, and each test then moves the hero, steps frames and
 * reads the params, flags, layer and list membership of objects fetched by id. The put helper sets
 * a pixel position and steps one frame, so contact logic has run at the new spot before anything
 * is asserted. The stepUntil helper waits a bounded number of frames for a state change, so a test
 * fails only once its limit is spent. The count and first helpers scan the actor list from
 * firstActor[0] and skip frozen objects, while inList counts any object still linked.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;

/**
 * World object types 15, 25, 27, 28, 60, 61, 62, 64, 65, 66, 67 and 68 as placed in
 * the hall east of level 1 (ids 1201-1212; the grenade, 1204, is thrown from the hall west), each
 * doing what its branch of GameObject.update does.
 */
public class WorldObjectsMoreTest {

	/**
	 * Read from GameEngine.player only after restartLevel, so each test holds the player of the
	 * fresh level.
	 */
	private Creature hero;

	@Before
	public void startOnAFreshLevel() throws Exception {
		GameHarness.start();
		GameEngine.restartLevel();
		GameHarness.step(2);
		hero = GameEngine.player;
	}

	private static GameObject obj(int id) {
		return GameObject.findByIdNumber(id);
	}

	private static int count(int type) {
		int n = 0;
		for (GameObject o = GameObject.firstActor[0]; o != null; o = o.next) {
			// Frozen objects stay linked in the list but are treated as gone, so only live objects
			// of the type are counted.
			if (o.type == type && !o.isFrozen()) {
				n++;
			}
		}
		return n;
	}

	private static GameObject first(int type) {
		for (GameObject o = GameObject.firstActor[0]; o != null; o = o.next) {
			if (o.type == type && !o.isFrozen()) {
				return o;
			}
		}
		return null;
	}

	/**
	 * Unlike count and first, this matches by identity and also sees frozen objects, so it turns
	 * false only once the object has been unlinked, which the grenade and fish tests wait for.
	 */
	private static boolean inList(GameObject obj) {
		for (GameObject o = GameObject.firstActor[0]; o != null; o = o.next) {
			if (o == obj) {
				return true;
			}
		}
		return false;
	}

	/** Steps frames until the condition holds, at most max frames; returns whether it held. */
	private static boolean stepUntil(BooleanSupplier condition, int max) throws InterruptedException {
		// The condition is checked before every step and once more after the loop, so a condition
		// that already holds costs no frames, and at most max frames are stepped.
		for (int i = 0; i < max && !condition.getAsBoolean(); i++) {
			GameHarness.step(1);
		}
		return condition.getAsBoolean();
	}

	private void put(int x, int y) throws InterruptedException {
		hero.setPixelPosition(x, y);
		GameHarness.step(1);
	}

	// ---- hazards: the hazard floor (60), the falling rock (27), the grenade (28) ----

	@Test
	public void theRockFallsThenItsBlastKnocksTheHeroDownAndItLeavesPoison() throws Exception {
		GameObject rock = obj(1203);
		put(570, 254);
		GameHarness.step(10);
		// Ten frames with the hero beside the rock leave params[1] at 0, so nearness alone does
		// not start it; only runEvent on id 1203 does.
		assertEquals("off, the rock waits", 0, rock.params[1]);
		GameEngine.runEvent(1203, -1, -1, 0);
		GameHarness.step(3);
		assertEquals("active, it falls", 1, rock.params[1]);
		// The layer before the next three frames is kept to show it shrinks while staying above 0,
		// that is, the rock is still in the air.
		int height = rock.layer;
		GameHarness.step(3);
		assertTrue("losing height", rock.layer < height && rock.layer > 0);
		assertTrue("it lands and blasts", stepUntil(() -> rock.params[1] == 2, 120));
		assertEquals(0, rock.layer);
		assertTrue("the blast knocks down the hero beside it", stepUntil(() -> hero.state == 100, 40));
		assertTrue(hero.hitPoints < 100);
		assertTrue("then it lies as a cloud", stepUntil(() -> rock.params[1] == 3, 80));
		// Waiting for the hero to leave state 100 and curing him first means the final isPoisoned
		// can only come from standing in the cloud at (552, 248).
		stepUntil(() -> hero.state != 100, 80);
		hero.curePoison();
		put(552, 248);
		assertTrue("that poisons whoever stands in it", hero.isPoisoned());
	}

	@Test
	public void theGrenadeFliesAtTheHeroBlastsAndGoesWithItsGasCloud() throws Exception {
		GameObject grenade = obj(1204);
		// The start y is taken before any frame is stepped, so a smaller y three frames later
		// shows the throw went upward.
		int y = grenade.getY();
		GameHarness.step(3);
		assertEquals("step 0: thrown", 0, grenade.params[0]);
		assertTrue("up toward the hero, in the air", grenade.getY() < y && grenade.params[3] > 0);
		assertTrue("it lands on its fuse", stepUntil(() -> grenade.params[0] == 1, 60));
		assertTrue("the fuse runs out", stepUntil(() -> grenade.params[0] == 2, 100));
		// The blast x is kept to check that the gas cloud does not move; the hero is put 14 px
		// right of and 4 px below the grenade so the blast reaches him.
		int at = grenade.getX();
		put(at + 14, grenade.getY() + 4);
		assertTrue("the blast knocks down the hero beside it", stepUntil(() -> hero.state == 100, 40));
		assertTrue("then the gas cloud", stepUntil(() -> grenade.params[0] == 3, 80));
		assertEquals("which stays where the blast was", at, grenade.getX());
		assertTrue("the cloud ends and the grenade is gone", stepUntil(() -> !inList(grenade), 40));
		assertNull(obj(1204));
	}

	// ---- what the hero works: the lever (64), the block (15) ----

	@Test
	public void theLeverTurnsOnWithTouchAndFireDropsTheRockAndTurnsBackOff() throws Exception {
		GameObject lever = obj(1208);
		GameObject rock = obj(1203);
		// At (540, 216) the hero is out of the lever's reach, and two frames of fire leave
		// params[1] at 0; at (504, 216) the same fire starts the pull.
		put(540, 216);
		GameHarness.hold(GameHarness.FIRE, 2);
		assertEquals("fire out of its reach leaves it alone", 0, lever.params[1]);
		put(504, 216);
		GameHarness.hold(GameHarness.FIRE, 2);
		assertEquals("touch and fire pull it", 1, lever.params[1]);
		assertTrue("it turns on when the pull has played", stepUntil(() -> lever.params[1] == 2, 60));
		assertTrue("being on activates its target, the rock", rock.isActive());
		// The hold lasts params[7] ms, so the bound of 150 frames assumes that value fits; the
		// return to 0 then follows within 60 frames.
		assertTrue("after params[7] ms it lets go", stepUntil(() -> lever.params[1] == 3, 150));
		assertTrue("and is back at rest", stepUntil(() -> lever.params[1] == 0, 60));
	}

	// ---- the pond: the fish (25, from the type-24 spawner) ----

	@Test
	public void aFishJumpsFromThePondWhenInViewAndTrapsTheHeroWhereItLands() throws Exception {
		GameHarness.step(20);
		// Twenty frames with the hero at the level start spawn no live type-25 object.
		assertEquals("no fish while the pond is out of view", 0, count(25));
		put(610, 300);
		assertTrue("a fish jumps", stepUntil(() -> count(25) > 0, 80));
		GameObject fish = first(25);
		// A one-element array lets the lambda below update the lowest y seen, since a captured
		// local must be effectively final.
		int[] top = {fish.getY()};
		assertTrue("it lands where it started, on the spawner's row", stepUntil(() -> {
			top[0] = Math.min(top[0], fish.getY());
			return fish.layer == 0;
		}, 60));
		// Smaller y is higher, so a minimum under 248 means the fish rose more than 40 px above
		// row 288 before landing back on it.
		assertTrue("having risen above it", top[0] < 288 - 40);
		assertEquals(288, fish.getY());
		assertTrue("and moved left", fish.getX() < 642);
		assertTrue("landing on the hero traps him", hero.trapped);
		assertTrue("then it goes", stepUntil(() -> !inList(fish), 60));
	}

	// ---- triggers: the event trigger (65) and the snare (66), the zone (61) and the spawner
	// (68), the group (62), the camera zone (67) ----

	@Test
	public void theTriggerArmsTheSnareWhichSpringsWhenTouched() throws Exception {
		GameObject trigger = obj(1209);
		GameObject snare = obj(1210);
		// The hero stands on the snare first while it is still off, then at (588, 280) on the
		// trigger, then on the snare again.
		put(612, 292);
		GameHarness.step(3);
		assertFalse("off, the snare ignores the hero", snare.hasFlag(2));
		put(588, 280);
		assertTrue("the trigger fires once", trigger.isFrozen());
		assertTrue("and its event activates the snare", snare.isActive());
		// The number of live type-5 objects is taken just before the snare springs, so exactly one
		// new one must appear.
		int effects = count(5);
		put(612, 292);
		assertTrue("touched, the snare springs", snare.hasFlag(2));
		assertEquals(8, snare.actions.sequenceId);
		assertEquals("with a puff", effects + 1, count(5));
	}

	@Test
	public void theZoneActivatesTheSpawnerWhichSpawnsOneObjectAtTheViewsTop() throws Exception {
		GameObject zone = obj(1206);
		GameObject spawner = obj(1212);
		// At (684, 312) the spawner is in view but the zone is not touched, giving the baseline
		// number of live rocks.
		put(684, 312);
		GameHarness.step(3);
		int rocks = count(27);
		assertFalse("off, the spawner in view waits", spawner.isFrozen());
		put(642, 340);
		GameHarness.step(2);
		assertTrue("the zone fires once", zone.isFrozen());
		assertTrue("the spawner spawned and is spent", spawner.isFrozen());
		assertEquals("one object of type 16 + params[0]", rocks + 1, count(27));
		// Five more frames leave the count unchanged, so the spent spawner does not spawn again.
		GameHarness.step(5);
		assertEquals(rocks + 1, count(27));
	}

	@Test
	public void theGroupTurnsTheHazardFloorOffOnceBothTriggersHaveFired() throws Exception {
		GameObject group = obj(1207);
		GameObject hazard = obj(1205);
		// (588, 280) fires trigger 1209, as in the snare test, and (642, 340) fires zone 1206; the
		// group waits for both.
		put(588, 280);
		GameHarness.step(2);
		assertFalse("one of the two is not enough", group.isFrozen());
		assertTrue(hazard.isActive());
		put(642, 340);
		GameHarness.step(2);
		assertTrue("both fired: the group acts once", group.isFrozen());
		assertTrue("and the hazard floor is off", hazard.isInactive());
		// (384, 262) stands on the hazard floor, which now leaves the hero unpoisoned.
		put(384, 262);
		GameHarness.step(2);
		assertFalse("so it no longer poisons", hero.isPoisoned());
	}

	@Test
	public void theCameraZoneActsWhileTheViewIsInItAndRearmsOutside() throws Exception {
		GameObject zone = obj(1211);
		// Clearing the first box value beforehand means the later value there can only have been
		// written by the camera zone.
		GameEngine.triggerBox[0] = 0;
		assertFalse("the view at the top is outside it", zone.hasFlag(2));
		put(540, 300);
		GameHarness.step(1);
		assertTrue("the view low in the hall is in it", zone.hasFlag(2));
		// The box is compared in toFixed units: 540, 120, 320 and 16 pixels.
		assertEquals("the zone box starts at its corner", GameEngine.toFixed(540), GameEngine.triggerBox[0]);
		assertEquals(GameEngine.toFixed(120), GameEngine.triggerBox[1]);
		assertEquals(GameEngine.toFixed(320), GameEngine.triggerBox[2]);
		assertEquals(GameEngine.toFixed(16), GameEngine.triggerBox[3]);
		assertEquals("its scroll speed, 0, leaves the camera following the hero", 0, GameEngine.scrollSpeed);
		// Putting the hero at (54, 84) moves the view back to the top of the hall, out of the
		// zone.
		put(54, 84);
		GameHarness.step(1);
		assertFalse("leaving re-arms it", zone.hasFlag(2));
	}
}
