/*
 * Runs a group of sub tasks in parallel as one Task: a subclass registers SubTask instances with
 * addTask, and its run() calls executeTasks, which starts each sub task on its own thread and
 * joins them all. Pause, resume and stop on the group are fanned out to every sub task, and the
 * group's own state events are dispatched around that fan-out rather than by its run thread
 * polling tryPause. Progress and the time estimate are recomputed from the average sub task
 * progress on every read. The sub task list is a plain ArrayList read by all of these.
 */
package talrivia;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses add their sub tasks, override run() and call executeTasks()
 */
public abstract class MultithreadedTask extends Task {

    /**
     * Sub tasks in insertion order; executeTasks starts them in this order, and the pause, resume
     * and stop fan-outs walk the list in the same order.
     */
    private final List<Task> tasks = new ArrayList<>();

    /**
     * Blocks until all tasks are done running
     */
    protected final void executeTasks() {
        // Every thread is started before any join, so the sub tasks run concurrently. An interrupt
        // while joining prints the trace and returns at once without waiting for the remaining
        // threads.
        List<Thread> threads = new ArrayList<>();
        for (Task task : tasks) {
            threads.add(task.startOnNewThread());
        }
        try {
            for (Thread thread : threads) {
                thread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void pause(boolean wait) {
        synchronized (STATE_LOCK) {
            if (getState() == State.RUNNING) {
                // PAUSING is dispatched before any sub task is touched. PAUSED is dispatched only
                // after each sub task has been paused with wait=true in turn.
                requestPause = true;
                dispatchPausing();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        for (Task task : tasks) {
                            task.pause(true);
                        }
                        dispatchPaused();
                    }
                };
                if (wait) {
                    runnable.run();
                } else {
                    // With wait=false the sequential sub task pauses run on a background thread,
                    // and pause() returns while the group is still PAUSING.
                    new Thread(runnable).start();
                }
            } else if (getState() != State.PAUSED && getState() != State.STOPPING && getState() != State.STOPPED) {
                // Any other live state (NOT_STARTED, STARTING, PAUSING or RESUMING) defers the
                // request: this one-shot listener retries pause(false) on a new thread after the
                // next resume, and is dropped without retrying if the group stops first. Unlike
                // Task.pause, NOT_STARTED is included, and a started event does not trigger the
                // retry.
                addTaskListener(new TaskAdapter() {
                    @Override
                    public void onTaskResumed() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                pause(false);
                            }
                        }).start();
                        removeTaskListener(this);
                    }

                    @Override
                    public void onTaskStopped() {
                        removeTaskListener(this);
                    }
                });
            }
        }
    }

    @Override
    public void resume(boolean wait) {
        synchronized (STATE_LOCK) {
            if (getState() == State.PAUSED) {
                // Mirrors pause: each sub task is resumed and waited for in list order, and
                // RUNNING is dispatched only afterwards, which also adds the paused interval to
                // the group's total pause time.
                requestPause = false;
                dispatchResuming();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        for (Task task : tasks) {
                            task.resume(true);
                        }
                        dispatchResumed();
                    }
                };
                if (wait) {
                    runnable.run();
                } else {
                    new Thread(runnable).start();
                }
            } else if (getState() != State.RUNNING && getState() != State.STOPPING && getState() != State.STOPPED) {
                // A resume requested in a transitional state is retried once the group reports
                // PAUSED, or dropped if it stops first.
                addTaskListener(new TaskAdapter() {
                    @Override
                    public void onTaskPaused() {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                resume(false);
                            }
                        }).start();
                        removeTaskListener(this);
                    }

                    @Override
                    public void onTaskStopped() {
                        removeTaskListener(this);
                    }
                });
            }
        }
    }

    @Override
    public void stop() {
        // A group whose run has not begun falls back to Task.stop, which defers a STARTING task
        // until it starts and ignores a NOT_STARTED one.
        if (getState() == State.NOT_STARTED || getState() == State.STARTING) {
            super.stop();
        } else if (getState() != State.STOPPING && getState() != State.STOPPED) {
            // A paused group is resumed synchronously first, so the group and its sub tasks leave
            // PAUSED before STOPPING is dispatched.
            if (getState() == State.PAUSED) {
                resume(true);
            }
            dispatchStopping();
            // Each sub task's one-shot stopped listener notifies this local monitor, waking the
            // watcher thread below to re-check every sub task state.
            final Object STOP_LOCK = new Object();
            for (final Task task : tasks) {
                task.addTaskListener(new TaskAdapter() {
                    @Override
                    public void onTaskStopped() {
                        synchronized (STOP_LOCK) {
                            STOP_LOCK.notify();
                        }
                        task.removeTaskListener(this);
                    }
                });
                // The flag is set directly because Task.stop does nothing for a NOT_STARTED sub
                // task; shouldStop still returns true once that sub task runs.
                task.requestStop = true;
                task.stop();
            }

            // The watcher holds STOP_LOCK and returns once every sub task is STOPPED, otherwise
            // waiting for the next stopped notification. With no sub tasks it returns immediately.
            // stop() itself does not wait for this thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (STOP_LOCK) {
                        boolean stopped = true;
                        while (true) {
                            for (Task task : tasks) {
                                // The scan breaks at the first sub task not yet STOPPED, so
                                // stopped is true only when all of them are.
                                stopped = task.getState() == State.STOPPED;
                                if (!stopped) {
                                    break;
                                }
                            }
                            if (stopped) {
                                return;
                            }
                            try {
                                STOP_LOCK.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    protected final List<Task> getTasks() {
        return tasks;
    }

    /**
     * Only SubTask instances are accepted. SubTask is an inner class, so each sub task belongs to
     * an enclosing group instance.
     */
    protected void addTask(SubTask task) {
        tasks.add(task);
    }

    @Override
    public long getEstimatedTimeRemaining() {
        // Refreshes the stored progress first, because the base estimate reads the progress field
        // directly.
        setProgress(getCombinedProgress());
        return super.getEstimatedTimeRemaining();
    }

    /**
     * Updates the stored progress from the sub tasks before returning it
     */
    @Override
    public float getProgress() {
        // Every read recomputes, so the setProgress(1) done when the group stops is replaced by
        // the sub task average on the next read.
        setProgress(getCombinedProgress());
        return super.getProgress();
    }

    /**
     * Average progress of all sub tasks
     */
    protected float getCombinedProgress() {
        float totalProgress = 0;
        int taskCount = tasks.size();
        for (int i = 0; i < taskCount; i++) {
            totalProgress += tasks.get(i).getProgress();
        }
        // Example: sub tasks at 1.0, 0.5 and 0 give 1.5 / 3 = 0.5. With no sub tasks this is 0f /
        // 0, which yields NaN.
        return totalProgress / taskCount;
    }

    protected abstract class SubTask extends Task {
    }
}
