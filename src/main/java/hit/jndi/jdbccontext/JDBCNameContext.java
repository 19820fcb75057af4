/*
 * Keeps JNDI bindings in a plain text file, one line per name, and serves bind, lookup, rebind,
 * rename, unbind and listing by reading or rewriting that file on every call. The path comes from
 * the hit.jndi.jdbccontext.binding_file system property or from a default in
 * JDBCNameContextConfig, and the constructor creates the file with a comment header when it is
 * missing. Each line holds the name and four fields of the object's Reference, each followed by
 * JDBCNameContextConfig.DELIM; lookup rebuilds the Reference and asks NamingManager for the
 * object. Environment changes, name composition, subcontexts, parsers, getNameInNamespace,
 * getReference and lookupLink throw OperationNotSupportedException.
 */
package hit.jndi.jdbccontext;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.DriverManager;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;

public class JDBCNameContext implements Context {
	/**
	 * Path of the binding file, set by the constructor and read by every operation; because it is
	 * public, a caller that changes it redirects later calls to another file.
	 */
	public String bindingFile = null;

	public JDBCNameContext(Hashtable env) throws NamingException {
		super();
		DriverManager.println("[hitas400] hit.jndi.jdbccontext.JDBCNameContext()");

		if (bindingFile == null) {
			bindingFile = System.getProperty("hit.jndi.jdbccontext.binding_file", JDBCNameContextConfig.defaultBindingFile);
		}
		DriverManager.println("[hitas400] binding file: \""+bindingFile+"\"");

		/* Create file if it does not exist. */
		File f = new File(bindingFile);
		// Only a missing file is created, and an existing one is left as is. The header lines
		// start with #, which JDBCNameEnumeration skips.
		if (!f.exists()) {
			try {
				f.createNewFile();
				PrintWriter fp = new PrintWriter(new BufferedWriter(new FileWriter(bindingFile,true)));
				fp.println("# This file is generated and used by hit.jndi.jdbccontext.JDBCNameContext");
				fp.println("# "+new Date().toString());
				fp.close();
			}
			catch(Exception e) {
				e.printStackTrace();
				// Any failure while creating or writing the file surfaces as NamingException
				// carrying the original message.
				throw new NamingException(e.getMessage());
			}
		}
	}

