/*
 * Declares a byte sink that buffers its writes and is also a Sink and a WritableByteChannel. Each
 * write method returns a BufferedSink, so calls can be chained, and buffer() gives access to the
 * pending bytes.
 */
package bytebuffer;

import java.io.EOFException;
import java.io.OutputStream;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;

public interface BufferedSink extends Sink, WritableByteChannel {
    Buffer buffer();

    BufferedSink emit();

    BufferedSink emitCompleteSegments();

    @Override
    void flush();

    OutputStream outputStream();

    BufferedSink write(ByteString byteString);

    /**
     * This is the only write method here that declares a checked exception, EOFException, which it
     * may throw when the source has fewer than byteCount bytes.
     */
    BufferedSink write(Source source, long byteCount) throws EOFException;

    BufferedSink write(byte[] source);

    BufferedSink write(byte[] source, int offset, int byteCount);

    long writeAll(Source source);

    BufferedSink writeByte(int b);

    BufferedSink writeDecimalLong(long v);

    BufferedSink writeHexadecimalUnsignedLong(long v);

    BufferedSink writeInt(int i);

    BufferedSink writeIntLe(int i);

    BufferedSink writeLong(long v);

    BufferedSink writeLongLe(long v);

    BufferedSink writeShort(int s);

    BufferedSink writeShortLe(int s);

    /**
     * The range overload takes a begin and end index into the string and encodes only that part
     * with the given charset.
     */
    BufferedSink writeString(String str, int beginIndex, int endIndex, Charset charset);

    BufferedSink writeString(String str, Charset charset);

    BufferedSink writeUtf8(String str);

    BufferedSink writeUtf8(String str, int beginIndex, int endIndex);

    BufferedSink writeUtf8CodePoint(int codePoint);
}
