/*
 * Base for certificates parsed from a stream, file or URL. Each constructor routes its source into
 * the abstract initialize(InputStream), which a subclass implements to read the data. The public
 * holder, key and verified fields hold what the getters and valid() report.
 */
package hit.as400crysec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.PublicKey;

public abstract class CertificateBase {
	public NamedObject holder;
	public boolean verified;
	public PublicKey key;

public CertificateBase(InputStream in) throws CertificateParseException {
	initialize(in);
	}

public CertificateBase(File in) throws CertificateParseException {
	super();
	initialize(in);
	}

public CertificateBase(URL in) throws CertificateParseException {
	super();
	initialize(in);
	}

public abstract void initialize(InputStream in) throws CertificateParseException;

/**
 * Opens the file and hands the stream on; a missing file becomes a CertificateParseException
 * carrying the original exception's text.
 */
public void initialize(File in) throws CertificateParseException {
	try { initialize(new FileInputStream(in)); }
	catch (FileNotFoundException e) {
		throw new CertificateParseException(e.toString());
		}
	}

public void initialize(URL in) throws CertificateParseException {
	// A failure to open the URL's stream becomes a CertificateParseException with the
	// IOException's text, while a parse error from the stream overload is rethrown unchanged.
	try { initialize(in.openStream()); }
	catch (IOException e) {
		throw new CertificateParseException(e.toString());
		}
	catch (CertificateParseException e) {
		throw e;
		}
	}

public abstract void save(OutputStream out);

public abstract boolean verify() throws CertificateParseException, SignatureVerificationException;

public boolean valid() {
	// Reports the stored flag only; it does not run verify() itself.
	return verified;
	}

public PublicKey getKey() {
	return key;
	}

public NamedObject getHolder() {
	return holder;
	}

}
