/*
 * Describes a closeable response body whose subclasses supply a content type, a byte length and a
 * source; close() hands that source to r8.c_2.d. The nested BomAwareReader turns such a source
 * into characters. On its first read it chooses a charset from a check on the source, wraps the
 * source's stream in an InputStreamReader, and routes that read and every later one through it.
 * Once that reader exists, closing goes through it; before the first read, close acts on the
 * source directly.
 */
package app.net;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class HttpBody implements Closeable {
    
    public abstract q8.t_2 contentType();
    
    // 内容长度
    public abstract long bytesContentLength();
    
    // 获取底层数据源
    public abstract c9.h_2 source();

    // 关闭资源
    @Override
    public void close() {
        r8.c_2.d(source());
    }

    
    // 支持BOM的读取器
    
    public BomAwareReader reader;

    
    // Reader，支持BOM（字节顺序标记）
    public static final class BomAwareReader extends Reader {
        public final c9.h_2 source;
        public final Charset charset;
        /**
         * Set by close and checked at the start of every read.
         */
        public boolean closed;
        /**
         * Null until the first read, then created once and kept, so the charset is fixed for the
         * life of the reader.
         */
        public InputStreamReader delegate;

        public BomAwareReader(c9.h_2 source, Charset charset) {
            this.source = source;
            this.charset = charset;
        }

        @Override
        public void close() throws IOException {
            closed = true;
            Reader delegate = this.delegate;
            // Closing an InputStreamReader also closes the stream it wraps. Before any read there
            // is no delegate, so the source is closed directly.
            if (delegate != null) {
                delegate.close();
            } else {
                source.close();
            }
        }

        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {
            // Reading after close throws even when a delegate still exists.
            if (closed) {
                throw new IOException("Stream closed");
            }
            InputStreamReader delegate = this.delegate;
            if (delegate == null) {
                InputStream stream = source.Q();
                Charset charset = this.charset;
                // 根据BOM确定字符集，没有BOM时使用默认字符集
                switch (source.O(r8.c_2.d)) {
                    // -1 keeps the charset given to the constructor, 0 to 4 replace it, and any
                    // other value raises AssertionError.
                    case -1:
                        break;
                    case 0:
                        charset = StandardCharsets.UTF_8;
                        break;
                    case 1:
                        charset = StandardCharsets.UTF_16BE;
                        break;
                    case 2:
                        charset = StandardCharsets.UTF_16LE;
                        break;
                    case 3:
                        // The UTF-32 charsets are looked up by name only when the stored field is
                        // null, then written back so later readers skip the lookup.
                        charset = k8.a_2.d;
                        if (charset == null) {
                            charset = Charset.forName("UTF-32BE");
                            k8.a_2.d = charset;
                        }
                        break;
                    case 4:
                        charset = k8.a_2.c;
                        if (charset == null) {
                            charset = Charset.forName("UTF-32LE");
                            k8.a_2.c = charset;
                        }
                        break;
                    default:
                        throw new AssertionError();
                }
                // Built from the same stream object taken above, so these reads continue from
                // wherever that check on the source left them.
                delegate = new InputStreamReader(stream, charset);
                this.delegate = delegate;
            }
            return delegate.read(cbuf, off, len);
        }
    }
}
