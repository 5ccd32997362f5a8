package com.veltenor.ai.pe;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veltenor.ai.RequestContext;
import com.veltenor.ai.ServiceConfig;
import com.veltenor.ai.pe.orchestrator.JobsPaginationInput;
import com.veltenor.ai.pe.orchestrator.PlanJobPaginationInput;
import com.veltenor.ai.pe.orchestrator.ScheduledJobPaginationInput;
import com.veltenor.ai.pe.patching.BasicPagination;
import com.veltenor.ai.pe.patching.GroupParams;
import com.veltenor.ai.pe.primary.ModuleRelease;
import com.puppetlabs.http.client.HttpClientException;
import com.puppetlabs.http.client.RequestOptions;
import com.puppetlabs.http.client.Response;
import com.puppetlabs.http.client.SyncHttpClient;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.ServiceUnavailableException;
import jakarta.ws.rs.core.UriBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Client for the PE service HTTP APIs. Each call builds a URI from a configured base URL and sends
 * a GET or POST through the shared SyncHttpClient. It returns parsed JSON for 200/202 and throws a
 * status-specific exception otherwise. Only the status and Forge requests go out without
 * X-Authentication.
 */
@Slf4j
public class PEClient {
  private ServiceConfig config;
  private SyncHttpClient httpClient;
  /**
   * One static mapper is shared by all instances. Ignoring unknown properties lets error bodies
   * with extra fields still bind to Error.
   */
  private static final ObjectMapper MAPPER =
      new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  private static final String SERVICE_STATUS_PATH = "status/v1/services";
  private static final String PDB_QUERY_PATH = "pdb/query/v4";
  private static final String CLASSIFIER_GROUPS_PATH = "/v1/groups";
  private static final String CLASSIFIER_ENVIRONMENTS_PATH = "/v1/environments";
  private static final String RBAC_USERS_PATH = "/v1/users";
  private static final String RBAC_CURRENT_USER_PATH = "/v1/users/current";
  private static final String RBAC_ROLES_PATH = "/v1/roles";
  private static final String CODE_MANAGER_DEPLOYS_STATUS_PATH = "/code-manager/v1/deploys/status";
  private static final String CODE_MANAGER_DEPLOYS_DATA_PATH = "/code-manager/v1/deploys/data";
  private static final String PUPPET_DOCUMENTATION_PATH_TEMPLATE =
      "/file-sync/v1/documentation/%s";
  private static final String FORGE_MODULE_PATH = "/v3/modules/";
  private static final String PATCH_GROUPS_PATH = "/v1/patch-groups";
  private static final String PATCH_JOBS_PATH = "/v1/patch-jobs";
  private static final String PATCH_NODE_SUMMARY_PATH_TEMPLATE = "/v1/nodes/%s/summary";
  private static final String VRS_VULNERABILITIES_PATH = "/v1/vulnerabilities";
  private static final String VRS_VULNERABILITY_PATH = "/v1/vulnerabilities/";
  private static final String VRS_VULNERABILITY_NODES_PATH = "/v1/vulnerability-nodes/";
  private static final String VRS_NODE_VULNERABILITIES_PATH = "/v1/node-vulnerabilities/";
  private static final String LICENSE_PATH = "/v1/current";
  private static final String ORCHESTRATOR_TASKS_PATH = "/v1/tasks";
  private static final String ORCHESTRATOR_PLANS_PATH = "/v1/plans";
  private static final String ORCHESTRATOR_JOBS_PATH = "/v1/jobs";
  private static final String ORCHESTRATOR_PLAN_JOBS_PATH = "/v1/plan_jobs";
  private static final String ORCHESTRATOR_SCHEDULED_JOBS_PATH = "/v1/scheduled_jobs/environment_jobs";
  private static final String ORCHESTRATOR_JOBS_EVENTS_TEMPLATE = "/v1/jobs/%s/events";
  private static final String ORCHESTRATOR_PLAN_JOBS_EVENTS_TEMPLATE = "/v1/plan_jobs/%s/events";
  private static final String ORCHESTRATOR_COMMAND_TASK_PATH = "/v1/command/task";
  private static final String ORCHESTRATOR_JOB_REPORT_TEMPLATE = "/v1/jobs/%s/report";
  /**
   * Kept as a string because it goes straight into query parameters and the PDB body. The clamps
   * parse it back to int, so it must stay a plain decimal integer.
   */
  private static final String PAGINATION_LIMIT = "50";

  public PEClient(ServiceConfig config, SyncHttpClient httpClient) {
    this.config = config;
    this.httpClient = httpClient;
  }

