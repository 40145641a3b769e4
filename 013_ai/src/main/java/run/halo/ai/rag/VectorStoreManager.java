/*
 * Name-keyed registry for looking up vector stores, registering them from suppliers, or removing
 * them; one-argument removal passes false for deleteData.
 */
package run.halo.ai.rag;

import java.util.Optional;
import java.util.function.Supplier;

import org.springframework.ai.vectorstore.VectorStore;

public interface VectorStoreManager {

    Optional<VectorStore> getVectorStore(String name);

    VectorStore addVectorStore(String name,
        Supplier<VectorStore> vectorStoreSupplier);

    VectorStore computeVectorStoreIfAbsent(String name,
        Supplier<VectorStore> vectorStoreSupplier);

    default void removeVectorStore(String name) {
        removeVectorStore(name, false);
    }

    void removeVectorStore(String name, boolean deleteData);
}
