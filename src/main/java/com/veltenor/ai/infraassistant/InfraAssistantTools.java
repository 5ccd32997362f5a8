/*
 * Exposes a set of LangChain4j tools that a chat model can call to read the state of a Puppet
 * Enterprise installation, its patching and vulnerability data and Puppet Forge module releases.
 * Each tool method logs, then passes a lambda to executeWithToolEvents, which brackets the work
 * with TOOL_START and TOOL_END events on the request's publisher. Nearly every lambda is a single
 * delegation to the shared PEClient. The exceptions are queryPuppetDB, which builds a
 * PuppetDbAgent for the question, and the two Forge list tools, which call the client once per
 * module name. The patching and vulnerability tools first check the PREMIUM_PATCHING entitlement
 * inside that lambda, so a refused call still produces both events.
 */
package com.veltenor.ai.infraassistant;

import com.fasterxml.jackson.databind.JsonNode;
import com.veltenor.ai.RequestContext;
import com.veltenor.ai.ServiceConfig;
import com.veltenor.ai.pe.PEClient;
import com.veltenor.ai.pe.Service;
import com.veltenor.ai.pe.orchestrator.JobsPaginationInput;
import com.veltenor.ai.pe.orchestrator.PlanJobPaginationInput;
import com.veltenor.ai.pe.orchestrator.ScheduledJobPaginationInput;
import com.veltenor.ai.pe.patching.BasicPagination;
import com.veltenor.ai.pe.patching.GroupParams;
import com.veltenor.ai.pe.primary.ModuleRelease;
import com.veltenor.ai.streaming.SseEventType;

import dev.langchain4j.agent.tool.Tool;
import dev.langchain4j.agent.tool.ToolMemoryId;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * The class holds no mutable state of its own: the three injected collaborators are final and
 * shared by every tool call, so any thread safety depends on those collaborators.
 */
@Slf4j
public class InfraAssistantTools {

    /**
     * Read only by queryPuppetDB, which takes the model settings for the PuppetDB agent from it on
     * each call.
     */
    final ServiceConfig serviceConfig;

    /**
     * Every tool's work goes through this client, including the Forge lookups and the PuppetDB
     * agent that queryPuppetDB creates.
     */
    final PEClient peClient;

    /**
     * Consulted only by throwIfNoPatchingEntitlement, and consulted again on every patching or
     * vulnerability call rather than once here.
     */
    final Entitlements entitlements;

    /**
     * Stores the collaborators as given, with no null checks, so a null argument only surfaces as
     * a NullPointerException when a tool first uses it.
     */
    public InfraAssistantTools(ServiceConfig serviceConfig,
                              PEClient peClient,
                              Entitlements entitlements) {
        this.serviceConfig = serviceConfig;
        this.peClient = peClient;
        this.entitlements = entitlements;
    }


    @Tool("""
        Returns a map of service names to service statuses for the given Puppet Enterprise component.
        For Puppet Server, this includes status of the CA, code manager, and file sync.  Puppet Enterprise is only considered
        to be in a properly functioning state if puppet server, puppetdb, node classifier, and orchestrator are in a running
        state.

        When calling this tool, you must provide:
        - startMessage: Describe what service status you're checking (e.g., "Checking Puppet Server status", "Retrieving PuppetDB service status")
        - endMessage: Confirm what you retrieved (e.g., "Retrieved Puppet Server status", "Got PuppetDB service status")
        """)
    public JsonNode getServiceStatus(@ToolMemoryId RequestContext context, Service service, String startMessage, String endMessage) {
        log.debug("Executing getServiceStatus for {}", service);

        return executeWithToolEvents(context, startMessage, endMessage, () -> {
            // The "info" level is the only difference from getServiceMetrics, which asks the same
            // client method for the same service at "debug" level to get the larger metrics
            // payload.
            return peClient.getServiceStatuses(service, "info", context);
        });
    }