  /**
   * Gets the service statuses from the PE status API at the given level.
   *
   * @return JsonNode containing the service statuses
   */
  public JsonNode getServiceStatuses(
      Service service, String level, RequestContext requestContext) {
    // Map.of rejects null values, so all six URLs must be configured even when asking about one
    // service. A service absent from the map gives null, which new URI rejects. Only scheme and
    // authority survive, so the status path replaces any path the configured URL has.
    String baseUrl =
        stripPathElements(Map.of(
              Service.puppetserver, config.getServerUrl(),
              Service.puppetdb, config.getPuppetDBUrl(),
              Service.classifier, config.getClassifierUrl(),
              Service.orchestrator, config.getOrchestratorUrl(),
              Service.patching, config.getPatchingUrl(),
              Service.license, config.getLicenseUrl())
              .get(service));
    // Map.of throws NullPointerException on a null level before any request is made.
    List<Map<String, String>> queryParams = List.of(Map.of("level", level));
    // Status requests go out without X-Authentication, so requestContext is never read here.
    return this.get(baseUrl, SERVICE_STATUS_PATH, queryParams, requestContext, false);
  }

  /**
   * Gets the metadata for the modules deployed through Code Manager.
   *
   * @return JsonNode containing the modules meta data
   */
  public JsonNode getPuppetModules(RequestContext requestContext) {
    return this.post(
        config.getCodeManagerUrl(), CODE_MANAGER_DEPLOYS_DATA_PATH, null, null, requestContext);
  }

  /**
   * Gets summary documentation for modules, classes, and defined types.
   *
   * @return JsonNode containing the documentation
   */
  public JsonNode getPuppetDocumentation(RequestContext requestContext, String name) {
    // String.format renders a null name as "null" in the path.
    String path = String.format(PUPPET_DOCUMENTATION_PATH_TEMPLATE, name);
    return this.get(config.getServerUrl(), path, null, requestContext);
  }

  /**
   * Gets summary documentation for modules, classes, and defined types for a specified module.
   *
   * @return JsonNode containing the documentation
   */
  public JsonNode getPuppetDocumentationForModule(
      RequestContext requestContext, String moduleRepo, String moduleName) {
    // The module is added as one more segment: repo r and module m give
    // /file-sync/v1/documentation/r/m.
    String path = String.format(PUPPET_DOCUMENTATION_PATH_TEMPLATE, moduleRepo) + "/" + moduleName;
    return this.get(config.getServerUrl(), path, null, requestContext);
  }

  /**
   * Gets documentation for modules, classes, and defined types for a specific entity (e.g., a
   * specific class or defined type) within a module.
   *
   * @return JsonNode containing the documentation
   */
  public JsonNode getPuppetEntityDocumentation(
      RequestContext requestContext,
      String moduleRepo,
      String moduleName,
      String entityName,
      String entityType) {
    String path = String.format(PUPPET_DOCUMENTATION_PATH_TEMPLATE, moduleRepo) + "/" + moduleName;

    // A HashMap is used instead of Map.of, so a null name or type is not rejected here and reaches
    // UriBuilder unchanged.
    Map<String, String> filterParams = new HashMap<>();
    filterParams.put("entity_name", entityName);
    filterParams.put("entity_type", entityType);
    List<Map<String, String>> queryParams = List.of(filterParams);

    return this.get(config.getServerUrl(), path, queryParams, requestContext);
  }

  /**
   * Queries PuppetDB using PQL. Limits results to 50 records. The timeout for a query is taken
   * from the configuration.
   *
   * @return JsonNode containing the PuppetDB query results
   */
  public JsonNode queryPDB(String pql, RequestContext requestContext) {
    ObjectNode body = MAPPER.createObjectNode();

    body.put("query", pql);
    body.put("limit", PAGINATION_LIMIT);
    body.put("timeout", config.getPdbTimeoutSeconds());

    String bodyStr = null;

    try {
      bodyStr = MAPPER.writeValueAsString(body);
    } catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }

