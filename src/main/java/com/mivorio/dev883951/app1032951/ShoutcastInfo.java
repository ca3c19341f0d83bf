/*
 * Turns the comma-separated text of a Shoutcast status page into an immutable value. parse strips
 * the tags, splits the line and hands six numbers plus a title to the private constructor, while
 * empty() gives one shared all-zero instance.
 */
package com.mivorio.dev883951.app1032951;

/**
 * A live stream's Shoutcast status, as its 7.html page gives it: "current listeners, status, peak
 * listeners, max listeners, unique listeners, bitrate, song title", inside html/body tags.
 * online and status are the same value (nonzero when the stream is up), as are totalListeners and
 * uniqueListeners.
 */
class ShoutcastInfo {

    /**
     * All counts are zero, so online and status read as down.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(new int[6], "");

    final int currentListeners, online, status, peakListeners, maxListeners, totalListeners,
            uniqueListeners, bitrate;

    private final String name;

    /**
     * values must hold at least six entries in page order; parse always passes exactly six.
     */
    private ShoutcastInfo(final int[] values, final String name) {
        currentListeners = values[0];
        online = status = values[1];
        peakListeners = values[2];
        maxListeners = values[3];
        totalListeners = uniqueListeners = values[4];
        bitrate = values[5];
        this.name = name;
    }

    /** The one "no information" instance; callers compare against it by reference. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Parses a status page, with or without its tags. The song title is the rest of the line, so
     * it may hold commas. A page with fewer than seven fields or a non-number among the first six
     * throws IllegalArgumentException.
     */
    static ShoutcastInfo parse(final String text) {
        // Example: "<html><body>3,1,10,100,7,128,Song, Part 2</body></html>" loses its tags and
        // splits into six numbers and the title "Song, Part 2", because the limit of 7 stops
        // splitting after the sixth comma.
        final String[] fields = text.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a Shoutcast status page: " + text);
        }
        final int[] values = new int[6];
        for (int i = 0; i < values.length; i++) {
            values[i] = Integer.parseInt(fields[i].trim());
        }
        return new ShoutcastInfo(values, fields[6].trim());
    }

    /** The song or stream title; "" when there is none, never null. */
    String getName() {
        return name;
    }
}
