package run.halo.ai.rag;

/**
 * A resource that can remove what it keeps (files, indexes) for good, beyond closing it.
 */
public interface Destroyable {

    void destroy() throws Exception;
}
