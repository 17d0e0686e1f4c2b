/*
 * Builds a RowEditorModel that gives each table row its own cell editor, chosen from the stored
 * format of a group's fields. The entry method dispatches on the client identifier. DataTap groups
 * are loaded through DataTapApp and mapped field by field to text-field or Yes/No combo-box
 * editors. The accounts branch returns null, and any other identifier throws. Rows are offset by
 * one from the group's field list.
 */
package com.pelvavik.ibackup.RecordPanel;

import com.pelvavik.ibackup.Globals;
import com.pelvavik.ibackup.datatap.DataTapApp;
import com.pelvavik.ibackup.entities.GroupData;
import com.pelvavik.ibackup.entities.GroupField;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * Creates a specific class of celleditor based on the nature of the table and
 * the row that is being edited.
 *
 */
public class RowEditorModelFactory {

    /**
     * Returns null when no editors apply: the accounts client, a null group identifier, a missing
     * group, or fewer than two fields. Callers must handle null.
     */
    public static RowEditorModel createRowEditorModelForGroup(int clientIdentifier, String groupIdentifier) throws Exception {
        RowEditorModel ret = null;

        if (Globals.clientIdentifierDataTap == clientIdentifier) {
            ret = getDataTapRowEditorModelForGroup(groupIdentifier);
        } else if (Globals.clientIdentifierAccounts == clientIdentifier) {
            ret = getAccountsRowEditorModelForGroup(groupIdentifier);
        } else {
            throw new Exception("Invalid client identifier intercepted in RowEditorModelFactory, errcode #1718.");
        }

        return ret;
    }

    /**
     * Protected, so the factory is used through its static methods.
     */
    protected RowEditorModelFactory() {
    }

    public static RowEditorModel getDataTapRowEditorModelForGroup(String groupIdentifier) throws Exception {
        RowEditorModel ret = null;

        if (groupIdentifier != null) {
            DataTapApp app = new DataTapApp();
            // A null group leaves ret null.
            GroupData group = app.getGroupHidrated(groupIdentifier);

            if (group != null) {
                // Field #0 gets no row editor; field #i is edited in table row i - 1.
                if (group.getFields() != null && group.getFields().size() > 1) {
                    ret = new RowEditorModel();

                    // Add an editor for each row.
                    for (int i = 1; i < group.getFields().size(); i++) {
                        GroupField field = group.getFields().get(i);
                        // Null fields are skipped, so their row gets no registered editor.
                        if (field != null) {
                            // extra1 must hold a numeric format code; a null or non-numeric value
                            // throws out of this method. For example, with three fields, fields 1
                            // and 2 get editors for rows 0 and 1.
                            DefaultCellEditor cellEditor = createDataTapCellEditorForFieldFormat(Integer.parseInt(field.getExtra1()));
                            ret.addEditorForRow(i - 1, cellEditor);
                        }
                    }
                }
            }
        }

        return ret;
    }

    public static RowEditorModel getAccountsRowEditorModelForGroup(String groupIdentifier) throws Exception {
        return null;
    }

    /**
     * Text, number, date, date-time and memo formats all get a bordered text field, and boolean
     * gets a combo box. Currency and image throw, and any unlisted code returns null.
     */
    private static DefaultCellEditor createDataTapCellEditorForFieldFormat(int format) throws Exception {
        DefaultCellEditor ret = null;

        if (DataTapApp.FieldFormatText == format) {
            ret = new DefaultCellEditor(createEditingTextField());
        } else if (DataTapApp.FieldFormatNumber == format) {
            ret = new DefaultCellEditor(createEditingTextField());
        } else if (DataTapApp.FieldFormatDate == format) {
            ret = new DefaultCellEditor(createEditingTextField());
        } else if (DataTapApp.FieldFormatDateTime == format) {
            ret = new DefaultCellEditor(createEditingTextField());
        } else if (DataTapApp.FieldFormatBoolean == format) {

            // Boolean cells are edited by choosing "Yes" or "No" instead of typing.
            String values[] = new String[2];
            values[0] = new String("Yes");
            values[1] = new String("No");

            ret = new DefaultCellEditor(new JComboBox(values));
        } else if (DataTapApp.FieldFormatMemo == format) {
            ret = new DefaultCellEditor(createEditingTextField());
        } else if (DataTapApp.FieldFormatCurrency == format) {
            throw new Exception("Field format CURRENCY is not supported by this version of the software.");
        } else if (DataTapApp.FieldFormatImage == format) {
            throw new Exception("Field format IMAGE is not supported by this version of the software.");
        }

        return ret;
    }

    private static JTextField createEditingTextField() {
        JTextField tf = new JTextField();

        // Each editor gets a new text field with a light gray line border.
        tf.setBorder(BorderFactory.createLineBorder(Color.lightGray));

        return tf;
    }
}
