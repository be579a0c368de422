package ex.switchx.path;

import java.io.IOException;

/**
 * A scanlist names an unknown channel or DMM configuration, or a channel that cannot reach the
 * backplane bus a configuration needs.
 */
public class ConnectionException extends IOException {
	private static final long serialVersionUID = -1L;

	/**
	 * As an IOException it passes through any method that declares IOException.
	 */
	public ConnectionException(String msg) { super(msg); }
}
