/*
 * Tests the lifecycle of a single task: starting on the caller's thread or a new one, pause and
 * resume, stop from each state, listener registration, and the elapsed and remaining-time figures.
 * LoopTask counts steps until stopped, and Recorder logs listener events so tests can wait for
 * them with a timeout. Several tests hold STATE_LOCK while starting on a new thread, which keeps
 * the task in STARTING so that a pause or stop can be sent at exactly that point.
 */
package talrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class TaskTest {

    @Rule
    public Timeout timeout = Timeout.seconds(10);

    /**
     * Counts its steps until stopped, pausing when asked
     */
    static class LoopTask extends Task {
        /**
         * Volatile because the test thread reads the count that the task thread writes.
         */
        volatile int steps;

        @Override
        protected void run() {
            while (!shouldStop()) {
                tryPause();
                // Counted after tryPause, so the count stays fixed while the task is paused.
                steps++;
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Records the events it is told
     */
    static class Recorder extends TaskAdapter {
        final List<String> events = new ArrayList<>();

        /**
         * Synchronized together with await: notifyAll wakes any thread waiting for this event.
         */
        synchronized void record(String event) {
            events.add(event);
            notifyAll();
        }

        /**
         * Waits at most about five seconds, rechecking every 100 ms or when notified, and returns
         * whether the event arrived.
         */
        synchronized boolean await(String event) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (!events.contains(event) && System.currentTimeMillis() < end) {
                wait(100);
            }
            return events.contains(event);
        }

        @Override public void onTaskStarted() { record("started"); }
        @Override public void onTaskPaused() { record("paused"); }
        @Override public void onTaskResumed() { record("resumed"); }
        @Override public void onTaskStopping() { record("stopping"); }
        @Override public void onTaskStopped() { record("stopped"); }
    }

    @Test
    public void startRunsTheTaskOnTheCallersThreadToItsEnd() {
        final List<Object> seen = new ArrayList<>();
        Task task = new Task() {
            @Override
            protected void run() {
                seen.add(Thread.currentThread());
                seen.add(getState());
            }
        };
        Recorder recorder = new Recorder();
        task.addTaskListener(recorder);
        assertEquals(Task.State.NOT_STARTED, task.getState());
        task.start();
        // run() saw the calling thread and the RUNNING state, so start() runs the task inline and
        // only returns after it ends.
        assertEquals(Arrays.asList(Thread.currentThread(), Task.State.RUNNING), seen);
        assertEquals(Task.State.STOPPED, task.getState());
        // Only started and stopped are logged: no stopping event is fired when run() returns on
        // its own.
        assertEquals(Arrays.asList("started", "stopped"), recorder.events);
        // A finished task reports full progress though run() never set any.
        assertEquals(1f, task.getProgress(), 0f);
        try {
            task.start();
            fail("a second start() must throw");
        } catch (RuntimeException e) {
            // Matched by prefix, so the message may carry more text after it.
            assertTrue(e.getMessage().startsWith("Cannot start a task that was already started!"));
        }
        Task failing = new Task() {
            @Override
            protected void run() {
                throw new IllegalStateException("failed");
            }
        };
        try {
            failing.start();
            fail("the exception of run() must reach the caller");
        } catch (IllegalStateException e) {
            // The exception still leaves the task STOPPED.
            assertEquals(Task.State.STOPPED, failing.getState());
        }
    }

    @Test
    public void startsOnItsOwnThread() throws Exception {
        LoopTask task = new LoopTask();
        Thread thread;
        // While the lock is held the new thread is alive but the task stays STARTING.
        synchronized (task.STATE_LOCK) {
            thread = task.startOnNewThread();
            assertEquals(Task.State.STARTING, task.getState());
            assertTrue(thread.isAlive());
        }
        LoopTask waited = new LoopTask();
        // Unlike startOnNewThread, this returns only once the task is RUNNING.
        Thread waitedThread = waited.startOnNewThreadAndWait();
        assertEquals(Task.State.RUNNING, waited.getState());
        task.stop();
        waited.stop();
        thread.join();
        waitedThread.join();
        TaskAdapter slow = new TaskAdapter() {
            @Override
            public void onTaskStarted() {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        // Repeated 200 times with a listener that sleeps in onTaskStarted, so
        // startOnNewThreadAndWait must return even when the start event is slow; the class timeout
        // fails the test if it hangs.
        for (int i = 0; i < 200; i++) {
            Task quick = new Task() {
                @Override
                protected void run() {
                }
            };
            quick.addTaskListener(slow);
            quick.startOnNewThreadAndWait().join();
        }
    }

    @Test
    public void pausedTaskMakesNoProgressAndLeavesThePauseOutOfItsTime() throws Exception {
        LoopTask task = new LoopTask();
        long before = System.currentTimeMillis();
        Thread thread = task.startOnNewThreadAndWait();
        task.pause(true);
        assertEquals(Task.State.PAUSED, task.getState());
        long pausedAt = System.currentTimeMillis();
        // Sampled after pause(true) returned; the 50 ms sleep must add no steps.
        int steps = task.steps;
        Thread.sleep(50);
        assertEquals(steps, task.steps);
        long resumedAt = System.currentTimeMillis();
        task.resume(true);
        assertEquals(Task.State.RUNNING, task.getState());
        // Elapsed time may not exceed the wall time since start minus the pause, so paused time is
        // not counted.
        assertTrue(task.getElapsedTime() <= System.currentTimeMillis() - before - (resumedAt - pausedAt));
        // Waits for a new step to show the task really runs again.
        while (task.steps == steps) {
            Thread.sleep(1);
        }
        task.stop();
        thread.join();
    }

    @Test
    public void pauseAskedWhileStartingIsAppliedOnceItRuns() throws Exception {
        LoopTask task = new LoopTask();
        Recorder recorder = new Recorder();
        task.addTaskListener(recorder);
        Thread thread;
        synchronized (task.STATE_LOCK) {
            thread = task.startOnNewThread();
            // pause(false) returns without waiting while the task is still STARTING; the test then
            // checks that the pause is applied once it runs.
            task.pause(false);
        }
        assertTrue(recorder.await("paused"));
        assertEquals(Task.State.PAUSED, task.getState());
        task.resume(false);
        assertTrue(recorder.await("resumed"));
        task.stop();
        thread.join();
    }

    @Test
    public void pauseResumeAndStopDoNothingBeforeStart() {
        LoopTask task = new LoopTask();
        task.pause(false);
        task.resume(false);
        task.stop();
        // None of the three calls changes the state or adds listeners.
        assertEquals(Task.State.NOT_STARTED, task.getState());
        assertTrue(task.getTaskListeners().isEmpty());
    }

    @Test
    public void stopEndsARunningOrAPausedTask() throws Exception {
        for (boolean paused : new boolean[] {false, true}) {
            LoopTask task = new LoopTask();
            Recorder recorder = new Recorder();
            task.addTaskListener(recorder);
            Thread thread = task.startOnNewThreadAndWait();
            if (paused) {
                task.pause(true);
            }
            task.stop();
            thread.join();
            assertEquals(Task.State.STOPPED, task.getState());
            // containsAll rather than equality, since the paused run also logs paused.
            assertTrue(recorder.events.containsAll(Arrays.asList("stopping", "stopped")));
        }
        LoopTask starting = new LoopTask();
        Thread thread;
        synchronized (starting.STATE_LOCK) {
            thread = starting.startOnNewThread();
            starting.stop();
        }
        thread.join();
        assertEquals(Task.State.STOPPED, starting.getState());
        final CountDownLatch go = new CountDownLatch(1);
        Task pausing = new Task() {
            @Override
            protected void run() {
                try {
                    go.await();
                } catch (InterruptedException e) {
                    return;
                }
                // Reaches tryPause only after pause and stop were both asked; the task must still
                // end STOPPED instead of staying paused.
                tryPause();
            }
        };
        thread = pausing.startOnNewThreadAndWait();
        pausing.pause(false);
        pausing.stop();
        go.countDown();
        // Bounded join so a task stuck in its pause fails the state check instead of hanging.
        thread.join(5000);
        assertEquals(Task.State.STOPPED, pausing.getState());
    }

    @Test
    public void listenerAddedTwiceIsToldOnceAndRemovedOneNothing() {
        Task task = new Task() {
            @Override
            protected void run() {
            }
        };
        Recorder twice = new Recorder();
        Recorder removed = new Recorder();
        final int[] stopped = {0};
        task.addTaskListener(twice);
        // Adding the same listener twice registers it once, as its event list shows.
        task.addTaskListener(twice);
        task.addTaskListener(removed);
        // removeTaskListener returns true when the listener was registered.
        assertTrue(task.removeTaskListener(removed));
        task.addTaskListener(new TaskAdapter() {
            @Override
            public void onTaskStopped() {
                stopped[0]++;
            }
        });
        task.start();
        assertEquals(Arrays.asList("started", "stopped"), twice.events);
        assertTrue(removed.events.isEmpty());
        assertEquals(1, stopped[0]);
    }

    @Test
    public void estimatedTimeRemainingScalesTheElapsedTimeByWhatIsLeft() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch finish = new CountDownLatch(1);
        Task task = new Task() {
            @Override
            protected void run() {
                setProgress(0.25f);
                started.countDown();
                try {
                    finish.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        // Before start there is no estimate (-1) and no elapsed time.
        assertEquals(-1, task.getEstimatedTimeRemaining());
        assertEquals(0, task.getElapsedTime());
        Thread thread = task.startOnNewThread();
        assertTrue(started.await(5, TimeUnit.SECONDS));
        assertEquals(0.25f, task.getProgress(), 0f);
        while (task.getElapsedTime() == 0) {
            Thread.sleep(1);
        }
        long before = task.getElapsedTime();
        long remaining = task.getEstimatedTimeRemaining();
        long after = task.getElapsedTime();
        // At progress 0.25 three quarters remain, so the estimate is elapsed times 0.75 / 0.25 = 3
        // times elapsed, bounded by the elapsed times read before and after it.
        assertTrue(3 * before <= remaining && remaining <= 3 * after);
        finish.countDown();
        thread.join();
        assertEquals(Task.State.STOPPED, task.getState());
        // A finished task estimates no time left.
        assertEquals(0, task.getEstimatedTimeRemaining());
        // Each task gets its own id.
        assertNotEquals(task.getId(), new LoopTask().getId());
    }
}
