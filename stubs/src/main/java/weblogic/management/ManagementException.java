/*
 * Stand-in for the application server's class of the same name: the server can't be had here.
 */
package weblogic.management;

/**
 * Checked exception of the management layer, raised when a runtime MBean can't be set up.
 */
public class ManagementException extends Exception {

    private static final long serialVersionUID = 1L;
}
