package com.fenvidex.businesscardreader.recycleswipendrag;

/**
 * A group header among the rows of a custom-field set (see RowData).
 */
public class GroupItem {
    private final String name;

    public GroupItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
