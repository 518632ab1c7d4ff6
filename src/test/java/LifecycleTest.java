import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The host pauses, resumes and destroys the MIDlet; the engine's own loop stops, runs
 * again on the same engine, and ends. The exit case runs last: it ends the game in this JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest {

	/** The threads running the engine's frame loop. */
	private static int loopThreads() {
		int n = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement e : stack) {
				// The loop thread is the one with GameEngine.run on its stack; the break counts
				// each thread once.
				if (e.getClassName().equals("GameEngine") && e.getMethodName().equals("run")) {
					n++;
					break;
				}
			}
		}
		return n;
	}

	/** Frames the engine's own loop draws in about half a second. */
	private static int framesInHalfASecond() throws InterruptedException {
		Thread.sleep(300); // a frame under way when the state changed ends first, also on a busy machine
		int frames = GameEngine.frameCount;
		Thread.sleep(500);
		return GameEngine.frameCount - frames;
	}

	@Test
	public void a_pauseStopsTheLoopAndStartAppResumesTheSameEngine() throws Exception {
		GameEngine game = GameHarness.start();
		MIDletAccess host = MIDletBridge.getMIDletAccess(GloftSHOL.instance);
		host.startApp();
		// At least 4 frames in 500 ms shows the loop runs.
		assertTrue("the loop draws frames", framesInHalfASecond() >= 4);
		host.pauseApp();
		assertEquals("no frames while paused", 0, framesInHalfASecond());
		host.startApp();
		assertTrue("frames again after startApp", framesInHalfASecond() >= 4);
		assertSame("the same engine", game, GloftSHOL.game);
		assertSame(game, javax.microedition.lcdui.Display.getDisplay(GloftSHOL.instance).getCurrent());
		// Resuming after a pause must not start a second loop thread.
		assertEquals("one loop", 1, loopThreads());
	}

	/**
	 * The z_ prefix with NAME_ASCENDING runs this case last, since afterwards the MIDlet is gone
	 * for this JVM.
	 */
	@Test
	public void z_destroyAppEndsTheLoopAndTheMidlet() throws Exception {
		GameHarness.start();
		MIDletAccess host = MIDletBridge.getMIDletAccess(GloftSHOL.instance);
		host.startApp();
		assertTrue(framesInHalfASecond() > 0);
		host.destroyApp(true);
		// Waits up to 2 s (40 times 50 ms) for the loop thread to leave run.
		for (int i = 0; i < 40 && loopThreads() > 0; i++) {
			Thread.sleep(50);
		}
		assertEquals("the loop has ended", 0, loopThreads());
		assertEquals("no more frames", 0, framesInHalfASecond());
		// the host has let the MIDlet go; a notifyDestroyed from the loop would have started
		// MicroEmulator's launcher a second time (in the emulator: an error instead of the list)
		assertNull("the MIDlet is gone and not announced twice", MIDletBridge.getCurrentMIDlet());
	}
}
