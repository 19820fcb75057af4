/*
 * Stand-in for the SilverStream API: facts about java.sql.Types codes.
 */
package com.sssw.rts.rtsutil;

import java.sql.Types;

public class SQLInfo {

    /** Tells whether values of the type are character strings (written as quoted literals). */
    public static boolean isStringType(int sqlType) {
        switch (sqlType) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
                return true;
            default:
                return false;
        }
    }
}
