package unnamed;

/**
 * Codes of the errors written to the run log.
 */
public enum ErrorCode {
    /** a library archive could not be read */
    EUA010,
    /** class files could not be merged */
    EUA070,
    /** a call graph or trace could not be built for an element */
    EUA110,
    /** an element was reported failed */
    EUA115,
    /** the call graph builder failed */
    EUA120,
    /** files could not be retrieved from an archive */
    EUA170,
    /** an external command failed */
    EUA230
}
