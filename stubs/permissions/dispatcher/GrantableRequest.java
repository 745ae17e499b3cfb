/*
 * Stand-in for permissions.dispatcher's GrantableRequest (PermissionsDispatcher is not served).
 */
package permissions.dispatcher;

public interface GrantableRequest extends PermissionRequest {
    void grant();
}
