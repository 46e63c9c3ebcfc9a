/*
 * Checks that ExoVideoHelper.createMediaSource chooses the ExoPlayer source type from the form of
 * the URL: .mpd gives DASH, an .ism/Manifest path gives Smooth Streaming, .m3u8 gives HLS, and
 * anything else, such as .mp4, gives a progressive source.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExoVideoHelperTest {
    @Test
    public void buildsTheSourceTypeOfEachUrlKind() {
        ExoVideoHelper helper = new ExoVideoHelper(RuntimeEnvironment.getApplication());
        // Nothing here prepares the sources, so the address only has to parse and is never
        // contacted.
        String base = "http://localhost:1/live/";
        assertTrue(helper.createMediaSource(Uri.parse(base + "a.mpd")) instanceof DashMediaSource);
        assertTrue(helper.createMediaSource(Uri.parse(base + "a.ism/Manifest")) instanceof SsMediaSource);
        assertTrue(helper.createMediaSource(Uri.parse(base + "a.m3u8")) instanceof HlsMediaSource);
        assertTrue(helper.createMediaSource(Uri.parse(base + "a.mp4")) instanceof ProgressiveMediaSource);
    }
}
