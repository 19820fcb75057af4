// Part of the stand-in for the AS/400 database host server (README.md, "The stand-in host server").
package standin;

import hit.as400compression.LzssCompressor;
import hit.as400io.CompressedInputStream;
import hit.as400io.CompressedOutputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the AS/400 database host server: one client connection. It reads the
 * optional http preamble, layers SSL when the server says so, detects the LZSS block streams of
 * the compress option, then reads request frames (expanding RLE-compressed packets into the
 * requests they carry) and dispatches each on its (server id, request id). A reply goes back for
 * every request whose bitmap asks for one, and for the login.
 */
public class HostSession implements Runnable
{
	/** A request handler. It returns the reply, or null when it has none to give. */
	public interface Handler
	{
		Reply handle(HostSession session, Request request) throws SQLException, IOException;
	}

	private static final Map<Integer, Handler> handlers = new HashMap<>();

	/** Adds a handler for (server id, request id); each request file registers its own. */
	public static void register(int serverId, int requestId, Handler handler)
	{
		handlers.put(serverId << 16 | requestId, handler);
	}

	static
	{
		SessionRequests.register();
		SqlRequests.register();
		Xa.register();
		Catalog.register();
		Lobs.register();
	}

	public final HostServer server;
	private Socket socket;
	private DataInputStream in;
	private OutputStream out;
	public boolean loggedOn;
	public boolean ended;

	// Session state: the H2 connection and the attributes that the client set.
	public Connection db;
	public int ccsid = 37;
	public boolean systemNaming;
	public List<String> libraries = new ArrayList<>();
	public final List<String> savepoints = new ArrayList<>();   // in the order they were set
	public final Map<Integer, Rpb> rpbs = new HashMap<>();
	public Reply lastError;

	public HostSession(HostServer server, Socket socket)
	{
		this.server = server;
		this.socket = socket;
	}

	public void run()
	{
		try
		{
			openStreams();
			while (!ended)
			{
				byte[] frame;
				try
				{
					frame = readFrame();
				}
				catch (EOFException e)
				{
					break;
				}
				for (byte[] request : expand(frame))
					serve(new Request(request));
			}
		}
		catch (Exception e)
		{
			if (!ended)
				System.err.println("standin: session ended: " + e);
		}
		finally
		{
			close();
		}
	}

