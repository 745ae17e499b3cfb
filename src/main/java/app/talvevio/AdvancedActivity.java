/*
 * Lets the user view and edit location-service parameters kept in ImportTrayPreferences: a speed
 * limit and its on/off switch, a wait time, an update interval, a fastest interval and a timeout
 * in minutes. onCreate loads each value into its view and must run before the menu or any click
 * handler, because they all use mAppPrefs and the views it finds. onSaveNewClick parses the fields
 * in turn and checks them against the timeout. onUseDefClick writes defaults back. The options
 * menu adds battery-optimisation, billing, log-writing, log-viewing and timeout entries, and
 * results are shown as coloured snackbars on the main layout.
 */
package app.talvevio;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import com.google.android.material.snackbar.Snackbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.talvevio.prefs.Constants;
import app.talvevio.prefs.ImportTrayPreferences;

import java.io.File;

/**
 * Settings screen whose real state lives in the preferences store; the EditText fields hold only
 * text until Save parses them, while the switch and menu items store changes at once.
 */
public class AdvancedActivity extends AppCompatActivity {

    //интер. для тайм-аута служб геолокации
    private int LCTN_SRVCE_TMOUT_MINUTES = 5;
    /**
     * Extra key put, with the value true, on the intent that opens BillingActivity from the menu.
     */
    public static final String FROM_ADVANCED_ACTIVITY = "fromAdvAct";

    /**
     * Root layout that anchors every snackbar, so it must be found in onCreate before any snackbar
     * or error is shown.
     */
    private LinearLayout advancedMainLay;
    /**
     * Fastest interval, interval, wait time and speed limit inputs, filled from preferences in
     * onCreate and read back as integers in onSaveNewClick.
     */
    private EditText fastestEdText;
    private EditText intrvlEdText;
    private EditText waitEdText;
    private EditText speedLimEdText;
    /**
     * Speed-filter switch; unlike the text fields it saves each change immediately through its
     * listener.
     */
    private SwitchCompat mySwitchCompat;

