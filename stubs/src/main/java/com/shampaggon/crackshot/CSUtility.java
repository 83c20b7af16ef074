// Stand-in for the CrackShot API (not the real library): only the members this plug-in calls.
package com.shampaggon.crackshot;

// CrackShot's utility object; this plug-in only keeps a field of this type.
public class CSUtility {
}
