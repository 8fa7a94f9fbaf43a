// Cuts an MP3 by byte position: from the first frame header at or after start thousand bytes, for
// length thousand bytes or to the end of the file. It runs as Mp3Cutter does.
public class ByteCutter extends Mp3Cutter
{
  private int start;
  private long end;

  public void cut(String inputPath, int start, int length, int chunkSize, byte phoneModel)
  {
    this.start = start;
    // End position in bytes: a start of 16 and a length of 16 give 32000.
    end = (start + length) * 1000L;
    start(inputPath, chunkSize);
  }

  long first()
  {
    return start * 1000L;
  }

  // everything from the first header on is kept up to the end position
  int frame(FrameHeader frame, long pos)
  {
    keep = true;
    // Bytes to copy after this header, up to end: a header at 16263 with end 32000 gives 15733.
    // From end - 3 on it is -1, and the job stops.
    return (int)Math.max(-1, end - pos - 4);
  }

  // the progress, in thousands of bytes
  int done(long pos)
  {
    return (int)(pos / 1000) - start;
  }
}
