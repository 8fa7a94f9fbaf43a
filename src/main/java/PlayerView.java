import java.io.InputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The player: plays a file and shows its name, the time played and the two cut marks. Key 1 sets
 * the start mark, key 3 the end mark, in whole seconds.
 */
public class PlayerView extends Canvas
  implements Runnable
{
  public int startMark;
  public int endMark;
  private String name;
  private int played;
  private FileConnection fc;
  private InputStream in;
  // read by the repaint thread, which ends when close() sets it to null
  private volatile Player player;

  public PlayerView(byte phoneModel, String name)
  {
    this.name = name;
    setTitle(name);
  }

  public void play(String path) throws Exception
  {
    fc = CardFile.open(path);
    // the length until the end mark is set: the audio's bytes over the first frame's bitrate
    FrameHeader frame = new FrameHeader();
    frame.read(path);
    // Bits over bitrate: 80064 bytes at 128 kbit/s give 5 s, with the division rounding down.
    endMark = (int)((fc.fileSize() - frame.at) * 8 / (frame.bitrate * 1000));
    in = fc.openInputStream();
    // The player reads from in, so in and fc stay open until close().
    player = Manager.createPlayer(in, "audio/mpeg");
    player.start();
    new Thread(this).start();
  }

  // repaints the time played while the player is open
  public void run()
  {
    while (player != null)
    {
      repaint();
      try
      {
        Thread.sleep(500);
      }
      catch (InterruptedException ex)
      {
      }
    }
  }

  // stops playing
  public void stop()
  {
    try
    {
      if (player != null) player.stop();
    }
    catch (Exception ex)
    {
    }
  }

  // closes the player and the file
  public void close()
  {
    stop();
    try
    {
      if (player != null) player.close();
      if (in != null) in.close();
      if (fc != null) fc.close();
    }
    catch (Exception ex)
    {
    }
    // This is set after the close, so run() stops and played() keeps its last value.
    player = null;
    in = null;
    fc = null;
  }

  // the seconds played; the emulator's player goes back to 0 at the end, so the most reached is kept
  private int played()
  {
    if (player != null)
    {
      // getMediaTime is in microseconds; an unknown time of -1 gives 0 and never lowers the value.
      played = Math.max(played, (int)(player.getMediaTime() / 1000000));
    }
    return played;
  }

  protected void keyPressed(int key)
  {
    // Marks are whole seconds from played() and move only on a key press.
    if (key == KEY_NUM1) startMark = played();
    if (key == KEY_NUM3) endMark = played();
    repaint();
  }

  protected void paint(Graphics g)
  {
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setColor(0);
    int line = g.getFont().getHeight() + 2;
    g.drawString(name, 2, 2, Graphics.TOP | Graphics.LEFT);
    g.drawString("Vaqt: " + played() + " sek", 2, 2 + line, Graphics.TOP | Graphics.LEFT);
    g.drawString("1 - Boshlash: " + startMark + " sek", 2, 2 + 2 * line, Graphics.TOP | Graphics.LEFT);
    g.drawString("3 - Tugash: " + endMark + " sek", 2, 2 + 3 * line, Graphics.TOP | Graphics.LEFT);
  }
}
