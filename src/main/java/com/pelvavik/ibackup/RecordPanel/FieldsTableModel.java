/*
 * Adapts a list of AccountField objects to a two-column Swing table. Column 0 shows the field
 * type. Column 1 shows the value, rendered by a FieldRenderer chosen from the field's client
 * identifier. Only value cells of DataTap fields are editable. An edit reads the format number
 * from extra1, then validates and converts the input with DataTapValueFormat. It writes the result
 * through DataTapApp and updates the in-memory field only when that write returns nonzero. The
 * list is held by reference, and setFields fires no table-change event.
 */
package com.pelvavik.ibackup.RecordPanel;

import com.pelvavik.ibackup.Globals;
import com.pelvavik.ibackup.Log;
import com.pelvavik.ibackup.UIToolKit;
import com.pelvavik.ibackup.datatap.DataTapApp;
import com.pelvavik.ibackup.datatap.DataTapValueFormat;
import com.pelvavik.ibackup.entities.AccountField;

import java.util.List;

import javax.swing.table.AbstractTableModel;

class FieldsTableModel extends AbstractTableModel {

    /**
     * Null until setFields is called; each accessor below treats null as an empty table.
     */
    protected List<AccountField> fields = null;

    public FieldsTableModel() {
    }

    public List<AccountField> getFields() {
        return fields;
    }

    public void setFields(List<AccountField> fields) {
        this.fields = fields;
    }

    @Override
    public String getColumnName(int col) {
        // Any column other than 0 is named "Value", so only columns 0 and 1 are expected.
        return col == 0 ? "Field" : "Value";
    }

    @Override
    public int getRowCount() {
        return fields != null ? fields.size() : 0;
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public Object getValueAt(int row, int col) {
        Object ret = null;

        // A row past the end of the list, or a null entry, yields null rather than throwing.
        if (fields != null && row < fields.size()) {
            AccountField field = fields.get(row);
            if (field != null) {
                ret = col == 0 ? field.getType() : renderFieldValue(field);
            }
        }

        return ret;
    }

    private String renderFieldValue(AccountField field) {
        String ret = null;

        try {
            if (field != null) {
                // A new renderer is built on every call, chosen by the field's client identifier.
                FieldRenderer renderer = FieldRenderer.createFieldRenderer(field.getClientIdentifier());
                ret = renderer.renderFieldValue(field);
            }
        } catch (Exception ex) {
            // Any rendering failure is logged and the cell value stays null.
            Log.error("Could not render field format.", ex);
        }

        return ret;
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        boolean ret = false;

        if (1 == col && fields != null && row < fields.size()) {
            AccountField field = fields.get(row);

            if (field != null) {
                // Only fields whose client identifier equals the DataTap identifier get an
                // editable value cell; column 0 is never editable.
                if (field.getClientIdentifier() == Globals.clientIdentifierDataTap) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    @Override
    public void setValueAt(Object value, int row, int col) {

        Log.debug("FieldsTableModel.setValueAt(" + value.toString() + "," + row + "," + col + ")");

        try {

            if (fields != null && row < fields.size()) {
                DataTapApp app = new DataTapApp();

                AccountField field = fields.get(row);

                // Retrieve the format information for the value about to be changed.
                if (field != null) {
                    if (field.getExtra1() != null) {
                        // extra1 holds the DataTap format code as a decimal string; a non-numeric
                        // value throws NumberFormatException, which is caught below and shown in
                        // the dialog.
                        int fieldFormat = Integer.parseInt(field.getExtra1());

                        DataTapValueFormat valueFormat = new DataTapValueFormat(fieldFormat);

                        // Convert gui value into a format that can be stored in the DB.
                        if (valueFormat.isValidFormat(value.toString())) {

                            String newValue = valueFormat.toInternalRepresentation(value);

                            // The database is written first, and the in-memory field is updated
                            // only afterwards.
                            int result = app.updateAccountField(field.getClientIdentifier(), field.getAccountIdentifier(), field.getType(), newValue);

                            // A zero result leaves the in-memory value unchanged, so the table
                            // keeps showing the old value.
                            if (result != 0) {
                                field.setValue(newValue);
                            }
                        }

                    } else {
                        throw new Exception("Field format information not found, invalid \n or corrupted form. Please re-sync.");
                    }
                } else {
                    throw new Exception("Field information not found, invalid \n or corrupted form. Please re-sync.");
                }
            }

        } catch (Exception ex) {
            // Every failure in the edit path ends here as an error dialog and does not propagate
            // to the table, including the two missing-information exceptions above.
            UIToolKit.showErrorDialog("Could not edit value. " + ex.getMessage());
        }
    }
}
