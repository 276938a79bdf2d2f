package org.glassfish.jersey.examples.servlet;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

/**
 * A resource in a Jersey examples package, which counts as a user package.
 */
@Path("example")
public class ExampleResource {

    @GET
    public String get() {
        return "example";
    }
}
