import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The animation rules TileAnimator and SpriteSheet share: frame time, repeats, loops, restarts. */
public class AnimationTest {

	private static SpriteSheet hero;

	@BeforeClass
	public static void start() throws Exception {
		GameHarness.start();
		hero = GameEngine.spriteSheets[2];
	}

	/** Sequence 20 of the hero sheet: three frames of 1, 2 and 1 units of 62 ticks. */
	@Test
	public void aSequencePlaysEachFrameForItsDurationThenFinishesOnItsLastFrame() {
		TileAnimator a = new TileAnimator();
		a.setSheet(hero);
		// The second argument 1 plays the sequence once; the loop test passes 0.
		a.startSequence(20, 1);
		assertEquals(3, a.getFrameCount());
		// a frame moves on at the first advance that finds its duration used up
		int[] frames = new int[4];
		for (int i = 0; i < 4; i++) {
			assertFalse(a.isFinished());
			// 62 ticks are one duration unit, so each call uses up at most one unit.
			a.advance(62);
			frames[i] = a.frameIndex;
		}
		assertArrayEquals("frame 1 lasts two units", new int[] {0, 1, 1, 2}, frames);
		a.advance(62);
		assertTrue(a.isFinished());
		assertEquals(2, a.frameIndex);
	}

	@Test
	public void aLoopNeverFinishesAndTheSameSequenceIsNotRestartedUnlessAsked() {
		TileAnimator a = new TileAnimator();
		a.setSheet(hero);
		a.startSequence(20, 0);
		for (int i = 0; i < 20; i++) {
			a.advance(62);
		}
		assertFalse("a loop never finishes", a.isFinished());
		int frame = a.frameIndex;
		// With the same sequence and mode, this call leaves the running animation alone.
		a.startSequence(20, 0);
		assertEquals("asking again for the running sequence keeps its frame", frame, a.frameIndex);
		a.advance(62);
		a.advance(62);
		a.setSequence(20, 0, true);
		assertEquals("setSequence with restart starts over", 0, a.frameIndex);
	}
}
