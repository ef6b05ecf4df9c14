package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Stand-in for ExoPlayer 2.9's DefaultTrackSelector (that API is not served): only the members the app calls.
 */
/**
 * Renderers video, audio, text. Per renderer: nothing when disabled; the override when one is set
 * for its groups; else video all tracks of its first group, audio the preferred language (or the
 * first track), text the preferred language (or an undetermined one when allowed, else none).
 */
public class DefaultTrackSelector extends MappingTrackSelector {
    /**
     * The three renderers are fixed in this order, so renderer index 0 is always video, 1 audio
     * and 2 text; ExoPlayer's selector maps groups onto whatever renderers the player has.
     */
    public static final int[] RENDERER_TYPES = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT};

    private Parameters parameters = new ParametersBuilder().build();
    private MappedTrackInfo mappedTrackInfo;
    private TrackSelectionArray selections;
    private Runnable selectionListener;

    public DefaultTrackSelector() {
    }

    /**
     * The adaptive factory is ignored; video takes all tracks of its first group either way.
     */
    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }

    public static final class SelectionOverride {
        public final int groupIndex;
        public final int[] tracks;
        public final int length;

        public SelectionOverride(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            // Tracks keep the caller's order here, while ExoPlayer's override sorts them.
            this.tracks = tracks.clone();
            this.length = tracks.length;
        }
    }

    public static final class Parameters {
        final String preferredAudioLanguage, preferredTextLanguage;
        final boolean selectUndeterminedTextLanguage;
        final Set<Integer> disabledRenderers;
        final Map<Integer, Map<TrackGroupArray, SelectionOverride>> overrides;

        Parameters(ParametersBuilder b) {
            preferredAudioLanguage = b.preferredAudioLanguage;
            preferredTextLanguage = b.preferredTextLanguage;
            selectUndeterminedTextLanguage = b.selectUndeterminedTextLanguage;
            disabledRenderers = new HashSet<Integer>(b.disabledRenderers);
            overrides = new HashMap<Integer, Map<TrackGroupArray, SelectionOverride>>();
            for (Map.Entry<Integer, Map<TrackGroupArray, SelectionOverride>> e : b.overrides.entrySet()) {
                overrides.put(e.getKey(), new HashMap<TrackGroupArray, SelectionOverride>(e.getValue()));
            }
        }

        public ParametersBuilder buildUpon() {
            ParametersBuilder b = new ParametersBuilder();
            b.preferredAudioLanguage = preferredAudioLanguage;
            b.preferredTextLanguage = preferredTextLanguage;
            b.selectUndeterminedTextLanguage = selectUndeterminedTextLanguage;
            b.disabledRenderers.addAll(disabledRenderers);
            for (Map.Entry<Integer, Map<TrackGroupArray, SelectionOverride>> e : overrides.entrySet()) {
                b.overrides.put(e.getKey(), new HashMap<TrackGroupArray, SelectionOverride>(e.getValue()));
            }
            return b;
        }

        public boolean getRendererDisabled(int rendererIndex) {
            return disabledRenderers.contains(rendererIndex);
        }

        public SelectionOverride getSelectionOverride(int rendererIndex, TrackGroupArray groups) {
            Map<TrackGroupArray, SelectionOverride> map = overrides.get(rendererIndex);
            return map == null ? null : map.get(groups);
        }
    }

    public static final class ParametersBuilder {
        String preferredAudioLanguage, preferredTextLanguage;
        boolean selectUndeterminedTextLanguage;
        final Set<Integer> disabledRenderers = new HashSet<Integer>();
        final Map<Integer, Map<TrackGroupArray, SelectionOverride>> overrides = new HashMap<Integer, Map<TrackGroupArray, SelectionOverride>>();

        public ParametersBuilder() {
        }

        public ParametersBuilder setPreferredAudioLanguage(String language) {
            preferredAudioLanguage = language;
            return this;
        }

        public ParametersBuilder setPreferredTextLanguage(String language) {
            preferredTextLanguage = language;
            return this;
        }

        public ParametersBuilder setSelectUndeterminedTextLanguage(boolean select) {
            selectUndeterminedTextLanguage = select;
            return this;
        }

        /**
         * This setter and the six after it ignore their arguments, so bitrate, size and viewport
         * limits never change a selection.
         */
        public ParametersBuilder setForceLowestBitrate(boolean force) {
            return this;
        }

        public ParametersBuilder setAllowMixedMimeAdaptiveness(boolean allow) {
            return this;
        }

        public ParametersBuilder setAllowNonSeamlessAdaptiveness(boolean allow) {
            return this;
        }

        public ParametersBuilder setMaxVideoSize(int maxVideoWidth, int maxVideoHeight) {
            return this;
        }

        public ParametersBuilder setMaxVideoBitrate(int maxVideoBitrate) {
            return this;
        }

        public ParametersBuilder setExceedVideoConstraintsIfNecessary(boolean exceed) {
            return this;
        }

        public ParametersBuilder setViewportSize(int width, int height, boolean orientationMayChange) {
            return this;
        }

        public ParametersBuilder setRendererDisabled(int rendererIndex, boolean disabled) {
            if (disabled) disabledRenderers.add(rendererIndex);
            else disabledRenderers.remove(rendererIndex);
            return this;
        }

        public ParametersBuilder setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
            Map<TrackGroupArray, SelectionOverride> map = overrides.get(rendererIndex);
            if (map == null) overrides.put(rendererIndex, map = new HashMap<TrackGroupArray, SelectionOverride>());
            map.put(groups, override);
            return this;
        }

        public ParametersBuilder clearSelectionOverrides(int rendererIndex) {
            overrides.remove(rendererIndex);
            return this;
        }

        public ParametersBuilder clearSelectionOverrides() {
            overrides.clear();
            return this;
        }

        public Parameters build() {
            return new Parameters(this);
        }
    }

    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(ParametersBuilder builder) {
        setParameters(builder.build());
    }

    /**
     * Before onTracks has run the parameters are only stored; afterwards the selection is redone
     * at once and the listener is run.
     */
    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
        if (mappedTrackInfo != null) {
            select();
            if (selectionListener != null) selectionListener.run();
        }
    }

    public MappedTrackInfo getCurrentMappedTrackInfo() {
        return mappedTrackInfo;
    }

    /** Called by the player when a source's tracks are known; listener runs after each new selection. */
    public TrackSelectionArray onTracks(List<TrackGroup> video, List<TrackGroup> audio, List<TrackGroup> text, Runnable listener) {
        // ExoPlayer has no onTracks; here each list becomes a new TrackGroupArray on every call,
        // and since these arrays compare by identity, an override only matches if set with the
        // arrays from the current getCurrentMappedTrackInfo().
        mappedTrackInfo = new MappedTrackInfo(RENDERER_TYPES, new TrackGroupArray[] {
                new TrackGroupArray(video.toArray(new TrackGroup[0])),
                new TrackGroupArray(audio.toArray(new TrackGroup[0])),
                new TrackGroupArray(text.toArray(new TrackGroup[0]))});
        selectionListener = listener;
        return select();
    }

    public TrackSelectionArray getSelections() {
        return selections;
    }

    private TrackSelectionArray select() {
        TrackSelection[] result = new TrackSelection[RENDERER_TYPES.length];
        for (int r = 0; r < RENDERER_TYPES.length; r++) {
            TrackGroupArray groups = mappedTrackInfo.getTrackGroups(r);
            if (groups.length == 0 || parameters.getRendererDisabled(r)) continue;
            SelectionOverride override = parameters.getSelectionOverride(r, groups);
            if (override != null && override.groupIndex < groups.length && valid(groups.get(override.groupIndex), override.tracks)) {
                result[r] = new Selection(groups.get(override.groupIndex), override.tracks);
                continue;
            }
            TrackGroup group = groups.get(0);
            if (RENDERER_TYPES[r] == C.TRACK_TYPE_VIDEO) {
                int[] all = new int[group.length];
                for (int t = 0; t < all.length; t++) all[t] = t;
                result[r] = new Selection(group, all);
            } else {
                String preferred = RENDERER_TYPES[r] == C.TRACK_TYPE_AUDIO ? parameters.preferredAudioLanguage : parameters.preferredTextLanguage;
                int track = -1;
                for (int t = 0; t < group.length && track < 0; t++) {
                    String language = group.getFormat(t).language;
                    if (preferred != null && preferred.equals(language)) track = t;
                }
                for (int t = 0; t < group.length && track < 0; t++) {
                    String language = group.getFormat(t).language;
                    if (RENDERER_TYPES[r] == C.TRACK_TYPE_AUDIO
                            || (parameters.selectUndeterminedTextLanguage && (language == null || "und".equals(language)))) track = t;
                }
                if (track >= 0) result[r] = new Selection(group, track);
            }
        }
        return selections = new TrackSelectionArray(result);
    }

    private static boolean valid(TrackGroup group, int[] tracks) {
        for (int track : tracks) {
            if (track < 0 || track >= group.length) return false;
        }
        return tracks.length > 0;
    }

    private static final class Selection implements TrackSelection {
        private final TrackGroup group;
        private final int[] tracks;

        Selection(TrackGroup group, int... tracks) {
            this.group = group;
            this.tracks = tracks;
        }

        public TrackGroup getTrackGroup() {
            return group;
        }

        public int length() {
            return tracks.length;
        }

        public Format getFormat(int index) {
            return group.getFormat(tracks[index]);
        }

        public int indexOf(int indexInTrackGroup) {
            for (int i = 0; i < tracks.length; i++) {
                if (tracks[i] == indexInTrackGroup) return i;
            }
            return C.INDEX_UNSET;
        }
    }
}
