import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Classe MIDlet principal. Intermediário entre o AMS e o GameEngine.
 */
public final class GloftSHOL extends MIDlet {
	
	public static GloftSHOL instance;
	public static GameEngine game;
	
	// construtor do MIDlet
	public GloftSHOL() { instance = this; }
	
	// inicializa ou continua o jogo, dependendo do estado do engine
	public final void startApp() {
		// Only the first start creates and initializes the engine; later starts after a pause skip
		// this and just resume the existing one.
		if (game == null)
		{
			// cria o engine do jogo e o inicializa
			game = new GameEngine( this, Display.getDisplay( this ) );
			game.initialize();
		}

		// Runs on every start, including the first, so a fresh engine is resumed right after
		// initialize.
		game.resume();
	}	
	
	// pausa o jogo
	public final void pauseApp() { game.pause(); }

	// encerra o jogo.
	public final void destroyApp( boolean unconditional ) {
		// Only sets the exit code, and only when an engine exists.
		if( game != null )
			GameEngine.exitCode = -1;
	} // public final void destroyApp( boolean unconditional )


} // public final class GloftSHOL extends MIDlet
