package app.talvevio.tools;

import android.util.Patterns;

public class TextInputValidator {
  /**
   * Validate if the text is empty or not
   *
   * @param stringToValidate the text to validate
   * @return true if the text is empty
   */
  public static boolean isEmpty(String stringToValidate) {
    return stringToValidate.length() == 0;
  }

  public static boolean hasSpaces(String text){
    String[] words = text.split(" ", -1);
    return words.length > 1;
  }

  /**
   * Validate if the mail structure is good.
   *
   * @param target mail to validate
   * @return true if the mail structure is good, false otherwise
   */
  public static boolean isValidEmail(final CharSequence target) {
    if (target.length() == 0) {
      return false;
    } else {
      return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
  }

  // Check for common mistakes in popular mail domain
  public static boolean isCorrectEmail(final String target) {
    final String[] knownBadDomains = new String[]{
        "", "@yadex.ru", "@eandex.ru", "@gmeil.com", "@meil.ru",
        "@ramdler.ru", "@meil.ru","@mfil.ru", "@mfil.ru", "@eandex.ru",
        "@meil.ru", "@gmal.ru", "@vail.ru","", "", "@jmail.com",
        "@jandex.ru","@vail.ru","@gmail.co","@vail.ru","@meil.ru",
        "@iandex.ru","","@gmail.ru","","@gmail.con","@mail.ri","","",""};
    boolean result = true;
    for (String s : knownBadDomains) {
      if (target.endsWith(s)) {
        result = false;
        break;
      }
    }
    return result;
  }
}