    /**
     * Shares its request path with getServiceStatus. Only the level string changes, so the metrics
     * described here are whatever the client returns for that service at "debug" level.
     */
    @Tool("""
        Returns a map of of service name to service metrics including JVM and resource profiling data for the given Puppet
        Enterprise component. Metrics for puppet server include metrics for http calls, puppet function and resource usage,
        catalogs, code manager deployments, jruby usage, and function and resource profiling.
        Puppet Server uses a pool of jrubies to schedule work. Users looking for insight into performance issues
        with Puppet server will frequently want to know how many free jrubies they have and what the average lock
        wait time is. If the number of free jrubies is close to 0 or the average lock wait time is high, this would
        indicate a server that is overloaded and needs tuning.
        The Puppet Server metrics also have function and resource metrics including counts of how often they are used in code.
        These function and resource counts can be used to identify functions and resources that are consuming more resourced
        than expected.
        Metrics for puppetdb include the database queue depth. When providing metrics information, convert units to a human
        readable form.

        When calling this tool, you must provide:
        - startMessage: Describe what metrics you're retrieving (e.g., "Retrieving Puppet Server metrics", "Getting JRuby pool metrics")
        - endMessage: Confirm what metrics you retrieved (e.g., "Retrieved Puppet Server metrics", "Got performance metrics")
        """)
    public JsonNode getServiceMetrics(@ToolMemoryId RequestContext context, Service service, String startMessage, String endMessage) {
        log.debug("Executing getServiceMetrics for {}", service);

        return executeWithToolEvents(context, startMessage, endMessage, () -> {
            // Passing "debug" instead of "info" is what turns the plain status map into the
            // metrics and profiling data the description promises.
            return peClient.getServiceStatuses(service, "debug", context);
        });
    }

    /**
     * Unlike the other tools, this one returns the typed agent response rather than raw JSON. The
     * PQL generation happens inside a separate agent, which receives the same context and the raw
     * question text.
     */
    @Tool("""
        Accepts a natural language question about PuppetDB data (e.g., node activity, catalog
        runs, reports, facts, resources, or events), and generates a PQL query to answer the users question.
        Use this tool for help writing PQL")

        When calling this tool, you must provide:
        - startMessage: Describe what you're querying (e.g., "Querying PuppetDB for active nodes", "Searching for failed Puppet runs")
        - endMessage: Summarize what you found (e.g., "Found 5 active nodes", "Retrieved failed run data")
        """)
    public PuppetDbAgent.PuppetDbAgentResponse queryPuppetDB(@ToolMemoryId RequestContext context,
                                                             String question,
                                                             String startMessage,
                                                             String endMessage) {
        log.debug("Executing queryPuppetDB {}", question);

        return executeWithToolEvents(context, startMessage, endMessage, () -> {
            // A new agent is built on each call from the current model config and the shared
            // client, so no agent state carries from one question to the next.
            PuppetDbAgent.PuppetDbAgentResponse response = new PuppetDbAgent(
                    serviceConfig.getPuppetDbAgentModelConfig(), peClient).chat(context, question);
            // The whole response is logged at debug level through its toString, which can be long
            // for large query results.
            log.debug("result: {}", response.toString());
            return response;
        });
    }

    /**
     * Takes no arguments from the model besides the two event messages. The group list comes
     * straight from the client call.
     */
    @Tool("""
        Returns an array of node groups. Each entry in the array corresponds to a node group which has a name, id,
        environment, classification (classes), if its an environment group and other fields

        When calling this tool, you must provide:
        - startMessage: Describe what you're retrieving (e.g., "Retrieving node groups from classifier")
        - endMessage: Summarize what you found (e.g., "Retrieved node group configurations")
        """)
    public JsonNode getNodeGroups(@ToolMemoryId RequestContext context, String startMessage, String endMessage) {
        log.debug("Executing getNodeGroup");

        return executeWithToolEvents(context, startMessage, endMessage, () -> {
            // The client's JSON is returned unchanged, with no filtering or paging applied here.
            return peClient.getGroups(context);
        });
    }

    /**
     * Like getNodeGroups, takes only the event messages from the model and returns the client's
     * JSON as is.
     */
    @Tool("""
        Returns an array of environments from the node classifier's environment data. The responses tell you which
        environments are available, whether a named environment exists, and which classes exist in a certain
        environment.

        When calling this tool, you must provide:
        - startMessage: Describe what you're retrieving (e.g., "Retrieving available environments")
        - endMessage: Summarize what you found (e.g., "Retrieved environment list")
        """)
    public JsonNode getEnvironments(@ToolMemoryId RequestContext context, String startMessage, String endMessage) {
        log.debug("Executing getEnvironments");

        return executeWithToolEvents(context, startMessage, endMessage, () -> {
            // Answering questions such as whether a named environment exists is left to the model
            // reading this list; the code does no lookup by name.
            return peClient.getEnvironments(context);
        });
    }


    /**
     * This tool and the two after it write no debug log line before running, unlike the other
     * tools.
     */
    @Tool("""
            Fetches information about the currently authenticated user, such as their id, login,
            email, roles, groups, superuser status.

            When calling this tool, you must provide:
            - startMessage: Describe what you're fetching (e.g., "Fetching current user information")
            - endMessage: Confirm what you retrieved (e.g., "Retrieved user details and permissions")
            """)
    public JsonNode getCurrentUser(@ToolMemoryId RequestContext context,
                                                  String startMessage,
                                                  String endMessage) {

        return executeWithToolEvents(context, startMessage, endMessage, () -> {
            // The identity of the current user comes from the request context handed to the
            // client, not from any argument the model supplies.
            return peClient.getCurrentUser(context);
        });
    }

