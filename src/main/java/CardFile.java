import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * One file or folder on the memory card. Paths start with the drive, as in "/a/music/song.mp3"; the
 * empty path stands for the drive list.
 */
public class CardFile
{
  private String path;

  public CardFile(String path)
  {
    this.path = path;
  }

  static FileConnection open(String path) throws IOException
  {
    return (FileConnection)Connector.open("file://" + path);
  }

  private static String[] names(Enumeration list, String prefix)
  {
    Vector names = new Vector();
    while (list.hasMoreElements())
    {
      names.addElement(prefix + list.nextElement());
    }
    String[] result = new String[names.size()];
    names.copyInto(result);
    return result;
  }

  // the drives, as "/a/", "/c/"
  public static String[] drives()
  {
    return names(FileSystemRegistry.listRoots(), "/");
  }

  // the names in this folder, folders ending in "/"; none when it can't be read
  public String[] list()
  {
    try
    {
      FileConnection fc = open(path);
      String[] result = names(fc.list(), "");
      fc.close();
      return result;
    }
    catch (Exception ex)
    {
      System.out.println("" + ex);
      return new String[0];
    }
  }

  // the file's size, 0 when it can't be read
  public long size()
  {
    try
    {
      FileConnection fc = open(path);
      long size = fc.fileSize();
      fc.close();
      return size;
    }
    catch (Exception ex)
    {
      // A missing or unreadable file also gives 0, the same as an empty one.
      return 0;
    }
  }

  // deletes the file; true when it is gone
  public boolean delete()
  {
    try
    {
      FileConnection fc = open(path);
      if (fc.exists())
      {
        fc.delete();
      }
      // This is checked after the delete, so a file that never existed also counts as gone.
      boolean gone = !fc.exists();
      fc.close();
      return gone;
    }
    catch (Exception ex)
    {
      System.out.println("" + ex);
      return false;
    }
  }

  // renames the file, in its own folder, to the last part of newPath
  public boolean rename(String newPath)
  {
    try
    {
      FileConnection fc = open(path);
      // rename takes a bare name, so any folder part of newPath is dropped and the file stays
      // where it is.
      fc.rename(newPath.substring(newPath.lastIndexOf('/') + 1));
      fc.close();
      return true;
    }
    catch (Exception ex)
    {
      System.out.println("" + ex);
      return false;
    }
  }

  // copies the file to the full path target, chunkSize bytes at a time; not onto itself, which
  // would empty it before it is read
  public boolean copyTo(String target, int chunkSize)
  {
    // Only the identical path string is refused.
    if (target.equals(path))
    {
      return false;
    }
    try
    {
      FileConnection from = open(path);
      FileConnection to = open(target);
      // An existing target is emptied first, so a longer old file leaves no tail.
      if (to.exists())
      {
        to.truncate(0);
      }
      else
      {
        to.create();
      }
      InputStream in = from.openInputStream();
      OutputStream out = to.openOutputStream();
      // chunkSize must be positive: with 0 the first read gives 0, and the target is left empty.
      byte[] buf = new byte[chunkSize];
      int n;
      // read gives -1 at the end; 0 also stops the loop.
      while ((n = in.read(buf)) > 0)
      {
        out.write(buf, 0, n);
      }
      in.close();
      out.close();
      from.close();
      to.close();
      return true;
    }
    catch (Exception ex)
    {
      System.out.println("" + ex);
      return false;
    }
  }
}
