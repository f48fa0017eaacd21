/*
 * Checked exception that carries an indenter's message when the nesting of a phrase does not
 * balance.
 */
package belrorel;

/**
 * Thrown by an indenter when the nesting of the phrase does not balance.
 */
public class JCException extends Exception {
  public JCException(String message) {
    super(message);
  }
}
