/*
 * Stores and queries conversations, their messages and message tool calls through JPA, with each
 * public operation running its work inside the inherited withTransaction block. Operations that
 * add to a conversation first load it with getAttachedConversation, which matches both the
 * conversation id and the subject, so new rows are linked to an entity managed in the same
 * transaction. Message reads are scoped by conversation id. History reads are capped by message
 * count and a running token budget in native SQL. The cleanup methods issue bulk deletes and
 * return affected row counts instead of loading entities.
 */
package com.veltenor.ai.infraassistant.conversation;

import com.veltenor.ai.persist.GenericRepository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.NoResultException;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaDelete;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;
import jakarta.ws.rs.NotFoundException;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Typed for ConversationEntity keyed by UUID; save, count, deleteById, withTransaction and
 * addSubjectIdPredicate are not declared here and come from the generic base.
 */
class ConversationRepository extends GenericRepository<ConversationEntity, UUID> {
    public ConversationRepository(EntityManagerFactory emf) {
        super(emf, ConversationEntity.class);
    }

    /**
     * Links the new message to the conversation owned by subjectId and persists it in one
     * transaction, returning the same instance. If no conversation matches both ids,
     * getSingleResult throws NoResultException before persist is reached.
     */
    public MessageEntity addMessage(UUID subjectId, UUID conversationId, MessageEntity message) {
        return withTransaction(em -> {
            message.setConversation(getAttachedConversation(em, subjectId, conversationId));
            em.persist(message);
            return message;
        });
    }

    /**
     * Matches on both ids, so a message id that exists under a different conversation gives an
     * empty Optional rather than that message.
     */
    public Optional<MessageEntity> findMessage(UUID conversationId, UUID messageId) {
        return withTransaction(em -> {
                    CriteriaBuilder builder = em.getCriteriaBuilder();
                    CriteriaQuery<MessageEntity> query = builder.createQuery(MessageEntity.class);
                    Root<MessageEntity> root = query.from(MessageEntity.class);

                    Predicate conversationPredicate = builder.equal(root.get("conversation").get("id"), conversationId);
                    Predicate messagePredicate = builder.equal(root.get("id"), messageId);

                    query.select(root).where(builder.and(conversationPredicate, messagePredicate));

                    // getSingleResult throws when no row matches, and that case becomes an empty
                    // Optional.
                    try {
                        return Optional.of(em.createQuery(query).getSingleResult());
                    } catch (NoResultException e) {
                        return Optional.empty();
                    }
                });
    }

    /**
     * Runs as a bulk delete, so the message is removed without being loaded, and entity-level
     * cascades and lifecycle callbacks do not run. The conversation predicate leaves a message
     * from another conversation untouched. Returns true when at least one row was removed.
     */
    public boolean deleteMessage(UUID conversationId, UUID messageId) {
        return withTransaction(em -> {
            CriteriaBuilder cb = em.getCriteriaBuilder();
            CriteriaDelete<MessageEntity> criteriaDelete = cb.createCriteriaDelete(MessageEntity.class);
            Root<MessageEntity> root = criteriaDelete.from(MessageEntity.class);
            Predicate conversationPredicate = cb.equal(root.get("conversation").get("id"), conversationId);
            criteriaDelete.where(cb.and(cb.equal(root.get("id"), messageId), conversationPredicate));
            int deletedCount = em.createQuery(criteriaDelete).executeUpdate();
            return deletedCount > 0;
        });
    }

