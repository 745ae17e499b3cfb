/*
 * Runs the settings screen. onCreate reads each option from ImportTrayPreferences into fields,
 * binds those fields to switches, rows and dialogs, and every change is written straight back
 * under the same key. Parent and child modes show different rows. Account status also matters: a
 * value above zero is treated as paid, and only then can black-box recording be switched on.
 * Results from the lock-screen confirmation, the system ringtone picker and the premium screen all
 * return through onActivityResult, told apart by three request codes. Mode changes, logout and
 * navigation finish this activity and start another one; backAction returns to MainActivity with
 * refresh and ad extras.
 */
package app.talvevio;

import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import com.google.android.material.snackbar.Snackbar;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.talvevio.add.AddDeviceActivity;
import app.talvevio.blackbox.BlackBoxRecords;
import app.talvevio.prefs.Constants;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.prefs.SharedPrefsHelper;
import app.talvevio.premium.PremiumActivity;
import app.talvevio.ui.MySnackbar;
import app.talvevio.ui.SmoothCheckBox2;
import app.talvevio.ui.ratedialog.FiveStarsDialog;
import app.talvevio.ui.ratedialog.ReviewListener;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

public class SttngsActivity extends LockActivity {
    /**
     * The three request codes only need to be distinct, so onActivityResult can tell which
     * launched screen is replying.
     */
    private static final int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS = 111;
    private static final int REQUEST_CODE_RINGTONEPICKER = 222;
    private static final int REQUEST_CODE_BUY_PREMIUM = 333;

    private Toolbar toolbar;
    private View coordinatorLayout;
    private Context context;
    private ImportTrayPreferences mAppPrefs;
    /**
     * TOKEN_4_SAVING comes from the launching intent's "token" extra and is written back to
     * preferences when a child switches to parent mode. NTFCTN_SOUND_URI uses an empty string for
     * a silent notification.
     */
    private String USER_EMAIL_STR, NTFCTN_SOUND_URI, TOKEN_4_SAVING = "";
    /**
     * CURR_ACC_STATUS is cached from SharedPrefsHelper. Every paid/free branch in this class tests
     * it with "> 0", and accStatusChanged refreshes it.
     */
    private int CURR_INTERVAL, CURR_NTFCTN_VIBRATE, CURR_SDK, CURR_ACC_STATUS;
    /**
     * CHANGE_OF_ACC_STATUS is set only by accStatusChanged. backAction reads it to ask
     * MainActivity to refresh.
     */
    private Boolean USE_LBS = false, SHOW_MAP4CHILD, DONT_SEND_LOCATION, RECEIVE_NTFCTN_FLAG, PROTECT_ENTRY_FLAG, IS_PARENT,
            CHANGE_OF_ACC_STATUS = false, RM_ADS_PURCHASED_FLAG = false, BBOX_ENABLED = false;

    private LinearLayout UseInviteLay, OnOffLocationLay, lbsOnOffLay, RateAppLay, ChangeModeLay, LogOutLay, ScrtySttngLay,
            ShowMapLay, upgrade2Premium, NtfSttngTitleLay, NtfctnSttngsLay, NtfctnSoundLay, NtfctnVibroLay;

    private SwitchCompat ShowLctnSwitch, LbsOnOffSwitch, RcveNtfctnSwitch, BboxOnOffSwitch;
    private ImageView ScrtyIconImgView, LctnOnOffIcon, ShowHideMapIcon, NtfctnsSttngsIcon, NtfctnsOnOffIcon;
    private TextView ScrtyOnOffText, currEmailTview, intervalValTview, currNtfctnSoundTview, currNtfctnVbrTview,
        blackBoxTitle, ChangeModeTview, useLbsTitle;

    private ScrollView scrollView;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if(IS_PARENT) getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        switch (id) {
            case R.id.action_about:
                // This activity finishes before the About screen starts, so back from About does
                // not return here.
                finish();
                Intent it = new Intent(SttngsActivity.this, AboutActivity.class);
                startActivity(it);
                return true;

            case R.id.action_help:
                // MainActivity receives both "back" and "openFAQ", so it can open the FAQ instead
                // of its normal start.
                Intent itk = new Intent(SttngsActivity.this, MainActivity.class);
                itk.putExtra("back", true);
                itk.putExtra("openFAQ", true);
                finish();
                startActivity(itk);
                return true;

            case android.R.id.home:
                // The toolbar up arrow takes the same route as the hardware back key, so both pass
                // the refresh and ad extras to MainActivity.
                backAction();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sttngs);
        mAppPrefs = new ImportTrayPreferences(this);

