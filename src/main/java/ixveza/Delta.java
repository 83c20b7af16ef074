/*
 * Bundles an x and y value and a count for one PlayerData, all set once by the constructor.
 */
package ixveza;

public class Delta {
    final PlayerData owner;

    double x = 0.0;
    double y = 0.0;
    int count = 0;

    public Delta(PlayerData owner, double x, double y, int count) {
        this.owner = owner;
        this.x = x;
        this.y = y;
        this.count = count;
    }
}
