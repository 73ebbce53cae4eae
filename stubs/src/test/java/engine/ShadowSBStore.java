// Stand-in for the engine's JNI entry in SBStore: the engine takes every purchase result.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.bravilor.activity.SBStore")
public class ShadowSBStore {
    @Implementation
    protected static boolean StoreEndPurchase(String productId, int purchaseResult) {
        Engine.hear("StoreEndPurchase(" + productId + ", " + purchaseResult + ")");
        return true;
    }
}
