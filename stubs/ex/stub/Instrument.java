// Stand-in for the instrument, a device we cannot have: test code, not part of the product.
package ex.stub;

import ex.Client;
import ex.spec.Common;
import ex.spec.CommonErrors;
import ex.spec.Dmm;
import ex.spec.Lxisync;
import ex.spec.Platform;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in instrument (not product code): a TCP server on 127.0.0.1 speaking the panel's
 * protocol (see ex.Client). Each request is decoded through the project's own Req enums by its
 * opcode and answered with the matching Resp (opcode = ~request). Platform and Common calls are
 * the chassis's; every other call goes to the card in the slot.
 * Run: {@code Instrument [port]}, the port defaulting to Client.DEFAULT_PORT.
 */
public class Instrument
{
	private static final Map<Integer, Client.OperationTemplate> REQUESTS = new HashMap<Integer, Client.OperationTemplate>();
	private static final Map<Integer, Client.OperationTemplate> RESPONSES = new HashMap<Integer, Client.OperationTemplate>();
	static {
		for (Client.OperationTemplate[] family : new Client.OperationTemplate[][] {
				Platform.Req.values(), Common.Req.values(), Dmm.Req.values(), Lxisync.Req.values() })
			for (Client.OperationTemplate t : family)
				REQUESTS.put(t.getOpcode(), t);
		for (Client.OperationTemplate[] family : new Client.OperationTemplate[][] {
				Platform.Resp.values(), Common.Resp.values(), Dmm.Resp.values(), Lxisync.Resp.values() })
			for (Client.OperationTemplate t : family)
				RESPONSES.put(~t.getOpcode(), t);
	}

	private final Chassis chassis;
	private final ServerSocket server;
	private final Thread acceptor;
	private final List<Socket> connections = new CopyOnWriteArrayList<Socket>();

