/*
 * Runs three counting sub tasks in parallel under one parent task on a separate thread, while the
 * main thread pauses it after 300 ms, resumes it 300 ms later and prints state, progress and
 * remaining-time estimates until that thread ends. A listener prints each lifecycle event as it
 * happens.
 */
import talrivia.MultithreadedTask;
import talrivia.TaskAdapter;

/**
 * Counts in three sub tasks at once, pausing and resuming them on the way
 */
public class Example extends MultithreadedTask {

    private static final int STEPS = 20;

    public Example() {
        for (int i = 0; i < 3; i++) {
            addTask(new SubTask() {
                @Override
                protected void run() {
                    // Each step sleeps 50 ms, so 20 steps take about a second; the loop also ends
                    // early once a stop is asked.
                    for (int step = 1; step <= STEPS && !shouldStop(); step++) {
                        tryPause();
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            return;
                        }
                        // Progress is the fraction of steps done, e.g. step 5 gives 5/20 = 0.25.
                        setProgress((float) step / STEPS);
                    }
                }
            });
        }
    }

    @Override
    protected void run() {
        executeTasks();
    }

    private static void report(Example task) {
        System.out.printf("%s: progress %.2f, about %d ms left%n",
                task.getState(), task.getProgress(), task.getEstimatedTimeRemaining());
    }

    public static void main(String[] args) throws InterruptedException {
        Example task = new Example();
        task.addTaskListener(new TaskAdapter() {
            @Override
            public void onTaskStarted() {
                System.out.println("started");
            }

            @Override
            public void onTaskPaused() {
                System.out.println("paused");
            }

            @Override
            public void onTaskResumed() {
                System.out.println("resumed");
            }

            @Override
            public void onTaskStopped() {
                System.out.println("stopped");
            }
        });
        Thread thread = task.startOnNewThread();
        Thread.sleep(300);
        report(task);
        // With true the call returns once the task is paused, as the tests check, so the next
        // report shows PAUSED.
        task.pause(true);
        report(task);
        Thread.sleep(300);
        report(task);
        task.resume(true);
        while (thread.isAlive()) {
            thread.join(200);
            report(task);
        }
    }
}
