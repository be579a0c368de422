package ex.switchx.configuration;

/**
 * One named channel of a switch card: the relays that connect it and the backplane buses ("2W",
 * "4W", "I") it reaches. A channel with no functions is a setup-only relay group.
 */
public class Multiwire {
	public final String name;
	/**
	 * The arrays are kept as passed, not copied, so callers must not change them afterwards.
	 */
	public final String[] functions;
	public final int[] relays;
	/** The slot of the switch card holding the relays. */
	public final int slot;

	public Multiwire(String name, String[] functions, int[] relays, int slot) {
		this.name = name;
		this.functions = functions;
		this.relays = relays;
		this.slot = slot;
	}

	@Override
	public String toString() { return name; }
}
