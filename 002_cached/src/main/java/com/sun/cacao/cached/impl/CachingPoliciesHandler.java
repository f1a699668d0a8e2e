/*
 * Turns SAX parse events into a map from MBean class name to a map from attribute name to
 * AttributeCachingPolicy. startElement creates the current container or policy, and endElement
 * files it, so the MBean and attribute being parsed live in fields between the two calls. This
 * needs a caching-policies element before any mbean, and each attribute element inside an mbean;
 * otherwise endElement puts into a null map and throws NullPointerException. Elements are matched
 * by qName, so prefixed names are not recognised.
 */
package com.sun.cacao.cached.impl;

import com.sun.cacao.cached.AttributeCachingPolicy;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CachingPoliciesHandler extends DefaultHandler {

    private final static String CACHING_POLICIES_ELEMENT =
            "caching-policies";
    private final static String MBEAN_ELEMENT =
            "mbean";
    private final static String CLASS_ATTRIBUTE =
            "class";
    private final static String ATTRIBUTE_ELEMENT =
            "attribute";
    private final static String NAME_ATTRIBUTE =
            "name";
    private final static String CACHED_ATTRIBUTE =
            "cached";
    private final static String REFRESH_INTERVAL_ATTRIBUTE =
            "refresh-interval";
    private final static String REFRESH_ACTIVATED_ATTRIBUTE =
            "refresh-activated";
    private final static String INIT_POLICY_ATTRIBUTE =
            "init-policy";
    private final static String INIT_INTERVAL_ATTRIBUTE =
            "init-interval";
    private final static String BLOCKED_ATTRIBUTE =
            "blocked";
    private final static String PERSISTENT_ATTRIBUTE =
            "persistent";
    private final static String PERSISTENCE_SIDE =
            "persistence-side";
    private final static String ON_CONNECTION_LOSS_ATTRIBUTE =
            "on-connection-loss";
    private final static String RETRY_COUNT_ATTRIBUTE =
            "retry-count";
    private final static String RETRY_INTERVAL_ATTRIBUTE =
            "retry-interval";
    private final static String MEMORY_MODEL_ATTRIBUTE =
            "memory-model";

    /**
     * Null until a caching-policies element starts; a second such element replaces the map built
     * so far.
     */
    private Map policies;
    private String text = "";
    private String mbeanName = null;
    private Map attrPolicies = null;
    private String attrName = null;
    private AttributeCachingPolicy attrPolicy = null;

    public CachingPoliciesHandler() {
    }

    /**
     * Read after parsing finishes; it is null if the document had no caching-policies element.
     */
    public Map getCachingPolicies() {
        return policies;
    }

    @Override
    public void characters(char[] ch,
            int start,
            int length)
            throws SAXException {
        String str = new String(ch, start, length);
        text += str.trim();
    }

    @Override
    public void startElement(String uri,
            String localName,
            String qName,
            Attributes attributes)
            throws SAXException {
        text = "";

        if (qName.equals(CACHING_POLICIES_ELEMENT)) {
            policies = new HashMap();
        } else if (qName.equals(MBEAN_ELEMENT)) {
            attrPolicies = new HashMap();
            // getValue returns null when class is absent, and that null becomes a HashMap key at
            // endElement.
            mbeanName = attributes.getValue(CLASS_ATTRIBUTE);
        } else if (qName.equals(ATTRIBUTE_ELEMENT)) {
            // Each XML attribute that is present sets one policy property; absent ones keep
            // whatever a new AttributeCachingPolicy holds. Boolean.valueOf yields true only for
            // "true" in any letter case, so "yes" means false. Integer.parseInt throws
            // NumberFormatException out of the parse for a non-numeric interval or count.
            attrPolicy = new AttributeCachingPolicy();
            attrName = attributes.getValue(NAME_ATTRIBUTE);

            String attr = attributes.getValue(CACHED_ATTRIBUTE);
            if (attr != null) {
                attrPolicy.setCached(Boolean.valueOf(attr));
            }
            attr = attributes.getValue(REFRESH_INTERVAL_ATTRIBUTE);
            if (attr != null) {
                attrPolicy.setRefreshInterval(Integer.parseInt(attr));
            }
            attr = attributes.getValue(REFRESH_ACTIVATED_ATTRIBUTE);
            if (attr != null) {
                attrPolicy.setRefreshActivated(Boolean.valueOf(attr));
            }
            attr = attributes.getValue(INIT_POLICY_ATTRIBUTE);
            if (attr != null) {
                attrPolicy.setInitPolicy(attr);
            }
            attr = attributes.getValue(INIT_INTERVAL_ATTRIBUTE);
            if (attr != null) {
                attrPolicy.setInitInterval(Integer.parseInt(attr));
            }
            attr = attributes.getValue(BLOCKED_ATTRIBUTE);
            if (attr != null) {
                attrPolicy.setBlocked(Boolean.valueOf(attr));
            }
            attr = attributes.getValue(PERSISTENT_ATTRIBUTE);
            if (attr != null) {
                attrPolicy.setPersistent(Boolean.valueOf(attr));
            }
            attr = attributes.getValue(PERSISTENCE_SIDE);
            if (attr != null) {
                attrPolicy.setPersistenceSide(attr);
            }
            attr = attributes.getValue(ON_CONNECTION_LOSS_ATTRIBUTE);
            if (attr != null) {
                attrPolicy.setOnConnectionLoss(attr);
            }
            attr = attributes.getValue(RETRY_COUNT_ATTRIBUTE);
            if (attr != null) {
                attrPolicy.setRetryCount(Integer.parseInt(attr));
            }
            attr = attributes.getValue(RETRY_INTERVAL_ATTRIBUTE);
            if (attr != null) {
                attrPolicy.setRetryInterval(Integer.parseInt(attr));
            }
            attr = attributes.getValue(MEMORY_MODEL_ATTRIBUTE);
            if (attr != null) {
                attrPolicy.setMemoryModel(attr);
            }

        }
    }

    @Override
    public void endElement(String uri,
            String localName,
            String qName)
            throws SAXException {
        // A repeated attribute name or MBean class overwrites the earlier entry, and an mbean with
        // no attribute children is stored with an empty map.
        if (qName.equals(ATTRIBUTE_ELEMENT)) {
            attrPolicies.put(attrName, attrPolicy);
        } else if (qName.equals(MBEAN_ELEMENT)) {
            policies.put(mbeanName, attrPolicies);
        }

    }
}
