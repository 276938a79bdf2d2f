/*
 * Serves three GET endpoints under example: fixed text, a sub-resource found through a locator,
 * and a chunked response written by a background thread after the method has returned.
 */
package weblogic.jaxrs.example;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.glassfish.jersey.server.ChunkedOutput;

/**
 * The example's resource: a GET, a sub-resource locator and a chunked response.
 */
@Path("example")
public class ExampleResource {

    /**
     * Number of chunks written, 100 ms apart, so a request to example/chunks takes about 300 ms to
     * finish.
     */
    private static final int CHUNKS = 3;

    @GET
    public String get() {
        return "Hello from the example resource";
    }

    @Path("sub")
    public SubResource locator() {
        return new SubResource();
    }

    @GET
    @Path("chunks")
    public ChunkedOutput<String> chunks() {
        final ChunkedOutput<String> output = new ChunkedOutput<String>(String.class);
        new Thread(() -> {
            try {
                for (int i = 1; i <= CHUNKS; i++) {
                    output.write("chunk " + i + "\n");
                    Thread.sleep(100);
                }
                // Closing ends the chunked response; without it the client keeps waiting for more
                // chunks.
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        return output;
    }

    /**
     * The resource that the locator returns.
     */
    public static class SubResource {

        @GET
        public String get() {
            return "Hello from the sub-resource";
        }
    }
}
