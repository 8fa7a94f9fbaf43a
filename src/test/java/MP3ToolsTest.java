/*
 * Runs the MIDlet headless on a card folder under the user's home, which start wipes first. Each
 * test builds MP3 files on that card from frames, id3v2, textFrame and id3v1, opens a folder,
 * selects a row and fires commands, which are read from MP3Tools's private fields by reflection.
 * Jobs finish on their own thread and their alerts arrive later, so tests wait through waitFor or
 * shown before they read the files left on the card. All tests share one MIDlet and its static
 * state, so most of them work in a folder of their own.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the MIDlet in MicroEmulator, fires its commands and reads what the jobs leave on the card.
public class MP3ToolsTest
{
  /**
   * The single MIDlet that every test drives, taken from MIDletBridge once Headless.main has
   * started it.
   */
  static MP3Tools app;
  /**
   * The root of the emulated card: its subfolders "a" and "c" are the drives "/a/" and "/c/".
   */
  static File card;
  // MPEG 1 layer III, 128 kbit/s, 44100 Hz, stereo: 417 bytes, 1152 samples a frame
  static final int FRAME = 417;

  @BeforeClass
  public static void start() throws Exception
  {
    // Files from an earlier run are deleted in reverse path order, children before their folders,
    // because File.delete leaves a folder that still has entries.
    card = new File(System.getProperty("user.home"), ".microemulator/filesystem");
    if (card.exists())
    {
      Files.walk(card.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }
    // fileMenu moves files into mobile/audio on both drives, and its failing case removes the c
    // drive's copy of this folder.
    new File(card, "a/mobile/audio").mkdirs();
    new File(card, "c/mobile/audio").mkdirs();
    Headless.main(new String[] { "--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "MP3Tools" });
    // This cast works only when the MIDlet's class is the test's own MP3Tools, and the system
    // class loader option makes it so.
    app = (MP3Tools)MIDletBridge.getCurrentMIDlet();
    // The list is built after launch, so its static field stays null for a while.
    waitFor(() -> MP3Tools.mainList != null);
  }

  static Object field(String name) throws Exception
  {
    // Commands and screens are private fields, looked up by name, so a renamed field ends a test
    // with NoSuchFieldException.
    Field f = MP3Tools.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(app);
  }

  static void fire(String command) throws Exception
  {
    // The command is handed the screen shown at that moment, as if it had been pressed there.
    app.commandAction((Command)field(command), MP3Tools.display.getCurrent());
  }

  static void waitFor(Callable<Boolean> done) throws Exception
  {
    // At most 200 polls 50 ms apart, about ten seconds; the assertion afterwards turns a timeout
    // into a failure.
    for (int i = 0; i < 200 && !done.call(); ++i)
    {
      Thread.sleep(50);
    }
    assertTrue(done.call());
  }

  static Displayable shown() throws Exception
  {
    // Screen changes land later, such as the outcome alert that Mp3Cutter posts through
    // callSerially, so each read waits first.
    Thread.sleep(100);
    return MP3Tools.display.getCurrent();
  }

  static void open(String folder) throws Exception
  {
    // This sets the folder directly instead of browsing to it; "" is the drive list.
    app.currentPath = folder;
    app.loadList();
  }

  static int select(String name)
  {
    // Only the first row whose text equals name exactly is selected, and folders are listed with a
    // trailing "/".
    for (int i = 0; i < MP3Tools.mainList.size(); ++i)
    {
      if (MP3Tools.mainList.getString(i).equals(name))
      {
        MP3Tools.mainList.setSelectedIndex(i, true);
        return i;
      }
    }
    throw new AssertionError(name + " not listed");
  }

  static File file(String path, byte[]... parts) throws Exception
  {
    File f = new File(card, path);
    f.getParentFile().mkdirs();
    // The parts are joined in order into one file, and missing parent folders are created.
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    for (byte[] part : parts)
    {
      all.write(part);
    }
    Files.write(f.toPath(), all.toByteArray());
    return f;
  }

  static byte[] read(String path) throws Exception
  {
    return Files.readAllBytes(new File(card, path).toPath());
  }

  // n silent frames, each ending in its number
  static byte[] frames(int n)
  {
    byte[] b = new byte[n * FRAME];
    for (int i = 0; i < n; ++i)
    {
      // FF FB 90 00 gives MPEG 1 (version bits 3), layer III, bitrate index 9 = 128 kbit/s, 44100
      // Hz, no padding and stereo, so 125 * 1152 * 128 / 44100 = 417.96, which is 417 bytes.
      b[i * FRAME] = (byte)0xFF;
      b[i * FRAME + 1] = (byte)0xFB;
      b[i * FRAME + 2] = (byte)0x90;
      // The frame's last byte carries its number, so any cut shows which frames it kept.
      b[i * FRAME + FRAME - 1] = (byte)i;
    }
    return b;
  }

  static byte[] id3v2(int version, int flags, byte[] body)
  {
    int n = body.length;
    // The size counts only the body and is split into 7-bit syncsafe groups, so a 30-byte body
    // gives 0,0,0,30 and a 40-byte tag.
    byte[] b = Arrays.copyOf(new byte[] { 'I', 'D', '3', (byte)version, 0, (byte)flags, (byte)(n >> 21 & 127), (byte)(n >> 14 & 127), (byte)(n >> 7 & 127), (byte)(n & 127) }, 10 + n);
    System.arraycopy(body, 0, b, 10, n);
    return b;
  }

  static byte[] textFrame(String id, int size, byte[] text)
  {
    // The id plus six zeros makes the 10-byte frame header, and only byte 7 of the size is set. A
    // size under 128 therefore reads the same as a 2.3 integer and as a 2.4 syncsafe size.
    byte[] b = Arrays.copyOf((id + "\0\0\0\0\0\0").getBytes(), 10 + text.length);
    b[7] = (byte)size;
    System.arraycopy(text, 0, b, 10, text.length);
    return b;
  }

  static byte[] id3v1(String title, String artist, String album)
  {
    // Title at 3, artist at 33 and album at 63, as TagEditor reads them; the strings must be
    // ASCII, because their lengths are used as byte counts.
    byte[] b = new byte[128];
    System.arraycopy("TAG".getBytes(), 0, b, 0, 3);
    System.arraycopy(title.getBytes(), 0, b, 3, title.length());
    System.arraycopy(artist.getBytes(), 0, b, 33, artist.length());
    System.arraycopy(album.getBytes(), 0, b, 63, album.length());
    return b;
  }

  @Test
  public void startBrowseAndBack() throws Exception
  {
    file("a/browse/sub/deep.mp3", frames(1));
    file("a/browse/song.mp3", frames(1));
    // The name has the jobs' temporary "x" suffix, and its row must not get the audio icon.
    file("a/browse/song.mp3x", frames(1));
    open("");
    assertEquals("MP3 Tools", MP3Tools.mainList.getTitle());
    assertNotNull(app.icons[select("/c/")]);
    select("/a/");
    fire("openCommand");
    select("browse/");
    fire("openCommand");
    assertEquals("/a/browse/", app.currentPath);
    assertSame(MP3Tools.audioIcon, app.icons[select("song.mp3")]);
    assertNotNull(app.icons[select("sub/")]);
    assertNotNull(app.icons[select("song.mp3x")]);
    assertFalse(app.icons[select("song.mp3x")] == MP3Tools.audioIcon);
    // Back goes up one folder at a time; from "/a/" it reaches the drive list "".
    fire("backCommand");
    assertEquals("/a/", app.currentPath);
    select("browse/");
    fire("backCommand");
    assertEquals("", app.currentPath);
    select("/a/");
  }

  @Test
  public void settingsAreKeptOverARestart() throws Exception
  {
    open("/a/");
    fire("settingsCommand");
    Form form = (Form)shown();
    ((ChoiceGroup)form.get(0)).setSelectedIndex(3, true);
    ((TextField)form.get(1)).setString("4096");
    // The chunk size and phone model are then overwritten in memory, and previousDisplayable is
    // cleared, so that startApp has no screen to return to and must load the saved values.
    fire("saveSettingsCommand");
    app.chunkSize = 100000;
    app.phoneModel[0] = 0;
    Field previous = MP3Tools.class.getDeclaredField("previousDisplayable");
    previous.setAccessible(true);
    previous.set(app, null);
    app.startApp();
    assertEquals(4096, app.chunkSize);
    assertEquals(3, app.phoneModel[0]);
  }

  @Test
  public void infoAndResume() throws Exception
  {
    open("/a/");
    fire("infoCommand");
    Displayable info = shown();
    assertEquals("Malumot", info.getTitle());
    // When the app resumes with the list shown, startApp must bring back the info screen that was
    // current at the pause.
    app.pauseApp();
    MP3Tools.display.setCurrent(MP3Tools.mainList);
    app.startApp();
    assertSame(info, shown());
  }

  // an entry of the Fayl menu on the selected row
  static void menu(int entry) throws Exception
  {
    // Fayl entries as these tests use them: 0 delete, 1 rename, 2 info, 3 and 4 move, 5 delete the
    // two ToneDB files.
    fire("fileCommand");
    ((List)shown()).setSelectedIndex(entry, true);
    fire("okCommand");
  }

  @Test
  public void fileMenu() throws Exception
  {
    byte[] audio = frames(40);
    file("a/files/gone.mp3", audio);
    file("a/files/kept.mp3", audio);
    file("a/files/old.mp3", audio);
    file("a/files/moved.mp3", audio);
    file("a/files/stays.mp3", audio);
    file("a/mobile/audio/MyToneDB.db", audio);
    file("a/mobile/audio/TempToneDB.db", audio);
    open("/a/files/");

    select("kept.mp3");
    menu(0);
    // Answering no to the delete question keeps the file.
    fire("noCommand");
    assertTrue(new File(card, "a/files/kept.mp3").exists());
    select("gone.mp3");
    menu(0);
    assertTrue(shown() instanceof Alert);
    fire("deleteOkCommand");
    assertFalse(new File(card, "a/files/gone.mp3").exists());
    // Five files minus the deleted one leaves four rows.
    assertEquals(4, MP3Tools.mainList.size());

    int row = select("old.mp3");
    menu(1);
    ((TextBox)shown()).setString("new.mp3");
    fire("renameOkCommand");
    assertTrue(new File(card, "a/files/new.mp3").exists());
    assertEquals("new.mp3", MP3Tools.mainList.getString(row));

    // These are the renamed file's header fields; its 40 * 417 = 16680 bytes show as 16 Kb.
    menu(2);
    Form size = (Form)shown();
    assertEquals("128 Kbit sek.", ((StringItem)size.get(0)).getText());
    assertEquals("1", ((StringItem)size.get(1)).getText());
    assertEquals("III", ((StringItem)size.get(2)).getText());
    assertEquals("Stereo", ((StringItem)size.get(3)).getText());
    assertEquals("16 Kb", ((StringItem)size.get(4)).getText());

    select("moved.mp3");
    // The move leaves the a drive's mobile/audio holding the file and drops its row here, leaving
    // 3.
    menu(3);
    assertArrayEquals(audio, read("a/mobile/audio/moved.mp3"));
    assertFalse(new File(card, "a/files/moved.mp3").exists());
    assertEquals(3, MP3Tools.mainList.size());

    // Without this folder, entry 4's move fails: it shows "Bajarilmadi" and leaves the source in
    // place.
    new File(card, "c/mobile/audio").delete();
    select("stays.mp3");
    menu(4);
    assertEquals("Bajarilmadi", shown().getTitle());
    assertTrue(new File(card, "a/files/stays.mp3").exists());
    new File(card, "c/mobile/audio").mkdirs();

    // a move into the folder the file is already in keeps it
    open("/a/mobile/audio/");
    select("moved.mp3");
    menu(3);
    assertArrayEquals(audio, read("a/mobile/audio/moved.mp3"));

    // Entry 5 removes MyToneDB.db and TempToneDB.db from this folder.
    menu(5);
    assertFalse(new File(card, "a/mobile/audio/MyToneDB.db").exists());
    assertFalse(new File(card, "a/mobile/audio/TempToneDB.db").exists());
  }

  @Test
  public void playerMarksFillTheCutForm() throws Exception
  {
    // 5 seconds of audio
    file("a/play/tune.mp3", frames(192));
    // 192 frames hold 192 * 417 = 80064 bytes, and * 8 / 128000 gives 5 s, the endMark before key
    // 3 is pressed.
    open("/a/play/");
    select("tune.mp3");
    fire("openCommand");
    PlayerView player = (PlayerView)shown();
    assertEquals(5, player.endMark);
    fire("cutCommand");
    Form form = (Form)shown();
    // Fields 2 and 3 of the cut form are the start and the end, filled from the marks.
    assertEquals("0", ((TextField)form.get(2)).getString());
    assertEquals("5", ((TextField)form.get(3)).getString());
    fire("cancelCommand");
    // a later cut from the list takes no marks from the released player
    fire("cutCommand");
    assertEquals("0", ((TextField)((Form)shown()).get(3)).getString());
    fire("cancelCommand");

    fire("openCommand");
    // Leaving the player shows the list and releases the player field.
    fire("cancelPlayerCommand");
    assertSame(MP3Tools.mainList, shown());
    assertNull(field("playerView"));
  }

  // Qirqish straight from the list, then Kesish by frames and by bytes
  void cut(boolean byFrames, String start, String end) throws Exception
  {
    // A selected item 0 of the choice picks the cut by frames; otherwise the cut is by bytes.
    select("in.mp3");
    fire("cutCommand");
    Form form = (Form)shown();
    ((ChoiceGroup)form.get(0)).setSelectedIndex(0, byFrames);
    ((TextField)form.get(2)).setString(start);
    ((TextField)form.get(3)).setString(end);
    fire("confirmCutCommand");
  }

  @Test
  public void cutByFramesKeepsTheFramesFromStartToEnd() throws Exception
  {
    // The file is a 40-byte ID3v2 tag, frames 0 to 50, ten zero bytes, then frames 51 to 119;
    // 1000-byte chunks make frames cross chunk ends.
    byte[] audio = frames(120);
    // ten bytes that are no header, between frames 50 and 51
    file("a/cut1/in.mp3", id3v2(3, 0, new byte[30]), Arrays.copyOf(audio, 51 * FRAME), new byte[10], Arrays.copyOfRange(audio, 51 * FRAME, audio.length));
    open("/a/cut1/");
    app.chunkSize = 1000;
    cut(true, "1", "2");
    // Each frame lasts 1152 * 1000000 / 44100 = 26122 µs. Frame 39 starts at 1018758 µs, the first
    // at or past 1 s, and frame 77 starts at 2011394 µs, at or past 2 s, which stops the cut.
    waitFor(() -> "Bajarildi".equals(shown().getTitle()));
    // frames 39 to 76 begin in [1 s, 2 s)
    assertArrayEquals(Arrays.copyOfRange(audio, 39 * FRAME, 77 * FRAME), read("a/cut1/in_qirqil.mp3"));
    // The temporary file is renamed to the final name.
    assertFalse(new File(card, "a/cut1/in.mp3x").exists());
    select("in_qirqil.mp3");
  }

  @Test
  public void cutByBytesStartsAtAFrameHeader() throws Exception
  {
    byte[] audio = frames(120);
    // a layer I header inside frame 38 is no frame of this file
    audio[16010] = audio[16011] = (byte)0xFF;
    audio[16012] = (byte)0x90;
    file("a/cut2/in.mp3", audio);
    open("/a/cut2/");
    app.chunkSize = 1000;
    // 1 s to 2 s at 128 kbit/s: bytes 16000 to 32000; frame 39 begins at 16263
    cut(false, "1", "2");
    // The output appears only when the finished temporary file is renamed, so its presence means
    // the write is complete.
    waitFor(() -> new File(card, "a/cut2/in_qirqil.mp3").exists());
    // The search starts at 16000, and frame 39 at 16263 gets 32000 - 16263 - 4 bytes after its
    // header. The header of frame 77 at 32109 then returns -1, so bytes 32000 to 32108 are never
    // written.
    assertArrayEquals(Arrays.copyOfRange(audio, 39 * FRAME, 32000), read("a/cut2/in_qirqil.mp3"));
  }

  @Test
  public void cancelledJobsLeaveNoFile() throws Exception
  {
    file("a/stop/in.mp3", frames(2000));
    open("/a/stop/");
    // Small chunks over 2000 frames keep the jobs running long enough to be cancelled.
    app.chunkSize = 100;
    cut(true, "0", "50");
    fire("cancelSplitCommand");
    cut(false, "0", "50");
    fire("cancelByteCutCommand");
    fire("tagsCommand");
    fire("saveTagsCommand");
    fire("cancelTagCommand");
    // A link to in.mp3 gives the merge an input.
    fire("addLinkCommand");
    fire("mergeCommand");
    fire("cancelMergeCommand");
    assertSame(MP3Tools.mainList, shown());
    // This gives the cancelled threads time to stop and delete their temporary files.
    Thread.sleep(1000);
    // Only the input remains: no output files and no files ending in "x".
    assertEquals(Arrays.asList("in.mp3"), Arrays.asList(new File(card, "a/stop").list()));
    assertArrayEquals(frames(2000), read("a/stop/in.mp3"));
    // The link list is shared MIDlet state, so it is emptied for the other tests.
    fire("clearLinksCommand");
  }

  TextField[] tagForm() throws Exception
  {
    select("t.mp3");
    fire("tagsCommand");
    Form form = (Form)shown();
    // Fields 1 to 3 are the ID3v1 artist, title and album; fields 5 to 7 are the same for ID3v2.
    return new TextField[] { (TextField)form.get(1), (TextField)form.get(2), (TextField)form.get(3), (TextField)form.get(5), (TextField)form.get(6), (TextField)form.get(7) };
  }

  static String[] texts(TextField[] fields)
  {
    String[] s = new String[fields.length];
    for (int i = 0; i < s.length; ++i)
    {
      s[i] = fields[i].getString();
    }
    return s;
  }

  @Test
  public void tagsAreReadEditedAndSaved() throws Exception
  {
    byte[] audio = frames(10);
    // A five-byte TPE1 frame: encoding 0, "Ali" and a zero that trim drops.
    byte[] v2 = id3v2(3, 0, textFrame("TPE1", 5, "\0Ali\0".getBytes()));
    file("a/tags/t.mp3", v2, audio, id3v1("Kun", "Vali", "Yoz"));
    open("/a/tags/");
    TextField[] form = tagForm();
    assertArrayEquals(new String[] { "Vali", "Kun", "Yoz", "Ali", "", "" }, texts(form));
    fire("v1ToV2Command");
    fire("clearId3v1Command");
    assertArrayEquals(new String[] { "", "", "", "Vali", "Kun", "Yoz" }, texts(form));
    fire("v2ToV1Command");
    fire("clearId3v2Command");
    assertArrayEquals(new String[] { "Vali", "Kun", "Yoz", "", "", "" }, texts(form));
    // 10 header bytes, the 15-byte TPE1 frame, the audio and 128 bytes: the copy and clear
    // commands changed only the form, not the file.
    assertEquals(10 + 15 + audio.length + 128, read("a/tags/t.mp3").length);

    form[1].setString("Tun");
    // Cyrillic and an emoji, a surrogate pair, must survive the UTF-16 frame written with its
    // byte-order mark.
    form[3].setString("Бахор ўғил 🎵");
    fire("saveTagsCommand");
    waitFor(() -> shown() instanceof Alert);
    assertArrayEquals(new String[] { "Vali", "Tun", "Yoz", "Бахор ўғил 🎵", "", "" }, texts(tagForm()));
    byte[] saved = read("a/tags/t.mp3");
    // The audio sits unchanged between the new ID3v2 tag and the 128-byte ID3v1 tag.
    assertArrayEquals(audio, Arrays.copyOfRange(saved, saved.length - 128 - audio.length, saved.length - 128));

    // cleared tags are gone
    for (TextField field : tagForm())
    {
      // With every field empty, no ID3v2 frames and no ID3v1 text are left, so the save writes the
      // bare audio.
      field.setString("");
    }
    fire("saveTagsCommand");
    waitFor(() -> shown() instanceof Alert);
    assertArrayEquals(audio, read("a/tags/t.mp3"));
  }

  @Test
  public void id3v2TextEncodingsAndVersions() throws Exception
  {
    // Encoding 1 with BOM FF FE is little-endian, and its trailing zero character is trimmed; D0
    // 9A in UTF-8 is U+041A; encoding 2 is big-endian with no BOM.
    byte[] utf16le = { 1, (byte)0xFF, (byte)0xFE, 'O', 0, 'y', 0, 0, 0 };
    byte[] utf8 = { 3, (byte)0xD0, (byte)0x9A, 'u', 'n' };
    byte[] utf16be = { 2, 0, 'Q', 0, 'u', 0, 'm' };
    // version 2.4 with an extended header of 6 bytes
    byte[] body = Arrays.copyOf(new byte[] { 0, 0, 0, 6, 1, 0 }, 6 + 10 * 3 + 21 + 20);
    // The frames sit at 6, 25 and 40, after the six-byte 2.4 extended header, whose syncsafe size
    // 6 counts itself. The zero padding from 57 ends the walk.
    System.arraycopy(textFrame("TPE1", utf16le.length, utf16le), 0, body, 6, 19);
    System.arraycopy(textFrame("TIT2", utf8.length, utf8), 0, body, 25, 15);
    System.arraycopy(textFrame("TALB", utf16be.length, utf16be), 0, body, 40, 17);
    file("a/enc/t.mp3", id3v2(4, 0x40, body), frames(2));
    open("/a/enc/");
    String[] read = texts(tagForm());
    assertArrayEquals(new String[] { "Oy", "\u041Aun", "Qum" }, Arrays.copyOfRange(read, 3, 6));
  }

  @Test
  public void joinWritesTheLinksInOrder() throws Exception
  {
    byte[] one = frames(3);
    byte[] two = frames(5);
    file("a/j1/one.mp3", one);
    file("a/j2/two.mp3", two);
    file("a/j2/extra.mp3", one);
    open("/a/j2/");
    select("two.mp3");
    // Links come from two folders; the output goes to the folder open at merge time, here
    // "/a/j1/".
    fire("addLinkCommand");
    select("extra.mp3");
    fire("addLinkCommand");
    open("/a/j1/");
    select("one.mp3");
    fire("addLinkCommand");
    fire("linksCommand");
    List links = (List)shown();
    assertEquals(3, links.size());
    links.setSelectedIndex(1, true);
    // Removing row 1 drops extra.mp3, so two.mp3 is joined before one.mp3, in link order.
    fire("removeLinkCommand");
    assertEquals("/a/j2/two.mp3", links.getString(0));
    assertEquals("/a/j1/one.mp3", links.getString(1));
    fire("mergeCommand");
    waitFor(() -> "Bajarildi".equals(shown().getTitle()));
    ByteArrayOutputStream both = new ByteArrayOutputStream();
    both.write(two);
    both.write(one);
    assertArrayEquals(both.toByteArray(), read("a/j1/ulangan.mp3"));
    select("ulangan.mp3");

    // an input that can't be read
    new File(card, "a/j2/two.mp3").delete();
    new File(card, "a/j1/ulangan.mp3").delete();
    fire("mergeCommand");
    waitFor(() -> "Bajarilmadi".equals(shown().getTitle()));
    assertFalse(new File(card, "a/j1/ulangan.mp3").exists());
    assertFalse(new File(card, "a/j1/ulangan.mp3x").exists());
    fire("clearLinksCommand");
    assertEquals(0, links.size());
    // Cancel on the links screen returns to the list.
    fire("cancelCommand");
    assertSame(MP3Tools.mainList, shown());
  }
}
