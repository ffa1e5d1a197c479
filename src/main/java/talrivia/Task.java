/*
 * Base of a cooperative task lifecycle running through NOT_STARTED, STARTING, RUNNING, PAUSING,
 * PAUSED, RESUMING, STOPPING and STOPPED. start() runs the subclass's run() on the calling thread
 * between RUNNING and STOPPED. Control threads request a pause or a stop by setting requestPause
 * or requestStop and changing state, and run() must poll tryPause() and shouldStop() to act on
 * them. Each state change goes through a dispatcher that updates state under STATE_LOCK, calls
 * notifyAll so waiters re-check, then informs listeners under LISTENER_LOCK. Timestamps kept by
 * the dispatchers drive the elapsed time, which leaves out paused time, and the remaining-time
 * estimate.
 */
package talrivia;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * States:
 *  - Paused (yes / no / pending)
 *  - Completed (yes / no / stopping)
 *  - progress - 0~1
 *  - Time left estimated
 *
 */
public abstract class Task {

    /**
     * Random identifier fixed at construction.
     */
    private final UUID id = UUID.randomUUID();
    /**
     * Copy-on-write, so a listener can remove itself while a send loop iterates over a snapshot.
     */
    private final CopyOnWriteArrayList<TaskListener> taskListeners = new CopyOnWriteArrayList<>();

    /**
     * Volatile for the unlocked reads in getElapsedTime and getEstimatedTimeRemaining. Writes
     * happen only in the dispatchers, under STATE_LOCK.
     */
    private volatile State state = State.NOT_STARTED;
    private float progress = 0;
    /**
     * Wall-clock millisecond timestamps set by dispatchStarted, dispatchPaused and
     * dispatchStopped. totalPauseTime adds up each gap from PAUSED back to RUNNING.
     */
    private long startTime;
    private long lastPauseTime;
    private long totalPauseTime;
    private long endTime;
    /**
     * Held for each listener broadcast, so deliveries from different threads do not interleave.
     */
    protected final Object LISTENER_LOCK = new Object();
    /**
     * Set by control threads and read by the worker inside run(). dispatchPaused clears
     * requestPause; requestStop is never cleared here.
     */
    protected volatile boolean requestPause = false;
    protected volatile boolean requestStop = false;
    /**
     * Guards state changes. It is also the monitor that a paused worker parks on and that
     * pause(true) and resume(true) wait on.
     */
    protected final Object STATE_LOCK = new Object();


    private void pauseThread() throws InterruptedException {
        synchronized (STATE_LOCK) {
            // A pending stop skips parking, so a late pause cannot hold up a stopping worker.
            // Otherwise the worker reports PAUSED and waits. It wakes on any notifyAll of
            // STATE_LOCK, such as the ones from dispatchResuming or stop, and then reports RUNNING
            // again.
            if (requestStop) {
                return;
            }
            dispatchPaused();
            STATE_LOCK.wait();
            dispatchResumed();
        }
    }

