/*
 * Downloads a DASH stream by reading its manifest for one video URL and one audio URL, then
 * remuxing both into a single MP4 file. startDownload stores the caller's callback in a static
 * field, scans the XML and then calls muxing, which reads both sources and reports the finished
 * file or the exception through that stored callback. Because the callback is static, concurrent
 * downloads share one callback and the latest caller receives every report. When the target is a
 * document URI, the MP4 is first written to a cache path and moved afterwards.
 */
package me.tellano;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import androidx.documentfile.provider.DocumentFile;

import com.hippo.unifile.UniFile;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;

import me.tellano.main.InstaXtreme;
import me.tellano.main.StartApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Live {
    private static final String TAG = "instaxtreme";
    /**
     * Written by startDownload and read by muxing, so it must be set before muxing runs.
     */
    private static DashCallback callback;

    public interface DashCallback {
        void success(UniFile file);

        void fail(Exception e);
    }

    /**
     * Copies track 0 of each source into a new MP4: every video sample first, then every audio
     * sample, each with the extractor's own timestamp and flags. It then stops the muxer and hands
     * the file to the callback.
     */
    private static void muxing(String videoUrl, String audioUrl, String name) {
        MediaExtractor videoExtractor = null;
        MediaExtractor audioExtractor = null;
        MediaMuxer muxer = null;
        try {
            boolean shouldMove = false;
            // The target's URI decides whether the muxer can write there directly or must write
            // through the cache.
            UniFile uniFile = InstaXtreme.getFile(videoUrl, name);
            String path;
            if (DocumentFile.isDocumentUri(StartApp.ctx, uniFile.getUri())) {
                // Document URIs can't be written by MediaMuxer directly, so mux into the cache first
                shouldMove = true;
                // Falls back to the internal cache when getExternalCacheDir returns null, for
                // example when external storage is unavailable.
                String cacheDir = StartApp.ctx.getExternalCacheDir() != null ? StartApp.ctx.getExternalCacheDir().getAbsolutePath() : StartApp.ctx.getCacheDir().getAbsolutePath();
                path = cacheDir + "/" + uniFile.getName();
            } else {
                path = uniFile.getFilePath();
            }
            videoExtractor = new MediaExtractor();
            videoExtractor.setDataSource(StartApp.ctx, Uri.parse(videoUrl), null);
            audioExtractor = new MediaExtractor();
            audioExtractor.setDataSource(StartApp.ctx, Uri.parse(audioUrl), null);
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Only track 0 of each source is read, so each source is expected to hold exactly the
            // one track it is used for.
            videoExtractor.selectTrack(0);
            MediaFormat videoFormat = videoExtractor.getTrackFormat(0);
            // Every track must be added before muxer.start; the returned indexes are the ones
            // writeSampleData uses below.
            int videoTrack = muxer.addTrack(videoFormat);
            audioExtractor.selectTrack(0);
            MediaFormat audioFormat = audioExtractor.getTrackFormat(0);
            int audioTrack = muxer.addTrack(audioFormat);


            // Each buffer holds 1 << 18 = 262144 bytes, so a single sample must fit in that size.
            ByteBuffer videoBuffer = ByteBuffer.allocate(1 << 18);
            ByteBuffer audioBuffer = ByteBuffer.allocate(1 << 18);
            MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();

            // Both extractors start from the first sync sample, so the output begins on a
            // decodable frame.
            videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            audioExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            // writeSampleData is only valid between start and stop.
            muxer.start();

            boolean sawVideoEnd = false;
            while (!sawVideoEnd) {
                videoInfo.offset = 0;
                // readSampleData returns a negative size once the source has no samples left,
                // which ends the loop.
                videoInfo.size = videoExtractor.readSampleData(videoBuffer, videoInfo.offset);


                // audioInfo.size is still 0 here, because a new BufferInfo starts at 0 and audio
                // is not read until the next loop, so only the video size decides this test.
                if (videoInfo.size < 0 || audioInfo.size < 0) {
                    sawVideoEnd = true;
                    // Resetting to 0 keeps the negative video size from ending the audio loop
                    // early.
                    videoInfo.size = 0;
                } else {
                    // Timestamps come straight from the source, so the two tracks line up by their
                    // own timing rather than by the order they are written.
                    videoInfo.presentationTimeUs = videoExtractor.getSampleTime();
                    videoInfo.flags = videoExtractor.getSampleFlags();
                    muxer.writeSampleData(videoTrack, videoBuffer, videoInfo);
                    videoExtractor.advance();



                }
            }

            boolean sawAudioEnd = false;
            while (!sawAudioEnd) {
                audioInfo.offset = 0;
                audioInfo.size = audioExtractor.readSampleData(audioBuffer, audioInfo.offset);
                // videoInfo.size was reset to 0 when the video loop ended, so only the audio size
                // matters here.
                if (videoInfo.size < 0 || audioInfo.size < 0) {
                    sawAudioEnd = true;
                    audioInfo.size = 0;
                } else {
                    audioInfo.presentationTimeUs = audioExtractor.getSampleTime();
                    audioInfo.flags = audioExtractor.getSampleFlags();
                    muxer.writeSampleData(audioTrack, audioBuffer, audioInfo);
                    audioExtractor.advance();


                }
            }
            // stop finalizes the MP4 container; until then the file is incomplete.
            muxer.stop();
            muxer.release();

            // A cache-written file is moved to its real target, and the callback receives the URI
            // that moveFile returns.
            if (shouldMove) {
                Uri uri = InstaXtreme.moveFile(path, name);
                UniFile file = UniFile.fromUri(StartApp.ctx, uri);
                callback.success(file);
            } else {
                UniFile file = UniFile.fromFile(new File(path));
                callback.success(file);
            }

        } catch (IOException e) {
            // IOException covers data-source and muxer-creation failures; any other exception is
            // caught below. Both paths report the error and log it.
            callback.fail(e);
            Log.d(TAG, "Mixer Error 1 " + e.getMessage());
        } catch (Exception e) {
            callback.fail(e);
            Log.d(TAG, "Mixer Error 2 " + e.getMessage());
        } finally {
            // Whatever was opened is released, whether the copy finished or failed.
            if (videoExtractor != null) videoExtractor.release();
            if (audioExtractor != null) audioExtractor.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (IllegalStateException e) {
                    // Stopping a half-written file failed; the muxer is stopped now and releases.
                    muxer.release();
                }
            }
        }
    }

    /**
     * Walks the MPD with a pull parser. AdaptationSet tags record the largest width and height,
     * Representation tags decide whether the next BaseURL is video and whether it matches those
     * maximums, and each BaseURL's text goes to videoUrl or audioUrl. The two URLs are then muxed.
     */
    public static void startDownload(String mpdStr, String name, DashCallback callback) {
        Live.callback = callback;
        XmlPullParser parser = Xml.newPullParser();
        String videoUrl = "";
        String audioUrl = "";
        String maxHeight = "";
        String maxWidth = "";
        boolean isVideo = false;
        boolean isBaseUrl = false;
        boolean isHighRes = false;

        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(mpdStr));
            // getEventType reports the current event and next() advances, so every event,
            // including the first START_DOCUMENT, is examined once.
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (parser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        // A Representation without a mimeType keeps the previous isVideo value.
                        if ("Representation".equals(parser.getName())) {
                            String mimeType = parser.getAttributeValue(null, "mimeType");
                            if (mimeType != null) {
                                isVideo = mimeType.equals("video/mp4");
                            }

                            if (isVideo) {
                                String width = parser.getAttributeValue(null, "width");
                                String height = parser.getAttributeValue(null, "height");

                                // Example: AdaptationSet maxWidth=1080 maxHeight=1920 and
                                // Representation width=1080 height=1920 set isHighRes; a 720x1280
                                // Representation in the same set does not.
                                if (maxWidth.equals(width) && maxHeight.equals(height)) {
                                    isHighRes = true;
                                }
                            }
                        } else if ("AdaptationSet".equals(parser.getName())) {
                            // A missing attribute leaves the previous maximum in place.
                            String height = parser.getAttributeValue(null, "maxHeight");
                            if (height != null) {
                                maxHeight = height;
                            }
                            String width = parser.getAttributeValue(null, "maxWidth");
                            if (width != null) {
                                maxWidth = width;
                            }
                        } else if ("BaseURL".equals(parser.getName())) {
                            // Marks the next TEXT event as the URL body.
                            isBaseUrl = true;
                        }
                        break;

                    case XmlPullParser.TEXT:
                        if (isBaseUrl) {
                            // Only the top-resolution video BaseURL goes to videoUrl; every other
                            // BaseURL overwrites audioUrl, so audioUrl holds the last one seen.
                            if (isVideo && isHighRes) {
                                videoUrl = parser.getText();
                                // Cleared so a later BaseURL is not also taken as the top video.
                                isHighRes = false;
                            } else {
                                audioUrl = parser.getText();
                            }
                            isBaseUrl = false;
                        }
                        break;
                }
                parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            callback.fail(e);
            return;

        }
        muxing(videoUrl, audioUrl, name);

    }

}
