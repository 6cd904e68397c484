/*
 * Stores one value without a reply and one through a promise on the context's SettingsModule, then
 * reads both through a second module built on a fresh context with another project ID. Both values
 * reaching that module shows they live in a store shared across instances, not in the module
 * object. Deleting through the second module and reading through the first checks the store in the
 * other direction.
 */
package com.obdetro.react.modules.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * RNXDataShareManager of the running app: values set by one module instance are read by a fresh
 * one (another project's), in its constants too, and deleted values are gone.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsModuleTest {

    @Test
    public void sharesValuesAcrossProjects() {
        ReactContext context = StartApp.reactContext();
        SettingsModule module = context.getNativeModule(SettingsModule.class);
        module.set("city", "Beijing");
        PromiseImpl saved = new PromiseImpl();
        module.setValue("token", "t-1", saved);
        // setValue resolves true once the value is stored.
        assertEquals(true, saved.getValue());

        SettingsModule other = new SettingsModule(new ReactApplicationContext(
                RuntimeEnvironment.getApplication(), "other-project"));
        final List<Object> got = new ArrayList<>();
        // get answers through a callback whose first argument is the value.
        other.get("city", args -> got.add(args[0]));
        assertEquals("Beijing", got.get(0));
        // The new module's constants already hold the token saved through the first module, under
        // sharedData.
        Map<?, ?> shared = (Map<?, ?>) other.getConstants().get("sharedData");
        assertEquals("t-1", shared.get("token"));

        PromiseImpl deleted = new PromiseImpl();
        other.deleteValueForKey("token", deleted);
        assertEquals(true, deleted.getValue());
        module.get("token", args -> got.add(args[0]));
        // A deleted key answers null rather than failing.
        assertNull(got.get(1));
    }
}
