package app.talvevio.premium;

import android.os.Bundle;

import app.talvevio.LockActivity;
import app.talvevio.R;
import app.talvevio.prefs.Constants;
import app.talvevio.prefs.SharedPrefsHelper;
import app.talvevio.ui.MySnackbar;

import billing.BillingStore;

/**
 * Offers premium: the description, the three products with their store prices, and the purchase
 * through the store. A completed purchase sets the account status and returns RESULT_OK.
 */
public class PremiumActivity extends LockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.premiumAboutLay, new PremiumAboutFragment())
                    .add(R.id.premiumTypeLay, new PremiumTypeFragment())
                    .commit();
        }
    }

    public String getProductPrice(String sku) {
        return BillingStore.getPrice(sku);
    }

    public void makePurchase(String sku) {
        if (!BillingStore.purchase(sku)) {
            MySnackbar.getShortColorSnack(this, findViewById(R.id.premiumAboutLay),
                    getString(R.string.purchase_not_completed), R.color.accent_red).show();
            return;
        }
        int accType = Constants.ACC_TYPE_UNLIMIT;
        if (Constants.SKU_PRODUCT_ANNUAL_SUB.equals(sku)) accType = Constants.ACC_TYPE_ANNUAL;
        if (Constants.SKU_PRODUCT_MONTHLY_SUB.equals(sku)) accType = Constants.ACC_TYPE_MONTHLY;
        SharedPrefsHelper.putAccInfoPref(this, accType + ":null:null");
        getSupportFragmentManager().beginTransaction()
                .remove(getSupportFragmentManager().findFragmentById(R.id.premiumTypeLay))
                .replace(R.id.premiumAboutLay, new CongratFragment())
                .commitNow();
        setResult(RESULT_OK);
    }
}
