/*
 * Stand-in for the SilverStream API: the part of a metadata node that holds its type, such as
 * DATABASE, TABLE, COLUMN, PRIMARYKEY, FOREIGNKEY, INDEX or OUTERJOIN.
 */
package com.sssw.rt.util;

public abstract class AgoMetaData {

    private String m_type;

    public String getType() {
        return m_type;
    }

    public void setType(String type) {
        m_type = type;
    }
}
