/*
 * Wraps the two permission-gated calls of AddDeviceActivity: checkNumber needs SEND_SMS and
 * showWatchIdScanFragment needs CAMERA. Each *WithPermissionCheck method calls straight through
 * when the permission is held and otherwise asks the system. onRequestPermissionsResult, fed by
 * the activity, uses request code 0 or 1 to finish the matching call. The SMS path also keeps a
 * static pending request, so it can show a rationale first and resume with the same fragment after
 * the grant.
 */
package app.talvevio.add;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class AddDeviceActivityPermissionsDispatcher {
    private static final int REQUEST_CHECKNUMBER = 0;
    
    private static final String[] PERMISSION_CHECKNUMBER = new String[] {"android.permission.SEND_SMS"};
    
    /**
     * Only one pending SMS check exists at a time. A new check replaces it, and every result for
     * REQUEST_CHECKNUMBER clears it.
     */
    private static GrantableRequest PENDING_CHECKNUMBER;

    private static final int REQUEST_SHOWWATCHIDSCANFRAGMENT = 1;

    private static final String[] PERMISSION_SHOWWATCHIDSCANFRAGMENT = new String[] {"android.permission.CAMERA"};
    
    private AddDeviceActivityPermissionsDispatcher() { }
    
    static void checkNumberWithPermissionCheck(@NonNull AddDeviceActivity target, CheckNumberFragment frgCheckNumber) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKNUMBER)) {
            target.checkNumber(frgCheckNumber);
        } else {
            PENDING_CHECKNUMBER = new AddDeviceActivityCheckNumberPermissionRequest(target, frgCheckNumber);
            // When the system says a rationale is due, the activity's snackbar decides; its button
            // calls proceed on the pending request.
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKNUMBER)) {
                target.showRationaleForSms(PENDING_CHECKNUMBER);
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_CHECKNUMBER, REQUEST_CHECKNUMBER);
            }
        }
    }
    
    static void showWatchIdScanFragmentWithPermissionCheck(@NonNull AddDeviceActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWWATCHIDSCANFRAGMENT)) {
            target.showWatchIdScanFragment();
        } else {
            // The camera path has no rationale and no pending object; the scan step opens only
            // from the result handler.
            ActivityCompat.requestPermissions(target, PERMISSION_SHOWWATCHIDSCANFRAGMENT, REQUEST_SHOWWATCHIDSCANFRAGMENT);
        }
    }

    static void onRequestPermissionsResult(@NonNull AddDeviceActivity target, int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CHECKNUMBER:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_CHECKNUMBER != null) {
                        PENDING_CHECKNUMBER.grant();
                    }
                } else {if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKNUMBER)) {
                        // A denial for which no rationale is due is treated as "never ask again",
                        // so the activity offers the settings screen.
                        target.showNeverAskForSms();
                    }
                }
                PENDING_CHECKNUMBER = null;
                break;
            case REQUEST_SHOWWATCHIDSCANFRAGMENT:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.showWatchIdScanFragment();
                }
                break;
            default:
                break;
        }
    }
    
    private static final class AddDeviceActivityCheckNumberPermissionRequest implements GrantableRequest {
        
        /**
         * Held weakly so the static pending request doesn't keep the activity alive; proceed and
         * grant do nothing once it has been collected.
         */
        private final WeakReference<AddDeviceActivity> weakTarget;

        private final CheckNumberFragment mCheckNumberFragment;
        
        private AddDeviceActivityCheckNumberPermissionRequest(@NonNull AddDeviceActivity target, CheckNumberFragment frgCheckNumber) {
            this.weakTarget = new WeakReference<>(target);
            this.mCheckNumberFragment = frgCheckNumber;
        }
        
        @Override
        public void proceed() {
            AddDeviceActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_CHECKNUMBER, REQUEST_CHECKNUMBER);
        }

        @Override
        public void grant() {
            AddDeviceActivity target = weakTarget.get();
            if (target == null) return;
            target.checkNumber(mCheckNumberFragment);
        }

        @Override
        public void cancel() {

        }
    }
}
