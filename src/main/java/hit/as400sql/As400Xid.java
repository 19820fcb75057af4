package hit.as400sql;

import java.nio.ByteBuffer;

import javax.transaction.xa.Xid;

/**
 * A transaction branch id as the server sends it in an XID list (140 bytes: format id, length of
 * the global transaction id, length of the branch qualifier, then 128 bytes holding both ids).
 * xa_recover returns these.
 */
public class As400Xid implements Xid
{
    public static final int SIZE = 140;

    public As400Xid(byte bytes[], int offset)
    {
        ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, SIZE);
        formatId = buffer.getInt();
        globalTransactionId = new byte[buffer.getInt()];
        branchQualifier = new byte[buffer.getInt()];
        buffer.get(globalTransactionId);
        buffer.get(branchQualifier);
    }

    /**
     * The 140 bytes of any Xid.
     */
    public static byte[] toBytes(Xid xid)
    {
        byte gtrid[] = xid.getGlobalTransactionId();
        byte bqual[] = xid.getBranchQualifier();
        return ByteBuffer.allocate(SIZE).putInt(xid.getFormatId()).putInt(gtrid.length).putInt(bqual.length).put(gtrid).put(bqual).array();
    }

    public int getFormatId()
    {
        return formatId;
    }

    public byte[] getGlobalTransactionId()
    {
        return globalTransactionId;
    }

    public byte[] getBranchQualifier()
    {
        return branchQualifier;
    }

    private int formatId;
    private byte globalTransactionId[];
    private byte branchQualifier[];
}
