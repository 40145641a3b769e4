/*
 * Keeps one AISummary per published post in step with that post's released content. Each reconcile
 * fetches the post and, if the post is being deleted, removes its summary and then its finalizer.
 * If the summary feature or its model provider is not set up, it only removes the finalizer.
 * Otherwise it adds the finalizer. For a published post whose release snapshot differs from the
 * stored hash, it loads the released content, asks SummaryService for a summary, and creates or
 * updates the AISummary. Reactive calls are blocked on, so a worker waits for the model's reply.
 */
package run.halo.ai.summary;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

import run.halo.ai.providers.AiProviderType;
import run.halo.ai.summary.AISummary.AISummarySpec;
import run.halo.ai.summary.AISummary.AISummaryStatus;
import run.halo.ai.supplier.ProviderConfigSupplier;
import run.halo.ai.supplier.SummaryConfigSupplier;
import run.halo.app.content.PostContentService;
import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.Post.PostPhase;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.Ref;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.extension.controller.Reconciler.Request;
import run.halo.app.extension.index.query.Queries;

@Slf4j
@Component
@AllArgsConstructor
public class AISummaryReconciler implements Reconciler<Request> {
    /**
     * Holds a deleted post until its summary has been deleted.
     */
    private static final String FINALIZER_NAME = "ai.halo.run/summary-cleanup";

    private final ExtensionClient client;

    private final SummaryService summaryService;

    private final PostContentService postContentService;

    private final SummaryConfigSupplier summaryConfigSupplier;

    private final ProviderConfigSupplier providerConfigSupplier;

    @Override
    public Result reconcile(Request request) {
        // A post already gone from storage leaves nothing to clean up, so the request is dropped.
        var postOpt = client.fetch(Post.class, request.name());
        if (postOpt.isEmpty()) {
            return Result.doNotRetry();
        }

        var post = postOpt.get();
        if (ExtensionUtil.isDeleted(post)) {
            return handleDeletedPost(post, request);
        }

        // check ai summary config
        if (aiSummaryFeatureDisabled()) {
            // With the feature off, the finalizer is taken away so that post deletion is not held
            // up, and the post is written back only if its metadata changed.
            var isRemoved = ExtensionUtil.removeFinalizers(post.getMetadata(), Set.of(FINALIZER_NAME));
            if (isRemoved) {
                client.update(post);
            }
            return Result.doNotRetry();
        }

        // Add finalizer
        var isFinalizerAdded = ExtensionUtil.addFinalizers(post.getMetadata(), Set.of(FINALIZER_NAME));
        if (isFinalizerAdded) {
            client.update(post);
        }
        var status = post.getStatus();
        if (status == null) {
            return Result.doNotRetry();
        }
        var phase = status.getPhase();
        var postPhase = PostPhase.from(phase);

        if (postPhase != PostPhase.PUBLISHED) {
            return Result.doNotRetry();
        }

        var aiSummaryOptional = fetchAISummary(post);
        if (aiSummaryOptional.isPresent()) {
            var hash = aiSummaryOptional.get().getSpec().getHash();
            // A match means the released content is the same one the summary was built from, so no
            // model call is made, and two null values also count as equal.
            if (org.apache.commons.lang3.StringUtils.equals(hash, post.getSpec().getReleaseSnapshot())) {
                return Result.doNotRetry();
            }
        }

        var name = post.getMetadata().getName();
        // Blocks until the release content arrives, and an empty result ends the request without
        // retry.
        var postContentOptional = postContentService.getReleaseContent(name).blockOptional();
        var postTitle = post.getSpec().getTitle();
        if (postContentOptional.isEmpty()) {
            return Result.doNotRetry();
        }
        // An empty reply also ends the request, while an error signalled by the Mono is thrown out
        // of reconcile.
        var responseOptional = summaryService.generateSummary(postTitle, postContentOptional.get().getRaw())
            .blockOptional();
        if (responseOptional.isEmpty()) {
            return Result.doNotRetry();
        }

        upsertAISummary(post, responseOptional.get());
        return Result.doNotRetry();
    }

    /**
     * Deletes the summary before updating the post, so the finalizer is written away only after
     * the summary is gone. Any exception requeues the post after 10 seconds, and the whole step
     * then runs again.
     */
    private Result handleDeletedPost(Post post, Request request) {
        try {
            var isRemoved = ExtensionUtil.removeFinalizers(post.getMetadata(), Set.of(FINALIZER_NAME));
            removeAISummary(post);
            if (isRemoved) {
                client.update(post);
            }
            return Result.doNotRetry();
        } catch (Exception e) {
            log.error("Failed to remove finalizer for deleted post {}", request.name(), e);
            return Result.requeue(Duration.ofSeconds(10));
        }
    }

