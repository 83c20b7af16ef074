/*
 * Declares a public class with no fields or methods.
 */
package ixveza;

public class EmptyMarker {
    
}
