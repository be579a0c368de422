package ex.switchx.configuration;

import java.io.IOException;

/**
 * A switch card's channel map (its flash file channels.json) is missing or malformed.
 */
public class ConfigurationException extends IOException {
	private static final long serialVersionUID = -1L;

	/**
	 * As an IOException it passes through any method that declares IOException.
	 */
	public ConfigurationException(String msg) { super(msg); }
}
