package host;

/**
 * Stand-in for the host app's live replay: the broadcast's DASH manifest.
 */
public class Live {
    private final String dashManifest;

    public Live(String dashManifest) {
        this.dashManifest = dashManifest;
    }

    public String getDashManifest() {
        return dashManifest;
    }
}
