package ex;

/**
 * One discovered slot of the chassis: its index, the kind of module in it and its model.
 */
public class Slot
{
	public static enum Type { Switch, DMM, LxiSync, Unknown }

	private final int index;
	private final Type type;
	private final String model;

	public Slot(int index, Type type, String model) {
		this.index = index;
		this.type = type;
		this.model = model;
	}

	public int getIndex() { return index; }
	public Type getType() { return type; }
	/**
	 * Null when the slot has no flash information.
	 */
	public String getModel() { return model; }

	@Override
	public String toString() {
		// Without a model this gives "Slot 3 DMM".
		return "Slot " + index + " " + type + (model == null || model.isEmpty() ? "" : " (" + model + ")");
	}
}
