/*
 * Dialog fragment that shows a congratulation layout with one text link back to the main screen.
 * Tapping the link starts MainActivity and then finishes the hosting activity, so the host is not
 * left behind the main screen.
 */
package app.talvevio.premium;

import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.talvevio.MainActivity;
import app.talvevio.R;

public class CongratFragment extends AppCompatDialogFragment {

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated with a null parent, so layout parameters declared on the layout's root element
        // are not applied.
        View view = inflater.inflate(R.layout.fragment_congratulation, null);
        TextView tView = view.findViewById(R.id.textBack2Map);
        tView.setText(R.string.back_to_app);
        tView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                startActivity(intent);
                // finish() runs after startActivity, so the main screen is already on its way to
                // being shown when the host closes; getActivity() is assumed non-null while the
                // view is clickable.
                getActivity().finish();
            }
        });

        return view;
    }
}
