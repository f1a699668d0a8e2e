package com.sun.cacao.cached.impl.server;

import java.io.Serializable;

import javax.management.ObjectName;

/**
 * Status of one init or refresh task, as listed by getTasksStatus. A bean with a no-arg
 * constructor and a setter for every getter, so the MXBean mapping can rebuild it on the client.
 */
public class TaskInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private ObjectName objectName;
    private String type;
    private String status;
    private String initPolicy;
    private int initInterval;
    private int refreshInterval;
    private String[] attributes;

    public TaskInfo() {
    }

    public ObjectName getObjectName() {
        return objectName;
    }

    public void setObjectName(ObjectName objectName) {
        this.objectName = objectName;
    }

    /**
     * "INIT" or "REFRESH".
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getInitPolicy() {
        return initPolicy;
    }

    public void setInitPolicy(String initPolicy) {
        this.initPolicy = initPolicy;
    }

    public int getInitInterval() {
        return initInterval;
    }

    public void setInitInterval(int initInterval) {
        this.initInterval = initInterval;
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public String[] getAttributes() {
        return attributes;
    }

    public void setAttributes(String[] attributes) {
        this.attributes = attributes;
    }
}
