/*
 * Snapshot of the serving GSM cell, read from TelephonyManager into string fields. loadData()
 * fills LAC and CID as hex strings and MCC and MNC as decimal strings, and stamps mTime when a
 * full reading succeeds. Fields keep their previous values when a read fails partway, and the
 * setters let callers overwrite or restore any of them. Callers can use getTime() to tell whether
 * a reading happened.
 */
package app.talvevio.tools;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import androidx.core.app.ActivityCompat;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

public final class GsmState {
    /**
     * Exposed for callers; not read inside this class.
     */
    public static final int MIN_COUNT_MSG_GROUP = 3;
    private final Context mCtx;

    /**
     * Fields start as empty strings and time 0, which is what getters return before any successful
     * loadData().
     */
    private String mLac = "";
    private String mCid = "";
    private String mMcc = "";
    private String mMnc = "";
    private long mTime = 0;

    public GsmState(Context ctx) {
        mCtx = ctx;
    }

    public void loadData() {
        TelephonyManager tm =
                (TelephonyManager) mCtx.getSystemService(Context.TELEPHONY_SERVICE);
        // When neither fine nor coarse location is granted, the timestamp is reset to 0.
        if ((ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
                && (ActivityCompat.checkSelfPermission(mCtx,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)) {
            mTime = 0;
        }
        if (tm == null) return;

        int mcc, mnc, cid, lac;
        CellLocation model = tm.getCellLocation();

        // Only GSM cell locations are handled; a null result or a different cell type leaves every
        // field unchanged.
        if ((model instanceof GsmCellLocation)) {
            GsmCellLocation gclCurrent = (GsmCellLocation) model;
            cid = gclCurrent.getCid();
            lac = gclCurrent.getLac();

            // Hex encoding, e.g. a LAC of 4660 becomes "1234"; an unknown value of -1 becomes
            // "ffffffff".
            mLac = Integer.toHexString(lac);
            mCid = Integer.toHexString(cid);

            String networkOperator = tm.getNetworkOperator();
            if (networkOperator == null) {
                return;
            }
            // The first three digits are the MCC and the rest the MNC. For "12305", mcc is 123 and
            // mnc is parsed from "05" into 5, so mMnc becomes "5" with the leading zero lost. A
            // string of exactly three characters leaves an empty MNC part, which parseInt rejects
            // with NumberFormatException.
            if (networkOperator.length() >= 3) {
                mcc = Integer.parseInt(networkOperator.substring(0, 3));
                mnc = Integer.parseInt(networkOperator.substring(3));
                mMcc = String.valueOf(mcc);
                mMnc = String.valueOf(mnc);
                // mTime is updated only when LAC, CID, MCC and MNC were all read; an earlier
                // return leaves LAC and CID updated while the time stays as it was.
                mTime = System.currentTimeMillis();
            }
        }
    }

    public String getMcc() { return mMcc; }

    public void setMcc(String mcc) { this.mMcc = mcc; }

    public String getMnc() { return mMnc; }

    public void setMnc(String mnc) { this.mMnc = mnc; }

    public String getLac() {
        return mLac;
    }

    public void setLac(String lac) {
        this.mLac = lac;
    }

    public String getCid() {
        return mCid;
    }

    public void setCid(String cid) {
        this.mCid = cid;
    }

    public long getTime() { return mTime; }

    public void setTime(long time) {this.mTime = time;}
}
