/*
 * Holds the caching settings for one attribute as a mutable, serializable bean, and converts them
 * to and from JMX open data. The static block builds one shared CompositeType whose twelve item
 * names match the private key constants. toCompositeData packs the fields under those names, and
 * from reads them back, keeping defaults for the keys that are optional. Setters for string fields
 * store the value returned by CanonicalObjectCache.getStringRef. equals and hashCode cover the
 * same twelve fields, so policies with equal settings compare and hash alike. The refresh policy,
 * default value, caching level and name accessors hold no state.
 */
package com.sun.cacao.cached;

import java.io.Serializable;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public class AttributeCachingPolicy
  implements Serializable
{
  private static final long  serialVersionUID      = 1L;

  public static final String CACHING_LEVEL_FULL    = "full";
  public static final String CACHING_LEVEL_OFFLINE = "offline";

  public static final String INIT_POLICY_NONE      = "none";  // default
  public static final String INIT_POLICY_FIXED     = "fixed";
  public static final String INIT_POLICY_RANDOM    = "random";
  public static final String INIT_POLICY_LAZY      = "lazy";

  public static final String ATTRIBUTE_MBEAN_POLICY    = "MBEAN_POLICY";
  public static final String ATTRIBUTE_CACHING_POLICY  = "_CACHING_POLICIES";

  public static final String ON_CONNECTION_LOSS_PRESERVE    = "preserve";     // default
  public static final String ON_CONNECTION_LOSS_UNREGISTER  = "unregister";
  public static final String ON_CONNECTION_LOSS_EXCEPTION   = "exception";

  public static final String MEMORY_MODEL_HARD = "hard";
  public static final String MEMORY_MODEL_SOFT = "soft";  // default

  public static final String REFRESH_POLICY_NONE     = "none";
  public static final String REFRESH_POLICY_RELATIVE = "relative";
  public static final String REFRESH_POLICY_ABSOLUTE = "absolute";

  public static final int DEFAULT_REFRESH_INTERVAL = 60000;

  public static final String PERSISTENCE_SIDE_CLIENT = "client";
  public static final String PERSISTENCE_SIDE_SERVER = "server";


  /**
   * One open type shared by every instance, filled in by the static block below. If the
   * CompositeType constructor throws OpenDataException, the exception is discarded and this stays
   * null.
   */
  public static CompositeType COMPOSITE_TYPE = null;
  
  private static final String CACHED_KEY               = "cached";
  private static final String REFRESH_INTERVAL_KEY     = "refreshInterval";
  private static final String REFRESH_ACTIVATED_KEY    = "refreshActivated";
  private static final String INIT_POLICY_KEY          = "initPolicy";
  private static final String INIT_INTERVAL_KEY        = "initInterval";
  private static final String BLOCKED_KEY              = "blocked";
  private static final String PERSISTENT_KEY           = "persistent";
  private static final String PERSISTENCE_SIDE_KEY     = "persistenceSide";
  private static final String ON_CONNECTION_LOSS_KEY   = "onConnectionLoss";
  private static final String RETRY_COUNT_KEY          = "retryCount";
  private static final String RETRY_INTERVAL_KEY       = "retryInterval";
  private static final String MEMORY_MODEL_KEY         = "memoryModel";

  static {
    try {
      // The item names and the descriptions reuse the same key list, and the OpenType array is
      // positional: entry i is the type of key i. Adding a field therefore means extending all
      // three arrays, and the arrays in toCompositeData, in the same order.
      COMPOSITE_TYPE = new CompositeType(
        AttributeCachingPolicy.class.getName(),
        "Composite type representing the AttributeCachingPolicy class",
        new String[] {
          CACHED_KEY,
          REFRESH_INTERVAL_KEY, 
          REFRESH_ACTIVATED_KEY,
          INIT_POLICY_KEY,
          INIT_INTERVAL_KEY,
          BLOCKED_KEY,
          PERSISTENT_KEY,
          PERSISTENCE_SIDE_KEY,
          ON_CONNECTION_LOSS_KEY,
          RETRY_COUNT_KEY,
          RETRY_INTERVAL_KEY,
          MEMORY_MODEL_KEY
        },
        new String[] {
          CACHED_KEY,
          REFRESH_INTERVAL_KEY, 
          REFRESH_ACTIVATED_KEY,
          INIT_POLICY_KEY,
          INIT_INTERVAL_KEY,
          BLOCKED_KEY,
          PERSISTENT_KEY,
          PERSISTENCE_SIDE_KEY,
          ON_CONNECTION_LOSS_KEY,
          RETRY_COUNT_KEY,
          RETRY_INTERVAL_KEY,
          MEMORY_MODEL_KEY
        },
        new OpenType[] {
          SimpleType.BOOLEAN, // cached
          SimpleType.INTEGER, // refreshInterval
          SimpleType.BOOLEAN, // refreshActivated
          SimpleType.STRING,  // initPolicy
          SimpleType.INTEGER, // initInterval
          SimpleType.BOOLEAN, // blocked
          SimpleType.BOOLEAN, // persistent
          SimpleType.STRING,  // persistenceSide
          SimpleType.STRING,  // onConnectionLoss
          SimpleType.INTEGER, // retryCount
          SimpleType.INTEGER, // retryInterval
          SimpleType.STRING   // memoryModel
        });
    } catch (OpenDataException e) {}
  }

  /**
   * These defaults are used by the no-arg constructor and are kept by from for any optional key
   * missing from the composite data. retryInterval starts at -1, while the other int fields start
   * at 0.
   */
  private boolean cached = true;

  private int     refreshInterval  = 0; // default
  private String  initPolicy       = INIT_POLICY_NONE;  // default
  private int     initInterval     = 0;
  private boolean refreshActivated = true;
  private boolean blocked          = true;
  private boolean persistent       = false;
  /**
   * Null means no side was chosen. persistOnClient and persistOnServer then treat a persistent
   * policy as stored on both sides.
   */
  private String  persistenceSide  = null;
  private String  onConnectionLoss = ON_CONNECTION_LOSS_PRESERVE; // default
  private int     retryCount       = 0;
  private int     retryInterval    = -1;
  private String  memoryModel      = MEMORY_MODEL_SOFT; // default

  public AttributeCachingPolicy() { }

  /**
   * Copies every stored field through the setters, so the strings pass through getStringRef again.
   * A null argument leaves all defaults in place.
   */
  public AttributeCachingPolicy(AttributeCachingPolicy other) {
    if (other != null) {
      setBlocked(other.isBlocked());
      setCached(other.isCached());
      setInitInterval(other.getInitInterval());
      setInitPolicy(other.getInitPolicy());
      setMemoryModel(other.getMemoryModel());
      setOnConnectionLoss(other.getOnConnectionLoss());
      setPersistent(other.isPersistent());
      setPersistenceSide(other.getPersistenceSide());
      setRefreshActivated(other.isRefreshActivated());
      setRefreshInterval(other.getRefreshInterval());
      setRetryCount(other.getRetryCount());
      setRetryInterval(other.getRetryInterval());
    }
  }


  public String toString() {
    return "[cached=" + cached +
           ", refreshInterval=" + refreshInterval +
           ", refreshActivated=" + refreshActivated +
           ", initPolicy=" + initPolicy +
           ", initInterval=" + initInterval +
           ", retryCount=" + retryCount +
           ", retryInterval=" + retryInterval +
           ", blocked=" + blocked +
           ", persistent=" + persistent +
           ", persistenceSide=" + persistenceSide +
           ", onConnectionLoss=" + onConnectionLoss +
           ", memoryModel=" + memoryModel +
           "]";
  }

  // getters
  public boolean isCached() {
    return cached;
  }

  // always null
  public String getRefreshPolicy() {
    return null;
  }

  public int getRefreshInterval() {
    return refreshInterval;
  }

  public String getInitPolicy() {
    return initPolicy;
  }

  public int getInitInterval() {
    return initInterval;
  }

  public int getRetryCount() {
    return retryCount;
  }

  public int getRetryInterval() {
    return retryInterval;
  }

  public boolean isRefreshActivated() {
    return refreshActivated;
  }

  public boolean isBlocked() {
    return blocked;
  }

  /**
   * True only when all three conditions hold: not persistent, not blocked, and a positive refresh
   * interval. Example: persistent=false, blocked=false and refreshInterval=5000 give true, while
   * the same settings with the default refreshInterval=0 give false.
   */
  public boolean isVolatile() {
    return ((!persistent) && (!blocked) && (refreshInterval > 0));
  }

  /**
   * This is simply the inverse of blocked, so the default blocked=true makes it false.
   */
  public boolean isExceptionUpdate() {
    return !blocked;
  }

  // always null
  public String getDefaultValue() {
    return null;
  }

  public boolean isPersistent() {
    return persistent;
  }

  public String getPersistenceSide() {
    return persistenceSide;
  }
  
  public String getMemoryModel() {
    return memoryModel;
  }

  public String getOnConnectionLoss() {
    return onConnectionLoss;
  }


  // setters
  public void setCached(boolean cached) {
    this.cached = cached;
  }

  // value is ignored
  public void setRefreshPolicy(String refreshPolicy) {
  }

  /**
   * No range check is made, but isVolatile only counts values above zero.
   */
  public void setRefreshInterval(int refreshInterval) {
    this.refreshInterval = refreshInterval;
  }

  public void setInitPolicy(String initPolicy) {
    // Null is rejected here, unlike the other string setters, which either store null or replace
    // it with a default. The copy constructor and from both go through this setter, so a null init
    // policy in either input throws IllegalArgumentException.
    if (initPolicy == null) {
      throw new IllegalArgumentException("Illegal init policy of null");
    } else {
      this.initPolicy = CanonicalObjectCache.getStringRef(initPolicy);
    }
  }

  public void setInitInterval(int initInterval) {
    this.initInterval = initInterval;
  }

  public void setRetryCount(int retryCount) {
    this.retryCount = retryCount;
  }

  public void setRetryInterval(int retryInterval) {
    this.retryInterval = retryInterval;
  }

  public void setRefreshActivated(boolean refreshActivated) {
    this.refreshActivated = refreshActivated;
  }

  public void setBlocked(boolean blocked) {
    this.blocked = blocked;
  }

  // value is ignored
  public void setDefaultValue(String defaultValue) {
  }

  public void setPersistent(boolean persistent) {
    this.persistent = persistent;
  }

  public void setPersistenceSide(String persistenceSide) {
    if (persistenceSide != null)
      this.persistenceSide = CanonicalObjectCache.getStringRef(persistenceSide);
    else this.persistenceSide = null;
  }

  public void setOnConnectionLoss(String onConnectionLoss) {
    // Null is replaced by the preserve default rather than stored, so after any call to this
    // setter the field is not null.
    if (onConnectionLoss == null)
    {
      this.onConnectionLoss = ON_CONNECTION_LOSS_PRESERVE;
    }
    else
    {
      this.onConnectionLoss = CanonicalObjectCache.getStringRef(onConnectionLoss);
    }
  }

  public void setMemoryModel(String memoryModel) {
    // Null falls back to the soft model, the same as the field default.
    if (memoryModel == null)
    {
      this.memoryModel = MEMORY_MODEL_SOFT;
    }
    else
    {
      this.memoryModel = CanonicalObjectCache.getStringRef(memoryModel);
    }
  }



  // always null
  public String getCachingLevel() {
    return null;
  }

  // value is ignored
  public void setCachingLevel(String cachingLevel) {
  }

  // always null
  public String getName() {
    return null;
  }

  // value is ignored
  public void setName(String name) {
  }


  /**
   * Compares all twelve stored fields, and the getClass test means an instance of a subclass is
   * never equal to a plain AttributeCachingPolicy. Each string field is first compared by
   * reference, which also covers both being null. Otherwise this value must be non-null and equal
   * to the other one, so null against "client" is unequal in either direction.
   */
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final AttributeCachingPolicy other = (AttributeCachingPolicy) obj;
    if (this.cached != other.cached) {
      return false;
    }
    if (this.refreshInterval != other.refreshInterval) {
      return false;
    }
    if (this.initInterval != other.initInterval) {
      return false;
    }
    if (this.retryCount != other.retryCount) {
      return false;
    }
    if (this.retryInterval != other.retryInterval) {
      return false;
    }
    if (this.refreshActivated != other.refreshActivated) {
      return false;
    }
    if (this.blocked != other.blocked) {
      return false;
    }
    if (this.persistent != other.persistent) {
      return false;
    }
    if ((this.persistenceSide != other.persistenceSide) &&
        ((this.persistenceSide == null) ||
         (!this.persistenceSide.equals(other.persistenceSide)))) {
      return false;
    }
    if ((this.onConnectionLoss != other.onConnectionLoss) && ((this.onConnectionLoss == null) || (!this.onConnectionLoss.equals(other.onConnectionLoss)))) {
      return false;
    }
    if ((this.initPolicy != other.initPolicy) && ((this.initPolicy == null) || (!this.initPolicy.equals(other.initPolicy)))) {
      return false;
    }
    if ((this.memoryModel != other.memoryModel) && ((this.memoryModel == null) || (!this.memoryModel.equals(other.memoryModel)))) {
      return false;
    }
    return true;
  }


  /**
   * Folds in the fields that equals tests, in the same order, with multiplier 59, so equal
   * policies get equal hashes, and int overflow simply wraps. Example with the defaults: start at
   * 3, then 59*3+1=178 for cached=true, then 59*178+0=10502 for refreshInterval=0.
   */
  public int hashCode() {
    int hash = 3;
    hash = 59 * hash + (this.cached ? 1 : 0);
    hash = 59 * hash + this.refreshInterval;
    hash = 59 * hash + this.initInterval;
    hash = 59 * hash + this.retryCount;
    hash = 59 * hash + this.retryInterval;
    hash = 59 * hash + (this.refreshActivated ? 1 : 0);
    hash = 59 * hash + (this.blocked ? 1 : 0);
    hash = 59 * hash + (this.persistent ? 1 : 0);
    hash = 59 * hash + (this.persistenceSide != null ? this.persistenceSide.hashCode() : 0);
    hash = 59 * hash + (this.onConnectionLoss != null ? this.onConnectionLoss.hashCode() : 0);
    hash = 59 * hash + (this.initPolicy != null ? this.initPolicy.hashCode() : 0);
    hash = 59 * hash + (this.memoryModel != null ? this.memoryModel.hashCode() : 0);
    return hash;
  }
  
  /**
   * Builds the composite against the shared COMPOSITE_TYPE and boxes each primitive; the value
   * array must stay in the same order as the key array. Any failure, including a null
   * COMPOSITE_TYPE, is rethrown as a RuntimeException that wraps the cause.
   */
  public CompositeData toCompositeData(CompositeType ct) {
    try {
      return new CompositeDataSupport(      
                                      COMPOSITE_TYPE, 
                                      new String[] { CACHED_KEY,
                                                     REFRESH_INTERVAL_KEY,
                                                     REFRESH_ACTIVATED_KEY,
                                                     INIT_POLICY_KEY,
                                                     INIT_INTERVAL_KEY,
                                                     BLOCKED_KEY,
                                                     PERSISTENT_KEY,
                                                     PERSISTENCE_SIDE_KEY,
                                                     ON_CONNECTION_LOSS_KEY,
                                                     RETRY_COUNT_KEY,
                                                     RETRY_INTERVAL_KEY,
                                                     MEMORY_MODEL_KEY
                                      },
                                      new Object[] { new Boolean(cached),
                                                     new Integer(refreshInterval),
                                                     new Boolean(refreshActivated),
                                                     initPolicy,
                                                     new Integer(initInterval),
                                                     new Boolean(blocked),
                                                     new Boolean(persistent),
                                                     persistenceSide,
                                                     onConnectionLoss,
                                                     new Integer(retryCount),
                                                     new Integer(retryInterval),
                                                     memoryModel
                                      });
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }


  /**
   * Returns null for null input. Six keys are read every time: refreshInterval, refreshActivated,
   * initPolicy, initInterval, blocked and persistent. The other six are read only when present, so
   * a partial composite keeps the defaults for them. A null boxed value passed to a primitive
   * setter throws NullPointerException on unboxing.
   */
  public static AttributeCachingPolicy from(CompositeData cd) {
    if (cd == null) return null;
    final AttributeCachingPolicy attrPolicy = new AttributeCachingPolicy();

    // Example: a composite without the cached key gives cached=true, the field default.
    if (cd.containsKey(CACHED_KEY))
    {
      Boolean cached = (Boolean) cd.get(CACHED_KEY);
      attrPolicy.setCached(cached);
    }
    attrPolicy.setRefreshInterval((Integer) cd.get(REFRESH_INTERVAL_KEY));
    attrPolicy.setRefreshActivated((Boolean) cd.get(REFRESH_ACTIVATED_KEY));
    attrPolicy.setInitPolicy((String) cd.get(INIT_POLICY_KEY));
    attrPolicy.setInitInterval((Integer) cd.get(INIT_INTERVAL_KEY));
    if (cd.containsKey(RETRY_COUNT_KEY))
    {
      attrPolicy.setRetryCount((Integer) cd.get(RETRY_COUNT_KEY));
    }
    if (cd.containsKey(RETRY_INTERVAL_KEY))
    {
      attrPolicy.setRetryInterval((Integer) cd.get(RETRY_INTERVAL_KEY));
    }
    attrPolicy.setBlocked((Boolean) cd.get(BLOCKED_KEY));
    attrPolicy.setPersistent((Boolean) cd.get(PERSISTENT_KEY));
    if (cd.containsKey(PERSISTENCE_SIDE_KEY))
    {
      attrPolicy.setPersistenceSide((String) cd.get(PERSISTENCE_SIDE_KEY));
    }
    // A key that is present but holds null still ends up as preserve through the setter.
    if (cd.containsKey(ON_CONNECTION_LOSS_KEY))
    {
      attrPolicy.setOnConnectionLoss((String) cd.get(ON_CONNECTION_LOSS_KEY));
    }
    if (cd.containsKey(MEMORY_MODEL_KEY))
    {
      attrPolicy.setMemoryModel((String) cd.get(MEMORY_MODEL_KEY));
    }

    return attrPolicy;
  }


  //
  // helpers
  //
  public boolean persistOnClient() {
    // A policy that is not persistent is never stored. A null side counts as both sides: a
    // persistent policy with side null gives true here and in persistOnServer, while side "server"
    // gives false here. Any other string gives false for both.
    if (!isPersistent()) return false;
    return (persistenceSide == null) || PERSISTENCE_SIDE_CLIENT.equals(persistenceSide);
  }

  public boolean persistOnServer() {
    if (!isPersistent()) return false;
    return (persistenceSide == null) || PERSISTENCE_SIDE_SERVER.equals(persistenceSide);
  }

}
