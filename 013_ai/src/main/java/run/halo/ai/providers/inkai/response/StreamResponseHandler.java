/*
 * Exposes an HTTP response body as a Flux that emits one string per UTF-8 decoded character, then
 * a final "[DONE]" marker at end of stream. Read failures are signalled as errors unless the
 * subscriber has already cancelled.
 */
package run.halo.ai.providers.inkai.response;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.http.HttpResponse;
import com.amazonaws.http.HttpResponseHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import reactor.core.publisher.Flux;

public class StreamResponseHandler implements HttpResponseHandler<Flux<String>> {

    @Override
    public Flux<String> handle(HttpResponse response) {
        // The callback runs when the Flux is subscribed and reads the body on that thread,
        // blocking it until the stream ends or the subscriber cancels.
        return Flux.create(sink -> {
            int status = response.getStatusCode();
            if (status < 200 || status >= 300) {
                var ase = new AmazonServiceException("Unexpected status: " + status);
                ase.setStatusCode(status);
                sink.error(ase);
            }

            var stream = response.getContent();
            try (var reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                // Checking for cancellation on each pass stops reading soon after the subscriber
                // cancels.
                while(!sink.isCancelled()) {
                    try {
                        // read returns one UTF-16 unit, so a character outside the basic plane
                        // arrives as two separate surrogate strings.
                        var byteRead = reader.read();
                        if (byteRead == -1) {
                            sink.next("[DONE]");
                            break;
                        }
                        sink.next(Character.toString(byteRead));
                    } catch (IOException e) {
                        if (!sink.isCancelled()) {
                            sink.error(e);
                        }
                        break;
                    }
                }
            } catch (IOException e) {
                if (!sink.isCancelled()) {
                    sink.error(e);
                }
            } finally {
                // After an error has already terminated the sink, Reactor drops this completion
                // signal.
                if (!sink.isCancelled()) {
                    sink.complete();
                }
            }
        });
    }

    /**
     * Must stay open because the body is read later, when the returned Flux is subscribed, not
     * inside handle.
     */
    @Override
    public boolean needsConnectionLeftOpen() {
        return true;
    }
}
