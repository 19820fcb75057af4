/*
 * Builds managed connections without XA. It resolves a user name and password, preferring a
 * PasswordCredential from the Subject over the SPIConnectionRequestInfo. It then opens a physical
 * connection through a lazily created SPIDataSource and wraps it in a shareable
 * SPIManagedConnection with XA turned off.
 */
package hit.jca.spi;

import java.sql.Connection;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

public class SPIManagedConnectionFactory extends SPIBaseManagedConnectionFactory 
	{
    public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo cri) throws ResourceException 
    	{
        String username = null;
        String password = null;
        
        /*if there is a subject here, use it.  otherwise use the request info*/
        if(subject != null) 
        {
            // With a subject but no matching credential, both values stay null; the request info
            // is read only when subject is null.
            PasswordCredential pc = getPasswordCredential(subject,this);
            if(pc != null) 
            {
                username = pc.getUserName();
                password = new String(pc.getPassword());
            }
        }
        else if(cri != null) 
        {
            // The cast is outside the try, so request info of another type throws
            // ClassCastException, not ResourceException.
            username = ((SPIConnectionRequestInfo)cri).getUserName();
            password = ((SPIConnectionRequestInfo)cri).getPassword();
        }
        
        Connection conn = null;
        try {
            // The data source is built and initialized on the first call only, then reused.
            if(dataSource == null){
                dataSource = new SPIDataSource(this, null);
                initDataSource();
            }
            conn = dataSource.getPhysicalConnection(username, password);
        }
        catch (Exception ex){
            // Any failure to open the connection is rethrown with only its message.
            throw new ResourceException(ex.getMessage());
        }
        
        // No XAConnection and xaSupported false, so getXAResource on the result throws.
        SPIManagedConnection mc = new SPIManagedConnection(this,conn,null,true,false);
        mc.setUserName(username);
        mc.setPassword(password);
        return mc;
    }
}
