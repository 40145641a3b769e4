/*
 * Defines a reactive call that produces a model-written summary from a title and a body.
 */
package run.halo.ai.summary;

import org.springframework.ai.chat.model.ChatResponse;

import reactor.core.publisher.Mono;

public interface SummaryService {

    Mono<ChatResponse> generateSummary(String title, String content);
}
