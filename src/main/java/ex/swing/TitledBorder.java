package ex.swing;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * The panel border with a title. A primary border frames a top-level group of a tab with an
 * etched line and a bold title; a secondary border frames a group nested inside one with a
 * thin gray line and a plain title.
 */
public class TitledBorder extends javax.swing.border.TitledBorder {
	private static final long serialVersionUID = -1L;

	public enum Type {
		Primary,
		Secondary
	}

	public TitledBorder(String title) {
		this(title, Type.Primary);
	}

	public TitledBorder(String title, Type type) {
		// lineFor is static because it runs before the superclass constructor has finished.
		super(lineFor(type), title);
		// A look and feel may lack this key. Label.font comes next; if neither is set, the default
		// title font stays.
		Font font = UIManager.getFont("TitledBorder.font");
		if (font == null)
			font = UIManager.getFont("Label.font");
		if (font != null)
			setTitleFont(font.deriveFont(type == Type.Primary ? Font.BOLD : Font.PLAIN));
	}

	private static Border lineFor(Type type) {
		if (type == Type.Secondary)
			return BorderFactory.createLineBorder(Color.GRAY);
		return BorderFactory.createEtchedBorder();
	}
}
