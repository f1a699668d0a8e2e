/*
 * An insertion-ordered map from attribute name to AttributeCachingPolicy, with an array-of-entries
 * view so the map can be read and written as one bean property. getEntries copies the map into
 * CachingPolicyEntry objects in iteration order, and setEntries replaces the whole content from
 * such an array.
 */
package com.sun.cacao.cached;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeCachingPolicyMap
  extends LinkedHashMap
{

  /**
   * A key/value pair used as the element type of that array view. The no-arg constructor and
   * setters let it be built one field at a time.
   */
  public static class CachingPolicyEntry {

    private String key;
    private AttributeCachingPolicy value;

    public CachingPolicyEntry() {}

    public CachingPolicyEntry(String key, AttributeCachingPolicy value) {
      this.key   = CanonicalObjectCache.getStringRef(key);
      this.value = value;
    }


    public String getKey() {
      return key;
    }

    public void setKey(String key) {
      if (key == null)
        throw new IllegalArgumentException("Illegal null value for key");
      else
        this.key = CanonicalObjectCache.getStringRef(key);
    }

    public AttributeCachingPolicy getValue() {
      return value;
    }

    public void setValue(AttributeCachingPolicy value) {
      this.value = value;
    }

  }

  public AttributeCachingPolicyMap() {}

  public AttributeCachingPolicyMap(Map map) {
    this();
    putAll(map);
  }


  /**
   * Creates new entry objects on each call, so editing a returned entry leaves the map unchanged.
   * A key that is not a String, or a value that is not a policy, throws ClassCastException.
   */
  public CachingPolicyEntry[] getEntries() {
    CachingPolicyEntry retval[] = new CachingPolicyEntry[size()];

    int index = 0;
    for (Iterator i = entrySet().iterator(); i.hasNext(); ) {
      Map.Entry me = (Map.Entry) i.next();
      retval[index] = new CachingPolicyEntry((String) me.getKey(),
                                             (AttributeCachingPolicy) me.getValue());
      index++;
    }

    return retval;
  }


  public void setEntries(CachingPolicyEntry[] entries) {
    // The map is cleared first, so a null array leaves it empty. For a repeated key the later
    // entry's value wins, and the key keeps its first position.
    clear();
    if (entries == null) return;

    for (int i = 0; i < entries.length; i++) {
      put(CanonicalObjectCache.getStringRef(entries[i].getKey()), entries[i].getValue());
    }
  }


  public void setEmpty(boolean value) {
    // value is ignored
  }

  public AttributeCachingPolicy getAttributeCachingPolicy(String key) {
    return (AttributeCachingPolicy) get(key);
  }

}