    /**
     * Returns every account the client reports, with no filtering by the caller's roles in this
     * method.
     */
    @Tool("""
            Fetches information about the all users in the system including their id, login,
            email, roles, groups, superuser status.

            When calling this tool, you must provide:
            - startMessage: Describe what you're fetching (e.g., "Fetching all users in the system")
            - endMessage: Summarize what you found (e.g., "Retrieved user accounts and roles")
            """)
    public JsonNode getUsers(@ToolMemoryId RequestContext context,
                                                  String startMessage,
                                                  String endMessage) {

        return executeWithToolEvents(context, startMessage, endMessage, () -> {
            return peClient.getUsers(context);
        });
    }

        /**
         * Another context-only lookup: the model supplies nothing but the two event messages.
         */
        @Tool("""
                Provides detailed information on all defined user roles, including role names,
                descriptions, and the permissions granted by each role.
    
                When calling this tool, you must provide:
                - startMessage: Describe what you're retrieving (e.g., "Retrieving user role definitions")
                - endMessage: Confirm what you retrieved (e.g., "Retrieved role permissions")
                """)
    public JsonNode getRoles(@ToolMemoryId RequestContext context,
                                       String startMessage,
                                       String endMessage) {

        return executeWithToolEvents(context, startMessage, endMessage, () -> {
            return peClient.getRoles(context);
        });
    }

    /**
     * Needs no entitlement even though it reports deployed code across environments.
     */
    @Tool("""
        Lists all Puppet modules deployed
        The output includes each module's name, version information, and which environment they are in.

        When calling this tool, you must provide:
        - startMessage: Describe what you're retrieving (e.g., "Retrieving deployed Puppet modules")
        - endMessage: Summarize what you found (e.g., "Retrieved module versions and environments")
        """)
    public JsonNode getModules(@ToolMemoryId RequestContext context, String startMessage, String endMessage) {
        log.debug("Executing getModules");

        return executeWithToolEvents(context, startMessage, endMessage, () -> {
            // Module data comes from the installation itself, not the Forge. Compare
            // getLatestModuleVersionForList and getLatestModuleReleaseForList, which query the
            // Forge.
            return peClient.getPuppetModules(context);
        });
    }

    /**
     * The first of six tools guarded by the PREMIUM_PATCHING entitlement. GroupParams is filled by
     * the model from the tool schema and passed to the client without checks here.
     */
    @Tool("""
        Retrieve a list of patch groups defined in the system. Use this tool to view existing patch groups,
        check group configurations, see which nodes belong to each group, and review pending package updates.
        Returns details about patch group names, descriptions, node lists (certnames), maintenance windows,
        blackout windows, package updates, security updates, and nodes requiring updates. The node_list field
        contains certnames that can be used with other node-specific tools.

        When calling this tool, you must provide:
        - startMessage: Describe what you're retrieving (e.g., "Retrieving patch groups", "Getting patch configurations")
        - endMessage: Summarize what you found (e.g., "Retrieved patch group details", "Found 3 patch groups")
        """)
    public JsonNode getPatchGroups(@ToolMemoryId RequestContext context, GroupParams params, String startMessage, String endMessage) {
        log.debug("Executing getPatchGroups");

        return executeWithToolEvents(context, startMessage, endMessage, () -> {
            // The check runs inside the supplier, after TOOL_START has been published. When the
            // entitlement is missing, the RuntimeException still passes through the finally block,
            // so TOOL_END goes out with endMessage before the exception reaches the caller.
            throwIfNoPatchingEntitlement();
            return peClient.getPatchGroups(context, params);
        });
    }

    /**
     * Pagination comes from the model as a BasicPagination and is passed through unchanged. Page
     * sizes and defaults are decided by the client or the service, not here.
     */
    @Tool("""
        Retrieve a list of patch jobs defined in Advanced Patching. Use this tool to view existing patching
        schedules, check patch job configurations, monitor job parameters, and see scheduling information.
        Returns details about job descriptions, patching parameters (yum/dpkg/zypper settings, reboot behavior,
        timeouts, security-only options), target patch groups, schedule frequencies, next run times, and
        maintenance window settings. The patch_group_id field can be used with other patch group tools.

        When calling this tool, you must provide:
        - startMessage: Describe what you're retrieving (e.g., "Retrieving scheduled patch jobs")
        - endMessage: Summarize what you found (e.g., "Retrieved patch schedules and configurations")
        """)
    public JsonNode getPatchJobs(@ToolMemoryId RequestContext context, BasicPagination pagination, String startMessage, String endMessage) {
        log.debug("Executing getPatchJobs");

        return executeWithToolEvents(context, startMessage, endMessage, () -> {
            // Same ordering as getPatchGroups: entitlement check first, so the client is never
            // called for an unlicensed installation.
            throwIfNoPatchingEntitlement();
            return peClient.getPatchJobs(context, pagination);
        });
    }

