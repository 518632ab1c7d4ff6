import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The objects the hero handles with the action key (Creature.scanSurroundings and the
 * idle state's action branch): lift, carry, throw and drop (type 14), break (type 14), push and
 * pull a block (type 15), open with an item (type 63), activate (type 60) and use the device
 * (type 11); the noise of a breaking crate alerts the enemies near it. The objects are level 1's:
 * crate 23, device 20 and enemy 12 in the first room, liftable crate 71, block 72, cache 73 and
 * gate 74 in the middle room.
 */
public class HandleObjectsTest {

	/**
	 * Every test gets a fresh level from freshLevel, so objects moved or broken by one test never
	 * reach the next.
	 */
	private Creature hero;

	@Before
	public void freshLevel() throws Exception {
		GameHarness.start();
		GameEngine.restartLevel();
		hero = GameEngine.player;
		// enemies are not part of these jobs: frozen, they neither fight nor draw the aim
		for (GameObject obj = GameObject.firstActor[0]; obj != null; obj = obj.next) {
			// Only type-12 objects in the first actor list are frozen; the noise test restarts the
			// level to get a live enemy back.
			if (obj.type == 12) {
				obj.freeze();
			}
		}
		GameHarness.step(1);
	}

	/** Puts the hero at px (x, y), turned by a tap of a direction key. */
	private void standAt(int x, int y, int key) throws Exception {
		hero.setPixelPosition(x, y);
		// A one-frame tap turns the hero without a step (see MoveTest), so the facing changes but
		// the position set above stays.
		GameHarness.hold(key, 1);
		GameHarness.step(2);
	}

	private static void pressAction() throws Exception {
		GameHarness.hold(GameHarness.FIRE, 1);
	}

	private static boolean tileMarked(int col, int row) {
		return GameEngine.tileHasFlag(col, row, 4);
	}

	@Test
	public void liftCarryAndThrowACrateThatBreaksWhereItLands() throws Exception {
		GameObject crate = GameObject.findByIdNumber(71);
		standAt(296, 72, GameHarness.LEFT);
		pressAction();
		// Lifting takes several frames; 60 is only an upper bound, and the loop ends as soon as
		// the carrying state 108 shows.
		for (int i = 0; i < 60 && hero.state != 108; i++) {
			GameHarness.step(1);
		}
		assertEquals("lifted: the hero carries", 108, hero.state);
		assertSame(crate, hero.carriedObject);
		assertTrue(crate.isCarried());
		// carried, it goes where the hero goes
		GameHarness.hold(GameHarness.RIGHT, 6);
		assertTrue(hero.getX() > 300);
		// A carried crate takes the hero's x exactly, frame by frame.
		assertEquals(hero.getX(), crate.getX());
		GameHarness.step(3);
		pressAction();
		for (int i = 0; i < 80 && !crate.isFrozen(); i++) {
			GameHarness.step(1);
		}
		assertNull(hero.carriedObject);
		assertFalse(crate.isCarried());
		assertTrue("thrown, it breaks", crate.isFrozen());
		// The throw must carry the crate at least 80 px to the right of where the hero stands.
		assertTrue("it flew right, the way the hero faces: " + crate.getX() + " vs " + hero.getX(), crate.getX() - hero.getX() >= 80);
		GameHarness.step(10);
		// Ten frames after the throw the hero is back in state 0.
		assertEquals(0, hero.state);
	}

	@Test
	public void aKnockDownDropsTheCarriedCrateWhichBreaksAtTheHerosFeet() throws Exception {
		GameObject crate = GameObject.findByIdNumber(71);
		standAt(296, 72, GameHarness.LEFT);
		pressAction();
		for (int i = 0; i < 60 && hero.state != 108; i++) {
			GameHarness.step(1);
		}
		assertTrue(crate.isCarried());
		int x = hero.getX(), y = hero.getY();
		// knockDown returns true here and empties carriedObject at once, before any frame runs.
		assertTrue(hero.knockDown(0, hero.moveFlags, 1));
		assertNull(hero.carriedObject);
		GameHarness.step(30);
		assertTrue(crate.isFrozen());
		// The dropped crate lands within 4 px of the hero's x and exactly 20 px below his y.
		assertTrue(Math.abs(crate.getX() - x) <= 4);
		assertEquals(y + 20, crate.getY());
	}

	@Test
	public void aBlowBreaksTheCrateFreesItsCellsAndLeavesTheKey() throws Exception {
		GameObject crate = GameObject.findByIdNumber(23);
		// Flag 4 marks the cells a solid object fills; the crate's cell is column 13, row 5.
		assertTrue(tileMarked(13, 5));
		standAt(154, 72, GameHarness.RIGHT);
		pressAction();
		for (int i = 0; i < 60 && !crate.isFrozen(); i++) {
			GameHarness.step(1);
		}
		assertTrue("broken", crate.isFrozen());
		assertFalse("its cells are free", tileMarked(13, 5));
		GameObject key = null;
		for (GameObject obj = GameObject.firstActor[0]; obj != null; obj = obj.next) {
			// The Key is item 5 (pickUpItem(5) shows "Picked up: Key"), so the dropped item is the
			// type-16 object with params[6] 5 at 168,72.
			if (obj.type == 16 && obj.params[6] == 5 && obj.getX() == 168 && obj.getY() == 72) {
				key = obj;
			}
		}
		assertNotNull("the crate leaves its item, the Key", key);
		assertTrue(key.isActive());
	}

	@Test
	public void theNoiseOfTheBreakingCrateBringsAnEnemyThatHasNotSeenTheHero() throws Exception {
		// The second restart undoes the freeze from freshLevel, so enemy 12 can react to the
		// noise.
		GameEngine.restartLevel();
		hero = GameEngine.player;
		// the partner's shot would alert it too
		GameEngine.partner.freeze();
		Enemy enemy = (Enemy) GameObject.findByIdNumber(12);
		standAt(154, 72, GameHarness.RIGHT);
		assertFalse("the hero is out of its sight", enemy.isAlerted());
		// The enemy's distance from the spot where the crate breaks, taken before the noise.
		int far = GameEngine.distance(enemy.getX() - 154, enemy.getY() - 72);
		pressAction();
		GameHarness.step(3);
		assertTrue("the crate's noise alerts it", enemy.isAlerted());
		GameHarness.step(20);
		// In 20 frames the enemy must close in by more than 20 px.
		assertTrue("and it comes", GameEngine.distance(enemy.getX() - 154, enemy.getY() - 72) < far - 20);
	}

	@Test
	public void gripTheBlockPullItOneCellAndLetGo() throws Exception {
		GameObject block = GameObject.findByIdNumber(72);
		// the block stands at 468,144 on cells 38 and 39 of row 11, against the east wall
		assertTrue(tileMarked(38, 11) && tileMarked(39, 11));
		standAt(449, 140, GameHarness.RIGHT);
		pressAction();
		GameHarness.step(1);
		assertEquals("gripped", 10, hero.state);
		assertSame(block, hero.climbObject);
		// Gripping moves the hero from 449 to 446, snapping him beside the block.
		assertEquals("the hero stands beside it", 446, hero.getX());
		// pushing it into the wall is refused
		GameHarness.hold(GameHarness.RIGHT, 3);
		GameHarness.step(15);
		// With the east wall behind it, the block stays at 468 and the hero stays gripping (state
		// 10).
		assertEquals(468, block.getX());
		assertEquals(10, hero.state);
		// pulling moves it one cell west, its marks with it, and the hero backs off with it
		GameHarness.hold(GameHarness.LEFT, 2);
		GameHarness.step(1);
		// State 11 is the pull under way; the loop waits for it to fall back to the grip state 10.
		assertEquals(11, hero.state);
		for (int i = 0; i < 30 && hero.state != 10; i++) {
			GameHarness.step(1);
		}
		// One cell is 12 px: the block goes from 468 to 456 and its marks from cells 38-39 to
		// 37-38; the hero goes from 446 to 434.
		assertEquals(456, block.getX());
		assertEquals(144, block.getY());
		assertTrue(tileMarked(37, 11) && tileMarked(38, 11));
		assertFalse(tileMarked(39, 11));
		assertEquals(434, hero.getX());
		pressAction();
		GameHarness.step(2);
		// params[0] 0 means the block is no longer gripped.
		assertEquals("let go", 0, block.params[0]);
		assertEquals(0, hero.state);
	}

	@Test
	public void theDeviceUnlocksTheGateThenTheActionKeyOpensIt() throws Exception {
		GameObject gate = GameObject.findByIdNumber(74);
		// locked: the action key only gives the hint, neither opens it nor strikes
		standAt(300, 150, GameHarness.UP);
		assertSame(gate, hero.activatable);
		pressAction();
		GameHarness.step(3);
		assertTrue(gate.isInactive());
		// params[6] is 2 while the gate is locked; the loop below waits for it to reach 0, the
		// open gate.
		assertEquals(2, gate.params[6]);
		// State 8 is the strike; the action key must not turn into a punch near a locked gate.
		assertTrue(hero.state != 8);
		assertTrue(tileMarked(24, 11));
		// the device in the first room runs event 74: the gate's id
		standAt(132, 56, GameHarness.UP);
		assertNotNull(hero.nearbyDevice);
		pressAction();
		GameHarness.step(2);
		assertTrue(gate.isActive());
		assertTrue(hero.state != 8);
		// unlocked, the action key opens it and it frees its cells
		standAt(300, 150, GameHarness.UP);
		pressAction();
		for (int i = 0; i < 80 && gate.params[6] != 0; i++) {
			GameHarness.step(1);
		}
		assertEquals("open", 0, gate.params[6]);
		assertFalse(tileMarked(24, 11) || tileMarked(25, 11));
		GameHarness.step(1);
		// One frame after opening, the gate is no longer offered as activatable.
		assertNull("open, it is done with", hero.activatable);
	}

	@Test
	public void theKeyUnlocksTheCacheThenTheActionKeyOpensIt() throws Exception {
		GameObject cache = GameObject.findByIdNumber(73);
		standAt(456, 42, GameHarness.UP);
		assertSame(cache, hero.openable);
		// without the key it stays locked (off, not drawn) and blocks its cells
		pressAction();
		GameHarness.step(2);
		assertTrue(cache.isInactive());
		assertTrue(hero.state != 8);
		// Item 5 is the Key the cache needs.
		hero.pickUpItem(5);
		pressAction();
		GameHarness.step(2);
		assertTrue("the key unlocks it", cache.isActive());
		assertTrue(tileMarked(37, 2));
		pressAction();
		GameHarness.step(2);
		// Opening plays sequence 3 of the cache's sheet.
		assertEquals("it plays its opening sequence", 3, cache.actions.sequenceId);
		assertFalse("opened, its cells are free", tileMarked(37, 2) || tileMarked(38, 1));
	}
}
