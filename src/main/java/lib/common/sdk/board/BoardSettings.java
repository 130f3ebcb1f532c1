package lib.common.sdk.board;

import java.util.HashMap;

/**
 * A board request's settings, by name.
 */
public class BoardSettings extends HashMap<String, String> {
}
