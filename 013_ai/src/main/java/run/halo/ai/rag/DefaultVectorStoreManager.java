/*
 * Keeps one vector store per repository name in a concurrent map and manages each store's
 * lifetime. Adding replaces and closes any previous store, and computeVectorStoreIfAbsent builds a
 * store only when none is registered. Removal either destroys or closes the store it takes out.
 * When the Spring container disposes of the bean, every registered store is closed and the map
 * emptied.
 */
package run.halo.ai.rag;

import java.io.Closeable;
import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.vectorstore.VectorStore;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class DefaultVectorStoreManager implements VectorStoreManager, DisposableBean {

    private final ConcurrentMap<String, VectorStore> vectorStores = new ConcurrentHashMap<>();

    @Override
    public void destroy() {
        // tryToClose logs IOException failures, so one store that fails to close does not stop the
        // others from closing before the map is cleared.
        vectorStores.forEach((repositoryName, vectorStore) -> tryToClose(vectorStore));
        vectorStores.clear();
    }

    @Override
    public Optional<VectorStore> getVectorStore(String repositoryName) {
        return Optional.ofNullable(vectorStores.get(repositoryName));
    }

    @Override
    public VectorStore addVectorStore(String repositoryName, Supplier<VectorStore> vectorStore) {
        // The old store leaves the map before it is closed, so a failing supplier leaves no closed
        // store behind; compute then closes any store added meanwhile and builds the replacement.
        tryToClose(vectorStores.remove(repositoryName));
        return vectorStores.compute(repositoryName, (name, old) -> {
            if (old != null) {
                tryToClose(old);
            }
            return vectorStore.get();
        });
    }

    @Override
    public VectorStore computeVectorStoreIfAbsent(String repositoryName,
        Supplier<VectorStore> supplier) {
        // The supplier runs only when no store is mapped, inside the map's atomic computation for
        // that key; if it returns null, nothing is stored and null is returned.
        return vectorStores.computeIfAbsent(repositoryName, k -> supplier.get());
    }

    @Override
    public void removeVectorStore(String repositoryName, boolean destroyOnRemove) {
        // An unknown name yields null, which both helpers ignore because null fails every
        // instanceof check.
        var previous = vectorStores.remove(repositoryName);
        if (destroyOnRemove) {
            tryToDestroy(previous);
        } else {
            tryToClose(previous);
        }
    }

    /**
     * Destroy is attempted instead of close, not in addition; stores that are not Destroyable are
     * closed instead.
     */
    private static void tryToDestroy(VectorStore vectorStore) {
        if (vectorStore instanceof Destroyable destroyable) {
            try {
                destroyable.destroy();
            } catch (Exception e) {
                log.error("Failed to destroy vector store", e);
            }
        } else {
            tryToClose(vectorStore);
        }
    }

    /**
     * Stores that do not implement Closeable are left as they are.
     */
    private static void tryToClose(VectorStore vectorStore) {
        if (vectorStore instanceof Closeable closeable) {
            try {
                closeable.close();
            } catch (IOException e) {
                log.error("Failed to close vector store", e);
            }
        }
    }
}
