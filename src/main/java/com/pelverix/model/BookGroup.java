/*
 * Names a shelf folder identified by groupId.
 */
package com.pelverix.model;

import com.core.sdk.ui.adapter.AdapterEntity;

// A group (folder) of the bookshelf.
public class BookGroup implements AdapterEntity {

    private int groupId;

    private String groupName;

    /**
     * groupId stays 0 until setGroupId is called.
     */
    public BookGroup(String groupName) {
        this.groupName = groupName;
    }

    public BookGroup(int groupId, String groupName) {
        this.groupId = groupId;
        this.groupName = groupName;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    /** A copy of this group. */
    public BookGroup cloneSlef() {
        // Builds a new instance from both fields, so changing the copy's id leaves the original
        // untouched.
        return new BookGroup(groupId, groupName);
    }
}
