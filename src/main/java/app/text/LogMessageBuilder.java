/*
 * Static helpers that append any number of objects through StringBuilder.append, so a null part
 * becomes "null" and any other part becomes its toString. begin, of and extend share one loop, and
 * join, concat and appendAndBuild finish it as a String.
 */
package app.text;

/**
 * String concatenation helpers for log lines, URLs and paths. The builder forms return a
 * StringBuilder so callers can keep appending; the others return the finished String.
 */
public final class LogMessageBuilder {

    private LogMessageBuilder() {
    }

    public static StringBuilder begin(Object... parts) {
        return appendAll(new StringBuilder(), parts);
    }

    public static StringBuilder of(Object... parts) {
        return begin(parts);
    }

    /**
     * Starts a builder holding text, then the given parts.
     */
    public static StringBuilder extend(String text, Object... parts) {
        return appendAll(new StringBuilder(text), parts);
    }

    public static String join(Object... parts) {
        return begin(parts).toString();
    }

    public static String concat(Object... parts) {
        return join(parts);
    }

    /**
     * Appends onto the caller's builder, so the added text stays in it after the String is
     * returned.
     */
    public static String appendAndBuild(StringBuilder builder, Object... parts) {
        return appendAll(builder, parts).toString();
    }

    private static StringBuilder appendAll(StringBuilder builder, Object... parts) {
        for (Object part : parts) {
            builder.append(part);
        }
        return builder;
    }
}
