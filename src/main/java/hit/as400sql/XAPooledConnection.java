package hit.as400sql;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * XA connection over one physical As400Connection: the pooled connection's logical handles and
 * events, and one XAResourceImpl whose verbs go to the server on the same connection.
 */
public class XAPooledConnection extends PooledPreparedConnection
    implements XAConnection
{
    public XAPooledConnection(As400Connection connection)
    {
        super(connection);
    }

    public synchronized XAResource getXAResource()
        throws SQLException
    {
        getUnderlyingConnection().checkNotClosed();
        if(xaResource == null)
        {
            try
            {
                xaResource = new XAResourceImpl(getUnderlyingConnection());
            }
            catch(XAException ex)
            {
                throw new SQLException(ex.getMessage(), ex);
            }
        }
        return xaResource;
    }

    private XAResourceImpl xaResource;
}
