import java.io.IOException;
import java.io.OutputStream;

// Joins whole files, one after another, into one. It runs as Mp3Cutter does.
public class Merger extends Mp3Cutter
{
  private String[] inputs;

  public void merge(String outputPath, String[] inputPaths, int chunkSize)
  {
    inputs = inputPaths;
    // This is set before start, so run() does not wait for it.
    outputName = outputPath.substring(outputPath.lastIndexOf('/') + 1);
    start(outputPath, chunkSize);
  }

  // cancels and shows the list again
  public void cancel()
  {
    super.cancel();
    MP3Tools.display.setCurrent(MP3Tools.mainList);
  }

  void write(OutputStream out) throws IOException
  {
    long total = 0;
    for (int i = 0; i < inputs.length; ++i)
    {
      total += new CardFile(inputs[i]).size();
    }
    // The gauge counts bytes over all the inputs, and copy keeps adding to one total. The maximum
    // is at least 1 when the inputs are empty or unreadable.
    MP3Tools.progressScreen.gauge.setMaxValue((int)Math.max(total, 1));
    for (int i = 0; i < inputs.length; ++i)
    {
      // Each input is copied to its end.
      copy(in(inputs[i]), out, Long.MAX_VALUE);
    }
  }
}
