/*
 * Runs the add-device flow as a series of fragments that replace each other in one container, each
 * tagged with a FRAGMENT_* constant. The shared floating button acts as "next": onFabClick looks
 * up the visible fragment and routes by its tag. The public show* methods swap the content, set
 * the toolbar title and show or hide the button. SMS and camera steps go through
 * AddDeviceActivityPermissionsDispatcher, which calls back into checkNumber,
 * showWatchIdScanFragment and the rationale snackbar methods. Back pops one step at a time and
 * restores the title and button; leaving the first step returns to MainActivity.
 */
package app.talvevio.add;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.talvevio.LockActivity;
import app.talvevio.MainActivity;
import app.talvevio.R;
import app.talvevio.ui.MDToast;

import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class AddDeviceActivity extends LockActivity {

    public static final String TAG = "ADD_DEVICE_ACT";

    private View mRootView;
    private Toolbar mToolbar;

    /**
     * Reassigned for every step. A FragmentTransaction can be committed only once, so each show*
     * method begins a new one.
     */
    private FragmentTransaction mFragmentTransaction;

    /**
     * Req code for App Permission settings
     */
    private int REQ_CODE_NEVERASK_PRMSSNS = 112;

    private FloatingActionButton mFab;

    /**
     * The watch ID the scanner read last, "" while there is none.
     */
    private String mCodeScanResult = "";

    /**
     * Tags are given when a fragment is added or replaced and are matched as case labels in
     * onFabClick, so a step is routed only if its tag appears in both places. The invite,
     * have-or-buy and scan steps have no case, so the button does nothing on them.
     */
    private final String FRAGMENT_SELECT_DEVICE     = "SELECT_DEVICE_TAG";
    private final String FRAGMENT_ADD_USER          = "ADD_USER_TAG";
    private final String FRAGMENT_INVITE            = "INVITE_TAG";
    private final String FRAGMENT_PREPARE_WATCH     = "PREPARE_WATCH";
    private final String FRAGMENT_ADD_WATCH         = "ADD_WATCH_TAG";
    private final String FRAGMENT_HAVE_OR_BUY_WATCH = "HAVE_BUY_WATCH";
    private final String FRAGMENT_CHECK_NUMBER      = "CHECK_NUMBER_TAG";
    private final String FRAGMENT_WAIT_TIMER        = "WAIT_TIMER_TAG";
    private final String FRAGMENT_WATCH_ID_SCAN     = "WATCH_ID_SCAN_TAG";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fab);

        mRootView = findViewById(R.id.rootView);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle("");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.LTGRAY);
        }

        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putBoolean("animate", true);
        SelectDeviceFragment selectDeviceF = new SelectDeviceFragment();
        selectDeviceF.setArguments(bundle);
        // The first step is added without a back-stack entry, so the count is 0 while it shows and
        // onBackPressed then leaves the activity. It receives "animate" set to true.
        mFragmentTransaction.add(R.id.fragmentContentLay, selectDeviceF, FRAGMENT_SELECT_DEVICE);
        mFragmentTransaction.commit();

        mFab = findViewById(R.id.actionFab);
        // Hidden on the first step; showAddUserFragment and showPrepareWatchFragment show it
        // again.
        mFab.hide();
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFabClick();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow runs the same step-by-step back handling as the system back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onFabClick() {
        // Routing depends on the tag of the visible fragment; when no fragment is visible, the
        // click does nothing.
        Fragment fragment = getVisibleFragment();

        if (fragment != null) {
            String tag = fragment.getTag();

            switch (tag) {
                case FRAGMENT_SELECT_DEVICE:
                    mFab.hide();
                    break;
                case FRAGMENT_ADD_USER:
                    mFab.hide();

                    AddUserFragment frgAddUser = (AddUserFragment) fragment;
                    // The invite step gets the same parent-or-child choice that the add-user step
                    // was opened with.
                    showInviteCodeFragment(frgAddUser.getIsParent());
                    break;
                case FRAGMENT_PREPARE_WATCH:
                    showAddWatchFragment();
                    break;
                case FRAGMENT_ADD_WATCH:
                    AddWatchFragment frgAddWatch = (AddWatchFragment) fragment;
                    frgAddWatch.checkAndShowNextFragment();
                    break;
                case FRAGMENT_CHECK_NUMBER:
                    CheckNumberFragment frgCheckNumber = (CheckNumberFragment) fragment;
                    // The check-number step first goes through the SEND_SMS check, which may ask
                    // the user or show a snackbar instead of advancing.
                    AddDeviceActivityPermissionsDispatcher.checkNumberWithPermissionCheck(this, frgCheckNumber);
                    break;
                case FRAGMENT_WAIT_TIMER:
                    // The waiting step ends the flow, so the button closes the activity.
                    finish();
                    break;
            }
        }
    }

    /**
     * Runs only once SEND_SMS is held. The dispatcher calls it directly, or through the pending
     * request's grant after the user allows it.
     */
    @NeedsPermission(Manifest.permission.SEND_SMS)
    void checkNumber(CheckNumberFragment frgCheckNumber) {
        frgCheckNumber.checkConfirmAndShowNextFragment();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the settings screen opened by showNeverAskForSms repeats the button
        // action. If the check-number step is still visible, the permission is checked again.
        if (requestCode == REQ_CODE_NEVERASK_PRMSSNS) {
            onFabClick();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets the dispatcher finish a pending SMS check, or open the scanner once the
        // user answers.
        AddDeviceActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @NeedsPermission(Manifest.permission.CAMERA)
    void showWatchIdScanFragment() {
        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction
                .replace(R.id.fragmentContentLay, new WatchIdScannerFragment(), FRAGMENT_WATCH_ID_SCAN)
                .addToBackStack(null);
        mFragmentTransaction.commit();
    }

    public String getCodeScanResult() {
        return mCodeScanResult;
    }

    public void setCodeScanResult(String codeScanResult) {
        mCodeScanResult = codeScanResult;
    }

    @OnShowRationale(Manifest.permission.SEND_SMS)
    void showRationaleForSms(final PermissionRequest request) {
        showActionSnackbar(getString(R.string.rationale_sms), getString(R.string.button_allow), R.color.prpl, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                request.proceed();
            }
        });
    }

    @OnNeverAskAgain(Manifest.permission.SEND_SMS)
    void showNeverAskForSms() {
        showActionSnackbar(getString(R.string.rationale_sms), getString(R.string.button_allow), R.color.accent_red, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens this app's details page in system settings. The result returns to
                // onActivityResult under REQ_CODE_NEVERASK_PRMSSNS (112).
                Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                startActivityForResult(settingsIntent, REQ_CODE_NEVERASK_PRMSSNS);
                MDToast.makeText(AddDeviceActivity.this, getString(R.string.neverask_sms), MDToast.LENGTH_LONG, MDToast.TYPE_ERROR);
            }
        });
    }

    /**
     * Returns the first visible fragment in the manager's list order, or null when none is
     * visible.
     */
    public Fragment getVisibleFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible())
                    return fragment;
            }
        }
        return null;
    }

    public void showPrepareWatchFragment() {

        mToolbar.setTitle(R.string.watch_adding);
        PrepareWatchFragment frgWatch = new PrepareWatchFragment();

        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction
                .replace(R.id.fragmentContentLay, frgWatch, FRAGMENT_PREPARE_WATCH)
                .addToBackStack(null);

        mFragmentTransaction.commit();
        mFab.show();
    }

    public void showAlreadyHaveOrBuyWatch() {
        mFab.hide();

        AlreadyHaveOrBuyWatchFragment frgHaveBuyWatch = new AlreadyHaveOrBuyWatchFragment();

        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction
                .replace(R.id.fragmentContentLay, frgHaveBuyWatch, FRAGMENT_HAVE_OR_BUY_WATCH)
                .addToBackStack(null);

        mFragmentTransaction.commit();
    }

    public void showAddWatchFragment() {
        AddWatchFragment addWatchF = new AddWatchFragment();

        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction
                .replace(R.id.fragmentContentLay, addWatchF, FRAGMENT_ADD_WATCH)
                .addToBackStack(null);

        mFragmentTransaction.commit();
    }

    public void showAddUserFragment(boolean isParent) {

        // The toolbar title and the fragment's "isParent" argument come from the same flag, which
        // AddUserFragment hands back through getIsParent.
        mToolbar.setTitle(isParent ? R.string.parent_invitation : R.string.child_invitation);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isParent", isParent);

        AddUserFragment frgAddUser = new AddUserFragment();
        frgAddUser.setArguments(bundle);

        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction
                .replace(R.id.fragmentContentLay, frgAddUser, FRAGMENT_ADD_USER)
                .addToBackStack(null);

        mFragmentTransaction.commit();
        mFab.show();
    }

    public void showInviteCodeFragment(boolean isParent) {

        Bundle bundle = new Bundle();
        bundle.putBoolean("isParent", isParent);

        InviteCodeFragment frgInviteCode = new InviteCodeFragment();
        frgInviteCode.setArguments(bundle);

        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction
                .replace(R.id.fragmentContentLay, frgInviteCode, FRAGMENT_INVITE)
                .addToBackStack("");

        mFragmentTransaction.commit();
    }

    public void showCheckNumberFragment(String watchName, String watchPhone) {
        Bundle b = new Bundle();
        // CheckNumberFragment receives the name and phone as the "watchName" and "watchPhone"
        // arguments.
        b.putString("watchName", watchName);
        b.putString("watchPhone", watchPhone);

        CheckNumberFragment frgCheckNumber = new CheckNumberFragment();
        frgCheckNumber.setArguments(b);

        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction
                .replace(R.id.fragmentContentLay, frgCheckNumber, FRAGMENT_CHECK_NUMBER)
                .addToBackStack("");

        mFragmentTransaction.commit();
    }

    /**
     * The number check of the watch-ID step. The check takes the watch's name and phone; the ID
     * and key are not part of its request.
     */
    public void showCheckNumberFragment(String watchId, String watchKey, String watchName, String watchPhone) {
        showCheckNumberFragment(watchName, watchPhone);
    }

    public void showWaitingTimerFragment() {

        WaitingTimerFragment frgWaitTimer = new WaitingTimerFragment();
        // Popping inclusively with a null name removes every earlier step, and the pop is queued
        // ahead of the replace. The waiting step is therefore left with no back-stack entry, and
        // back from it leaves the activity.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction
                .replace(R.id.fragmentContentLay, frgWaitTimer, FRAGMENT_WAIT_TIMER);

        mFragmentTransaction.commit();
        mFab.hide();
    }

    @Override
    public void onBackPressed() {
        // The back-stack count decides what happens: 0 means the first step is showing, and 1
        // means the pop will land on it.
        int fragCount = getSupportFragmentManager().getBackStackEntryCount();
        if (fragCount == 0) {
            finish();
            // MainActivity is started with the extra "back" set to true after this activity is
            // told to finish.
            Intent mainA = new Intent(this, MainActivity.class);
            mainA.putExtra("back", true);
            startActivity(mainA);
        } else {
            // At count 1 the pop lands on the first step, which has no title and no button.
            if (fragCount == 1) {
                mFab.hide();
                mToolbar.setTitle("");
            } else {
                // Checked before the pop. Leaving the prepare-watch step clears the title and
                // hides the button; leaving any other step shows the button for the step below.
                Fragment frg = getVisibleFragment();
                if (frg.getTag() != null &&
                        frg.getTag().equals(FRAGMENT_PREPARE_WATCH)) {
                    mToolbar.setTitle("");
                    mFab.hide();
                } else
                    mFab.show();
            }
            super.onBackPressed();
        }
    }

    /**
     * A short snackbar on the root view, with a background from the given color resource, white
     * text and at most two lines. showLongSnackbar differs only in duration.
     */
    public void showSnackbar(@NonNull String messageText, int backgroundColorRes) {
        Snackbar snackbar = Snackbar
                .make(mRootView, messageText, Snackbar.LENGTH_SHORT);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), backgroundColorRes));
        TextView snackTextView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        snackTextView.setMaxLines(2);
        snackTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
        snackbar.show();
    }

    public void showLongSnackbar(@NonNull String messageText, int backgroundColorRes) {
        Snackbar snackbar = Snackbar
                .make(mRootView, messageText, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), backgroundColorRes));
        TextView snackTextView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        snackTextView.setMaxLines(2);
        snackTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
        snackbar.show();
    }

    public void showActionSnackbar(@NonNull String messageTxt,
                                   @NonNull String actionTxt,
                                   int backgroundColorRes,
                                   View.OnClickListener actionClick) {

        // The indefinite duration keeps the message until its action is tapped or it is dismissed,
        // which the permission prompts rely on.
        Snackbar snackbar = Snackbar
                .make(mRootView, messageTxt, Snackbar.LENGTH_INDEFINITE);
        View view = snackbar.getView();
        view.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), backgroundColorRes));
        TextView snackTextView = view.findViewById(com.google.android.material.R.id.snackbar_text);
        snackTextView.setMaxLines(2);
        snackTextView.setTextColor(Color.WHITE);
        snackbar.setActionTextColor(Color.WHITE);

        snackbar.setAction(actionTxt, actionClick);

        snackbar.show();
    }
}
