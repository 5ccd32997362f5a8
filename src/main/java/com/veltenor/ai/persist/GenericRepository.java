package com.veltenor.ai.persist;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.EntityTransaction;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaDelete;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.UUID;
import java.util.function.Function;

/**
 * Base of the repositories of entities that belong to a subject, found by their subjectId attribute.
 */
public abstract class GenericRepository<T, ID> {
    private final EntityManagerFactory emf;
    private final Class<T> entityClass;

    protected GenericRepository(EntityManagerFactory emf, Class<T> entityClass) {
        this.emf = emf;
        this.entityClass = entityClass;
    }

    /**
     * Runs the work in one transaction, rolled back when it throws. The EntityManager is closed
     * afterwards, so what it returns is detached.
     */
    protected <R> R withTransaction(Function<EntityManager, R> work) {
        EntityManager em = emf.createEntityManager();
        EntityTransaction transaction = em.getTransaction();
        try {
            transaction.begin();
            R result = work.apply(em);
            transaction.commit();
            return result;
        } catch (RuntimeException e) {
            if (transaction.isActive()) {
                transaction.rollback();
            }
            throw e;
        } finally {
            em.close();
        }
    }

    /**
     * Inserts or updates the entity and returns the saved instance.
     */
    public T save(T entity) {
        return withTransaction(em -> em.merge(entity));
    }

    public long count(UUID subjectId) {
        return withTransaction(em -> {
            CriteriaBuilder cb = em.getCriteriaBuilder();
            CriteriaQuery<Long> query = cb.createQuery(Long.class);
            Root<T> root = query.from(entityClass);
            query.select(cb.count(root)).where(addSubjectIdPredicate(cb, root, subjectId));
            return em.createQuery(query).getSingleResult();
        });
    }

    /**
     * Deletes the entity only when it belongs to the subject. True when a row went.
     */
    public boolean deleteById(UUID subjectId, ID id) {
        return withTransaction(em -> {
            CriteriaBuilder cb = em.getCriteriaBuilder();
            CriteriaDelete<T> delete = cb.createCriteriaDelete(entityClass);
            Root<T> root = delete.from(entityClass);
            delete.where(cb.and(cb.equal(root.get("id"), id), addSubjectIdPredicate(cb, root, subjectId)));
            return em.createQuery(delete).executeUpdate() > 0;
        });
    }

    protected Predicate addSubjectIdPredicate(CriteriaBuilder cb, Root<T> root, UUID subjectId) {
        return cb.equal(root.get("subjectId"), subjectId);
    }
}