    /**
     * The certname is passed to the client as given, without a format check. An unknown node is
     * whatever the client reports for it.
     */
    @Tool("""
        Returns a summary of the patch status for a specific node. Use this tool to get an overview of a
        server's patching status, including maintenance and blackout windows, available package updates,
        security updates, and last patch run time. Requires a node's certname which can be provided by
        the user or obtained from other tools such as the node_list field from getPatchGroups, certname
        fields from getNodesAffectedByVulnerability, or by querying the queryPuppetDb tool. This provides
        a quick snapshot of a node's patch readiness and scheduling constraints.

        When calling this tool, you must provide:
        - startMessage: Describe which node you're checking (e.g., "Retrieving patch status for server.example.com", "Checking patch readiness for node")
        - endMessage: Summarize what you found (e.g., "Retrieved patch status - 5 updates available", "Got patch summary")
        """)
    public JsonNode getNodePatchSummary(@ToolMemoryId RequestContext context, String certname, String startMessage, String endMessage) {
        log.debug("Executing getNodePatchSummary");

        return executeWithToolEvents(context, startMessage, endMessage, () -> {
            // Guarded like the other patching tools. A refusal surfaces as the RuntimeException
            // from throwIfNoPatchingEntitlement, after both events have been published.
            throwIfNoPatchingEntitlement();
            return peClient.getNodePatchSummary(context, certname);
        });
    }

    /**
     * Takes no filter arguments, so the whole vulnerability list comes back in one call. Narrowing
     * by node or ID is done through the three tools that follow.
     */
    @Tool("""
        Retrieve a list of all vulnerabilities detected in the system. Use this tool to view security vulnerabilities
        across your infrastructure, check vulnerability severity levels, examine CVSS scores, or identify which nodes
        are affected by specific security issues. Returns vulnerability details including names, severity ratings,
        CVSS scores and versions, and the count of affected nodes.
        Use this tool to get an overview of all vulnerabilities. For detailed information about a specific vulnerability,
        use the vulnerability details tool.

        When calling this tool, you must provide:
        - startMessage: Describe what you're retrieving (e.g., "Retrieving system vulnerabilities", "Scanning for security issues")
        - endMessage: Summarize what you found (e.g., "Found 12 vulnerabilities", "Retrieved vulnerability scan results")
        """)
    public JsonNode getVulnerabilities(@ToolMemoryId RequestContext context, String startMessage, String endMessage) {
        log.debug("Executing getVulnerabilities");

        return executeWithToolEvents(context, startMessage, endMessage, () -> {
            throwIfNoPatchingEntitlement();
            return peClient.getVulnerabilities(context);
        });
    }

    /**
     * The vulnerabilityId is whatever string the model supplies, normally taken from
     * getVulnerabilities output. It is not validated as a UUID before the client call.
     */
    @Tool("""
        Retrieve detailed information about a specific vulnerability by its ID. Use this tool to get comprehensive
        details about a particular security vulnerability, including CVE numbers, detailed summary, recommended
        solutions, affected packages, and impacted nodes. Requires a vulnerability UUID which can be obtained from the
        vulnerabilities list tool.

        When calling this tool, you must provide:
        - startMessage: Describe which vulnerability you're checking (e.g., "Retrieving details for CVE-2024-1234", "Getting vulnerability information")
        - endMessage: Confirm what you retrieved (e.g., "Retrieved CVE details and affected packages", "Got vulnerability information")
        """)
    public JsonNode getVulnerability(@ToolMemoryId RequestContext context, String vulnerabilityId, String startMessage, String endMessage) {
        log.debug("Executing getVulnerability");

        return executeWithToolEvents(context, startMessage, endMessage, () -> {
            throwIfNoPatchingEntitlement();
            return peClient.getVulnerability(context, vulnerabilityId);
        });
    }