    /**
     * Returns the recent history that fits the token budget, in chronological order, ready to
     * replay to the model.
     */
    public List<MessageEntity> getMessages(UUID conversationId, int tokenLimit) {
        return withTransaction(em -> {
            // Takes at most the 20 newest messages of the conversation and counts each one as its
            // input tokens if sent by USER and as its output tokens otherwise. It sums these
            // newest-first and keeps rows while the running total stays strictly below tokenLimit,
            // then returns them oldest-first. Example with tokenLimit 1000 and newest messages
            // costing 300, 500 and 400: the running sums 300, 800 and 1200 keep only the two
            // newest. If the newest message alone reaches the limit, the list is empty.
            String sql = """
                    SELECT *
                    FROM messages
                    WHERE id IN (
                        SELECT id
                        FROM (
                            SELECT id,
                                   SUM(total_token_count)
                                       OVER(order by start_timestamp DESC
                                       ROWS UNBOUNDED PRECEDING)
                                       AS cumulative_sum
                            FROM (
                                SELECT id,
                                       start_timestamp,
                                       (CASE WHEN sender = 'USER'
                                             THEN input_token_count
                                             ELSE output_token_count END)
                                           AS total_token_count
                                FROM messages
                                WHERE conversation_id = :conversationId
                                ORDER BY start_timestamp DESC
                                LIMIT :messageLimit
                            ) as data_with_totals
                        ) as data_with_cumulative_sums
                        WHERE cumulative_sum < :tokenLimit)
                    ORDER BY start_timestamp ASC
                    """;
            try {
                // The window size is bound as a fixed parameter of 20, the same count
                // deleteInactiveToolCalls keeps per conversation.
                return em.createNativeQuery(sql, MessageEntity.class)
                        .setParameter("conversationId", conversationId)
                        .setParameter("messageLimit", 20)
                        .setParameter("tokenLimit", tokenLimit)
                        .getResultList();
            } catch (NoResultException e) {
                return List.of();
            }
        });
    }

    /**
     * Loads the subject's conversation, then looks for the message only among that conversation's
     * messages, so a message id from elsewhere raises NotFoundException. Both sides of the
     * tool-call relationship are set before the message is merged.
     */
    public void addToolCall(UUID subjectId, UUID conversationId, UUID messageId, MessageToolCallEntity newToolCall) {
        withTransaction(entityManager -> {
            ConversationEntity conversation = getAttachedConversation(entityManager, subjectId, conversationId);
            var message = conversation.getMessages().stream()
                    .filter(m -> m.getId().equals(messageId))
                    .findFirst()
                    .orElseThrow(() -> new NotFoundException("Could not find message with id of: " + messageId.toString()));
            newToolCall.setMessage(message);
            message.addToolCallMessage(newToolCall);
            return entityManager.merge(message);
        });
    }

    /**
     * Merges a possibly detached message in its own transaction. The service calls this after
     * editing entities it loaded in earlier repository calls.
     */
    public void updateMessage(MessageEntity updatedMessage) {
        withTransaction(entityManager -> entityManager.merge(updatedMessage));
    }

    /**
     * Pages the subject's conversations as ConversationSummary projections built from id, title,
     * createdAt and updatedAt, without loading any messages.
     */
    public List<ConversationSummary> listConversationSummaries(UUID subjectId, int limit, int offset, String sort, String order) {
        return withTransaction(em -> {
            CriteriaBuilder cb = em.getCriteriaBuilder();
            CriteriaQuery<ConversationSummary> query = cb.createQuery(ConversationSummary.class);
            Root<ConversationEntity> root = query.from(ConversationEntity.class);
            query.where(addSubjectIdPredicate(cb, root, subjectId));
            query.select(cb.construct(ConversationSummary.class,
                    root.get(ConversationEntity_.id),
                    root.get(ConversationEntity_.title),
                    root.get(ConversationEntity_.createdAt),
                    root.get(ConversationEntity_.updatedAt)));

            // The caller's sort string only selects one of three fixed attributes and never enters
            // the query text. Any value other than title or updated_at sorts by createdAt, and a
            // null sort makes the String switch throw NullPointerException.
            Path<?> sortByField = switch (sort) {
                case "title" -> root.get(ConversationEntity_.title);
                case "updated_at" -> root.get(ConversationEntity_.updatedAt);
                default -> root.get(ConversationEntity_.createdAt);
            };

            // Only desc, in any letter case, sorts descending; null or any other order value sorts
            // ascending.
            if ("desc".equalsIgnoreCase(order)) {
                query.orderBy(cb.desc(sortByField));
            } else {
                query.orderBy(cb.asc(sortByField));
            }

            // offset is the number of rows skipped and limit is the page size, so offset 40 with
            // limit 20 returns rows 41 to 60 of the sorted result.
            return em.createQuery(query)
                    .setFirstResult(offset)
                    .setMaxResults(limit)
                    .getResultList();
        });
    }

