package io.norveto.auditlog.issues;

import io.norveto.sdk.Norveto;
import io.norveto.sdk.persisting.repository.AggregateRepository;
import io.norveto.sdk.persisting.search.DocumentStore;

/**
 * Where issues live: the Issue aggregates, and the document store that holds the "issues" and
 * "issue-entries" collections.
 */
public final class IssueStore {
    private IssueStore() {
    }

    public static AggregateRepository aggregates() {
        return Norveto.get().aggregateRepository();
    }

    public static DocumentStore documents() {
        return Norveto.get().documentStore();
    }
}
