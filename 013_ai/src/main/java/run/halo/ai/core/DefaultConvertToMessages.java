/*
 * Converts UI chat messages into Spring AI messages, one output message per input message, in
 * input order. Each role is handled on its own. User and assistant messages join their text parts
 * into one string, turn their file parts into Media built from the part's media type, filename and
 * URL, and merge the parts' provider metadata. System messages use only their text parts. Parts of
 * any other type are ignored, and a role not handled below stops the whole conversion with an
 * exception.
 */
package run.halo.ai.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.SystemMessage;
import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.ai.content.Media;
import org.springframework.stereotype.Component;
import org.springframework.util.MimeType;

import run.halo.ai.core.ui.FileUIPart;
import run.halo.ai.core.ui.TextUIPart;
import run.halo.ai.core.ui.UIMessage;

/**
 * Registered as a Spring component, so it is picked up as a bean.
 */
@Component
public class DefaultConvertToMessages implements ConvertToMessages {

    /**
     * Returns a new list with exactly one message per input message, in the same order; an empty
     * input gives an empty list.
     */
    @Override
    public List<Message> convert(List<? extends UIMessage<?>> uiMessages) {
        List<Message> messages = new ArrayList<>();
        for (UIMessage<?> message : uiMessages) {
            switch (message.getRole()) {
                // Text and file parts are told apart only by their type string, so a part typed
                // "text" must be a TextUIPart and one typed "file" a FileUIPart, or the cast
                // throws ClassCastException.
                case USER:
                    // Parts keep their order, and equal parts are all kept.
                    List<TextUIPart> textParts = message.getParts().stream()
                        .filter(part -> part.getType().equals("text"))
                        .map(part -> (TextUIPart) part)
                        .collect(Collectors.toList());

                    // Texts are joined with no separator and null texts are skipped, so parts
                    // "Hel", null and "lo" give "Hello"; with no text parts the result is the
                    // empty string.
                    String textContent = textParts.stream()
                        .map(TextUIPart::getText)
                        .filter(Objects::nonNull)
                        .collect(Collectors.joining(""));

                    List<FileUIPart> fileParts = message.getParts().stream()
                        .filter(part -> part.getType().equals("file"))
                        .map(part -> (FileUIPart) part)
                        .collect(Collectors.toList());

                    // MimeType.valueOf parses the part's media type string, so a missing or
                    // malformed value throws and fails the whole conversion; the part's URL string
                    // becomes the media data.
                    List<Media> medias = fileParts.stream()
                        .map(filePart -> Media.builder()
                            .mimeType(MimeType.valueOf(filePart.getMediaType()))
                            .name(filePart.getFilename())
                            .data(filePart.getUrl())
                            .build()
                        )
                        .collect(Collectors.toList());

                    // Provider metadata from every text and file part is merged into one map; on a
                    // duplicate key the entry of the later part wins.
                    Map<String, Object> metadata = Stream.of(
                        textParts.stream().map(TextUIPart::getProviderMetadata),
                        fileParts.stream().map(FileUIPart::getProviderMetadata)
                        )
                        .flatMap(map -> map
                            .filter(Objects::nonNull)
                            .flatMap(m -> m.entrySet().stream())
                        )
                        .collect(
                            Collectors.toMap(
                                Map.Entry::getKey,
                                Map.Entry::getValue,
                                (v1, v2) -> v2)
                        );

                    // The merged map goes on the user message as its metadata, while the assistant
                    // branch stores the same kind of map as message properties.
                    UserMessage.Builder userMessage = UserMessage.builder()
                        .text(textContent)
                        .media(medias)
                        .metadata(metadata);

                    messages.add(userMessage.build());
                    break;

                // Assistant messages repeat the user conversion step for step; only the target
                // builder and where the metadata lands differ.
                case ASSISTANT:
                    List<TextUIPart> assistantTextParts = message.getParts().stream()
                        .filter(part -> part.getType().equals("text"))
                        .map(part -> (TextUIPart) part)
                        .collect(Collectors.toList());

                    String assistantTextContent = assistantTextParts.stream()
                        .map(TextUIPart::getText)
                        .filter(Objects::nonNull)
                        .collect(Collectors.joining(""));

                    List<FileUIPart> assistantFileParts = message.getParts().stream()
                        .filter(part -> part.getType().equals("file"))
                        .map(part -> (FileUIPart) part)
                        .collect(Collectors.toList());

                    List<Media> assistantMedias = assistantFileParts.stream()
                        .map(filePart -> Media.builder()
                            .mimeType(MimeType.valueOf(filePart.getMediaType()))
                            .name(filePart.getFilename())
                            .data(filePart.getUrl())
                            .build()
                        )
                        .collect(Collectors.toList());

                    // Text-part metadata is streamed before file-part metadata, so for a key
                    // present in both, the file part's value wins; with no metadata at all the map
                    // is empty.
                    Map<String, Object> assistantMetadata = Stream.of(
                            assistantTextParts.stream().map(TextUIPart::getProviderMetadata),
                            assistantFileParts.stream().map(FileUIPart::getProviderMetadata)
                        )
                        .flatMap(map -> map
                            .filter(Objects::nonNull)
                            .flatMap(m -> m.entrySet().stream())
                        )
                        .collect(
                            Collectors.toMap(
                                Map.Entry::getKey,
                                Map.Entry::getValue,
                                (v1, v2) -> v2)
                        );

                    AssistantMessage assistantMessage = AssistantMessage.builder()
                        .content(assistantTextContent)
                        .properties(assistantMetadata)
                        .media(assistantMedias)
                        .build();

                    messages.add(assistantMessage);
                    break;

                // System messages keep text only: file parts are dropped and metadata comes from
                // text parts alone.
                case SYSTEM:
                    List<TextUIPart> systemTextParts = message.getParts().stream()
                        .filter(part -> part.getType().equals("text"))
                        .map(part -> (TextUIPart) part)
                        .collect(Collectors.toList());

                    String systemTextContent = systemTextParts.stream()
                        .map(TextUIPart::getText)
                        .filter(Objects::nonNull)
                        .collect(Collectors.joining(""));

                    Map<String, Object> systemMetadata = systemTextParts.stream()
                        .map(TextUIPart::getProviderMetadata)
                        .filter(Objects::nonNull)
                        .flatMap(map -> map.entrySet().stream())
                        .collect(
                            Collectors.toMap(
                                Map.Entry::getKey,
                                Map.Entry::getValue,
                                (v1, v2) -> v2)
                        );

                    SystemMessage systemMessage = SystemMessage.builder()
                        .text(systemTextContent)
                        .metadata(systemMetadata)
                        .build();

                    messages.add(systemMessage);
                    break;

                // Any role other than the three above throws, and the messages converted so far
                // are discarded with it.
                default:
                    throw new RuntimeException("暂无法解析的消息角色: " + message.getRole());
            }
        }

        return messages;
    }
}
