/*
 * Reads an HTML resource and splits its body into documents, one for each heading section. Jsoup
 * parses the input as UTF-8, unwanted elements such as scripts, forms and navigation are removed,
 * and a depth-first walk over the body appends text to a buffer while keeping a stack of the
 * headings that enclose the current position. Each time a new heading starts, and once more at the
 * end, the buffered text becomes a document whose metadata holds the enclosing heading texts plus
 * any extra metadata passed in. List items, table rows and block elements are written as simple
 * text markers and line breaks, so the layout survives as plain text.
 */
package run.halo.ai.rag;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;
import org.springframework.ai.document.Document;
import org.springframework.ai.document.DocumentReader;
import org.springframework.core.io.Resource;
import org.springframework.lang.NonNull;
import org.springframework.util.StringUtils;

class HtmlDocumentReader implements DocumentReader {

    private final Resource htmlResource;

    /**
     * Platform line separator, appended when a block element closes so that blocks land on
     * separate lines.
     */
    private static final String LINE_SEPARATOR = System.lineSeparator();

    /**
     * Map of extra metadata to be added to the document.
     */
    private final Map<String, Object> additionalMetadata;

    /**
     * Elements removed with their whole subtree before chunking, so their text never reaches any
     * chunk.
     */
    private static final List<String> UNWANTED_TAGS = List.of("script",
        "style",
        "noscript",
        "iframe",
        "header",
        "footer",
        "nav",
        "form",
        "input",
        "button"
    );
    /**
     * The index in this list is the heading level: h0 is 0 and h1 to h6 are 1 to 6. The stack
     * comparison in headingChunking relies on this order.
     */
    private static final List<String> HEADING_TAGS =
        List.of("h0", "h1", "h2", "h3", "h4", "h5", "h6");
    /**
     * Elements whose closing appends a line separator in tail.
     */
    private static final List<String> BLOCK_TAGS = List.of(
        "div", "p", "h1", "h2", "h3", "h4", "h5", "h6",
        "ul", "ol", "li",
        "header", "footer", "section", "article", "nav", "main", "aside",
        "form", "table", "blockquote",
        "tr"
    );

    /**
     * One entry of the heading stack. The tag sets its level, and the text becomes metadata under
     * header-<tag>.
     */
    record Heading(@NonNull String tag, @NonNull String text) {
    }

    HtmlDocumentReader(Resource htmlResource,
                       Map<String, Object> additionalMetadata) {
        this.htmlResource = htmlResource;
        this.additionalMetadata = additionalMetadata;
    }

    @Override
    public List<Document> get() {
        // try-with-resources closes the stream. An IOException is rethrown unchecked because
        // DocumentReader.get declares no checked exception.
        try (InputStream inputStream = htmlResource.getInputStream()) {
            var doc = Jsoup.parse(inputStream, StandardCharsets.UTF_8.name(), "");
            UNWANTED_TAGS.forEach(unwantedTag -> doc.select(unwantedTag).forEach(Node::remove));
            var body = doc.body();
            // Only body content is chunked, so anything Jsoup places in head is ignored.
            return headingChunking(body);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private List<Document> headingChunking(Node rootNode) {
        List<Document> chunks = new ArrayList<>();
        StringBuilder currentChunk = new StringBuilder();

        // 标题栈
        ArrayDeque<Heading> headingPath = new ArrayDeque<>(HEADING_TAGS.size());
        // Root entry at level 0. Real headings are h1 to h6, and popping stops at the first entry
        // below the new level, so this entry stays at the bottom. Its empty text keeps it
        // out of chunk metadata.
        headingPath.push(new Heading("h0", ""));

        // head runs when a node is entered and tail when it is left, for every node in document
        // order. Returning early from head does not skip the node's children.
        NodeTraversor.traverse(new NodeVisitor() {
            @Override
            public void head(Node node, int depth) {
                // Whitespace-only text nodes between tags are dropped; any other text is kept as
                // written, through getWholeText.
                if (node instanceof TextNode textNode) {
                    if (!textNode.isBlank()) {
                        currentChunk.append(textNode.getWholeText());
                    }
                    return;
                }
                if (node instanceof Element element) {
                    String tagName = element.tagName();
                    // List items get a "- " prefix and table rows a "| " prefix, and their
                    // children still add their own text afterwards.
                    if (Objects.equals("li", tagName)) {
                        currentChunk.append("- ");
                        return;
                    }
                    if (Objects.equals("tr", tagName)) {
                        currentChunk.append("| ");
                        return;
                    }
                    // The text gathered so far belongs to the previous heading path, so it is
                    // flushed before the stack changes. The heading's own children are traversed
                    // afterwards, so its text also opens the next chunk.
                    if (HEADING_TAGS.contains(tagName)) {
                        addToChunks(chunks, currentChunk, headingPath);

                        if (!headingPath.isEmpty()) {
                            Heading peek = headingPath.peek();
                            int peekLevel = HEADING_TAGS.indexOf(peek.tag());
                            int currentLevel = HEADING_TAGS.indexOf(tagName);
                            // Pops every entry at the same level or a deeper one, so levels
                            // strictly rise from bottom to top and each tag appears at most once.
                            // Example: with the stack h0, h1 A, h2 B, a new h2 C pops B, stops at
                            // h1 and pushes C, which gives header-h1 A and header-h2 C.
                            while (peekLevel >= currentLevel && headingPath.size() > 1) {
                                headingPath.pop();
                                peekLevel = HEADING_TAGS.indexOf(headingPath.peek().tag());
                            }
                        }

                        headingPath.push(new Heading(tagName, element.text()));
                    }
                }
            }

            @Override
            public void tail(Node node, int depth) {
                if (node instanceof Element element) {
                    if (BLOCK_TAGS.contains(element.tagName())) {
                        currentChunk.append(LINE_SEPARATOR);
                    }
                    // Each cell end adds " | ", so a row with cells a and b becomes "| a | b | "
                    // followed by the line separator from the tr tail.
                    if (Objects.equals("td", element.tagName())
                            || Objects.equals("th", element.tagName())) {
                        currentChunk.append(" | ");
                    }
                }
            }
        }, rootNode);

        // Flushes the text after the last heading, or the whole body when there are no headings.
        addToChunks(chunks, currentChunk, headingPath);
        return chunks;
    }

    /**
     * Trims the buffer and adds a document only if text remains; the buffer is cleared either way,
     * so no text is emitted twice. Extra metadata is put after the heading entries, so it wins on
     * equal keys.
     */
    private void addToChunks(List<Document> chunks,
                             StringBuilder currentChunk,
                             Iterable<Heading> headingPath) {
        String text = currentChunk.toString().trim();
        if (StringUtils.hasText(text)) {
            var metadata = new HashMap<String, Object>();
            headingPath.forEach(heading -> {
                if (StringUtils.hasText(heading.text())) {
                    metadata.put("header-" + heading.tag, heading.text);
                }
            });
            if (additionalMetadata != null) {
                metadata.putAll(additionalMetadata);
            }
            Document doc = Document.builder()
                .text(text)
                .metadata(metadata)
                .build();
            chunks.add(doc);
        }
        currentChunk.setLength(0);
    }
}
