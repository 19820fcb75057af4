/*
 * Wraps one JDBC connection, and for XA also its XAConnection, as a JCA managed connection that
 * hands out SPIConnection handles and tracks them in a Vector. getConnection checks credentials
 * through the factory, then creates and registers a handle. cleanup invalidates every tracked
 * handle and drops the cached local transaction. destroy closes the underlying connections and
 * nulls physConnection, after which checkOpen makes getConnection, associateConnection,
 * getMetaData and getXAResource throw. Events pass through one SPIConnectionEventListener, which
 * is also registered on the XAConnection when there is one.
 */
package hit.jca.spi;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Vector;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

public class SPIManagedConnection implements ManagedConnection 
{
    /**
     * Handles created by getConnection; cleanup invalidates and empties it, and removeConnection
     * drops single entries.
     */
    private Vector connections;
    /**
     * Null after destroy, which checkOpen reads as closed.
     */
    private Connection physConnection;
    /**
     * Null for managed connections built without XA, in which case getXAResource throws.
     */
    private XAConnection xaConnection;
    private ManagedConnectionFactory mcf;	//MCF that created this

    private PrintWriter logWriter;
    /**
     * Created lazily by getLocalTransaction and reset by cleanup, so the first call after cleanup
     * returns a new instance.
     */
    private SPILocalTransaction localTransaction;

	/**
	 * Set by the factories right after construction from the credentials they resolved.
	 */
	private String userName;
	private String password;
	
    private boolean shareable;

    /**
     * Single listener built in the constructor; listeners added or removed here are passed to it.
     */
    private SPIConnectionEventListener eventListener;

    /**
     * getXAResource returns a resource only when this is true and xaConnection is non-null.
     */
    private boolean xaSupported;

    /**constructor**/
    SPIManagedConnection(ManagedConnectionFactory mcf,
						 	Connection physConnection,
						 	XAConnection xaConnection,
						 	boolean shareable,
						 	boolean xaSupported)
    {
        this.mcf = mcf;
        this.physConnection = physConnection;
        this.xaConnection = xaConnection;
        this.shareable = shareable;
        this.xaSupported = xaSupported;

        connections = new Vector();
        eventListener = new SPIConnectionEventListener(this);
        // Registering on the XAConnection lets events it raises reach eventListener.
        if(xaConnection != null)
        	xaConnection.addConnectionEventListener(eventListener);
    }

    //Invalidate all connection handles and drop the local transaction
	public synchronized void cleanup() throws ResourceException 
	{
		SPIConnection c;
		// Null entries are skipped; removeAllElements afterwards stops the invalidated handles
		// from being tracked.
		for(int i=0; i<connections.size(); i++)
		{
			c = (SPIConnection)connections.get(i);
			if(c != null)
				c.invalidate();
		}
		connections.removeAllElements();
		localTransaction = null;
	}

	//associate the passed connection handle with this managed connection
	public synchronized void associateConnection(Object connection) throws ResourceException 
		{
		// Throws once destroy has run.
		checkOpen();
		// Re-points the handle at this managed connection; it is not added to connections here.
		if(connection instanceof SPIConnection)
			((SPIConnection) connection).setManagedConnection(this);
		else
			throw new ResourceException("Not SPIConnection");
		}

	//Add listeners to this class for connection events
    public synchronized void addConnectionEventListener(ConnectionEventListener listener) 
    	{
    	eventListener.addConnectorListener(listener);
    	}

	//Close the connection and release all resources
    public synchronized void destroy() throws ResourceException 
    	{
		try
			{
     	   	// A second destroy sees null and does nothing.
     	   	if(physConnection != null)
  				{
  				// An XA connection's physConnection is only its logical handle.
  				if(xaConnection != null)
  					xaConnection.close();
  				physConnection.close();	
  				// Nulling makes later checkOpen calls fail.
  				physConnection = null;
  				}
  	  		}
    	catch(Exception e)	
    		{throw new ResourceException(e.getMessage());}
		}
		
	public synchronized Object getConnection(Subject subject,
											 ConnectionRequestInfo cxRequestInfo)
											 throws ResourceException 
		{
		checkOpen();
		// The cast expects the factory to extend SPIBaseManagedConnectionFactory; a credential
		// mismatch throws before any handle exists.
		if(!((SPIBaseManagedConnectionFactory) mcf).matchUserPassw(this,subject,cxRequestInfo)) 
			throw new ResourceException("Failed Authentication!");
        
		SPIConnection conn = new SPIConnection(this);	
		// Registering the handle lets cleanup invalidate it later.
		addConnection(conn);
		return conn;
		}

	public synchronized LocalTransaction getLocalTransaction()
		{
		if(localTransaction == null)
			localTransaction = new SPILocalTransaction(this);

		return localTransaction;	
		}

	public synchronized ManagedConnectionMetaData getMetaData() throws ResourceException 		
		{
		checkOpen();	
		// A new metadata object is built on each call.
		return new SPIConnectionMetaData(this);	
		}

	public synchronized XAResource getXAResource() throws ResourceException 
	{
		checkOpen();
		if(!xaSupported)
			throw new ResourceException("This Connector Does Not Support XA Transaction");
		if(xaConnection == null)
			throw new ResourceException("Null XA Connection");
		try
			{return xaConnection.getXAResource();}
		catch(Exception e)
			{throw new ResourceException(e.getMessage());}
	}

    public synchronized void setLogWriter(PrintWriter out) throws ResourceException
		{logWriter = out;}

	public synchronized void removeConnectionEventListener(ConnectionEventListener li) 
		{eventListener.removeConnectorListener(li);}
			
    public synchronized PrintWriter getLogWriter() throws ResourceException 
		{return logWriter;}
	
    /******ACCESSOR FUNCTIONS*******/
    //get the underlying connection
    protected synchronized Connection getPhysConnection() {return physConnection;}

    protected synchronized ManagedConnectionFactory getMCF() {return mcf;}

	//This provides a way for handle-objects to notify mc-objects that an error
	//occured.  As a result, the mc will issue an event.
	void sendEvent(int event,Exception ex, Object handle) 
		{eventListener.sendEvent(event, ex, handle);}
	
	protected String getUserName()							{return userName;}															
	protected String getPassword()                          {return password;}
	
    /******MUTATOR FUNCTIONS*******/
	void removeConnection(SPIConnection c)			{connections.remove(c);}
	void addConnection(Connection c) 				{connections.add(c);}
        
	protected void setUserName(String name)					{userName = name;}   													
	protected void setPassword(String password)             {this.password = password;}
	
    /***********PRIVATE FUNCTIONS*************/
    //ensure that there is a connection to operate on
    private void checkOpen()  throws ResourceException 
    	{
        if(physConnection == null) 
        	throw new ResourceException("Connection is closed");
		}
}
