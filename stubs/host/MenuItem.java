package host;

import java.util.Objects;

/**
 * Stand-in for an entry of the host app's menus; two entries of the same type and title are
 * equal.
 */
public class MenuItem {
    public final MenuType type;
    public final String title;

    public MenuItem(MenuType type, String title) {
        this.type = type;
        this.title = title;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MenuItem && ((MenuItem) other).type == type && Objects.equals(((MenuItem) other).title, title);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, title);
    }
}
