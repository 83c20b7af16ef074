// Stand-in for the ProtocolLib 4.x API (not the real library): only the members this plug-in calls.
package com.comphenix.protocol.injector.server;

// The kind of player object that stands for a client still logging in. The stand-in server only hands out
// players that have joined, so none of them is a TemporaryPlayer.
public class TemporaryPlayer {
}
