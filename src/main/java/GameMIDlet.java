/*
 * Starts the game: the first startApp builds a GameCanvas and runs its splash, while later calls
 * show the existing GameScreen. initGame creates that screen, stores the static instance that
 * exitGame uses, and starts a thread that repaints the screen every frameDelay milliseconds
 * without end.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet
    extends MIDlet
    implements Runnable{
  GameScreen canvas;
  Thread thread;
  static short frameDelay = 100;

  static GameMIDlet instance;

  public void startApp() {
      // startCount is static and grows only here, so the splash path runs just on the first start.
      if(startCount == 0) {
        new GameCanvas(this).startSplash();
        startCount++;
        }else{
            showCanvas();
        }
  }

  public void pauseApp() {
      canvas.hideNotify();

  }

  public void destroyApp(boolean unconditional) {
  }

  public static void exitGame(){
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
  }

  public void run() {
    for(;;) {
      try {
        Thread.sleep(frameDelay);
        canvas.repaint();
      } catch (Exception e) {
      }
    }
  }

  public void initGame() {
    canvas = new GameScreen();
    instance = this;
    thread = new Thread(this);
    thread.start();
  }

  public void showCanvas() {
    Display.getDisplay(this).setCurrent(canvas);
  }

  public void restart() {
    initGame();
  }

  public void resumeDisplay() {
    showCanvas();
  }

  public static int startCount = 0;

}
