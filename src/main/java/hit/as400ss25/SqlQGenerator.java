/*
 * Gives fixed Boolean answers to integer-coded capability requests: codes 1, 2 and 5 yield false,
 * and 6 and 7 yield true.
 */
package hit.as400ss25;

import com.sssw.db.api.AgiSqlQGenerator;

public class SqlQGenerator implements AgiSqlQGenerator {

    boolean m_isSSDriver;

    /**
     * The param argument is never read, so a reply depends on the request code alone.
     */
    public Object queryDatabase(int request, Object param) {
        boolean retValBool = false;
        // answers the capability requests this generator knows; others yield null
        switch(request) {
        case 1 :
            return Boolean.valueOf( retValBool );
        case 2 :
            return Boolean.valueOf( retValBool );
        case 5 :
            return Boolean.valueOf( retValBool );
        case 6 :
            retValBool = true;
            return Boolean.valueOf( retValBool );
        case 7 :
            retValBool = true;
            return Boolean.valueOf( retValBool );
        default :
            return null;
        }
    }

    public void setSilverStreamDriver(boolean isSSDriver) {
        m_isSSDriver = false;
    }
}
