/*
 * Sends chat, paraphrase and translate requests to an InkAI endpoint, signs them with AWS
 * Signature Version 4, and turns the reply's character stream into Spring AI chat responses. Each
 * create*Stream method takes the same steps in the same order: it builds a JSON POST, sets its URL
 * from endpoint plus the matching path, signs it, executes it on the shared client, then regroups
 * the body. Credentials passed to the constructor are also copied into the aws.* system
 * properties, which the default credentials chain reads when signing. Builder reads those same
 * properties as its defaults, and mutate copies an existing instance into a new Builder.
 */
package run.halo.ai.providers.inkai;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.DefaultRequest;
import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.http.AmazonHttpClient;
import com.amazonaws.http.ExecutionContext;
import com.amazonaws.http.HttpMethodName;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.metadata.ChatGenerationMetadata;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;
import org.springframework.util.Assert;

import reactor.core.publisher.Flux;

import run.halo.ai.providers.inkai.api.BaseRequest;
import run.halo.ai.providers.inkai.api.chat.ChatRequest;
import run.halo.ai.providers.inkai.api.paraphrase.ParaphraseRequest;
import run.halo.ai.providers.inkai.api.translate.TranslateRequest;
import run.halo.ai.providers.inkai.response.ErrorHandler;
import run.halo.ai.providers.inkai.response.StreamResponseHandler;
import run.halo.app.infra.utils.JsonUtils;

public class InkAiApi {

    private static final Logger logger =
        LoggerFactory.getLogger(InkAiApi.class);

    /**
     * One HTTP client, with its connection pool, shared by all requests.
     */
    private static final AmazonHttpClient HTTP_CLIENT = new AmazonHttpClient(new ClientConfiguration());

    @Getter private final String endpoint;

    @Getter private final String region;

    @Getter private final String accessKey;

    @Getter private final String secretKey;

    @Getter private final String sessionToken;

    @Getter private final String chatPath;

    @Getter private final String paraphrasePath;

    @Getter private final String translatePath;

    public Builder mutate() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    InkAiApi(String endpoint, String region, String accessKey, 
             String secretKey, String sessionToken, String chatPath, 
            String paraphrasePath, String translatePath) {
        this.endpoint = endpoint;
        this.region = region;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.sessionToken = sessionToken;
        this.chatPath = chatPath;
        this.paraphrasePath = paraphrasePath;
        this.translatePath = translatePath;

        // Signing never reads these fields; it goes through DefaultAWSCredentialsProviderChain,
        // and system properties are one of the sources that chain checks. The properties are
        // JVM-wide, so the most recently constructed instance with keys decides them. A blank pair
        // leaves earlier values in place.
        if (StringUtils.isNotBlank(accessKey) 
            && StringUtils.isNotBlank(secretKey)
        ) {
            System.setProperty("aws.accessKeyId", accessKey);
            System.setProperty("aws.secretKey", secretKey);
        }

        if (StringUtils.isNotBlank(sessionToken)) {
            System.setProperty("aws.sessionToken", sessionToken);
        }
    }

    /**
     * The HTTP call in doRequest runs when this method is called, not when the returned Flux is
     * subscribed.
     */
    Flux<ChatResponse> createChatStream(ChatRequest chatInput) {
        // build http request and sign it
        var request = buildChatRequest(chatInput);
        // Plain concatenation: every default path starts with a slash, so an endpoint ending in a
        // slash would produce a double slash.
        var url = URI.create(this.endpoint + this.chatPath);
        request.setEndpoint(url);
        // Signing has to follow setEndpoint because a SigV4 signature covers the host and the
        // path.
        awsSigner(request);

        // start chat
        var body = doRequest(request);
        return buildChatResult(body);
    }

    /**
     * Works like createChatStream, except the URL uses paraphrasePath.
     */
    Flux<ChatResponse> createParaphraseStream(
        ParaphraseRequest paraphraseInput
    ) {
        // build http request and sign it
        var request = buildChatRequest(paraphraseInput);
        var url = URI.create(this.endpoint + this.paraphrasePath);
        request.setEndpoint(url);
        awsSigner(request);

        // start paraphrase
        var body = doRequest(request);
        return buildChatResult(body);
    }

    /**
     * Works like createChatStream, except the URL uses translatePath.
     */
    Flux<ChatResponse> createTranslateStream(TranslateRequest translateInput) {
        // build http request and sign it
        var request = buildChatRequest(translateInput);
        var url = URI.create(this.endpoint + this.translatePath);
        request.setEndpoint(url);
        awsSigner(request);

        // start translate
        var body = doRequest(request);
        return buildChatResult(body);
    }

