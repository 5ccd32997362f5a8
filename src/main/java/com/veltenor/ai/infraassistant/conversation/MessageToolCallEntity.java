/*
 * Records one tool call made while a message was produced: the tool name, the request id, the
 * input and output, and when the call started and stopped. The row belongs to exactly one message
 * and is deleted by the database with it.
 */
package com.veltenor.ai.infraassistant.conversation;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@Entity
@Table(name = "message_tool_calls")
@Getter
@Setter
public class MessageToolCallEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    /**
     * optional=false makes the message mandatory, so saving a tool call without one fails.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "message_id")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private MessageEntity message;

    private String name;

    @Column(name = "request_id")
    private String requestId;

    /**
     * A text column lets the input and output exceed a default varchar length.
     */
    @Column(columnDefinition = "text")
    private String input;

    @Column(columnDefinition = "text")
    private String output;

    @Column(name = "start_timestamp")
    private Date startTimestamp;

    @Column(name = "stop_timestamp")
    private Date stopTimestamp;
}
