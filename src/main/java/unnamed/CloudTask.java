package unnamed;

import org.apache.http.protocol.HttpContext;

/**
 * A request that RequestDispatcher runs on its thread pool. Subclasses set their type and
 * parameters in the constructor and do the work in run().
 */
public abstract class CloudTask implements Runnable {

    protected final RequestDispatcher owner;
    protected TaskParams request;
    protected HttpContext httpContext;
    private int taskType;

    protected CloudTask(RequestDispatcher owner) {
        this.owner = owner;
    }

    protected void setTaskType(int type) {
        this.taskType = type;
    }

    public int getTaskType() {
        return taskType;
    }

    protected void setRequest(TaskParams request) {
        this.request = request;
    }

    public TaskParams getRequest() {
        return request;
    }
}
