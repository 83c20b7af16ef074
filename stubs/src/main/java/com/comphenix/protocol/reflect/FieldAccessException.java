// Stand-in for the ProtocolLib 4.x API (not the real library): only the members this plug-in calls.
package com.comphenix.protocol.reflect;

// Thrown when a packet field cannot be read or written, for instance when the packet has no field at that index.
public class FieldAccessException extends RuntimeException {
	public FieldAccessException(String message) {
		super(message);
	}

	public FieldAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
