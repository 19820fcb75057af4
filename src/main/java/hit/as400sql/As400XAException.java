package hit.as400sql;

import java.sql.SQLException;

import javax.transaction.xa.XAException;

/**
 * XAException of the driver: a message with the XA error code (for example -4 XAER_NOTA, -5
 * XAER_INVAL, -6 XAER_PROTO), or an SQLException met while talking to the server, which becomes
 * XAER_RMFAIL if the connection failed (SQLState class 08 or 58030), else XAER_RMERR, with the
 * SQLException as its cause.
 */
public class As400XAException extends XAException
{
    public As400XAException(String message, int errorCode)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public As400XAException(SQLException ex)
    {
        super(ex.getMessage());
        String state = ex.getSQLState();
        errorCode = state != null && (state.startsWith("08") || state.equals("58030")) ? XAER_RMFAIL : XAER_RMERR;
        initCause(ex);
    }
}
