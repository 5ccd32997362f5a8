// Stand-in for the model service (an OpenAI-compatible chat-completions API): not the real model; for tries and
// tests. It answers from the request alone: a user message "toolName {json}" gets one call of that tool of the
// request, a tool result gets that result back as text, any other user message gets its own text back, and a
// json_schema response format gets an instance of the schema whose strings carry that text.
package stubs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class ModelStandIn {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final int PIECE = 20;

    private ModelStandIn() {
    }

    /** Serves on 127.0.0.1, port args[0] (default 8091), until stopped. */
    public static void main(String[] args) {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("Model stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/v1");
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes any free port (see getAddress()). */
    public static HttpServer start(int port) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", ModelStandIn::handle);
            server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
            server.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())
                    || !exchange.getRequestURI().getPath().endsWith("/chat/completions")) {
                // Any other method or path gets 404 here, whereas the OpenAI API also serves other
                // endpoints such as models and embeddings.
                send(exchange, 404, "application/json", "{\"error\":{\"message\":\"Only POST .../chat/completions\"}}");
                return;
            }
            // Nothing is checked: a request with no model or no messages still gets 200 here,
            // where the OpenAI API answers 400. With no messages, the index -1 gives a missing
            // node and the text is "".
            JsonNode request = JSON.readTree(exchange.getRequestBody());
            JsonNode messages = request.path("messages");
            JsonNode last = messages.path(messages.size() - 1);
            String lastText = text(last.path("content"));

            String toolName = null;
            String arguments = null;
            if ("user".equals(last.path("role").asText())) {
                for (JsonNode tool : request.path("tools")) {
                    String name = tool.path("function").path("name").asText();
                    String rest = lastText.startsWith(name) ? lastText.substring(name.length()).strip() : "";
                    if (!name.isEmpty() && rest.startsWith("{")) {
                        try {
                            arguments = JSON.writeValueAsString(JSON.readTree(rest));
                            toolName = name;
                            break;
                        } catch (JsonProcessingException notJson) {
                            // Not a call of this tool; try the others.
                        }
                    }
                }
            }

            String answer = null;
            if (toolName == null) {
                answer = "tool".equals(last.path("role").asText()) ? lastText : lastUserText(messages);
                JsonNode format = request.path("response_format");
                if ("json_schema".equals(format.path("type").asText())) {
                    JsonNode schema = format.path("json_schema").path("schema");
                    answer = JSON.writeValueAsString(instance(schema, schema, answer));
                }
            }

            int promptChars = 0;
            for (JsonNode message : messages) {
                promptChars += text(message.path("content")).length();
            }
            // Counts are estimates of a quarter of the characters plus one, not tokenizer counts
            // as in the OpenAI API. For example, a 40-character prompt gives 11 prompt tokens.
            int promptTokens = promptChars / 4 + 1;
            int completionTokens = (toolName == null ? answer : toolName + arguments).length() / 4 + 1;
            ObjectNode usage = JSON.createObjectNode()
                    .put("prompt_tokens", promptTokens)
                    .put("completion_tokens", completionTokens)
                    .put("total_tokens", promptTokens + completionTokens);
            // Cached and reasoning token counts are always 0 here, unlike the real API, which
            // reports the actual counts.
            usage.putObject("prompt_tokens_details").put("cached_tokens", 0);
            usage.putObject("completion_tokens_details").put("reasoning_tokens", 0);

            String id = "chatcmpl-" + UUID.randomUUID();
            String model = request.path("model").asText("stand-in");
            String finishReason = toolName == null ? "stop" : "tool_calls";
            String callId = "call_" + UUID.randomUUID().toString().replace("-", "").substring(0, 24);

            if (!request.path("stream").asBoolean(false)) {
                ObjectNode completion = envelope(id, model, "chat.completion");
                ObjectNode choice = completion.putArray("choices").addObject().put("index", 0);
                ObjectNode message = choice.putObject("message").put("role", "assistant").put("content", answer);
                message.putNull("refusal");
                if (toolName != null) {
                    // At most one tool call is returned, while the real API can return several
                    // calls in one message.
                    message.putArray("tool_calls").add(toolCall(callId, toolName, arguments));
                }
                choice.putNull("logprobs");
                choice.put("finish_reason", finishReason);
                completion.set("usage", usage);
                send(exchange, 200, "application/json", JSON.writeValueAsString(completion));
                return;
            }

            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            List<ObjectNode> deltas = new ArrayList<>();
            if (toolName == null) {
                // The answer streams in 20-character pieces, keeping each surrogate pair whole,
                // rather than per token; a 45-character answer gives pieces of 20, 20 and 5.
                for (String piece : pieces(answer)) {
                    deltas.add(JSON.createObjectNode().put("content", piece));
                }
            } else {
                ObjectNode first = JSON.createObjectNode();
                first.putArray("tool_calls").add(toolCall(callId, toolName, ""));
                deltas.add(first);
                for (String piece : pieces(arguments)) {
                    ObjectNode delta = JSON.createObjectNode();
                    delta.putArray("tool_calls").addObject().put("index", 0).putObject("function").put("arguments", piece);
                    deltas.add(delta);
                }
            }
            if (deltas.isEmpty()) {
                deltas.add(JSON.createObjectNode().put("content", ""));
            }
            deltas.get(0).put("role", "assistant");
            for (ObjectNode delta : deltas) {
                event(out, chunk(id, model, delta, null));
            }
            event(out, chunk(id, model, JSON.createObjectNode(), finishReason));
            // This usage chunk, with an empty choices list, is sent on every stream here. The
            // OpenAI API sends it only when stream_options.include_usage is true.
            ObjectNode usageChunk = envelope(id, model, "chat.completion.chunk");
            usageChunk.putArray("choices");
            usageChunk.set("usage", usage);
            event(out, usageChunk);
            out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /** Text of a message content: a string, or the texts of its parts. */
    private static String text(JsonNode content) {
        if (content.isTextual()) {
            return content.asText();
        }
        StringBuilder text = new StringBuilder();
        for (JsonNode part : content) {
            text.append(part.path("text").asText(""));
        }
        return text.toString();
    }

    private static String lastUserText(JsonNode messages) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            if ("user".equals(messages.get(i).path("role").asText())) {
                return text(messages.get(i).path("content"));
            }
        }
        return "";
    }

    /** An instance of the schema: strings carry the text, enums take their first value, numbers 0. */
    private static JsonNode instance(JsonNode schema, JsonNode root, String text) {
        if (schema.has("$ref")) {
            return instance(root.at(schema.get("$ref").asText().substring(1)), root, text);
        }
        if (schema.has("enum")) {
            return schema.get("enum").get(0);
        }
        for (String alternatives : List.of("anyOf", "oneOf")) {
            for (JsonNode alternative : schema.path(alternatives)) {
                if (!"null".equals(alternative.path("type").asText())) {
                    return instance(alternative, root, text);
                }
            }
        }
        JsonNode type = schema.path("type");
        String kind = type.isTextual() ? type.asText() : schema.has("properties") ? "object" : "string";
        for (JsonNode each : type) {
            if (!"null".equals(each.asText())) {
                kind = each.asText();
                break;
            }
        }
        switch (kind) {
            case "object": {
                ObjectNode object = JSON.createObjectNode();
                schema.path("properties").properties()
                        .forEach(property -> object.set(property.getKey(), instance(property.getValue(), root, text)));
                return object;
            }
            case "array": {
                ArrayNode array = JSON.createArrayNode();
                return array.add(instance(schema.path("items"), root, text));
            }
            case "integer":
            case "number":
                return JSON.getNodeFactory().numberNode(0);
            case "boolean":
                return JSON.getNodeFactory().booleanNode(false);
            case "null":
                return JSON.getNodeFactory().nullNode();
            default:
                return JSON.getNodeFactory().textNode(text);
        }
    }

    private static List<String> pieces(String text) {
        List<String> pieces = new ArrayList<>();
        for (int start = 0; start < text.length(); ) {
            int end = Math.min(start + PIECE, text.length());
            if (end < text.length() && Character.isHighSurrogate(text.charAt(end - 1))) {
                end++;
            }
            pieces.add(text.substring(start, end));
            start = end;
        }
        return pieces;
    }

    private static ObjectNode toolCall(String callId, String name, String arguments) {
        ObjectNode call = JSON.createObjectNode().put("index", 0).put("id", callId).put("type", "function");
        call.putObject("function").put("name", name).put("arguments", arguments);
        return call;
    }

    private static ObjectNode envelope(String id, String model, String object) {
        return JSON.createObjectNode().put("id", id).put("object", object)
                .put("created", System.currentTimeMillis() / 1000).put("model", model);
    }

    private static ObjectNode chunk(String id, String model, ObjectNode delta, String finishReason) {
        ObjectNode chunk = envelope(id, model, "chat.completion.chunk");
        ObjectNode choice = chunk.putArray("choices").addObject().put("index", 0);
        choice.set("delta", delta);
        choice.putNull("logprobs");
        choice.put("finish_reason", finishReason);
        return chunk;
    }

    private static void event(OutputStream out, JsonNode data) throws IOException {
        out.write(("data: " + JSON.writeValueAsString(data) + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
