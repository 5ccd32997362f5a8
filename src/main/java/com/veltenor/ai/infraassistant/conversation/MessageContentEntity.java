/*
 * JPA entity for one part of a message, stored in message_contents. The kind is kept as its enum
 * name and the text in a text column. Every row must belong to a message, and the database deletes
 * the row when that message is deleted.
 */
package com.veltenor.ai.infraassistant.conversation;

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
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@Entity
@Table(name = "message_contents")
@Getter
@Setter
public class MessageContentEntity {
    /**
     * Kinds are stored by name, so renaming or removing a constant leaves existing rows with a
     * value that cannot be read back.
     */
    public enum ContentKind {
        MARKDOWN,
        TABLE,
    }

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    @Column(columnDefinition = "text")
    private String content;

    @Enumerated(EnumType.STRING)
    private ContentKind kind;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "message_id")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private MessageEntity message;
}
