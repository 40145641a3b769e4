/*
 * Five settings fields, one for each JSON key the prompt's output format names.
 */
package run.halo.ai.editor.aisettings;

public enum EditorAISettingsType {
    TITLE,
    SLUG,
    CATEGORIES,
    TAGS,
    EXCERPT
}
