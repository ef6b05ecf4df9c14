package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Stand-in for ExoPlayer 2.9's HlsMediaSource (that API is not served): only the members the app calls.
 */
/**
 * Reads the playlist: a master playlist's variants make the video group, its EXT-X-MEDIA
 * renditions the audio and subtitle groups; a playlist without EXT-X-ENDLIST is live.
 */
public final class HlsMediaSource implements MediaSource {
    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public Loaded load() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Only this one playlist is read, up to 1 MiB; variant and rendition playlists are never
        // fetched, so a master playlist gives duration 0.
        Loaded loaded = Loaded.read(dataSourceFactory, uri, 1024 * 1024, data);
        String playlist = new String(data.toByteArray(), "UTF-8");
        if (!playlist.startsWith("#EXTM3U")) {
            throw new IOException("Not an HLS playlist: " + uri);
        }
        List<Format> video = new ArrayList<Format>(), audio = new ArrayList<Format>(), text = new ArrayList<Format>();
        double seconds = 0;
        for (String line : playlist.split("\\r?\\n")) {
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                String resolution = attribute(line, "RESOLUTION");
                int width = 0, height = 0;
                if (resolution != null && resolution.contains("x")) {
                    width = Integer.parseInt(resolution.substring(0, resolution.indexOf('x')));
                    height = Integer.parseInt(resolution.substring(resolution.indexOf('x') + 1));
                }
                String bandwidth = attribute(line, "BANDWIDTH");
                // Every variant gets mime video/avc and its running index as id, whatever its
                // CODECS; BANDWIDTH=1280000,RESOLUTION=640x360 gives bitrate 1280000 at 640 by
                // 360.
                video.add(new Format(Integer.toString(video.size()), "video/avc", bandwidth == null ? 0 : Integer.parseInt(bandwidth), width, height, null));
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                String type = attribute(line, "TYPE");
                // CLOSED-CAPTIONS renditions become text/vtt tracks like subtitles; other types
                // are dropped.
                Format format = new Format(attribute(line, "NAME"), "AUDIO".equals(type) ? "audio/mp4a-latm" : "text/vtt", 0, 0, 0, attribute(line, "LANGUAGE"));
                if ("AUDIO".equals(type)) audio.add(format);
                else if ("SUBTITLES".equals(type) || "CLOSED-CAPTIONS".equals(type)) text.add(format);
            } else if (line.startsWith("#EXTINF:")) {
                String duration = line.substring(8);
                seconds += Double.parseDouble(duration.contains(",") ? duration.substring(0, duration.indexOf(',')) : duration);
            }
        }
        if (video.isEmpty()) video.add(new Format("0", "video/mp2t", 0, 0, 0, null));
        loaded.video.add(new TrackGroup(video.toArray(new Format[0])));
        if (!audio.isEmpty()) loaded.audio.add(new TrackGroup(audio.toArray(new Format[0])));
        if (!text.isEmpty()) loaded.text.add(new TrackGroup(text.toArray(new Format[0])));
        loaded.live = !playlist.contains("#EXT-X-ENDLIST");
        loaded.durationMs = (long) (seconds * 1000);
        return loaded;
    }

    private static String attribute(String line, String name) {
        Matcher matcher = Pattern.compile("[:,]" + name + "=(\"([^\"]*)\"|[^,]*)").matcher(line);
        if (!matcher.find()) return null;
        return matcher.group(2) != null ? matcher.group(2) : matcher.group(1);
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /**
         * The policy is ignored.
         */
        public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) {
            return this;
        }

        public HlsMediaSource createMediaSource(Uri uri) {
            return new HlsMediaSource(uri, dataSourceFactory);
        }
    }
}