    /**
     * Shares the vulnerabilityId handling of getVulnerability. It differs only in which client
     * endpoint answers.
     */
    @Tool("""
        Retrieve a list of nodes (servers) affected by a specific vulnerability. Use this tool to identify which
        servers are impacted by a particular security vulnerability, view required and available package updates,
        check patch availability, and see scheduled patching information. Requires a vulnerability UUID - if you
        don't have the UUID, first use the vulnerabilities list tool to find it.

        When calling this tool, you must provide:
        - startMessage: Describe what you're finding (e.g., "Finding nodes affected by CVE-2024-1234", "Checking vulnerability impact")
        - endMessage: Summarize what you found (e.g., "Found 8 nodes affected", "Retrieved impacted servers")
        """)
    public JsonNode getNodesAffectedByVulnerability(@ToolMemoryId RequestContext context, String vulnerabilityId, String startMessage, String endMessage) {
        log.debug("Executing getNodesAffectedByVulnerability");

        return executeWithToolEvents(context, startMessage, endMessage, () -> {
            throwIfNoPatchingEntitlement();
            return peClient.getNodesAffectedByVulnerability(context, vulnerabilityId);
        });
    }

    /**
     * The inverse of getNodesAffectedByVulnerability: keyed by certname instead of vulnerability
     * ID, with the same entitlement guard.
     */
    @Tool("""
        Retrieve a list of vulnerabilities affecting a specific node (server). Use this tool to check what security
        vulnerabilities exist on a particular server, view severity levels and CVSS scores for that node, and
        determine patch availability. Requires a node's certname which can be provided by the user or obtained
        from other tools such as the certname fields from getNodesAffectedByVulnerability, the node_list field
        from getPatchGroup, or by querying the queryPuppetDb tool. This provides the inverse view of the
        vulnerability-to-nodes relationship - showing all vulnerabilities impacting one specific server.

        When calling this tool, you must provide:
        - startMessage: Describe which node you're checking (e.g., "Checking vulnerabilities on server.example.com", "Scanning node for security issues")
        - endMessage: Summarize what you found (e.g., "Found 3 vulnerabilities on this node", "Retrieved security scan results")
        """)
    public JsonNode getVulnerabilitiesAffectingNode(@ToolMemoryId RequestContext context, String certname, String startMessage, String endMessage) {
        log.debug("Executing getVulnerabilitiesAffectingNode");

        return executeWithToolEvents(context, startMessage, endMessage, () -> {
            throwIfNoPatchingEntitlement();
            return peClient.getVulnerabilitiesAffectingNode(context, certname);
        });
    }

    /**
     * Needs no entitlement. The deployment and FileSync status both come from this one client
     * call.
     */
    @Tool("""
        Lists all deployments of Puppet code, including those that are queued,
        currently in progress, or failed. Also lists the state of every known FileSync client.

        When calling this tool, you must provide:
        - startMessage: Describe what you're retrieving (e.g., "Retrieving code deployment status", "Checking FileSync status")
        - endMessage: Summarize what you found (e.g., "Retrieved deployment status - all synced", "Got code deployment information")
        """)
    public JsonNode getDeployStatus(@ToolMemoryId RequestContext context, String startMessage, String endMessage) {
        log.debug("Executing getDeployStatus");

        return executeWithToolEvents(context, startMessage, endMessage, () -> {
            return peClient.getDeployStatus(context);
        });
    }


    /**
     * Returns one plain-text line per requested module, not JSON. One failing module therefore
     * never hides the results for the others.
     */
    @Tool("""
        Get the latest released version for a list of one or more modules from the Puppet Forge.
        Each module name must be in the format of {author}-{name}.

        When calling this tool, you must provide:
        - startMessage: List modules you're checking (e.g., "Checking Forge for latest puppetlabs-apache version", "Querying module versions")
        - endMessage: Summarize what you found (e.g., "Retrieved latest versions from Forge", "Found current module versions")
        """)
    public String getLatestModuleVersionForList(@ToolMemoryId RequestContext context,
                                               List<String> list,
                                               String startMessage,
                                               String endMessage) {
        // The list is joined for the log before executeWithToolEvents runs, so a null list throws
        // here and no event is published at all.
        log.debug("Executing getLatestModuleVersionForList for modules: {}", String.join(", ", list));

        return executeWithToolEvents(context, startMessage, endMessage, () -> {
            // The lines keep the input order and are joined with newlines. For example,
            // ["puppetlabs-apache", "puppetlabs-stdlib"] yields two lines, the first starting
            // "Module=puppetlabs-apache, Latest version=". An empty list yields an empty string.
            return String.join("\n", list.stream().map(moduleName -> {
                try {
                    // Each module is looked up separately, so n names mean n Forge requests made
                    // one after another.
                    return "Module=" + moduleName + ", Latest version=" + peClient.getLatestModuleVersion(moduleName, context);
                } catch (Exception e) {
                    // The error text becomes that module's line in the result, so the model sees
                    // the failure in place of a version rather than the call failing as a whole.
                    String errorMessage = "Error '" + e.getMessage() + "' while processing forge response for module " + moduleName;
                    log.error(errorMessage);
                    return errorMessage;
                }
            }).collect(Collectors.toList()));
        });
    }