    protected void tryPause() {
        // Called by run() at points where it can pause; does nothing unless a pause was requested.
        // An interrupt during the wait restores the thread's interrupt flag.
        if(requestPause) {
            try {
                pauseThread();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
    }

    protected boolean shouldStop() {
        // Polled by run(); after stop() sets the flag, run() is expected to return so that start()
        // can dispatch STOPPED.
        return requestStop;
    }

    /**
     * Do NOT use stop() or pause() or resume() inside this method, it may cause deadlock !
     */
    protected abstract void run();


    // ------------------------- Interface action methods -------------------------


    public void start() {
        synchronized (STATE_LOCK) {
            // STARTING is allowed because startOnNewThread sets it before the worker thread calls
            // start(). Any other state means the task has already been started.
            if (state != State.NOT_STARTED && state != State.STARTING) {
                throw new RuntimeException("Cannot start a task that was already started! "+this+" State: "+state);
            }
            dispatchStarted();
        }
        // run() executes on the calling thread. The finally block dispatches STOPPED and sets
        // progress to 1 even if run() throws, so anything waiting for STOPPED is released.
        try {
            run();
        } finally {
            dispatchStopped();
        }
    }

    public Thread startOnNewThread() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                start();
            }
        });
        // manually force a STARTING state to avoid threads losing each other while one waits for the other
        dispatchStarting();
        thread.start();
        return thread;
    }

    public Thread startOnNewThreadAndWait() {
        final Object LOCK = new Object();
        // This listener is not removed. start() succeeds only once, so it fires at most once.
        addTaskListener(new TaskAdapter() {
            @Override
            public void onTaskStarted() {
                synchronized (LOCK) {
                    LOCK.notify();
                }
            }
        });
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                start();
            }
        });
        thread.start();
        // The state check and the wait both happen while holding LOCK, and the started listener
        // needs LOCK to notify. A start that happens after the check therefore cannot notify
        // before this thread is waiting. A start that happens before the check has already moved
        // state past NOT_STARTED, so the wait is skipped.
        synchronized (LOCK) {
            try {
                if(state == State.NOT_STARTED) {

                    LOCK.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return thread;
    }

    public void pause(boolean wait) {
        synchronized (STATE_LOCK) {
            // A running task only gets the flag and the PAUSING state; the worker actually pauses
            // at its next tryPause. With wait=true the caller waits on STATE_LOCK, which releases
            // the lock so the worker can enter pauseThread, until the state is PAUSED or STOPPED.
            if(state == State.RUNNING) {
                requestPause = true;
                dispatchPausing();
                if(wait) {
                    while (state != State.PAUSED && state != State.STOPPED) {
                        try {
                            STATE_LOCK.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if(state != State.PAUSED && state != State.STOPPING && state != State.STOPPED && state != State.NOT_STARTED) {
                // In STARTING, PAUSING or RESUMING, a one-shot listener retries pause(false) on a
                // new thread once the task reaches RUNNING through a start or a resume, and is
                // discarded if the task stops. NOT_STARTED, PAUSED and stopping tasks are ignored.
                addTaskListener(new TaskAdapter() {
                    @Override
                    public void onTaskStarted() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                pause(false);
                            }
                        }).start();
                        removeTaskListener(this);
                    }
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

    public void resume(boolean wait) {
        synchronized (STATE_LOCK) {
            // The notifyAll in dispatchResuming wakes the worker parked in pauseThread. With
            // wait=true the caller waits until that worker dispatches RUNNING, or until the task
            // is STOPPED.
            if(state == State.PAUSED) {
                requestPause = false;
                dispatchResuming();
                if(wait) {
                    while(state != State.RUNNING && state != State.STOPPED) {
                        try {
                            STATE_LOCK.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if(state != State.RUNNING && state != State.STOPPING && state != State.STOPPED && state != State.NOT_STARTED) {
                // In STARTING, PAUSING or RESUMING, the resume is retried once PAUSED is reported,
                // or dropped if the task stops first.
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

    public void stop() {
        synchronized (STATE_LOCK) {
            // Only a running, pausing, paused or resuming task is signalled: the flag is set,
            // notifyAll wakes a worker parked in pauseThread, and STOPPING is dispatched. STOPPED
            // follows only when run() returns.
            if(state != State.NOT_STARTED && state != State.STARTING && state != State.STOPPING && state != State.STOPPED) {
                requestStop = true;
                STATE_LOCK.notifyAll();
                dispatchStopping();
            } else if(state == State.STARTING) {
                // A STARTING task is stopped from its started event. That event fires on the
                // worker thread before run() begins, so run() sees shouldStop() as true from the
                // start. A NOT_STARTED task is ignored.
                addTaskListener(new TaskAdapter() {
                    @Override
                    public void onTaskStarted() {
                        removeTaskListener(this);
                        stop();
                    }
                });
            }
        }
    }


    // ------------------------- Actions Dispatchers -------------------------


    private void dispatchStarting() {
        // Each dispatcher changes state under STATE_LOCK and calls notifyAll so that pause(true),
        // resume(true) and parked workers re-check their conditions. The listener broadcast comes
        // afterwards, on the same thread, which may still hold STATE_LOCK when called from pause,
        // resume or stop.
        synchronized (STATE_LOCK) {
            state = State.STARTING;
            STATE_LOCK.notifyAll();
        }
    }

    private void dispatchStarted() {
        // startTime is the base for all elapsed-time arithmetic.
        startTime = System.currentTimeMillis();
        synchronized (STATE_LOCK) {
            state = State.RUNNING;
            STATE_LOCK.notifyAll();
        }
        sendOnTaskStarted();
    }

    protected void dispatchPausing() {
        synchronized (STATE_LOCK) {
            state = State.PAUSING;
            STATE_LOCK.notifyAll();
        }
        sendOnTaskPausing();
    }

    protected void dispatchPaused() {
        synchronized (STATE_LOCK) {
            // Clearing the request here means tryPause will not pause again until there is a new
            // pause() call.
            requestPause = false;
            lastPauseTime = System.currentTimeMillis();
            state = State.PAUSED;
            STATE_LOCK.notifyAll();
        }
        sendOnTaskPaused();
    }

    protected void dispatchResuming() {
        synchronized (STATE_LOCK) {
            state = State.RESUMING;
            STATE_LOCK.notifyAll();
        }
        sendOnTaskResuming();
    }

    protected void dispatchResumed() {
        synchronized (STATE_LOCK) {
            // Adds the length of the pause that just ended, measured from lastPauseTime set in
            // dispatchPaused.
            totalPauseTime += (System.currentTimeMillis() - lastPauseTime);
            state = State.RUNNING;
            STATE_LOCK.notifyAll();
        }
        sendOnTaskResumed();
    }

    protected void dispatchStopping() {
        synchronized (STATE_LOCK) {
            state = State.STOPPING;
            STATE_LOCK.notifyAll();
        }
        sendOnTaskStopping();
    }

    private void dispatchStopped() {
        endTime = System.currentTimeMillis();
        // The stored progress is set to 1 on every stop, even when run() ended early or threw.
        setProgress(1);
        synchronized (STATE_LOCK) {
            state = State.STOPPED;
            STATE_LOCK.notifyAll();
        }
        sendOnTaskStopped();
    }


    // ------------------------- TaskListener forwarding -------------------------


    public void addTaskListener(TaskListener taskListener) {
        // A listener that equals one already registered is ignored, so each listener gets each
        // event once.
        if(!taskListeners.contains(taskListener)) {
            taskListeners.add(taskListener);
        }
    }

    public boolean removeTaskListener(TaskListener taskListener) {
        return taskListeners.remove(taskListener);
    }

    private void sendOnTaskStarted() {
        // Iterates over a snapshot, so listeners added or removed during a callback only affect
        // later events.
        synchronized (LISTENER_LOCK) {
            for(TaskListener taskListener : taskListeners) {
                taskListener.onTaskStarted();
            }
        }
    }

    private void sendOnTaskPausing() {
        synchronized (LISTENER_LOCK) {
            for(TaskListener taskListener : taskListeners) {
                taskListener.onTaskPausing();
            }
        }
    }

    private void sendOnTaskPaused() {
        synchronized (LISTENER_LOCK) {
            for(TaskListener taskListener : taskListeners) {
                taskListener.onTaskPaused();
            }
        }
    }

    private void sendOnTaskResuming() {
        synchronized (LISTENER_LOCK) {
            for(TaskListener taskListener : taskListeners) {
                taskListener.onTaskResuming();
            }
        }
    }

    private void sendOnTaskResumed() {
        synchronized (LISTENER_LOCK) {
            for(TaskListener taskListener : taskListeners) {
                taskListener.onTaskResumed();
            }
        }
    }

    private void sendOnTaskStopping() {
        synchronized (LISTENER_LOCK) {
            for(TaskListener taskListener : taskListeners) {
                taskListener.onTaskStopping();
            }
        }
    }

    private void sendOnTaskStopped() {
        synchronized (LISTENER_LOCK) {
            for(TaskListener taskListener : taskListeners) {
                taskListener.onTaskStopped();
            }
        }
    }


    // ------------------------- Utility methods -------------------------


    public final long getElapsedTime() {
        // While PAUSED or RESUMING the value stays at the moment the pause began. Example: started
        // at 0 and paused at 10000 after an earlier 2000 ms pause gives 10000 - 0 - 2000 = 8000
        // ms. STOPPED uses endTime; the other states use the current clock.
        switch(state) {
            case NOT_STARTED :
                return 0;
            case PAUSED:
            case RESUMING: {
                return lastPauseTime - startTime - totalPauseTime;
            }
            case STOPPED : {
                return endTime - startTime - totalPauseTime;
            }
            default: {
                return System.currentTimeMillis() - startTime - totalPauseTime;
            }
        }
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public float getProgress() {
        return progress;
    }

    public State getState() {
        synchronized (STATE_LOCK) {
            return state;
        }
    }

    public enum State {
        NOT_STARTED,
        STARTING, // set before the task's thread actually begins running
        RUNNING,
        PAUSING,
        PAUSED,
        RESUMING,
        STOPPING,
        STOPPED
    }

    protected long getTotalPauseTime() {
        return totalPauseTime;
    }

    public long getEstimatedTimeRemaining() {
        if(state==State.STOPPED) {
            return 0;
        }
        if(progress==0) {
            return -1;
        }
        // Extrapolates linearly from elapsed time: 30000 ms elapsed at progress 0.25 gives 30000 /
        // 0.25 * 0.75 = 90000 ms left. Returns -1 while progress is 0 because no rate can be
        // derived, and 0 once STOPPED.
        return (long)((double)getElapsedTime() / progress * (1-progress));
    }

    public UUID getId() {
        return id;
    }

    /**
     * Returns the live listener list, not a copy.
     */
    public List<TaskListener> getTaskListeners() {
        return taskListeners;
    }
}
