/*
 * Tests how a task with sub tasks passes its lifecycle on to them: pause, resume and stop reach
 * every sub task, its progress is combined from theirs, and a stop sent while it is still starting
 * ends them all. The Parallel fixture gives each of two sub tasks a fixed progress and keeps them
 * looping until stopped, with a latch so tests wait until both values are set.
 */
package talrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class MultithreadedTaskTest {

    @Rule
    public Timeout timeout = Timeout.seconds(10);

    /**
     * Two sub tasks that set their progress, then hold there until stopped
     */
    static class Parallel extends MultithreadedTask {
        /**
         * Counted down once by each sub task after it sets its progress, so awaiting it means both
         * values are in place.
         */
        final CountDownLatch running = new CountDownLatch(2);

        Parallel() {
            for (int i = 1; i <= 2; i++) {
                // First sub task reports 0.25, the second 0.5.
                final float progress = 0.25f * i;
                addTask(new SubTask() {
                    @Override
                    protected void run() {
                        setProgress(progress);
                        running.countDown();
                        while (!shouldStop()) {
                            tryPause();
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                    }
                });
            }
        }

        @Override
        protected void run() {
            executeTasks();
        }

        void assertSubTasks(Task.State state) {
            for (Task task : getTasks()) {
                assertEquals(state, task.getState());
            }
        }
    }

    @Test
    public void subTasksRunAtOnceAndFollowTheirTask() throws Exception {
        Parallel task = new Parallel();
        final CountDownLatch stopped = new CountDownLatch(1);
        task.addTaskListener(new TaskAdapter() {
            @Override
            public void onTaskStopped() {
                stopped.countDown();
            }
        });
        Thread thread = task.startOnNewThread();
        assertTrue(task.running.await(5, TimeUnit.SECONDS));
        // 0.375 is the mean of the two sub task values, (0.25 + 0.5) / 2.
        assertEquals(0.375f, task.getProgress(), 0f);
        task.pause(true);
        assertEquals(Task.State.PAUSED, task.getState());
        task.assertSubTasks(Task.State.PAUSED);
        task.resume(true);
        assertEquals(Task.State.RUNNING, task.getState());
        task.assertSubTasks(Task.State.RUNNING);
        task.stop();
        assertTrue(stopped.await(5, TimeUnit.SECONDS));
        thread.join();
        task.assertSubTasks(Task.State.STOPPED);
        // After a stop the parent reports full progress even though its sub tasks stopped at 0.25
        // and 0.5.
        assertEquals(1f, task.getProgress(), 0f);
    }

    @Test
    public void stopBeforeItRunsDoesNothingOrReachesTheSubTasksOnceStarted() throws Exception {
        Parallel task = new Parallel();
        // A stop before any start leaves the state untouched.
        task.stop();
        assertEquals(Task.State.NOT_STARTED, task.getState());
        Thread thread;
        // Holding STATE_LOCK keeps the new thread from getting past its start, so this stop lands
        // while the task is still starting.
        synchronized (task.STATE_LOCK) {
            thread = task.startOnNewThread();
            task.stop();
        }
        thread.join();
        assertEquals(Task.State.STOPPED, task.getState());
        task.assertSubTasks(Task.State.STOPPED);
    }

    @Test
    public void estimatedTimeRemainingComesFromTheSubTasks() throws Exception {
        Parallel task = new Parallel();
        Thread thread = task.startOnNewThread();
        assertTrue(task.running.await(5, TimeUnit.SECONDS));
        assertEquals(Task.State.RUNNING, task.getState());
        assertTrue(task.getEstimatedTimeRemaining() >= 0);
        task.stop();
        thread.join();
    }
}
