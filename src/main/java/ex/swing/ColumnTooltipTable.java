package ex.swing;

import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * A table whose header shows a tooltip for the column under the mouse. Tips are indexed by model
 * column, so they follow columns the user drags to a new place.
 */
public class ColumnTooltipTable extends JTable {
	private static final long serialVersionUID = -1L;

	private String[] toolTips = null;

	public ColumnTooltipTable() {
		super();
	}

	public ColumnTooltipTable(TableModel model) {
		super(model);
	}

	/** One tip per model column; a missing or null tip shows none. */
	public void setToolTips(String[] toolTips) {
		this.toolTips = toolTips;
	}

	@Override
	protected JTableHeader createDefaultTableHeader() {
		// The anonymous header reads toolTips at hover time, so a later setToolTips takes effect
		// with no new header.
		return new JTableHeader(columnModel) {
			private static final long serialVersionUID = -1L;

			@Override
			public String getToolTipText(MouseEvent e) {
				// columnAtPoint gives -1 outside every column, and that case falls through to the
				// default tip.
				int col = columnAtPoint(e.getPoint());
				if (toolTips != null && col >= 0) {
					int modelCol = convertColumnIndexToModel(col);
					// The bounds check lets the array be shorter than the column count.
					if (modelCol >= 0 && modelCol < toolTips.length && toolTips[modelCol] != null)
						return toolTips[modelCol];
				}
				return super.getToolTipText(e);
			}
		};
	}
}
