/*
 * Runs an update round with no server data and with the computation scheduler replaced. It expects
 * an offline-failure event whose first item names the unreachable host and whose second is false,
 * and the same code as the round's result.
 */
package com.obdetro.reswizard.update;

import static org.junit.Assert.assertEquals;

import com.obdetro.reswizard.QpTestSupport;

import org.junit.Test;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OfflineUpdateTest {

    @Test
    public void anUnreachableChannelIsReportedAsOfflineFailureAndEndsTheRound() throws Exception {
        // The round's time limits run on a scheduler of the test, so only the answer decides.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> new TestScheduler());
        // No server data is passed, which leaves the channel unreachable, as the asserted failure
        // shows.
        QpTestSupport qp = new QpTestSupport(null);
        List<?> failure = (List<?>) qp.await(QpUpdateEvents.EVENT_REQUEST_OFFLINE_FAILED).value;
        assertEquals(true, ((String) failure.get(0)).contains("ms.vendor.example"));
        assertEquals(false, failure.get(1));
        assertEquals(QpUpdateEvents.EVENT_REQUEST_OFFLINE_FAILED,
                QpWaitingUpdater.getResultSubject().blockingFirst().code);
    }
}
