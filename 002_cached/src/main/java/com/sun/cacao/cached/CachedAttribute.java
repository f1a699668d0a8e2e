/*
 * Holds one cached MBean attribute: its name, type, last value or the exception from reading it, a
 * refresh time, an initialized flag and an opaque handback. Setters pass strings, values and
 * exceptions through CanonicalObjectCache, and setException also clears stack traces for four
 * JMX-related exception kinds. toCompositeData and from convert to and from an open-type
 * CompositeData in which the value and exception are Strings produced by an ObjectMarshaller, so
 * both directions need marshallers that decode each other's output. Custom readObject/writeObject
 * keep a fixed serialized form in which the refresh time travels as a Date and the handback is
 * left out.
 */
package com.sun.cacao.cached;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.management.RuntimeOperationsException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public class CachedAttribute implements Serializable 
{
    private static final long serialVersionUID = 1L;
    /**
     * Open type used by both toCompositeData and from, and CachedMBean builds its attribute table
     * type from it; its six item names must match the names used in those methods, so the item
     * list cannot change on one side only.
     */
    public static CompositeType COMPOSITE_TYPE = null;    
    
    static 
    {
        try 
        {
            COMPOSITE_TYPE = new CompositeType(
                    CachedAttribute.class.getName(),
                    "Composite type representing the CachedAttribute class",
                    new String[] {"name", "type", "value",
                        "lastRefresh", "throwable", "initialized"
                    },
                    new String[] {"name", "type", "value",
                        "lastRefresh", "throwable", "initialized"
                    },
                    new OpenType[] {SimpleType.STRING, SimpleType.STRING, SimpleType.STRING,
                        SimpleType.DATE, SimpleType.STRING, SimpleType.BOOLEAN
                    }
           );
        } catch (OpenDataException e) {
        }
    }
    
    private String name = null;
    private String type = null;
    private Object value = null;
    
    /**
     * Refresh time in epoch milliseconds; any negative value means never refreshed and becomes a
     * null Date in getLastRefresh, in the composite form and in the serialized form.
     */
    private long lastRefresh = -1;
    private Exception exception = null;
    private boolean initialized = false;
    /**
     * Not part of equals, hashCode, toString, the composite form or the serialized fields, so it
     * is lost on both kinds of round trip and only the copy constructor carries it over.
     */
    private Object handback;

    public CachedAttribute()
    {
    }
    
    /**
     * Assigns fields directly, without the canonical lookups the setters do; the value and
     * exception objects are shared with orig, not cloned.
     */
    public CachedAttribute(CachedAttribute orig)
    {
        this.exception = orig.getException();
        this.handback = orig.getHandback();
        this.initialized = orig.isInitialized();
        this.lastRefresh = orig.getTimeStamp();
        this.name = orig.getName();
        this.type = orig.getType();
        this.value = orig.getValue();
    }

    public Date getLastRefresh()
    {
        return (lastRefresh < 0) ? null : new Date(lastRefresh);
    }

    public void setLastRefresh(Date lastRefresh)
    {
        this.lastRefresh = (lastRefresh == null) ? -1 : lastRefresh.getTime();
    }      
    
    public long getTimeStamp()
    {
        return this.lastRefresh;
    }

    /**
     * Stores the raw long, so a negative value is kept as given and read back as no refresh by
     * getLastRefresh.
     */
    public void setTimeStamp(long lastRefresh)
    {
        this.lastRefresh = lastRefresh;
    }       
    
    public Throwable getThrowable()
    {
        return exception;
    }

    public void setThrowable(Throwable throwable)
    {
        // The argument is cast to Exception, so it must be an Exception or null; unlike
        // setException, no stack trace is cleared here.
        exception = (Exception)CanonicalObjectCache.getCanonicalRef(throwable);
    }    
    
    public  Exception getException()
    {
        return exception;
    }

    public void setException(Exception exception)
    {
        if (exception == null) 
        {
            this.exception = null;
            return;
        }
        
        // Only these four types get an empty stack trace, and it is set on the caller's exception
        // object itself, so the caller sees the cleared trace too.
        if ((exception instanceof RuntimeMBeanException) ||
            (exception instanceof AttributeNotInitializedException) ||
            (exception instanceof RuntimeOperationsException) ||
            (exception instanceof RuntimeErrorException))
        {
            exception.setStackTrace(new StackTraceElement[]{});
        }

        this.exception = (Exception)CanonicalObjectCache.getCanonicalRef(exception);
    }

    public boolean isInitialized()
    {
        return this.initialized;
    }

    public void setInitialized(boolean initialized)
    {
        this.initialized = initialized;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = CanonicalObjectCache.getStringRef(name);
    }

    public Object getValue()
    {
        return this.value;
    }

    public void setValue(Object value)
    {
        this.value = CanonicalObjectCache.getCanonicalRef(value);
    }

    /**
     * Stores the value as given, skipping the canonical lookup that setValue performs.
     */
    public void setRawValue(Object value)
    {
        this.value = value;
    }    

    public  String getType()
    {
        return this.type;
    }

    public void setType(String type)
    {
        this.type = CanonicalObjectCache.getStringRef(type);
    }        
    
    /**
     * If encoding the value fails, the value item is left null and the encoding failure replaces
     * the stored exception in the output, while the exception field itself is unchanged. Example:
     * a value the marshaller cannot encode gives value=null and throwable=encode(thatFailure). Any
     * failure while building the CompositeData is rethrown as a RuntimeException.
     */
    public CompositeData toCompositeData(CompositeType ct, ObjectMarshaller marshaller)
    {        
        try 
        {
            // Local copy, so a value-encoding failure can be reported without overwriting the
            // field.
            Exception e = exception; // save
            String valueString = null;
            if (value != null)
            {
                try 
                {
                    valueString = marshaller.encode(value);
                } 
                catch(Exception ex) 
                {
                    e = ex;
                }
            }
                        
            // our CompositeData does not use the actual Throwable class; 
            // instead, we put the "encoded" exception as a String
            String exceptionString = null;
            if (e != null)
            {
                // This type is sent as its class name only; from rebuilds it with the attribute
                // name instead of decoding it.
                if (e instanceof AttributeNotInitializedException)
                {
                    exceptionString = AttributeNotInitializedException.class.getName();
                }
                else
                {
                    try
                    {
                        exceptionString = marshaller.encode(e);
                    }
                    catch (Exception ex)
                    {
                        // Falls back to a readable description, so the composite can still be
                        // built when the exception itself cannot be encoded.
                        exceptionString = "unable to serialize throwable " +e.getClass().getName()+" into String: "+ex.getClass().getName();
                    }
            
                }
            }
            
            // A negative lastRefresh reaches the DATE item as null through getLastRefresh.
            CompositeData cd = new CompositeDataSupport(COMPOSITE_TYPE,
                   new String[] {"name", "type", "value",
                                 "lastRefresh", "throwable", "initialized"
                   },
                   new Object[] {this.name, this.type, valueString,
                                 getLastRefresh(), exceptionString, new Boolean(this.initialized)
                   }
            );
            
            return cd;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Returns null for null input. The name is set before the exception so that a rebuilt
     * AttributeNotInitializedException can carry it. Decoding failures are not thrown but stored
     * as a RuntimeException wrapping the cause; a failed value decode is set last and so overrides
     * any exception decoded from the throwable item.
     */
    public static CachedAttribute from(CompositeData cd, ObjectMarshaller marshaller)
    {
        if (cd == null) return null;
        
        CachedAttribute cachedAttr = new CachedAttribute();
        cachedAttr.setName((String)cd.get("name"));
        cachedAttr.setType((String)cd.get("type"));
        
        String throwableString = (String)cd.get("throwable");
        if (throwableString != null)
        {
            if (throwableString.equals(AttributeNotInitializedException.class.getName()))
            {
                cachedAttr.setException(new AttributeNotInitializedException(cachedAttr.getName()));
            }
            else
            {
                try 
                {
                    cachedAttr.setException((Exception)marshaller.decode(throwableString));
                }
                catch (Exception e)
                {                
                    cachedAttr.setException(new RuntimeException("unable to de-serialize throwable: "+throwableString, e));
                }
            }
        }
        
        String valueString = (String)cd.get("value");        
        if (valueString != null)
        {
            try
            {
                cachedAttr.setValue(marshaller.decode(valueString));
            }
            catch (Exception e)
            {
                cachedAttr.setException(new RuntimeException("unable to de-serialize value: "+valueString, e));
            }
        }
        
        cachedAttr.setLastRefresh((Date)cd.get("lastRefresh"));
        // The initialized item must be present: a null Boolean here throws NullPointerException
        // when unboxed.
        cachedAttr.setInitialized(((Boolean)cd.get("initialized")).booleanValue());
        return cachedAttr;
    }

    /**
     * Any two uninitialized attributes are equal, whatever their other fields. For initialized
     * ones, name and type must match; then either neither holds an exception and the values are
     * compared, or both hold exceptions of the same class with equal messages, in which case the
     * values are not compared.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final CachedAttribute other = (CachedAttribute) obj;

        // Compare "initialized" flag
        if (isInitialized() != other.isInitialized()) return false;
        
        // for non-initialized CachedAttribute, we don't care about
        // the other attributes
        if (isInitialized() == false) return true;
        
        if ((this.name != other.name) && 
            (this.name == null || this.name.equals(other.name) == false)) return false;
        
        if ((this.type != other.type) && 
            (this.type == null || this.type.equals(other.type) == false)) return false;        
        
        if (this.exception == null)
        {
            if (other.exception != null)
            {
                return false;
            }
            if (this.value != null)
            {
                // Arrays need Arrays.equals because arrays inherit identity equality from Object;
                // the elements are compared with their own equals.
                if (this.value instanceof Object[])
                {
                    if (other.value != null &&
                            other.value instanceof Object[])
                    {
                        return Arrays.equals((Object[])this.value,
                                (Object[])other.value);
                    }
                    else
                    {
                        return false;
                    }
                }
                else
                {
                    return this.value.equals(other.value);
                }
            }
            else
            {
                if (other.value != null)
                {
                    return false;
                }
            }
        }
        else
        {
            if (other.exception == null)
            {
                return false;
            }
            else
            {
                // Compare the exception classes.
                if (this.exception.getClass().equals(other.exception.getClass()) == false)
                {
                    return false;
                }
                else
                {
                    // Compare the messages.
                    final String thisMessage = this.exception.getMessage();
                    final String otherMessage = other.exception.getMessage();
                    if (thisMessage == null)
                    {
                        if (otherMessage != null)
                        {
                            return false;
                        }
                    }
                    else
                    {
                        if (otherMessage == null)
                        {
                            return false;
                        }
                        else
                        {
                            if (thisMessage.equals(otherMessage) == false)
                            {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        
        return true;
    }

    /**
     * Mirrors equals: every uninitialized attribute hashes to 7, and only the value or the
     * exception class and message are mixed in. Example: initialized, name "a" (hash 97), null
     * type and value, no exception: 23*7+97=258, then 23*258=5934, then 23*5934=136482.
     */
    @Override
    public int hashCode()
    {
        int hash = 7;
        if (!this.initialized) return hash;
        hash = 23 * hash + (this.name != null ? this.name.hashCode() : 0);
        hash = 23 * hash + (this.type != null ? this.type.hashCode() : 0);
        if (this.exception == null)
        {
            hash = 23 * hash + (this.value == null ? 0 : (this.value instanceof Object[])
                    ? Arrays.hashCode((Object[])this.value) : this.value.hashCode());
        }
        else
        {
            final String message = this.exception.getMessage();
            hash = 23 * hash + this.exception.getClass().hashCode();
            hash = 23 * hash + (message != null ? message.hashCode() : 0);
        }
        return hash;
    }
    
    @Override
    public String toString()
    {
        final StringBuffer buf = new StringBuffer();
        buf.append("CachedAttribute: name=").append(getName());
        buf.append(", type=").append(getType());
        
        // Shows the exception instead of the value when one is set, the same choice equals makes.
        if (getException() == null) buf.append(", value=").append(getValue());
        else buf.append(", exception=").append(getException());
            
        buf.append(", lastRefresh=").append(getLastRefresh());
        buf.append(", isInitialized=").append(isInitialized());
        
        return buf.toString();
    }

    public void setHandback(Object handback)
    {
        this.handback = handback;
    }
    
    public Object getHandback()
    {
        return this.handback;
    }  
    
    /**
     * Fixed serialized form: lastRefresh is written as a Date rather than the in-memory long, and
     * handback is not listed, so it is never serialized.
     */
    private static final ObjectStreamField[] serialPersistentFields =
    {
        new ObjectStreamField("name", String.class),
        new ObjectStreamField("type", String.class),
        new ObjectStreamField("value", Object.class),
        new ObjectStreamField("lastRefresh", Date.class),
        new ObjectStreamField("exception", java.lang.Exception.class),
        new ObjectStreamField("initialized", Boolean.TYPE)
    };    
    
    /**
     * Goes through the setters, so deserialized data gets the canonical lookups and stack-trace
     * clearing; fields missing from the stream default to null or false, and a null Date restores
     * -1.
     */
    private void readObject(ObjectInputStream ois)
    throws IOException, ClassNotFoundException 
    {
        ObjectInputStream.GetField fields = ois.readFields();
        setName((String)fields.get("name", null));
        setType((String)fields.get("type", null));
        setValue(fields.get("value", null));
        setLastRefresh((Date)fields.get("lastRefresh", null));
        setException((Exception)fields.get("exception", null));
        setInitialized(fields.get("initialized", false));
    }
    
    /**
     * Writes the Date form of lastRefresh, which is null when the stored time is negative.
     */
    private void writeObject(ObjectOutputStream oos)
    throws IOException, ClassNotFoundException
    {
        ObjectOutputStream.PutField fields = oos.putFields();
        fields.put("name", this.name);
        fields.put("type", this.type);
        fields.put("value", this.value);
        fields.put("lastRefresh", getLastRefresh());
        fields.put("exception", this.exception);
        fields.put("initialized", this.initialized);
        oos.writeFields();
    }    
}
