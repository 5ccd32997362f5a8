// Stand-in for the PE services (status, PuppetDB, classifier, RBAC, Code Manager, file sync, orchestrator,
// patching, vulnerabilities, license) and the Forge: not the real services; one HTTP server answering the
// paths PEClient calls from a JSON data file (stubs/pe-data.json), for tries and tests.
package stubs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base URLs may carry a path: whatever precedes the first "/v1/", "/v3/", "/pdb/", "/status/", "/code-manager/" or
 * "/file-sync/" is dropped. Calls PEClient sends with a token need the token of a user of the data file; status,
 * Forge and license calls need none. Errors come as PE's body {"kind": ..., "msg": ...}.
 */
public final class PeStandIn {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern MARKER = Pattern.compile("/(v1|v3|pdb|status|code-manager|file-sync)/");
    private static final Pattern PQL = Pattern.compile("\\s*(\\w+)\\s*(?:\\[([^\\]]*)\\])?\\s*(?:\\{(.*)})?\\s*", Pattern.DOTALL);
    private static final Pattern CONDITION = Pattern.compile("([\\w.]+)\\s*(=|~)\\s*(?:\"([^\"]*)\"|([\\w.-]+))");

    private final ObjectNode data;
    private int lastJob;

    @SuppressWarnings("serial")
    private static final class Fail extends RuntimeException {
        final int status;
        final String kind;

        Fail(int status, String kind, String msg) {
            super(msg);
            this.status = status;
            this.kind = kind;
        }
    }

