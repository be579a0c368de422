package ex.util;

import java.text.NumberFormat;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer that shows a {@link Number} through a {@link NumberFormat}, right aligned.
 * Any other value is shown as its string, an empty cell as nothing.
 */
public class NumberFormatRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = -1L;

	private final NumberFormat format;

	public NumberFormatRenderer(NumberFormat format) {
		super();
		this.format = format;
		// Set once here; setValue never changes the alignment.
		setHorizontalAlignment(SwingConstants.RIGHT);
	}

	@Override
	protected void setValue(Object value) {
		// Non-numbers and null go to the default handling.
		if (value instanceof Number)
			setText(format.format(value));
		else
			super.setValue(value);
	}
}
