import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The tile and collision queries on level 1: which flags each mask sees, object marks, lines, boxes. */
public class TileQueriesTest {

	// cell centres in level 1, px
	private static final int[] WALL = {246, 18}, FLOOR = {54, 54}, WATER = {330, 54}, LEDGE = {534, 90}, GRASS = {66, 234};

	@BeforeClass
	public static void start() throws Exception {
		GameHarness.start();
	}

	@Test
	public void eachMaskSeesItsOwnFlags() {
		assertTrue(GameEngine.isSolid(WALL[0], WALL[1]));
		assertFalse(GameEngine.isSolid(FLOOR[0], FLOOR[1]));
		assertTrue("outside the map is wall", GameEngine.isSolid(-1, 50) && GameEngine.isSolid(50, GameEngine.getMapHeight()));
		assertTrue("water stops walking", GameEngine.isSolid(WATER[0], WATER[1]));
		assertFalse("but not a shot (mask 9)", GameEngine.hasTileFlag(WATER[0], WATER[1], 9));
		assertTrue("a ledge stops walking and shots", GameEngine.isSolid(LEDGE[0], LEDGE[1]) && GameEngine.hasTileFlag(LEDGE[0], LEDGE[1], 9));
		assertFalse("blows reach over it (mask 197)", GameEngine.hasTileFlag(LEDGE[0], LEDGE[1], 197));
		assertFalse("grass is walkable", GameEngine.isSolid(GRASS[0], GRASS[1]));
		assertTrue("and is cover (mask 32)", GameEngine.hasTileFlag(GRASS[0], GRASS[1], 32));
		assertEquals(GameEngine.hasTileFlag(WALL[0], WALL[1], 13), GameEngine.tileHasFlag(WALL[0] / 12, WALL[1] / 12, 13));
	}

	@Test
	public void markedObjectsBlockUntilClearedAndTheMapOnlyTestIgnoresThem() {
		GameObject block = GameObject.create(0, new int[] {GameEngine.toFixed(FLOOR[0]), GameEngine.toFixed(FLOOR[1]), 0});
		block.bodyBox = new int[] {-6, -6, 12, 12};
		GameEngine.markTiles(block, 0, false);
		assertTrue(GameEngine.isSolid(FLOOR[0], FLOOR[1]));
		assertTrue(GameEngine.hasTileFlag(FLOOR[0], FLOOR[1], 4));
		assertFalse(GameEngine.checkTileBlocking(FLOOR[0], FLOOR[1], 173));
		assertFalse("only the cells under the body", GameEngine.isSolid(FLOOR[0] + 12, FLOOR[1]));
		GameEngine.markTiles(block, 1, false);
		assertFalse(GameEngine.isSolid(FLOOR[0], FLOOR[1]));
	}

	@Test
	public void linesAreBlockedByMaskedCellsBetweenTheirEnds() {
		assertTrue("through the wall between the rooms", GameEngine.isLineBlocked(200, 54, 290, 54, null, true, 197));
		assertFalse("across open floor", GameEngine.isLineBlocked(30, 160, 200, 165, null, true, 197));
		assertFalse("a shot passes over water", GameEngine.isLineBlocked(300, 54, 400, 54, null, true, 9));
		assertFalse("the end cells are left out", GameEngine.isLineBlocked(WALL[0], WALL[1], WALL[0] - 30, WALL[1], null, true, 197));
	}

	@Test
	public void boxesOverlapOnlyWhenTheyShareAreaAndFollowTheirObjects() {
		int[] a = {0, 0, 10, 10};
		assertTrue(GameEngine.intersects(a, null, new int[] {9, 9, 5, 5}, null));
		assertFalse("touching edges do not overlap", GameEngine.intersects(a, null, new int[] {10, 0, 5, 5}, null));
		GameObject obj = GameObject.create(0, new int[] {GameEngine.toFixed(100), GameEngine.toFixed(100), 0});
		assertTrue("a box is placed at its object", GameEngine.intersects(new int[] {-5, -5, 10, 10}, obj, new int[] {98, 98, 2, 2}, null));
		assertFalse(GameEngine.intersects(a, obj, new int[] {0, 0, 10, 10}, null));
		assertTrue(GameEngine.inBox(100, 100, new int[] {-5, -5, 10, 10}, obj));
		assertFalse(GameEngine.inBox(105, 100, new int[] {-5, -5, 10, 10}, obj));
	}
}
