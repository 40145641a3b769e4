/*
 * A message part that refers to a file by URL and media type, with an optional file name and
 * provider metadata; its type is always "file".
 */
package run.halo.ai.core.ui;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A file attached to a message, referenced by URL.
 */
@Data
@NoArgsConstructor
public final class FileUIPart implements UIMessagePart {

    private String url;

    private String mediaType;

    private String filename;

    private Map<String, Object> providerMetadata;

    public FileUIPart(String url, String mediaType) {
        this.url = url;
        this.mediaType = mediaType;
    }

    @Override
    public String getType() {
        return "file";
    }
}
