import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

/**
 * The tag editor: reads the ID3v1 and ID3v2 artist, title and album, and saves them as a new file
 * that replaces the old one. The save runs as Mp3Cutter does.
 */
public class TagEditor extends Mp3Cutter
{
  /**
   * These are never null, so the form and write() can take their lengths.
   */
  public String v1Artist = "";
  public String v1Album = "";
  public String v1Title = "";
  public String v2Artist = "";
  public String v2Album = "";
  public String v2Title = "";

  // the ID3v1 tag: the last 128 bytes when they begin with "TAG", else null
  private static byte[] v1(String path) throws IOException
  {
    FileConnection fc = CardFile.open(path);
    long size = fc.fileSize();
    byte[] tag = new byte[128];
    DataInputStream in = fc.openDataInputStream();
    boolean found = false;
    if (size >= 128)
    {
      in.skipBytes((int)(size - 128));
      in.readFully(tag);
      // Files under 128 bytes have no tag.
      found = tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G';
    }
    in.close();
    fc.close();
    return found ? tag : null;
  }

  // drops trailing zero bytes and spaces
  private static String trim(String s)
  {
    int end = s.length();
    // ID3v1 fields are padded with either zeros or spaces.
    while (end > 0 && (s.charAt(end - 1) == 0 || s.charAt(end - 1) == ' '))
    {
      --end;
    }
    return s.substring(0, end);
  }

  private static String latin(byte[] b, int off, int len)
  {
    StringBuffer s = new StringBuffer();
    for (int i = off; i < off + len; ++i)
    {
      // Each byte becomes the char of the same value, 0 to 255.
      s.append((char)(b[i] & 0xFF));
    }
    return trim(s.toString());
  }

  // a text frame: its encoding byte, then ISO-8859-1, UTF-16 with byte-order mark, UTF-16BE or UTF-8
  private static String text(byte[] b, int off, int len) throws IOException
  {
    if (b[off] == 0)
    {
      return latin(b, off + 1, len - 1);
    }
    if (b[off] == 3)
    {
      return trim(new String(b, off + 1, len - 1, "UTF-8"));
    }
    int i = off + 1;
    boolean little = false;
    if (b[off] == 1)
    {
      // FF FE means little-endian, and the two mark bytes are skipped. Encoding 2 has no mark and
      // is big-endian.
      little = b[i] == (byte)0xFF;
      i += 2;
    }
    StringBuffer s = new StringBuffer();
    // An odd last byte is dropped.
    for (; i + 1 < off + len; i += 2)
    {
      int hi = b[little ? i + 1 : i] & 0xFF;
      int lo = b[little ? i : i + 1] & 0xFF;
      s.append((char)(hi << 8 | lo));
    }
    return trim(s.toString());
  }

  private static int int32(byte[] b, int off)
  {
    return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | b[off + 3] & 0xFF;
  }

  // reads the ID3v1 tag's artist, title and album
  public void readId3v1(String path)
  {
    try
    {
      byte[] tag = v1(path);
      if (tag != null)
      {
        v1Title = latin(tag, 3, 30);
        v1Artist = latin(tag, 33, 30);
        v1Album = latin(tag, 63, 30);
      }
    }
    catch (Exception ex)
    {
      System.out.println("" + ex);
    }
  }

  // reads the ID3v2.3 or 2.4 tag's artist, title and album
  public void readId3v2(String path)
  {
    try
    {
      FileConnection fc = CardFile.open(path);
      DataInputStream in = fc.openDataInputStream();
      byte[] head = new byte[10];
      in.readFully(head);
      int version = head[3];
      if (tagSize(head, 10) > 0 && (version == 3 || version == 4))
      {
        // This is the tag body without its header; a footer after it is not read.
        byte[] tag = new byte[syncsafe(head, 6)];
        in.readFully(tag);
        int i = 0;
        // an extended header, flag 0x40: its size leaves out its own four bytes in 2.3
        if ((head[5] & 0x40) != 0)
        {
          // 2.3 gives a plain size without its own four bytes, and 2.4 a syncsafe size with them.
          // A 2.4 extended header of 6 bytes puts the frames at 6.
          i = version == 3 ? 4 + int32(tag, 0) : syncsafe(tag, 0);
        }
        // A zero byte starts the padding after the last frame.
        while (i + 10 <= tag.length && tag[i] != 0)
        {
          String id = new String(tag, i, 4);
          int len = version == 3 ? int32(tag, i + 4) : syncsafe(tag, i + 4);
          i += 10;
          // A broken size ends the walk; frames read before it are kept.
          if (len <= 0 || i + len > tag.length)
          {
            break;
          }
          if (id.equals("TPE1")) v2Artist = text(tag, i, len);
          if (id.equals("TIT2")) v2Title = text(tag, i, len);
          if (id.equals("TALB")) v2Album = text(tag, i, len);
          i += len;
        }
      }
      in.close();
      fc.close();
    }
    catch (Exception ex)
    {
      System.out.println("" + ex);
    }
  }

