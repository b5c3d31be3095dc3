import java.io.File;
import java.util.Collections;
import java.util.List;

import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.client.LorlerixService;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.analysis.server.FSAgentServer;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.update.AnalysisCodeInvocation;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;
import unnamed.AppConfig;
import unnamed.JsCallGraphAnalyzer;

/**
 * Checks the Node app in example/app against the stand-in service's data in
 * example/vulnerabilities.json, then prints the call traces from the app to the vulnerable
 * functions. Run from the repository root after the build.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // Canonical, so the app root agrees with the canonical paths the call graph builder gives
        // each file it loads.
        File app = new File("example/app").getCanonicalFile();

        // The app's one dependency, as a caller's scan would give it: the SHA-1 the service knows
        // the library by, and its package.json.
        DependencyInfo lib = new DependencyInfo();
        lib.setSha1("d1e87b04d6e401de3fa5f9b6d9c21aa0f2464b4b");
        lib.setArtifactId("lib");
        lib.setSystemPath(new File(app, "node_modules/lib/package.json").getPath());
        List<DependencyInfo> dependencies = Collections.singletonList(lib);

        LorlerixService service = new LorlerixService("example/vulnerabilities.json");
        AnalysisVulnerabilityElements elements = new FSAgentServer(new AgentProjectInfo(), service, "example-token")
                .checkVulnerabilities(dependencies);

        // AppConfig holds one app root for the whole JVM, so it is set before analyze and stays
        // set afterwards.
        AppConfig.setAppRoot(app);
        GlobalVulnerabilityAnalysisResult result = new JsCallGraphAnalyzer().analyze(dependencies, app.getPath(), elements);

        // Only libraries the service returned elements for are listed, each looked up in the
        // result by the same SHA-1.
        for (String sha1 : elements.getSha1ToElements().keySet()) {
            for (AnalysisVulnerableElement element : result.getElements(sha1)) {
                System.out.println("library " + sha1 + ", vulnerable function " + element.getElement() + ": "
                        + element.getVulnerableTraces().size() + " trace(s)");
                for (AnalysisVulnerabilityTrace trace : element.getVulnerableTraces()) {
                    System.out.println("  trace to " + trace.getVulnerability() + ":");
                    for (AnalysisCodeInvocation step : trace.getCodeInvocations()) {
                        System.out.println("    " + step.getType() + " " + step.getName() + " at " + step.getPath() + ":" + step.getLine());
                    }
                }
            }
        }
        // The statuses come after all traces, one line per status held in the result.
        for (VulnerabilityAnalysisResult status : result.getResults()) {
            System.out.println(status.getVulnerability() + " of " + status.getSha1() + ": " + status.getStatus());
        }
        // the analyser's worker threads would otherwise keep the JVM up for a minute
        System.exit(0);
    }
}
