package com.pelvavik.ibackup.importexport;

import com.pelvavik.ibackup.Log;
import com.pelvavik.ibackup.datatap.DataTapApp;
import com.pelvavik.ibackup.entities.GroupData;
import com.pelvavik.ibackup.entities.SuperGroupData;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 This is the combo box renderer for the form selection. Each form is
 shown as "super group/form", which shows group membership.
 */

public class ImportIntoFormComboBoxRenderer extends JLabel implements ListCellRenderer {       
    
    public ImportIntoFormComboBoxRenderer() {
        
        setOpaque(true);
        
        setHorizontalAlignment(CENTER);
        setVerticalAlignment(CENTER);        
    }
    
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

        String text;
        String groupName;
        String superGroupName;
        DataTapApp app;
        SuperGroupData sg;
        GroupData group;
    
        try {
            
            app = new DataTapApp();
                               
            if (isSelected) {
        
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } 
            else {
        
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
    
            // Cleared first, so an entry that is not shown below keeps no text of the previous one.
            setText("");
            group = (GroupData)value;
            if (group != null && group.getExtra1() != null) {
                
                // Look up the super group the form belongs to.
                
                sg = app.getSuperGroup(group.getExtra1());
                if (sg != null) {
                    
                    superGroupName = sg.getDescription();
                    groupName = group.getDescription();
                        
                    text = superGroupName + "/" + groupName;                
                    
                    setText(text);
                    setAlignmentX(LEFT_ALIGNMENT);
            
                    setFont(list.getFont());
                }
            }
        
        } catch(Exception ex) {
        
            Log.error("Error in ImportIntoFormComboBoxRendered.getListCellRendererComponent()", ex);
        }
        
        return this;
    }
}
