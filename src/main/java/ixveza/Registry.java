package ixveza;

/**
 * Owner of LocationRemovalTask. Nothing in the project creates either of them.
 */
class Registry {
}