    /**
     * Deletes conversations whose most recent message started before now minus days and returns
     * how many were removed. Zero or negative days is rejected before any transaction starts.
     */
    public int deleteInactiveConversations(int days) {
        if (days <= 0) {
            throw new IllegalArgumentException("Days must be positive, got: " + days);
        }
        return withTransaction(em -> {
            Instant cutoffTimestamp = Instant.now().minus(days, ChronoUnit.DAYS);
            CriteriaBuilder cb = em.getCriteriaBuilder();

            CriteriaDelete<ConversationEntity> criteriaDelete = cb.createCriteriaDelete(ConversationEntity.class);
            Root<ConversationEntity> root = criteriaDelete.from(ConversationEntity.class);

            // The subquery inner-joins messages and keeps a conversation id when its latest
            // message start time is before the cutoff. Conversations with no messages produce no
            // joined rows and are never selected. Example: days 30 removes a conversation whose
            // newest message is 45 days old but keeps one with a message from 10 days ago.
            Subquery<UUID> subquery = criteriaDelete.subquery(UUID.class);
            Root<ConversationEntity> subRoot = subquery.from(ConversationEntity.class);
            Join<ConversationEntity, MessageEntity> messageJoin = subRoot.join(ConversationEntity_.messages);

            subquery.select(subRoot.get(ConversationEntity_.id))
                    .groupBy(subRoot.get(ConversationEntity_.id))
                    .having(cb.lessThan(cb.greatest(messageJoin.get(MessageEntity_.startTimestamp)), cutoffTimestamp));

            criteriaDelete.where(root.get(ConversationEntity_.id).in(subquery));

            return em.createQuery(criteriaDelete).executeUpdate();
        });
    }

    /**
     * Covers every conversation in one statement. Only tool-call rows are deleted, and the
     * messages themselves remain. Returns the number of tool-call rows removed; for example, a
     * conversation with 25 messages loses the tool calls of its 5 oldest.
     */
    public int deleteInactiveToolCalls() {
        return withTransaction(em -> {
            // This utilizes:
            //  - Row_number() to label the per conversation ordering by most recent.
            //  - Delete Tool calls whose message ID is not in the first 20 most recent for each conversation.
            String sql = """
                    DELETE FROM message_tool_calls
                    WHERE message_id NOT IN (
                        SELECT id
                        FROM (
                            SELECT id,
                                   ROW_NUMBER() OVER (PARTITION BY conversation_id
                                                    ORDER BY start_timestamp DESC) as message_rank
                            FROM messages
                        ) as ranked_messages
                        WHERE message_rank <= 20
                    )
                    """;

            return em.createNativeQuery(sql).executeUpdate();
        });
    }

    /**
     * Runs on the caller's EntityManager, so the result is managed in the caller's transaction. It
     * does not catch NoResultException, so a conversation that is missing or belongs to another
     * subject aborts the caller's work.
     */
    private ConversationEntity getAttachedConversation(EntityManager em, UUID subjectId, UUID conversationId) {
        CriteriaBuilder builder = em.getCriteriaBuilder();
        CriteriaQuery<ConversationEntity> query = builder.createQuery(ConversationEntity.class);
        Root<ConversationEntity> conversationRoot = query.from(ConversationEntity.class);

        Predicate conversationPredicate = builder.equal(conversationRoot.get("id"), conversationId);
        Predicate subjectPredicate = addSubjectIdPredicate(builder, conversationRoot, subjectId);

        query.select(conversationRoot).where(builder.and(conversationPredicate, subjectPredicate));

        return em.createQuery(query).getSingleResult();
    }

    /**
     * The left fetch join loads the messages together with the conversation, so they can be read
     * after the transaction ends. A conversation with no messages is still found.
     */
    public Optional<ConversationEntity> findById(UUID subjectId, UUID id) {
        return withTransaction(em -> {
                    CriteriaBuilder builder = em.getCriteriaBuilder();
                    CriteriaQuery<ConversationEntity> query = builder.createQuery(ConversationEntity.class);
                    Root<ConversationEntity> conversationRoot = query.from(ConversationEntity.class);
                    conversationRoot.fetch("messages", JoinType.LEFT);

                    Predicate conversationPredicate = builder.equal(conversationRoot.get("id"), id);
                    Predicate subjectPredicate = addSubjectIdPredicate(builder, conversationRoot, subjectId);

                    query.select(conversationRoot).where(builder.and(conversationPredicate, subjectPredicate));

                    try {
                        return Optional.of(em.createQuery(query).getSingleResult());
                    } catch (NoResultException e) {
                        return Optional.empty();
                    }
                });
    }
}
