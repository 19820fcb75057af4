/*
 * Stand-in for the SilverStream API: a metadata node. Each node has a type (AgoMetaData), named
 * properties whose values are strings, string arrays or other objects, and an ordered list of
 * child nodes, walked with getFirstChild and getNextMetaData. MetaDataParser builds trees of them
 * from files.
 */
package com.sssw.rt.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MetaData extends AgoMetaData {

    /** The property that holds a node's name. */
    static final String NAME = "Name";

    private final Map<String, Object> m_properties = new HashMap<>();
    private MetaData m_firstChild;
    private MetaData m_lastChild;
    private MetaData m_next;

    public MetaData getFirstChild() {
        return m_firstChild;
    }

    /** Returns the next child of this node's parent, or null after the last. */
    public MetaData getNextMetaData() {
        return m_next;
    }

    void addChild(MetaData child) {
        if (m_firstChild == null) {
            m_firstChild = child;
        } else {
            m_lastChild.m_next = child;
        }
        m_lastChild = child;
    }

    public Object getObjectValue(String name) {
        return m_properties.get(name);
    }

    public String getStringValue(String name) {
        return getStringValue(name, null);
    }

    public String getStringValue(String name, String defaultValue) {
        Object value = m_properties.get(name);
        return value == null ? defaultValue : value.toString();
    }

    /** The number that the value reads as; defaultValue when the property is absent. */
    public int getIntValue(String name, int defaultValue) {
        Object value = m_properties.get(name);
        if (value == null) {
            return defaultValue;
        }
        return Integer.parseInt(value.toString().trim());
    }

    /** True when the value reads "true" in any case; defaultValue when the property is absent. */
    public boolean getBooleanValue(String name, boolean defaultValue) {
        Object value = m_properties.get(name);
        if (value == null) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value.toString().trim());
    }

    /** The name as it was given, or null. */
    public String getUnnormalizedNameProperty() {
        return getStringValue(NAME, null);
    }

    /** The name in upper case, the form a database keeps an unquoted name in, or null. */
    public String getNameProperty() {
        String name = getUnnormalizedNameProperty();
        return name == null ? null : name.toUpperCase(Locale.ROOT);
    }

    public void setValue(String name, Object value) {
        m_properties.put(name, value);
    }

    public void setProperty(String name, Object value) {
        setValue(name, value);
    }
}
