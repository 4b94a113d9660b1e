/*
 * Pairs a fixed host tab with a shown flag that can change, and serializes both with Java
 * serialization.
 */
package me.tellano;

import host.NavbarTab;

import java.io.Serializable;

/**
 * One row of the navbar editor: a host tab and whether it is shown.
 */
public class ListEntry implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Serializing a row also writes this tab, so writing fails unless NavbarTab's class is itself
     * serializable.
     */
    private final NavbarTab item;
    private boolean enabled;

    public ListEntry(NavbarTab item, boolean enabled) {
        this.item = item;
        this.enabled = enabled;
    }

    public NavbarTab getItem() {
        return item;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
