/*
 * Turns the text of an HLS playlist into a Manifest, holding either a list of variant playlist
 * URIs or one media playlist with segments, partial segments and header values. Each text line is
 * handed to TagFactory, and only lines it recognises are kept, so "the next entry" below means the
 * next recognised line, not the next text line. Value types are registered with the factories
 * whenever a parser is constructed, and parse relies on those types when it casts values.
 */
package selnonia.lowlatencyplayer

class M3U8Parser {
    companion object {
        // Looks up the first entry whose name is the very same string instance.
        private fun findTag(list: List<TagOrAttribute<*>>, name: String): TagOrAttribute<*>? {
            return list.firstOrNull { item -> item.name === name }
        }
    }

    init {
        // Register the value types of the known attributes and tags.
        AttributeFactory.register("PART-TARGET", Type.Float)
        AttributeFactory.register("INDEPENDENT", Type.Bool)
        AttributeFactory.register("DURATION", Type.Float)
        AttributeFactory.register("URI", Type.String)

        TagFactory.register("M3U", Type.Void)
        TagFactory.register("VERSION", Type.Int)
        TagFactory.register("STREAM-INF", Type.Attributes)
        TagFactory.register("TARGETDURATION", Type.Float)
        TagFactory.register("MEDIA-SEQUENCE", Type.Int)
        TagFactory.register("PLAYLIST-TYPE", Type.String)
        TagFactory.register("ENDLIST", Type.Void)
        TagFactory.register("MAP", Type.Attributes)
        TagFactory.register("INF", Type.Float)
        TagFactory.register("PART-INF", Type.Attributes)
        TagFactory.register("PART", Type.Attributes)
        TagFactory.register("", Type.String)
    }

    fun parse(manifest: String): Manifest? {
        val lines = ArrayList<TagOrAttribute<*>>()
        manifest.split("\n").forEach { line ->
            val tag = TagFactory.get(line)
            if (tag != null) {
                lines.add(tag)
            }
        }

        val beginTag = findTag(lines, "M3U")
        // Returns null when there is no M3U entry or its value is anything other than true.
        if (beginTag?.value != true) {
            return null
        }

        // If any STREAM-INF entry is present, the text is treated as a multivariant playlist and
        // no segments are read.
        if (lines.any { it.name == "STREAM-INF" }) {
            val playlists = ArrayList<PlaylistInfo>()
            for (i in lines.indices) {
                val tag = lines[i]
                if (tag.name == "STREAM-INF") {
                    // The entry that follows STREAM-INF is taken as that variant's URI.
                    val uri = lines[i + 1]
                    playlists.add(PlaylistInfo(uri.value as String))
                }
            }
            val multiVariantPlaylist = MultiVariantPlaylist(playlists)
            return Manifest(multiVariantPlaylist = multiVariantPlaylist)
        }

        val segments = ArrayList<Segment>()
        val mediaSequence = findTag(lines, "MEDIA-SEQUENCE")
        // Segment numbering starts at MEDIA-SEQUENCE, or at 0 if it is absent; with MEDIA-SEQUENCE
        // 100 and three INF entries the segments get indexes 100, 101 and 102.
        var segmentIndex = mediaSequence?.value as Int? ?: 0
        var i = 0
        while (i < lines.size) {
            if (lines[i].name == "INF") {
                val tag = lines[i]
                val uri = lines[i + 1]
                val url = uri.value as String
                val dotIndex = url.lastIndexOf(".")
                // The id is the URL up to its last dot, so "seg105.ts" gives the id "seg105".
                val id = url.substring(0, dotIndex)
                segments.add(Segment(id, tag.value as Float, url, segmentIndex))
                segmentIndex++
            }
            i++
        }

        val fragments = ArrayList<Fragment>()
        var fragmentSegmentIndex = -1
        lines.filter { it.name == "PART" }
            .forEach { fragmentTag ->
                val uri = findTag(fragmentTag.value as List<TagOrAttribute<*>>, "URI")?.value as String? ?: return@forEach
                // Dropping the last two dot-separated pieces gives the segment id, and the
                // second-to-last piece is the part number: "seg105.2.ts" gives id "seg105" and
                // part 2.
                val splits = uri.split(".")
                val segmentId = splits.dropLast(2).joinToString(".")
                val foundIndex = segments.firstOrNull { segment -> segment.id == segmentId }?.index
                // A part whose segment is listed takes that segment's index, which is also
                // remembered. Otherwise it takes the last remembered index plus one, because it
                // belongs to a segment that has no INF entry yet. If no segment has been matched
                // yet, that gives -1 + 1 = 0.
                val defaultSegmentIndex = if (foundIndex != null) {
                    fragmentSegmentIndex = foundIndex
                    fragmentSegmentIndex
                } else {
                    fragmentSegmentIndex + 1
                }
                val duration = findTag(fragmentTag.value, "DURATION")?.value as Float?
                val partNumber = splits[splits.size - 2]
                val fragment = Fragment(
                    segmentId,
                    duration ?: 0.0f,
                    uri,
                    defaultSegmentIndex,
                    partNumber.toInt(),
                    findTag(fragmentTag.value, "INDEPENDENT")?.value as Boolean? ?: false
                )
                fragments.add(fragment)
            }

        // Missing header values fall back to defaults: the id and sequence 0, type "", target
        // duration 0.0, and null for the part target, init URL and endList.
        val playlist = Playlist(
            id = mediaSequence?.value as Int? ?: 0,
            type = findTag(lines, "PLAYLIST-TYPE")?.value as String? ?: "",
            targetDuration = findTag(lines, "TARGETDURATION")?.value as Float? ?: 0.0f,
            partTargetDuration = findTag(lines, "PART-INF")?.let {
                findTag(it.value as List<TagOrAttribute<*>>, "PART-TARGET")
            }?.value as Float?,
            initUrl = findTag(lines, "MAP")?.let {
                findTag(it.value as List<TagOrAttribute<*>>, "URI")
            }?.value as String?,
            segments = segments,
            fragments = fragments,
            endList = findTag(lines, "ENDLIST")?.value as Boolean?
        )
        return Manifest(playlist = playlist)
    }
}
