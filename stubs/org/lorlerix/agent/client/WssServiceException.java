// Stand-in for the vulnerability service's agent client, not the service's own code.
package org.lorlerix.agent.client;

/** The service could not answer. */
public class WssServiceException extends Exception {

    public WssServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
