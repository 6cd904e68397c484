/*
 * Checks the view history that ModuleRegistry lists. A React screen given a module list shows one
 * entry per module under its bundle. A plain activity appears under "native" with its class name.
 * A null list leaves the React screen as a single entry named after its class.
 */
package com.obdetro.react.init;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.evsafen.sdk.utils.ActivityStack;
import com.evsafen.standardwormpex.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModuleRegistryTest {

    @Test
    public void theViewHistoryListsEachScreenWithItsBundleAndModules() {
        Activity react = StartApp.start(Collections.synchronizedList(new ArrayList<String>())).get();
        Activity nativeScreen = Robolectric.buildActivity(Activity.class).setup().get();
        ModuleRegistry.getInstance().setModuleList(react, Arrays.asList("Home", "Detail"));

        List<String> history = new ArrayList<>();
        for (ModuleRegistry.ModuleInfo info : ModuleRegistry.getInstance().listModules()) {
            // Each entry becomes bundle/module/flag, where the flag tells whether the entry's id
            // is the React activity's stack entry id. The expected order is the React modules
            // first, then the native screen.
            history.add(info.bundleName + "/" + info.moduleName + "/" + (info.id == ActivityStack.getEntry(react).id));
        }
        assertEquals(Arrays.asList("tms-driver-app/Home/true", "tms-driver-app/Detail/true",
                "native/" + Activity.class.getName() + "/false"), history);

        // Only the name: one entry with the activity's class as the module.
        ModuleRegistry.getInstance().setModuleList(react, null);
        assertEquals(react.getClass().getName(), ModuleRegistry.getInstance().listModules().get(0).moduleName);
    }
}
