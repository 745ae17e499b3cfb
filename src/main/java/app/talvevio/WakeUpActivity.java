/*
 * Shows a full-screen alarm over the lock screen, turns the screen on, raises the alarm stream to
 * its maximum, loops a tone and pulses an icon. The subtitle is built from the "extraName" intent
 * extra, with the name styled where it occurs in the text. The disable button, the back key and
 * leaving with Home all finish the activity, and onDestroy stops and releases the player, so the
 * tone ends with the screen. The button also restarts MainActivity as a fresh task.
 */
package app.talvevio;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class WakeUpActivity extends AppCompatActivity {

    private String TAG = "WAKE_UP_ACT";

    /**
     * Created in onCreate and released in onDestroy; MediaPlayer.create returns null when the tone
     * can't be prepared, hence the null checks.
     */
    private MediaPlayer mMediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // It Will wake up your phone.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.fragment_wakeup);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
        }

        // The status bar color and the system-bar background flag exist only from Android 5 (API
        // 21), so older versions keep the theme's bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.accent_red));
        }

        // Ensure the volume is Max

        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) {
            // Sets the alarm volume to its top step before the tone starts.
            // FLAG_REMOVE_SOUND_AND_VIBRATE drops any sound or vibration that is queued or playing
            // for this volume change.
            audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
        // The tone plays on the alarm stream raised above; before Android 5 it uses the default one.
        mMediaPlayer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? MediaPlayer.create(WakeUpActivity.this, R.raw.kc_tone, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM).build(), AudioManager.AUDIO_SESSION_ID_GENERATE)
                : MediaPlayer.create(WakeUpActivity.this, R.raw.kc_tone);
        mMediaPlayer.setLooping(true);

        if (mMediaPlayer != null) mMediaPlayer.start();

        ImageView imageView = findViewById(R.id.fragment_icon);
        // Each axis goes from the icon's current scale to 0.9. With REVERSE and INFINITE repeats,
        // it shrinks over 300 ms and grows back over 300 ms after a first 200 ms delay, giving a
        // steady pulse.
        PropertyValuesHolder propertyValuesHolderX = PropertyValuesHolder.ofFloat("scaleX", 0.9f);
        PropertyValuesHolder propertyValuesHolderY = PropertyValuesHolder.ofFloat("scaleY", 0.9f);
        ObjectAnimator scaleImageAnimator = ObjectAnimator.ofPropertyValuesHolder(imageView, propertyValuesHolderX, propertyValuesHolderY);
        scaleImageAnimator.setDuration(300);
        scaleImageAnimator.setStartDelay(200);
        scaleImageAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        scaleImageAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        scaleImageAnimator.start();

        findViewById(R.id.buttonDisable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WakeUpActivity.this, MainActivity.class);
                // CLEAR_TASK with NEW_TASK empties the task before MainActivity starts, so back
                // from there can't return to the alarm.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                WakeUpActivity.this.startActivity(intent);
                WakeUpActivity.this.finish();
            }
        });

        String name = getIntent().getStringExtra("extraName");
        String strWakeUpString = String.format(getString(R.string.wakeup_subtitle), name);
        TextView textView = findViewById(R.id.fragment_main_text);

        // A missing extra gives null here and the plain text below. indexOf("") returns 0, so the
        // isEmpty check is what stops an empty name from getting a zero-length span. For example,
        // formatted text "Call Ana now" with name "Ana" gives index 5 and a span from 5 to 8.
        int index = name != null ? strWakeUpString.indexOf(name) : -1;
        if (index != -1 && !TextUtils.isEmpty(name)) {
            SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
            spanBuilder.append(strWakeUpString);

            // The span restyles the name as white, fake bold and not underlined.
            spanBuilder.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(Color.WHITE);
                    ds.setFakeBoldText(true);
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(View widget) {

                }
            }, index, index + name.length(), 0);

            // LinkMovementMethod is what passes touches on the text to its ClickableSpan.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(spanBuilder, TextView.BufferType.SPANNABLE);
        } else
            textView.setText(strWakeUpString);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }
    }

    /**
     * Runs when the user sends the activity to the background by their own choice, for example
     * with Home. Finishing leads to onDestroy, which silences the tone.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        finish();
    }

    /**
     * Finishes without calling super, so back always ends the alarm and opens nothing else.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