    /**
     * Returns structured ModuleRelease objects, where the sibling tool returns a text line per
     * module. Failed lookups are kept as list entries instead of being dropped.
     */
    @Tool("""
        Get data for the latest release of each module in a list of one or more modules from the Puppet Forge.
        This data includes version, license, source url, dependencies, operating support, requirements, description,
        tags, supported, tasks, plans, created_at, updated_at, and deleted_at. The module name must be in the
        format of {author}-{name}.

        When calling this tool, you must provide:
        - startMessage: List modules you're checking (e.g., "Retrieving full release data for puppetlabs-apache", "Getting module metadata from Forge")
        - endMessage: Summarize what you found (e.g., "Retrieved module release details", "Got module metadata and dependencies")
        """)
    public List<ModuleRelease> getLatestModuleReleaseForList(@ToolMemoryId RequestContext context,
                                              List<String> list,
                                              String startMessage,
                                              String endMessage) {
        // As in getLatestModuleVersionForList, a null list fails while building this log line,
        // before TOOL_START.
        log.debug("Executing getLatestModuleReleaseForList for modules: {}", String.join(", ", list));

        return executeWithToolEvents(context, startMessage, endMessage, () -> {
            // The result has exactly one element per input name, in input order, because each
            // failure maps to a null element instead of being filtered out.
            return list.stream().map(moduleName -> {
                try {
                    return peClient.getLatestModuleRelease(moduleName, context);
                } catch (Exception e) {
                    // Any exception from the Forge lookup is logged and not thrown. The overall
                    // call therefore still succeeds and TOOL_END is published normally, even when
                    // every module fails.
                    log.error("Failed to get the latest release of module {} from the Forge", moduleName, e);
                    // Collectors.toList accepts null elements, so a module that failed shows up as
                    // null at its own index. For a three-name list where only the second fails,
                    // the result is [release, null, release].
                    return null;
                }
            }).collect(Collectors.toList());
        });
    }

    /**
     * The "production" default lives only in the description text for the model. The code passes
     * the environment argument through unchanged, null included.
     */
    @Tool("""
        List all the tasks available within a given environment. If a specific environment
        is not provided by the user, then default to querying for the "production" environment.

        Use the `getTask` tool to get more information about a specific task, if necessary. If querying
        the `getTask` tool with the output of this tool, take the `id` field and use the url
        segments after "orchestrator/v1/tasks/" as the taskId. For example, an `id` field from this
        tool of "https://puppet-enterprise.example.com:8143/orchestrator/v1/tasks/package/install"
        translates to the taskId "package/install" for the `getTask` tool.

        When calling this tool, you must provide:
        - startMessage: Describe what you're retrieving (e.g., "Retrieving available tasks in production", "Listing tasks in environment")
        - endMessage: Summarize what you found (e.g., "Retrieved task list", "Found available tasks")
        """)
    public JsonNode getTasks(@ToolMemoryId RequestContext context, String environment, String startMessage, String endMessage) {
        log.debug("Executing getTasks");

        return executeWithToolEvents(context, startMessage, endMessage, () -> {
            // Only the environment is forwarded. Mapping the returned id URLs to task IDs is left
            // to the model, as the description explains.
            return peClient.getTasks(context, environment);
        });
    }

    /**
     * Both taskId and environment come from the model and reach the client as given. The
     * "<module>/<task>" form and the "init" rule are conventions the model must follow, not checks
     * made here.
     */
    @Tool("""
        Get task metadata like description, parameters, and what files the task contains. The taskId should be
        in the form of "<module_name>/<task_name>" (eg, "package/install" as the name of a task otherwise known as
        "package::install"). If the task is the default task within a module use "init" as the task name
        (eg "package/init" for the task otherwise known as "package")." If a specific environment
        is not provided by the user, then default to querying for the "production" environment.

        If this tool is used as after querying tasks from the `getTasks` tool, the environment parameter must be
        the same as given to that tool.

        When calling this tool, you must provide:
        - startMessage: Describe which task you're retrieving (e.g., "Retrieving metadata for package::install task", "Getting task parameters")
        - endMessage: Confirm what you retrieved (e.g., "Retrieved task details and parameters", "Got task metadata")
        """)
    public JsonNode getTask(@ToolMemoryId RequestContext context, String taskId, String environment, String startMessage, String endMessage) {
        log.debug("Executing getTask for taskId: {}", taskId);

        return executeWithToolEvents(context, startMessage, endMessage, () -> {
            // Keeping the environment the same as in the earlier getTasks call is up to the model.
            // Nothing here remembers which environment was listed.
            return peClient.getTask(context, taskId, environment);
        });
    }

