package X;

import java.util.ArrayList;
import java.util.List;

import me.tellano.main.InstaXtreme;

/**
 * Stand-in for the host app's mark-seen calls. The host sends a seen receipt only while the
 * add-on's shouldMark is raised; each call records what it marked, with that flag.
 */
public class _2ya {
    public static final List<String> marked = new ArrayList<>();

    public static void A03(String threadKey, String itemId, String clientContext, long timestamp) {
        marked.add("seen " + threadKey + "/" + itemId + " shouldMark=" + InstaXtreme.shouldMark);
    }

    public static void customShit(String threadKey, _38P.MessageId id, _2Z5 params) {
        marked.add("expiring " + threadKey + "/" + id.A00);
    }
}
