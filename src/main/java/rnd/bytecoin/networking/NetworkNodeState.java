/*
 * Two-value enum, SYNC and ACTIVE, with no fields or methods.
 */
package rnd.bytecoin.networking;

public enum NetworkNodeState {
    SYNC,
    ACTIVE
}
