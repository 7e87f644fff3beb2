/*
 * Holds the tuning values for RollingResyncBinaryAlignmentEngine as public final fields, filled
 * only through Builder. The builder starts from fixed defaults, defaults() builds them unchanged,
 * and toBuilder copies every field back into a new builder so that one value can be changed. Array
 * fields are assigned by reference in build, from and the setters, so changing such an array
 * afterwards changes every config and builder that shares it.
 */
package com.garmedor.bin.alignment;

/**
 * Configuration for {@link RollingResyncBinaryAlignmentEngine}.
 */
public final class RollingResyncConfig {

    /**
     * Caps the probe and fallback scan length in the engine and is passed to the low-density scan;
     * it is also the only resync window when resyncWindowSizes is empty.
     */
    public final int windowSize;
    public final int searchAhead;
    /**
     * A probe counts as aligned only when its density is strictly below this value; it is also the
     * stopping level for positional extension.
     */
    public final double mismatchThreshold;
    /**
     * Largest span handed to a single extension scan, and also passed through to the positional
     * scans.
     */
    public final int chunkBytes;

    public final int maxAnchorCandidates;
    public final int anchorVerifyBytes;
    public final double minAnchorConfidence;

    /**
     * Candidate anchor lengths; the engine drops nonpositive sizes and those larger than the
     * remaining bytes, then tries the rest largest first.
     */
    public final int[] resyncWindowSizes;

    /**
     * An empty array disables the edit-recovery stage of resync in the engine.
     */
    public final int[] anchorSourceOffsets;
    public final int maxEditRecoveryPrefixBytes;

    /**
     * Neither this group nor the tentativeReanchor group below is read by the engine directly; the
     * whole config is handed to the anchor, edit-recovery and topology helpers.
     */
    public final boolean enableTopologyOptimization;
    public final int minDecompositionLength;
    public final int minEqualityIslandBytes;

    public final int tentativeReanchorMinModified;
    public final int tentativeReanchorWindowSize;
    public final int tentativeReanchorSearchAhead;
    public final int tentativeReanchorVerifyBytes;
    public final double tentativeReanchorMinConfidence;
    public final int[] tentativeReanchorSourceOffsets;
    public final double tentativeReanchorImprovementRatio;
    public final int tentativeReanchorMaxDepth;

    private RollingResyncConfig(Builder b) {
        this.windowSize = b.windowSize;
        this.searchAhead = b.searchAhead;
        this.mismatchThreshold = b.mismatchThreshold;
        this.chunkBytes = b.chunkBytes;
        this.maxAnchorCandidates = b.maxAnchorCandidates;
        this.anchorVerifyBytes = b.anchorVerifyBytes;
        this.minAnchorConfidence = b.minAnchorConfidence;
        this.resyncWindowSizes = b.resyncWindowSizes;
        this.anchorSourceOffsets = b.anchorSourceOffsets;
        this.maxEditRecoveryPrefixBytes = b.maxEditRecoveryPrefixBytes;
        this.enableTopologyOptimization = b.enableTopologyOptimization;
        this.minDecompositionLength = b.minDecompositionLength;
        this.minEqualityIslandBytes = b.minEqualityIslandBytes;
        this.tentativeReanchorMinModified = b.tentativeReanchorMinModified;
        this.tentativeReanchorWindowSize = b.tentativeReanchorWindowSize;
        this.tentativeReanchorSearchAhead = b.tentativeReanchorSearchAhead;
        this.tentativeReanchorVerifyBytes = b.tentativeReanchorVerifyBytes;
        this.tentativeReanchorMinConfidence = b.tentativeReanchorMinConfidence;
        this.tentativeReanchorSourceOffsets = b.tentativeReanchorSourceOffsets;
        this.tentativeReanchorImprovementRatio = b.tentativeReanchorImprovementRatio;
        this.tentativeReanchorMaxDepth = b.tentativeReanchorMaxDepth;
    }

    /**
     * Returns a new instance on each call, so callers get no shared config object apart from the
     * default arrays each new Builder creates.
     */
    public static RollingResyncConfig defaults() {
        return new Builder().build();
    }

    /**
     * Usual way to vary one setting, e.g. config.toBuilder().windowSize(32).build() keeps every
     * other value.
     */
    public Builder toBuilder() {
        return Builder.from(this);
    }

    public static final class Builder {
        /**
         * Defaults apply to every new Builder; from() overwrites all of them.
         */
        private int windowSize = 64;
        private int searchAhead = 65_536;
        private double mismatchThreshold = 0.35;
        private int chunkBytes = 65_536;
        private int maxAnchorCandidates = 32;
        private int anchorVerifyBytes = 1024;
        private double minAnchorConfidence = 1.25;
        /**
         * Already in descending order, though the engine sorts the filtered sizes itself, so the
         * order given here does not matter.
         */
        private int[] resyncWindowSizes = new int[] { 64, 32, 16, 8, 4 };
        /**
         * Non-empty by default, so edit recovery is enabled unless this is set to an empty array.
         */
        private int[] anchorSourceOffsets = new int[] { 64, 128, 256, 512 };
        private int maxEditRecoveryPrefixBytes = 1024;
        private boolean enableTopologyOptimization = true;
        private int minDecompositionLength = 32;
        private int minEqualityIslandBytes = 16;
        private int tentativeReanchorMinModified = 128;
        private int tentativeReanchorWindowSize = 16;
        private int tentativeReanchorSearchAhead = 4096;
        private int tentativeReanchorVerifyBytes = 128;
        private double tentativeReanchorMinConfidence = 0.75;
        private int[] tentativeReanchorSourceOffsets = { 16, 32, 64, 128 };
        private double tentativeReanchorImprovementRatio = 0.30;
        private int tentativeReanchorMaxDepth = 2;