    /**
     * Mirrors getTasks for plans: the environment goes through unchanged, and the "production"
     * fallback exists only as guidance in the description.
     */
    @Tool("""
        List all the plans available within a given environment. If a specific environment
        is not provided by the user, then default to querying for the "production" environment.

        Use the `getPlan` tool to get more information about a specific plan, if necessary. If querying
        the `getPlan` tool with the output of this tool, take the `id` field and use the url
        segments after "orchestrator/v1/plans/" as the planId. For example, an `id` field from this
        tool of "https://puppet-enterprise.example.com:8143/orchestrator/v1/plans/profile/firewall"
        translates to the planId "profile/firewall" for the `getPlan` tool.

        When calling this tool, you must provide:
        - startMessage: Describe what you're retrieving (e.g., "Retrieving available plans in production", "Listing plans in environment")
        - endMessage: Summarize what you found (e.g., "Retrieved plan list", "Found available plans")
        """)
    public JsonNode getPlans(@ToolMemoryId RequestContext context, String environment, String startMessage, String endMessage) {
        log.debug("Executing getPlans");

        return executeWithToolEvents(context, startMessage, endMessage, () -> {
            return peClient.getPlans(context, environment);
        });
    }

    /**
     * Mirrors getTask. The planId format comes from the description, and the value reaches the
     * client unparsed.
     */
    @Tool("""
        Get plan metadata like description and parameters if they exist. The planId should be in the form
        of "<module_name>/<plan_name>" (eg, "profile/firewall" as the name of a plan otherwise known as
        "profile::firewall"). If a specific environment is not provided by the user, then default to querying
        for the "production" environment.

        If this tool is used as after querying plans from the `getPlans` tool, the environment parameter must be
        the same as given to that tool.

        When calling this tool, you must provide:
        - startMessage: Describe which plan you're retrieving (e.g., "Retrieving metadata for patching::update plan", "Getting plan parameters")
        - endMessage: Confirm what you retrieved (e.g., "Retrieved plan details and parameters", "Got plan metadata")
        """)
    public JsonNode getPlan(@ToolMemoryId RequestContext context, String planId, String environment, String startMessage, String endMessage) {
        log.debug("Executing getPlan for planId: {}", planId);

        return executeWithToolEvents(context, startMessage, endMessage, () -> {
            return peClient.getPlan(context, planId, environment);
        });
    }

    /**
     * JobsPaginationInput is built by the model from its schema and handed to the client as is.
     * Any filtering by job type or paging limits is defined there, not here.
     */
    @Tool("""
        Retrieves completed job runs from PE, including ad-hoc and scheduled Puppet runs (the deploy job type),
        on-demand and scheduled tasks (the task job type), and sub-tasks within plans (the plan_task job type).
        Each job includes metadata such as the "owner", which is a User object like those returned by the
        `getUsers` tool.

        When calling this tool, you must provide:
        - startMessage: Describe what you're retrieving (e.g., "Retrieving recent job history", "Checking completed Puppet runs")
        - endMessage: Summarize what you found (e.g., "Retrieved job execution history", "Found recent job runs")
        """)
    public JsonNode getJobs(@ToolMemoryId RequestContext context,
                                                JobsPaginationInput input,
                                                String startMessage,
                                                String endMessage) {
        log.debug("Executing getJobs");

        return executeWithToolEvents(context, startMessage, endMessage, () -> {
            return peClient.getJobs(context, input);
        });
    }

    /**
     * The jobId is a string from the model, normally read from getJobs output, and reaches the
     * client without parsing.
     */
    @Tool("""
        Get the events - individual steps or actions - that occurred for a specific job (task or deploy) run.
        These can be useful in debugging why a job failed. Find the job ID from the `getJobs` tool output.

        When calling this tool, you must provide:
        - startMessage: Describe which job you're investigating (e.g., "Retrieving events for job 12345", "Checking why job failed")
        - endMessage: Summarize what you found (e.g., "Retrieved job execution details", "Found job failure events")
        """)
    public JsonNode getJobEvents(@ToolMemoryId RequestContext context, String jobId, String startMessage, String endMessage) {
        log.debug("Executing getJobEvents");

        return executeWithToolEvents(context, startMessage, endMessage, () -> {
            return peClient.getJobEvents(context, jobId);
        });
    }

