/*
 * Answers numbered capability queries from the data layer with fixed values: codes 6 and 7 give
 * Boolean.TRUE, codes 1, 2, 5, 9 and 10 give Boolean.FALSE, and any other code gives null. obj is
 * not read.
 */
package hit.as400ss30;

import com.sssw.db.api.AgiSqlQGenerator;

public class SqlQGenerator implements AgiSqlQGenerator {
    boolean m_isSSDriver;
	
    public SqlQGenerator() {
    }

    public Object queryDatabase(int queryType, Object obj) {
        switch (queryType) {
            default:
                return null;

		case 1:
			return Boolean.FALSE;

		case 2:
			return Boolean.FALSE;

		case 5:
			return Boolean.FALSE;

		case 6:
			return Boolean.TRUE;

		case 7:
			return Boolean.TRUE;

		case 9:
			return Boolean.FALSE;

		case 10:
			return Boolean.FALSE;
		}
    }

    public void setSilverStreamDriver(boolean flag) {
        m_isSSDriver = false;
    }
}
