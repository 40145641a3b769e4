package run.halo.ai.summary.vo;

import java.time.Instant;

import run.halo.ai.summary.AISummary;
import run.halo.app.extension.Ref;

/**
 * A summary as the public endpoint shows it: the subject, the text and when it was made.
 */
public record AISummaryVO(String name, Ref subjectRef, String content, Instant lastGeneratedTime,
                          int wordCount) {

    public static AISummaryVO from(AISummary summary) {
        return new AISummaryVO(summary.getMetadata().getName(), summary.getSpec().getSubjectRef(),
            summary.getSpec().getContent(), summary.getSpec().getLastGeneratedTime(),
            summary.getStatus().getWordCount());
    }
}
