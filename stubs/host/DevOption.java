package host;

/**
 * Stand-in for one of the host app's developer options: its key, title, default value, choices
 * and change callback.
 */
public class DevOption {
    public final String key;
    public final OptionTitle title;
    public final Boolean defaultValue;
    public final String[] values;
    public final DevOptionCallback callback;

    public DevOption(String key, OptionTitle title, Boolean defaultValue, String[] values, DevOptionCallback callback) {
        this.key = key;
        this.title = title;
        this.defaultValue = defaultValue;
        this.values = values;
        this.callback = callback;
    }
}
