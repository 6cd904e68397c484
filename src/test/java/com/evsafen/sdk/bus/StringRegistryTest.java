/*
 * Checks that StringRegistry hands out consecutive new ids even for the same string, that lookup
 * maps an id back and gives null for an id not handed out, and how a BusEvent prints.
 */
package com.evsafen.sdk.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringRegistryTest {

    @Test
    public void idsAreNewPerRegistrationAndLookUpTheirString() {
        int first = StringRegistry.register("same");
        int second = StringRegistry.register("same");
        assertNotEquals(first, second);
        assertEquals(first + 1, second);
        assertEquals("same", StringRegistry.lookup(second));
        assertNull(StringRegistry.lookup(second + 1000));
        // toString joins t: plus the registered string of the code and d: plus the data, separated
        // by a tab.
        assertEquals("t:same\td:7", new BusEvent(first, 7).toString());
    }
}
