/*
 * Five debug message levels, from the most severe to the most detailed.
 */
package ixveza;

// The levels of a debug message; DebugLogger maps each to its rank (SEVERE 1 .. DEVELOPER 5).
public enum LogLevel {
	SEVERE, WARNING, INFO, DEBUG, DEVELOPER
}
