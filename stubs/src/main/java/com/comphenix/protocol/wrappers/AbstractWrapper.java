// Stand-in for the ProtocolLib 4.x API (not the real library): only the members this plug-in calls.
package com.comphenix.protocol.wrappers;

// Base of the wrappers around the server's own packet values.
public abstract class AbstractWrapper {
}