    /**
     * Plan runs are fetched through a separate client call from getJobs, which covers only the
     * individual plan_task steps.
     */
    @Tool("""
        List plan job runs from PE, representing complete plan executions. Each job includes metadata
        such as the "owner", which is a User object like those returned by the`getUsers` tool.

        When calling this tool, you must provide:
        - startMessage: Describe what you're retrieving (e.g., "Retrieving plan execution history", "Checking completed plan runs")
        - endMessage: Summarize what you found (e.g., "Retrieved plan job history", "Found recent plan executions")
        """)
    public JsonNode getPlanJobs(@ToolMemoryId RequestContext context,
                                                PlanJobPaginationInput input,
                                                String startMessage,
                                                String endMessage) {
        log.debug("Executing getPlanJobs");

        return executeWithToolEvents(context, startMessage, endMessage, () -> {
            return peClient.getPlanJobs(context, input);
        });
    }

    /**
     * Pairs with getPlanJobs in the same way getJobEvents pairs with getJobs. The plan job ID is
     * passed through unchanged.
     */
    @Tool("""
        "Get the events - the individual steps or actions - that occurred for a specific plan job run.
        These can be useful in debugging why a plan failed. Find the plan job ID from the `getPlanJobs` tool output.

        When calling this tool, you must provide:
        - startMessage: Describe which plan job you're investigating (e.g., "Retrieving events for plan job 67890", "Debugging plan execution")
        - endMessage: Summarize what you found (e.g., "Retrieved plan execution details", "Found plan step events")
        """)
    public JsonNode getPlanJobEvents(@ToolMemoryId RequestContext context, String planJobId, String startMessage, String endMessage) {
        log.debug("Executing getPlanJobEvents");

        return executeWithToolEvents(context, startMessage, endMessage, () -> {
            return peClient.getPlanJobEvents(context, planJobId);
        });
    }

    /**
     * Working out when a schedule fires and matching it against job timestamps is left to the
     * model. This method only fetches the schedule list.
     */
    @Tool("""
        List scheduled jobs from PE. These are puppet runs (the deploy job type), tasks (task job
        type), or plans (plan job type) that are scheduled to occur in the future. To
        correlate scheduled jobs to previous job executions compute when a scheduled would
        run and then query the `getJobs` or `getPlanJobs` tools matching their
        started_timestamp fields with the computed schedules.

        Each scheduled job includes at op level field called `name`, however the human readable
        task or plan name is nested within the `input` field.

        When calling this tool, you must provide:
        - startMessage: Describe what you're retrieving (e.g., "Retrieving scheduled tasks and plans", "Checking upcoming job schedules")
        - endMessage: Summarize what you found (e.g., "Retrieved scheduled job list", "Found upcoming task executions")
        """)
    public JsonNode getScheduledJobs(
            @ToolMemoryId RequestContext context,
            ScheduledJobPaginationInput input,
            String startMessage,
            String endMessage) {

        log.debug("Executing getScheduledJobs");

        // Written as an expression lambda rather than a block, but it behaves the same as the
        // other tools: one client call between the two events.
        return executeWithToolEvents(context, startMessage, endMessage, () ->
                peClient.getScheduledJobs(context, input));
    }

    /**
     * Throws an unchecked exception so it can be called inside a Supplier lambda, which cannot
     * declare checked exceptions. The exception then passes through executeWithToolEvents without
     * being caught or wrapped.
     */
    private void throwIfNoPatchingEntitlement() {
        if (!entitlements.isEntitled(EntitlementType.PREMIUM_PATCHING)) {
            // The message is the only thing the model learns about the refusal, so it is worded
            // for the end user rather than as a diagnostic.
            throw new RuntimeException("Premium Patching is not enabled for this PE installation. Please contact support to upgrade your license.");
        }
    }

    /**
     * Helper method to wrap tool execution with start/end event publishing.
     * Publishes a tool-start event before executing the supplier and a tool-end event
     * after execution (in a finally block to ensure it always runs).
     */
    private <T> T executeWithToolEvents(RequestContext context, String startMessage, String endMessage,
                                         Supplier<T> supplier) {
        // A context without a publisher is allowed: the tool still runs, just without progress
        // events. publisher() is read again in the finally block, so both events depend on it
        // being non-null at each point.
        if (context.publisher() != null) {
            context.publisher().publishEvent(context.conversationId(), SseEventType.TOOL_START, context.messageId(),
                    startMessage);
        }
        // Exceptions from the supplier are not caught here, only followed by the finally block.
        // The tool's caller therefore sees the original exception, with TOOL_END already sent.
        try {
            return supplier.get();
        } finally {
            // Because this runs in finally, each TOOL_START is matched by exactly one TOOL_END for
            // the same messageId, whether the supplier returns or throws. If this publish itself
            // throws, that exception replaces the supplier's outcome.
            if (context.publisher() != null) {
                context.publisher().publishEvent(context.conversationId(), SseEventType.TOOL_END, context.messageId(),
                        endMessage);
            }
        }
    }

}
