import static org.junit.Assert.*;

import org.junit.Test;

/** The MIDlet starts, the level loads and a frame draws the layers, hero, objects and status. */
public class StartTest {

	@Test
	public void startDrawsTheLevelTheHeroAndTheStatusLine() throws Exception {
		GameHarness.start();
		assertNotNull("the level makes the hero", GameEngine.player);
		assertTrue(GameEngine.getMapWidth() > 320);
		int frames = GameEngine.frameCount;
		GameHarness.step(2);
		// Each step draws exactly one frame.
		assertEquals(frames + 2, GameEngine.frameCount);
		GameEngine.player.updateScreenPos();
		int hx = GameEngine.player.screenX, hy = GameEngine.player.screenY;
		// the hero's placeholder is the hero sheet's colour, the wall the tile sheet's, the status line black
		assertEquals(GameHarness.pixel(hx, hy - 12), GameHarness.pixel(hx + 1, hy - 12));
		assertTrue(GameHarness.pixel(hx, hy - 12) != GameHarness.pixel(3, 3));
		// The screen's bottom row, 239, lies in the black status line.
		assertEquals(0, GameHarness.pixel(160, 239) & 0xFFFFFF);
	}
}
