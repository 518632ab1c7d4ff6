/*
 * Checks the inventory from both ends. Items come in through the action key on a pickup object, or
 * through pickUpItem directly. They go out through STAR presses, with the effect read from
 * hitPoints and the count from the second column of an inventory row.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Items are picked up into the inventory with a message and used with the * key. */
public class ItemsTest {

	private Creature hero;

	@Before
	public void startOnAFreshLevel() throws Exception {
		hero = GameHarness.freshLevel();
	}

	/** Walks the hero onto the pickup with the given id and presses the action key until it is taken. */
	private GameObject pickUp(int id) throws InterruptedException {
		GameObject pickup = GameObject.findByIdNumber(id);
		hero.setPixelPosition(pickup.getX(), pickup.getY() + 4);
		GameHarness.step(1);
		GameHarness.hold(GameHarness.FIRE, 2);
		// A taken pickup is frozen. The loop gives up after 40 frames and returns the object
		// either way, so callers assert on it.
		for (int i = 0; i < 40 && !pickup.isFrozen(); i++) {
			GameHarness.step(1);
		}
		return pickup;
	}

	@Test
	public void theActionKeyPicksUpAMedkitWithAMessageAndStarUsesIt() throws Exception {
		GameObject pickup = pickUp(21);
		assertTrue("the pickup is taken off the floor", pickup.isFrozen());
		int slot = hero.findItem(1);
		assertTrue("the medkit is in the inventory", slot >= 0);
		assertEquals(1, hero.inventory[slot][1]);
		assertEquals("Picked up: Medkit", GameEngine.messageText);

		hero.hitPoints = 40;
		GameHarness.hold(GameHarness.STAR, 3);
		// From 40, half of the maximum 100 makes 90.
		assertEquals("a medkit heals half the maximum", 90, hero.hitPoints);
		assertEquals("and is used up", -1, hero.findItem(1));
	}

	@Test
	public void onePressOfStarUsesOneItemMedkitFirst() throws Exception {
		pickUp(21);
		pickUp(22);
		assertTrue(hero.findItem(1) >= 0 && hero.findItem(2) >= 0);
		hero.hitPoints = 10;
		// Four frames held still use only one item: the heal of 50 from 10 gives exactly 60.
		GameHarness.hold(GameHarness.STAR, 4);
		assertEquals("item 1 goes first, and a held key uses no second item", 60, hero.hitPoints);
		assertEquals(-1, hero.findItem(1));
		assertTrue(hero.findItem(2) >= 0);
		GameHarness.hold(GameHarness.STAR, 2);
		assertEquals("the next press uses the large medkit, capped at the maximum", 100, hero.hitPoints);
		assertEquals(-1, hero.findItem(2));
	}

	@Test
	public void oneItemStacksInOneSlotAKeptItemStaysAtCountZeroAndAnUnknownIdIsRefused() throws Exception {
		int medkits = hero.pickUpItem(1);
		assertEquals(medkits, hero.pickUpItem(1));
		assertEquals(2, hero.inventory[medkits][1]);
		int key = hero.pickUpItem(5);
		assertTrue(key >= 0 && key != medkits);
		assertEquals(key, hero.pickUpItem(5));
		assertEquals("a key is kept, not counted", 0, hero.inventory[key][1]);
		assertEquals("Picked up: Key", GameEngine.messageText);
		// Id 0 and the unknown id 99 both return -1.
		assertEquals(-1, hero.pickUpItem(0));
		assertEquals(-1, hero.pickUpItem(99));

		hero.hitPoints = 10;
		GameHarness.hold(GameHarness.STAR, 2);
		assertEquals(60, hero.hitPoints);
		assertEquals("one of the stack is used", 1, hero.inventory[medkits][1]);
		GameHarness.hold(GameHarness.STAR, 2);
		// The first press uses the last medkit. The second finds no medkit left, and the key is
		// still in its slot afterwards.
		GameHarness.hold(GameHarness.STAR, 2);
		assertEquals(-1, hero.findItem(1));
		assertEquals("* never uses up the key", key, hero.findItem(5));
	}
}
