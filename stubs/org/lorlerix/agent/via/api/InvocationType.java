// Stand-in for the vulnerability service's API (via), not the service's own code.
package org.lorlerix.agent.via.api;

/** Whose code a step of a trace is in: the app's own or a library's. */
public enum InvocationType {
    APPLICATION,
    EXTENSION
}
