package talrivia;

/**
 * A TaskListener that does nothing, so subclasses override only the events they want
 */
public abstract class TaskAdapter implements TaskListener {

    /**
     * Every method is empty, so a listener that overrides none of them hears nothing.
     */
    @Override
    public void onTaskStarted() {
    }

    @Override
    public void onTaskPausing() {
    }

    @Override
    public void onTaskPaused() {
    }

    @Override
    public void onTaskResuming() {
    }

    @Override
    public void onTaskResumed() {
    }

    @Override
    public void onTaskStopping() {
    }

    @Override
    public void onTaskStopped() {
    }
}
