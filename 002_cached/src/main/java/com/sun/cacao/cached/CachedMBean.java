/*
 * Groups the cached attributes of one MBean, keyed by attribute name, with the MBean's ObjectName
 * and class name. The copy constructor copies each CachedAttribute, while setCachedAttributes
 * copies only the map. toCompositeData and from convert to and from an open-type CompositeData
 * that holds the attributes as a TabularData of CachedAttribute composites, handing each row to
 * CachedAttribute with the same ObjectMarshaller.
 */
package com.sun.cacao.cached;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

public class CachedMBean implements Serializable
{
    private static final long serialVersionUID = 1L;
    public static CompositeType COMPOSITE_TYPE = null;
    
    /**
     * Rows use CachedAttribute.COMPOSITE_TYPE indexed by its name item, so one table cannot hold
     * two attributes with the same name.
     */
    private static TabularType cachedAttributeTabularType = null;
    
    static 
    {
        try 
        {
            // Reading CachedAttribute.COMPOSITE_TYPE here first runs CachedAttribute's static
            // initializer, so its composite type is built before this table type needs it.
            cachedAttributeTabularType = new TabularType("com.sun.cacao.cached.CachedAttributeMap", 
                    "Map of CachedAttribute objects; key is attribute's name",
                    CachedAttribute.COMPOSITE_TYPE,  
                    new String[] {"name"} 
            );
            
            COMPOSITE_TYPE = new CompositeType(
                    CachedMBean.class.getName(),
                    "Composite type representing the CachedMBean class",
                    new String[] {"objectName", "className", "cachedAttributes"},
                    new String[] {"MBean's ObjectName", "MBean's class name", "array of CachedAttribute objects representing the MBean's cached attributes"},
                    new OpenType[] {SimpleType.OBJECTNAME, SimpleType.STRING, cachedAttributeTabularType 
                    }
           );
        } catch (OpenDataException e) {
        }
    }
    
    private ObjectName objectName = null;
    private String className = null;
            
    private Map /*String->CachedAttribute*/ cachedAttributes = null;

    public CachedMBean()
    {
        
    }
    
    /**
     * orig must have a non-null attribute map; each entry is rebuilt with the CachedAttribute copy
     * constructor, so the two maps share no CachedAttribute objects, though the attributes' values
     * are still shared.
     */
    public CachedMBean(CachedMBean orig)
    {
        setObjectName(orig.getObjectName());
        
        final HashMap newAttrs = new HashMap();
        final Map oldAttrs = orig.getCachedAttributes();
        final Iterator i = oldAttrs.keySet().iterator();
        String key;
        while (i.hasNext())
        {
            key = (String)i.next();
            newAttrs.put(key, new CachedAttribute((CachedAttribute)oldAttrs.get(key)));
        }
        setCachedAttributes(newAttrs);
        
        setClassName(orig.getClassName());
    }

    public ObjectName getObjectName()
    {
        return this.objectName;
    }

    public void setObjectName(ObjectName objectName)
    {
        this.objectName = objectName;
    }

    public String getClassName()
    {
        return this.className;
    }

    public void setClassName(String className)
    {
        this.className = (String)CanonicalObjectCache.getCanonicalRef(className);
    }
    
    
    /**
     * Returns the internal map itself, so changes made through it affect this object.
     */
    public Map getCachedAttributes()
    {
        return this.cachedAttributes;
    }
    
    /**
     * Copies the entries into a new HashMap, passing each key through getStringRef; a null map
     * throws NullPointerException, and later changes to the caller's map do not show here.
     */
    public void setCachedAttributes(Map cachedAttributes)
    {
        final Map attrs = new HashMap();
        
        final Iterator i = cachedAttributes.entrySet().iterator();
        Map.Entry entry;
        while (i.hasNext())
        {
            entry = (Map.Entry)i.next();
            attrs.put(CanonicalObjectCache.getStringRef((String)entry.getKey()),
                    /* here, we do not create a canonical version of the CachedAttribute objects */
                      entry.getValue()
            );
        }
        this.cachedAttributes = attrs;
    }
    
    /**
     * Rows are keyed by each attribute's own name, not by its map key; two attributes with the
     * same name make TabularDataSupport.put throw, and that failure, like any other, is rethrown
     * as a RuntimeException.
     */
    public CompositeData toCompositeData(CompositeType ct, ObjectMarshaller marshaller)
    {
        try 
        {
            final TabularData cachedAttrs = new TabularDataSupport(cachedAttributeTabularType);
            final Iterator i = cachedAttributes.values().iterator();
            
            while (i.hasNext())
            {                
                cachedAttrs.put(((CachedAttribute)i.next()).toCompositeData(null, marshaller));
            }
            
            return new CompositeDataSupport(COMPOSITE_TYPE,
                    new String[] {"objectName", "className", "cachedAttributes"},
                    new Object[] {objectName, className, cachedAttrs}
           );
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
    
    public static CachedMBean from(CompositeData cd, ObjectMarshaller marshaller)
    {
        if (cd == null) return null;
        
        try
        {
            final CachedMBean mbean = new CachedMBean();
            mbean.setObjectName((ObjectName)cd.get("objectName"));
            mbean.setClassName((String)cd.get("className"));
            final TabularData t = (TabularData)cd.get("cachedAttributes");
            final Map cachedAttributes = new HashMap();
            final Iterator i = t.values().iterator();
            CachedAttribute attr;
            while (i.hasNext())
            {
                // The rebuilt map is keyed by the name read from each row, so it matches the
                // table's index.
                attr = CachedAttribute.from((CompositeData)i.next(), marshaller);
                cachedAttributes.put(attr.getName(), attr);
            }
            mbean.setCachedAttributes(cachedAttributes);
            
            return mbean;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString()
    {
        final StringBuffer sb = new StringBuffer("CachedMBean : ");
        sb.append("ObjectName=").append(getObjectName());
        sb.append(", className=").append(getClassName());
        // Lists only the attribute names, not their values, and prints null when no map was ever
        // set.
        sb.append(", attributeNames = ").append(getCachedAttributes() == null ? null : getCachedAttributes().keySet());
        return sb.toString();
    }
}
