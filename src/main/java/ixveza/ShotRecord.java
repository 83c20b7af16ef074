/*
 * The fields are plain and mutable, with no locking; taskId and moved start at 0 and false, and
 * only active is chosen by the creator.
 */
package ixveza;

/**
 * Shared by a scheduled knockback task and the code that scheduled it: the task's id (set once the
 * task is scheduled, so the task can cancel itself), whether the player was seen moving with the
 * velocity (ProximityTask), and whether the task is still running (EffectTask).
 */
class ShotRecord {
	int taskId;
	boolean moved;
	boolean active;

	ShotRecord(boolean active) {
		this.active = active;
	}
}
