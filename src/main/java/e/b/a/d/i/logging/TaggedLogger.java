/*
 * Logs through android.util.Log under one tag, prefixing every message with the constructor's
 * extra arguments. The enabled level is probed once at construction and cached, so later changes
 * to the tag's log property go unseen; d and v are skipped below that level, while i, w, e and wtf
 * are always passed to Log.
 */
package e.b.a.d.i.logging;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.sdk.client.services.base.annotation.KeepAnnotation;
import app.sdk.client.services.base.util.TagHolder;

import java.util.Locale;

@KeepAnnotation
public class TaggedLogger {

  public final String prefix;
  public final String tag;
  public final TagHolder tagHolder;
  public final int minLevel;

  @KeepAnnotation
  public TaggedLogger(@NonNull String tag, @NonNull String... args) {
    // No arguments give an empty prefix, while "net", "tx" give "[net,tx] " with a trailing space
    // before the message.
    int nArgs = args.length;
    String prefix;
    if (nArgs == 0) {
      prefix = "";
    } else {
      StringBuilder builder = new StringBuilder();
      builder.append('[');
      for (int i = 0; i < nArgs; i++) {
        String arg = args[i];
        // A comma goes in only once something follows the bracket, so an empty first argument
        // suppresses the next comma: "", "x" gives "[x] ".
        if (builder.length() > 1) {
          builder.append(",");
        }
        builder.append(arg);
      }
      builder.append("] ");
      prefix = builder.toString();
    }
    this.prefix = prefix;
    this.tag = tag;
    this.tagHolder = new TagHolder(tag);
    // Lowest level enabled for this tag; ends at ASSERT + 1 if none is.
    int minLevel;
    // With Log.VERBOSE = 2 and Log.ASSERT = 7, a tag enabled from INFO (4) stops the loop at 4.
    for (minLevel = Log.VERBOSE; minLevel <= Log.ASSERT; minLevel++) {
      if (Log.isLoggable(this.tag, minLevel)) {
        break;
      }
    }
    this.minLevel = minLevel;
  }

  @KeepAnnotation
  @NonNull
  public String format(@NonNull String message, @Nullable Object... params) {
    // Without params the message is used verbatim, so a literal % is not read as a format
    // specifier; Locale.US keeps number formatting independent of the device locale.
    if (params != null && params.length > 0) {
      message = String.format(Locale.US, message, params);
    }
    return prefix.concat(message);
  }

  @KeepAnnotation
  public void d(@NonNull String message, @Nullable Object... params) {
    if (isLoggable(Log.DEBUG)) {
      Log.d(tag, format(message, params));
    }
  }

  @KeepAnnotation
  public void e(@NonNull String message, @NonNull Throwable t,
      @Nullable Object... params) {
    Log.e(tag, format(message, params), t);
  }

  @KeepAnnotation
  public void e(@NonNull String message, @Nullable Object... params) {
    Log.e(tag, format(message, params));
  }

  @KeepAnnotation
  @NonNull
  public String getTag() {
    return tag;
  }

  @KeepAnnotation
  public void i(@NonNull String message, @Nullable Object... params) {
    Log.i(tag, format(message, params));
  }

  @KeepAnnotation
  public boolean isLoggable(int level) {
    // With no level enabled minLevel is 8, above every Log level, so this returns false for all of
    // them.
    return minLevel <= level;
  }

  @KeepAnnotation
  public void v(@NonNull String message, @NonNull Throwable t,
      @Nullable Object... params) {
    if (isLoggable(Log.VERBOSE)) {
      Log.v(tag, format(message, params), t);
    }
  }

  @KeepAnnotation
  public void v(@NonNull String message, @Nullable Object... params) {
    if (isLoggable(Log.VERBOSE)) {
      Log.v(tag, format(message, params));
    }
  }

  @KeepAnnotation
  public void w(@NonNull String message, @Nullable Object... params) {
    Log.w(tag, format(message, params));
  }

  @KeepAnnotation
  public void wtf(@NonNull String message, @NonNull Throwable t,
      @Nullable Object... params) {
    Log.wtf(tag, format(message, params), t);
  }

  @KeepAnnotation
  public void wtf(@NonNull Throwable t) {
    Log.wtf(tag, t);
  }
}