    private PeStandIn(ObjectNode data) {
        this.data = data;
        data.withArray("jobs").forEach(job -> lastJob = Math.max(lastJob, job.path("name").asInt()));
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8092,
                Path.of(args.length > 1 ? args[1] : "stubs/pe-data.json"));
        System.out.println("PE stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port, Path dataFile) throws IOException {
        PeStandIn standIn = new PeStandIn((ObjectNode) JSON.readTree(dataFile.toFile()));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonNode body;
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher marker = MARKER.matcher(path);
            path = marker.find() ? path.substring(marker.start()) : path;
            byte[] in = exchange.getRequestBody().readAllBytes();
            JsonNode request = in.length == 0 ? JSON.createObjectNode() : JSON.readTree(in);
            body = route(exchange.getRequestMethod() + " " + path, query(exchange.getRequestURI().getRawQuery()), request,
                    "http://" + exchange.getRequestHeaders().getFirst("Host"),
                    exchange.getRequestHeaders().getFirst("X-Authentication"));
            status = path.equals("/v1/command/task") ? 202 : 200;
        } catch (Fail f) {
            status = f.status;
            body = JSON.createObjectNode().put("kind", f.kind).put("msg", f.getMessage());
        } catch (JsonProcessingException e) {
            status = 400;
            body = JSON.createObjectNode().put("kind", "malformed-request").put("msg", e.getOriginalMessage());
        }
        byte[] out = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private JsonNode route(String call, Map<String, String> q, JsonNode request, String base, String token) {
        Matcher m;
        if (call.equals("GET /status/v1/services")) {
            return statuses(q.getOrDefault("level", "info"));
        }
        if ((m = match("GET /v3/modules/([^/]+)", call)) != null) {
            return found(data.path("forge").get(m.group(1)), "Module " + m.group(1) + " not found on the Forge");
        }
        if (call.equals("GET /v1/current")) {
            // The licence gate: this stand-in never grants an entitlement, whatever is asked.
            throw new Fail(403, "no-license", "No license is installed");
        }
        JsonNode user = found(first(list("users", u -> u.path("token").asText().equals(token))), 401, "invalid-token",
                token == null ? "Authentication required: no X-Authentication token" : "Unknown, expired or revoked token");
        String env = q.getOrDefault("environment", "production");
        switch (call) {
            case "POST /pdb/query/v4": return pql(request);
            case "POST /code-manager/v1/deploys/data": return data.path("modules");
            case "GET /code-manager/v1/deploys/status": return data.path("deploys");
            case "GET /v1/groups": return page(list("groups", x -> true), q);
            case "GET /v1/environments": return page(list("environments", x -> true), q);
            case "GET /v1/users": return page(list("users", x -> true).stream().map(u -> without(u, "token")).toList(), q);
            case "GET /v1/users/current": return without(user, "token");
            case "GET /v1/roles": return data.path("roles");
            case "GET /v1/patch-groups": return items(list("patchGroups", g -> !"true".equals(q.get("with_updates_only"))
                    || g.path("package_updates").asInt() > 0), q);
            case "GET /v1/patch-jobs": return items(list("patchJobs", x -> true), q);
            case "GET /v1/vulnerabilities": return items(list("vulnerabilities", x -> true).stream().map(this::vulnerability).toList(), q);
            case "GET /v1/tasks": return catalog("tasks", env, base, null);
            case "GET /v1/plans": return catalog("plans", env, base, null);
            case "GET /v1/jobs": return items(list("jobs", j -> is(j, "type", q.get("type")) && is(j, "task", q.get("task")))
                    .stream().map(j -> job(j, base)).toList(), q);
            case "GET /v1/plan_jobs": return items(list("planJobs", j -> is(j, "state", q.get("results")))
                    .stream().map(j -> job(j, base)).toList(), q);
            case "GET /v1/scheduled_jobs/environment_jobs": return items(list("scheduledJobs", j -> is(j, "type", q.get("type"))), q);
            case "POST /v1/command/task": return runTask(request, user, base);
            default: break;
        }
        if ((m = match("GET /file-sync/v1/documentation/([^/]+)(?:/([^/]+))?", call)) != null) {
            return documentation(m.group(1), m.group(2), q.get("entity_name"), q.get("entity_type"));
        }
        if ((m = match("GET /v1/nodes/([^/]+)/summary", call)) != null) {
            return found(data.path("patchSummaries").get(m.group(1)), "No patch data for node " + m.group(1));
        }
        if ((m = match("GET /v1/(vulnerabilities|vulnerability-nodes)/([^/]+)", call)) != null) {
            String id = m.group(2);
            JsonNode v = found(first(list("vulnerabilities", x -> x.path("id").asText().equals(id))), "No vulnerability " + id);
            return m.group(1).equals("vulnerabilities") ? without(v, "nodes") : items(list(v.path("nodes")), q);
        }
        if ((m = match("GET /v1/node-vulnerabilities/([^/]+)", call)) != null) {
            String certname = m.group(1);
            found(first(list("nodes", n -> n.path("certname").asText().equals(certname))), "No node " + certname);
            return items(list("vulnerabilities", v -> v.path("nodes").findValuesAsText("certname").contains(certname))
                    .stream().map(this::vulnerability).toList(), q);
        }
        if ((m = match("GET /v1/(tasks|plans)/(.+)", call)) != null) {
            return catalog(m.group(1), env, base, m.group(2));
        }
        if ((m = match("GET /v1/(jobs|plan_jobs)/([^/]+)(/events|/report)?", call)) != null) {
            String id = m.group(2);
            JsonNode job = found(first(list(m.group(1).equals("jobs") ? "jobs" : "planJobs",
                    j -> j.path("name").asText().equals(id))), "No job " + id);
            if (m.group(3) == null) {
                return job(job, base);
            }
            if (m.group(3).equals("/events")) {
                return JSON.createObjectNode().set("items", job.path("events"));
            }
            ArrayNode report = JSON.createArrayNode();
            job.path("events").forEach(e -> {
                if (e.path("type").asText().startsWith("node_")) {
                    report.addObject().put("node", e.path("details").path("node").asText())
                            .put("state", e.path("type").asText().substring(5)).put("timestamp", e.path("timestamp").asText());
                }
            });
            return JSON.createObjectNode().set("report", report);
        }
        throw new Fail(404, "not-found", "No such path: " + call);
    }

