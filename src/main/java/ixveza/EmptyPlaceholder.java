/*
 * Declares no fields or methods; the class body is empty.
 */
package ixveza;

public class EmptyPlaceholder {
}
