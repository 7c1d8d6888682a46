/*
 * Checks c_2 only through its overloads: the state handed to an e callback, transitions where an a
 * returns the next d, actions that run only in an expected state, posting of UI work, and a
 * read-once time stamp. Each test gets a new tracker whose listener appends to handed, so handed
 * shows which Offer objects were passed back and in what order. Locking is probed by starting
 * threads inside callbacks and checking whether they are still alive after a timed join.
 */
package com.batch.android.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.batch.android.Offer;
import com.batch.android.a.r;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The readiness tracker c_2. */
@RunWith(RobolectricTestRunner.class)
public class c_2Test {

    /**
     * Filled through the method reference given to the tracker; the UI test checks which Offer
     * lands here and in which order.
     */
    private final List<Offer> handed = new ArrayList<>();
    private final c_2 tracker = new c_2(handed::add);

    /**
     * The returned a ignores the current state and always asks for next; to(null) is how the first
     * test makes a transition that must be refused.
     */
    private static a to(final d next) {
        return new a() {
            @Override
            public d a(d current) {
                return next;
            }
        };
    }

    /**
     * Reads the state by handing an e to the one-argument overload and keeping what it receives;
     * the first test expects this read to wait while a transition runs.
     */
    private d state() {
        final AtomicReference<d> seen = new AtomicReference<>();
        tracker.a(new e() {
            @Override
            public void a(d s) {
                seen.set(s);
            }
        });
        return seen.get();
    }

    /** Runs body on another thread and waits for it at most millis; alive afterwards means blocked. */
    private static Thread blockedWhile(Runnable body, long millis) throws InterruptedException {
        Thread t = new Thread(body);
        t.start();
        // join with a timeout returns when body ends or when millis pass, whichever comes first,
        // so a thread still alive afterwards was waiting on something the caller holds.
        t.join(millis);
        return t;
    }

    @Test
    public void transitionsUnderWriteLockActionsUnderReadLock() throws Exception {
        // A new tracker reports OFF, and both a null from the transition and a wrong expected
        // state leave it OFF and return false.
        assertEquals(d.OFF, state());
        assertFalse("refused transition", tracker.a(to(null)));
        assertEquals(d.OFF, state());
        assertFalse("wrong expected state", tracker.a(d.READY, to(d.READY)));
        assertEquals(d.OFF, state());

        final List<Thread> others = new ArrayList<>();
        final AtomicReference<d> seenByReader = new AtomicReference<>();
        final AtomicReference<Boolean> readerBlocked = new AtomicReference<>();
        assertTrue(tracker.a(d.OFF, new a() {
            @Override
            public d a(d current) {
                try {
                    // a reader on another thread waits until the transition is done
                    others.add(blockedWhile(() -> seenByReader.set(state()), 200));
                    // Checked while the transition is still running: a reader started at this
                    // point is expected to still be waiting after 200 ms.
                    readerBlocked.set(others.get(0).isAlive());
                } catch (InterruptedException ex) {
                    throw new AssertionError(ex);
                }
                return d.READY;
            }
        }));
        assertTrue(readerBlocked.get());
        // Once the transition returns, the reader can finish, and it must see READY, the state
        // that transition produced.
        others.get(0).join(5000);
        assertEquals(d.READY, seenByReader.get());

        final AtomicReference<Boolean> writerBlocked = new AtomicReference<>();
        assertTrue(tracker.a(d.READY, new e() {
            @Override
            public void a(d s) {
                try {
                    // readers share the lock; a transition waits for the action
                    readerBlocked.set(blockedWhile(() -> state(), 5000).isAlive());
                    // A transition tried during the action is expected to wait, so this thread
                    // outlives its 200 ms join, and its OFF takes effect only after the action
                    // returns.
                    others.add(blockedWhile(() -> tracker.a(to(d.OFF)), 200));
                    writerBlocked.set(others.get(1).isAlive());
                } catch (InterruptedException ex) {
                    throw new AssertionError(ex);
                }
            }
        }));
        // The reader finished within 5000 ms while the action was running, but the writer was
        // still waiting.
        assertFalse(readerBlocked.get());
        assertTrue(writerBlocked.get());
        others.get(1).join(5000);
        assertEquals(d.OFF, state());
        // Now that the state is OFF, an action guarded by READY must return false without running.
        assertFalse("expected-state action in a wrong state", tracker.a(d.READY, new e() {
            @Override
            public void a(d s) {
                throw new AssertionError("ran");
            }
        }));
    }

