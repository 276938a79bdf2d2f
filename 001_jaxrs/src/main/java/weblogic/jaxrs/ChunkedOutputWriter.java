package weblogic.jaxrs;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;

import org.glassfish.jersey.server.ChunkedOutput;

/**
 * {@link MessageBodyWriter} of {@link ChunkedOutput} entities.
 * <p/>
 * The chunks are not written here: the runtime keeps the response open and the {@link ChunkedOutput}
 * writes and flushes each chunk as the resource writes it, until it is closed. This writer only sends
 * the status and headers at once, so that the client sees the response start before the first chunk.
 */
@Produces("*/*")
public class ChunkedOutputWriter implements MessageBodyWriter<ChunkedOutput<?>> {

    @Override
    public boolean isWriteable(final Class<?> type, final Type genericType, final Annotation[] annotations,
            final MediaType mediaType) {
        return ChunkedOutput.class.isAssignableFrom(type);
    }

    @Override
    public long getSize(final ChunkedOutput<?> chunkedOutput, final Class<?> type, final Type genericType,
            final Annotation[] annotations, final MediaType mediaType) {
        // the length is not known in advance
        return -1;
    }

    @Override
    public void writeTo(final ChunkedOutput<?> chunkedOutput, final Class<?> type, final Type genericType,
            final Annotation[] annotations, final MediaType mediaType, final MultivaluedMap<String, Object> httpHeaders,
            final OutputStream entityStream) throws IOException {
        entityStream.flush();
    }
}
