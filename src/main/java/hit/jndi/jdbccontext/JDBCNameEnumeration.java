/*
 * Enumerates the bindings of a JDBCNameContext file from a snapshot taken in the constructor, so
 * later changes to the file are not seen. Lines starting with # are skipped, and each remaining
 * line becomes a NameClassPair or, when namesOnly is false, a Binding whose object NamingManager
 * builds from the stored Reference.
 */
package hit.jndi.jdbccontext;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.DriverManager;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;

public class JDBCNameEnumeration implements NamingEnumeration {
    /**
     * Raw lines from the file; index is the next one to return and count is their total. These
     * fields are public, so callers can change them.
     */
    public Vector entries;
    public int count;
    public int index;
    public boolean namesOnly;
    public Context context;

    public JDBCNameEnumeration(String bindingFile, boolean namesOnly, Context context) throws NamingException {
		super();
		DriverManager.println("[hitas400] hit.jndi.jdbccontext.JDBCNameEnumeration()");
		this.namesOnly = namesOnly;
		this.context = context;
		try {
	    	FileInputStream fis = new FileInputStream(bindingFile);
	    	BufferedReader fp = new BufferedReader(new InputStreamReader(fis));
	    	String s = null;
	    	entries = new Vector();
	    	while((s=fp.readLine()) != null) {
				if(!s.startsWith("#")) {
		    		entries.add(s);
				}
	    	}
	    	fis.close();
	    	count = entries.size();
	    	index = 0;
		}
		catch(Exception e) {
	    	throw new NamingException(e.getMessage());
		}
    }
    public void close() throws NamingException {
		// Moving index to the end makes hasMore false, and no file handle is held open.
		index = count;	
    }
    public boolean hasMore() throws NamingException {
		return ((count > 0) && (index < count));
    }
    public boolean hasMoreElements() {
		try {
	    	return this.hasMore();
		}
		catch (Exception e) {
	    	return false;
		}
    }
    public Object next() throws NamingException {
    	if(!hasMore()) {
			// Past the end, next throws the unchecked NoSuchElementException rather than
			// NamingException.
			throw new NoSuchElementException();
		}
    	try {
			String s = (String) entries.get(index++);
			// Split as in JDBCNameContext.lookup: at the first four whole DELIMs, the value up to the last.
			String[] f = s.split(java.util.regex.Pattern.quote(JDBCNameContextConfig.DELIM), 5);
			String name = f[0];
			String cn = f[1];
			if(namesOnly) {
		    	// Names-only mode returns before any factory is called, so a failing factory does
		    	// not stop list.
		    	return new NameClassPair(name, cn);
			}
			String fn = f[2];
			String cl = f[3];
			String o = f[4].substring(0, f[4].lastIndexOf(JDBCNameContextConfig.DELIM));
			if(cl.equals("null")) {
		    	cl = null;
			}
			Object obj = NamingManager.getObjectInstance(new Reference(cn,new StringRefAddr("ref",o),fn,cl),null,context,null);
	    	return new Binding(name, obj);
		}
		catch (Exception e) {
	    	// A malformed line or a factory failure surfaces as NamingException, and index has
	    	// already moved past that line.
	    	throw new NamingException(e.getMessage());
		}
    }
    public Object nextElement() {
		try {
	    	return this.next();
		}
		catch (NamingException e) {
	    	// A binding that cannot be read ends the enumeration, as its end does.
	    	throw new NoSuchElementException(e.getMessage());
		}
    }
}
