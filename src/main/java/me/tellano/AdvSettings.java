/*
 * Subclass that passes the delegate to its superclass constructor and adds nothing else.
 */
package me.tellano;

import X._3Is;

import com.dalnera.profile.fragment.UserDetailDelegate;

public class AdvSettings extends _3Is {
    public AdvSettings(final UserDetailDelegate userDetailDelegate) {
        super(userDetailDelegate);
    }
}
