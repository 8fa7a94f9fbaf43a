import java.io.InputStream;

import javax.microedition.io.file.FileConnection;

/**
 * One MPEG audio frame header: the first one of a file (read(String)), or the headers the cutters meet
 * after it (parse).
 */
public class FrameHeader
{
  // kbit/s by bitrate index 1..14
  private static final int[][] BITRATES = {
    { 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 }, // MPEG 1, layer I
    { 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },    // MPEG 1, layer II
    { 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },     // MPEG 1, layer III
    { 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },    // MPEG 2 and 2.5, layer I
    { 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 }          // MPEG 2 and 2.5, layers II and III
  };
  /**
   * These are the MPEG 1 rates; parse halves them for MPEG 2 and quarters them for MPEG 2.5.
   */
  private static final int[] RATES = { 44100, 48000, 32000 };

  // bitrate in kbit/s, 0 until a header was read
  public int bitrate;
  // version bits: 0 = MPEG 2.5, 2 = MPEG 2, 3 = MPEG 1 (1 is reserved and stands for none)
  private int version = 1;
  // 1, 2 or 3 for layer I, II or III
  private int layer;
  // channel mode + 1, 0 for none
  private int mode;
  private int padding;
  int sampleRate;
  // where the header was found in the file
  long at;
  // the header read(String) found; parse then takes only headers of its version, layer and sample rate
  private int first;

  // Reads the first valid frame header after any ID3v2 tag. A file that can't be read leaves bitrate
  // at 0.
  public void read(String path)
  {
    try
    {
      FileConnection fc = CardFile.open(path);
      InputStream in = fc.openInputStream();
      byte[] buf = new byte[4096];
      int n = in.read(buf);
      int i = Mp3Cutter.tagSize(buf, n);
      at = i;
      // The tag covers the whole first buffer, so its rest is skipped: a 5000-byte tag after 4096
      // bytes read skips 904.
      if (i > 0 && i >= n)
      {
        in.skip(i - n);
        n = in.read(buf);
        i = 0;
      }
      // the header is the last four bytes read; it can't be valid before four were read
      int header = 0;
      while (n > 0)
      {
        for (; i < n; ++i, ++at)
        {
          // Older bytes shift out of the int, so it always holds the last four bytes.
          header = header << 8 | buf[i] & 0xFF;
          if (parse(header))
          {
            // at has reached the header's last byte, so it steps back to the first.
            at -= 3;
            first = header;
            break;
          }
        }
        // no more reading once the header is found
        n = bitrate == 0 ? in.read(buf) : 0;
        i = 0;
      }
      in.close();
      fc.close();
    }
    catch (Exception ex)
    {
      System.out.println("" + ex);
    }
  }

  // Takes the four bytes as a header when they are a valid one, and tells whether they were.
  boolean parse(int header)
  {
    int v = header >> 19 & 3;
    int l = 4 - (header >> 17 & 3);
    int b = header >> 12 & 15;
    int r = header >> 10 & 3;
    // There are 11 sync bits. Reserved version, layer and sample rate values, and bitrate indexes
    // 0 and 15, are refused. After the first header, the mask compares only sync, version, layer
    // and sample rate, so bitrate, padding and mode may change.
    if ((header & 0xFFE00000) != 0xFFE00000 || v == 1 || l == 4 || b == 0 || b == 15 || r == 3
      || first != 0 && (header & 0xFFFE0C00) != (first & 0xFFFE0C00))
    {
      return false;
    }
    version = v;
    layer = l;
    bitrate = BITRATES[v == 3 ? l - 1 : (l == 1 ? 3 : 4)][b - 1];
    sampleRate = RATES[r] >> (v == 0 ? 2 : 3 - v);
    padding = header >> 9 & 1;
    mode = (header >> 6 & 3) + 1;
    return true;
  }

  int samples()
  {
    return layer == 1 ? 384 : (layer == 3 && version != 3 ? 576 : 1152);
  }

  // the frame's length in bytes, header included
  int length()
  {
    return layer == 1 ? (12000 * bitrate / sampleRate + padding) * 4 : 125 * samples() * bitrate / sampleRate + padding;
  }

  public String versionName()
  {
    return new String[] { "2.5", "", "2", "1" }[version];
  }

  public String layerName()
  {
    return new String[] { "", "I", "II", "III" }[layer];
  }

  public String modeName()
  {
    return new String[] { "", "Stereo", "Joint stereo", "Dual channel", "Mono" }[mode];
  }
}
