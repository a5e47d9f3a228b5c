/*
 * Checks, without any store, the lifecycle of a ProgressOperationImpl in an OperationPool. Adding
 * an operation reports newOperation. Its first end is the only one reported, and it then leaves
 * the pool. A CancelableRunnable turns normal return, cancellation and a thrown exception into
 * done, cancelled and error. Recorder keeps the events in the order they came.
 */
package st.ata.mc.applimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import st.ata.mc.appl.CancelableRunnable;
import st.ata.mc.appl.Operation;
import st.ata.mc.error.MailClientException;

/** The rules the operations of every command rest on. */
class OperationPoolTest {
  /** Records the terminal events it gets. */
  static class Recorder extends Appl.MyCallback {
    final List<String> mEvents = new ArrayList<>();
    /**
     * newOperation records without calling the superclass; the terminal ones record and then
     * delegate.
     */
    public void newOperation(Operation op) { mEvents.add("new"); }
    public synchronized void done(Operation op) { mEvents.add("done"); super.done(op); }
    public synchronized void cancelled(Operation op) { mEvents.add("cancelled"); super.cancelled(op); }
    public synchronized void error(Operation op, MailClientException e) { mEvents.add("error"); super.error(op, e); }
  }

  @Test
  void anOperationEndsOnceAndLeavesThePool() {
    OperationPool pool = new OperationPool();
    Recorder cb = new Recorder();
    pool.setCallback(cb);
    ProgressOperationImpl op = new ProgressOperationImpl(1, "c", null, pool);
    // Adding is what reports "new": op2 below is never added, and no "new" shows for it.
    pool.add(op);
    assertEquals(1, pool.getAllOperations(null).length);
    // After done, the fatal error and the cancel must report nothing more, and the pool must drop
    // op.
    op.done();
    op.reportFatalError(new RuntimeException());
    op.cancel();
    assertEquals(List.of("new", "done"), cb.mEvents);
    assertEquals(0, pool.getAllOperations(null).length);
    ProgressOperationImpl op2 = new ProgressOperationImpl(1, "c", null, pool);
    // The events so far are "new" and "done", so op2's cancel is the third.
    op2.cancel(); // no task: cancelled at once
    assertEquals("cancelled", cb.mEvents.get(2));
  }

  @Test
  void cancelableRunnableEndsDoneCancelledOrError() throws Exception {
    OperationPool pool = new OperationPool();
    Recorder cb = new Recorder();
    pool.setCallback(cb);
    String[] outcome = { "done", "cancelled", "error" };
    for (String want : outcome) {
      // The description doubles as the expected outcome, which is convenient but not needed.
      ProgressOperationImpl op = new ProgressOperationImpl(1, want, null, pool);
      CancelableRunnable r = new CancelableRunnable(op) {
        public void doAction() throws IOException, InterruptedException {
          // The cancelled case sleeps 60 seconds, so only cancel interrupting the thread ends it
          // in time.
          if (want.equals("cancelled"))
            Thread.sleep(60000);
          if (want.equals("error"))
            throw new IOException("x");
        }
      };
      op.setCancelListener(r);
      Thread t = new Thread(r);
      t.start();
      if (want.equals("cancelled")) {
        // Spins until the thread is inside the timed sleep, so the cancel cannot land before
        // doAction starts.
        while (t.getState() != Thread.State.TIMED_WAITING)
          Thread.sleep(5);
        op.cancel();
      }
      t.join();
      // Each outcome is checked as the latest event, after join guarantees the runnable has
      // finished.
      assertEquals(want, cb.mEvents.get(cb.mEvents.size() - 1));
    }
  }
}
