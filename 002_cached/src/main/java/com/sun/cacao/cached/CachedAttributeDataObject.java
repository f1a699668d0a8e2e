/*
 * Plain holder for one cached attribute together with the connection ID, ObjectName and class name
 * it belongs to, filled either setter by setter or through the full constructor, which just calls
 * each setter in turn. Values are kept as Serializable and exceptions as Exception, so setValue
 * and setThrowable cast their arguments; a value that is not Serializable, or a Throwable that is
 * not an Exception, raises ClassCastException.
 */
package com.sun.cacao.cached;

import java.io.Serializable;
import java.util.Date;

import javax.management.ObjectName;

public class CachedAttributeDataObject 
{
    private String connectionID;
    private ObjectName objectName;
    private String className;
    private String attribute;
    private String type;
    private Serializable value;
    private Date lastRefresh;
    private Exception exception;
    /**
     * Marked transient; when the handback is a Long it is also kept in handbackForJPA, which is
     * not transient.
     */
    private transient Object handback;
    private Long handbackForJPA;
    
    public CachedAttributeDataObject()
    {
    }
    
    public CachedAttributeDataObject(String connectionID,
                                     ObjectName objectName,
                                     String className,
                                     String attribute,
                                     String type,
                                     Object value,
                                     Date timeStamp,
                                     Exception exception,
                                     Object handback)
    {
        setConnectionID(connectionID);
        setObjectName(objectName);
        setClassName(className);
        setAttribute(attribute);
        setType(type);
        setValue(value);
        setLastRefresh(timeStamp);
        setException(exception);
        setHandback(handback);
    }

    public javax.management.ObjectName getObjectName()
    {
        return (javax.management.ObjectName)this.objectName;
    }

    public String getAttribute()
    {
        return this.attribute;
    }

    public String getType()
    {
        return this.type;
    }

    public Object getValue()
    {
        return this.value;
    }

    public Date getLastRefresh()
    {
        return this.lastRefresh;
    }

    public Exception getException()
    {
        return this.exception;
    }

    public Throwable getThrowable()
    {
        return this.exception;
    }

    public String getConnectionID()
    {
        return this.connectionID;
    }

    public void setConnectionID(String connectionID)
    {
        this.connectionID = connectionID;
    }

    public void setObjectName(ObjectName objectName)
    {
        this.objectName = objectName;
    }

    public void setAttribute(String attribute)
    {
        this.attribute = attribute;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setValue(Object value)
    {
        this.value = (Serializable)value;
    }

    public void setLastRefresh(Date lastRefresh)
    {
        this.lastRefresh = lastRefresh;
    }

    public void setException(Exception exception)
    {
        this.exception = exception;
    }

    public void setThrowable(Throwable throwable)
    {
        this.exception = (Exception)throwable;
    }

    public String getClassName()
    {
        return this.className;
    }

    public void setClassName(String className)
    {
        this.className = className;
    }

    public Object getHandback()
    {
        // Prefers the Long copy, so a Long handback is still returned when the transient field is
        // empty.
        if (this.handbackForJPA != null) return this.handbackForJPA;
        else return this.handback;
    }

    public void setHandback(Object handback)
    {        
        // A non-Long handback clears the Long copy, so getHandback never returns an earlier Long
        // after a newer handback is set.
        this.handbackForJPA = (handback instanceof Long) ? (Long)handback : null;
        this.handback = handback;
    }
}
