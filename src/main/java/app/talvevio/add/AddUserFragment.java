/*
 * Shows what an invited parent or child can do, chosen by the "isParent" argument. The fragment
 * keeps that choice for getIsParent, which the activity reads when its button advances to the
 * invite step.
 */
package app.talvevio.add;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.talvevio.R;

public class AddUserFragment extends AppCompatDialogFragment {

    /**
     * Stays true when no arguments are set, so the parent variant is the default.
     */
    private boolean isParent = true;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedState) {

        if (getArguments() != null)
            isParent = getArguments().getBoolean("isParent");

        // Inflated with no parent, so the layout root's layout_ attributes aren't applied from a
        // container.
        View rootView = inflater.inflate(R.layout.fragment_add_user, null);

        ImageView imageView = rootView.findViewById(R.id.fragment_icon);
        imageView.setImageResource(isParent ? R.drawable.ic_parent : R.drawable.ic_child);

        TextView title = rootView.findViewById(R.id.fragment_title);
        title.setText(isParent ? R.string.parent_can : R.string.child_can);

        if (!isParent) {
            TextView t1 = rootView.findViewById(R.id.userAbility1);
            TextView t2 = rootView.findViewById(R.id.userAbility2);
            TextView t3 = rootView.findViewById(R.id.userAbility3);
            TextView t4 = rootView.findViewById(R.id.userAbility4);
            t1.setText(R.string.can_sosalert_send);
            // INVISIBLE rather than GONE keeps the space of the unused lines, so the layout
            // doesn't shift for the child variant.
            t2.setVisibility(View.INVISIBLE);
            t3.setVisibility(View.INVISIBLE);
            t4.setVisibility(View.INVISIBLE);
        }

        return rootView;
    }

    public boolean getIsParent() {
        return isParent;
    }
}
