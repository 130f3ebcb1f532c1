/*
 * Counts how many bytes a String, or a range of it, takes once encoded as UTF-8, without encoding
 * it. It walks the UTF-16 chars once and adds one to four bytes per char or surrogate pair.
 */
package bytebuffer;

public final class Utf8Utils {
    public static long size(String str) {
        return size(str, 0, str.length());
    }

    /**
     * Checks null, then beginIndex, then order, then the upper bound, and throws
     * IllegalArgumentException on the first failure. For example, "a€😀" gives 1 for 'a', 3 for '€'
     * (8364) and 4 for the surrogate pair, so 8.
     */
    public static long size(String string, int beginIndex, int endIndex) {
        if (string == null) {
            throw new IllegalArgumentException("string == null");
        } else if (beginIndex < 0) {
            throw new IllegalArgumentException("beginIndex < 0: " + beginIndex);
        } else if (endIndex < beginIndex) {
            throw new IllegalArgumentException("endIndex < beginIndex: " + endIndex + " < " + beginIndex);
        } else if (endIndex <= string.length()) {
            long result = 0;
            int i = beginIndex;
            while (i < endIndex) {
                long charCount;
                char c = string.charAt(i);
                // Chars 0 to 127 take one byte.
                if (c < 128) {
                    result++;
                } else {
                    // Chars from 128 up to 2047 take two bytes, and other non-surrogate chars take
                    // three.
                    if (c < 2048) {
                        charCount = 2;
                    } else if (c >= Character.MIN_SURROGATE && c <= Character.MAX_SURROGATE) {
                        // surrogate: a valid pair takes four bytes, a lone one counts as one
                        int low = i + 1 < endIndex ? string.charAt(i + 1) : 0;
                        if (c > Character.MAX_HIGH_SURROGATE || low < Character.MIN_LOW_SURROGATE || low > Character.MAX_LOW_SURROGATE) {
                            result++;
                            i++;
                        } else {
                            result += 4;
                            i += 2;
                        }
                        // The continue skips the shared i++ at the end of the loop, because this
                        // branch has already moved i by one or two.
                        continue;
                    } else {
                        charCount = 3;
                    }

                    result += charCount;
                }
                i++;
            }

            return result;
        } else {
            throw new IllegalArgumentException("endIndex > string.length: " + endIndex + " > " + string.length());
        }
    }
}
