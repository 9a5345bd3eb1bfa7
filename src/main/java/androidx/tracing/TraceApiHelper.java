package androidx.tracing;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.MediaCodecInfo;
import android.media.MediaParser;
import android.media.metrics.TrackChangeEvent;
import android.util.AttributeSet;

import androidx.media3.ui.DefaultTimeBar;
import androidx.viewpager2.widget.ViewPager2;

import java.util.List;

/**
 * Static helpers that wrap single platform API calls so callers don't reference those APIs
 * directly.
 */
public final class TraceApiHelper {

    /** Creates a {@link MediaCodecInfo.VideoCapabilities.PerformancePoint} from the given values. */
    public static MediaCodecInfo.VideoCapabilities.PerformancePoint createPerformancePoint(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    /** Reads up to {@code readLength} bytes from the reader into {@code buffer} at {@code offset}. */
    public static int readInput(MediaParser.InputReader reader, byte[] buffer, int offset, int readLength) throws java.io.IOException {
        // Returns the number of bytes actually read, which may be fewer than readLength, or -1 at
        // end of input.
        return reader.read(buffer, offset, readLength);
    }

    /** Returns the input length reported by the reader. */
    public static long getInputLength(MediaParser.InputReader reader) {
        // The platform reports -1 when the length is unknown.
        return reader.getLength();
    }

    /** Casts the provided object to MediaParser.InputReader. */
    public static MediaParser.InputReader toInputReader(Object provided) {
        // Throws ClassCastException for any other type; null passes through unchanged.
        return (MediaParser.InputReader) provided;
    }

    /** Creates a {@link TrackChangeEvent.Builder} for the given track type. */
    public static TrackChangeEvent.Builder createTrackChangeEventBuilder(int trackType) {
        return new TrackChangeEvent.Builder(trackType);
    }

    /** No-op. */
    public static void doNothing() {
    }

    /** Calls {@link androidx.media3.ui.DefaultTimeBar#setSystemGestureExclusionRects(List)}. */
    public static void setGestureExclusionRects(DefaultTimeBar timeBar, List exclusionRects) {
        timeBar.setSystemGestureExclusionRects(exclusionRects);
    }

    /** Calls {@link ViewPager2#saveAttributeDataForStyleable}. */
    public static void saveAttributeData(
            ViewPager2 viewPager2,
            Context context,
            int[] attrsStyleable,
            AttributeSet attrs,
            TypedArray styleableAttributes,
            int indexAttribute,
            int resourceId) {
        // Both trailing ints are forwarded in order, so swapping them would still compile.
        viewPager2.saveAttributeDataForStyleable(
                context, attrsStyleable, attrs, styleableAttributes, indexAttribute, resourceId);
    }

    /** No-op. */
    public static void doNothingTwo() {
    }
}