    /**
     * Shared by all three operations. The subtype passed in decides which fields go into the JSON
     * body.
     */
    Request<Void> buildChatRequest(BaseRequest chatInput) {

        var str = JsonUtils.objectToJson(chatInput);
        // The JSON is sent as UTF-8 whatever the platform default charset.
        InputStream content = new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8));

        var headerMap = new HashMap<String, String>();
        headerMap.put("content-type", "application/json");

        // getServiceName returns this name, and awsSigner signs under it.
        Request<Void> request = new DefaultRequest<>("lambda");
        request.setHttpMethod(HttpMethodName.POST);
        request.setContent(content);
        request.setHeaders(headerMap);
        return request;
    }

    void awsSigner(Request<Void> request) {
        // sign it
        AWS4Signer signer = new AWS4Signer();
        signer.setRegionName(this.region);
        signer.setServiceName(request.getServiceName());
        // A new chain is built on every call, so changed system properties take effect on the next
        // request. If no source yields credentials, the exception propagates out of the
        // create*Stream call.
        signer.sign(request, new DefaultAWSCredentialsProviderChain().getCredentials());
    }

    Flux<String> doRequest(Request<Void> request) {
        // send it
        Response<Flux<String>> rsp =
            HTTP_CLIENT
                .requestExecutionBuilder()
                .executionContext(
                    new ExecutionContext(Boolean.TRUE))
                .request(request)
                .errorResponseHandler(new ErrorHandler())
                .execute(new StreamResponseHandler());
        // Non-success responses go to ErrorHandler; only the body that StreamResponseHandler
        // produces is returned here.
        return rsp.getAwsResponse();
    }

    /**
     * The body streams one character at a time; the characters are joined into pieces, each a
     * word with the whitespace after it, so that no piece is blank and no space is lost. The
     * closing "[DONE]" marker gives a last response with the rest of the text and finish reason
     * "stop".
     */
    Flux<ChatResponse> buildChatResult(Flux<String> bodyValue) {
        // defer gives each subscriber its own StringBuilder, so a second subscription never mixes
        // its text with the first one's.
        return Flux.defer(() -> {
            var piece = new StringBuilder();
            return bodyValue.handle((character, sink) -> {
                if ("[DONE]".equals(character)) {
                    sink.next(chatResponse(piece.toString(), "stop"));
                    sink.complete();
                    return;
                }
                // Example: "H","i"," ","y","o","[DONE]". When "y" arrives, the piece is "Hi ",
                // which ends in whitespace, so "Hi " is emitted and the piece restarts as "y".
                // Then [DONE] emits "yo" with reason stop. Leading spaces form a blank piece that
                // is never emitted on its own, so they join the first word. Text still in the
                // piece is sent only when [DONE] arrives.
                if (!character.isBlank() && StringUtils.isNotBlank(piece)
                    && Character.isWhitespace(piece.charAt(piece.length() - 1))) {
                    sink.next(chatResponse(piece.toString(), null));
                    piece.setLength(0);
                }
                piece.append(character);
            });
        });
    }

    private static ChatResponse chatResponse(String text, String finishReason) {
        // Pieces before [DONE] get a null finish reason.
        var metadata = ChatGenerationMetadata.builder().finishReason(finishReason).build();
        return new ChatResponse(List.of(new Generation(new AssistantMessage(text), metadata)));
    }

    /**
     * Each Builder takes its credential defaults from the aws.* system properties at the moment it
     * is created, so keys set by an earlier InkAiApi can carry over into a new one.
     */
    public static class Builder {

        public Builder() {}

        public Builder(InkAiApi api) {
            this.endpoint = api.getEndpoint();
            this.region = api.getRegion();
            this.accessKey = api.getAccessKey();
            this.secretKey = api.getSecretKey();
            this.sessionToken = api.getSessionToken();
            this.chatPath = api.getChatPath();
            this.paraphrasePath = api.getParaphrasePath();
            this.translatePath = api.getTranslatePath();
        }

        private String endpoint;

        private String region;

        /**
         * Initializers run before any constructor body, so in the copy constructor these values
         * are read first and then overwritten.
         */
        private String accessKey = System.getProperty("aws.accessKeyId");

        private String secretKey = System.getProperty("aws.secretKey");

        private String sessionToken = System.getProperty("aws.sessionToken");

        private String chatPath = "/api/v1/generation/chat";

        private String paraphrasePath = "/api/v1/generation/paraphrase";

        private String translatePath = "/api/v1/generation/translate";

        public Builder endpoint(String endpoint) {
            // Assert.hasText throws IllegalArgumentException for null, empty or whitespace-only
            // input. The same applies to region and the three paths.
            Assert.hasText(endpoint, "endpoint cannot be null or empty");
            this.endpoint = endpoint;
            return this;
        }

        public Builder region(String region) {
            Assert.hasText(region, "region cannot be null or empty");
            this.region = region;
            return this;
        }

        /**
         * Null or blank credentials are accepted; they only skip the system property update in the
         * InkAiApi constructor.
         */
        public Builder accessKey(String accessKey) {
            this.accessKey = accessKey;
            return this;
        }

        public Builder secretKey(String secretKey) {
            this.secretKey = secretKey;
            return this;
        }

        public Builder sessionToken(String sessionToken) {
            this.sessionToken = sessionToken;
            return this;
        }

        public Builder chatPath(String chatPath) {
            Assert.hasText(chatPath, "chatPath cannot be null or empty");
            this.chatPath = chatPath;
            return this;
        }

        public Builder paraphrasePath(String paraphrasePath) {
            Assert.hasText(
                paraphrasePath,
                "paraphrasePath cannot be null or empty"
            );
            this.paraphrasePath = paraphrasePath;
            return this;
        }

        public Builder translatePath(String translatePath) {
            Assert.hasText(
                translatePath,
                "translatePath cannot be null or empty"
            );
            this.translatePath = translatePath;
            return this;
        }

        public InkAiApi build() {
            // Only null is checked here. endpoint() and region() already reject blanks, but values
            // copied through Builder(InkAiApi) are not checked again.
            Assert.notNull(this.endpoint, "endpoint must be set");
            Assert.notNull(this.region, "region must be set");

            return new InkAiApi(
                this.endpoint,
                this.region,
                this.accessKey,
                this.secretKey,
                this.sessionToken,
                this.chatPath,
                this.paraphrasePath,
                this.translatePath
            );
        }
    }
}
