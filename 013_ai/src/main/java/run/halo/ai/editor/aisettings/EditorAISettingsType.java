package run.halo.ai.editor.aisettings;

/**
 * Constants matching the generatable fields named in the prompt.
 */
public enum EditorAISettingsType {
    TITLE,
    SLUE,
    CATEGORIES,
    TAGS,
    EXCERPT
}
