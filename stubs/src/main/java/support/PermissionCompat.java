// Stand-in for the support library's PermissionCompat: only the listener interface that
// SBMainActivity implements.
package support;

public class PermissionCompat {
    public interface OnPermissionsResultListener {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
