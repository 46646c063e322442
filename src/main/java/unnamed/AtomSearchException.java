/*
 * Empty checked exception; it carries no message or data, only its type.
 */
package unnamed;

public class AtomSearchException extends Exception {
}
