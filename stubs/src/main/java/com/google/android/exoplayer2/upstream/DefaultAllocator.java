package com.google.android.exoplayer2.upstream;

/*
 * Stand-in for ExoPlayer 2.9's DefaultAllocator (that API is not served): only the members the app calls.
 */
public final class DefaultAllocator {
    public final int individualAllocationSize;

    /**
     * Only the allocation size is kept, whereas ExoPlayer's allocator uses all three arguments.
     */
    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize, int initialAllocationCount) {
        this.individualAllocationSize = individualAllocationSize;
    }
}
