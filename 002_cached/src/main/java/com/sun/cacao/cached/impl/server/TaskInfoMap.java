/*
 * An insertion-ordered map from ObjectName to TaskInfo arrays. getEntries and setEntries convert
 * it to and from an array of plain key and value objects with getters and setters.
 */
package com.sun.cacao.cached.impl.server;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.ObjectName;

public class TaskInfoMap extends LinkedHashMap {
    
    /**
     * An entry for {@link TaskInfoMap}.
     */
    public static class TaskInfoEntry {
        private ObjectName key;
        private TaskInfo[] value;
        
        public TaskInfoEntry() {
        }
        
        public TaskInfoEntry(ObjectName key, TaskInfo[] value) {
            this.key = key;
            this.value = value;
        }
        
        public ObjectName getKey() {
            return key;
        }
        
        public void setKey(ObjectName key) {
            this.key = key;
        }
        
        public TaskInfo[] getValue() {
            return value;
        }
        
        public void setValue(TaskInfo[] value) {
            this.value = value;
        }
    }
    
    
    public TaskInfoMap() {
    }
    
    public TaskInfoMap(Map map) {
        this();
        putAll(map);
    }
    
    /**
     * Builds entries in the map's insertion order. A key that is not an ObjectName, or a value
     * that is not a TaskInfo array, makes the cast throw ClassCastException.
     */
    public TaskInfoEntry[] getEntries() {
        TaskInfoEntry[] retval = new TaskInfoEntry[size()];
        int index = 0;
        
        for (Iterator i = entrySet().iterator(); i.hasNext(); ) {
            Map.Entry me = (Map.Entry)i.next();
            retval[index] = new TaskInfoEntry((ObjectName)me.getKey(), 
                (TaskInfo[])me.getValue());
            index++;
        }
        return retval;
    }
    
    /**
     * Clears the map first, so a null array leaves it empty. When a key appears twice, the later
     * value wins but the key keeps the position of its first insertion, as LinkedHashMap
     * re-insertion does not reorder.
     */
    public void setEntries(TaskInfoEntry[] entries) {
        clear();
        if (entries == null) {
            return;
        }
        for (int i=0; i<entries.length; i++) {
            put(entries[i].getKey(), entries[i].getValue());
        }
    }
    
    /**
     * Empty legacy property; the value is ignored.
     * @param value 
     */
    public void setEmpty(boolean value) {
    }
}
