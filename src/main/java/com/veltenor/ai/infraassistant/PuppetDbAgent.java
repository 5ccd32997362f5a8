package com.veltenor.ai.infraassistant;

import com.veltenor.ai.InfraAssistant;
import com.veltenor.ai.ModelConfig;
import com.veltenor.ai.RequestContext;
import com.veltenor.ai.pe.PEClient;

import dev.langchain4j.memory.chat.MessageWindowChatMemory;
import dev.langchain4j.service.AiServices;
import dev.langchain4j.service.MemoryId;
import dev.langchain4j.service.UserMessage;

/**
 * Sub-agent that answers a question about PuppetDB data by writing a PQL query and running it.
 * One is built for each question, so nothing carries over between questions.
 */
public class PuppetDbAgent {
    /** Room for the question and a few tries at the query. */
    private static final int MAX_MEMORY_MESSAGES = 30;

    private static final String SYSTEM_MESSAGE = """
            You answer questions about PuppetDB data by writing a Puppet Query Language (PQL) query, running it \
            with runPqlQuery and reading the result.
            A PQL query has the form `entity[fields] { conditions }`, for example:
            - nodes[certname] { deactivated is null }
            - facts[certname, value] { name = "os" }
            - inventory[certname] { facts.os.family = "RedHat" }
            - reports[certname, status, end_time] { latest_report? = true and status = "failed" }
            - resources[certname, title] { type = "Class" }
            Other entities include catalogs, events and fact_contents. Conditions use =, !=, <, <=, \
            >, >=, ~ (regular expression), is null, is not null, in, and, or, not. Counts use count() among the \
            fields together with group by. Add limit when a result may be large.
            Pass the query on one line, without backticks. If it fails, read the error, correct the query and \
            run it again.
            Reply with pql, the query that gave the answer, and answer, a short answer to the question drawn \
            from its result.
            """;

    /** The query that answered the question and the answer drawn from its result. */
    public record PuppetDbAgentResponse(String pql, String answer) {
    }

    interface Agent {
        PuppetDbAgentResponse chat(@MemoryId RequestContext context, @UserMessage String question);
    }

    private final Agent agent;

    public PuppetDbAgent(ModelConfig modelConfig, PEClient peClient) {
        // The context is the memory id because runPqlQuery takes it as its @ToolMemoryId.
        this.agent = AiServices.builder(Agent.class)
                .chatModel(InfraAssistant.createChatModel(modelConfig))
                .systemMessage(SYSTEM_MESSAGE)
                .tools(new PuppetDBTools(peClient))
                .chatMemoryProvider(id -> MessageWindowChatMemory.withMaxMessages(MAX_MEMORY_MESSAGES))
                .build();
    }

    public PuppetDbAgentResponse chat(RequestContext context, String question) {
        return agent.chat(context, question);
    }
}