	private void openStreams() throws IOException
	{
		socket.setTcpNoDelay(true);
		PushbackInputStream raw = new PushbackInputStream(socket.getInputStream(), 64);
		byte[] head = peek(raw, 4);
		if (new String(head, StandardCharsets.ISO_8859_1).equals("GET "))
		{
			// options=http: read the request up to an empty line; a request line that is not
			// "GET <path> HTTP/1.x" is refused, else the answer has a header line before its end
			StringBuilder request = new StringBuilder();
			int state = 0;
			while (state < 4)
			{
				int c = raw.read();
				if (c < 0)
					throw new EOFException();
				request.append((char)c);
				state = (c == (state % 2 == 0 ? '\r' : '\n')) ? state + 1 : (c == '\r' ? 1 : 0);
			}
			boolean wellFormed = request.toString().matches("(?s)GET \\S+ HTTP/1\\.\\d\r\n.*");
			OutputStream o = socket.getOutputStream();
			o.write((wellFormed ? "HTTP/1.0 200 OK\r\nConnection: Keep-Alive\r\n\r\n"
				: "HTTP/1.0 400 Bad Request\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			o.flush();
			if (!wellFormed)
				throw new IOException("malformed http request line");
			head = new byte[0];
		}
		InputStream input = raw;
		OutputStream output = new BufferedOutputStream(socket.getOutputStream());
		if (server.ssl)
		{
			// the peeked bytes are the start of the handshake: take them back out for the SSL layer
			byte[] consumed = new byte[head.length];
			new DataInputStream(raw).readFully(consumed);
			socket = HostSsl.layer(socket, new ByteArrayInputStream(consumed));
			raw = new PushbackInputStream(socket.getInputStream(), 64);
			input = raw;
			output = new BufferedOutputStream(socket.getOutputStream());
		}
		// A plain login frame has its request id 7002 at offset 18; anything else is a block stream.
		byte[] first = peek(raw, 22);
		if (first[18] != 0x70 || first[19] != 0x02)
		{
			input = new CompressedInputStream(raw, new LzssCompressor());
			output = new CompressedOutputStream(output, new LzssCompressor());
		}
		in = new DataInputStream(input);
		out = output;
	}

	private static byte[] peek(PushbackInputStream in, int n) throws IOException
	{
		byte[] b = new byte[n];
		int got = 0;
		while (got < n)
		{
			int r = in.read(b, got, n - got);
			if (r < 0)
				break;
			got += r;
		}
		in.unread(b, 0, got);
		if (got < n)
			throw new EOFException();
		return b;
	}

	private byte[] readFrame() throws IOException
	{
		int length = in.readInt();
		if (length < 20)
			throw new IOException("invalid request length " + length);
		byte[] frame = new byte[length];
		Reply.putInt(frame, 0, length);
		in.readFully(frame, 4, length - 4);
		return frame;
	}

	/**
	 * An RLE-compressed packet (bitmap 00080000) carries the first request's header and template,
	 * then CP 3832 with the original length and the RLE data: the first request's parameters
	 * followed by every later request of the same write, each with its own length.
	 */
	static List<byte[]> expand(byte[] frame) throws IOException
	{
		List<byte[]> requests = new ArrayList<>();
		Request packet = new Request(frame);
		if (!packet.wants(Request.RLE_PACKET) || packet.u2(44) != 0x3832)
		{
			requests.add(frame);
			return requests;
		}
		byte[] data = rleDecode(frame, 50, packet.s4(40) - 10, packet.s4(46));
		int count = packet.u2(38);
		int at = 0;
		for (int i = 0; i < count; i++)
			at += Request.s4(data, at);
		byte[] first = new byte[40 + at];
		System.arraycopy(frame, 0, first, 0, 40);
		System.arraycopy(data, 0, first, 40, at);
		Reply.putInt(first, 0, first.length);
		first[21] &= ~0x08;
		requests.add(first);
		while (at + 20 <= data.length)
		{
			int len = Request.s4(data, at);
			byte[] next = new byte[len];
			System.arraycopy(data, at, next, 0, len);
			requests.add(next);
			at += len;
		}
		return requests;
	}

	/** RLE with escape 1B: "1B 1B" is one 1B; "1B a b c d" is the pair ab repeated cd times. */
	static byte[] rleDecode(byte[] b, int from, int length, int original) throws IOException
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream(original);
		int end = from + length;
		for (int i = from; i < end; )
		{
			if (b[i] != 0x1B)
				o.write(b[i++]);
			else if (i + 1 < end && b[i + 1] == 0x1B)
			{
				o.write(0x1B);
				i += 2;
			}
			else if (i + 4 < end)
			{
				int count = ((b[i + 3] & 0xFF) << 8) | (b[i + 4] & 0xFF);
				for (int k = 0; k < count; k++)
					o.write(b, i + 1, 2);
				i += 5;
			}
			else
				throw new IOException("invalid RLE data");
		}
		if (o.size() != original)
			throw new IOException("RLE data expands to " + o.size() + " bytes, not " + original);
		return o.toByteArray();
	}

	private void serve(Request request) throws IOException
	{
		Handler handler = handlers.get(request.serverId << 16 | request.requestId);
		Reply reply;
		try
		{
			if (handler == null)
				throw new SQLException("Request " + request + " is not served", "58014", 1);
			if (!loggedOn && request.requestId != 0x7002)
				throw new IOException("request before the login: " + request);
			reply = handler.handle(this, request);
		}
		catch (SQLException e)
		{
			reply = Reply.error(e);
			lastError = reply;
		}
		if (reply != null && request.wants(Request.REPLY))
			send(reply.frame(request, ccsid));
	}

	/** Writes one reply frame. */
	public void send(byte[] frame) throws IOException
	{
		out.write(frame);
		out.flush();
	}

	public Rpb rpb(int id)
	{
		return rpbs.computeIfAbsent(id, k -> new Rpb());
	}

	public void close()
	{
		ended = true;
		for (Rpb rpb : rpbs.values())
			rpb.close();
		rpbs.clear();
		try
		{
			if (db != null)
				db.close();
		}
		catch (SQLException e)
		{
			// the H2 connection is gone either way
		}
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			// already closed
		}
	}
}
