/*
 * Holds a mutable integer count for one PlayerData, starting at zero.
 */
package ixveza;

public class Counter {
    final PlayerData owner;
    public int count;

    public Counter(PlayerData owner) {
        this.owner = owner;
        this.count = 0;
    }
}
