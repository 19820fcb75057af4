package hit.as400sql;

import java.io.IOException;
import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Sends the XA verbs of one XAResourceImpl to the server (server id E00A) on its connection. Each
 * request carries the resource manager id (38A0), the XID in its 140-byte form (38A2) and the
 * flags (38A5); recover carries the most XIDs to return (38A6) instead of an XID. The request ids
 * follow the XA verbs in alphabetical order: 18A1 commit, 18A3 end, 18A4 forget, 18A6 prepare,
 * 18A7 recover, 18A8 rollback, 18A9 start. The reply's class is 0 and its return code is the XA
 * code; a recover reply holds the XID list.
 */
public class XAProtocol extends As400Statement
{
    public XAProtocol(XAResourceImpl resource)
        throws SQLException
    {
        super(resource.connection);
    }

    public void xa_start(Xid xid, int rmid, int flags)
        throws As400XAException
    {
        request(0x18A9, xid, rmid, flags);
    }

    public void xa_end(Xid xid, int rmid, int flags)
        throws As400XAException
    {
        request(0x18A3, xid, rmid, flags);
    }

    public int xa_prepare(Xid xid, int rmid, int flags)
        throws As400XAException
    {
        return request(0x18A6, xid, rmid, flags);
    }

    public void xa_commit(Xid xid, int rmid, int flags)
        throws As400XAException
    {
        request(0x18A1, xid, rmid, flags);
    }

    public void xa_rollback(Xid xid, int rmid, int flags)
        throws As400XAException
    {
        request(0x18A8, xid, rmid, flags);
    }

    public void xa_forget(Xid xid, int rmid, int flags)
        throws As400XAException
    {
        request(0x18A4, xid, rmid, flags);
    }

    /**
     * Returns at most XAResourceImpl.NUMBER_XID_RETURN prepared or heuristically completed branches
     * per call.
     */
    public Xid[] xa_recover(int rmid, int flags)
        throws As400XAException
    {
        request(0x18A7, null, rmid, flags);
        Xid xids[] = new Xid[xidCount];
        for(int i = 0; i < xids.length; i++)
            xids[i] = new As400Xid(xidBytes, i * As400Xid.SIZE);
        return xids;
    }

    /**
     * Returns the XA code of the reply, XA_OK or XA_RDONLY; any other code is thrown.
     */
    private synchronized int request(int requestId, Xid xid, int rmid, int flags)
        throws As400XAException
    {
        int rc;
        try
        {
            try
            {
                openStreams();
                switch(requestId)
                {
                case 0x18A1: dataStream.writeXaCommit(As400Xid.toBytes(xid), rmid, flags); break;
                case 0x18A3: dataStream.writeXaEnd(As400Xid.toBytes(xid), rmid, flags); break;
                case 0x18A4: dataStream.writeXaForget(As400Xid.toBytes(xid), rmid, flags); break;
                case 0x18A6: dataStream.writeXaPrepare(As400Xid.toBytes(xid), rmid, flags); break;
                case 0x18A7: dataStream.writeXaRecover(XAResourceImpl.NUMBER_XID_RETURN, rmid, flags); break;
                case 0x18A8: dataStream.writeXaRollback(As400Xid.toBytes(xid), rmid, flags); break;
                default: dataStream.writeXaStart(As400Xid.toBytes(xid), rmid, flags); break;
                }
                dataStream.send();
                rc = reply.getServerReply();
                if(reply.getClassID() != 0)
                    throw new As400XAException("XA request 0x" + As400Util.toHex(requestId) + " failed: " + reply.getFirstLevelText(), XAException.XAER_RMERR);
                xidCount = reply.getXIDCount();
                xidBytes = reply.getXIDByteArray();
            }
            finally
            {
                closeStreams();
            }
        }
        catch(IOException ex)
        {
            throw new As400XAException(new As400SqlException(ex));
        }
        catch(SQLException ex)
        {
            throw new As400XAException(ex);
        }
        if(rc != XAResource.XA_OK && rc != XAResource.XA_RDONLY)
            throw new As400XAException("XA request 0x" + As400Util.toHex(requestId) + " failed with XA code " + rc, rc);
        return rc;
    }

    private int xidCount;
    private byte xidBytes[];
}
