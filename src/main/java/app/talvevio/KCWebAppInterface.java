/*
 * Bridges a page's JavaScript to the Android app: each @JavascriptInterface method either reads or
 * writes app preferences, starts an activity, or sends a broadcast. Broadcasts all use the action
 * "kidcontrol.updatebroadcast", and a receiver tells them apart by which boolean extra is set
 * ("show_snack", "change_avatar" or SHOW_AD_FLAG). Premium checks read the account info that
 * changeAccountType stores, so the page must push account info before asking about premium status.
 * The only state shared between calls is the Context and the preference stores.
 */
package app.talvevio;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import app.talvevio.kcgcm.FcmRegistrationService;
import app.talvevio.location.bysms.SmsLocationActivity;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.prefs.SharedPrefsHelper;
import app.talvevio.premium.PremiumActivity;
import app.talvevio.tools.AppID;

import java.util.Locale;

public class KCWebAppInterface {
    /**
     * Every method uses this Context to reach preferences, start activities and send broadcasts.
     */
    private Context mContext;
    /**
     * Extra key the ad broadcast sets to true so its receiver knows to show an ad.
     */
    public static final String SHOW_AD_FLAG = "showAdFlag";

    /** Instantiate the interface and set the context */
    KCWebAppInterface(Context c) {
        mContext = c;
    }

    /** Get info what is it - parent or child for js */
    @JavascriptInterface
    public boolean isParent() {
        ImportTrayPreferences prefs = new ImportTrayPreferences(mContext);
        // Defaults to true, so a device with no stored role is treated as a parent.
        return prefs.getBoolean("isParent", true);
    }

    @JavascriptInterface
    public void openSmsLocationAcivity(String aName, int sid, int oid) {
        final Intent intent = new Intent(mContext, SmsLocationActivity.class);
        intent.putExtra("extraName", aName);
        intent.putExtra("sid", sid);
        intent.putExtra("oid", oid);
        // Reuses an existing SmsLocationActivity on the stack instead of adding another copy on
        // top of it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public boolean isBannerVisible() {
        // Always false, whatever the account or preferences say.
        return false;
    }

