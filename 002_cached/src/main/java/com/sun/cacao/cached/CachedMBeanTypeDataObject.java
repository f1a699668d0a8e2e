/*
 * Holds a CachedMBeanType together with a connection ID, the type's class name and a Long identity
 * used for storage.
 */
package com.sun.cacao.cached;

/**
 * Data Object (POJO) class for persisting MBeanTypes in DB as CachedMBeanTypes
 *
 */
public class CachedMBeanTypeDataObject {

    private String connectionID;
    private CachedMBeanType mBeanType;
    private String className;
    /* object identity */
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long value) {
        id = value;
    }

    public CachedMBeanTypeDataObject() {
    }

    /**
     * The class name is copied from mBeanType only here, so mBeanType must be non-null. A later
     * setMBeanType does not update className.
     */
    public CachedMBeanTypeDataObject(String connectionID, CachedMBeanType mBeanType) {
        setConnectionID(connectionID);
        setMBeanType(mBeanType);
        setClassName(mBeanType.getClassName());
    }

    public String getConnectionID() {
        return connectionID;
    }

    public void setConnectionID(String connectionID) {
        this.connectionID = connectionID;
    }

    public CachedMBeanType getMBeanType() {
        return mBeanType;
    }

    public void setMBeanType(CachedMBeanType mbeanType) {
        mBeanType = mbeanType;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }
}