  // saves the fields: a new file with them replaces the old
  public void save(String path, int chunkSize)
  {
    // The name is the same, so run() deletes the old file and renames the new one to it.
    outputName = path.substring(path.lastIndexOf('/') + 1);
    start(path, chunkSize);
  }

  private static int frameSize(String text)
  {
    // 10 header bytes, the encoding byte, 2 mark bytes and 2 bytes a char: "Ali" takes 19.
    return text.length() == 0 ? 0 : 13 + 2 * text.length();
  }

  // an ID3v2.3 text frame in UTF-16 with byte-order mark; none for empty text
  private static void frame(DataOutputStream out, String id, String text) throws IOException
  {
    if (text.length() > 0)
    {
      out.write(id.getBytes());
      // The size leaves out the 10-byte frame header. length() counts UTF-16 units, so a surrogate
      // pair counts 2, as writeChars writes it.
      out.writeInt(3 + 2 * text.length());
      out.writeShort(0);
      out.write(1);
      // FE FF means big-endian, the order writeChars uses.
      out.writeChar(0xFEFF);
      out.writeChars(text);
    }
  }

  private static void put(byte[] tag, int off, String text)
  {
    for (int i = 0; i < text.length() && i < 30; ++i)
    {
      // Only the low eight bits of each char are kept, for at most 30 chars; the rest of the field
      // stays zero.
      tag[off + i] = (byte)text.charAt(i);
    }
  }

  // the new ID3v2 tag, the audio without the old tags, the new ID3v1 tag
  void write(OutputStream out) throws IOException
  {
    byte[] old = v1(path);
    long size = new CardFile(path).size();
    InputStream in = in(path);
    byte[] head = new byte[10];
    int n = in.read(head);
    int tag = tagSize(head, n);

    DataOutputStream data = new DataOutputStream(out);
    int frames = frameSize(v2Artist) + frameSize(v2Title) + frameSize(v2Album);
    if (frames > 0)
    {
      // Version 2.3 with no flags, and the frames' size syncsafe.
      data.write(new byte[] { 'I', 'D', '3', 3, 0, 0, (byte)(frames >> 21 & 0x7F), (byte)(frames >> 14 & 0x7F), (byte)(frames >> 7 & 0x7F), (byte)(frames & 0x7F) });
      frame(data, "TPE1", v2Artist);
      frame(data, "TIT2", v2Title);
      frame(data, "TALB", v2Album);
    }

    // With no tag, the bytes already read are audio.
    if (tag == 0 && n > 0)
    {
      out.write(head, 0, n);
    }
    else if (tag > 0)
    {
      // This skips the rest of the old tag, footer included.
      in.skip(tag - n);
    }
    // What is left is audio: the size, less what was read or skipped, less the old ID3v1 tag. With
    // a 25-byte tag, 10 + 15 + 4170 + 128 bytes give 4170.
    copy(in, out, size - Math.max(tag, n) - (old == null ? 0 : 128));

    // When all three are empty, no ID3v1 tag is written.
    if (v1Artist.length() + v1Title.length() + v1Album.length() > 0)
    {
      byte[] tagV1 = new byte[128];
      put(tagV1, 0, "TAG");
      put(tagV1, 3, v1Title);
      put(tagV1, 33, v1Artist);
      put(tagV1, 63, v1Album);
      // no genre
      tagV1[127] = (byte)255;
      out.write(tagV1);
    }
  }
}
