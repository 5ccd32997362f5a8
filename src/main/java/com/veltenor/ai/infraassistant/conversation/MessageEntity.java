/*
 * Maps one chat message to the messages table, with its conversation, sender, start and stop
 * times, token counts, the message it answers, and its lists of parts and tool calls. The content
 * and tool-call rows own the foreign key through their message field. A caller that adds a child
 * must therefore also set that field before saving, because adding it to the list alone does not
 * link the row. Saving the message cascades to both lists.
 */
package com.veltenor.ai.infraassistant.conversation;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/**
 * The parent message, contents and tool calls are loaded with the message, since the service reads
 * them after the transaction has closed.
 */
@Entity
@Table(name = "messages")
@Getter
@Setter
public class MessageEntity {
    public enum MessageSender {
        USER,
        ASSISTANT,
    }

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    /**
     * Required, so a message cannot be stored without its conversation. Hibernate declares the key
     * with ON DELETE CASCADE, so the database removes a conversation's messages along with it.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "conversation_id")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private ConversationEntity conversation;

    @Enumerated(EnumType.STRING)
    private MessageSender sender;

    @Column(name = "start_timestamp")
    private Instant startTimestamp;

    @Column(name = "stop_timestamp")
    private Instant stopTimestamp;

    @Column(name = "input_token_count")
    private Integer inputTokenCount;

    @Column(name = "output_token_count")
    private Integer outputTokenCount;

    @Column(name = "cached_token_count")
    private Integer cachedTokenCount;

    @Column(name = "reasoning_token_count")
    private Integer reasoningTokenCount;

    /**
     * Null for a message that answers nothing; deleting the parent row also deletes this one in
     * the database.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "parent_message_id")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private MessageEntity parentMessage;

    /**
     * SUBSELECT loads the contents of every message from one query in a single extra query rather
     * than one query per message.
     */
    @OneToMany(mappedBy = "message", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    private List<MessageContentEntity> contents = new ArrayList<>();

    @OneToMany(mappedBy = "message", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    private List<MessageToolCallEntity> toolCalls = new ArrayList<>();

    /**
     * Changes only this in-memory list; the row is stored under whatever message the content's own
     * field names.
     */
    public void addContent(MessageContentEntity content) {
        contents.add(content);
    }

    public void addToolCallMessage(MessageToolCallEntity toolCall) {
        toolCalls.add(toolCall);
    }
}
