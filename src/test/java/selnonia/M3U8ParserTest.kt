/*
 * Checks M3U8Parser.parse on inline playlist text and on the /hls/ts resource. It covers segments
 * and their sequence numbers, live versus VOD, low-latency parts with an init map, variants of a
 * multivariant playlist, and text that is not a playlist.
 */
package selnonia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import selnonia.lowlatencyplayer.Fragment
import selnonia.lowlatencyplayer.M3U8Parser
import selnonia.lowlatencyplayer.PlaylistInfo
import selnonia.lowlatencyplayer.Segment

class M3U8ParserTest {
    private val parser = M3U8Parser()

    @Test
    fun liveAndVodMediaPlaylists() {
        val live = parser.parse("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:100\n" +
                "#EXTINF:2.0,\nlive100.ts\n#EXTINF:1.5,\nlive101.ts\n")!!.playlist!!
        // Each segment's name is its URI without the extension. Its number starts at the media
        // sequence, 100, and goes up by one per segment.
        assertEquals(listOf(Segment("live100", 2.0f, "live100.ts", 100), Segment("live101", 1.5f, "live101.ts", 101)), live.segments)
        assertEquals(100, live.id)
        assertEquals(2.0f, live.targetDuration)
        assertEquals("", live.type)
        // A live playlist has no end tag, so its type is empty and endList is null rather than
        // false.
        assertNull(live.endList)

        val vod = parser.parse(javaClass.getResource("/hls/ts/index.m3u8")!!.readText())!!.playlist!!
        assertEquals(3, vod.segments.size)
        assertEquals("VOD", vod.type)
        assertEquals(true, vod.endList)
    }

    @Test
    fun lowLatencyPlaylistWithPartsAndAMap() {
        val playlist = parser.parse("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-PART-INF:PART-TARGET=0.5\n" +
                "#EXT-X-MAP:URI=\"init.mp4\"\n#EXT-X-MEDIA-SEQUENCE:7\n" +
                "#EXT-X-PART:DURATION=0.5,URI=\"seg7.0.m4s\",INDEPENDENT=YES\n#EXT-X-PART:DURATION=0.5,URI=\"seg7.1.m4s\"\n" +
                "#EXTINF:1.0,\nseg7.m4s\n#EXT-X-PART:DURATION=0.5,URI=\"seg8.0.m4s\",INDEPENDENT=YES\n")!!.playlist!!
        assertEquals("init.mp4", playlist.initUrl)
        assertEquals(0.5f, playlist.partTargetDuration)
        // Each part takes the number of the segment it belongs to and its index within that
        // segment. The part after the last full segment starts segment 8 at index 0, and a part
        // without INDEPENDENT is false. The full segment seg7.m4s is not among the fragments.
        assertEquals(listOf(
            Fragment("seg7", 0.5f, "seg7.0.m4s", 7, 0, true),
            Fragment("seg7", 0.5f, "seg7.1.m4s", 7, 1, false),
            Fragment("seg8", 0.5f, "seg8.0.m4s", 8, 0, true)), playlist.fragments)
    }

    @Test
    fun multivariantPlaylistAndTextThatIsNoPlaylist() {
        val manifest = parser.parse("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow/index.m3u8\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=2000000\nhigh/index.m3u8\n")!!
        assertEquals(listOf(PlaylistInfo("low/index.m3u8"), PlaylistInfo("high/index.m3u8")), manifest.multiVariantPlaylist!!.playlists)
        // A multivariant playlist has variants but no media playlist.
        assertNull(manifest.playlist)
        // Text that is not a playlist parses to null instead of throwing.
        assertNull(parser.parse("<html>not found</html>"))
    }
}
