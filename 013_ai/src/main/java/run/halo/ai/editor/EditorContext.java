package run.halo.ai.editor;

import lombok.Data;

/**
 * Where the cursor stands in the editor: the text before and after it, and the selected text.
 */
@Data
public class EditorContext {

    private String beforeContent;

    private String afterContent;

    private String selectionText;
}