        /**
         * Copies each field one by one, so a field added to the config must also be added here or
         * toBuilder will reset it to its default.
         */
        public static Builder from(RollingResyncConfig c) {
            Builder b = new Builder();
            b.windowSize = c.windowSize;
            b.searchAhead = c.searchAhead;
            b.mismatchThreshold = c.mismatchThreshold;
            b.chunkBytes = c.chunkBytes;
            b.maxAnchorCandidates = c.maxAnchorCandidates;
            b.anchorVerifyBytes = c.anchorVerifyBytes;
            b.minAnchorConfidence = c.minAnchorConfidence;
            b.resyncWindowSizes = c.resyncWindowSizes;
            b.anchorSourceOffsets = c.anchorSourceOffsets;
            b.maxEditRecoveryPrefixBytes = c.maxEditRecoveryPrefixBytes;
            b.enableTopologyOptimization = c.enableTopologyOptimization;
            b.minDecompositionLength = c.minDecompositionLength;
            b.minEqualityIslandBytes = c.minEqualityIslandBytes;
            b.tentativeReanchorMinModified = c.tentativeReanchorMinModified;
            b.tentativeReanchorWindowSize = c.tentativeReanchorWindowSize;
            b.tentativeReanchorSearchAhead = c.tentativeReanchorSearchAhead;
            b.tentativeReanchorVerifyBytes = c.tentativeReanchorVerifyBytes;
            b.tentativeReanchorMinConfidence = c.tentativeReanchorMinConfidence;
            b.tentativeReanchorSourceOffsets = c.tentativeReanchorSourceOffsets;
            b.tentativeReanchorImprovementRatio = c.tentativeReanchorImprovementRatio;
            b.tentativeReanchorMaxDepth = c.tentativeReanchorMaxDepth;
            return b;
        }

        /**
         * Setters store values without validation; a windowSize of 0 or less gives a zero probe
         * length, so the engine skips positional extension and stops the loop if resync also
         * fails.
         */
        public Builder windowSize(int v) {
            windowSize = v;
            return this;
        }

        public Builder searchAhead(int v) {
            searchAhead = v;
            return this;
        }

        public Builder mismatchThreshold(double v) {
            mismatchThreshold = v;
            return this;
        }

        public Builder chunkBytes(int v) {
            chunkBytes = v;
            return this;
        }

        public Builder maxAnchorCandidates(int v) {
            maxAnchorCandidates = v;
            return this;
        }

        public Builder anchorVerifyBytes(int v) {
            anchorVerifyBytes = v;
            return this;
        }

        public Builder minAnchorConfidence(double v) {
            minAnchorConfidence = v;
            return this;
        }

        /**
         * An empty array here makes the engine fall back to windowSize alone.
         */
        public Builder resyncWindowSizes(int[] v) {
            resyncWindowSizes = v;
            return this;
        }

        /**
         * Passing an empty array turns off edit recovery in the engine.
         */
        public Builder anchorSourceOffsets(int[] v) {
            anchorSourceOffsets = v;
            return this;
        }

        public Builder maxEditRecoveryPrefixBytes(int v) {
            maxEditRecoveryPrefixBytes = v;
            return this;
        }

        public Builder enableTopologyOptimization(boolean v) {
            enableTopologyOptimization = v;
            return this;
        }

        public Builder minDecompositionLength(int v) {
            minDecompositionLength = v;
            return this;
        }

        public Builder minEqualityIslandBytes(int v) {
            minEqualityIslandBytes = v;
            return this;
        }

        public Builder tentativeReanchorMinModified(int v) {
            tentativeReanchorMinModified = v;
            return this;
        }

        public Builder tentativeReanchorWindowSize(int v) {
            tentativeReanchorWindowSize = v;
            return this;
        }

        public Builder tentativeReanchorSearchAhead(int v) {
            tentativeReanchorSearchAhead = v;
            return this;
        }

        public Builder tentativeReanchorVerifyBytes(int v) {
            tentativeReanchorVerifyBytes = v;
            return this;
        }

        public Builder tentativeReanchorMinConfidence(double v) {
            tentativeReanchorMinConfidence = v;
            return this;
        }

        public Builder tentativeReanchorSourceOffsets(int[] v) {
            tentativeReanchorSourceOffsets = v;
            return this;
        }

        public Builder tentativeReanchorImprovementRatio(double v) {
            tentativeReanchorImprovementRatio = v;
            return this;
        }

        public Builder tentativeReanchorMaxDepth(int v) {
            tentativeReanchorMaxDepth = v;
            return this;
        }

        /**
         * Later setter calls on this builder do not change the built config's primitive fields,
         * but the arrays stay shared.
         */
        public RollingResyncConfig build() {
            return new RollingResyncConfig(this);
        }
    }
}
