/*
 * Inflates the watch-preparation layout and returns it as the dialog's view; the fragment keeps no
 * state and attaches no listeners of its own.
 */
package app.talvevio.add;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.talvevio.R;

public class PrepareWatchFragment extends AppCompatDialogFragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the root element's layout parameters are not resolved
        // against the container.
        return inflater.inflate(R.layout.fragment_prepare_watch, null);
    }
}
