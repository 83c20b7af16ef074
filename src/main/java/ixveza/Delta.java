package ixveza;

/**
 * Two values and a count tied to one player. It does not register with the owner.
 */
public class Delta {
    final PlayerData owner;

    double x = 0.0;
    double y = 0.0;
    int count = 0;

    public Delta(PlayerData owner, double xx, double yy, int z) {
        this.owner = owner;
        this.x = xx;
        this.y = yy;
        this.count = z;
    }
}
