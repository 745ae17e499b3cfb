/*
 * Offers three kinds of device to add (parent, child or watch) and hands each choice to the
 * hosting AddDeviceActivity, so only that activity can host this fragment. The watch option
 * branches on the device language and is hidden on devices without telephony. When the arguments
 * carry "animate", the three options each pulse once in turn to draw the eye.
 */
package app.talvevio.add;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.talvevio.R;

import java.util.Locale;

public class SelectDeviceFragment extends AppCompatDialogFragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_device, null);

        View addParent = view.findViewById(R.id.addParent);
        // showAddUserFragment gets true for the parent option and false for the child option
        // below.
        addParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((AddDeviceActivity)getActivity()).showAddUserFragment(true);
            }
        });

        View addChild = view.findViewById(R.id.addChild);
        addChild.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((AddDeviceActivity)getActivity()).showAddUserFragment(false);
            }
        });

        View addWatch = view.findViewById(R.id.addWatch);
        addWatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Russian-language devices get the "already have or buy" step; all other languages
                // go straight to watch preparation.
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru")) {
                    ((AddDeviceActivity)getActivity()).showAlreadyHaveOrBuyWatch();
                } else {
                    ((AddDeviceActivity)getActivity()).showPrepareWatchFragment();
                }
            }
        });

        Context context = getContext();
        if (context != null) {
            // Devices without telephony hardware never see the watch option; a null context skips
            // this check and leaves the option visible.
            if (!(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))) {
                addWatch.setVisibility(View.GONE);
            }
        }

        if (getArguments() != null && getArguments().getBoolean("animate")) {
            // Removed from the arguments, so the pulse plays only the first time and not again
            // when the view is recreated from the same bundle.
            getArguments().remove("animate");
            // Each option shrinks to 95% and returns once, 150 ms each way. Start delays of 600,
            // 1000 and 1400 ms make child, parent and watch pulse in that order.
            final ObjectAnimator animatorAddChild = ObjectAnimator.ofPropertyValuesHolder(addChild,
                    PropertyValuesHolder.ofFloat("scaleX", 0.95f),
                    PropertyValuesHolder.ofFloat("scaleY", 0.95f));
            animatorAddChild.setDuration(150);
            animatorAddChild.setStartDelay(600);
            animatorAddChild.setRepeatCount(1);
            animatorAddChild.setRepeatMode(ObjectAnimator.REVERSE);
            animatorAddChild.start();

            final ObjectAnimator animatorAddParent = ObjectAnimator.ofPropertyValuesHolder(addParent,
                    PropertyValuesHolder.ofFloat("scaleX", 0.95f),
                    PropertyValuesHolder.ofFloat("scaleY", 0.95f));
            animatorAddParent.setDuration(150);
            animatorAddParent.setStartDelay(1000);
            animatorAddParent.setRepeatCount(1);
            animatorAddParent.setRepeatMode(ObjectAnimator.REVERSE);
            animatorAddParent.start();

            final ObjectAnimator animatorAddWatch = ObjectAnimator.ofPropertyValuesHolder(addWatch,
                    PropertyValuesHolder.ofFloat("scaleX", 0.95f),
                    PropertyValuesHolder.ofFloat("scaleY", 0.95f));
            animatorAddWatch.setDuration(150);
            // The watch animation still runs when that option is hidden, but nothing on screen
            // changes.
            animatorAddWatch.setStartDelay(1400);
            animatorAddWatch.setRepeatCount(1);
            animatorAddWatch.setRepeatMode(ObjectAnimator.REVERSE);
            animatorAddWatch.start();

        }
        return view;
    }
}
