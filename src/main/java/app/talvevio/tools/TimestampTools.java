/*
 * Turns a millisecond timestamp into text with a US-locale SimpleDateFormat, falling back to the
 * plain decimal number when formatting throws.
 */
package app.talvevio.tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimestampTools {
  public static String toString(Long timeStamp) {
    String result;
    try {
      result = new SimpleDateFormat("", Locale.US).format(
          new Date(timeStamp)
      );
    } catch (Exception ex) {
      result = Long.toString(timeStamp);
    }
    return result;
  }
}
