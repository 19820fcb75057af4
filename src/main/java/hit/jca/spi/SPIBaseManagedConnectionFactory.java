package hit.jca.spi;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

/**
 * Base ManagedConnectionFactory implementation.
 */
public class SPIBaseManagedConnectionFactory implements ManagedConnectionFactory, Serializable {
   protected String password = null;
   protected String portNumber = null;
   protected String serverName = null;
   protected String user = null;
   protected String connectOptions = null;
   protected String xaDataSourceName = null;
   protected SPIDataSource dataSource = null;

   public ManagedConnection createManagedConnection(Subject subject,
            ConnectionRequestInfo reqInfo) throws ResourceException {
      return null;
   }

   public Object createConnectionFactory() throws ResourceException {
      if (dataSource == null) {
         dataSource = new SPIDataSource(this, null);
         initDataSource();
      }

      return dataSource;
   }

   public Object createConnectionFactory(ConnectionManager connectionManager)
            throws ResourceException {

      dataSource = new SPIDataSource(this, connectionManager);
      initDataSource();
      return dataSource;
   }

   public void initDataSource() {
      if (password != null) {
         dataSource.setPassword(getPassword());
      }

      if (user != null) {
         dataSource.setUser(getUserName());
      }

      if (serverName != null) {
         dataSource.setServerName(getServerName());
      }

      if (portNumber != null) {
         dataSource.setPortNumber(getPortNumber());
      }

      if (connectOptions != null) {
         dataSource.setConnectionOptions(getConnectionOptions());
      }

      if (xaDataSourceName != null) {
         dataSource.setXADataSourceName(getXADataSourceName());
      }

   }

   public ManagedConnection matchManagedConnections(Set connectionSet, Subject subject,
            ConnectionRequestInfo info) throws ResourceException {
      Iterator it = connectionSet.iterator();
      while (it.hasNext()) {
         ManagedConnection mc = (ManagedConnection) it.next();
         if (mc instanceof SPIManagedConnection) {
            SPIManagedConnection nmc = (SPIManagedConnection) mc;
            if (nmc.getMCF().equals(this)) {
               if (matchUserPassw(nmc, subject, info)) {
                  return nmc;
               }
            }
         }
      }
      // No ManagedConnection found.
      return null;
   }

   protected boolean matchUserPassw(SPIManagedConnection mc, Subject subject,
            ConnectionRequestInfo info) throws ResourceException {
      String userName1 = null;
      String password1 = null;
      String userName2 = null;
      String password2 = null;

      if (mc != null) {
         userName2 = mc.getUserName();
         password2 = mc.getPassword();
      }

      if (subject != null) {
         PasswordCredential credentials = getPasswordCredential(subject, this);
         if (credentials != null) {
            userName1 = credentials.getUserName();
            password1 = new String(credentials.getPassword());
         }
      } else {
         if (info != null && info instanceof SPIConnectionRequestInfo) {
            userName1 = ((SPIConnectionRequestInfo) info).getUserName();
            password1 = ((SPIConnectionRequestInfo) info).getPassword();
         }

      }
      return isEqual(userName1, userName2) && isEqual(password1, password2);
   }

   protected PasswordCredential getPasswordCredential(final Subject subject,
            final SPIBaseManagedConnectionFactory mcf) throws ResourceException {
      if (subject != null) {
         final Set pvtCredentials = subject
                  .getPrivateCredentials(PasswordCredential.class);

         if (!pvtCredentials.isEmpty()) {
            for (Iterator i = pvtCredentials.iterator(); i.hasNext();) {
               PasswordCredential credentials = (PasswordCredential) i.next();
               if (mcf.equals(credentials.getManagedConnectionFactory())) {
                  return credentials;
               }
            }
         }
      }
      return null;
   }

   protected boolean isEqual(String s1, String s2) {
      if (s1 == null) {
         return (s2 == null);
      } else {
         return (s1.equals(s2));
      }
   }

   public void setLogWriter(PrintWriter writer) throws ResourceException {
   }

   public PrintWriter getLogWriter() throws ResourceException {
      return DriverManager.getLogWriter();
   }

   public boolean equals(Object obj) {
      if (obj == null) {
         return false;
      }

      if (getClass().isInstance(obj)) {
         return (((SPIBaseManagedConnectionFactory) obj).properties().equals(properties()));
      } else {
         return false;
      }
   }

   public int hashCode() {
      return properties().hashCode();
   }

   private List properties() {
      return Arrays.asList(serverName, portNumber, user, password, connectOptions, xaDataSourceName);
   }

   public void setPassword(String string) {
      this.password = string;
   }

   public void setPortNumber(String string) {
      this.portNumber = string;
   }

   public void setServerName(String string) {
      this.serverName = string;
   }

   public void setUserName(String string) {
      this.user = string;
   }

   public void setConnectionOptions(String string) {
      this.connectOptions = string;
   }

   public void setXADataSourceName(String string) {
      this.xaDataSourceName = string;
   }

   public String getPassword() {
      return password;
   }

   public int getPortNumber() {
      return Integer.parseInt(portNumber);
   }

   public String getServerName() {
      return serverName;
   }

   public String getUserName() {
      return user;
   }

   public String getConnectionOptions() {
      return connectOptions;
   }

   public String getXADataSourceName() {
      return xaDataSourceName;
   }

   protected SPIDataSource getDataSource() {
      return dataSource;
   }
}
