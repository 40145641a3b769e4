/*
 * String-to-string map used as metadata on copilot UI messages.
 */
package run.halo.ai.editor.copilot.ui;

import java.util.HashMap;

public class CopilotMetadata extends HashMap<String, String> {
}
