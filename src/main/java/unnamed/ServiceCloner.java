package unnamed;

import org.lorlerix.agent.client.LorlerixService;

import lorlerix.analysis.server.FSAgentServer;

/** Gives a fresh copy of a service, so each packet goes through its own one. */
public class ServiceCloner {

    private LorlerixService service;

    public ServiceCloner(LorlerixService service) {
        this.service = service;
    }

    public LorlerixService cloneService() {
        // The held service has no getter; it is passed only to copyViaJson.
        return (LorlerixService) FSAgentServer.copyViaJson(service, LorlerixService.class);
    }
}
