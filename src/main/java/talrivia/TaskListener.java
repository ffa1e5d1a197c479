/*
 * Callbacks fired by Task for each state transition, on the thread that dispatches it.
 */
package talrivia;

public interface TaskListener {

    public void onTaskStarted();

    public void onTaskPausing();

    public void onTaskPaused();

    public void onTaskResuming();

    public void onTaskResumed();

    public void onTaskStopping();

    public void onTaskStopped();
}
