/*
 * Dialog fragment that only displays the static premium description layout, with no listeners or
 * state of its own.
 */
package app.talvevio.premium;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.talvevio.R;

public class PremiumAboutFragment extends AppCompatDialogFragment {

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // A null parent means the root's layout parameters are ignored and the view is returned
        // unattached for the dialog to host.
        return inflater.inflate(R.layout.fragment_premium_about, null);
    }
}