	public static void main(String[] args) throws IOException, InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Client.DEFAULT_PORT;
		Instrument instrument = new Instrument(port, !(args.length > 1 && args[1].equals("--no-dmm")));
		instrument.chassis.log("stand-in instrument listening on 127.0.0.1:" + instrument.getPort());
		instrument.acceptor.join();
	}

	/** Serves on 127.0.0.1:port (0 = any free port) in background threads. */
	public static Instrument start(int port) throws IOException {
		return new Instrument(port, true);
	}

	/** The same with slot 2 left empty when {@code withDmm} is false. */
	public static Instrument start(int port, boolean withDmm) throws IOException {
		return new Instrument(port, withDmm);
	}

	private Instrument(int port, boolean withDmm) throws IOException {
		chassis = new Chassis(withDmm);
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				accept();
			}
		}, "stand-in accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public Chassis getChassis() {
		return chassis;
	}

	public void close() {
		try {
			server.close();
		} catch (IOException e) {
			// Closing anyway.
		}
		for (Socket s : connections) {
			try {
				s.close();
			} catch (IOException e) {
				// Closing anyway.
			}
		}
		chassis.close();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				s.setTcpNoDelay(true);
				connections.add(s);
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						new Connection(s).serve();
					}
				}, "stand-in connection " + s.getPort());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!server.isClosed())
					chassis.log("accept failed: " + e);
			}
		}
	}

	private static Object[] status(int code) {
		return new Object[] { code };
	}

	/** One client connection: its requests in order, and its open flash file. */
	private class Connection {
		private final Socket socket;
		private byte[] file = null;
		private int filePos = 0;

		Connection(Socket socket) {
			this.socket = socket;
		}

		void serve() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				while (true) {
					int slot;
					try {
						slot = in.readInt();
					} catch (EOFException e) {
						break;
					}
					int opcode = in.readInt();
					Object[] args = new Object[in.readInt()];
					for (int i = 0; i < args.length; i++)
						args[i] = Client.readValue(in);
					Client.OperationTemplate req = REQUESTS.get(opcode);
					Client.OperationTemplate resp = RESPONSES.get(opcode);
					Object[] answer;
					if (req == null || resp == null) {
						chassis.log(String.format("unknown request %#x to slot %d", opcode, slot));
						answer = status(CommonErrors.UNKNOWN_REQUEST);
					} else {
						answer = answer(slot, req, args);
					}
					out.writeInt(resp == null ? ~opcode : resp.getOpcode());
					out.writeInt(answer.length);
					for (Object a : answer)
						Client.writeValue(out, a);
					out.flush();
				}
			} catch (SocketException e) {
				// The client went away.
			} catch (IOException e) {
				chassis.log("connection failed: " + e);
			} catch (InterruptedException e) {
				// Closing.
			} finally {
				connections.remove(socket);
				try {
					socket.close();
				} catch (IOException e) {
					// Closed anyway.
				}
			}
		}

		private Object[] answer(int slot, Client.OperationTemplate req, Object[] args) throws InterruptedException {
			Card card = chassis.card(slot);
			if (card == null)
				return status(CommonErrors.INVALID_SLOT);
			try {
				if (req instanceof Platform.Req)
					return platform(slot, (Platform.Req) req, args);
				if (req instanceof Common.Req)
					return common(slot, card, (Common.Req) req, args);
				Object[] answer = card.handle(req, args);
				return answer == null ? status(CommonErrors.UNKNOWN_REQUEST) : answer;
			} catch (InterruptedException e) {
				throw e;
			} catch (Exception e) {
				chassis.log(String.format("%s to slot %d failed: %s", req, slot, e));
				return status(e instanceof ClassCastException || e instanceof NullPointerException
						|| e instanceof IllegalArgumentException || e instanceof IndexOutOfBoundsException
						? CommonErrors.INVALID_ARGUMENT : CommonErrors.INTERNAL);
			}
		}

		private Object[] common(int slot, Card card, Common.Req req, Object[] args) {
			switch (req) {
				case pluginType:
					return new Object[] { 0, card.pluginType() };
				default:
					if (card.pluginType() == Card.PLUGIN_TYPE_NONE)
						return status(CommonErrors.UNKNOWN_REQUEST);
					Object[] answer = chassis.scan().handle(slot, req, args);
					return answer == null ? status(CommonErrors.UNKNOWN_REQUEST) : answer;
			}
		}

		private Object[] platform(int slot, Platform.Req req, Object[] args) throws InterruptedException {
			switch (req) {
				case firmwareVersion:
					return new Object[] { 0, slot == 0 ? Chassis.FIRMWARE_VERSION : chassis.card(slot).version() };
				case flashGetInfo: {
					int of = (Integer) args[Platform.Req.flashGetInfo_slot];
					Card c = chassis.card(of);
					if (c == null)
						return status(CommonErrors.INVALID_SLOT);
					return new Object[] { 0, c.model(), chassis.serialNumber(of) };
				}
				case flashOpen: {
					int of = (Integer) args[Platform.Req.flashOpen_slot];
					String path = (String) args[Platform.Req.flashOpen_path];
					String mode = (String) args[Platform.Req.flashOpen_mode];
					if (mode == null || !mode.startsWith("r") || path == null)
						return status(CommonErrors.INVALID_ARGUMENT);
					Card c = chassis.card(of);
					if (c == null)
						return status(CommonErrors.INVALID_SLOT);
					byte[] data = c.flashFile(path);
					if (data == null)
						return status(CommonErrors.FILE_NOT_FOUND);
					file = data;
					filePos = 0;
					return status(0);
				}
				case flashRead: {
					int length = (Integer) args[Platform.Req.flashRead_length];
					if (file == null)
						return status(CommonErrors.FILE_NOT_FOUND);
					if (length < 0)
						return status(CommonErrors.INVALID_ARGUMENT);
					int n = Math.min(length, file.length - filePos);
					byte[] chunk = Arrays.copyOfRange(file, filePos, filePos + n);
					filePos += n;
					return new Object[] { 0, chunk };
				}
				case flashClose:
					if (file == null)
						return status(CommonErrors.FILE_NOT_FOUND);
					file = null;
					return status(0);
				case eventWait: {
					int source = (Integer) args[Platform.Req.eventWait_source];
					int sec = (Integer) args[Platform.Req.eventWait_sec];
					int nsec = (Integer) args[Platform.Req.eventWait_nsec];
					Boolean all = (Boolean) args[Platform.Req.eventWait_all];
					int high = (Integer) args[Platform.Req.eventWait_high];
					if (chassis.card(source) == null)
						return status(CommonErrors.INVALID_SLOT);
					if (sec < 0 || nsec < 0)
						return status(CommonErrors.INVALID_ARGUMENT);
					int seen = chassis.waitEvent(source, high, all != null && all, sec * 1000L + nsec / 1000000);
					return seen == 0 ? status(CommonErrors.EVENT_WAIT_TIMEOUT) : new Object[] { 0, seen };
				}
				default:
					return status(CommonErrors.UNKNOWN_REQUEST);
			}
		}
	}
}
