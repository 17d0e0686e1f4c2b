package com.pelvavik.ibackup;

import com.pelvavik.ibackup.entities.GroupData;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Renders a row of the groups list: the group description with the group's icon, served by the
 * ImageCache. The "All Records" row has an icon of its own.
 */
public class GroupsListCellRenderer extends DefaultListCellRenderer {

    public GroupsListCellRenderer() {
        super();
    }

    /**
     * The value is the description; the icon comes from the GroupData at the same index of the
     * list's GroupsListModel.
     */
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        try {
            if (list.getModel() instanceof GroupsListModel && index >= 0) {
                GroupData group = ((GroupsListModel)list.getModel()).getGroupDataAt(index);
                if (group != null) {
                    setIcon(ImageCache.getInstance().getImageByName(group.getIconName()));
                }
            }
        }
        catch (Exception ex) {
            Log.error("Error in GroupsListCellRenderer, cannot load the group icon.", ex);
        }
        return this;
    }
}
