package run.halo.ai.rag;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * The caller's roles do not allow the request; answered as forbidden.
 */
public class InsufficientPermissionException extends ResponseStatusException {

    public InsufficientPermissionException(String reason) {
        super(HttpStatus.FORBIDDEN, reason);
    }
}
