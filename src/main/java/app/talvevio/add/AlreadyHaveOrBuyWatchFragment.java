/*
 * Offers two choices as cards. One proceeds with a watch the user already has by asking the host
 * AddDeviceActivity for the prepare-watch screen. The other opens a shop page through an
 * ACTION_VIEW intent. The fragment also keeps an isParent flag from its arguments for callers to
 * read through getIsParent.
 */
package app.talvevio.add;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.cardview.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.talvevio.R;

public class AlreadyHaveOrBuyWatchFragment extends AppCompatDialogFragment {

    /**
     * Stays true unless arguments are supplied. A bundle that lacks the "isParent" key makes
     * getBoolean return false.
     */
    private boolean isParent = true;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getArguments() != null) {
            isParent = getArguments().getBoolean("isParent");
        }

        View view = inflater.inflate(R.layout.fragment_ihaveorbuy_watch, null);

        CardView cardViewHave = view.findViewById(R.id.iHaveWatch);
        CardView cardViewBuy = view.findViewById(R.id.purchaseWatch);

        cardViewHave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AddDeviceActivity) getActivity()).showPrepareWatchFragment();
            }
        });

        cardViewBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the web address to whichever activity handles viewing it, leaving the app.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://shop.example/watches/"));
                startActivity(i);
            }
        });

        return view;
    }

    public boolean getIsParent() {
        return isParent;
    }
}