    @JavascriptInterface
    public void navigationToLatLon(float lat, float lon) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Locale.ENGLISH keeps a dot as the decimal separator, so lat 52.5 and lon 13.4 give
        // "geo:0,0?q=52.500000,13.400000" on any device locale.
        intent.setData(Uri.parse(String.format(Locale.ENGLISH, "geo:0,0?q=%f,%f", lat, lon)));
        try {
            mContext.startActivity(intent);
        }
        catch (Exception e){
            // Any failure, such as no map app being installed, is only logged, so the JavaScript
            // call returns normally.
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void changeAccountType(final String accInfo) {
        SharedPrefsHelper.putAccInfoPref(mContext, accInfo);
    }

    /** Init start Buy premium */
    @JavascriptInterface
    public void startBuyPremium(){
        // Only status 0 opens the purchase screen; a status above 0 counts as premium in
        // isPremium, and a negative status is neither premium nor offered a purchase.
        if (SharedPrefsHelper.getAccInfoPref(mContext).accStatus == 0) {
            final Intent intent = new Intent(mContext, PremiumActivity.class);
            mContext.startActivity(intent);
        }
    }

    /** Check is premium user or not */
    @JavascriptInterface
    public boolean isPremium() {
        return SharedPrefsHelper.getAccInfoPref(mContext).accStatus > 0;
    }

    /** Init start Buy premium */
    @JavascriptInterface
    public void startBuyPremium(int iAmFrom) {
        if (SharedPrefsHelper.getAccInfoPref(mContext).accStatus == 0) {
            final Intent intent = new Intent(mContext, PremiumActivity.class);
            // The caller's code is passed on so PremiumActivity can tell where the purchase was
            // started from.
            intent.putExtra("iAmFrom", iAmFrom);
            mContext.startActivity(intent);
        }
    }

    @JavascriptInterface
    public int getVersionCode() {
        return BuildConfig.VERSION_CODE;
    }

    @JavascriptInterface
    public String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    @JavascriptInterface
    public String getPhoneInfo() {
        ImportTrayPreferences prefs = new ImportTrayPreferences(mContext);
        // Joins package, app version, stored account email, device and Android version into one
        // line; a missing email leaves "Acc ()".
        return "App (" + mContext.getPackageName()
                + "), App ver (" + AppID.getAppVersion(mContext)
                + "), Acc (" + prefs.getString("email", "")
                + "), Device (" + AppID.getDeviceName()
                + "), Android ver (" + AppID.getAndroidVersion() +")";
    }

    @JavascriptInterface
    public int getSid() {
        ImportTrayPreferences prefs = new ImportTrayPreferences(mContext);
        // Returns -1 when no sid has been stored.
        return prefs.getInt("sid", -1);
    }

    @JavascriptInterface
    public int getOid() {
        ImportTrayPreferences prefs = new ImportTrayPreferences(mContext);
        // Returns -1 when no oid has been stored.
        return prefs.getInt("oid", -1);
    }

    @JavascriptInterface
    public void changeAvatar(int oid, int sid) {
        Intent intent = new Intent();
        intent.setAction("kidcontrol.updatebroadcast");
        intent.putExtra("change_avatar", true);
        intent.putExtra("oid", oid);
        intent.putExtra("sid", sid);
        mContext.sendBroadcast(intent);
    }

    @JavascriptInterface
    public void showSnack(String mssg, int colorResId) {
        Intent intent = new Intent();
        intent.setAction("kidcontrol.updatebroadcast");
        // The receiver reads the message text and a colour resource id alongside this flag.
        intent.putExtra("show_snack", true);
        intent.putExtra("mssg", mssg);
        intent.putExtra("color", colorResId);
        mContext.sendBroadcast(intent);
    }

    @JavascriptInterface
    public void showSnackVsAction(String mssg, int colorResId, int cType) {
        Intent intent = new Intent();
        intent.setAction("kidcontrol.updatebroadcast");
        intent.putExtra("show_snack", true);
        intent.putExtra("mssg", mssg);
        intent.putExtra("color", colorResId);
        // Same as showSnack, plus an action code the receiver uses to pick the snack's action.
        intent.putExtra("action_code", cType);
        mContext.sendBroadcast(intent);
    }

    @JavascriptInterface
    public void onDataZones(String gfncs) {
        ImportTrayPreferences prefs = new ImportTrayPreferences(mContext);
        int geofences = -1;
        try{
            // Text that is not a number leaves the count at -1.
            geofences = Integer.parseInt(gfncs);
        } catch (NumberFormatException ignored){ }
        prefs.put("kcGfncsAmnt", geofences);
        // "3" or "abc" (stored as -1) mark both notifications as shown; "0" stores 0 and leaves
        // both flags untouched.
        if (geofences == -1 || geofences > 0) {
            prefs.put("kcGfNtfShwd1", true);
            prefs.put("kcGfNtfShwd2", true);
        }
    }

    @JavascriptInterface
    public void openLink(String url) {
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Opens the link as a separate document task that is not kept in history.
        webIntent.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        );
        try {
            mContext.startActivity(webIntent);
        }
        catch (ActivityNotFoundException e){
            // Only a missing handler is caught; the call just logs it.
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void showAd() {
        Intent intent = new Intent();
        intent.setAction("kidcontrol.updatebroadcast");
        intent.putExtra(SHOW_AD_FLAG, true);
        mContext.sendBroadcast(intent);
    }

    @JavascriptInterface
    public void makeCall(String phone) {
        // ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
        // call.
        mContext.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)));
    }

    @JavascriptInterface
    public void resendToken() {
        ImportTrayPreferences prefs = new ImportTrayPreferences(mContext);
        // Defaults to 0, so the first call ever always passes the time check.
        long lastCall = prefs.getLong("lastResendTokenCall", 0);

        // Throttles re-registration to once per 3,600,000 ms; the timestamp is stored only when
        // work is actually queued.
        if (System.currentTimeMillis() - lastCall > 1 * 60 * 60 * 1000) { // check is 1 hour passed
            FcmRegistrationService.enqueueWork(mContext);
            prefs.put("lastResendTokenCall", System.currentTimeMillis());
        }
    }
}