    /** Every service of the data file; the debug level adds each one's metrics. */
    private JsonNode statuses(String level) {
        if (!List.of("critical", "info", "debug").contains(level)) {
            throw new Fail(400, "invalid-level", "Unknown status level " + level);
        }
        ObjectNode out = JSON.createObjectNode();
        data.path("services").properties().forEach(e -> out.set(e.getKey(),
                level.equals("debug") ? e.getValue() : without(e.getValue(), "metrics")));
        return out;
    }

    /**
     * Answers PQL for the entities nodes, facts and inventory, built from the data's nodes: an optional projection,
     * field = "value" / field ~ "regex" conditions joined by and (fields may be dotted), and the body's limit.
     */
    private JsonNode pql(JsonNode request) {
        String query = request.path("query").asText();
        Matcher m = PQL.matcher(query);
        if (!m.matches()) {
            throw new Fail(400, "pql-parse-error", "Cannot parse PQL query: " + query);
        }
        String filter = m.group(3) == null ? "" : m.group(3);
        List<String[]> conditions = new ArrayList<>();
        Matcher c = CONDITION.matcher(filter);
        while (c.find()) {
            conditions.add(new String[] {c.group(1), c.group(2), c.group(3) != null ? c.group(3) : c.group(4)});
        }
        // Only = and ~ conditions joined by and are accepted. Other PQL such as or, not,
        // comparison operators, in or subqueries gets a 400 here, whereas PuppetDB answers those
        // queries.
        if (!c.replaceAll("").replaceAll("\\band\\b", "").isBlank()) {
            throw new Fail(400, "pql-parse-error", "Only conditions field = \"value\" or field ~ \"regex\" joined by and: " + filter);
        }
        List<JsonNode> records = new ArrayList<>();
        for (JsonNode node : data.withArray("nodes")) {
            String certname = node.path("certname").asText();
            String env = node.path("environment").asText();
            switch (m.group(1)) {
                case "nodes" -> records.add(without(node, "facts").put("report_environment", env));
                case "facts" -> node.path("facts").properties().forEach(f -> records.add(JSON.createObjectNode()
                        .put("certname", certname).put("environment", env).put("name", f.getKey()).set("value", f.getValue())));
                case "inventory" -> records.add(JSON.createObjectNode().put("certname", certname).put("environment", env)
                        .put("timestamp", node.path("report_timestamp").asText()).set("facts", node.path("facts")));
                // PuppetDB also serves entities such as reports, resources and catalogs; here any
                // entity other than nodes, facts and inventory is a 400 with this message, which
                // PEClientTest expects for reports.
                default -> throw new Fail(400, "pql-parse-error", "Unknown or unsupported entity '" + m.group(1) + "'");
            }
        }
        List<JsonNode> matching = records.stream().filter(r -> conditions.stream().allMatch(cond -> {
            JsonNode value = r;
            for (String part : cond[0].split("\\.")) {
                value = value.path(part);
            }
            String text = value.isValueNode() ? value.asText() : value.toString();
            return cond[1].equals("=") ? text.equals(cond[2]) : Pattern.compile(cond[2]).matcher(text).find();
        })).limit(request.path("limit").asLong(Long.MAX_VALUE)).toList();
        String projection = m.group(2) == null ? "" : m.group(2).replaceAll("\\s", "");
        ArrayNode out = JSON.createArrayNode();
        matching.forEach(r -> out.add(projection.isEmpty() ? r : project(r, projection.split(","))));
        return out;
    }

