/*
 * Declares three editor AI operations, each taking its own context object and returning a Mono of
 * ServerResponse, for the writing assistant, copilot auto-completion and AI settings.
 */
package run.halo.ai.editor;

import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.ai.editor.aisettings.EditorAISettingsContext;
import run.halo.ai.editor.assistant.EditorAssistantContext;
import run.halo.ai.editor.copilot.EditorCopilotContext;

public interface EditorAiService {

    Mono<ServerResponse> writingAssistant(EditorAssistantContext assistantContext);

    Mono<ServerResponse> copilotAutoComplete(EditorCopilotContext copilotContext);

    Mono<ServerResponse> aiSettings(EditorAISettingsContext settingsContext);

}
