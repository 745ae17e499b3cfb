/*
 * Appends text lines to log files in a fixed directory under external storage. One file holds
 * general events and the other holds SMS command events. Both methods build an optional timestamp
 * prefix, create the directory if needed, and append a single line; I/O failures are printed and
 * never thrown.
 */
package app.talvevio.tools;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyTestUtils {
    /**
     * Appended directly to the external storage root path, so it must begin and end with a slash.
     */
    public static final String FSTORAGE_DIR = "/Android/data/ru.kidcontrol.gpstracker/";
    public static final String LFNAME = "kc_log.txt";
    public static final String SMS_COMMANDS_LOG = "sms_log.txt";

    public static void saveLogDataInFile(boolean add_timestamp, String event) {
        String now = "";
        if (add_timestamp) {
            // The prefix is a three-letter English month, two-digit day, a comma, HHmmss in
            // 24-hour time and a trailing colon. Locale.US keeps the month names fixed regardless
            // of device language.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMdd,HHmmss:", Locale.US);
            now = simpleDateFormat.format(new Date());
        }
        // A space is always inserted, so an entry without a timestamp still begins with a leading
        // space.
        String str = now + " " + event;
        try {
            File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + MyTestUtils.FSTORAGE_DIR);
            // mkdirs() creates any missing parent folders; its result is not checked, and a
            // failure shows up as an exception from FileWriter below.
            if (!directory.exists()) {
                directory.mkdirs();
            }

            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    MyTestUtils.FSTORAGE_DIR + MyTestUtils.LFNAME;

            File file = new File(filePath);

            // The true argument opens the file in append mode. Try-with-resources closes the
            // writer even if append fails, and any exception reaches the outer catch.
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.append(str + "\n");
                writer.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Identical to saveLogDataInFile except the target is the SMS commands log file.
     */
    public static void saveSmsLogInFile(boolean add_timestamp, String event) {
        String now = "";
        if (add_timestamp) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMdd,HHmmss:", Locale.US);
            now = simpleDateFormat.format(new Date());
        }
        String str = now + " " + event;
        try {
            File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + MyTestUtils.FSTORAGE_DIR);
            if (!directory.exists()) {
                directory.mkdirs();
            }

            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    MyTestUtils.FSTORAGE_DIR + MyTestUtils.SMS_COMMANDS_LOG;

            File file = new File(filePath);

            try (FileWriter writer = new FileWriter(file, true)) {
                writer.append(str + "\n");
                writer.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
