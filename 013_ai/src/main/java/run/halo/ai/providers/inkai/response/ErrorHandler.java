/*
 * Turns an HTTP response into an SDK error: a success status yields null, and any other status
 * yields an AmazonServiceException carrying the status code and reason text.
 */
package run.halo.ai.providers.inkai.response;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkBaseException;
import com.amazonaws.http.HttpResponse;
import com.amazonaws.http.HttpResponseHandler;

public class ErrorHandler implements HttpResponseHandler<SdkBaseException> {

    @Override
    public SdkBaseException handle(HttpResponse httpResponse) {
        int status = httpResponse.getStatusCode();
        String message = httpResponse.getStatusText();

        // Only 200–299 counts as success; a 404, for example, falls through and builds an
        // exception.
        if (status >= 200 && status < 300) {
            return null;
        }

        var ase = new AmazonServiceException("Unexpected status: " + status + " " + message);
        ase.setStatusCode(status);
        return ase;
    }

    /**
     * Only the status line is read, so the connection can be released.
     */
    @Override
    public boolean needsConnectionLeftOpen() {
        return false;
    }
}
