/*
 * A plain serializable value for one action-bar row. The constructor sets three fixed fields, and
 * only the shown flag can change afterwards.
 */
package me.tellano;

import java.io.Serializable;

/**
 * One row of the action-bar editor: the key the host knows the item by, its shown title, its
 * icon and whether it is shown.
 */
public class ActionBarListEntry implements Serializable {
    /**
     * Kept at 1 so that saved rows still deserialize while the field set stays the same.
     */
    private static final long serialVersionUID = 1L;
    private final String desc;
    private final String title;
    private final int imageId;
    /**
     * This is the only field that is not final, so a row is toggled in place while its key, title
     * and icon stay as constructed.
     */
    private boolean enabled;

    public ActionBarListEntry(String desc, String title, int imageId, boolean enabled) {
        this.desc = desc;
        this.title = title;
        this.imageId = imageId;
        this.enabled = enabled;
    }

    public String getDesc() {
        return desc;
    }

    public String getTitle() {
        return title;
    }

    public int getImageId() {
        return imageId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
