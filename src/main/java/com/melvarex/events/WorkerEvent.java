package com.melvarex.events;

/**
 * End of a background task, identified by its task id.
 */
public class WorkerEvent {
    private String taskId;

    public WorkerEvent(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }
}
