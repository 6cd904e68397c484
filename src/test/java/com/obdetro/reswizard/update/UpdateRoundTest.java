package com.obdetro.reswizard.update;

import static org.junit.Assert.assertEquals;

import com.evsafen.sdk.bus.BusEvent;
import com.obdetro.reswizard.QpTestSupport;

import org.junit.Rule;
import org.junit.Test;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UpdateRoundTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void withNothingNewerTheFirstRoundEndsWithNoUpdatableQp() throws Exception {
        // The round's time limits run on a scheduler of the test, so only the answer decides.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> new TestScheduler());
        // The server lists only the version already installed.
        QpTestSupport qp = new QpTestSupport(QpTestSupport.serverWithMainPackage(folder.getRoot(), 1, "v1"));
        qp.await(QpUpdateEvents.EVENT_NO_UPDATABLE_QP);
        BusEvent result = QpWaitingUpdater.getResultSubject().blockingFirst();
        assertEquals(QpUpdateEvents.EVENT_NO_UPDATABLE_QP, result.code);
    }
}
