package host;

/**
 * Stand-in for the title of one of the host app's developer options.
 */
public class OptionTitle {
    public final String text;

    public OptionTitle(String text) {
        this.text = text;
    }
}
