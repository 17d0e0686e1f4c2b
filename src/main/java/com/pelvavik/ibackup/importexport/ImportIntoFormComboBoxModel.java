package com.pelvavik.ibackup.importexport;

import com.pelvavik.ibackup.entities.GroupData;

import java.util.List;

import javax.swing.DefaultComboBoxModel;

/**
 This is the combo box model adapter for the form selection. It lists
 the given forms (groups) as selectable import targets.
 */

public class ImportIntoFormComboBoxModel extends DefaultComboBoxModel { 
        
    public ImportIntoFormComboBoxModel(List<GroupData> groups) {    

        // Set the combo model elements.
                
        if (groups != null && groups.size() > 0) {
            for(GroupData g : groups) {

                addElement(g);
            }                            
        }          
    }         
}