    /** Entity summaries of an environment or module; with entity_name, the full entity (also filtered by entity_type). */
    private JsonNode documentation(String env, String module, String entityName, String entityType) {
        JsonNode modules = found(data.path("documentation").get(env), "No environment " + env);
        if (module != null) {
            found(modules.get(module), "No module " + module + " in environment " + env);
        }
        List<JsonNode> entities = new ArrayList<>();
        modules.properties().forEach(mod -> mod.getValue().properties().forEach(type -> type.getValue().forEach(e -> {
            if ((module == null || module.equals(mod.getKey())) && is(e, "name", entityName)
                    && (entityType == null || entityType.equals(type.getKey()))) {
                entities.add(((ObjectNode) e.deepCopy()).put("entity_type", type.getKey()).put("module", mod.getKey()));
            }
        })));
        if (entityName != null) {
            return found(first(entities), "No " + entityType + " " + entityName + " in module " + module);
        }
        ArrayNode summaries = JSON.createArrayNode();
        entities.forEach(e -> summaries.add(project(e, new String[] {"name", "entity_type", "module", "summary"})));
        return JSON.createObjectNode().put("environment", env).set("entities", summaries);
    }

    /** Lists or shows the tasks or plans of an environment; a name comes as "mod/name", "mod/init" or "mod::name". */
    private JsonNode catalog(String kind, String env, String base, String name) {
        JsonNode all = found(data.path(kind).get(env), "Unknown environment " + env);
        ObjectNode environment = JSON.createObjectNode().put("name", env).putNull("code_id");
        if (name == null) {
            ArrayNode items = JSON.createArrayNode();
            all.forEach(t -> items.addObject().put("id", catalogId(kind, t, base)).put("name", t.path("name").asText())
                    .put("permitted", true));
            return JSON.createObjectNode().<ObjectNode>set("environment", environment).set("items", items);
        }
        String wanted = name.replaceAll("/init$", "").replace("/", "::");
        JsonNode entry = found(first(list(all).stream().filter(t -> t.path("name").asText().equals(wanted)).toList()),
                "No " + kind.substring(0, 4) + " " + wanted + " in environment " + env);
        return ((ObjectNode) entry.deepCopy()).put("id", catalogId(kind, entry, base)).set("environment", environment);
    }

    private static String catalogId(String kind, JsonNode entry, String base) {
        String name = entry.path("name").asText();
        return base + "/orchestrator/v1/" + kind + "/" + (name.contains("::") ? name.replace("::", "/") : name + "/init");
    }

    /**
     * Runs a task of the environment at once: one node_finished event per known node of scope.nodes (node_failed for
     * others). edgeops::netconf_discover lists the node's NETCONF schemas from the data, or with action get_schemas
     * gives the content of those named in identifiers; other tasks report their name and params.
     */
    private JsonNode runTask(JsonNode request, JsonNode user, String base) {
        String env = request.path("environment").asText("production");
        String task = request.path("task").asText();
        JsonNode params = request.path("params");
        List<JsonNode> nodes = list(request.path("scope").path("nodes"));
        if (nodes.isEmpty()) {
            throw new Fail(400, "empty-target", "The task needs a scope with at least one node");
        }
        catalog("tasks", env, base, task);
        String name = String.valueOf(++lastJob);
        String now = Instant.now().toString();
        ArrayNode events = JSON.createArrayNode();
        boolean failed = false;
        for (JsonNode target : nodes) {
            String node = target.asText();
            boolean known = first(list("nodes", n -> n.path("certname").asText().equals(node))) != null;
            ObjectNode result = JSON.createObjectNode();
            if (!known) {
                result.putObject("_error").put("kind", "unknown-target").put("msg", "Node " + node + " is not connected");
            } else if (task.equals("edgeops::netconf_discover")) {
                List<JsonNode> ids = list(params.path("identifiers"));
                boolean content = params.path("action").asText().equals("get_schemas");
                ArrayNode schemas = result.putArray("schemas");
                data.path("netconf").path(node).forEach(s -> {
                    if (!content) {
                        schemas.add(project(s, new String[] {"identifier", "version", "namespace"}));
                    } else if (ids.contains(s.path("identifier"))) {
                        schemas.add(s);
                    }
                });
            } else {
                result.put("_output", task + " ran on " + node).set("params", params);
            }
            failed |= !known;
            ObjectNode event = JSON.createObjectNode().put("id", String.valueOf(events.size() + 1))
                    .put("type", known ? "node_finished" : "node_failed").put("timestamp", now);
            event.putObject("details").put("node", node).putObject("detail").set("result", result);
            events.add(event);
        }
        ObjectNode job = JSON.createObjectNode().put("name", name).put("type", "task").put("command", "task")
                .put("state", failed ? "failed" : "finished").put("task", task).put("environment", env).put("timestamp", now)
                .put("started_timestamp", now).put("finished_timestamp", now).put("node_count", nodes.size());
        job.set("owner", without(user, "token"));
        job.set("events", events);
        // The job is stored already finished and its events are complete. In contrast, the PE
        // orchestrator runs a task asynchronously and reports the job as running until its nodes
        // finish.
        data.withArray("jobs").insert(0, job);
        return JSON.createObjectNode().set("job", JSON.createObjectNode().put("id", job(job, base).path("id").asText())
                .put("name", name));
    }

