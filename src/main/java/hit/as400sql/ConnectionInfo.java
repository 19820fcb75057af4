/*
 * Parses a JDBC connection URL of the form jdbc:subprotocol:location;key=value;... into a
 * subprotocol, host, port, database and connection properties. The constructor strips everything
 * up to "jdbc:", takes the subprotocol up to the next colon, then hands the text before the first
 * semicolon to parseAddress and the rest to parseProperties. Parsed pairs are added to the
 * Properties object passed in.
 */
package hit.as400sql;

import java.sql.DriverManager;
import java.util.Properties;

public class ConnectionInfo {
  private String url = null;
  private String subprotocol = null;
  private String location = null;
  private String host = null;
  private int port = -1;
  private String database = null;
  private Properties properties = null;
  
  public ConnectionInfo(String URL) {
    this(URL, null); 
  }
  
  public ConnectionInfo(String URL, Properties props) {  
    properties = (props != null) ? props : new Properties();
    url = URL;
    URL = URL.trim();
    int index = StringSearch.indexOf(URL.toLowerCase(),"jdbc:");
    if (index != -1) {
      String temp = URL.substring(index + 5);
      index = StringSearch.indexOf(temp,":");
      if (index != -1) {
        subprotocol = temp.substring(0,index);
        temp = temp.substring(index + 1);   // pointing to x:x:/xxx server/db;prop=prop...
        location = temp;
      }
      // location points to xxx server/db;prop=prop....
      String s = location;
      index = StringSearch.indexOf(location,";");
      if (index != -1) {
        s = location.substring(0,index);
        parseProperties(location.substring(index+1));
      }
      
      parseAddress(s);
       
    } else {
      DriverManager.println("ConnectionInfo - error - this is not a valid jdbc connection url"); 
    }
  }
  
  /**
   * With "//", the host runs up to the next "/" and the database is everything after it; a
   * trailing ":n" on the host becomes the port via Integer.parseInt, which throws on a non-numeric
   * port. For example, "//h:446/db" gives host h, port 446 and database db, while text without
   * "//" is taken whole as the database.
   */
  private void parseAddress(String s) { 
  
    int index = StringSearch.indexOf(s,"//");
    if (index != -1) {
      int index2 = StringSearch.indexOf(s,"/", index+2);
      if (index2 != -1) {
        database = s.substring(index2+1);
        host = s.substring(index+2, index2);
      } else {
        host = s.substring(index+2);
      }
      index = StringSearch.indexOf(host,":");
      if (index != -1) {
        port = Integer.parseInt(host.substring(index+1));
        host = host.substring(0,index);
      }
    } else {
      database = s;
    }
  
  }

  /**
   * Each segment is split at its first "=", segments without one are dropped, and a repeated key
   * overwrites the earlier value.
   */
  private void parseProperties(String s) {
    while (s != null) {
      String s2;
      int index = StringSearch.indexOf(s,";");
      if (index != -1) {
        s2 = s.substring(0,index);
        s = s.substring(index+1);
      } else { 
        s2 = s;
        s = null;
      }
      index = StringSearch.indexOf(s2,"=");
      if (index != -1) {
        properties.put(s2.substring(0,index),s2.substring(index+1));
      }
    }
  }

  public String getURL() {
    return url;
  }
  
  public String getSubprotocol() {
    return subprotocol;
  }

  public String getHost() {
    return host;
  }
  
  public int getPort() {
    // An unset port reports 8471 here, while toString prints the raw -1.
    return (port == -1)? 8471 : port;
  }
  
  public String getDatabase() {
    return database;
  }

  public Properties getProperties() {
    return properties;
  }
  
  public String getUserName() {
    return properties.getProperty("user","");
  }
  
  public String getPassword() {
    return properties.getProperty("password", "");
  }
  
  public String toString() {
    return new StringBuffer().append(super.toString()).append("[").append(host).append(":").append(port).append(",").append(database).append(",").append(properties).append("]").toString();
  }
}
