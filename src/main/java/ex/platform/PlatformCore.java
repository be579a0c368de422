/*
 * Wraps request/response exchanges with the instrument over the Client. Each call builds one
 * request operation and one response operation, sends them with opSendRecv, and reads an argument
 * from the filled response. Flash calls go to slot 0 and name the target slot as an argument,
 * while the firmware version is asked of the slot itself. Reading a flash file needs the order
 * open, read until empty, close.
 */
package ex.platform;

import ex.Client;
import ex.spec.Platform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Platform calls shared by the panels: versions, flash files and error messages.
 */
public class PlatformCore
{
	/**
	 * Byte count asked for in each flashRead request, so a longer file takes several reads.
	 */
	public static final int FLASH_READ_LENGTH = 4096;

	/**
	 * The message of the innermost cause; an instrument status is named through Errors.
	 */
	public static String getMessage(Throwable t) {
		// The self-reference check stops the walk on a throwable that names itself as its cause.
		while (t.getCause() != null && t.getCause() != t)
			t = t.getCause();
		// Only an Integer return value is named through Errors; any other value falls through to
		// the message.
		if (t instanceof Client.RetvalException && ((Client.RetvalException) t).getRetval() instanceof Integer)
			return Errors.toString((Integer) ((Client.RetvalException) t).getRetval());
		return t.getMessage() == null ? t.toString() : t.getMessage();
	}

	public static String getFirmwareVersion(Client client, int slot) throws IOException {
		Client.Operation resp;
		// resp is assigned inside the array so its arguments can be read once opSendRecv fills it.
		client.opSendRecv(slot, new Client.Operation[] {
				Client.opCreate(Platform.Req.firmwareVersion)
			}, new Client.Operation[] {
				resp = Client.opCreate(Platform.Resp.firmwareVersion)
		});
		return (String) resp.getArg(Platform.Resp.firmwareVersion_version);
	}

	public static String getModuleVersion(Client client, int slot, int chassis) throws IOException {
		return getFirmwareVersion(client, slot);
	}

	/** The model that the flash of {@code slot} names. */
	public static String getModel(Client client, int slot) throws IOException {
		Client.Operation resp;
		client.opSendRecv(0, new Client.Operation[] {
				Client.opCreate(Platform.Req.flashGetInfo, slot)
			}, new Client.Operation[] {
				resp = Client.opCreate(Platform.Resp.flashGetInfo)
		});
		return (String) resp.getArg(Platform.Resp.flashGetInfo_model);
	}

	/** Reads a whole file from the flash of {@code slot}. */
	public static byte[] readFlashFile(Client client, int slot, String path) throws IOException {
		client.opSendRecv(0, new Client.Operation[] {
				Client.opCreate(Platform.Req.flashOpen, slot, path, "r")
			}, new Client.Operation[] {
				Client.opCreate(Platform.Resp.flashOpen)
		});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Stops on a null or empty block; each block is appended in order.
			while (true) {
				Client.Operation resp;
				client.opSendRecv(0, new Client.Operation[] {
						Client.opCreate(Platform.Req.flashRead, FLASH_READ_LENGTH)
					}, new Client.Operation[] {
						resp = Client.opCreate(Platform.Resp.flashRead)
				});
				byte[] data = (byte[]) resp.getArg(Platform.Resp.flashRead_data);
				if (data == null || data.length == 0)
					break;
				out.write(data);
			}
		} finally {
			// Runs even when a read throws, so the file is closed before the exception leaves.
			client.opSendRecv(0, new Client.Operation[] {
					Client.opCreate(Platform.Req.flashClose)
				}, new Client.Operation[] {
					Client.opCreate(Platform.Resp.flashClose)
			});
		}
		return out.toByteArray();
	}

	/** The constant whose intValue() is {@code value}, or null. */
	public static Client.IntValue valueOf(Client.IntValue[] values, int value) {
		// The first constant that matches wins.
		for (Client.IntValue v : values) {
			if (v.intValue() == value)
				return v;
		}
		return null;
	}
}