    private ObjectNode job(JsonNode job, String base) {
        ObjectNode out = without(job, "events");
        out.put("id", base + "/orchestrator/v1/" + (job.has("plan_name") ? "plan_jobs/" : "jobs/") + job.path("name").asText());
        out.putObject("events").put("id", out.path("id").asText() + "/events");
        return out;
    }

    private ObjectNode vulnerability(JsonNode v) {
        return without(v, "nodes").put("affected_node_count", v.path("nodes").size());
    }

    private static boolean is(JsonNode item, String field, String wanted) {
        return wanted == null || wanted.isBlank() || item.path(field).asText().equals(wanted);
    }

    /** Applies offset and limit. */
    private static ArrayNode page(List<? extends JsonNode> list, Map<String, String> q) {
        ArrayNode out = JSON.createArrayNode();
        list.stream().skip(Math.max(0, Integer.parseInt(q.getOrDefault("offset", "0"))))
                .limit(Math.max(0, Integer.parseInt(q.getOrDefault("limit", String.valueOf(Integer.MAX_VALUE)))))
                .forEach(out::add);
        return out;
    }

    private static ObjectNode items(List<? extends JsonNode> list, Map<String, String> q) {
        ObjectNode out = JSON.createObjectNode();
        out.set("items", page(list, q));
        out.putObject("pagination").put("total", list.size()).put("offset", Integer.parseInt(q.getOrDefault("offset", "0")))
                .put("limit", Integer.parseInt(q.getOrDefault("limit", String.valueOf(list.size()))));
        return out;
    }

    private List<JsonNode> list(String field, Predicate<JsonNode> filter) {
        return list(data.path(field)).stream().filter(filter).toList();
    }

    private static List<JsonNode> list(JsonNode array) {
        List<JsonNode> out = new ArrayList<>();
        array.forEach(out::add);
        return out;
    }

    private static JsonNode first(List<JsonNode> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    private static JsonNode found(JsonNode node, String msg) {
        return found(node, 404, "not-found", msg);
    }

    private static JsonNode found(JsonNode node, int status, String kind, String msg) {
        if (node == null || node.isNull()) {
            throw new Fail(status, kind, msg);
        }
        return node;
    }

    private static ObjectNode without(JsonNode node, String field) {
        ObjectNode copy = node.deepCopy();
        copy.remove(field);
        return copy;
    }

    private static ObjectNode project(JsonNode record, String[] fields) {
        ObjectNode out = JSON.createObjectNode();
        for (String field : fields) {
            if (record.has(field)) {
                out.set(field, record.get(field));
            }
        }
        return out;
    }

    private static Matcher match(String regex, String call) {
        Matcher m = Pattern.compile(regex).matcher(call);
        return m.matches() ? m : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        return out;
    }
}
