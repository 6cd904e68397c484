/*
 * Checks that both methods of the ICuteAndRoll binder interface survive a trip through a proxy:
 * the proxy writes the arguments into a Parcel, a forwarding Binder hands the transaction to the
 * stub, and the stub reads them back and calls its own methods, which record what they got.
 */
package com.garronix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotSame;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ICuteAndRollTest {

    @Test
    public void callsThroughTheProxyReachTheStubWithEveryArgument() throws RemoteException {
        // One slot per method, filled when its call reaches the stub.
        final Object[][] received = new Object[2][];
        final ICuteAndRoll.Stub stub = new ICuteAndRoll.Stub() {
            @Override
            public void publishMixed(int i, long l, boolean b, float f, double d, String s) {
                received[0] = new Object[]{i, l, b, f, d, s};
            }

            @Override
            public void publishText(String msg) {
                received[1] = new Object[]{msg};
            }
        };
        // A binder of another process: it answers no local interface and hands each transaction on.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
        // The forwarding Binder has no local interface attached, so asInterface wraps it in a
        // proxy instead of returning the stub.
        ICuteAndRoll proxy = ICuteAndRoll.Stub.asInterface(remote);
        assertNotSame(stub, proxy);

        // The values cover every parameter type, including a negative int, a long beyond 32 bits
        // and a non-ASCII string.
        proxy.publishMixed(-7, 1L << 40, true, 1.5f, -2.25, "中文 text");
        proxy.publishText("hello");

        assertArrayEquals(new Object[]{-7, 1L << 40, true, 1.5f, -2.25, "中文 text"}, received[0]);
        assertArrayEquals(new Object[]{"hello"}, received[1]);
    }
}
