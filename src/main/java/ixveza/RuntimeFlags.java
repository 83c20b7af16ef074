/*
 * A single static int decides the switch: it starts at 1, any non-zero value counts as enabled
 * (negative ones too), and bypassed is simply the negation.
 */
package ixveza;

/**
 * Run-time guard: one value for the whole run. ProjectileState, PlayerActionTask,
 * BedrockPlayerChecker and CrackShotListener take their real path while the flag is not zero.
 */
public class RuntimeFlags {
	private static int flag = 1;

	public static int getFlag() {
		return flag;
	}

	public static void setFlag(int flag) {
		RuntimeFlags.flag = flag;
	}

	public static boolean enabled() {
		return getFlag() != 0;
	}

	public static boolean bypassed() {
		return !enabled();
	}
}