    @Test
    public void runnableRunsOnlyWhenReady() {
        // The one-element array lets the lambda count runs: false and no run before READY, then
        // true and exactly one run.
        final int[] runs = {0};
        Runnable count = () -> runs[0]++;
        assertFalse(tracker.a(count));
        tracker.a(to(d.READY));
        assertTrue(tracker.a(count));
        assertEquals(1, runs[0]);
    }

    @Test
    public void uiActionsPostedWhenReadyAndOffersHandedToListenerOtherwise() throws Exception {
        // The activity is handed to the tracker; the b calls below are expected to post to the
        // main looper instead of running on the caller's thread.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        tracker.a(activity);
        final Offer first = new Offer();
        final Offer second = new Offer();
        final Offer third = new Offer();
        final List<Thread> ranOn = new ArrayList<>();

        // not READY: a plain action is dropped, an offer goes to the listener at once
        assertFalse(tracker.b(() -> ranOn.add(Thread.currentThread())));
        // Wrapping first in a b that cannot run now means the Offer goes straight to the listener,
        // so handed holds one entry.
        assertFalse(tracker.b(new b(first) {
            @Override
            public void run() {
                ranOn.add(Thread.currentThread());
            }
        }));
        assertEquals(1, handed.size());
        assertSame(first, handed.get(0));

        // READY: posted from a worker thread, run on the UI thread
        tracker.a(to(d.READY));
        final boolean[] posted = {false};
        // Posting from a worker shows that b returns true at once while nothing runs until the
        // paused main looper is idled.
        Thread worker = new Thread(() -> posted[0] = tracker.b(() -> ranOn.add(Thread.currentThread())));
        worker.start();
        worker.join();
        assertTrue(posted[0]);
        assertTrue(ranOn.isEmpty());
        // Robolectric's paused main looper runs queued work only when idled, and runs it on the
        // main thread, which the next assertion checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ranOn.size());
        assertSame(Looper.getMainLooper().getThread(), ranOn.get(0));

        // an action throwing r hands its offer over
        assertTrue(tracker.b(new b(second) {
            @Override
            public void run() {
                throw new r();
            }
        }));
        // The throw happens on the main thread during idle, and afterwards handed holds first and
        // then second.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, handed.size());
        assertSame(second, handed.get(1));

        // posted while READY, but no longer READY when the UI thread gets to it
        worker = new Thread(() -> tracker.b(new b(third) {
            @Override
            public void run() {
                ranOn.add(Thread.currentThread());
            }
        }));
        worker.start();
        worker.join();
        // Switching to OFF after posting but before idling means the queued action is not run, so
        // ranOn keeps one entry and third goes to handed instead.
        tracker.a(to(d.OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ranOn.size());
        assertEquals(3, handed.size());
        assertSame(third, handed.get(2));
    }

    @Test
    public void readyTimeIsRecordedOnlyWhenReadyAndReturnedOnce() {
        // Before READY, calling b() records nothing, so a() gives null.
        tracker.b();
        assertNull(tracker.a());
        tracker.a(to(d.READY));
        long before = System.currentTimeMillis();
        tracker.b();
        long at = tracker.a();
        assertTrue(at >= before && at <= System.currentTimeMillis());
        // The stamp is handed out only once, so a second read returns null again.
        assertNull(tracker.a());
    }
}
