/*
 * Builds the player pieces for each stream kind. RTMP pairs an RtmpDataSource with the FLV
 * extractor, and fMP4 pairs an Fmp4DataSource with the fragmented MP4 extractor; both are wrapped
 * in a PlayerDataProvider with the caller's callbacks. The third path returns an OrdinaryPlayer
 * instead.
 */
package selnonia.exoplayeradapter_2008004_2010005

import android.content.Context

import selnonia.ExoPlayerFactory
import selnonia.OnErrorCallback
import selnonia.PlayerCallbacks
import selnonia.PlayerInterface
import selnonia.exoplayeradapter_2008004_2010005.flv.FlvExtractor
import selnonia.lowlatencyplayer.DataProvider

import com.google.android.exoplayer2.ext.rtmp.RtmpDataSource
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor

class Factory : ExoPlayerFactory {
    override fun createRtmpDataProvider(callbacks: PlayerCallbacks): DataProvider {
        return PlayerDataProvider(RtmpDataSource(), FlvExtractor(), callbacks)
    }

    override fun createFmp4DataProvider(callbacks: PlayerCallbacks, onErrorCallback: OnErrorCallback): DataProvider {
        return PlayerDataProvider(Fmp4DataSource(onErrorCallback), FragmentedMp4Extractor(), callbacks)
    }

    override fun createOrdinaryPlayer(callbacks: PlayerCallbacks, context: Context): PlayerInterface {
        return OrdinaryPlayer(callbacks, context)
    }
}
