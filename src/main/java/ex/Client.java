package ex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Client side of the instrument protocol over one TCP connection. A request frame is
 * {@code int slot, int opcode, int argCount} followed by tagged values; a response frame is
 * {@code int opcode, int argCount} followed by tagged values, its opcode the complement of the
 * request's.
 */
public class Client {
	/**
	 * Used when an address names no port; the host field also starts with it.
	 */
	public static final int DEFAULT_PORT = 4650;
	public static final int CONNECT_TIMEOUT_MSEC = 5000;

	/**
	 * The byte written before each value on the wire. Both ends must agree on these numbers.
	 */
	public static final byte TAG_NULL = 0;
	public static final byte TAG_INTEGER = 1;
	public static final byte TAG_BOOLEAN = 2;
	public static final byte TAG_BYTE = 3;
	public static final byte TAG_SHORT = 4;
	public static final byte TAG_DOUBLE = 5;
	public static final byte TAG_STRING = 6;
	public static final byte TAG_BYTES = 7;
	public static final byte TAG_INTS = 8;

	/** The opcode and argument types of one request or response. */
	public static interface OperationTemplate {
		public int getOpcode();
		public Class<?>[] getArgs();
		/**
		 * Index of the status argument in a response. A negative index means the response carries
		 * no status.
		 */
		public int getRetIndex();
		/**
		 * The success value of the status argument. It is compared with equals, so its boxed type
		 * must match the received one.
		 */
		public Object getRetVal();
	}

	/** A constant carried on the wire as its int value. */
	public static interface IntValue {
		public int intValue();
	}

	/** A template with its argument values. */
	public static class Operation {
		private final OperationTemplate template;
		private Object[] args;

		public Operation(OperationTemplate template, Object... args) {
			this.template = template;
			// A null argument array is sent as a frame with a count of 0.
			this.args = args == null ? new Object[0] : args;
		}
		public OperationTemplate getTemplate() { return template; }
		public Object getArg(int i) { return args[i]; }
		public Object[] getArgs() { return args; }
		public void setArgs(Object[] args) { this.args = args; }
	}

	/** A response whose status argument is not the success value. */
	public static class RetvalException extends IOException {
		private static final long serialVersionUID = -1L;
		private final Object retval;
		public RetvalException(Object retval) {
			super(String.format("Operation failed with status %#010x", retval));
			this.retval = retval;
		}
		public Object getRetval() { return retval; }
	}

	public static Operation opCreate(OperationTemplate template, Object... args) {
		return new Operation(template, args);
	}

	private Socket socket = null;
	private DataInputStream in = null;
	private DataOutputStream out = null;
	private String host = null;
	private int port = DEFAULT_PORT;

