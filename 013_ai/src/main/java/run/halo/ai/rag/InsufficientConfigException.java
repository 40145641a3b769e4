package run.halo.ai.rag;

import org.springframework.web.server.ServerWebInputException;

/**
 * A repository or application lacks configuration it needs; answered as a bad request.
 */
public class InsufficientConfigException extends ServerWebInputException {

    public InsufficientConfigException(String reason) {
        super(reason);
    }
}
