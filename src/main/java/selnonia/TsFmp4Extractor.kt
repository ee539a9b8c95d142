/*
 * Puts a TS extractor and a fragmented MP4 extractor behind one Extractor and forwards calls to
 * whichever one setType picks. Both receive the same output in init. Until a type is set, read
 * returns RESULT_CONTINUE without consuming input, sniff returns false, and release and seek do
 * nothing.
 */
package selnonia

import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.mp4.FragmentedMp4Extractor
import androidx.media3.extractor.ts.TsExtractor

import selnonia.lowlatencyplayer.SegmentType

import java.io.IOException

class TsFmp4Extractor: Extractor {
    private var activeExtractor: Extractor? = null
    private val tsExtractor = TsExtractor()
    private val fmp4Extractor = FragmentedMp4Extractor()

    override fun init(output: ExtractorOutput) {
        tsExtractor.init(output)
        fmp4Extractor.init(output)
    }

    @Throws(IOException::class)
    override fun read(input: ExtractorInput, seekPosition: PositionHolder): Int {
        // Returning RESULT_CONTINUE with no extractor chosen lets the caller keep calling without
        // consuming input until a type is known.
        activeExtractor?: return Extractor.RESULT_CONTINUE
        return activeExtractor!!.read(input, seekPosition)
    }

    override fun release() {
        activeExtractor?: return
        activeExtractor!!.release()
    }

    override fun seek(position: Long, timeUs: Long) {
        activeExtractor?: return
        activeExtractor!!.seek(position, timeUs)
    }

    @Throws(IOException::class)
    override fun sniff(input: ExtractorInput): Boolean {
        activeExtractor?: return false
        return activeExtractor!!.sniff(input)
    }

    /**
     * The first non-None type wins and is never replaced. None leaves the choice open, so the
     * sequence None, TS, MP4 ends with the TS extractor active.
     */
    fun setType(type: SegmentType){
        if(this.activeExtractor != null)
            return

        this.activeExtractor = when(type)
        {
            SegmentType.None -> return
            SegmentType.MP4 -> this.fmp4Extractor
            SegmentType.TS -> this.tsExtractor
        }
    }

}
