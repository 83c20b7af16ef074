/*
 * Wraps an AimJitterCheck job in a Runnable whose run body is empty.
 */
package ixveza;

class JobRunner implements Runnable {
	final AimJitterCheck job;
	JobRunner(AimJitterCheck job) {this.job = job;} 
	@Override public void run() {
	}
}