    /**
     * Treats the feature as off when the summary config is missing or disabled. It is also off
     * when the provider config is missing or does not configure the provider type derived from the
     * configured model name.
     */
    boolean aiSummaryFeatureDisabled() {
        var basicConfigOptional = summaryConfigSupplier.get().blockOptional();
        if (basicConfigOptional.isEmpty()) {
            return true;
        }
        if (!basicConfigOptional.get().isEnabled()) {
            return true;
        }
        var model = basicConfigOptional.get().getModel();
        var providerType = AiProviderType.from(model);

        var providerConfigOptional = providerConfigSupplier.get().blockOptional();
        return providerConfigOptional.map(config -> !providerType.isConfigured(config)).orElse(true);
    }

    /**
     * Reuses an existing summary's object, spec and status so that its metadata is kept for the
     * update. Otherwise it creates a new summary whose name is generated from the prefix
     * "ai-summary-". Empty reply text returns early and leaves any existing summary untouched.
     */
    void upsertAISummary(Post post, ChatResponse chatResponse) {
        var aiSummaryOptional = fetchAISummary(post);
        var assistantMessage = chatResponse.getResult().getOutput();
        var aiResponseText = assistantMessage.getText();
        if (StringUtils.isEmpty(aiResponseText)) {
            return;
        }
        AISummarySpec spec = null;
        if(aiSummaryOptional.isPresent()) {
            spec = aiSummaryOptional.get().getSpec();
        } else {
            spec = new AISummarySpec();
        }
        // Recording the snapshot here lets the next reconcile skip regeneration while the release
        // is unchanged.
        spec.setHash(post.getSpec().getReleaseSnapshot());
        spec.setContent(aiResponseText);
        spec.setLastGeneratedTime(Instant.now());
        spec.setSubjectRef(Ref.of(post));

        AISummaryStatus status = null;
        if (aiSummaryOptional.isPresent()) {
            status = aiSummaryOptional.get().getStatus();
        } else {
            status = new AISummaryStatus();
        }
        setAiSummaryStatus(chatResponse, status);

        var aiSummary = aiSummaryOptional.orElseGet(AISummary::new);
        aiSummary.setSpec(spec);
        aiSummary.setStatus(status);

        if (aiSummaryOptional.isPresent()) {
            client.update(aiSummary);
        } else {
            var metadata = new Metadata();
            metadata.setGenerateName("ai-summary-");
            aiSummary.setMetadata(metadata);
            client.create(aiSummary);
        }
    }

    /**
     * The word count is the character length of the text, so "Hello world" gives 11, and the token
     * counts are copied from the reply's usage.
     */
    private static void setAiSummaryStatus(ChatResponse chatResponse, AISummaryStatus status) {
        var metadata = chatResponse.getMetadata();
        var text = chatResponse.getResult().getOutput().getText();
        var usage = metadata.getUsage();
        if(text != null) {
            status.setWordCount(text.length());
        }
        status.setModelName(metadata.getModel());
        status.setInputToken(usage.getPromptTokens());
        status.setOutputToken(usage.getCompletionTokens());
        status.setTotalToken(usage.getTotalTokens());
    }

    /**
     * Compares only the group and kind of the subject, not its name.
     */
    boolean isPostSummary(AISummary summary) {
        return Ref.groupKindEquals(summary.getSpec().getSubjectRef(), Post.GVK);
    }

    Optional<AISummary> fetchAISummary(Post post) {
        var postRef = Ref.of(post);
        // Uses the same key format as AISummary.toSubjectRefKey, and when several summaries match,
        // findAny returns just one of them.
        return client.listAll(AISummary.class, ListOptions.builder()
                .fieldQuery(Queries.equal("spec.subjectRef", AISummary.toSubjectRefKey(postRef)))
                .build(), Sort.unsorted())
            .stream().findAny();
    }

    void removeAISummary(Post post) {
        // Deletes at most one matching summary per call.
        fetchAISummary(post).ifPresent(summary -> client.delete(summary));
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        // Watches Post resources with five workers, so up to five posts reconcile at once.
        return builder
            .extension(new Post())
            .workerCount(5)
            .build();
    }

}
