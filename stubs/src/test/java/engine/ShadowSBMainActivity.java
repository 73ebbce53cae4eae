// Stand-in for the engine's JNI entries in SBMainActivity.
package engine;

import android.app.Activity;
import android.content.Intent;

import com.bravilor.activity.SBMainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SBMainActivity.class)
public class ShadowSBMainActivity extends ShadowNativeActivity {
    @Implementation
    protected static void nativeNotifyPermissionsRequestResult(boolean isGranted) {
        Engine.hear("nativeNotifyPermissionsRequestResult(" + isGranted + ")");
    }

    @Implementation
    protected static void nativeOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The native entry also gets the activity and intent; this logs only the two codes.
        Engine.hear("nativeOnActivityResult(" + requestCode + ", " + resultCode + ")");
    }
}
