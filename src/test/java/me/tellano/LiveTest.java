/*
 * Tests the live-replay download path. A DASH-style manifest reaches onDownButtonClick inside an
 * ActionResult, and its tracks are faked with ShadowMediaExtractor, so muxing writes the
 * registered sample bytes one after the other. startDownload is also called directly, to check
 * that a manifest which fails to parse reports through the callback. setUp empties storage and
 * grants permission before each test, so files left by other tests cannot satisfy or break the
 * assertions.
 */
package me.tellano;

import static host.Harness.app;
import static host.Harness.freshStorage;
import static host.Harness.grantStorage;
import static host.Harness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.View;

import app.feed.shimmer.ActionResult;
import app.feed.shimmer.User;

import com.hippo.unifile.UniFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import me.tellano.main.InstaXtreme;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    /**
     * The video set lists its representations out of size order (360×640, 720×1280, 480×854),
     * which proves the largest is chosen rather than the first or the last. Audio comes from a
     * separate adaptation set.
     */
    private static final String MANIFEST = "<MPD><Period>"
            + "<AdaptationSet mimeType=\"video/mp4\" maxWidth=\"720\" maxHeight=\"1280\">"
            + "<Representation mimeType=\"video/mp4\" width=\"360\" height=\"640\"><BaseURL>http://cdn/low.mp4</BaseURL></Representation>"
            + "<Representation mimeType=\"video/mp4\" width=\"720\" height=\"1280\"><BaseURL>http://cdn/high.mp4</BaseURL></Representation>"
            + "<Representation mimeType=\"video/mp4\" width=\"480\" height=\"854\"><BaseURL>http://cdn/mid.mp4</BaseURL></Representation>"
            + "</AdaptationSet><AdaptationSet mimeType=\"audio/mp4\">"
            + "<Representation mimeType=\"audio/mp4\"><BaseURL>http://cdn/audio.m4a</BaseURL></Representation>"
            + "</AdaptationSet></Period></MPD>";

    @Before
    public void setUp() {
        freshStorage();
        grantStorage();
    }

    private static void track(String url, MediaFormat format, byte[] samples) {
        // Registers a fake track for exactly this URL. Only high.mp4 and audio.m4a are registered,
        // so reading the low or mid stream would find no track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app(), Uri.parse(url), null), format, samples);
    }

    @Test
    public void liveReplayFromTheDownloadButtonMuxesTheLargestVideoWithTheAudio() throws Exception {
        track("http://cdn/high.mp4", MediaFormat.createVideoFormat("video/avc", 720, 1280), "VIDEO".getBytes());
        track("http://cdn/audio.m4a", MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), "AUDIO".getBytes());
        User bob = new User("2", "bob", "Bob B", null, null, User.FollowStatus.FollowStatusFollowing);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        // The fifth ActionResult argument carries the host.Live wrapper around the manifest;
        // photo, video and carousel are null.
        new onDownButtonClick(new ActionResult(bob, null, null, null, new host.Live(MANIFEST)), screen).onClick(new View(screen));

        // The expected path is <user>/<user>_high.mp4, named after the chosen representation's
        // file.
        File saved = new File(InstaXtreme.defaultDownloadDir, "bob/bob_high.mp4");
        // Muxing runs off the main thread; the "Saved to" toast is the signal that it has
        // finished.
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Saved to " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        // The muxed file is the video samples followed by the audio samples: "VIDEO" + "AUDIO".
        assertArrayEquals("VIDEOAUDIO".getBytes(), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void manifestThatDoesNotParseCallsBackFail() {
        final List<Exception> failures = new ArrayList<>();
        // The Period element is never closed, so parsing fails. success throws, so reaching it
        // would fail the test.
        Live.startDownload("<MPD><Period></MPD>", "bob", new Live.DashCallback() {
            @Override
            public void success(UniFile file) {
                throw new AssertionError("no file expected");
            }

            @Override
            public void fail(Exception e) {
                failures.add(e);
            }
        });
        // The check runs right after startDownload returns, so fail must already have been called,
        // and exactly once.
        assertEquals(1, failures.size());
        // File.list() returns null for a directory that does not exist, so no user folder was
        // created.
        assertNull(new File(InstaXtreme.defaultDownloadDir, "bob").list());
    }
}
