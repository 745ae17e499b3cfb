/*
 * Offers hashing and random-string helpers plus a payload derived from a key stored in
 * ImportTrayPreferences. genDevPayload returns null when the stored value is empty. Otherwise it
 * hashes the value through SHA256, falling back to XORencryption.encryptData when the digest
 * algorithm is unavailable.
 */
package app.talvevio.tools.security;

import android.content.Context;
import android.util.Base64;

import app.talvevio.prefs.ImportTrayPreferences;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

public class CryptUtils {

  public CryptUtils() {
  }

  private static final String ALLOWED_CHARACTERS = "";

  public static String SHA256(String data) throws NoSuchAlgorithmException {
    MessageDigest md = MessageDigest.getInstance(""); //$NON-NLS-1$
    // getBytes uses the platform default charset, so the digest depends on that charset.
    md.update(data.getBytes());
    // URL_SAFE uses '-' and '_' in place of '+' and '/'; without NO_WRAP, Android's Base64 also
    // ends the result with a newline.
    return Base64.encodeToString(md.digest(), Base64.URL_SAFE);
  }

  public static String getRandomString(int sizeOfRandomString) {
    Random random = new SecureRandom();
    StringBuilder sb = new StringBuilder(sizeOfRandomString);
    for (int i = 0; i < sizeOfRandomString; i++)
      sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
    return sb.toString();
  }

  public static String genDevPayload(Context context) {
    ImportTrayPreferences data = new ImportTrayPreferences(context);
    final String actKey = data.getString("", "");
    if (actKey.equals("")) {
      return null;
    } else {
      String payload;
      try {
        payload = SHA256(actKey + "");
      } catch (NoSuchAlgorithmException e) {
        String temp = actKey + "";
        // On this path the payload is the XORencryption result rather than a digest, so its form
        // differs from the normal case.
        payload = XORencryption.encryptData(temp);
      }
      return payload;
    }
  }
}
