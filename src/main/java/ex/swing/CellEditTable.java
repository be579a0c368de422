package ex.swing;

import java.util.HashMap;
import java.util.Map;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

/**
 * A table that can give single cells their own editor. A cell with an editor in the
 * {@link CellEditorModel} is edited with it; every other cell gets the column's or the type's
 * editor as usual.
 */
public class CellEditTable extends ColumnTooltipTable {
	/**
	 * The value only needs to stay fixed; the class has no other serialized fields.
	 */
	private static final long serialVersionUID = -1L;

	/** Editors keyed by model row and model column. */
	public static class CellEditorModel {
		private final Map<Long, TableCellEditor> editors = new HashMap<Long, TableCellEditor>();

		public void addEditor(int row, int col, TableCellEditor editor) {
			editors.put(key(row, col), editor);
		}

		/** The editor of that cell, or null when it has none. */
		public TableCellEditor getEditor(int row, int col) {
			return editors.get(key(row, col));
		}

		private static Long key(int row, int col) {
			// Row goes in the high 32 bits and column in the low 32. The mask stops a negative
			// column from sign-extending over the row bits. Example: row 1, col 2 gives
			// 0x0000000100000002.
			return Long.valueOf(((long)row << 32) | (col & 0xffffffffL));
		}
	}

	private CellEditorModel rowEditorModel = null;

	public CellEditTable(TableModel model) {
		super(model);
	}

	/**
	 * Replaces the per-cell editors; null removes them all. An edit in progress is cancelled,
	 * because its editor belonged to the rows being replaced.
	 */
	public void setRowEditorModel(CellEditorModel rowEditorModel) {
		if (isEditing())
			getCellEditor().cancelCellEditing();
		this.rowEditorModel = rowEditorModel;
	}

	@Override
	public TableCellEditor getCellEditor(int row, int column) {
		if (rowEditorModel != null) {
			// View indices are turned into model indices, so a cell keeps its editor after sorting
			// or column moves.
			TableCellEditor editor = rowEditorModel.getEditor(convertRowIndexToModel(row),
					convertColumnIndexToModel(column));
			if (editor != null)
				return editor;
		}
		// This covers no per-cell model and cells without their own editor.
		return super.getCellEditor(row, column);
	}
}