	/** Opens the connection; {@code address} is {@code host} or {@code host:port}. */
	public void open(String address) throws IOException {
		// Any previous connection is dropped first. The fields are set only after connect
		// succeeds, so a failed open leaves the client closed.
		close();
		host = address.trim();
		port = DEFAULT_PORT;
		// The port follows the last colon. "host:" has an empty port and fails to parse.
		int colon = host.lastIndexOf(':');
		if (colon >= 0) {
			try {
				port = Integer.parseInt(host.substring(colon + 1));
			} catch (NumberFormatException e) {
				throw new IOException("Bad port in address: " + address);
			}
			host = host.substring(0, colon);
		}
		Socket s = new Socket();
		s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MSEC);
		// Frames are small and answered one at a time, so they go out without waiting to coalesce.
		s.setTcpNoDelay(true);
		socket = s;
		in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
	}

	/** Opens a second connection to the same instrument as {@code other}. */
	public void dup(Client other) throws IOException {
		// Uses the host and port from other's last open.
		open(other.host + ":" + other.port);
	}

	public void close() {
		// A second close finds no socket; the streams are dropped along with it.
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				//Nothing left to do with a closed socket.
			}
		}
		socket = null;
		in = null;
		out = null;
	}

	private DataOutputStream out() throws IOException {
		if (out == null)
			throw new IOException("Not connected");
		return out;
	}

	/** Buffers one request for {@code slot}. */
	public void opSend(int slot, Operation op) throws IOException {
		DataOutputStream o = out();
		Object[] args = op.getArgs();
		// Nothing reaches the socket until send flushes. Slot 2, opcode 7 and one Integer argument
		// make 4+4+4+1+4 = 17 bytes.
		o.writeInt(slot);
		o.writeInt(op.getTemplate().getOpcode());
		o.writeInt(args.length);
		for (Object a : args)
			writeValue(o, a);
	}

	/** Flushes the buffered requests. */
	public void send() throws IOException {
		out().flush();
	}

	/**
	 * Reads the next response into {@code op}. A response of another opcode is an IOException;
	 * a status that differs from the template's success value throws RetvalException.
	 */
	public void opRecv(int slot, Operation op) throws IOException {
		if (in == null)
			throw new IOException("Not connected");
		int opcode = in.readInt();
		int count = in.readInt();
		// The whole frame is read before the opcode is checked, so a mismatch still leaves the
		// stream at the next frame.
		Object[] args = new Object[count];
		for (int i = 0; i < count; i++)
			args[i] = readValue(in);
		if (opcode != op.getTemplate().getOpcode())
			throw new IOException(String.format("Unexpected response %#x, expected %#x", opcode, op.getTemplate().getOpcode()));
		op.setArgs(args);
		checkRetval(op);
	}

	private static void checkRetval(Operation op) throws RetvalException {
		int index = op.getTemplate().getRetIndex();
		if (index < 0)
			return;
		Object expected = op.getTemplate().getRetVal();
		// A response shorter than the status index counts as a null status.
		Object got = index < op.getArgs().length ? op.getArg(index) : null;
		if (expected == null ? got != null : !expected.equals(got))
			throw new RetvalException(got);
	}

	/**
	 * Sends all requests in one flush and reads all responses, so the stream stays in step when
	 * one of them fails; the first failure is thrown afterwards.
	 */
	public synchronized void opSendRecv(int slot, Operation[] send, Operation[] recv) throws IOException {
		// Synchronized so threads sharing this client cannot interleave frames or take each
		// other's responses. Responses are read in recv order. Only a status failure is held back;
		// any other IOException ends the call at once.
		for (Operation op : send)
			opSend(slot, op);
		send();
		RetvalException first = null;
		for (Operation op : recv) {
			try {
				opRecv(slot, op);
			} catch (RetvalException e) {
				if (first == null)
					first = e;
			}
		}
		if (first != null)
			throw first;
	}

	public static void writeValue(DataOutputStream o, Object v) throws IOException {
		if (v == null) {
			o.writeByte(TAG_NULL);
		} else if (v instanceof Integer) {
			o.writeByte(TAG_INTEGER);
			o.writeInt((Integer) v);
		} else if (v instanceof Boolean) {
			o.writeByte(TAG_BOOLEAN);
			// A boolean goes as one byte; readValue takes any nonzero byte as true.
			o.writeByte(((Boolean) v) ? 1 : 0);
		} else if (v instanceof Byte) {
			o.writeByte(TAG_BYTE);
			o.writeByte((Byte) v);
		} else if (v instanceof Short) {
			o.writeByte(TAG_SHORT);
			o.writeShort((Short) v);
		} else if (v instanceof Double) {
			o.writeByte(TAG_DOUBLE);
			o.writeDouble((Double) v);
		} else if (v instanceof String) {
			o.writeByte(TAG_STRING);
			// The length counts UTF-8 bytes, not chars: "é" is sent with length 2.
			byte[] b = ((String) v).getBytes(StandardCharsets.UTF_8);
			o.writeInt(b.length);
			o.write(b);
		} else if (v instanceof byte[]) {
			o.writeByte(TAG_BYTES);
			o.writeInt(((byte[]) v).length);
			o.write((byte[]) v);
		} else if (v instanceof int[]) {
			o.writeByte(TAG_INTS);
			o.writeInt(((int[]) v).length);
			for (int i : (int[]) v)
				o.writeInt(i);
		} else {
			// Enums and other types throw here; IntValue constants are sent as their intValue.
			throw new IOException("Cannot send a value of " + v.getClass());
		}
	}

	public static Object readValue(DataInputStream in) throws IOException {
		byte tag = in.readByte();
		switch (tag) {
			case TAG_NULL:
				return null;
			case TAG_INTEGER:
				// Values come back boxed as Integer, Byte, Short or Double, and callers cast to
				// exactly these.
				return in.readInt();
			case TAG_BOOLEAN:
				return in.readByte() != 0;
			case TAG_BYTE:
				return in.readByte();
			case TAG_SHORT:
				return in.readShort();
			case TAG_DOUBLE:
				return in.readDouble();
			case TAG_STRING: {
				int n = in.readInt();
				// A negative string length stands for a null string.
				if (n < 0)
					return null;
				byte[] b = new byte[n];
				in.readFully(b);
				return new String(b, StandardCharsets.UTF_8);
			}
			case TAG_BYTES: {
				byte[] b = new byte[in.readInt()];
				in.readFully(b);
				return b;
			}
			case TAG_INTS: {
				int[] a = new int[in.readInt()];
				for (int i = 0; i < a.length; i++)
					a[i] = in.readInt();
				return a;
			}
			default:
				throw new IOException("Unknown value tag " + tag);
		}
	}
}