    /**
     * Preferences store created in onCreate; onCreateOptionsMenu reads it, so it must exist before
     * the menu is built.
     */
    private ImportTrayPreferences mAppPrefs;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_advanced, menu);
        // The check mark mirrors adv_wr_log, which defaults to true when the key is absent.
        menu.findItem(R.id.action_wr_log).setChecked(mAppPrefs.getBoolean("adv_wr_log", true));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The toolbar Up arrow closes the screen, the same as the back button.
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_bat_opt:
                // Battery-optimisation exemptions exist from API 23. If the app is already exempt,
                // the system list of exemptions opens; otherwise the request targets this package
                // through a package: URI. Below 23 only a toast is shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent intent = new Intent();
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    String packageName = getPackageName();
                    if (pm != null && pm.isIgnoringBatteryOptimizations(packageName)) {
                        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    } else {
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + packageName));
                    }
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "Your SDK is less than 23. All right!", Toast.LENGTH_SHORT).show();
                }
                return true;

            case R.id.action_billing:
                Intent billingIntent = new Intent(this, BillingActivity.class);
                billingIntent.putExtra(FROM_ADVANCED_ACTIVITY, true);
                startActivity(billingIntent);
                return true;

            case R.id.action_wr_log:
                // Options menus do not flip checkable items themselves, so the mark is toggled
                // here and the new state is stored under adv_wr_log.
                item.setChecked(!item.isChecked());
                mAppPrefs.put("adv_wr_log", item.isChecked());
                return true;

            case R.id.action_log:
                //оглашаем интент для смотра log
                try {
                    Intent viewFileIntent = new Intent();
                    viewFileIntent.setAction(Intent.ACTION_VIEW);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/ru.kidcontrol.gpstracker/kc_log.txt");
                        viewFileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Uri filelocation = FileProvider.getUriForFile(AdvancedActivity.this, "ru.kidcontrol.gpstracker.fileProvider", //AUTHORITY_STRING
                                dir);
                        viewFileIntent.setDataAndType(filelocation, "text/*");
                    } else {
                        viewFileIntent.setDataAndType(Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/ru.kidcontrol.gpstracker/"), "*/*");
                    }

                    startActivity(viewFileIntent);

                } catch (ActivityNotFoundException e) {
                    // No installed app handles the view intent; this reports it instead of letting
                    // the exception end the activity.
                    showErrorSnack("No apps found to make this action");
                }
                return true;

            case R.id.action_timeout: // тайм-аут для служб геолокации
                // Maps the stored minutes to a row of the choice list: 1 gives 0, 5 gives 1, 15
                // gives 2. Any other value gives -1, which opens the list with no row checked; a
                // stored 10, for example, shows nothing selected.
                int selectedItem = 0;
                switch (LCTN_SRVCE_TMOUT_MINUTES) {
                    case 1:
                        selectedItem = 0;
                        break;
                    case 5:
                        selectedItem = 1;
                        break;
                    case 15:
                        selectedItem = 2;
                        break;
                    default:
                        selectedItem = -1;
                        break;
                }
                //создаем  диалоговое окно с переключателями
                final AlertDialog.Builder dlg = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle2);
                dlg.setTitle(R.string.sttng_2_dlgtitle);
                // The builder keeps one positive button, so the later call with okButton and no
                // listener replaces this one; that button only closes the dialog.
                dlg.setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dlg.setSingleChoiceItems(R.array.tmout_arr, selectedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // The dialog closes on the first tap. The choice is read from the dialog's
                        // list view, whose checked position is already the tapped row. A position
                        // outside 0 to 2 leaves the minutes unchanged, and that value is still
                        // written back.
                        dialog.dismiss();

                        AlertDialog alertDialog = (AlertDialog) dialog;
                        ListView listView = alertDialog.getListView();

                        switch (listView.getCheckedItemPosition()) {
                            case 0:
                                LCTN_SRVCE_TMOUT_MINUTES = 1;
                                break;
                            case 1:
                                LCTN_SRVCE_TMOUT_MINUTES = 5;
                                break;
                            case 2:
                                LCTN_SRVCE_TMOUT_MINUTES = 15;
                                break;
                        }

                        // сохраняем изменения интервала
                        mAppPrefs.put("intervalInMinutes", LCTN_SRVCE_TMOUT_MINUTES);

                    }
                });
                //кнопка ок в диалоге
                dlg.setPositiveButton(R.string.okButton, null);
                dlg.show();
                return true;

            default:
                // Items not handled above go to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) toolbar.setTitle("Advanced settings");

        setSupportActionBar(toolbar);

        // getSupportActionBar is null if no toolbar was set, hence the check before enabling the
        // Up arrow.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // The store is created before anything reads it; the menu, built after onCreate, depends
        // on it too.
        mAppPrefs = new ImportTrayPreferences(this);
        speedLimEdText = findViewById(R.id.editTextSpeedLim);
        // Concatenating with "" turns the int into text; passing a bare int to setText would treat
        // it as a string resource id.
        speedLimEdText.setText("" + mAppPrefs.getInt("adv_speed_filter", Constants.SPEED_LIMIT_KMH_DEFAULT));

        // These minutes decide the timeout dialog's preselected row; onSaveNewClick rereads the
        // stored value rather than this field.
        LCTN_SRVCE_TMOUT_MINUTES = mAppPrefs.getInt("intervalInMinutes", Constants.DEFAULT_INTERVAL);

        waitEdText = findViewById(R.id.editTextWait);
        String waitText = "" + mAppPrefs.getInt("adv_wait", Constants.DEF_VAL_WAIT_MS);
        waitEdText.setText(waitText);
        // Puts the cursor after the loaded digits so typing continues at the end.
        waitEdText.setSelection(waitText.length());

        intrvlEdText = findViewById(R.id.editTextInterval);
        String intervalText = "" + mAppPrefs.getInt("adv_lctn_int", Constants.DEF_VAL_INT_MS);
        intrvlEdText.setText(intervalText);
        intrvlEdText.setSelection(intervalText.length());

        fastestEdText = findViewById(R.id.editTextFastest);
        String fastestText = "" + mAppPrefs.getInt("adv_lctn_fast", Constants.DEF_VAL_FAST_MS);
        fastestEdText.setText(fastestText);
        fastestEdText.setSelection(fastestText.length());

        mySwitchCompat = findViewById(R.id.mySwitcher);
        // The switch defaults to on when nothing is stored. Its listener is attached after
        // setChecked, so loading the value does not trigger a write.
        mySwitchCompat.setChecked(mAppPrefs.getBoolean("adv_speed_filter_on", true));
        mySwitchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mAppPrefs.put("adv_speed_filter_on", isChecked);
            }
        });

        advancedMainLay = findViewById(R.id.adv_main_lay);

        //Snackbar
        final Snackbar ss1 = Snackbar.make(advancedMainLay, "ʕ•ᴥ•ʔ\nWelcome to advanced settings. Here you can change LocationService work parameters. Be careful!", Snackbar.LENGTH_INDEFINITE);

        ss1.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.prpl));
        // LENGTH_INDEFINITE keeps the welcome bar up until its GOT IT action dismisses it.
        ss1.setAction("GOT IT", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ss1.dismiss();
            }
        });
        ss1.setActionTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));

        TextView snackbar_text = ss1.getView().findViewById(R.id.snackbar_text);
        // Up to five lines are allowed so the wrapped multi-line welcome text is not cut short.
        snackbar_text.setMaxLines(5);
        snackbar_text.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));

        ss1.show();

    }

    public void onUseDefClick(View view) {

        // Restores the speed filter to on with its default limit, then the default wait, then both
        // intervals, writing each to preferences and to its view.
        mAppPrefs.put("adv_speed_filter_on", true);
        mySwitchCompat.setChecked(true);
        mAppPrefs.put("adv_speed_filter", Constants.SPEED_LIMIT_KMH_DEFAULT);
        // The field shows a literal while the stored value comes from the constant; changing one
        // does not change the other.
        speedLimEdText.setText("300");

        mAppPrefs.put("adv_wait", Constants.DEF_VAL_WAIT_MS);
        waitEdText.setText("50000");
        waitEdText.setSelection(waitEdText.getText().length());

        // The intervals share setDefaultIntervals with the rejection paths of onSaveNewClick.
        setDefaultIntervals();

        final Snackbar ss1 = Snackbar.make(advancedMainLay, "SUCCESS. Default settings is restored", Snackbar.LENGTH_SHORT);
        ss1.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.textdark1));

        TextView snackbar_text = ss1.getView().findViewById(R.id.snackbar_text);
        snackbar_text.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));

        ss1.show();
    }

    /**
     * Writes the default interval and fastest interval to preferences and to their fields, with
     * the cursor at the end. Used by the reset button and when onSaveNewClick rejects an interval.
     */
    public void setDefaultIntervals() {
        mAppPrefs.put("adv_lctn_int", Constants.DEF_VAL_INT_MS);
        intrvlEdText.setText("10000");
        intrvlEdText.setSelection(intrvlEdText.getText().length());

        mAppPrefs.put("adv_lctn_fast", Constants.DEF_VAL_FAST_MS);
        fastestEdText.setText("1000");
        fastestEdText.setSelection(fastestEdText.getText().length());

    }

    public void onSaveNewClick(View view) {

        // Timeout in milliseconds from the stored minutes: 5 minutes gives 5 × 60 × 1000 = 300000.
        // The wait time and the interval must both be below it.
        int timForApp = mAppPrefs.getInt("intervalInMinutes", Constants.DEFAULT_INTERVAL) * 60 * 1000;

        int speedLim = 0;
        // Fields are checked in the order speed, wait, interval, fastest, and each is stored as
        // soon as it passes. A later failure returns early and leaves earlier values saved; a
        // valid speed with a bad wait keeps the new speed.
        try {
            speedLim = Integer.parseInt(speedLimEdText.getText().toString());
            // Zero is rejected here. Empty or non-numeric text makes parseInt throw
            // NumberFormatException, which the catch reports with the same message.
            if (speedLim == 0) {
                showErrorSnack("ERROR: Incorrect waiting time");
                return;
            }
            mAppPrefs.put("adv_speed_filter", speedLim);
        } catch (NumberFormatException ex) {
            showErrorSnack("ERROR: Incorrect waiting time");
            return;
        }

        int waitTime = 0;
        try {
            waitTime = Integer.parseInt(waitEdText.getText().toString());
            if (waitTime == 0) {
                showErrorSnack("ERROR: Incorrect waiting time");
                return;
            }

            // With a 5-minute timeout, a wait of 300000 is rejected while 299999 is stored.
            if (waitTime >= timForApp) {
                showErrorSnack("ERROR: Waiting time ≥ App timeout. Incorrect waiting time");
                return;
            }
            mAppPrefs.put("adv_wait", waitTime);
        } catch (NumberFormatException ex) {
            showErrorSnack("ERROR: Incorrect waiting time");
            return;
        }

        int iValue = 0;
        try {
            iValue = Integer.parseInt(intrvlEdText.getText().toString());
            if (iValue == 0) {
                showErrorSnack("ERROR: Incorrect interval");
                return;
            }

            // An interval at or above the timeout does more than refuse: it resets both intervals,
            // in preferences and fields, to their defaults.
            if (iValue >= timForApp) {
                showErrorSnack("ERROR: Interval ≥ App timeout. Default intervals restored");
                setDefaultIntervals();
                return;
            }
            mAppPrefs.put("adv_lctn_int", iValue);
        } catch (NumberFormatException ex) {
            showErrorSnack("ERROR: Incorrect interval");
            return;
        }

        int fValue = 0;
        try {
            fValue = Integer.parseInt(fastestEdText.getText().toString());
            if (fValue == 0) {
                showErrorSnack("ERROR: Incorrect fastest interval");
                return;
            }

            // Fastest must be strictly below the interval just stored: interval 10000 with fastest
            // 10000 fails and both reset, while fastest 1000 passes.
            if (iValue <= fValue) {
                showErrorSnack("ERROR: Fastest interval ≥ Interval. Default intervals restored");
                setDefaultIntervals();
                return;
            }
            mAppPrefs.put("adv_lctn_fast", fValue);
        } catch (NumberFormatException ex) {
            showErrorSnack("ERROR: Incorrect fastest interval");
            return;
        }

        // Reached only after all four fields passed and were stored.
        final Snackbar ss1 = Snackbar.make(advancedMainLay, "SUCCESS. New params is saved", Snackbar.LENGTH_SHORT);
        ss1.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.color_success));
        TextView snackbar_text = ss1.getView().findViewById(R.id.snackbar_text);
        snackbar_text.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
        ss1.show();

    }

    /**
     * Picks a fixed help text by the id of the tapped tip view and shows it in a dialog with an OK
     * button that only closes it.
     */
    public void onAdvancedTtipClick(View view) {
        String str = "";
        switch (view.getId()) {
            case R.id.ttip_fastest:
                str = "\u0421\u0430\u043c\u044b\u0439 \u0431\u044b\u0441\u0442\u0440\u044b\u0439 \u0438\u043d\u0442\u0435\u0440\u0432\u0430\u043b \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u044f \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u043c\u0435\u0441\u0442\u043e\u043f\u043e\u043b\u043e\u0436\u0435\u043d\u0438\u044f. Fastest interval \u043c\u0435\u043d\u044c\u0448\u0435, \u0447\u0435\u043c Interval, \u0437\u0430\u0434\u0430\u0432\u0430\u0435\u043c\u044b\u0439 \u0432\u043e \u0432\u0442\u043e\u0440\u043e\u043c \u043f\u043e\u043b\u0435! Fastest interval \u0432\u0441\u0442\u0443\u043f\u0430\u0435\u0442 \u0432 \u0440\u0430\u0431\u043e\u0442\u0443, \u0435\u0441\u043b\u0438, \u043d\u0430\u043f\u0440\u0438\u043c\u0435\u0440, \u0434\u0440\u0443\u0433\u0438\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u043d\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0435 \u0442\u043e\u0436\u0435 \u0437\u0430\u043f\u0443\u0441\u043a\u0430\u044e\u0442 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u043c\u0435\u0441\u0442\u043e\u043f\u043e\u043b\u043e\u0436\u0435\u043d\u0438\u044f. \u041c\u043e\u0436\u043d\u043e \u043a\u0430\u043a \u0431\u044b \u0431\u0440\u0430\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0435, \u043a\u043e\u0442\u043e\u0440\u044b\u0435 \u043f\u043e \u0441\u0443\u0442\u0438 \u0437\u0430\u043f\u0440\u043e\u0441\u0438\u043b\u043e \u0434\u0440\u0443\u0433\u043e\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435.";
                break;
            case R.id.ttip_interval:
                str = "\u0418\u043d\u0442\u0435\u0440\u0432\u0430\u043b, \u0441 \u043a\u043e\u0442\u043e\u0440\u044b\u043c \u043d\u0430\u0448 \u0441\u0435\u0440\u0432\u0438\u0441 (LocationService) \u043f\u0440\u0438 \u043e\u0447\u0435\u0440\u0435\u0434\u043d\u043e\u043c \u0437\u0430\u043f\u0443\u0441\u043a\u0435 \u0445\u043e\u0447\u0435\u0442 \u043f\u043e\u043b\u0443\u0447\u0430\u0442\u044c \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u043c\u0435\u0441\u0442\u043e\u043f\u043e\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u043e\u0442 FUSED LOCATION API. \u041d\u0415 \u041f\u0423\u0422\u0410\u0419\u0422\u0415 \u044d\u0442\u043e\u0442 \u0438\u043d\u0442\u0435\u0440\u0432\u0430\u043b \u0441 \u0442\u0430\u0439\u043c\u0430\u0443\u0442\u043e\u043c (\u0438\u043d\u0442\u0435\u0440\u0432\u0430\u043b\u043e\u043c \u0432 \u043c\u0438\u043d\u0443\u0442\u0430\u0445) \u0432 \u043e\u0441\u043d\u043e\u0432\u043d\u044b\u0445 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f (\u0442\u0430\u0439\u043c\u0430\u0443\u0442 \u043e\u0442\u0432\u0435\u0447\u0430\u0435\u0442 \u0437\u0430 \u043f\u0435\u0440\u0438\u043e\u0434\u0438\u0447\u043d\u043e\u0441\u0442\u044c \u0437\u0430\u043f\u0443\u0441\u043a\u0430 \u043d\u0430\u0448\u0435\u0433\u043e LocationService \u0438 \u0442\u043e\u043b\u044c\u043a\u043e)";
                break;
            case R.id.ttip_speed_lim:
                str = "\u0415\u0441\u043b\u0438 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c \u043f\u0435\u0440\u0435\u043c\u0435\u0441\u0442\u0438\u043b\u0441\u044f \u0438\u0437 \u043f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0435\u0439 \u0442\u043e\u0447\u043a\u0438 \u0432 \u043d\u043e\u0432\u0443\u044e \u0441\u043e \u0441\u043a\u043e\u0440\u043e\u0441\u0442\u044c\u044e \u0431\u043e\u043b\u044c\u0448\u0435 \u0437\u0430\u0434\u0430\u043d\u043d\u043e\u0433\u043e \u0437\u0434\u0435\u0441\u044c \u043b\u0438\u043c\u0438\u0442\u0430, \u0442\u043e \u043d\u043e\u0432\u0430\u044f \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442\u0430 \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u043d\u0435 \u0443\u0439\u0434\u0451\u0442";
                break;
            case R.id.ttip_wait_time:
                str = "\u0422\u0443\u0442 \u0432\u0441\u0435 \u043f\u0440\u043e\u0441\u0442\u043e. \u042d\u0442\u043e \u043c\u0430\u043a\u0441\u0438\u043c\u0430\u043b\u044c\u043d\u043e\u0435 \u0432\u0440\u0435\u043c\u044f \u043e\u0436\u0438\u0434\u0430\u043d\u0438\u044f \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442 \u043e\u0442 FUSED LOCATION API";
                break;
        }
        // An id with no matching case leaves str as initialised, so no dialog opens.
        if (str.equals("")) return;

        final AlertDialog.Builder dlg = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle2);
        dlg.setTitle("ʕ•ᴥ•ʔ");
        dlg.setMessage(str);
        dlg.setPositiveButton(R.string.okButton, null);
        dlg.show();
    }

    /**
     * Shows a short red snackbar on the main layout with white text of up to five lines; it needs
     * advancedMainLay from onCreate.
     */
    public void showErrorSnack(String strError) {
        final Snackbar ss1 = Snackbar.make(advancedMainLay, strError, Snackbar.LENGTH_SHORT);
        ss1.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.accent_red));
        TextView snackbar_text1 = ss1.getView().findViewById(R.id.snackbar_text);
        snackbar_text1.setMaxLines(5);
        snackbar_text1.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
        ss1.show();
    }

    @Override
    public void onBackPressed() {
        // Back simply finishes the activity, matching the toolbar Up item.
        finish();
    }
}
