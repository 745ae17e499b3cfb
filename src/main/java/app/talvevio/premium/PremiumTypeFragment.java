/*
 * Dialog fragment that lists three premium options: monthly, annual and lifetime. It fills in
 * their prices and sends a tap on each option back to the hosting PremiumActivity as a purchase.
 * Each option uses one product ID string for both the price lookup and the purchase call, so the
 * two must change together. The host activity must be a PremiumActivity, because every access
 * casts getActivity() to it.
 */
package app.talvevio.premium;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.talvevio.R;

public class PremiumTypeFragment extends AppCompatDialogFragment {

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_premium_type, null);

        // The same three steps repeat for each product: fetch the price, format it into a
        // per-period resource, or blank the field when no price is known.
        TextView monthlySubPrice = (TextView) view.findViewById(R.id.monthlySubPrice);
        // The cast fails with ClassCastException if this fragment is shown from any other activity
        // type.
        String monthlySubPriceString = ((PremiumActivity) getActivity()).getProductPrice("product.monthly.kc");
        // A null or empty price, which may mean the store data has not loaded yet, leaves the
        // field blank instead of showing a template with nothing substituted.
        if (monthlySubPriceString != null &&
                monthlySubPriceString.isEmpty() == false) {
            // The price string is substituted into the per_month resource through String.format,
            // so that resource needs exactly one string placeholder; per_year and one_time below
            // follow the same rule.
            monthlySubPrice.setText(String.format(getString(R.string.per_month), monthlySubPriceString));
        } else {
            monthlySubPrice.setText("");
        }

        TextView annualSubPrice = (TextView) view.findViewById(R.id.annualSubPrice);
        String annualSubPriceString = ((PremiumActivity) getActivity()).getProductPrice("product.annual.kc");
        if (annualSubPriceString != null &&
                annualSubPriceString.isEmpty() == false) {
            annualSubPrice.setText(String.format(getString(R.string.per_year), annualSubPriceString));
        } else {
            annualSubPrice.setText("");
        }

        TextView lifetimePrice = (TextView) view.findViewById(R.id.lifetimePrice);
        String lifetimePriceString = ((PremiumActivity) getActivity()).getProductPrice("product.lifetime.kc");
        if (lifetimePriceString != null &&
                lifetimePriceString.isEmpty() == false) {
            lifetimePrice.setText(String.format(getString(R.string.one_time), lifetimePriceString));
        } else {
            lifetimePrice.setText("");
        }

        //premium types, links
        view.findViewById(R.id.monthlySubscription).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PremiumActivity) getActivity()).makePurchase("product.monthly.kc");
            }
        });
        view.findViewById(R.id.annualSubscription).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PremiumActivity) getActivity()).makePurchase("product.annual.kc");
            }
        });
        view.findViewById(R.id.lifetimePurchase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PremiumActivity) getActivity()).makePurchase("product.lifetime.kc");
            }
        });
        return view;
    }
}
