/*
 * Waits up to three minutes for a broadcast saying a watch was added, and shows a countdown
 * meanwhile. onCreateView builds the countdown and the retry and setup buttons, and onStart
 * registers a receiver for "kidcontrol.updatebroadcast" guarded by Constants.BROADCAST_PERMISSION.
 * When a broadcast flagged "watchadded" arrives, the receiver stores the watch's sid, oid, key and
 * name in fields, switches the screen to a success state, cancels the timer and rewires the retry
 * button to return to MainActivity. The setup button later reads those same fields. A static flag
 * tells other code whether this screen lies between onStart and onDestroy.
 */
package app.talvevio.add;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatDialogFragment;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.talvevio.MainActivity;
import app.talvevio.R;
import app.talvevio.prefs.Constants;
import app.talvevio.watchsetup.FirstSetupActivity;

import java.util.concurrent.TimeUnit;

public class WaitingTimerFragment extends AppCompatDialogFragment {

    private TextView mStartSetupText;
    private TextView mTryAgainText;
    private TextView mMainText;
    private ImageView mImageView;

    private CountDownTimer mCountDownTimer;

    private TextView mCountDownText;

    private BroadcastReceiver mBroadcastReceiver;

    /**
     * These four fields start empty and are filled only by a success broadcast; the setup button
     * checks whether the key is empty to decide whether to launch setup.
     */
    private String EXTRA_WATCH_SID = "";
    private String EXTRA_WATCH_OID = "";
    private String EXTRA_WATCH_KEY = "";
    private String EXTRA_WATCH_NAME = "";

