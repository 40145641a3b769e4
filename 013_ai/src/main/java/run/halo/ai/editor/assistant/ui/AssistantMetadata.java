/*
 * String-to-string map used as metadata on assistant UI messages.
 */
package run.halo.ai.editor.assistant.ui;

import java.util.HashMap;

public class AssistantMetadata extends HashMap<String, String> {
}
