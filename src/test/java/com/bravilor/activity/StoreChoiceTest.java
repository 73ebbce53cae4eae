/*
 * Checks which store provider the activity ends up with for a given package name. A subclass of
 * SBMainActivity reports a package name taken from a static field, Robolectric builds and sets up
 * that activity, and reflection reads the provider held by the activity's SBStore. Each assertion
 * sets up a new activity.
 */
package com.bravilor.activity;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StoreChoiceTest {
    /** The activity under another package name, as the store builds would have it. */
    public static class Named extends SBMainActivity {
        /**
         * Static, so it is set before Robolectric constructs the activity; null leaves the
         * platform's own package name.
         */
        static String name;

        @Override
        public String getPackageName() {
            return name != null ? name : super.getPackageName();
        }
    }

    static BaseStoreProvider providerOf(SBStore store) throws Exception {
        // Reads the private m_StoreProvider field by reflection, so renaming that field makes the
        // test throw NoSuchFieldException.
        Field field = SBStore.class.getDeclaredField("m_StoreProvider");
        field.setAccessible(true);
        return (BaseStoreProvider) field.get(store);
    }

    /**
     * Starts the activity under that package name; afterwards it answers with the real one again,
     * under which the resources are found.
     */
    static ActivityController<Named> launchAs(String packageName) {
        Named.name = packageName;
        try {
            return Robolectric.buildActivity(Named.class).setup();
        } finally {
            Named.name = null;
        }
    }

    private static Class<?> chosenFor(String packageName) throws Exception {
        return providerOf(launchAs(packageName).get().GetStore()).getClass();
    }

    @Test
    public void picksTheStoreByPackageNameFirstMatchFirst() throws Exception {
        // Some names contain more than one marker: amzn.oem.full also contains amzn yet expects
        // the dummy provider, and mobowl.onestore also contains mobowl yet expects OneStore.
        assertEquals(SBDummyStoreProvider.class, chosenFor("com.bravilor.amzn.oem.full"));
        assertEquals(OneStoreStoreProvider.class, chosenFor("com.bravilor.mobowl.onestore"));
        assertEquals(AmazonStoreProvider.class, chosenFor("com.bravilor.amzn.beta"));
        assertEquals(GoogleStoreProvider.class, chosenFor("com.bravilor.mobowl"));
    }
}