    /**
     * Static, so it reflects whichever instance last started or was destroyed; onStart sets it and
     * onDestroy clears it.
     */
    private static boolean isRunning = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_waiting_time, null);

        mMainText = view.findViewById(R.id.fragment_main_text);
        mImageView = view.findViewById(R.id.fragment_icon);

        mCountDownText = view.findViewById(R.id.countDownText);

        mTryAgainText = view.findViewById(R.id.textTryAgain);

        mStartSetupText = view.findViewById(R.id.textSetupWatch);

        //Timer
        mCountDownTimer = new CountDownTimer(3 * 60 * 1000, 1000) {
            // Shows whole minutes and the leftover seconds, e.g. 125000 ms gives 2 minutes and 125
            // − 120 = 5 seconds, shown as "02:05".
            public void onTick(long millisUntilFinished) {
                String text = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                );
                mCountDownText.setText(text);
            }

            public void onFinish() {
                // Retry appears only after the full three minutes pass with no success broadcast,
                // because the success path cancels the timer before it can finish.
                mTryAgainText.setVisibility(View.VISIBLE);
            }
        }.start();

        mTryAgainText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restarts the add-device flow by launching a fresh AddDeviceActivity and closing
                // the current one.
                startActivity(new Intent(getActivity(), AddDeviceActivity.class));
                getActivity().finish();
            }
        });

        mStartSetupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity finishes whether or not setup starts; if no key was received, the
                // button only closes the screen.
                getActivity().finish();
                if (!EXTRA_WATCH_KEY.isEmpty()) {
                    Intent intent = new Intent(getActivity(), FirstSetupActivity.class);
                    intent.putExtra("sid", EXTRA_WATCH_SID);
                    intent.putExtra("oid", EXTRA_WATCH_OID);
                    intent.putExtra("watchName", EXTRA_WATCH_NAME);
                    intent.putExtra("watchKey", EXTRA_WATCH_KEY);
                    startActivity(intent);
                }
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Drops a receiver left from an earlier onStart before creating a new one, so repeated
        // starts keep a single registration.
        if (mBroadcastReceiver != null) getActivity().unregisterReceiver(mBroadcastReceiver);
        mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                boolean watchAdded = intent.getBooleanExtra("watchadded", false);

                // Broadcasts without the flag, or with it false, are ignored.
                if (watchAdded) { //The watch is fully added

                    EXTRA_WATCH_SID = intent.getStringExtra("sid");
                    EXTRA_WATCH_OID = intent.getStringExtra("oid");
                    EXTRA_WATCH_KEY = intent.getStringExtra("watchKey");
                    EXTRA_WATCH_NAME = intent.getStringExtra("watchName");

                    // The success string is formatted with the watch name, and lastIndexOf finds
                    // that name in the result so that only it gets styled.
                    String text = String.format(getString(R.string.add_watch_success), EXTRA_WATCH_NAME);
                    int namePosition = text.lastIndexOf(EXTRA_WATCH_NAME);

                    // If the formatted string doesn't contain the name, the plain text is shown
                    // without styling.
                    if (namePosition != -1) {
                        // The span's click does nothing; updateDrawState is used to draw the name
                        // green and bold, with no underline.
                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View view) {
                            }
                            public void updateDrawState(TextPaint ds) {
                                ds.setColor(ContextCompat.getColor(getActivity(), R.color.kc_green));
                                ds.setFakeBoldText(true);
                                ds.setUnderlineText(false);
                            }
                        };
                        SpannableStringBuilder ssb = new SpannableStringBuilder();
                        ssb.append(text);
                        ssb.setSpan(clickableSpan, namePosition, namePosition + EXTRA_WATCH_NAME.length(), 0);

                        // LinkMovementMethod is what lets a ClickableSpan in this TextView receive
                        // touches.
                        mMainText.setMovementMethod(LinkMovementMethod.getInstance());
                        mMainText.setText(ssb, TextView.BufferType.SPANNABLE);
                    } else {
                        mMainText.setText(text);
                    }


                    mImageView.setImageResource(R.drawable.ic_check_black_24dp);
                    mImageView.setColorFilter(ContextCompat.getColor(context, R.color.kc_green), PorterDuff.Mode.SRC_IN);
                    mStartSetupText.setVisibility(View.VISIBLE);

                    // The same pulse as the invite share button: 97% scale, 500 ms delay, 400 ms
                    // each way, repeating forever.
                    final ObjectAnimator animatorText = ObjectAnimator.ofPropertyValuesHolder(mStartSetupText,
                            PropertyValuesHolder.ofFloat("scaleX", 0.97f),
                            PropertyValuesHolder.ofFloat("scaleY", 0.97f));
                    animatorText.setStartDelay(500);
                    animatorText.setDuration(400);
                    animatorText.setRepeatCount(ObjectAnimator.INFINITE);
                    animatorText.setRepeatMode(ObjectAnimator.REVERSE);
                    animatorText.start();

                    //Back to app
                    mTryAgainText.setVisibility(View.VISIBLE);
                    // The retry button is reused as "back to app". Its listener is replaced, so it
                    // opens MainActivity with the new watch's sid and oid instead of restarting
                    // the flow.
                    mTryAgainText.setText(R.string.back_to_app);
                    mTryAgainText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent1 = new Intent(getActivity(), MainActivity.class);
                            intent1.putExtra("watchadded", true);
                            intent1.putExtra("sid", EXTRA_WATCH_SID);
                            intent1.putExtra("oid", EXTRA_WATCH_OID);
                            startActivity(intent1);
                            getActivity().finish();
                        }
                    });

                    //Finish countdown timer
                    mCountDownTimer.cancel();
                    // Hidden because the cancelled timer would otherwise leave a frozen time on
                    // screen.
                    mCountDownText.setVisibility(View.GONE);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("kidcontrol.updatebroadcast");
        getActivity().registerReceiver(mBroadcastReceiver, intentFilter, Constants.BROADCAST_PERMISSION, null);

        isRunning = true;
    }

    /**
     * Returns the static flag: true from the first onStart of any instance until that instance's
     * onDestroy.
     */
    public static boolean isWaitingVisible() {
        return isRunning;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling here stops ticks from writing into views of a layout that has been torn down.
        mCountDownTimer.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        // The receiver registered in onStart stays registered through onStop and is released only
        // here.
        getActivity().unregisterReceiver(mBroadcastReceiver);
    }
}
