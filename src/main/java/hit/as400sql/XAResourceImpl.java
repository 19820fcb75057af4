/*
 * Adapts an As400Connection to the JTA XAResource interface, passing each transaction call to an
 * XAProtocol delegate together with this resource's id. Each instance draws its id from a static
 * counter under a shared lock. Only start and end track an association: start needs no current
 * XID, while end needs the same XID and clears it. Prepare, commit, rollback and forget only check
 * the XID for null and log, and recover passes its flag straight through. Timeouts are not kept:
 * the getter reports 0 and the setter returns false.
 */
package hit.as400sql;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class XAResourceImpl implements XAResource
{
    public static final int NUMBER_XID_RETURN = 64;
    private static Object lock = new Object();
    /**
     * Next id to hand out; it is read and incremented only under lock, so concurrent constructors
     * get distinct ids.
     */
    private static int nextResourceId = 40961;
    public int transactionTimeout = 0;
    public As400Connection connection;
    private int resourceId;
    private Xid currentXid;
    private XAProtocol xaDelegate;
    private static final char HEX_DIGITS[] = "0123456789ABCDEF".toCharArray();

    public XAResourceImpl(As400Connection connection)
        throws As400XAException
    {
        currentXid = null;
        xaDelegate = null;
        this.connection = connection;
        synchronized(lock)
        {
            resourceId = nextResourceId++;
        }
        try
        {
        	// The delegate is built after the id is assigned; an SQLException from it is wrapped
        	// as an XA exception.
        	xaDelegate = new XAProtocol(this);
        }
        catch (SQLException ex)
        {
        	throw new As400XAException(ex);
        }
    }

    public void start(Xid xid, int flags)
        throws As400XAException
    {
        printXid("xa start", xid, resourceId);
        checkNull(xid);
        if(currentXid != null)
        {
            throw new As400XAException("Invalid context", XAException.XAER_PROTO);
        }
        // Only TMNOFLAGS is accepted, so joining or resuming an association fails with XAER_INVAL.
        // currentXid is set only after xa_start returns, so a failing start leaves no association.
        switch(flags)
        {
        case TMNOFLAGS:
            xaDelegate.xa_start(xid, resourceId, flags);
            currentXid = xid;
            break;

        default:
            throw new As400XAException((new StringBuilder()).append("invalid flag 0x").append(toHex(flags)).append(", valid: TMNOFLAGS").toString(), XAException.XAER_INVAL);
        }
    }

    public void end(Xid xid, int flags)
        throws As400XAException
    {
        printXid("xa end", xid, resourceId);
        checkNull(xid);
        if(currentXid == null)
        {
            throw new As400XAException("Invalid context", XAException.XAER_PROTO);
        }
        // Ending requires the XID that start recorded, compared by format id and both byte arrays.
        if(!compareXid(currentXid, xid))
        {
            throw new As400XAException("Invalid XID", XAException.XAER_NOTA);
        }
        // TMSUSPEND and every other flag are rejected. On success the association is cleared, so
        // start may be called again.
        if(flags == TMSUCCESS || flags == TMFAIL)
        {
            xaDelegate.xa_end(xid, resourceId, flags);
            currentXid = null;
            return;
        } else
        {
            throw new As400XAException((new StringBuilder()).append("invalid flag 0x").append(toHex(flags)).append(", valid: TMSUCCESS or TMFAIL").toString(), XAException.XAER_INVAL);
        }
    }

    public int prepare(Xid xid)
        throws As400XAException
    {
        printXid("xa prepare", xid, resourceId);
        checkNull(xid);
        return xaDelegate.xa_prepare(xid, resourceId, TMNOFLAGS);
    }

    public synchronized void forget(Xid xid)
        throws As400XAException
    {
        printXid("xa forget", xid, resourceId);
        checkNull(xid);
        xaDelegate.xa_forget(xid, resourceId, TMNOFLAGS);
    }

    public void commit(Xid xid, boolean onePhase)
        throws As400XAException
    {
        printXid((new StringBuilder()).append("xa commit").append(onePhase ? " one phase" : " two phase").toString(), xid, resourceId);
        checkNull(xid);
        // A one-phase commit sends TMONEPHASE; a two-phase commit sends TMNOFLAGS.
        xaDelegate.xa_commit(xid, resourceId, onePhase ? TMONEPHASE : TMNOFLAGS);
    }

    public void rollback(Xid xid)
        throws As400XAException
    {
        printXid("xa rollback", xid, resourceId);
        checkNull(xid);
        xaDelegate.xa_rollback(xid, resourceId, TMNOFLAGS);
    }

    public Xid[] recover(int flag)
        throws As400XAException
    {
        printXid("xa recover", null, resourceId);
        return xaDelegate.xa_recover(resourceId, flag);
    }

    public int getTransactionTimeout() throws As400XAException
    {
        if(connection.getLogLevel() >= 2)
        {
            connection.logMessage("As400XAResource.getTransactionTimeout()");
        }
        return 0;
    }

    public boolean isSameRM(XAResource xaresource) throws As400XAException
    {
        if(connection.getLogLevel() >= 2)
        {
            connection.logMessage((new StringBuilder()).append("As400XAResource.isSameRM(").append(xaresource).append(")").toString());
        }
        if(xaresource == null)
        {
            return false;
        }
        if(!(xaresource instanceof XAResourceImpl))
        {
            return false;
        } else
        {
            // Each constructor takes a fresh id, so distinct instances compare unequal and only a
            // resource with this very id matches, until the counter wraps.
            return ((XAResourceImpl)xaresource).resourceId == resourceId;
        }
    }

    public boolean setTransactionTimeout(int i) throws As400XAException
    {
        if(connection.getLogLevel() >= 2)
        {
            connection.logMessage("As400XAResource.setTransactionTimeout()");
        }
        return false;
    }

    public static String toHex(byte b)
    {
        // Masking turns a negative byte into 0..255, so -1 prints as "FF".
        return toHex(b & 0xff);
    }

    // Prints at least two hex digits
    public static String toHex(int i)
    {
        String s = "";
        // Digits are prepended, lowest first, until the value is used up and at least two have
        // been written. Example: 5 gives "05", 255 gives "FF", 4096 gives "1000".
        for(int j = 0; i > 0 || j < 2; j++, i /= 16)
        {
            s = (new StringBuilder()).append(HEX_DIGITS[i % 16]).append(s).toString();
        }

        return s;
    }

    public static String toHex(byte bytes[])
    {
        String s = "";
        // A null array gives an empty string; otherwise each byte adds two digits.
        if(bytes != null)
        {
            for(int i = 0; i < bytes.length; i++)
            {
                s = (new StringBuilder()).append(s).append(toHex(bytes[i])).toString();
            }

        }
        return s;
    }

    public String toString()
    {
        return (new StringBuilder()).append("As400XAResource[ID=0x").append(toHex(resourceId)).append("]").toString();
    }

    public void checkNull(Xid xid) throws As400XAException
    {
        if(xid == null)
        {
            throw new As400XAException("Null XID", XAException.XAER_INVAL);
        } else
        {
            return;
        }
    }

    public void printXid(String s, Xid xid, int rmid)
    {
        if(connection.getLogLevel() >= 2)
        {
            connection.logMessage((new StringBuilder()).append(s).append(" [ResMgrID").append(rmid).append("]").append(xidToString(xid)).toString());
        }
    }

    public static String xidToString(Xid xid)
    {
        if(xid == null)
        {
            return "[Null XID]";
        } else
        {
            // Example: format 1, global id {0x0A} and an empty branch qualifier give "[XID
            // 1-0A-]".
            return (new StringBuilder()).append("[XID ").append(xid.getFormatId()).append("-").append(toHex(xid.getGlobalTransactionId())).append("-").append(toHex(xid.getBranchQualifier())).append("]").toString();
        }
    }

    /**
     * A null XID never matches, not even another null; otherwise format ids, global ids and branch
     * qualifiers must all be equal.
     */
    public static boolean compareXid(Xid xid, Xid xid1)
    {
        if(xid == null || xid1 == null)
        {
            return false;
        }
        if(xid.getFormatId() != xid1.getFormatId())
        {
            return false;
        }
        if(!compareBytes(xid.getGlobalTransactionId(), xid1.getGlobalTransactionId()))
        {
            return false;
        } else
        {
            return compareBytes(xid.getBranchQualifier(), xid1.getBranchQualifier());
        }
    }

    public static boolean compareBytes(byte bytes[], byte otherBytes[])
    {
        // Two null arrays count as equal and a null with a non-null as different; otherwise the
        // lengths and every byte must match.
        if(bytes == null && otherBytes == null)
        {
            return true;
        }
        if(bytes == null || otherBytes == null)
        {
            return false;
        }
        if(bytes.length != otherBytes.length)
        {
            return false;
        }
        for(int i = 0; i < bytes.length; i++)
        {
            if(bytes[i] != otherBytes[i])
            {
                return false;
            }
        }

        return true;
    }
}
