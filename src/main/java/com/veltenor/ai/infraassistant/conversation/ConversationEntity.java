/*
 * JPA entity for one subject's conversation, stored in the conversations table. Its messages point
 * back to it through their conversation field and are loaded ordered by startTimestamp. The
 * persistence provider generates the UUID id, and the creation hook fills both timestamps.
 */
package com.veltenor.ai.infraassistant.conversation;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "conversations")
@Getter
@Setter
public class ConversationEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    @Column(name = "subject_id", nullable = false)
    private UUID subjectId;

    @Column(columnDefinition = "text")
    private String title;

    @Column(name = "created_at")
    private Instant createdAt;

    @Column(name = "updated_at")
    private Instant updatedAt;

    @OneToMany(mappedBy = "conversation")
    @OrderBy("startTimestamp")
    private List<MessageEntity> messages = new ArrayList<>();

    @PrePersist
    void onCreate() {
        // updatedAt copies the same instant, so a new conversation starts with equal timestamps.
        createdAt = Instant.now();
        updatedAt = createdAt;
    }
}
