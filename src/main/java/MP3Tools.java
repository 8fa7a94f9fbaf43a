/*
 * Runs a phone file browser for MP3 files on card storage through CardFile, with playback, cutting
 * by time or by byte range, ID3 tag editing, file move, rename and delete, and merging a queued
 * list of files into one. startApp reads the saved chunk size and phone model once, then loadList
 * builds mainList for currentPath. Every screen sends its commands to the single commandAction,
 * and most actions join currentPath with the selected row of mainList. The static display,
 * mainList, audioIcon and progressScreen are shared with updateList, and mainList must exist
 * before any handler or updateList runs. The cut form, tag form and settings form must be shown
 * before their confirm commands read the fields they create.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * One MIDlet acts as the listener for every screen it builds. Each Command is a separate object
 * and handlers compare references, so commands that share a label, such as the several cancel and
 * confirm commands, still reach different branches.
 */
public class MP3Tools extends MIDlet
  implements CommandListener
{
  public static Display display;
  /**
   * Set by pauseApp. startApp uses it to tell a resume, where this screen is restored, from the
   * first start, where it stays null and settings are loaded.
   */
  private Displayable previousDisplayable;
  /**
   * Rebuilt as a new List on every loadList. It is static so updateList can edit its rows in place
   * without reloading the folder.
   */
  public static List mainList;
  private List fileList;
  /**
   * Merge queue of full paths. It is created once with the MIDlet, so it keeps its entries while
   * the user moves between folders.
   */
  private List linksList = new List("Ulashlar ro'yhati", Choice.IMPLICIT);
  private Form form;
  private Alert alert;
  private TextBox renameBox;
  private ChoiceGroup cutOptions;
  private PlayerView playerView;
  private Mp3Cutter mp3Cutter;
  private ByteCutter byteCutter;
  private TagEditor tagEditor;
  private Merger merger;
  /**
   * Replaced by a new instance for each long operation: cut, tag save and merge.
   */
  public static ProgressScreen progressScreen;

  private Command exitCommand = new Command("Chiqish", Command.SCREEN, 2);
  private Command openCommand = new Command("Ochish", Command.SCREEN, 2);
  private Command backCommand = new Command("Ortga", Command.BACK, 1);
  private Command cancelCommand = new Command("Bekor", Command.BACK, 1);
  /**
   * Kept apart from cancelCommand because leaving the player must also close and drop playerView.
   */
  private Command cancelPlayerCommand = new Command("Bekor", Command.BACK, 1);
  private Command cutCommand = new Command("Qirqish", Command.SCREEN, 2);
  private Command confirmCutCommand = new Command("Kesish", Command.SCREEN, 2);
  /**
   * The cut and merge cancels are separate objects so the handler knows which worker to cancel.
   */
  private Command cancelSplitCommand = new Command("Bekor", Command.SCREEN, 1);
  private Command cancelByteCutCommand = new Command("Bekor", Command.SCREEN, 1);
  private Command fileCommand = new Command("Fayl", Command.SCREEN, 2);
  /**
   * The okCommand, renameOkCommand and deleteOkCommand objects share a label but lead to the file
   * menu choice, the rename and the delete confirmation.
   */
  private Command okCommand = new Command("Xa", Command.SCREEN, 2);
  private Command renameOkCommand = new Command("Xa", Command.SCREEN, 2);
  private Command deleteOkCommand = new Command("Xa", Command.SCREEN, 2);
  private Command noCommand = new Command("Yo'q", Command.SCREEN, 2);
  private Command tagsCommand = new Command("Taglar", Command.SCREEN, 2);
  private Command saveTagsCommand = new Command("Saqlash", Command.SCREEN, 2);
  private Command clearId3v1Command = new Command("Tagni o'chirish ID3v1", Command.SCREEN, 2);
  private Command clearId3v2Command = new Command("Tagni o'chirish ID3v2", Command.SCREEN, 2);
  private Command v1ToV2Command = new Command("ID3v1 -> ID3v2", Command.SCREEN, 2);
  private Command v2ToV1Command = new Command("ID3v2 -> ID3v1", Command.SCREEN, 2);
  private Command cancelTagCommand = new Command("Bekor", Command.SCREEN, 1);
  private Command settingsCommand = new Command("Sozlamalar", Command.SCREEN, 2);
  private Command saveSettingsCommand = new Command("Saqlash", Command.SCREEN, 2);
  private Command infoCommand = new Command("Malumot", Command.SCREEN, 2);
  private Command linksCommand = new Command("Ulashlar ro'yhati", Command.SCREEN, 2);
  private Command addLinkCommand = new Command("Ulash ro'yhatiga qo'shish", Command.SCREEN, 2);
  private Command removeLinkCommand = new Command("Ro'yhatdan o'chirish", Command.SCREEN, 2);
  private Command clearLinksCommand = new Command("Ro'yhatni tozalash", Command.SCREEN, 2);
  private Command mergeCommand = new Command("Ulash", Command.SCREEN, 2);
  private Command cancelMergeCommand = new Command("Bekor", Command.SCREEN, 1);
  public static Image audioIcon;
  private Image audioTmpIcon;
  private Image diskIcon;
  private Image folderIcon;
  /**
   * Parallel to fileNames: icons[i] is the image for row i, or null for files with no known
   * suffix.
   */
  public Image[] icons = null;
  private TextField bitrateField;
  private TextField startField;
  private TextField endField;
  private TextField id3v1Artist;
  private TextField id3v1Album;
  private TextField id3v1Title;
  private TextField id3v2Artist;
  private TextField id3v2Title;
  private TextField id3v2Album;
  private TextField bufferField;
  private ChoiceGroup modelChoice;
  public RecordStore recordStore=null;
  public String[] fileNames;
  /**
   * Empty means the drive list is shown. Otherwise it is built only by appending selected names
   * that end in "/", so it always ends with "/".
   */
  public String currentPath = "";
  /**
   * Buffer size passed to the cutters, copyTo, tag saving and merging. It is replaced by the
   * stored value in startApp and by saveSettingsCommand.
   */
  public int chunkSize = 100000;
  /**
   * One-element array so getRecord can fill it and addRecord can write it directly. Index 0 is the
   * selected position in the settings model list.
   */
  public byte[] phoneModel = new byte[1];

  public MP3Tools()
  {
    // Icons are loaded in order. An IOException leaves the failing icon and all after it null, and
    // list rows then show no image.
    try
    {
      audioIcon = Image.createImage("/fbrowser/audio.png");
      audioTmpIcon = Image.createImage("/fbrowser/audiotmp.png");
      diskIcon = Image.createImage("/fbrowser/disk.png");
      folderIcon = Image.createImage("/fbrowser/folder.png");
    }
    catch (IOException ex)
    {
      System.out.println("ex = " + ex);
    }

    // Commands are attached here once, because linksList lives for the whole run, unlike the lists
    // rebuilt later.
    linksList.addCommand(cancelCommand);
    linksList.addCommand(mergeCommand);
    linksList.addCommand(removeLinkCommand);
    linksList.addCommand(clearLinksCommand);
    display = Display.getDisplay(this);
  }

  /**
   * Remembers the visible screen so the next startApp restores it instead of reloading settings
   * and the list.
   */
  public void pauseApp()
  {
    previousDisplayable = display.getCurrent();
  }

  public void destroyApp(boolean unconditional)
  {
  }

  public void startApp()
  {
    if (previousDisplayable == null)
    {
      try
      {
        // record 1: chunk size as 9 ASCII digits, record 2: phone model index
        byte[] chunkSizeRecord = new byte[9];

        // Any failure here, such as the store not existing yet on a first run, leaves chunkSize at
        // 100000 and phoneModel[0] at 0. This happens because the exception is only printed and the
        // store closed.
        recordStore = RecordStore.openRecordStore("mp3tools", false);
        recordStore.getRecord(1, chunkSizeRecord, 0);
        // The 9 stored bytes are the zero-padded digits written by saveSettingsCommand, so
        // "000100000" parses to 100000.
        chunkSize = Integer.parseInt(new String(chunkSizeRecord));
        recordStore.getRecord(2, phoneModel, 0);
        recordStore.closeRecordStore();
      }
      catch (Exception ex) {
        System.out.println("" + ex);
        // A store that opened but could not be read is closed, or saving could not delete it.
        try {
          recordStore.closeRecordStore();
        } catch (Exception ignored) {
        }
      }

      loadList(); display.setCurrent(mainList);
    }
    else {
      display.setCurrent(previousDisplayable);
    }
  }

  // action: 1 = insert after selection (if absent), 2 = delete selected, 3 = rename selected
  public static void updateList(String name, int action) {
    switch (action)
    {
    case 1:
      boolean exists = false;
      for (int i = 0; i < mainList.size(); ++i) {
        if (mainList.getString(i).equals(name))
        {
          exists = true;
        }
      }
      if (!exists) mainList.insert(mainList.getSelectedIndex() + 1, name, audioIcon);
      break;
    case 2:
      // Actions 2 and 3 need a selected row; the callers reach them only after acting on the
      // selected file.
      mainList.delete(mainList.getSelectedIndex());
      break;
    case 3:
      mainList.set(mainList.getSelectedIndex(), name, audioIcon);
    }
  }

  /**
   * Builds a fresh mainList for currentPath: the drive list when it is empty, otherwise the
   * CardFile listing. Icons are chosen by suffix. The drive list gets fewer commands than a
   * folder, because file actions need a folder path.
   */
  public final void loadList()
  {
    CardFile mp3File = new CardFile(currentPath);
    String title = currentPath;
    if (currentPath.equals(""))
    {
      title = "MP3 Tools";
      fileNames = CardFile.drives();
      icons = new Image[fileNames.length];
      for (int i = 0; i < fileNames.length; ++i) { icons[i] = diskIcon;
      }
    }
    else {
      fileNames = mp3File.list();
      icons = new Image[fileNames.length];
      for (int i = 0; i < fileNames.length; ++i)
        if (fileNames[i].endsWith("/"))
        {
          icons[i] = folderIcon;
        }
        else if (fileNames[i].length() > 4)
        {
          if (fileNames[i].toLowerCase().endsWith(".mp3")) icons[i] = audioIcon;
          if (fileNames[i].toLowerCase().endsWith(".mp3x")) icons[i] = audioTmpIcon;
        }
    }

    // A new List object means the selection starts over. Handlers that hold mainList must use it
    // only after this call.
    mainList = new List(title, Choice.IMPLICIT, fileNames, icons);

    if (currentPath.equals(""))
    {
      mainList.addCommand(exitCommand);
      mainList.addCommand(openCommand);
    }
    else
    {
      mainList.addCommand(backCommand);
      mainList.addCommand(openCommand);

      mainList.addCommand(fileCommand);
      mainList.addCommand(cutCommand);
      mainList.addCommand(tagsCommand);
      mainList.addCommand(addLinkCommand);
      mainList.addCommand(linksCommand);
    }
    mainList.addCommand(infoCommand);
    mainList.addCommand(settingsCommand);
    mainList.addCommand(exitCommand);
    // Selecting a row acts as openCommand, so a press opens folders and plays files.
    mainList.setSelectCommand(openCommand);
    mainList.setCommandListener(this);
  }

  public final void showAlert(String title, String text, AlertType type, Displayable next)
  {
    // With next given, the display moves to next after the alert is dismissed.
    alert = new Alert(title, text, null, type);
    display.setCurrent(alert, next);
  }

  /**
   * Each command is tested with its own if rather than else-if. Only the branch whose reference
   * matches runs, because every command object is distinct.
   */
  public void commandAction(Command command, Displayable displayable)
  {

    if (command == exitCommand)
    {
      destroyApp(false);
      notifyDestroyed();
    }

    if (command == openCommand)
    {
      // A row ending in "/" is a folder or drive. It is appended to currentPath and the list is
      // rebuilt for it.
      if (mainList.getString(mainList.getSelectedIndex()).endsWith("/"))
      {
        currentPath += mainList.getString(mainList.getSelectedIndex());
        System.out.println("OK: nameT = " + currentPath);
        loadList();
        display.setCurrent(mainList);
      }
      else
      {
        try
        {
          // Any exception while creating or starting the player is ignored, so mainList stays on
          // screen.
          playerView = new PlayerView(phoneModel[0], mainList.getString(mainList.getSelectedIndex()));
          playerView.play(currentPath + mainList.getString(mainList.getSelectedIndex()));
          playerView.addCommand(cancelPlayerCommand);
          playerView.addCommand(cutCommand);
          playerView.setCommandListener(this);

          display.setCurrent(playerView);
        }
        catch (Exception ignored)
        {
        }
      }

    }

    if (command == backCommand)
    {
      // a path with exactly two slashes is a drive root; going back from it returns to the drive list
      int slashes = 0;
      // Counts every "/" in currentPath by taking one-character substrings from the end toward the
      // start.
      for (int i = 1; i <= currentPath.length(); ++i)
      {
        if (currentPath.substring(currentPath.length() - i, currentPath.length() - i + 1).equals("/"))
        {
          slashes++;
        }
      }
      // Otherwise the second loop drops the last folder. It starts at i = 2 to skip the trailing
      // slash. For "/a/music/" (length 9) it first finds "/" at index 2 when i = 7 and keeps
      // substring(0, 3), which is "/a/".
      if (slashes != 2)
      {
        for (int i = 2; i < currentPath.length(); ++i)
        {
          if (currentPath.substring(currentPath.length() - i, currentPath.length() - i + 1).equals("/"))
          {
            currentPath = currentPath.substring(0, currentPath.length() - i + 1);
            break;
          }
        }
      }
      else
      {
        currentPath = "";
      }
      System.out.println("BACK: nameT = " + currentPath);
      loadList();
      display.setCurrent(mainList);
    }

    if (command == cancelCommand)
    {
      display.setCurrent(mainList);
    }

    // The list is shown first, then the player is closed and the reference cleared so its memory
    // can be collected.
    if (command == cancelPlayerCommand)
    {
      display.setCurrent(mainList);
      playerView.close();
      playerView = null;
      System.gc();
    }

    if (command == cutCommand)
    {
      // Qirqish is on the list too, where no player may be open.
      if (playerView != null) playerView.stop();
      form = new Form("Qirqgich");
      FrameHeader info = new FrameHeader();
      try {
        info.read(currentPath + mainList.getString(mainList.getSelectedIndex()));
      } catch (Exception ignored) {
      }
      // The single MULTIPLE option is checked by default. Checked sends the cut to Mp3Cutter by
      // seconds; unchecked sends it to ByteCutter by computed byte positions.
      cutOptions = new ChoiceGroup(null, Choice.MULTIPLE);
      cutOptions.append("Freymni uqtirish", null);
      cutOptions.setSelectedIndex(0, true);
      try {
        // If the header read in info.read failed, the bitrate falls back to "0".
        bitrateField = new TextField("Bitreyt", Integer.toString(info.bitrate), 3, TextField.NUMERIC);
      } catch (Exception ignored) {
        bitrateField = new TextField("Bitreyt", "0", 3, TextField.NUMERIC);
      }
      // When no player is open playerView is null, reading startMark throws, and the field falls
      // back to "0". The same holds for endMark below.
      try {
        startField = new TextField("Boshlash vaqti sek", playerView.startMark + "", 10, TextField.NUMERIC);
      } catch (Exception ignored) {
        startField = new TextField("Boshlash vaqti sek", "0", 10, TextField.NUMERIC);
      }
      try {
        endField = new TextField("Tugash vaqti sek", playerView.endMark + "", 10, TextField.NUMERIC);
      } catch (Exception ignored) {
        endField = new TextField("Tugash vaqti sek", "0", 10, TextField.NUMERIC);
      }

      form.append(cutOptions);
      form.append(bitrateField);
      form.append(startField);
      form.append(endField);

      form.addCommand(cancelCommand);
      form.addCommand(confirmCutCommand);
      form.setCommandListener(this);
      display.setCurrent(form);

      // The player is released and dropped after the cut form is shown. Its start and end
      // positions have already been copied into the fields, and a later cut from the list must
      // not take them for another file.
      if (playerView != null) playerView.close();
      playerView = null;
      System.gc();
    }

    if ((command == confirmCutCommand) && (!mainList.getString(mainList.getSelectedIndex()).endsWith("/")))
    {
      // The input is the full path. The output name drops the last four characters of the row and
      // adds a suffix, so "song.mp3" becomes "song_qirqil.mp3", with no folder part.
      String inputFile = currentPath + mainList.getString(mainList.getSelectedIndex());
      String outputFile = mainList.getString(mainList.getSelectedIndex()).substring(0, mainList.getString(mainList.getSelectedIndex()).length() - 4) + "_qirqil.mp3";
      int bitRate = Integer.parseInt(bitrateField.getString());

      if (cutOptions.isSelected(0))
      {
        int startTime = Integer.parseInt(startField.getString());
        int endTime = Integer.parseInt(endField.getString());
        // The progress total is the end time in seconds, the same value passed to cut.
        progressScreen = new ProgressScreen(endTime);
        mp3Cutter = new Mp3Cutter();
        progressScreen.addCommand(cancelSplitCommand);
        progressScreen.setCommandListener(this);

        display.setCurrent(progressScreen);
        // mp3Cutter.outputName is assigned after cut() is called with the same inputs that drive
        // progressScreen.
        mp3Cutter.cut(inputFile, startTime, endTime, chunkSize);
        mp3Cutter.outputName = outputFile;
      }
      else
      {
        // The position, in thousands of bytes, is seconds * bitrate * 1000 / 8000. The multiply
        // comes first, so 10 s at 128 gives 160.
        int startPosition = Integer.parseInt(startField.getString()) * bitRate * 1000 / 8000;
        int endPosition = Integer.parseInt(endField.getString()) * bitRate * 1000 / 8000;
        // The progress total for a byte cut is the span length, endPosition - startPosition, which
        // is also the length argument passed to cut.
        progressScreen = new ProgressScreen(endPosition - startPosition);
        byteCutter = new ByteCutter();
        progressScreen.addCommand(cancelByteCutCommand);
        progressScreen.setCommandListener(this);

        display.setCurrent(progressScreen);
        byteCutter.cut(inputFile, startPosition, endPosition - startPosition, chunkSize, phoneModel[0]);
        byteCutter.outputName = outputFile;
      }
      System.gc();
    }

    // Cancels the running time cut, drops the cutter and returns to the list.
    if (command == cancelSplitCommand)
    {
      mp3Cutter.cancel();
      mp3Cutter = null;
      display.setCurrent(mainList);
    }

    if (command == cancelByteCutCommand)
    {
      byteCutter.cancel();
      byteCutter = null;
      display.setCurrent(mainList);
    }

    // The option order here must match the case numbers in the okCommand handler, which switches
    // on the selected index.
    if (command == fileCommand)
    {
      String[] fileOperations = { "O'chirish", "Qayta nomlash", "O'lchami", "Ko'chirilsin ushbu a/mobile/audio/", "Ko'chirilsin ushbu c/mobile/audio/", "O'chirish MyToneDB.db va TempToneDB.db" };
      fileList = new List("Fayl", Choice.IMPLICIT, fileOperations, null);
      fileList.addCommand(cancelCommand);
      fileList.addCommand(okCommand);
      fileList.setSelectCommand(okCommand);
      fileList.setCommandListener(this);
      display.setCurrent(fileList);
    }

    if (command == okCommand)
    {
      // Built from the row that is still selected in mainList, since fileList only picks the
      // operation.
      CardFile mp3File = new CardFile(currentPath + mainList.getString(mainList.getSelectedIndex()));
      switch (fileList.getSelectedIndex())
      {
      case 0:
        // Deletion goes through an alert holding deleteOkCommand and noCommand. The actual delete
        // happens in the deleteOkCommand branch.
        alert = new Alert("O'chirilish", "O'chirish" + currentPath + mainList.getString(mainList.getSelectedIndex()) + "?", null, AlertType.WARNING);
        alert.addCommand(deleteOkCommand);
        alert.addCommand(noCommand);
        alert.setCommandListener(this);

        display.setCurrent(alert, mainList);
        break;
      case 1:
        // Folders cannot be renamed here. Choosing it on a folder just returns to mainList.
        if (!(mainList.getString(mainList.getSelectedIndex()).endsWith("/")))
        {
          renameBox = new TextBox("Qayta nomlansin ", mainList.getString(mainList.getSelectedIndex()), 255, TextField.ANY);
          renameBox.addCommand(cancelCommand);
          renameBox.addCommand(renameOkCommand);
          renameBox.setCommandListener(this);
          display.setCurrent(renameBox);
        }
        else
        {
          mainList.setCommandListener(this);
          display.setCurrent(mainList);
        }
        break;
      case 2:
        FrameHeader info = new FrameHeader();
        info.read(currentPath + mainList.getString(mainList.getSelectedIndex()));

        form = new Form("Fayl o'lchami");

        StringItem bitrateItem = new StringItem("Bitreyt:  ", info.bitrate + " Kbit sek.");
        StringItem versionItem = new StringItem("Versiya MPEG:  ", info.versionName());
        StringItem layerItem = new StringItem("Padversiya MPEG:  ", info.layerName());
        StringItem modeItem = new StringItem("Stereo tartib:  ", info.modeName());
        // Integer division by 1024 drops the remainder, so 1,500,000 bytes shows as 1464 Kb.
        StringItem sizeItem = new StringItem("Fayl o'lchami:  ", (mp3File.size() / 1024L) + " Kb");

        form.append(bitrateItem);
        form.append(versionItem);
        form.append(layerItem);
        form.append(modeItem);
        form.append(sizeItem);

        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
        break;
      case 3:
        if (!(mainList.getString(mainList.getSelectedIndex()).endsWith("/")))
        {
          // A move is a copy followed by deletion of the source. On a failed copy the source is
          // left in place and only an alert is shown. On success the row is removed from mainList.
          if (mp3File.copyTo("/a/mobile/audio/" + mainList.getString(mainList.getSelectedIndex()), chunkSize))
          {
            mp3File.delete();
            updateList("", 2);
          }
          else
          {
            showAlert("Bajarilmadi", "Fayl ko'chirilmadi /a/mobile/audio/", AlertType.INFO, mainList);
          }
        }
        else
        {
          mainList.setCommandListener(this);
          display.setCurrent(mainList);
        }
        break;
      case 4:
        if (!(mainList.getString(mainList.getSelectedIndex()).endsWith("/")))
        {
          if (mp3File.copyTo("/c/mobile/audio/" + mainList.getString(mainList.getSelectedIndex()), chunkSize))
          {
            mp3File.delete();
            updateList("", 2);
          }
          else
          {
            showAlert("Bajarilmadi", "Fayl ko'chirilmadi /c/mobile/audio/", AlertType.INFO, mainList);
          }
        }
        else
        {
          mainList.setCommandListener(this);
          display.setCurrent(mainList);
        }
        break;
      case 5:
        // Deletes two fixed files on drive a. The results are not checked, and the list is shown
        // either way.
        CardFile dbFile = new CardFile("/a/mobile/audio/MyToneDB.db");
        dbFile.delete();
        dbFile = new CardFile("/a/mobile/audio/TempToneDB.db");
        dbFile.delete();
        mainList.setCommandListener(this);
        display.setCurrent(mainList);
      }
    }

    if (command == deleteOkCommand)
    {
      CardFile mp3File = new CardFile(currentPath + mainList.getString(mainList.getSelectedIndex()));
      // The row is removed only when the delete reports success; a failure is shown in an alert
      // that returns to mainList.
      if (mp3File.delete())
      {
        updateList("", 2);
        display.setCurrent(mainList);
      }
      else
      {
        showAlert("Bajarilmadi", "Fayl o'chirilmadi!", AlertType.INFO, mainList);
      }
    }

    if (command == noCommand)
    {
      display.setCurrent(mainList);
    }

    if (command == renameOkCommand)
    {
      CardFile mp3File = new CardFile(currentPath + mainList.getString(mainList.getSelectedIndex()));
      // The new name is joined with currentPath, so the file stays in the same folder. On success
      // the selected row takes the new name with the audio icon.
      if (mp3File.rename(currentPath + renameBox.getString()))
      {
        updateList(renameBox.getString(), 3);
        display.setCurrent(mainList);
      }
      else
      {
        showAlert("Bajarilmadi", "Fayl nomlanmadi", AlertType.INFO, mainList);
      }
    }

    if ((command == tagsCommand) && (!mainList.getString(mainList.getSelectedIndex()).endsWith("/")))
    {
      // This TagEditor is used only for reading. Saving builds a new one from the form fields.
      TagEditor tagInfo = new TagEditor();
      form = new Form("Taglarni o'zgartiruvchi");
      // The ID3v1 fields come from readId3v1, and the ID3v2 fields from readId3v2 below. Each
      // field falls back to empty if its TextField can't be built, for example when
      // its text is too long.
      tagInfo.readId3v1(currentPath + mainList.getString(mainList.getSelectedIndex()));
      try
      {
        id3v1Artist = new TextField("Qo'shiqchi", tagInfo.v1Artist, 30, TextField.ANY);
      }
      catch (Exception ignored)
      {
        id3v1Artist = new TextField("Qo'shiqchi", "", 30, TextField.ANY);
      }
      try {
        id3v1Title = new TextField("Qo'shiq nomi", tagInfo.v1Title, 30, TextField.ANY);
      } catch (Exception ignored) {
        id3v1Title = new TextField("Qo'shiq nomi", "", 30, TextField.ANY);
      }
      try {
        id3v1Album = new TextField("Albom", tagInfo.v1Album, 30, TextField.ANY);
      } catch (Exception ignored) {
        id3v1Album = new TextField("Albom", "", 30, TextField.ANY);
      }
      tagInfo.readId3v2(currentPath + mainList.getString(mainList.getSelectedIndex()));
      try {
        id3v2Artist = new TextField("Qo'shiqchi", tagInfo.v2Artist, 255, TextField.ANY);
      } catch (Exception ignored) {
        id3v2Artist = new TextField("Qo'shiqchi 2", "", 255, TextField.ANY);
      }
      try {
        id3v2Title = new TextField("Qo'shiq nomi", tagInfo.v2Title, 255, TextField.ANY);
      } catch (Exception ignored) {
        id3v2Title = new TextField("Qo'shiq nomi", "", 255, TextField.ANY);
      }
      try {
        id3v2Album = new TextField("Albom", tagInfo.v2Album, 255, TextField.ANY);
      } catch (Exception ignored) {
        id3v2Album = new TextField("Albom", "", 255, TextField.ANY);
      }

      // Label-only items that mark where the ID3v1 and ID3v2 groups of fields start.
      StringItem id3v1Item = new StringItem("ID3v1", null);
      StringItem id3v2Item = new StringItem("ID3v2", null);

      form.append(id3v1Item);
      form.append(id3v1Artist);
      form.append(id3v1Title);
      form.append(id3v1Album);
      form.append(id3v2Item);
      form.append(id3v2Artist);
      form.append(id3v2Title);
      form.append(id3v2Album);

      form.addCommand(cancelCommand);
      form.addCommand(saveTagsCommand);
      form.addCommand(clearId3v1Command);
      form.addCommand(clearId3v2Command);
      form.addCommand(v1ToV2Command);
      form.addCommand(v2ToV1Command);
      form.setCommandListener(this);
      display.setCurrent(form);
    }

    // Stops the running tag save, drops the editor and returns to the list.
    if (command == cancelTagCommand)
    {
      tagEditor.cancel();
      tagEditor = null;
      display.setCurrent(mainList);
    }

    if (command == saveTagsCommand)
    {
      // The editor is filled only from the current field text, so clears and copies made on the
      // form are what gets written.
      tagEditor = new TagEditor();
      tagEditor.v1Artist = id3v1Artist.getString();
      tagEditor.v1Title = id3v1Title.getString();
      tagEditor.v1Album = id3v1Album.getString();
      tagEditor.v2Artist = id3v2Artist.getString();
      tagEditor.v2Title = id3v2Title.getString();
      tagEditor.v2Album = id3v2Album.getString();

      CardFile mp3File = new CardFile(currentPath + mainList.getString(mainList.getSelectedIndex()));
      // The progress total is the file size in bytes, cast to int.
      progressScreen = new ProgressScreen((int)mp3File.size());
      progressScreen.addCommand(cancelTagCommand);
      progressScreen.setCommandListener(this);
      display.setCurrent(progressScreen);
      tagEditor.save(currentPath + mainList.getString(mainList.getSelectedIndex()), chunkSize);
      System.gc();
    }

    // This and the three copy and clear handlers below change only the form fields. Nothing
    // reaches the file until saveTagsCommand.
    if (command == clearId3v1Command)
    {
      id3v1Artist.setString("");
      id3v1Title.setString("");
      id3v1Album.setString("");
    }

    if (command == clearId3v2Command)
    {
      id3v2Artist.setString("");
      id3v2Title.setString("");
      id3v2Album.setString("");
    }

    if (command == v1ToV2Command)
    {
      id3v2Artist.setString(id3v1Artist.getString());
      id3v2Title.setString(id3v1Title.getString());
      id3v2Album.setString(id3v1Album.getString());
    }

    if (command == v2ToV1Command)
    {
      id3v1Artist.setString(id3v2Artist.getString());
      id3v1Title.setString(id3v2Title.getString());
      id3v1Album.setString(id3v2Album.getString());
    }

    if (command == settingsCommand)
    {
      form = new Form("Sozlamalar");

      // The 9-character limit matches the fixed record width read back in startApp.
      bufferField = new TextField("Bayt bo'lakchalarda, kesish", "" + chunkSize, 9, TextField.NUMERIC);
      String[] modelList = { "Motorola", "Samsung", "SonyEricsson & barcha", "Siemens" };
      modelChoice = new ChoiceGroup("Telfon madeli", Choice.EXCLUSIVE, modelList, null);
      // Restores the stored model choice. phoneModel[0] is an index into modelList.
      modelChoice.setSelectedIndex(phoneModel[0], true);
      form.append(modelChoice);
      form.append(bufferField);

      form.addCommand(cancelCommand);
      form.addCommand(saveSettingsCommand);
      form.setCommandListener(this);
      display.setCurrent(form);
    }

    if (command == saveSettingsCommand)
    {
      // chunkSize takes effect at once, even if writing the store fails below.
      chunkSize = Integer.parseInt(bufferField.getString());
      // pad to the fixed 9-digit width read back in startApp
      String paddedChunkSize = bufferField.getString();
      // Zero-pads to 9 characters, so "65536" becomes "000065536".
      while (paddedChunkSize.length() < 9)
      {
        paddedChunkSize = "0" + paddedChunkSize;
      }
      byte[] chunkSizeRecord = paddedChunkSize.getBytes();
      // The model is kept as one byte. Its value is the index into modelList, which is also passed
      // to PlayerView and ByteCutter as phoneModel[0].
      phoneModel[0] = (byte)modelChoice.getSelectedIndex();
      System.out.println("madel " + phoneModel[0]);
      try
      {
        // The store is deleted and then recreated, so the two added records get IDs 1 and 2 in
        // that order, matching the IDs startApp reads. A missing store only prints the exception.
        RecordStore.deleteRecordStore("mp3tools");
      }
      catch (Exception ex)
      {
        System.out.println("" + ex);
      }
      try
      {
        recordStore = RecordStore.openRecordStore("mp3tools", true);
      }
      catch (Exception ex)
      {
        System.out.println("" + ex);
      }
      try
      {
        recordStore.addRecord(chunkSizeRecord, 0, chunkSizeRecord.length);
        recordStore.addRecord(phoneModel, 0, phoneModel.length);
        recordStore.closeRecordStore();
        showAlert("Bajarildi", "Sozlamalar saqlandi", AlertType.INFO, mainList);
      }
      catch (Exception ex)
      {
        System.out.println("" + ex);
        try {
          recordStore.closeRecordStore();
        } catch (Exception ignored) {
        }
        showAlert("Bajarilmadi", "Sozlamalar saqlanmadi", AlertType.INFO, mainList);
      }
    }

    if (command == infoCommand)
    {
      // Collecting first makes the free-heap figure below leave out garbage that could be
      // reclaimed.
      System.gc();
      form = new Form("Malumot");

      StringItem nameItem = new StringItem("MP3 Tools v2.0 ", "qirquvchi + ulovchi + taglarni o'zgartiruvchi");
      StringItem authorItem = new StringItem("Avtor: ", "Tarjimon: Sardor Karimov");
      StringItem totalHeapItem = new StringItem("Umumiy heap: ", (Runtime.getRuntime().totalMemory() / 1024L) + " Kb");
      StringItem freeHeapItem = new StringItem("Bo'sh heap: ", (Runtime.getRuntime().freeMemory() / 1024L) + " Kb");

      form.append(nameItem);
      form.append(authorItem);
      form.append(totalHeapItem);
      form.append(freeHeapItem);

      form.addCommand(cancelCommand);
      form.setCommandListener(this);
      display.setCurrent(form);
    }

    if (command == linksCommand)
    {
      // linksList is shown as is. Its entries persist until removed or cleared.
      linksList.setCommandListener(this);
      display.setCurrent(linksList);
    }

    if ((command == addLinkCommand) && (!mainList.getString(mainList.getSelectedIndex()).endsWith("/")))
    {
      // Stores the full path so the merge can reach files from any folder. The same file may be
      // queued more than once.
      linksList.append(currentPath + mainList.getString(mainList.getSelectedIndex()), null);
    }

    if (command == removeLinkCommand)
    {
      // With an empty list the selected index is -1, and there is nothing to delete.
      if (linksList.getSelectedIndex() >= 0) linksList.delete(linksList.getSelectedIndex());
    }

    if (command == clearLinksCommand)
    {
      linksList.deleteAll();
    }

    if (command == cancelMergeCommand)
    {
      // Only cancels the worker. The progress screen stays until the merger or the user changes
      // the display.
      merger.cancel();
    }

    if (command == mergeCommand)
    {
      // Copies the queue in list order, which is the order passed to merge. An empty queue gives
      // an empty array.
      String[] linksString = new String[linksList.size()];
      for (int i = 0; i < linksList.size(); ++i)
      {
        linksString[i] = linksList.getString(i);
      }
      merger = new Merger();
      progressScreen = new ProgressScreen(1);
      progressScreen.addCommand(cancelMergeCommand);
      progressScreen.setCommandListener(this);
      display.setCurrent(progressScreen);
      // The merged file is written into the folder currently shown, under a fixed name.
      merger.merge(currentPath + "ulangan.mp3", linksString, chunkSize);
    }
  }
}