	public Object addToEnvironment(String propName, Object propVal)
		throws NamingException {
		throw new OperationNotSupportedException("addToEnvironment() is not supported");
	}
	public void bind(String name, Object obj) throws NamingException {
		try {
			DriverManager.println("[hitas400] hit.jndi.jdbccontext.JDBCNameContext.bind("+name+", "+obj+")");
			FileInputStream fin = new FileInputStream(bindingFile);
			BufferedReader fp = new BufferedReader(new InputStreamReader(fin));
			String s=null;
			// Appending DELIM to the name keeps a search for db from matching a line for db2; any
			// line with this prefix counts as already bound.
			String key = name + JDBCNameContextConfig.DELIM;
			while((s=fp.readLine()) != null) {
				if(s.startsWith(key)) {
					fin.close();
					throw new NameAlreadyBoundException(name+" has already been bound");
				}
			}
			fin.close();
			// The line written holds the name, class name, factory class name, factory location
			// and the content of the reference's "ref" address, each followed by DELIM, and a null
			// part is written as the text null. Other addresses of the Reference are not stored.
			String encoded = key;
			if(obj instanceof Referenceable) {
				Reference ref = ((Referenceable)obj).getReference();
				String cn = ref.getClassName();
				if(cn==null) {
					cn="null";
				}
				encoded += cn + JDBCNameContextConfig.DELIM;
				String fn = ref.getFactoryClassName();
				if(fn==null) {
					fn="null";
				}
				encoded += fn + JDBCNameContextConfig.DELIM;
				String cl = ref.getFactoryClassLocation();
				if(cl==null) {
					cl="null";
				}
				encoded += cl + JDBCNameContextConfig.DELIM;
				// The Reference must carry a "ref" address with String content; otherwise the cast
				// or the missing address throws and bind fails.
				String o = (String)ref.get("ref").getContent();
				if(o==null) {
					o="null";
				}
				encoded += o + JDBCNameContextConfig.DELIM;

				// Opened in append mode, so existing lines stay where they are and the new binding
				// goes last.
				PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(bindingFile,true)));
				DriverManager.println("[hitas400] Add to binding file: "+encoded);
				pw.println(encoded);
				pw.close();
			}
			else {
				throw new Exception("Bind object must be an instance of Referenceable");
			}
		}
		catch(Exception e) {
			// Every failure, including a non-Referenceable object or an I/O error, reaches the
			// caller as NameAlreadyBoundException carrying the original message.
			throw new NameAlreadyBoundException(e.getMessage());
		}
	}
	public void bind(Name name, Object obj) throws NamingException {
		bind(name.toString(), obj);
	}
	public void close() throws NamingException {
		// Every operation opens and closes the file itself, so there is nothing to release here.
		return;
	}
	public String composeName(String name, String prefix)
		throws NamingException {
		throw new OperationNotSupportedException("composeName(Name name, Object obj) not supported");
	}
	public Name composeName(Name name, Name prefix) throws NamingException {
		throw new OperationNotSupportedException("composeName(Name name, Name name1) not supported");
	}
	public Context createSubcontext(String name) throws NamingException {
		throw new OperationNotSupportedException("createSubcontext(String s) not supported");
	}
	public Context createSubcontext(Name name) throws NamingException {
		throw new OperationNotSupportedException("createSubcontext(Name name) not supported");
	}
	public void destroySubcontext(String name) throws NamingException {
		throw new OperationNotSupportedException("destroySubcontext(String s) not supported");
	}
	public void destroySubcontext(Name name) throws NamingException {
		throw new OperationNotSupportedException("destroySubcontext(Name name) not supported");
	}
	public Hashtable getEnvironment() throws NamingException {
		// A new empty table is returned on each call, so changes to it do not reach this context.
		return new Hashtable(5,0.75f);
	}
	public String getNameInNamespace() throws NamingException {
		throw new OperationNotSupportedException("getNameInNamespace() not supported");
	}
	public NameParser getNameParser(String name) throws NamingException {
		throw new OperationNotSupportedException("getNameParser(String s) not supported");
	}
	public NameParser getNameParser(Name name) throws NamingException {
		throw new OperationNotSupportedException("getNameParser(Name name) not supported");
	}
	public javax.naming.Reference getReference() throws Exception {
		throw new OperationNotSupportedException("getReference() not supported");
	}
	/**
	 * Throws IOException rather than NamingException, for example when the file is missing, and
	 * rebind converts it. An empty name is never bound.
	 */
	public boolean isBound(String name) throws java.io.IOException {
		DriverManager.println("[hitas400] hit.jndi.jdbccontext.JDBCNameContext.isBound("+name+")");
		if(name.length() == 0) {
			return false;
		}
		FileInputStream fis = new FileInputStream(bindingFile);
		BufferedReader fp = new BufferedReader(new InputStreamReader(fis));
		String s = null;
		name = name + JDBCNameContextConfig.DELIM;
		// The loop stops at the first line that starts with the name plus DELIM, so s is non-null
		// only when such a line was found.
		while((s=fp.readLine()) != null && !s.startsWith(name)){}
		fis.close();
		return (s != null);
	}
	public NamingEnumeration list(String name) throws NamingException {
		// JDBCNameEnumeration reads the whole file once, when it is created, and yields name/class
		// pairs.
		return new JDBCNameEnumeration(bindingFile, true, this);
	}
	public NamingEnumeration list(Name name) throws NamingException {
		return list(name.toString());
	}
	public NamingEnumeration listBindings(String name) throws NamingException {
		// Reads the file the same way, but turns each entry into a Binding that holds the object
		// built from its Reference.
		return new JDBCNameEnumeration(bindingFile, false, this);
	}
	public NamingEnumeration listBindings(Name name) throws NamingException {
		return listBindings(name.toString());
	}
	public Object lookup(String name) throws NamingException {
		DriverManager.println("[hitas400] hit.jndi.jdbccontext.JDBCNameContext.lookup("+name+")");
		if(name.length() == 0) {
			// An empty name yields a new context, which picks its file again from the system
			// property.
			return new JDBCNameContext(null);
		}
		Object obj = null;
		try {
			FileInputStream fin = new FileInputStream(bindingFile); 
			BufferedReader fp = new BufferedReader(new InputStreamReader(fin));
			String s;
			String key = name + JDBCNameContextConfig.DELIM;
			while((s=fp.readLine()) != null) {
				if(s.startsWith(key)) {
					// Split at the first four whole DELIMs; empty fields are kept. The value runs up to
					// the last DELIM, so it may start or end with '@'.
					String[] f = s.split(java.util.regex.Pattern.quote(JDBCNameContextConfig.DELIM), 5);
					String cn = f[1];
					String fn = f[2];
					String cl = f[3];
					String o = f[4].substring(0, f[4].lastIndexOf(JDBCNameContextConfig.DELIM));
					// Only the factory location's null placeholder is turned back into null; the
					// class name, factory name and value are passed on as stored.
					if(cl.equals("null")) {
						cl = null;
					}
					javax.naming.Reference ref = new javax.naming.Reference(
							   cn,
							   new StringRefAddr("ref",o),
							   fn,
							   cl);
					// Only the first matching line is used, because of the break below, and this
					// context is passed to the factory as the naming context.
					obj = NamingManager.getObjectInstance(ref,null,this,null);
					break;
				}
			}
			fin.close();
		}
 		catch(Exception e) {
			// Read errors and factory failures surface as NamingException carrying the original
			// message.
			throw new NamingException(e.getMessage());
		}
		// Both a missing line and a factory result of null end in NameNotFoundException.
		if(obj != null) {
			return obj;
		}
		else {
			throw new NameNotFoundException("\""+name+"\""+" not found");
		}
	}
	public Object lookup(Name name) throws NamingException {
		return lookup(name.toString());
	}
	public Object lookupLink(String name) throws NamingException {
		throw new OperationNotSupportedException("lookupLink() is not supported");
	}
	public Object lookupLink(Name name) throws NamingException {
		return lookupLink(name.toString());
	}
	public void rebind(String name, Object obj) throws NamingException {
		DriverManager.println("[hitas400] hit.jndi.jdbccontext.JDBCNameContext.rebind("+name+", "+obj+")");
		try {
			// The old line is removed before the new one is written, so if bind then fails the
			// name is left unbound.
			if(isBound(name)) {
				unbind(name);
			}
			bind(name,obj);
		}
		catch(IOException e) {
			throw new NamingException(e.getMessage());
		}
	}
	public void rebind(Name name, Object obj) throws NamingException {
		rebind(name.toString(), obj);
	}
	public Object removeFromEnvironment(String propName)
		throws NamingException {
		throw new OperationNotSupportedException("removeFromEnvironment() is not supported");
	}
	public void rename(String oldName, String newName) throws NamingException {
		DriverManager.println("[hitas400] hit.jndi.jdbccontext.JDBCNameContext.rename("+oldName+", "+newName+")");
		// lookup throws NameNotFoundException for an unknown name before this check is reached.
		// The object is written again through bind, so it must be Referenceable, and renaming to a
		// name that is already bound fails in bind.
		Object obj = lookup(oldName);
		if(obj == null) {
			throw new NamingException("\""+oldName+"\""+" not found");
		}
		// The new entry is added before the old one is removed. If bind fails, nothing changes.
		bind(newName,obj);
		unbind(oldName);
	}
	public void rename(Name oldName, Name newName) throws NamingException {
		rename(oldName.toString(), newName.toString());
	}
	public void unbind(String name) throws NamingException {
		DriverManager.println("[hitas400] hit.jndi.jdbccontext.JDBCNameContext.unbind("+name+")");
		try {
			FileInputStream fis = new FileInputStream(bindingFile);
			BufferedReader fp = new BufferedReader(new InputStreamReader(fis));
			String s = null;
			boolean found = false;
			Vector entries = new Vector();
			String key = name + JDBCNameContextConfig.DELIM;
			while((s=fp.readLine()) != null) {
				// Every line that starts with the key is dropped, so duplicate entries for the
				// name all go, and all other lines, header comments included, are kept in order.
				if(s.startsWith(key)) {
					/* entry found, drop it */
					found = true;
				}
				else { /* retain */
					entries.add(s);
				}
			}
			fis.close();
			// When no line matched, the file is left untouched.
			if(!found) {
				throw new NamingException("\""+name+"\""+" not found");
			}
			else {
				// FileWriter without append truncates the file, so it is rewritten from the kept
				// lines alone.
				PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(bindingFile)));
				for(int i=0;i<entries.size();i++) {
					pw.println(entries.get(i));
				}
				pw.close();
			}
		}
		catch(Exception e) {
			throw new NamingException(e.getMessage());
		}
	}
	public void unbind(Name name) throws NamingException {
		unbind(name.toString());
	}
}
