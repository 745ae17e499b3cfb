/*
 * Shows the SOS number step for a newly added watch. The toolbar takes the watchName extra, a
 * SosPhoneFragment is added into fragmentContentLay, and the floating button asks that fragment to
 * send the numbers and move on. The public methods read the watchKey extra, show a short coloured
 * snackbar on rootView, and end the flow by finishing and opening MainActivity with back set to
 * true.
 */
package app.talvevio.watchsetup;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import app.talvevio.LockActivity;
import app.talvevio.MainActivity;
import app.talvevio.R;
import app.talvevio.ui.MySnackbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * First setup of a watch just added: its SOS numbers. The button sends them to the watch.
 */
public class FirstSetupActivity extends LockActivity {

    /**
     * Kept so the button's lambda reaches the same instance that was added.
     */
    private SosPhoneFragment mSosPhoneFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fab);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("watchName"));
        setSupportActionBar(toolbar);

        mSosPhoneFragment = new SosPhoneFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragmentContentLay, mSosPhoneFragment)
                .commit();

        FloatingActionButton fab = findViewById(R.id.actionFab);
        fab.setOnClickListener(v -> mSosPhoneFragment.setupSosAndGo2NextStep());
    }

    public String getWatchKey() {
        // Read from the starting intent on every call; null if the extra was not passed.
        return getIntent().getStringExtra("watchKey");
    }

    public void showSnackbar(String messageText, int backgroundColorRes) {
        MySnackbar.getShortColorSnack(this, findViewById(R.id.rootView), messageText, backgroundColorRes).show();
    }

    /**
     * The contact-phone step is not part of these sources, so setup ends here and the app returns
     * to the map.
     */
    public void showContactPhoneFragment() {
        finish();
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("back", true);
        startActivity(intent);
    }
}
