/*
 * Creates the game canvas and loads its resources; startApp starts its loop and destroyApp stops
 * the game.
 */
import javax.microedition.midlet.MIDlet;

public class start extends MIDlet {

  public GameMenuCanvas game = new GameMenuCanvas();

  public start() {
    game.loadResources(this);
  }

  public void startApp() {
        game.startLoop();
  }

  public void pauseApp() {
  }

  public void destroyApp (boolean unconditional) {
    game.stopGame();
  }
}
