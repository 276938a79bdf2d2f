package weblogic.jaxrs.example;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.Response;

/**
 * GETs the URL given as the argument with the client that {@link ClientBuilder} provides.
 */
public final class ClientExample {

    private ClientExample() {
    }

    public static void main(final String[] args) {
        final Client client = ClientBuilder.newClient();
        try {
            System.out.println("Client: " + client.getClass().getName());
            final Response response = client.target(args[0]).request().get();
            System.out.println("Response: " + response.getStatus() + " " + response.readEntity(String.class));
        } finally {
            client.close();
        }
    }
}