    try {
      // A 403 is rethrown as a plain RuntimeException with a permission hint, so callers cannot
      // catch ForbiddenException from this method. Other statuses keep their specific exception
      // types.
      return this.post(config.getPuppetDBUrl(), PDB_QUERY_PATH, null, bodyStr, requestContext);
    } catch (ForbiddenException e) {
      throw new RuntimeException(
          "Forbidden error accessing PuppetDB: "
              + e.getMessage()
              + ". Make sure the user has the \"nodes:view_data:*\" permission");
    }
  }

  /**
   * Provides a list of all of your groups.
   *
   * @param requestContext Security context provider
   * @return JsonNode containing the groups
   */
  public JsonNode getGroups(RequestContext requestContext) {
    List<Map<String, String>> queryParams = List.of(Map.of("limit", PAGINATION_LIMIT));
    return this.get(config.getClassifierUrl(), CLASSIFIER_GROUPS_PATH, queryParams, requestContext);
  }

  /**
   * Provides a list of all of your environments.
   *
   * @param requestContext Security context provider
   * @return JsonNode containing the environments
   */
  public JsonNode getEnvironments(RequestContext requestContext) {
    List<Map<String, String>> queryParams = List.of(Map.of("limit", PAGINATION_LIMIT));
    return this.get(
        config.getClassifierUrl(), CLASSIFIER_ENVIRONMENTS_PATH, queryParams, requestContext);
  }

  /**
   * Gets the details for all users.
   *
   * @param requestContext Security context provider
   * @return JsonNode containing the users
   */
  public JsonNode getUsers(RequestContext requestContext) {
    return this.get(config.getRbacUrl(), RBAC_USERS_PATH, null, requestContext);
  }

  /**
   * Gets details about the currently authenticated user.
   *
   * @param requestContext Security context provider
   * @return JsonNode containing the user details
   */
  public JsonNode getCurrentUser(RequestContext requestContext) {
    return this.get(config.getRbacUrl(), RBAC_CURRENT_USER_PATH, null, requestContext);
  }

  /**
   * Lists roles.
   *
   * @param requestContext Security context provider
   * @return JsonNode containing the roles list
   */
  public JsonNode getRoles(RequestContext requestContext) {
    return this.get(config.getRbacUrl(), RBAC_ROLES_PATH, null, requestContext);
  }

  /**
   * Provides a list of all patch groups.
   *
   * @param requestContext Security context provider
   * @param params Query parameters for filtering patch groups
   * @return JsonNode containing the patch groups
   */
  public JsonNode getPatchGroups(RequestContext requestContext, GroupParams params) {
    Map<String, String> qp = new HashMap<>();
    if (params.orderBy() != null) {
      qp.put("order_by", params.orderBy().getField());
    }
    if (params.order() != null) {
      qp.put("order", params.order().getDirection());
    }
    // Only an upper bound applies here: null or anything above 50 becomes "50", and 20 stays "20".
    // Zero and negative values pass through unchanged.
    if (params.limit() != null && params.limit() <= Integer.parseInt(PAGINATION_LIMIT)) {
      qp.put("limit", String.valueOf(params.limit()));
    } else {
      qp.put("limit", PAGINATION_LIMIT);
    }
    // Offset is sent whenever it is non-null, zero included, unlike the orchestrator calls.
    if (params.offset() != null) {
      qp.put("offset", String.valueOf(params.offset()));
    }
    if (params.withUpdatesOnly() != null) {
      qp.put("with_updates_only", String.valueOf(params.withUpdatesOnly()));
    }

    List<Map<String, String>> queryParams = List.of(qp);
    return this.get(config.getPatchingUrl(), PATCH_GROUPS_PATH, queryParams, requestContext);
  }

  /**
   * Provides a list of all patch jobs.
   *
   * @param requestContext Security context provider
   * @param pagination Pagination parameters
   * @return JsonNode containing the patch jobs
   */
  public JsonNode getPatchJobs(RequestContext requestContext, BasicPagination pagination) {
    Map<String, String> qp = new HashMap<>();
    // Same clamp as patch groups: null or above 50 gives "50", while zero or negative pass
    // through.
    if (pagination.limit() != null && pagination.limit() <= Integer.parseInt(PAGINATION_LIMIT)) {
      qp.put("limit", String.valueOf(pagination.limit()));
    } else {
      qp.put("limit", PAGINATION_LIMIT);
    }
    if (pagination.offset() != null) {
      qp.put("offset", String.valueOf(pagination.offset()));
    }
    List<Map<String, String>> queryParams = List.of(qp);
    return this.get(config.getPatchingUrl(), PATCH_JOBS_PATH, queryParams, requestContext);
  }

  /**
   * Gets patch data for the specified node.
   *
   * @param requestContext Security context provider
   * @param nodeId The node ID
   * @return JsonNode containing the node patch summary
   */
  public JsonNode getNodePatchSummary(RequestContext requestContext, String nodeId) {
    String path = String.format(PATCH_NODE_SUMMARY_PATH_TEMPLATE, nodeId);
    return this.get(config.getPatchingUrl(), path, null, requestContext);
  }

  /**
   * Provides the details of discovered vulnerabilities.
   *
   * @param requestContext Security context provider
   * @return JsonNode containing the vulnerabilities
   */
  public JsonNode getVulnerabilities(RequestContext requestContext) {
    return this.get(config.getVrsUrl(), VRS_VULNERABILITIES_PATH, null, requestContext);
  }

  /**
   * Provides the details of the specified vulnerability.
   *
   * @param requestContext Security context provider
   * @param id The vulnerability ID
   * @return JsonNode containing the vulnerability details
   */
  public JsonNode getVulnerability(RequestContext requestContext, String id) {
    return this.get(config.getVrsUrl(), VRS_VULNERABILITY_PATH + id, null, requestContext);
  }

  /**
   * Lists all nodes affected by a specified vulnerability.
   *
   * @param requestContext Security context provider
   * @param vulnerabilityId The vulnerability ID
   * @return JsonNode containing the affected nodes
   */
  public JsonNode getNodesAffectedByVulnerability(
      RequestContext requestContext, String vulnerabilityId) {
    return this.get(
        config.getVrsUrl(), VRS_VULNERABILITY_NODES_PATH + vulnerabilityId, null, requestContext);
  }

  /**
   * Lists all the vulnerabilities that could affect a specified node.
   *
   * @param requestContext Security context provider
   * @param nodeId The node name
   * @return JsonNode containing the node vulnerabilities
   */
  public JsonNode getVulnerabilitiesAffectingNode(RequestContext requestContext, String nodeId) {
    return this.get(config.getVrsUrl(), VRS_NODE_VULNERABILITIES_PATH + nodeId, null, requestContext);
  }

  /**
   * Gets deployment status information.
   *
   * @param requestContext Security context provider
   * @return JsonNode containing the deployment status
   */
  public JsonNode getDeployStatus(RequestContext requestContext) {
    return this.get(
        config.getCodeManagerUrl(), CODE_MANAGER_DEPLOYS_STATUS_PATH, null, requestContext);
  }

  /**
   * Provides the latest release for a module from the Forge.
   *
   * @param module The module name
   * @param requestContext Security context provider
   * @return ModuleRelease containing the latest release information
   */
  public ModuleRelease getLatestModuleRelease(String module, RequestContext requestContext) {
    JsonNode moduleInfo = getModuleInfo(module, requestContext);
    return ModuleRelease.from(moduleInfo);
  }

  /**
   * Provides the latest version for a module from the Forge.
   *
   * @param module The module name
   * @param requestContext Security context provider
   * @return String containing the version number or error message
   */
  public String getLatestModuleVersion(String module, RequestContext requestContext) {
    JsonNode moduleInfo = getModuleInfo(module, requestContext);

    if (moduleInfo != null) {
      String version;
      // Non-2xx Forge responses already threw in processResponse, so this branch only sees a
      // 200/202 body carrying "errors". Its first entry is returned in place of a version string.
      if (moduleInfo.get("errors") != null) {
        version = moduleInfo.get("errors").get(0).asText();
      } else {
        version = moduleInfo.get("current_release").get("metadata").get("version").asText();
      }
      return version;
    }

    // Reached only when readTree produced null for the body.
    return "";
  }

  private JsonNode getModuleInfo(String moduleName, RequestContext requestContext) {
    log.debug("Attempting to get module: {}", moduleName);
    // Every slash is replaced, so "owner/name" becomes "owner-name".
    if (moduleName.contains("/")) {
      moduleName = moduleName.replace("/", "-");
    }

    List<Map<String, String>> queryParams = List.of(Map.of("limit", PAGINATION_LIMIT));
    String baseUrl = config.getForgeUrl();
    String path = FORGE_MODULE_PATH + moduleName;

    // The forge API doesn't require authentication
    return this.get(baseUrl, path, queryParams, requestContext, false);
  }

  /**
   * Lists the tasks in an environment.
   *
   * @param requestContext Security context provider
   * @param environment The environment name
   * @return JsonNode containing the tasks list
   */
  public JsonNode getTasks(RequestContext requestContext, String environment) {
    // Map.of rejects null, so a null environment throws NullPointerException before any request.
    // The same applies to getTask, getPlans and getPlan.
    List<Map<String, String>> queryParams = List.of(Map.of("environment", environment));
    return this.get(config.getOrchestratorUrl(), ORCHESTRATOR_TASKS_PATH, queryParams, requestContext);
  }

  /**
   * Provides the metadata for a task.
   *
   * @param requestContext Security context provider
   * @param taskName The task name
   * @param environment The environment name
   * @return JsonNode containing the task metadata
   */
  public JsonNode getTask(RequestContext requestContext, String taskName, String environment) {
    List<Map<String, String>> queryParams = List.of(Map.of("environment", environment));
    return this.get(
        config.getOrchestratorUrl(),
        ORCHESTRATOR_TASKS_PATH + "/" + taskName,
        queryParams,
        requestContext);
  }

  /**
   * Lists the plans in an environment.
   *
   * @param requestContext Security context provider
   * @param environment The environment name
   * @return JsonNode containing the plans list
   */
  public JsonNode getPlans(RequestContext requestContext, String environment) {
    List<Map<String, String>> queryParams = List.of(Map.of("environment", environment));
    return this.get(
        config.getOrchestratorUrl(), ORCHESTRATOR_PLANS_PATH, queryParams, requestContext);
  }

  /**
   * Provides the metadata for a plan.
   *
   * @param requestContext Security context provider
   * @param planName The plan name
   * @param environment The environment name
   * @return JsonNode containing the plan metadata
   */
  public JsonNode getPlan(RequestContext requestContext, String planName, String environment) {
    List<Map<String, String>> queryParams = List.of(Map.of("environment", environment));
    return this.get(
        config.getOrchestratorUrl(),
        ORCHESTRATOR_PLANS_PATH + "/" + planName,
        queryParams,
        requestContext);
  }

  /**
   * Provides a list of all jobs.
   *
   * @param requestContext Security context provider
   * @param input Pagination and filtering parameters
   * @return JsonNode containing the jobs list
   */
  public JsonNode getJobs(RequestContext requestContext, JobsPaginationInput input) {
    Map<String, String> qp = new HashMap<>();

    // Handle limit
    if (input.limit() > 0 && input.limit() <= Integer.parseInt(PAGINATION_LIMIT)) {
      qp.put("limit", String.valueOf(input.limit()));
    } else {
      qp.put("limit", PAGINATION_LIMIT);
    }

    // Handle offset
    if (input.offset() > 0) {
      qp.put("offset", String.valueOf(input.offset()));
    }

    // Handle orderBy
    if (input.orderBy() != null) {
      qp.put("order_by", input.orderBy().getValue());
    }

    // Handle order
    if (input.order() != null) {
      qp.put("order", input.order().getValue());
    }

    // Handle type filter
    if (input.type() != null) {
      qp.put("type", input.type().getValue());
    }

    // Handle task filter
    if (StringUtils.isNotBlank(input.task())) {
      qp.put("task", input.task());
    }

    // Handle min finish timestamp
    if (StringUtils.isNotBlank(input.minFinishTimestamp())) {
      qp.put("min_finish_timestamp", input.minFinishTimestamp());
    }

    // Handle max finish timestamp
    if (StringUtils.isNotBlank(input.maxFinishTimestamp())) {
      qp.put("max_finish_timestamp", input.maxFinishTimestamp());
    }

    List<Map<String, String>> queryParams = List.of(qp);
    return this.get(config.getOrchestratorUrl(), ORCHESTRATOR_JOBS_PATH, queryParams, requestContext);
  }

  /**
   * Gets the events for a given job.
   *
   * @param requestContext Security context provider
   * @param id Job identifier
   * @return JsonNode containing the job events
   */
  public JsonNode getJobEvents(RequestContext requestContext, String id) {
    // An empty map adds no query parameters, which is the same as passing null.
    List<Map<String, String>> queryParams = List.of(Map.of());
    return this.get(
        config.getOrchestratorUrl(),
        String.format(ORCHESTRATOR_JOBS_EVENTS_TEMPLATE, id),
        queryParams,
        requestContext);
  }

  /**
   * Gets all plan jobs.
   *
   * @param requestContext Security context provider
   * @param input Pagination and filtering parameters
   * @return JsonNode containing the plan jobs
   */
  public JsonNode getPlanJobs(RequestContext requestContext, PlanJobPaginationInput input) {
    Map<String, String> qp = new HashMap<>();

    // Handle limit
    if (input.limit() > 0 && input.limit() <= Integer.parseInt(PAGINATION_LIMIT)) {
      qp.put("limit", String.valueOf(input.limit()));
    } else {
      qp.put("limit", PAGINATION_LIMIT);
    }

    // Handle offset
    if (input.offset() > 0) {
      qp.put("offset", String.valueOf(input.offset()));
    }

    // Handle orderBy
    if (input.orderBy() != null) {
      qp.put("order_by", input.orderBy().getValue());
    }

    // Handle order
    if (input.order() != null) {
      qp.put("order", input.order().getValue());
    }

    // Handle results filter
    if (StringUtils.isNotBlank(input.results())) {
      qp.put("results", input.results());
    }

    // Handle min finish timestamp
    if (StringUtils.isNotBlank(input.minFinishTimestamp())) {
      qp.put("min_finish_timestamp", input.minFinishTimestamp());
    }

    // Handle max finish timestamp
    if (StringUtils.isNotBlank(input.maxFinishTimestamp())) {
      qp.put("max_finish_timestamp", input.maxFinishTimestamp());
    }

    List<Map<String, String>> queryParams = List.of(qp);
    return this.get(config.getOrchestratorUrl(), ORCHESTRATOR_PLAN_JOBS_PATH, queryParams, requestContext);
  }

  /**
   * Gets the events for a given plan job.
   *
   * @param requestContext Security context provider
   * @param id Plan job identifier
   * @return JsonNode containing the plan job events
   */
  public JsonNode getPlanJobEvents(RequestContext requestContext, String id) {
    List<Map<String, String>> queryParams = List.of(Map.of());
    return this.get(
        config.getOrchestratorUrl(),
        String.format(ORCHESTRATOR_PLAN_JOBS_EVENTS_TEMPLATE, id),
        queryParams,
        requestContext);
  }

  /**
   * Gets the scheduled environment jobs.
   *
   * @param requestContext Security context provider
   * @param input Pagination and filtering parameters
   * @return JsonNode containing the scheduled jobs
   */
  public JsonNode getScheduledJobs(RequestContext requestContext, ScheduledJobPaginationInput input) {
    Map<String, String> qp = new HashMap<>();

    // Handle limit
    if (input.limit() > 0 && input.limit() <= Integer.parseInt(PAGINATION_LIMIT)) {
      qp.put("limit", String.valueOf(input.limit()));
    } else {
      qp.put("limit", PAGINATION_LIMIT);
    }

    // Handle offset
    if (input.offset() > 0) {
      qp.put("offset", String.valueOf(input.offset()));
    }

    // Handle orderBy
    if (input.orderBy() != null) {
      qp.put("order_by", input.orderBy().getValue());
    }

    // Handle order
    if (input.order() != null) {
      qp.put("order", input.order().getValue());
    }

    // Handle type filter
    if (input.type() != null) {
      qp.put("type", input.type().getValue());
    }

    List<Map<String, String>> queryParams = List.of(qp);
    return this.get(
        config.getOrchestratorUrl(), ORCHESTRATOR_SCHEDULED_JOBS_PATH, queryParams, requestContext);
  }

  /**
   * Runs a task.
   *
   * @param requestContext Security context provider
   * @param environmentName The environment name
   * @param taskName The task name
   * @param parameters The task parameters
   * @param scope Optional scope for targeting specific nodes
   * @return JsonNode containing the task submission response
   */
  public JsonNode runTask(
      RequestContext requestContext,
      String environmentName,
      String taskName,
      Map<String, Object> parameters,
      Map<String, Object> scope) {
    // Build the request body
    ObjectNode body = MAPPER.createObjectNode();

    body.put("environment", environmentName);
    body.put("task", taskName);
    // "params" is always present in the body, as an empty object when parameters is null or empty.
    // "scope" is left out entirely when null.
    if (parameters == null || parameters.isEmpty()) {
      body.putObject("params");
    } else {
      body.set("params", MAPPER.valueToTree(parameters));
    }
    if (scope != null) {
      body.set("scope", MAPPER.valueToTree(scope));
    }

    String bodyStr = null;
    try {
      bodyStr = MAPPER.writeValueAsString(body);
    } catch (JsonProcessingException e) {
      throw new RuntimeException("Failed to serialize task request", e);
    }

    return this.post(
        config.getOrchestratorUrl(),
        ORCHESTRATOR_COMMAND_TASK_PATH,
        null,
        bodyStr,
        requestContext);
  }

  /**
   * Provides the details of a job.
   *
   * @param requestContext Security context provider
   * @param id The job ID
   * @return JsonNode containing the job details
   */
  public JsonNode getJob(RequestContext requestContext, String id) {
    return this.get(config.getOrchestratorUrl(), ORCHESTRATOR_JOBS_PATH + "/" + id, null, requestContext);
  }

  /**
   * Gets the summary job report.
   *
   * @param requestContext Security context provider
   * @param id The job ID
   * @return JsonNode containing the job report
   */
  public JsonNode getJobReport(RequestContext requestContext, String id) {
    return this.get(
        config.getOrchestratorUrl(),
        String.format(ORCHESTRATOR_JOB_REPORT_TEMPLATE, id),
        null,
        requestContext);
  }

  public List<String> getLicenseEntitlements() {
    // No caller context exists here, so the X-Authentication header carries whatever token()
    // returns for a context built from nulls.
    JsonNode node = this.get(config.getLicenseUrl(), LICENSE_PATH, null, new RequestContext(null, null, null, null, null));
    // A missing "entitlements" field gives null and an empty list. A present value that is not an
    // array makes this cast throw ClassCastException.
    ArrayNode entitlementsNode = (ArrayNode) node.get("entitlements");
    if (entitlementsNode == null || entitlementsNode.isEmpty()) {
      log.warn("No entitlements found in license response: {}", node);
      return List.of();
    }
    List<String> entitlements = new ArrayList<>();
    // Non-text elements are skipped with a warning rather than converted, so the list can be
    // shorter than the array.
    entitlementsNode.elements().forEachRemaining(e -> {
      if (e.isTextual()) {
        entitlements.add(e.asText());
      } else {
        log.warn("Non-textual entry found in entitlements: {}", e);
      }
    });
    return entitlements;
  }

  /**
   * Executes a POST request to the specified endpoint on the given base URL.
   *
   * @param baseUrl Protocol, host, and port
   * @param path URI path
   * @param queryParams Query parameters
   * @param body Request body (optional)
   * @param requestContext Security context provider
   * @return JsonNode containing the response
   * @throws RuntimeException if the response cannot be deserialized or is an error response
   */
  private JsonNode post(
      String baseUrl,
      String path,
      List<Map<String, String>> queryParams,
      String body,
      RequestContext requestContext) {
    URI uri = buildUri(baseUrl, path, queryParams);
    RequestOptions options = basicRequestOptions(uri, requestContext);

    // Null, empty and blank bodies are not sent at all, so getPuppetModules posts with no body.
    if (StringUtils.isNotBlank(body)) {
      options.setBody(body);
    }

    Response response;
    try {
      response = withUnwrappedHttpClientException(() -> httpClient.post(options));
    } catch (RuntimeException e) {
      logIfIOException(e, uri);
      throw e;
    }

    return processResponse(response, uri);
  }

  /**
   * Executes a GET request to the specified endpoint on the given base URL.
   * This method always requires authentication.
   *
   * @param baseUrl Protocol, host, and port
   * @param path URI path
   * @param queryParams Query parameters
   * @param requestContext Security context provider
   * @return JsonNode containing the response
   * @throws RuntimeException if the response cannot be deserialized or is an error response
   */
  private JsonNode get(
      String baseUrl,
      String path,
      List<Map<String, String>> queryParams,
      RequestContext requestContext) {
    return get(baseUrl, path, queryParams, requestContext, true);
  }

  /**
   * Executes a GET request to the specified endpoint on the given base URL.
   *
   * @param baseUrl Protocol, host, and port
   * @param path URI path
   * @param queryParams Query parameters
   * @param requestContext Security context provider
   * @param requiresAuth Whether authentication is required for this request
   * @return JsonNode containing the response
   * @throws RuntimeException if the response cannot be deserialized or is an error response
   */
  private JsonNode get(
      String baseUrl,
      String path,
      List<Map<String, String>> queryParams,
      RequestContext requestContext,
      boolean requiresAuth) {
    URI uri = buildUri(baseUrl, path, queryParams);
    // When requiresAuth is false, requestContext is ignored and may be null.
    RequestOptions options = requiresAuth
        ? basicRequestOptions(uri, requestContext)
        : noAuthRequestOptions(uri);

    Response response;
    try {
      response = withUnwrappedHttpClientException(() -> httpClient.get(options));
    } catch (RuntimeException e) {
      logIfIOException(e, uri);
      throw e;
    }

    return processResponse(response, uri);
  }

  /**
   * Checks if a JsonNode represents an error response from the PE API.
   *
   * @param node The JsonNode to check
   * @return true if the node represents an error response, false otherwise
   */
  private boolean isErrorResponse(JsonNode node) {
    // Early return if both Error fields are missing
    if (!node.has("kind") && !node.has("msg")) {
      return false;
    }

    // Try to parse as Error to ensure it's a valid error response
    try {
      // MAPPER ignores unknown properties, so any object with "kind" or "msg" that binds to Error
      // counts, even with extra fields. extractJsonErrorResponse repeats this parse to read the
      // message.
      MAPPER.treeToValue(node, com.veltenor.ai.pe.primary.Error.class);
      return true;
    } catch (JsonProcessingException e) {
      return false;
    }
  }

  /**
   * Strips the path elements from the URL if present.
   *
   * @param baseUrl URL that may contain path info
   * @return String containing the base URL without path information
   * @throws RuntimeException if URI cannot be parsed
   */
  private String stripPathElements(String baseUrl) {
    try {
      URI uri = new URI(baseUrl);
      uri = new URI(uri.getScheme(), uri.getAuthority(), null, null, null);
      return uri.toString();
    } catch (URISyntaxException e) {
      throw new RuntimeException("Invalid URL: " + baseUrl, e);
    }
  }

  /**
   * Creates basic request options with the specified URI.
   *
   * @param uri URI for the request
   * @param requestContext Security context provider
   * @return RequestOptions configured for the request
   */
  private RequestOptions basicRequestOptions(URI uri, RequestContext requestContext) {
    RequestOptions options = new RequestOptions(uri);
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/json");
    // The token is sent as is on every authenticated GET and POST. Content-Type is set even when
    // there is no body.
    headers.put("X-Authentication", requestContext.token());
    options.setHeaders(headers);
    return options;
  }

  /**
   * Creates basic request options without authentication (for public APIs like Forge).
   *
   * @param uri URI for the request
   * @return RequestOptions configured for the request without authentication headers
   */
  private RequestOptions noAuthRequestOptions(URI uri) {
    RequestOptions options = new RequestOptions(uri);
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/json");
    options.setHeaders(headers);
    return options;
  }

  /**
   * Builds a URI with the specified base URL, path, and query parameters.
   *
   * @param baseUrl Protocol, host, and port
   * @param path URI path
   * @param queryParams Query parameters
   * @return constructed URI
   */
  private URI buildUri(
      String baseUrl,
      String path,
      List<Map<String, String>> queryParams) {
    // path() inserts the separating slash, so paths with or without a leading slash join the same
    // way. Slashes inside a value such as an id are kept and become extra segments. build() is
    // called without template values, so a "{...}" in the path or a query value makes it throw.
    UriBuilder uri = UriBuilder.fromUri(baseUrl).path(path);
    if (queryParams != null) {
      // Entries are appended in each map's iteration order, and HashMap has no fixed order, so
      // parameter order in the URI is unspecified. A null list or List.of(Map.of()) adds no
      // parameters.
      for (Map<String, String> p : queryParams) {
        for (Map.Entry<String, String> entry : p.entrySet()) {
          uri = uri.queryParam(entry.getKey(), entry.getValue());
        }
      }
    }
    return uri.build();
  }

  /**
   * Processes an HTTP response and converts it to a JsonNode or throws appropriate exceptions.
   *
   * @param response HTTP response from the API
   * @param uri URI that was called (used for error context)
   * @return JsonNode containing the parsed response
   * @throws RuntimeException if response cannot be deserialized or is an error response
   */
  private JsonNode processResponse(Response response, URI uri) {
    try (InputStream inputStream = response.getBody()) {
      // The body is read in full before the status is checked, so the error path can still parse
      // or quote it. The try-with-resources closes the stream on every path.
      byte[] bodyBytes = inputStream.readAllBytes();

      // Check for successful response (200 = OK, 202 = Accepted)
      int statusCode = response.getStatus().intValue();
      // Only 200 and 202 count as success. Any other status, including other 2xx codes such as
      // 204, goes through the error path and ends in an exception.
      if (statusCode == 200 || statusCode == 202) {
        return MAPPER.readTree(bodyBytes);
      }

      // Handle error responses
      handleErrorResponse(statusCode, bodyBytes, uri);
    } catch (IOException e) {
      log.error(
          "Failed to deserialize response from {}: {}",
          uri,
          e.getMessage(),
          e);
      throw new RuntimeException("Failed to deserialize module info response from " + uri, e);
    }

    // This line should never be reached as handleErrorResponse always throws
    return null;
  }

  /**
   * Handles HTTP error responses by parsing and throwing appropriate exceptions.
   *
   * @param statusCode HTTP status code
   * @param bodyBytes Response body as bytes
   * @param uri URI that was called
   * @throws RuntimeException always thrown with appropriate message
   */
  private void handleErrorResponse(int statusCode, byte[] bodyBytes, URI uri) {
    try {
      // A body that is not JSON falls to the catch below, which uses the raw text instead. Every
      // path through here and extractJsonErrorResponse ends in throwStatusSpecificException, which
      // always throws.
      JsonNode errNode = MAPPER.readTree(bodyBytes);
      extractJsonErrorResponse(errNode, statusCode, uri);
    } catch (IOException e) {
      // If we can't parse as JSON, just include the raw text as the error message
      String errorText = new String(bodyBytes, StandardCharsets.UTF_8);
      throwStatusSpecificException(statusCode, errorText);
    }
  }

  /**
   * Extracts error information from a JSON error response.
   *
   * @param errNode JsonNode containing the error response
   * @param statusCode HTTP status code
   * @param uri URI that was called
   * @throws RuntimeException always thrown with appropriate message
   */
  private void extractJsonErrorResponse(JsonNode errNode, int statusCode, URI uri) {
    if (isErrorResponse(errNode)) {
      try {
        com.veltenor.ai.pe.primary.Error err =
            MAPPER.treeToValue(errNode, com.veltenor.ai.pe.primary.Error.class);
        log.error("Error calling PE API {}. {}", uri, err.msg());
        throwStatusSpecificException(statusCode, err.msg());
      } catch (JsonProcessingException e) {
        log.error(
            "Failed to parse error response from {}: {}",
            uri,
            e.getMessage(),
            e);
        throwStatusSpecificException(statusCode, "Failed to parse error response from " + uri + ": " + e.getMessage());
      }
    } else {
      // Valid JSON that does not bind to Error is reported with the whole body in the message. The
      // status code still selects the exception type.
      String errorMessage = "Unexpected response format from server. " +
          "Status: " + statusCode + ", Content: " + errNode;
      log.error(errorMessage);
      throwStatusSpecificException(statusCode, errorMessage);
    }
  }

  /**
   * Throws appropriate Jakarta WS-RS exceptions based on HTTP status code.
   *
   * @param statusCode HTTP status code
   * @param message Error message
   * @throws RuntimeException with specific Jakarta WS-RS exception
   */
  private void throwStatusSpecificException(int statusCode, String message) {
    // These statuses map to their JAX-RS types so callers can catch by status. Any other status,
    // e.g. 409, becomes a plain RuntimeException with a message like "HTTP 409: ...".
    switch (statusCode) {
      case 400:
        throw new BadRequestException(message);
      case 401:
        // The one-argument constructor would take the message as the challenge and drop it.
        throw new NotAuthorizedException(message, "X-Authentication");
      case 403:
        throw new ForbiddenException(message);
      case 404:
        throw new NotFoundException(message);
      case 500:
        throw new InternalServerErrorException(message);
      case 503:
        throw new ServiceUnavailableException(message);
      default:
        throw new RuntimeException("HTTP " + statusCode + ": " + message);
    }
  }

  /**
   * Helper method to handle the {@link HttpClientException} from the {@link
   * SyncHttpClient#post(RequestOptions)} and {@link SyncHttpClient#get(RequestOptions)} methods.
   *
   * @param callable HTTP call to execute
   * @return Response from the HTTP request
   */
  private <T> T withUnwrappedHttpClientException(Callable<T> callable) {
    try {
      return callable.call();
    } catch (HttpClientException e) {
      // HttpClientException is unwrapped to its cause so that an underlying IOException sits
      // exactly one level below the RuntimeException thrown here. That one level is the only depth
      // logIfIOException looks at.
      throw new RuntimeException(e.getCause());
    } catch (Exception e) {
      // Every other exception, unchecked ones included, is wrapped once more. Callers therefore
      // never see the original exception type at the top level.
      throw new RuntimeException(e);
    }
  }

  /**
   * Logs detailed error information if the exception was caused by an IOException.
   *
   * @param e The exception to check
   * @param uri The URI that was being accessed
   */
  private void logIfIOException(Throwable e, URI uri) {
    Throwable cause = e.getCause();
    // Only the direct cause is checked, so an IOException nested any deeper is not logged here.
    // The caller rethrows either way. The trailing cause argument has no placeholder, so SLF4J
    // logs it as the stack trace.
    if (cause instanceof IOException) {
      log.error("Network error connecting to {}: {} ({})",
          uri, cause.getMessage(), cause.getClass().getSimpleName(), cause);
    }
  }
}
