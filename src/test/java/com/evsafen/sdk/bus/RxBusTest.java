/*
 * Checks that observeEvents receives every posted event, even one whose code was never registered
 * on the bus. observe(String.class) receives none of these BusEvents. The unregistered code causes
 * exactly one warning, tagged RxBus.
 */
package com.evsafen.sdk.bus;

import static org.junit.Assert.assertEquals;

import com.evsafen.sdk.SdkTestSupport;
import com.evsafen.sdk.utils.DefaultLogPrinter;
import com.evsafen.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.observers.TestObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RxBusTest {

    @Test
    public void observeFiltersByTypeAndUnregisteredCodesStillArriveButWarn() {
        SdkTestSupport.freshApp();
        final List<String> warnings = new ArrayList<>();
        // Replaces the printer freshApp installed, recording only the tag of each warning.
        Logger.setLogStrategy(new DefaultLogPrinter() {
            @Override
            public void warn(String tag, String content) {
                warnings.add(tag);
            }
        });
        int known = StringRegistry.register("known");
        int unknown = StringRegistry.register("unknown");
        RxBus.getInstance().register(known);
        TestObserver<BusEvent> events = RxBus.getInstance().observeEvents().test();
        TestObserver<String> strings = RxBus.getInstance().observe(String.class).test();

        RxBus.getInstance().post(new BusEvent(known));
        RxBus.getInstance().post(new BusEvent(unknown, "v"));

        assertEquals(2, events.valueCount());
        assertEquals(unknown, events.values().get(1).code);
        strings.assertNoValues();
        // Only the post with the unregistered code warns; the registered one is silent.
        assertEquals("[RxBus]", warnings.toString());
    }
}
