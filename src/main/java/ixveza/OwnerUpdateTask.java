/*
 * Calls decayViolations on its BlockPlaceListener each time it runs.
 */
package ixveza;

class OwnerUpdateTask implements Runnable {

	final BlockPlaceListener owner;

	OwnerUpdateTask(BlockPlaceListener owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.decayViolations();
	}

}
