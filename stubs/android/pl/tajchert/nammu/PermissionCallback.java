// Stand-in for the Nammu permission library's callback (not served): the answer to askForPermission.
package pl.tajchert.nammu;

public interface PermissionCallback {

    void permissionGranted();

    void permissionRefused();
}
