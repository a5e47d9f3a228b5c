/*
 * Starts a KT thread that waits on a monitor through KT.killableWait, kills it, and checks that
 * the wait ends with KT.KillPendingException. The test waits until the thread is in TIMED_WAITING
 * so that the kill arrives during the wait.
 */
package st.ata.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class KTTest {
    @Test
    void killedWhileWaitingRaisesKillPending() throws Exception {
        final Object lock = new Object();
        final AtomicReference<Throwable> caught = new AtomicReference<Throwable>();
        KT t = new KT(new Runnable() {
            public void run() {
                try {
                    synchronized (lock) {
                        while (true) KT.killableWait(lock, 60000);
                    }
                } catch (Throwable e) {
                    caught.set(e);
                }
            }
        }, "waiter");
        long t0 = System.currentTimeMillis();
        t.start();
        while (t.getState() != Thread.State.TIMED_WAITING) Thread.sleep(5);
        t.kill();
        t.join(10000);
        assertTrue(caught.get() instanceof KT.KillPendingException, String.valueOf(caught.get()));
        // Finishing in under 10 seconds shows the kill cut the 60-second wait short.
        assertTrue(System.currentTimeMillis() - t0 < 10000);
    }
}
