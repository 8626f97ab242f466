/*
 * A failure of the server exchange that ends the session's loop.
 */
package unnamed;

public final class ServerException extends Exception {
}
