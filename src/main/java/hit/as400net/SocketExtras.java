package hit.as400net;

import hit.as400compression.LzssCompressor;
import hit.as400compression.Compressor;
import hit.as400io.CompressedOutputStream;
import hit.as400io.CompressedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;
import java.util.StringTokenizer;

/**
		Purpose:  Wraps a socket and its streams, optionally chaining a compressor
		onto the input and output streams.
	*/
public class SocketExtras
{
	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;


        /**
         *        Creates a new SocketExtras with the given socket and options.
         *        @param        socket        The underlying java.net.Socket on which this SocketExtras
         *                                is built.
         *        @param        options        The properties whose "options" entry specifies options
         *                                for the connection, such as compression.
         */
        public SocketExtras(Socket socket, Properties options) throws IOException
        {
            // The Properties object must not be null; a missing "options" entry means plain
            // streams with no compression.
            this(socket, options.getProperty("options"));
        }


	/**
		Creates a new SocketExtras with the given socket and options.
		@param		socket		The underlying java.net.Socket on which this SocketExtras is built.
		@param		options		A string listing the options; "compress" or the name of a
															compressor class selects the compression.
	*/
	public SocketExtras(Socket socket, String options) throws IOException
	{
		boolean http = false, httpServer=false;
		StringTokenizer st;
		String name;
		Compressor compressor = null;
		
		// parse options
		if(options != null)
		{
			// Tokens are split on spaces, commas, tabs and line breaks and matched
			// case-insensitively. When several tokens select a compressor, the last one wins.
			st = new StringTokenizer(options," ,\t\n\r");
			while(st.hasMoreTokens())
			{
				name = st.nextToken();
				if("compress".equalsIgnoreCase(name))
				{
					compressor = new LzssCompressor();
				}
				else if("http".equalsIgnoreCase(name))
					http = true;
				else if("httpserver".equalsIgnoreCase(name))
					httpServer = true;				
				else
				{
					// any other option is taken as the name of a class to instantiate
					Object userObject = null;
					try
					{
						// Any token that is not a keyword is loaded as a class through its
						// no-argument constructor. If loading fails, only a warning is printed and
						// the token is ignored.
						userObject = Class.forName(name).newInstance();
					}
					catch(Exception ex)
					{
						System.err.println("SocketExtras - couldn't understand the '"+name+"' option.");
					}
					if(userObject != null)
					{
						// An object created this way is kept only if it is a Compressor; anything
						// else is discarded.
						if(userObject instanceof Compressor)
							compressor = (Compressor)userObject;
					}
				}
			}
		}
		
		// finish the streams for this socket based on the parsed options
		initStreams(socket, compressor);
	}
	
	private void initStreams(Socket socket, Compressor compressor) throws java.io.IOException
	{
		this.socket = socket;
		this.inputStream = socket.getInputStream();
		this.outputStream = socket.getOutputStream();
		
		// chain together input & output streams based on options
		if(compressor!=null) {
			// The same compressor instance is passed to both the input and the output wrapper.
			this.inputStream = new CompressedInputStream(inputStream,compressor);
			this.outputStream = new CompressedOutputStream(outputStream,compressor);
		}
		
	}

	/**
		Gets the underlying java.net.Socket.
		@return	The java.net.Socket
	*/
	public Socket getSocket()
	{
		return this.socket;
	}
	
	/**
		Gets an input stream for receiving data.
		@result	The input stream as used by this SocketExtras.
	*/
	public InputStream getInputStream()
	{
		return this.inputStream;
	}
	
	/**
		Gets an output stream for sending data.
		@result	The output stream as used by this SocketExtras.
	*/
	public OutputStream getOutputStream()
	{
		return this.outputStream;
	}
	
	/**
		Closes the streams and socket managed by this SocketExtras.
	*/
	public synchronized void close() throws java.io.IOException
	{
		// Every close is attempted even if an earlier one fails. Only the last exception seen is
		// rethrown, after all three have run.
		IOException error = null;
		
		try {
			this.inputStream.close();
		}
		catch(IOException ex)  {
			error = ex;
		}
			
		try {
			this.outputStream.close();
		}
		catch(IOException ex) {
			error = ex;
		}

		try {
			this.socket.close();
		}
		catch(IOException ex) {
			error = ex;
		}

		if(error!=null)
			throw error;
	}
	
	/**
		Gets a descriptive string that represents this SocketExtras.
		@result	The descriptive string.
	*/
	public String toString()
	{
		return new StringBuffer("SocketExtras[")
			.append(this.inputStream)
			.append(",")
			.append(this.outputStream)
			.append("]")
			.toString();
	}
}
