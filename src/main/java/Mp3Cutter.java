import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Cuts an MP3 by time: writes the MPEG frames that begin at or after the start and before the end.
 * It is also the way every long job runs (ByteCutter, TagEditor and Merger extend it): in its own
 * thread, into the file path + "x", chunk bytes at a time, moving MP3Tools.progressScreen; at the
 * end the file gets its final name outputName in the same folder, and the list is shown with the
 * outcome.
 */
public class Mp3Cutter
  implements Runnable
{
  // the final name; MP3Tools sets it for the cutters once cut() has returned
  public volatile String outputName;
  String path;
  int chunk;
  volatile boolean cancelled;
  // whether the frame being passed is written
  boolean keep;
  private int startSec;
  private int endSec;
  // the time at the start of the next frame
  private long micros;
  // bytes copied by copy
  private long copied;
  // what the job opened, closed at its end
  private Vector opened = new Vector();

  public void cut(String inputPath, int startSec, int endSec, int chunkSize)
  {
    this.startSec = startSec;
    this.endSec = endSec;
    start(inputPath, chunkSize);
  }

  // cancels: the work stops at its next chunk and its unfinished file is deleted
  public void cancel()
  {
    cancelled = true;
  }

  // the size of the ID3v2 tag that the first n bytes of a file begin with, header included, or 0
  static int tagSize(byte[] head, int n)
  {
    if (n < 10 || head[0] != 'I' || head[1] != 'D' || head[2] != '3')
    {
      return 0;
    }
    // a footer, flag 0x10, adds ten bytes
    return syncsafe(head, 6) + ((head[5] & 0x10) != 0 ? 20 : 10);
  }

  static int syncsafe(byte[] b, int off)
  {
    // Seven bits a byte, so the most is 2^28 - 1.
    return (b[off] & 0x7F) << 21 | (b[off + 1] & 0x7F) << 14 | (b[off + 2] & 0x7F) << 7 | b[off + 3] & 0x7F;
  }

  void start(String path, int chunkSize)
  {
    this.path = path;
    chunk = chunkSize;
    // Fields set before start() are seen by the new thread.
    new Thread(this).start();
  }

  FileConnection open(String path) throws IOException
  {
    FileConnection fc = CardFile.open(path);
    opened.addElement(fc);
    return fc;
  }

  InputStream in(String path) throws IOException
  {
    InputStream in = open(path).openInputStream();
    opened.addElement(in);
    return in;
  }

  public void run()
  {
    boolean ok = false;
    try
    {
      // TagEditor reads path while writing, so the output goes to path + "x" and replaces a file
      // only by the rename below, after everything is closed.
      FileConnection fc = open(path + "x");
      if (fc.exists())
      {
        fc.truncate(0);
      }
      else
      {
        fc.create();
      }
      OutputStream out = fc.openOutputStream();
      opened.addElement(out);
      write(out);
      // A cancelled write returns normally; ok must then stay false so the partial file is
      // deleted.
      ok = !cancelled;
    }
    catch (Exception ex)
    {
      System.out.println("" + ex);
    }
    // Newest first, so streams close before their connections.
    for (int i = opened.size() - 1; i >= 0; --i)
    {
      try
      {
        Object o = opened.elementAt(i);
        if (o instanceof InputStream) ((InputStream)o).close();
        if (o instanceof OutputStream) ((OutputStream)o).close();
        if (o instanceof Connection) ((Connection)o).close();
      }
      catch (Exception ex)
      {
      }
    }
    CardFile tmp = new CardFile(path + "x");
    if (!ok)
    {
      tmp.delete();
    }
    else
    {
      try
      {
        while (outputName == null)
        {
          Thread.sleep(20);
        }
      }
      catch (InterruptedException ex)
      {
      }
      // the file already there under the final name is replaced
      String target = path.substring(0, path.lastIndexOf('/') + 1) + outputName;
      // rename refuses a name already taken, so the old file goes first.
      new CardFile(target).delete();
      ok = tmp.rename(target);
    }
    // A cancelled job shows nothing.
    if (cancelled)
    {
      return;
    }
    // The list and the alert follow the progress screen, whose setCurrent may still be pending.
    final boolean done = ok;
    MP3Tools.display.callSerially(new Runnable()
    {
      public void run()
      {
        if (done)
        {
          MP3Tools.updateList(outputName, 1);
        }
        MP3Tools.display.setCurrent(new Alert(done ? "Bajarildi" : "Bajarilmadi", outputName, null, AlertType.INFO), MP3Tools.mainList);
      }
    });
  }

  /**
   * Walks the frames after any ID3v2 tag, chunk bytes at a time, and writes those that frame()
   * keeps. Bytes that are not a valid header are passed over up to the next one.
   */
  void write(OutputStream out) throws IOException
  {
    InputStream in = in(path);
    byte[] buf = new byte[chunk];
    FrameHeader frame = new FrameHeader();
    // bytes that only look like a header are told apart by the file's first frame
    frame.read(path);
    long pos = 0;
    long skip = -1;
    int rest = 0;
    int header = 0;
    int n;
    while (!cancelled && (n = in.read(buf)) > 0)
    {
      if (skip < 0)
      {
        // Only the first chunk is searched for the tag, so a chunk under 10 bytes never sees it.
        // ByteCutter's first() can push the start further.
        skip = Math.max(tagSize(buf, n), first());
      }
      for (int i = 0; i < n; )
      {
        if (skip > 0 || rest > 0)
        {
          // skip and rest can run over several chunks; k takes what this chunk still holds.
          int k = (int)Math.min(n - i, skip > 0 ? skip : rest);
          if (skip > 0)
          {
            skip -= k;
          }
          else
          {
            if (keep) out.write(buf, i, k);
            rest -= k;
          }
          i += k;
          pos += k;
          continue;
        }
        // Bytes reach the header search only when nothing is to be skipped or copied, and they are
        // never written here.
        header = header << 8 | buf[i++] & 0xFF;
        pos++;
        if (frame.parse(header))
        {
          // pos already counts the header's four bytes.
          rest = frame(frame, pos - 4);
          if (rest < 0)
          {
            return;
          }
          // The header is written only when frame() kept it and the job goes on.
          if (keep) out.write(new byte[] { (byte)(header >> 24), (byte)(header >> 16), (byte)(header >> 8), (byte)header });
          // This stops bytes of this header from counting toward the next one after the frame's
          // rest.
          header = 0;
        }
      }
      // The gauge moves once a chunk.
      MP3Tools.progressScreen.gauge.setValue(done(pos));
    }
  }

  // where the search for the first frame starts
  long first()
  {
    return 0;
  }

  // takes the frame found at byte pos: the bytes that follow its header, or -1 to stop; sets keep
  int frame(FrameHeader frame, long pos)
  {
    // A frame that begins at or after the end stops the job and is not written.
    if (micros >= endSec * 1000000L)
    {
      return -1;
    }
    keep = micros >= startSec * 1000000L;
    // 1152 samples at 44100 Hz add 26122 microseconds. Frame 39 begins at 1018758, the first frame
    // at or after 1 s.
    micros += frame.samples() * 1000000L / frame.sampleRate;
    return frame.length() - 4;
  }

  // the progress, in seconds
  int done(long pos)
  {
    return (int)(micros / 1000000);
  }

  // copies up to n bytes, or to the end of in, chunk bytes at a time, moving the progress by bytes
  void copy(InputStream in, OutputStream out, long n) throws IOException
  {
    byte[] buf = new byte[chunk];
    int k;
    while (n > 0 && !cancelled && (k = in.read(buf, 0, (int)Math.min(chunk, n))) > 0)
    {
      out.write(buf, 0, k);
      n -= k;
      // copied adds up over calls, so Merger's gauge runs over all its inputs.
      copied += k;
      MP3Tools.progressScreen.gauge.setValue((int)copied);
    }
  }
}
