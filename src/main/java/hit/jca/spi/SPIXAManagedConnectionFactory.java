/*
 * Builds XA-backed managed connections: it picks a user name and password from the subject or the
 * request info, sets up the shared data source if needed, then opens an XA connection and its JDBC
 * connection and wraps both, with the credentials, in an SPIManagedConnection.
 */
package hit.jca.spi;

import java.sql.Connection;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.sql.XAConnection;

public class SPIXAManagedConnectionFactory extends SPIBaseManagedConnectionFactory 
	{
	 /**
	  * Credentials resolve as in the non-XA factory. The data source is built on first use.
	  */
	 public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo cri) throws ResourceException 
		{
		String username = null;
		String password = null;

		// A non-null subject wins even if it has no matching credential, which leaves both values
		// null; request info is read only when the subject is null.
		if(subject != null) 
			{
			PasswordCredential pc = getPasswordCredential(subject,this);
			if(pc != null) 
				{
				username = pc.getUserName();
				password = new String(pc.getPassword());
				}
			}
        else if(cri != null) 
        	{
            username = ((SPIConnectionRequestInfo)cri).getUserName();
            password = ((SPIConnectionRequestInfo)cri).getPassword();
        	}
		Connection conn = null;
		XAConnection xaConn = null;
		try 
			{
			if(dataSource == null){
				dataSource = new SPIDataSource(this, null);
				initDataSource();
			}
			xaConn = dataSource.getXAConnection(username,password);
			conn = xaConn.getConnection();	
			}
		catch (Exception ex)
			{throw new ResourceException(ex.getMessage());}
		 
		SPIManagedConnection mc = new SPIManagedConnection(this,conn,xaConn,true,true);
    	mc.setUserName(username);
    	mc.setPassword(password);
		return mc;	
		}
	}
