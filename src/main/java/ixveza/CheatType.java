/*
 * Names every check as an enum constant; ordinal values follow this order, so inserting a constant
 * shifts those after it.
 */
package ixveza;

// The checks, one per module in Module.registry.
public enum CheatType {
	BreakSpeed, Map, TileESP, UnlikelyInteract, Elytra, Elytra2, IllegalItem, Ghosthand, FastPlace, XRay, Speed, NoFall, Flight, AutoBow,
	Jump, Knockback, Spider, Accuracy, HeadMove, ImpossibleHit, Angle, PingSpoof, PingCalculator, KillauraML
}