        // This is null when the launching intent has no "token" extra; the empty-string default
        // above is replaced in that case.
        TOKEN_4_SAVING = getIntent().getStringExtra("token");
        CURR_SDK = Build.VERSION.SDK_INT;
        context = this;

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_activity_settings);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Status is read before any view is bound. The TapTarget handler and the black-box
        // listener both branch on it.
        CURR_ACC_STATUS = SharedPrefsHelper.getAccInfoPref(context).accStatus;
        RM_ADS_PURCHASED_FLAG = mAppPrefs.getBoolean("kcRmAdsPref", false);

        CURR_INTERVAL = mAppPrefs.getInt("intervalInMinutes", Constants.DEFAULT_INTERVAL);
        DONT_SEND_LOCATION = mAppPrefs.getBoolean("offMode", false);
        RECEIVE_NTFCTN_FLAG = mAppPrefs.getBoolean("receiveNotification", Constants.DEFAULT_RECEIVENOTIFICATION);
        PROTECT_ENTRY_FLAG = mAppPrefs.getBoolean("pflag", false);
        USE_LBS = mAppPrefs.getBoolean("useLbs", false);
        IS_PARENT = mAppPrefs.getBoolean("isParent", true);
        CURR_NTFCTN_VIBRATE = mAppPrefs.getInt("ntf_vibro", Constants.NTFCTN_VIBRATE_DEFAULT);
        // The default sound URI points at the app's own R.raw.ring resource. The same string is
        // rebuilt in onSoundSttngClick to recognise the default.
        NTFCTN_SOUND_URI = mAppPrefs.getString("ntf_sound", "android.resource://"+getPackageName()+"/"+R.raw.ring);
        USER_EMAIL_STR = mAppPrefs.getString("email", "");
        BBOX_ENABLED = mAppPrefs.getBoolean("kcBboxIsOn", false);

        coordinatorLayout = findViewById(R.id.sttngs_crdntr_lay);
        scrollView = findViewById(R.id.sttngs_scroll);
        upgrade2Premium = findViewById(R.id.sttng_premium);

        ShowLctnSwitch = findViewById(R.id.swtch_dntsend);
        // The switch shows "send location", the inverse of the stored offMode flag. offMode true
        // leaves it unchecked.
        ShowLctnSwitch.setChecked(!DONT_SEND_LOCATION);
        LctnOnOffIcon = findViewById(R.id.icon_lctn);
        LctnOnOffIcon.setImageResource(DONT_SEND_LOCATION?R.mipmap.ic_lctn_off:R.mipmap.ic_lctn_on);

        ///////////// тут должен быть элемент Заголовок настройки уведомлений ///////////////
        NtfSttngTitleLay = findViewById(R.id.ntf_sttngs_title);
        NtfSttngTitleLay.setVisibility(RECEIVE_NTFCTN_FLAG?View.VISIBLE:View.GONE);

        RcveNtfctnSwitch = findViewById(R.id.swtch_ntfctns);
        NtfctnsOnOffIcon = findViewById(R.id.icon_ntfctn);
        RcveNtfctnSwitch.setChecked(RECEIVE_NTFCTN_FLAG);
        NtfctnsOnOffIcon.setImageResource(RECEIVE_NTFCTN_FLAG?R.mipmap.ic_ntfctn_on:R.mipmap.ic_ntfctn_off);

        ScrtySttngLay = findViewById(R.id.sttng_scrty);
        NtfctnSoundLay = findViewById(R.id.sttng_sound);
        NtfctnVibroLay = findViewById(R.id.sttng_vibro);
        LbsOnOffSwitch = findViewById(R.id.swtch_uselbs);
        OnOffLocationLay = findViewById(R.id.sttng_lctn_on_off);
        lbsOnOffLay=findViewById(R.id.sttng_lbs);
        useLbsTitle = findViewById(R.id.title_uselbs);
        RateAppLay = findViewById(R.id.rate_lay);
        ChangeModeLay = findViewById(R.id.sttng_change);
        UseInviteLay = findViewById(R.id.gocode_lay);
        LogOutLay = findViewById(R.id.logout_lay);
        NtfctnSttngsLay = findViewById(R.id.ntfctn_sttng);
        NtfctnsSttngsIcon = findViewById(R.id.ntf_sttngs_icon);
        BboxOnOffSwitch = findViewById(R.id.swtch_bbox);
        blackBoxTitle = findViewById(R.id.title_bbox);
        ScrtyIconImgView = findViewById(R.id.icon_scrty);
        ScrtyOnOffText = findViewById(R.id.scrty_dscrptn);
        ChangeModeTview = findViewById(R.id.change_dscrptn);
        ChangeModeTview.setText(IS_PARENT?getString(R.string.sttng5_dscrptn1):getString(R.string.sttng5_dscrptn2));
        currNtfctnSoundTview = findViewById(R.id.ntfctn_sound_dscrptn);
        // An empty stored URI means the user picked silence in the ringtone picker, so the text
        // shows "none" instead of a ringtone title.
        if(!NTFCTN_SOUND_URI.equals("")) currNtfctnSoundTview.setText(getCurrRingtoneName(Uri.parse(NTFCTN_SOUND_URI)));
        else currNtfctnSoundTview.setText(R.string.none);
        currNtfctnVbrTview = findViewById(R.id.vibro_dscrptn);
        setCurrVibrateTview();
        intervalValTview = findViewById(R.id.intrvl_value_tview);
        setCurrIntrvlTview();
        currEmailTview = findViewById(R.id.logout_dscrptn);
        currEmailTview.setText(USER_EMAIL_STR);

        // This text is refreshed again in onResume and in onActivityResult whenever the protection
        // flag changes.
        ScrtyOnOffText.setText(PROTECT_ENTRY_FLAG?R.string.scrty_entry_on:R.string.sttng_4_dscrptn);

        // A child sees only the mode change, interval and show-map rows. Security, invite, logout,
        // notifications, location, location-provider, rating and SOS rows are hidden. onResume
        // also hides the premium and black-box rows.
        if(!IS_PARENT) {
            ScrtySttngLay.setVisibility(View.GONE);
            UseInviteLay.setVisibility(View.GONE);
            LogOutLay.setVisibility(View.GONE);
            NtfctnSttngsLay.setVisibility(View.GONE);
            OnOffLocationLay.setVisibility(View.GONE);
            lbsOnOffLay.setVisibility(View.GONE);
            RateAppLay.setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.sttng_sos)).setVisibility(View.GONE);
            // The map-for-child option is read and wired only in child mode, so ShowMapLay and
            // ShowHideMapIcon stay null for a parent.
            SHOW_MAP4CHILD = mAppPrefs.getBoolean("map4child", false);
            ShowMapLay = findViewById(R.id.sttng_show_map);
            ShowHideMapIcon = findViewById(R.id.icon_show_map);
            ShowHideMapIcon.setImageResource(SHOW_MAP4CHILD?R.mipmap.ic_show_map:R.mipmap.ic_dntshow_map);
            ShowMapLay.setVisibility(View.VISIBLE);
            SwitchCompat ShowMapSwitch = findViewById(R.id.swtch_showmap);
            ShowMapSwitch.setChecked(SHOW_MAP4CHILD);
            // The listener is attached after setChecked, so the initial state does not write the
            // preference back.
            ShowMapSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SHOW_MAP4CHILD = isChecked;
                    mAppPrefs.put("map4child", SHOW_MAP4CHILD);
                    ShowHideMapIcon.setImageResource(SHOW_MAP4CHILD?R.mipmap.ic_show_map:R.mipmap.ic_dntshow_map);
                }
            });
        } else {//если родитель - в каждой из групп что-то остаётся - проверка
            // On API level 21 and below the entry-protection row is hidden. On newer levels the
            // lock icon and the description colour reflect the saved flag.
            if(CURR_SDK <= Build.VERSION_CODES.LOLLIPOP) {
                ScrtySttngLay.setVisibility(View.GONE);
            } else {
                ScrtyIconImgView.setImageResource(PROTECT_ENTRY_FLAG?R.mipmap.ic_lock
                        :R.mipmap.ic_unlock);

                ScrtyOnOffText.setTextColor(ContextCompat.getColor(context, PROTECT_ENTRY_FLAG?
                        R.color.accent_green:R.color.textlght1));
            }
        }

        // This listener is registered after the initial setChecked on purpose, so loading does not
        // rewrite offMode or re-run lctnSttngsUiUpdate.
        ShowLctnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DONT_SEND_LOCATION = !isChecked;
                mAppPrefs.put("offMode", DONT_SEND_LOCATION);
                LctnOnOffIcon.setImageResource(DONT_SEND_LOCATION?R.mipmap.ic_lctn_off:R.mipmap.ic_lctn_on);
                // Turning location sending off disables and clears the location-provider and
                // black-box switches. Turning it back on re-enables them and reattaches their
                // listeners.
                lctnSttngsUiUpdate();
            }
        });

        // This call must come before the two setChecked calls below. When location sending is on,
        // those calls then run through the listeners it attaches, and a free account's black-box
        // switch is forced back off.
        lctnSttngsUiUpdate();//смотрим на флаг и убираем делаем неактивными пункты и свичи при необходимости

        // If USE_LBS or BBOX_ENABLED differs from the switch's current state, the matching
        // listener fires here. With location sending off, the listeners are already removed and
        // both values are false.
        LbsOnOffSwitch.setChecked(USE_LBS);
        BboxOnOffSwitch.setChecked(BBOX_ENABLED);

        //а теперь закроем группу со звуком и вибрацией уведомлений и покажем по нажатию
        //но только если сами уведомления под флагом включены
        NtfctnSoundLay.setVisibility(View.GONE);
        NtfctnVibroLay.setVisibility(View.GONE);

        // Unlike the other switches, disabling notifications also collapses the sound and
        // vibration rows. Re-enabling shows only the title; the rows reopen through
        // onNtfSttngsClick.
        RcveNtfctnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mAppPrefs.put("receiveNotification", isChecked);
                RECEIVE_NTFCTN_FLAG = isChecked;
                NtfSttngTitleLay.setVisibility(RECEIVE_NTFCTN_FLAG?View.VISIBLE:View.GONE);
                NtfctnsOnOffIcon.setImageResource(RECEIVE_NTFCTN_FLAG?R.mipmap.ic_ntfctn_on:R.mipmap.ic_ntfctn_off);
                if(!RECEIVE_NTFCTN_FLAG) {
                    NtfctnSoundLay.setVisibility(View.GONE);
                    NtfctnVibroLay.setVisibility(View.GONE);
                    NtfSttngTitleLay.setVisibility(View.GONE);
                }
            }
        });

        // The black-box hint is shown once per install to a parent. Both tapping and dismissing
        // set useBboxShowed.
        if(IS_PARENT && !mAppPrefs.getBoolean("useBboxShowed", false)) {
            // requestChildFocus asks the parent layout to scroll the switch into view before the
            // TapTargetView highlight is drawn around it.
            BboxOnOffSwitch.getParent().requestChildFocus(BboxOnOffSwitch, BboxOnOffSwitch);
            TapTargetView.showFor(this, TapTarget.forView(BboxOnOffSwitch, getString(R.string.bbox_title),
                    getString(R.string.bbox_subtitle))
                    .outerCircleColor(R.color.kc_darkgreen)
                    .targetCircleColor(R.color.kc_green2)
                    .titleTextSize(20)
                    .titleTextColor(R.color.my_accent)
                    .descriptionTextSize(16)
                    .descriptionTextColor(R.color.white)
                    .textTypeface(Typeface.SANS_SERIF)
                    .drawShadow(true)
                    .cancelable(true)
                    .tintTarget(false)
                    .transparentTarget(false)
                    .targetRadius(30),
                    new TapTargetView.Listener() {
                        @Override
                        public void onTargetClick(TapTargetView view) {
                            super.onTargetClick(view);
                            // Tapping the target on a paid account flips the switch, unless location
                            // sending is off and the switch is disabled. A free account is sent to
                            // the premium screen with iAmFrom 5, and the result comes back as
                            // REQUEST_CODE_BUY_PREMIUM.
                            if (CURR_ACC_STATUS > 0) {
                                if (BboxOnOffSwitch.isClickable()) BboxOnOffSwitch.toggle();
                            } else { //то есть аккаунт free
                                Intent it = new Intent(SttngsActivity.this, PremiumActivity.class);
                                it.putExtra("iAmFrom", Constants.EXTRA_FROM_BBOX);
                                startActivityForResult(it, REQUEST_CODE_BUY_PREMIUM);
                            }
                            mAppPrefs.put("useBboxShowed", true);
                        }

                        @Override
                        public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                            mAppPrefs.put("useBboxShowed", true);
                        }
                    });
        }
    }

    @Override
    public void onResume() {
        // onResume re-applies state that can change while another screen is on top, such as a
        // purchase or a lock screen removed in system settings.
        super.onResume();
        Intent thisIntn = getIntent();
        // The "chngAcStatus" extra lets the launcher ask for the new account status to be reloaded
        // on arrival.
        if (thisIntn.getBooleanExtra("chngAcStatus",false)) {
            accStatusChanged();
        }

        // On these API levels the security row is hidden, so a saved flag with no secure lock
        // screen would stay on. It is switched off here and the user is told why.
        if (CURR_SDK <= Build.VERSION_CODES.LOLLIPOP && !isPatternEnabled() && PROTECT_ENTRY_FLAG) {
            Snackbar snackbarRed = makeSnackbar(coordinatorLayout, getResources().getString(R.string.system_pattern_null),
                    Snackbar.LENGTH_SHORT, R.color.accent_red, R.color.white);
            snackbarRed.show();

            mAppPrefs.put("pflag", false);
            PROTECT_ENTRY_FLAG = false;
            ScrtyIconImgView.setImageResource(R.mipmap.ic_unlock);
            ScrtyOnOffText.setTextColor(ContextCompat.getColor(context, R.color.textlght1));
            ScrtyOnOffText.setText(R.string.scrty_entry_off);
        }

        if (IS_PARENT) {
            // For a paid account the premium row is hidden. Otherwise it opens PremiumActivity for
            // a result, and a RESULT_OK leads to accStatusChanged.
            if (CURR_ACC_STATUS > 0) {
                upgrade2Premium.setVisibility(View.GONE);
            } else {
                upgrade2Premium.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent it = new Intent(context, PremiumActivity.class);
                        startActivityForResult(it, REQUEST_CODE_BUY_PREMIUM);
                    }
                });
            }
            // Refreshes the red and grey question icons, because a tooltip may have been read
            // since the last resume.
            initToolTipsViews();
        } else {
            LinearLayout prm = findViewById(R.id.sttng_premium);
            LinearLayout blackBox = findViewById(R.id.sttng_bbox);
            blackBox.setVisibility(View.GONE);
            prm.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // The protection flag flips only on RESULT_OK. A cancelled confirmation still rewrites the
        // same flag and shows the unchanged state in the snackbar and description.
        if(requestCode == REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS){
            if (resultCode == RESULT_OK) {
                PROTECT_ENTRY_FLAG = !PROTECT_ENTRY_FLAG;
            }
            //и сохраняем флаг защиты входа
            mAppPrefs.put("pflag", PROTECT_ENTRY_FLAG);
            //Картинка:  mipmap/ic_lock - охрана включена, ic_unlock - выключена
            ScrtyIconImgView.setImageResource(PROTECT_ENTRY_FLAG?R.mipmap.ic_lock:R.mipmap.ic_unlock);
            Snackbar snackbarRed = makeSnackbar(coordinatorLayout, getResources().getString(
                    PROTECT_ENTRY_FLAG?R.string.scrty_entry_on:R.string.scrty_entry_off), Snackbar.LENGTH_SHORT,
                    PROTECT_ENTRY_FLAG?R.color.accent_green:R.color.accent_red, R.color.white);
            snackbarRed.show();

            ScrtyOnOffText.setText(PROTECT_ENTRY_FLAG?R.string.scrty_entry_on:R.string.scrty_entry_off);
            ScrtyOnOffText.setTextColor(ContextCompat.getColor(context, PROTECT_ENTRY_FLAG?
                    R.color.accent_green:R.color.textlght1));
        }
        if (requestCode == REQUEST_CODE_RINGTONEPICKER ) {
            if (resultCode == RESULT_OK) {
                // A null URI is what the picker returns for its silent entry, and it is stored as
                // "". Otherwise the URI string is stored and its title is shown.
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                String rNameTxt=getString(R.string.none);
                if (uri != null) {
                    NTFCTN_SOUND_URI = uri+"";
                    rNameTxt=getCurrRingtoneName(uri);
                    // A title equal to the decimal id of R.raw.ring is replaced by the app name,
                    // the same rule getCurrRingtoneName applies.
                    if(rNameTxt.equalsIgnoreCase(R.raw.ring + "")) rNameTxt= getString(R.string.app_name);
                } else NTFCTN_SOUND_URI = "";
                currNtfctnSoundTview.setText(rNameTxt);
                mAppPrefs.put("ntf_sound", NTFCTN_SOUND_URI);
            }
        }
        if (requestCode == REQUEST_CODE_BUY_PREMIUM ) {
            if (resultCode == RESULT_OK) {
                // Only a completed purchase reloads the status. A back press in the premium screen
                // leaves everything as it was.
                accStatusChanged();
            }
        }
    }

    public void setTimeoutClick(View v) {
        //диалоговое окно с выбором интервала возвращает новое значение интервала, которое сохраняется
        //и перерисовывается поле текущим значением интервала интервального оповещения
        int urCheckedItem = -1;
        // This maps the stored minutes to a list position in R.array.tmout_arr: 1 gives 0, 5 gives
        // 1, 15 gives 2. Any other value leaves -1, so no item starts checked.
        switch (CURR_INTERVAL) {
            case 1:
                urCheckedItem = 0;
                break;
            case 5:
                urCheckedItem = 1;
                break;
            case 15:
                urCheckedItem = 2;
                break;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyAlertDialogSttngs);
        builder.setTitle(R.string.sttng_2_dlgtitle);

        builder.setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setSingleChoiceItems(R.array.tmout_arr, urCheckedItem, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                // The checked list position is the reverse of the mapping above; for example,
                // position 2 stores 15 minutes. A position outside 0 to 2 keeps the interval and
                // leaves the snackbar text empty.
                int choice = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                String message="";
                switch (choice) {
                    case 0:
                        CURR_INTERVAL = 1;
                        message=getString(R.string.one_minute);
                        break;
                    case 1:
                        CURR_INTERVAL = 5;
                        message=getString(R.string.five_minutes);
                        break;
                    case 2:
                        CURR_INTERVAL = 15;
                        message=getString(R.string.fifteen_minutes);
                        break;
                }
                setCurrIntrvlTview();
                mAppPrefs.put("intervalInMinutes", CURR_INTERVAL);
                Snackbar snackbar = makeSnackbar(coordinatorLayout,message,Snackbar.LENGTH_SHORT,R.color.accent2, R.color.white);
                snackbar.show();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        // getButton returns the positive button only after show() has created the dialog, so the
        // colour change must follow show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.red_dark));
    }

    public void onChangeClick(View v) {
        if (IS_PARENT) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyAlertDialogSttngs);
            builder.setTitle(R.string.change_to_child_question);

            LinearLayout alertDialogLayout = (LinearLayout) this.getLayoutInflater().inflate(R.layout.showhide_map_lay, null);
            builder.setView(alertDialogLayout);
            SmoothCheckBox2 shCbx = alertDialogLayout.findViewById(R.id.tick_show_map);
            // The dialog always starts with show-map ticked, whatever map4child currently holds.
            // The checkbox listener then tracks the user's choice until "yes".
            SHOW_MAP4CHILD = true;
            shCbx.setChecked(SHOW_MAP4CHILD);

            final ImageView showhideIcon = alertDialogLayout.findViewById(R.id.showhide_icon);
            showhideIcon.setImageResource(R.drawable.show_map); // пока это иконка предпочтения

            shCbx.setOnCheckedChangeListener(new SmoothCheckBox2.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(SmoothCheckBox2 checkBox, boolean isChecked) {
                    showhideIcon.setImageResource(isChecked?R.drawable.show_map:R.drawable.hide_map);
                    SHOW_MAP4CHILD = isChecked;
                }
            });

            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    //тут не только изменяем, но и запускаем перезаход в приложение - переходя в новое состояние
                    mAppPrefs.put("map4child", SHOW_MAP4CHILD);
                    mAppPrefs.put("isParent", false);
                    mAppPrefs.put("isLogin", false);
                    mAppPrefs.put("token", "");
                    mAppPrefs.put("pflag", false);
                    finish();
                    Intent it = new Intent(context, MainActivity.class);
                    it.putExtra("rfrsh",true);
                    startActivity(it);
                }
            });

            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.show();
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyAlertDialogSttngs);
            builder.setTitle(R.string.sttng5);
            builder.setMessage(R.string.change_to_parent_question);

            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    //тут не только изменяем, но и запускаем перезаход в приложение - переходя в новое состояние
                    mAppPrefs.put("isParent", true);
                    mAppPrefs.put("isLogin", true);
                    String myTok = "";
                    if(!TOKEN_4_SAVING.equals("")) myTok=TOKEN_4_SAVING;
                    mAppPrefs.put("token", myTok);
                    finish();
                    Intent it = new Intent(context, MainActivity.class);
                    it.putExtra("rfrsh",true);
                    startActivity(it);
                }
            });

            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.show();
        }
    }

    public void onVibroSttngClick(View v) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this,R.style.MyAlertDialogSttngs);
        dlg.setTitle(R.string.sttng_vibro);

        dlg.setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // CURR_NTFCTN_VIBRATE is used directly as the checked position in R.array.vibro_arr. Its
        // values 0 to 3 match the cases in setCurrVibrateTview.
        dlg.setSingleChoiceItems(R.array.vibro_arr, CURR_NTFCTN_VIBRATE, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                CURR_NTFCTN_VIBRATE = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                mAppPrefs.put("ntf_vibro", CURR_NTFCTN_VIBRATE);
                setCurrVibrateTview();
            }
        });
        dlg.show();
    }

    public void onNtfSttngsClick(View v) {
        // The sound and vibration rows expand only while notifications are enabled. A tap
        // collapses them when both are visible and expands them otherwise.
        if (RECEIVE_NTFCTN_FLAG) {
            if (NtfctnSoundLay.getVisibility() == View.VISIBLE && NtfctnVibroLay.getVisibility() == View.VISIBLE) {
                NtfctnSoundLay.setVisibility(View.GONE);
                NtfctnVibroLay.setVisibility(View.GONE);
            } else {
                NtfctnSoundLay.setVisibility(View.VISIBLE);
                NtfctnVibroLay.setVisibility(View.VISIBLE);
                //и опускаем окно на самый низ:
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.smoothScrollTo(0, NtfctnSoundLay.getTop()*2);
                    }
                });
            }
        }
    }

    public void onSoundSttngClick(View v) {
        // This is the same default URI onCreate builds. It is offered to the picker as the
        // "default" entry, so the app's own sound can be chosen again.
        Uri ringer_sys = Uri.parse ("android.resource://"+getPackageName()+"/"+R.raw.ring);
        Intent intent = new Intent (RingtoneManager.ACTION_RINGTONE_PICKER);//вызываю настройку системную
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true); //шоу дэфолт
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true); //шоу безшумное
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, ringer_sys);//звук приложения по умолчанию
        // The existing selection depends on the stored value: the app default maps to the system
        // default ringtone entry, "" to silence, and anything else is parsed back into a URI.
        if (NTFCTN_SOUND_URI.equals(ringer_sys.toString())) //если дэфолт -то всё как стоит
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_RINGTONE_URI);
            //настройка текущего тона сигнала на приложение + и что за сигнал стоит
        else if (NTFCTN_SOUND_URI.equals(""))//если мы сохранили "":
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);//нет сигнала
            else intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(NTFCTN_SOUND_URI));
        startActivityForResult(intent, REQUEST_CODE_RINGTONEPICKER);//результот с системной настройки
    }

    public void onUseCodeClick (View v) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this,R.style.MyAlertDialogSttngs);
        dlg.setTitle(R.string.use_invite);
        dlg.setMessage(R.string.have_invite_question);
        dlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Using an invite code first logs out completely, including the black-box records,
                // and then opens login with the "use_invite" extra.
                logoutSavePrefs();
                finish();
                Intent it = new Intent();
                it.putExtra("use_invite",true);
                it.setClass(SttngsActivity.this, LoginRegActivity.class);
                startActivity(it);
            }
        });
        dlg.setNegativeButton(R.string.no, null);
        dlg.show();
    }

    public void onDiagnosisClick(View v) {
        Intent it = new Intent(this, DiagnosisActivity.class);
        startActivity(it);
    }

    public void onRateClick(View v){////rate link
        FiveStarsDialog fiveStarsDialog = new FiveStarsDialog(this,"support@mail.example");
        // FiveStarsDialog is configured fluently. onReview runs when the user leaves a rating and
        // gets sent to the store listing.
        fiveStarsDialog.setRateText(getString(R.string.rate5stars_text))
                .setTitle(getString(R.string.rate_kidcontrol))
                .setForceMode(true)
                .setUpperBound(4)
                .setNegativeReviewListener(null)
                .setReviewListener(new ReviewListener() {
                    @Override
                    public void onReview(int rating) {
                        // dnt_show_star is saved before the store opens, so it is recorded even if
                        // no store activity can start.
                        mAppPrefs.put("dnt_show_star", true);//запоминаю, что пользователь уже оценил приложение
                        try {
                            // The market: scheme opens the Play Store app. If no activity handles
                            // it, ActivityNotFoundException falls back to the web page for the
                            // same details.
                            Intent i = rateIntentForUrl("market://details");
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            Intent i = rateIntentForUrl("http://play.google.com/store/apps/details");
                            startActivity(i);
                        }
                    }
                })
                .showAfter(-1);
    }

    public void onOffSecureEntry(View v) {
        // Entry protection can be toggled only when the device has a secure lock screen. The
        // toggle itself happens in onActivityResult after the user confirms credentials.
        if (isPatternEnabled()){
            showAuthenticationScreen();
        } else {
            Snackbar snackbarRed = makeSnackbar(coordinatorLayout, getResources().getString(R.string.system_pattern_null),
                    Snackbar.LENGTH_SHORT, R.color.accent_red, R.color.white);
            snackbarRed.show();
        }
    }

    public void onSendSosClick(View v) {
        // The SOS screen is told whether the user is a parent through the "isParentXtra" extra.
        finish();
        Intent it = new Intent();
        it.setClass(this, SosActivity.class);
        it.putExtra("isParentXtra",IS_PARENT);
        startActivity(it);
    }

    public void onLogOutClick(View v) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this,R.style.MyAlertDialogSttngs);
        dlg.setTitle(R.string.logout_dscrptn);
        dlg.setMessage(USER_EMAIL_STR);
        dlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // logoutSavePrefs runs before finish, so LoginRegActivity starts with login,
                // token, account and black-box state already cleared.
                logoutSavePrefs();
                finish();
                Intent it = new Intent(context, LoginRegActivity.class);
                startActivity(it);
            }
        });
        dlg.setNegativeButton(R.string.no, null);
        dlg.show();
    }

    public void onAddWatchClick(View v) {
        finish();
        Intent it = new Intent(this, AddDeviceActivity.class);
        startActivity(it);
    }

    public void showTooltip(String strQtn) {
        AlertDialog.Builder qtndlg = new AlertDialog.Builder(this,R.style.MyAlertDialogSttngs);
        qtndlg.setMessage(strQtn);
        qtndlg.setPositiveButton(R.string.okButton, null);
        qtndlg.show();
    }

    /**
     * Each tooltip has a preference key. A red question icon marks a tooltip not yet opened and a
     * grey one marks one already read; the onToolTip handlers below switch red to grey.
     */
    public void initToolTipsViews(){
        ImageView iV1=findViewById(R.id.ttip_img_tmout);
        int ttipck=mAppPrefs.getBoolean("ttipTmOut",false)?R.drawable.ic_gray_question:R.drawable.ic_red_question;
        iV1.setImageResource(ttipck);

        ImageView iV2=findViewById(R.id.ttip_img_lctn);
        ttipck=mAppPrefs.getBoolean("ttipLctn",false)?R.drawable.ic_gray_question:R.drawable.ic_red_question;
        iV2.setImageResource(ttipck);

        ImageView iV3=findViewById(R.id.ttip_img_lbs);
        ttipck=mAppPrefs.getBoolean("ttipLbs",false)?R.drawable.ic_gray_question:R.drawable.ic_red_question;
        iV3.setImageResource(ttipck);

        ImageView iV4=findViewById(R.id.ttip_img_mode);
        ttipck=mAppPrefs.getBoolean("ttipMode",false)?R.drawable.ic_gray_question:R.drawable.ic_red_question;
        iV4.setImageResource(ttipck);

        ImageView iV5=findViewById(R.id.ttip_img_ntfctns);
        ttipck=mAppPrefs.getBoolean("ttipNtfctns",false)?R.drawable.ic_gray_question:R.drawable.ic_red_question;
        iV5.setImageResource(ttipck);

        ImageView iV6=findViewById(R.id.ttip_img_security);
        ttipck=mAppPrefs.getBoolean("ttipSecurity",false)?R.drawable.ic_gray_question:R.drawable.ic_red_question;
        iV6.setImageResource(ttipck);

        ImageView iV7=findViewById(R.id.ttip_img_bbox);
        ttipck=mAppPrefs.getBoolean("ttipBbox",false)?R.drawable.ic_gray_question:R.drawable.ic_red_question;
        iV7.setImageResource(ttipck);
    }

    public void onToolTipTmout(View v) {
        // The seen flag and icon change only on the first tap. The tooltip text is shown every
        // time.
        if(!mAppPrefs.getBoolean("ttipTmOut",false)) {
            mAppPrefs.put("ttipTmOut", true);
            ImageView iV=findViewById(R.id.ttip_img_tmout);
            iV.setImageResource(R.drawable.ic_gray_question);
        }
        showTooltip(getString(R.string.ttip_tmout));
    }

    public void onToolTipLctn(View v) {
        if(!mAppPrefs.getBoolean("ttipLctn",false)) {
            mAppPrefs.put("ttipLctn", true);
            ImageView iV=findViewById(R.id.ttip_img_lctn);
            iV.setImageResource(R.drawable.ic_gray_question);
        }
        showTooltip(getString(R.string.ttip_show_lctn));
    }

    public void onToolTipChangeMode(View v) {
        if(!mAppPrefs.getBoolean("ttipMode",false)) {
            mAppPrefs.put("ttipMode", true);
            ImageView iV=findViewById(R.id.ttip_img_mode);
            iV.setImageResource(R.drawable.ic_gray_question);
        }
        showTooltip(getString(R.string.ttip_change_mode));
    }

    public void onToolTipUseLbs(View v) {
        if(!mAppPrefs.getBoolean("ttipLbs",false)) {
            mAppPrefs.put("ttipLbs", true);
            ImageView iV=findViewById(R.id.ttip_img_lbs);
            iV.setImageResource(R.drawable.ic_gray_question);
        }
        showTooltip(getString(R.string.ttip_use_lbs));
    }

    /**
     * This is also called with a null view from the black-box switch listener when a free account
     * tries to enable it. The view is not used.
     */
    public void onToolTipBbox(View v) {
        if(!mAppPrefs.getBoolean("ttipBbox",false)) {
            mAppPrefs.put("ttipBbox", true);
            ImageView iV=findViewById(R.id.ttip_img_bbox);
            iV.setImageResource(R.drawable.ic_gray_question);
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogSttngs);
        dialog.setTitle(getString(R.string.bbox_title));
        // A paid account gets only an OK button. A free account gets a button to the premium
        // screen for a result, plus "not now".
        if (CURR_ACC_STATUS > 0) {
            dialog.setPositiveButton(R.string.okButton, null);
        } else { //то есть аккаунт free
            dialog.setPositiveButton(R.string.premium_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent it = new Intent(SttngsActivity.this, PremiumActivity.class);
                    it.putExtra("iAmFrom", Constants.EXTRA_FROM_BBOX);
                    startActivityForResult(it, REQUEST_CODE_BUY_PREMIUM);
                }
            });
            dialog.setNegativeButton(R.string.not_now, null);
        }
        dialog.setView(R.layout.dialog_blackbox);
        dialog.show();
    }

    public void onToolTipNtfctns(View v) {
        if(!mAppPrefs.getBoolean("ttipNtfctns",false)) {
            mAppPrefs.put("ttipNtfctns", true);
            ImageView iV=findViewById(R.id.ttip_img_ntfctns);
            iV.setImageResource(R.drawable.ic_gray_question);
        }
        showTooltip(getString(R.string.ttip_ntfctns));
    }

    public void onToolTipSecurity(View v) {
        if(!mAppPrefs.getBoolean("ttipSecurity",false)) {
            mAppPrefs.put("ttipSecurity", true);
            ImageView iV=findViewById(R.id.ttip_img_security);
            iV.setImageResource(R.drawable.ic_gray_question);
        }
        showTooltip(getString(R.string.ttip_security));
    }

    /**
     * Returns the ringtone title for a URI, or the "none" string when the URI is null or
     * RingtoneManager returns no Ringtone.
     */
    private String getCurrRingtoneName(Uri uri) {
        String sigNameStr=getString(R.string.none);
        if(uri!=null) {
            Ringtone currTone = RingtoneManager.getRingtone(getApplicationContext(), uri);
            if (currTone != null) sigNameStr = currTone.getTitle(this);
            // When the title comes back as the decimal id of R.raw.ring, the app name is shown
            // instead.
            if(sigNameStr.equalsIgnoreCase(R.raw.ring + "")) sigNameStr= getString(R.string.app_name);
        }
        return sigNameStr;
    }

    private boolean isPatternEnabled() {
        KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        // isKeyguardSecure is true when a PIN, pattern, password or SIM lock protects the device.
        // onOffSecureEntry and onResume rely on it.
        return keyguardManager.isKeyguardSecure();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void showAuthenticationScreen() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if(keyguardManager.isKeyguardSecure()) {
            // делаем заявку на подтверждение, если оно не нужно такое окно не появится
            // - придётся подтверждать включение параметра секуре в настройках
            Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(
                    null, getString(PROTECT_ENTRY_FLAG?R.string.scrty_confirm_off:R.string.scrty_confirm_on));
            if (intent != null) {
                startActivityForResult(intent, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS);
            }
        }
    }

    private void setCurrIntrvlTview(){
        // Shows the interval in minutes followed by the localised unit, for example "5 minutes".
        intervalValTview.setText(CURR_INTERVAL+" "+getString(R.string.minutes));
        intervalValTview.setTextColor(ContextCompat.getColor(context, R.color.accent2));
    }

    private void setCurrVibrateTview(){
        // The cases follow the vibro_arr positions. Any out-of-range stored value displays as
        // default.
        switch(CURR_NTFCTN_VIBRATE) {
            case 0://off
                currNtfctnVbrTview.setText(R.string.vbr_off);
                break;
            case 1://default
                currNtfctnVbrTview.setText(R.string.vbr_default);
                break;
            case 2://short
                currNtfctnVbrTview.setText(R.string.vbr_short);
                break;
            case 3://long
                currNtfctnVbrTview.setText(R.string.vbr_long);
                break;
            default:
                currNtfctnVbrTview.setText(R.string.vbr_default);
                break;
        }
    }

    @NonNull
    private Snackbar makeSnackbar(@NonNull View view, @NonNull CharSequence text,
                                  int duration, int backgroundColor, int textColor) {
        Snackbar snackbar = Snackbar.make(view, text, duration);
        // The text is coloured through the Material library's R.id.snackbar_text view, because
        // Snackbar has no direct text colour setter here.
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), backgroundColor));
        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(ContextCompat.getColor(getApplicationContext(), textColor));
        return snackbar;
    }

    /**
     * Clears everything tied to the logged-in account: login, token, entry protection, account
     * info, the black-box flag and the isSidOidAdded marker. It then deletes stored black-box
     * records.
     */
    private void logoutSavePrefs() {
        mAppPrefs.put("isLogin", false);
        mAppPrefs.put("token", "");
        mAppPrefs.put("pflag", false);
        mAppPrefs.put("accStatInfo", "0:null:null"); // типа free
        mAppPrefs.put("kcBboxIsOn", false);
        mAppPrefs.put("isSidOidAdded", false);

        clearBboxIfNeeded();
    }

    private void clearBboxIfNeeded() {
        BlackBoxRecords records = new BlackBoxRecords(this);
        // Records are deleted only when open() returns a positive value. close() runs either way,
        // so the store is not left open.
        if (records.open() > 0) {
            records.deleteAllRecords();
        }
        records.close();
    }

    private Intent rateIntentForUrl(String url) {
        return SharedPrefsHelper.rateIntentForUrl(this, url);
    }

    private void lctnSttngsUiUpdate() {
        // Both titles are greyed while location sending is off, matching their switches being
        // unclickable.
        useLbsTitle.setTextColor(ContextCompat.getColor(this,
                DONT_SEND_LOCATION?R.color.textlght1:R.color.textdark1));
        blackBoxTitle.setTextColor(ContextCompat.getColor(this,
                DONT_SEND_LOCATION?R.color.textlght1:R.color.textdark1));

        if (DONT_SEND_LOCATION) {
            // Each listener is removed before setChecked(false), so forcing the switches off does
            // not run the black-box listener and its record deletion, or the free-account tooltip.
            LbsOnOffSwitch.setOnCheckedChangeListener(null);
            LbsOnOffSwitch.setClickable(false);
            LbsOnOffSwitch.setChecked(false);
            BboxOnOffSwitch.setOnCheckedChangeListener(null);
            BboxOnOffSwitch.setClickable(false);
            BboxOnOffSwitch.setChecked(false);
            // With location sending off, both features are forced off in preferences too, not just
            // in the UI. Switching location back on does not restore them.
            USE_LBS = false;
            mAppPrefs.put("useLbs", USE_LBS);
            BBOX_ENABLED = false;
            mAppPrefs.put("kcBboxIsOn", BBOX_ENABLED);
        } else {
            LbsOnOffSwitch.setClickable(true);
            BboxOnOffSwitch.setClickable(true);
            // A listener is created each time location sending turns on.
            // setOnCheckedChangeListener replaces the previous one, so only one is active.
            BboxOnOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A paid account stores the choice, and switching off deletes all recorded
                    // black-box data.
                    if (CURR_ACC_STATUS > 0) { //платная версия
                        BBOX_ENABLED = isChecked;
                        mAppPrefs.put("kcBboxIsOn", BBOX_ENABLED);

                        if (!isChecked) clearBboxIfNeeded();
                    } else { //бесплатная версия
                        // A free account cannot enable the feature. The switch is toggled back,
                        // which re-enters this listener with isChecked false and does nothing, and
                        // the premium explanation dialog opens instead.
                        if (isChecked) {
                            BboxOnOffSwitch.toggle();
                            BBOX_ENABLED = false;
                            onToolTipBbox(null);
                        }
                    }
                }
            });
            LbsOnOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    USE_LBS=isChecked;
                    mAppPrefs.put("useLbs", USE_LBS);
                }
            });
        }
    }

    private void accStatusChanged() {
        // Setting this flag makes backAction pass "rfrsh", so MainActivity reloads with the new
        // status.
        CHANGE_OF_ACC_STATUS = true;
        CURR_ACC_STATUS = SharedPrefsHelper.getAccInfoPref(this).accStatus;
        upgrade2Premium.setVisibility(View.GONE);
        // Until kcPremConfirmed is set, a red snackbar offers to reopen PremiumActivity for a
        // result. A further RESULT_OK brings the flow back here.
        if(!mAppPrefs.getBoolean("kcPremConfirmed", false)) {
            Snackbar snackbarForStatus = MySnackbar.getRedActionSnack(context, coordinatorLayout,
                    getString(R.string.register_your_pur), getString(R.string.problems_snack_bttn), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {//открыть окно - и слушать о результате
                            Intent it = new Intent(context, PremiumActivity.class);
                            startActivityForResult(it, REQUEST_CODE_BUY_PREMIUM);
                        }
                    });
            snackbarForStatus.show();
        }
    }

    public void backAction(){
        // Every exit from settings goes through here: the toolbar up arrow, the back key and the
        // options menu.
        finish();
        Intent it = new Intent(context, MainActivity.class);
        it.putExtra("back",true);
        if (CHANGE_OF_ACC_STATUS) it.putExtra("rfrsh",true);
        // Account status is read again from preferences rather than from CURR_ACC_STATUS. An ad is
        // requested only when ad removal was not bought and the stored status is 0.
        if(!mAppPrefs.getBoolean("kcRmAdsPref", false) &&
                (SharedPrefsHelper.getAccInfoPref(this).accStatus==0)) it.putExtra("show_ad", true);
        startActivity(it);
    }

    @Override
    public void onBackPressed() {
        // Back is routed through backAction, so MainActivity is started with the "back" extra
        // instead of the default behaviour.
        backAction();
    }

}
