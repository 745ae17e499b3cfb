package app.talvevio.prefs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Reads and writes the preferences that several screens share, all in ImportTrayPreferences.
 */
public class SharedPrefsHelper {

    /**
     * The parsed account status text "status:date:info"; only the status is read.
     */
    public static class AccInfo {
        public final int accStatus;

        AccInfo(String accStatusInfo) {
            accStatus = Integer.parseInt(accStatusInfo.split(":")[0]);
        }
    }

    public static AccInfo getAccInfoPref(Context context) {
        return new AccInfo(new ImportTrayPreferences(context).getString(Constants.ACC_STATUS_INFO,
                Constants.ACC_STATUS_INFO_DFLT));
    }

    public static void putAccInfoPref(Context context, String accInfo) {
        new ImportTrayPreferences(context).put(Constants.ACC_STATUS_INFO, accInfo);
    }

    /**
     * The vibration pattern for ntf_vibro, in the order of R.array.vibro_arr: 0 off, 1 default,
     * 2 short, 3 long; any other value is the default.
     */
    public static long[] getNotifyVibratePref(Context context) {
        switch (new ImportTrayPreferences(context).getInt(Constants.NTFCTN_VIBRT_PREF, Constants.NTFCTN_VIBRATE_DEFAULT)) {
            case 0:
                return new long[]{0};
            case 2:
                return new long[]{0, 200};
            case 3:
                return new long[]{0, 1000};
            default:
                return new long[]{0, 300, 200, 300};
        }
    }

    public static Intent rateIntentForUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, context.getPackageName())));
        //якщо VERSION менше LOLLIPOP - ставимо FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
        //FLAG_ACTIVITY_NEW_DOCUMENT вызывает previous Android API's deprecated FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        } else {
            //noinspection deprecation
            flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        }
        intent.addFlags(flags);
        return intent;
    }

    public static void setPolicyConsentPref(Context context, boolean consent) {
        new ImportTrayPreferences(context).put("policyConsent", consent);
    }
}
