package unnamed;

/** Reachability analysis is not enabled for the caller. */
public class ViaNotEnabledException extends Exception {
}
