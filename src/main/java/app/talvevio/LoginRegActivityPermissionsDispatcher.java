/*
 * Runs LoginRegActivity.getMyServer only once READ_PHONE_STATE is granted. If it is already held,
 * the method runs straight away. If the system says a rationale is due, the activity shows it with
 * a request object it can proceed or cancel. Otherwise the permission is asked for directly. The
 * activity must forward its permission results to onRequestPermissionsResult, which finishes the
 * flow.
 */
package app.talvevio;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class LoginRegActivityPermissionsDispatcher {
    private static final int REQUEST_GETMYSERVER = 1;
    private static final String[] PERMISSION_GETMYSERVER = new String[] {"android.permission.READ_PHONE_STATE"};

    private LoginRegActivityPermissionsDispatcher() {
    }

    static void getMyServerWithPermissionCheck(LoginRegActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_GETMYSERVER)) {
            target.getMyServer();
        }
        else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_GETMYSERVER)) {
            target.showRationaleForPhone(new LoginRegActivityPermissionsDispatcher.LoginRegActivityGetMyServerPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_GETMYSERVER, REQUEST_GETMYSERVER);
        }
    }

    /**
     * Results with any other request code are ignored.
     */
    static void onRequestPermissionsResult(LoginRegActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_GETMYSERVER:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.getMyServer();
                }
                else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_GETMYSERVER)) {
                    target.showNeverAskForPhone();
                } else {
                    target.showDeniedForPhone();
                }
                break;
        }
    }

    private static final class LoginRegActivityGetMyServerPermissionRequest implements PermissionRequest {
        /**
         * A weak reference keeps a pending rationale from holding the activity in memory; proceed
         * and cancel do nothing once it is gone.
         */
        private final WeakReference<LoginRegActivity> weakTarget;

        private LoginRegActivityGetMyServerPermissionRequest(LoginRegActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            LoginRegActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, LoginRegActivityPermissionsDispatcher.PERMISSION_GETMYSERVER, REQUEST_GETMYSERVER);
        }

        @Override
        public void cancel() {
            LoginRegActivity target = weakTarget.get();
            if (target == null) return;
            target.showDeniedForPhone();
        }

    }
}
