import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

// The progress screen of a long job: how far it is out of max. The jobs move the gauge.
public class ProgressScreen extends Form
{
  /**
   * The jobs set its value, and Merger its maximum, from their own threads.
   */
  Gauge gauge;

  public ProgressScreen(int max)
  {
    super("Kuting...");
    // a Gauge needs a positive range
    gauge = new Gauge(null, false, Math.max(max, 1), 0);
    append(gauge);
  }
}
