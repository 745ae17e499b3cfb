/*
 * Stand-in for permissions.dispatcher's PermissionRequest (PermissionsDispatcher is not served).
 */
package permissions.dispatcher;

public interface PermissionRequest {
    void proceed();

    void cancel();
}
