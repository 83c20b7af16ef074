// Stand-in for the QualityArmory API (not the real library): only the members this plug-in calls.
package me.zombie_striker.qg.guns;

// A gun type of QualityArmory, known by its name.
public class Gun {
	private final String name;

	public Gun(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}
}
