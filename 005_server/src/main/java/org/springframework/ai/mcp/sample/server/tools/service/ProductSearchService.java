/*
 * Runs a product search against a remote store's GraphQL endpoint and reshapes the reply into
 * plain maps for a tool result. searchProducts builds a GET URI with buildRequestUri, blocks on
 * the WebClient call for the body as a string, then hands it to parseResponse, which turns each
 * product node into a map through mapProduct. Property-injected settings feed both the
 * persisted-query extension and the product links built per item. Any exception on this path is
 * caught in searchProducts and returned as an error map instead of being thrown.
 */
package org.springframework.ai.mcp.sample.server.tools.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Service to perform MCP Tool Product Search from VTEX Store
 */
@Service
public class ProductSearchService {

    private static final Logger logger = LoggerFactory.getLogger(ProductSearchService.class);
    private final WebClient webClient;
    private final ObjectMapper objectMapper;

    @Value("${vtex.api.base-url}")
    private String baseUrl;

    @Value("${vtex.api.sha256-hash}")
    private String sha256Hash;

    @Value("${vtex.api.sender}")
    private String sender;

    @Value("${vtex.api.provider}")
    private String provider;

    @Value("${vtex.api.binding-id}")
    private String bindingId;

    @Value("${vtex.api.store-url}")
    private String storeUrl;

    @Value("${vtex.api.utm-source}")
    private String utmSource;

    @Value("${vtex.api.utm-campaign}")
    private String utmCampaign;

    @Value("${vtex.api.utm-medium}")
    private String utmMedium;

    public ProductSearchService(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        this.webClient = WebClient.builder().build();
    }

    /**
     * Blocks the calling thread until the whole body arrives. Failures in URI building, the HTTP
     * call or JSON parsing all end in the catch below, so callers get a map either way and must
     * check for an "error" key.
     */
    public Map<String, Object> searchProducts(String query, int count) {
        logger.info("Searching products for query: '{}', count: {}", query, count);
        try {
            URI uri = buildRequestUri(query, count);

            String responseBody = webClient.get()
                .uri(uri)
                .retrieve()
                .bodyToMono(String.class)
                .block();

            return parseResponse(responseBody, query);

        } catch (Exception e) {
            logger.error("Error consulting VTEX", e);
            // Map.of rejects null values, so a null exception message falls back to the
            // exception's toString.
            return Map.of("error", "Error consulting products", "detail", Objects.toString(e.getMessage(), e.toString()));
        }
    }

    /**
     * Nests the search variables inside a persisted-query extension; only the stored query's hash
     * is sent, never the query text.
     */
    private URI buildRequestUri(String query, int count) throws JsonProcessingException {
        Map<String, Object> advertisementOptions = new HashMap<>();
        advertisementOptions.put("showSponsored", true);
        advertisementOptions.put("sponsoredCount", 2);
        advertisementOptions.put("repeatSponsoredProducts", false);
        advertisementOptions.put("advertisementPlacement", "autocomplete");

        Map<String, Object> variables = new HashMap<>();
        variables.put("productOriginVtex", false);
        variables.put("simulationBehavior", "default");
        variables.put("hideUnavailableItems", false);
        variables.put("advertisementOptions", advertisementOptions);
        variables.put("fullText", query);
        // The caller's count goes through unchecked; the server decides how many products it
        // returns.
        variables.put("count", count);
        variables.put("shippingOptions", Collections.emptyList());
        // HashMap accepts a null value, so "variant" is written as JSON null; Map.of would throw
        // here.
        variables.put("variant", null);
        variables.put("origin", "autocomplete");

        String variablesJson = objectMapper.writeValueAsString(variables);
        // The variables object travels Base64-encoded inside the extensions JSON, not as the plain
        // "variables" parameter, which stays "{}". The JSON is encoded as UTF-8 on every host.
        String encodedVariables = Base64.getEncoder().encodeToString(variablesJson.getBytes(StandardCharsets.UTF_8));

        // The hash, sender and provider come from configuration and must match a query the server
        // has stored.
        Map<String, Object> persistedQuery = new HashMap<>();
        persistedQuery.put("version", 1);
        persistedQuery.put("sha256Hash", sha256Hash);
        persistedQuery.put("sender", sender);
        persistedQuery.put("provider", provider);

        Map<String, Object> extensions = new HashMap<>();
        extensions.put("persistedQuery", persistedQuery);
        extensions.put("variables", encodedVariables);

        String extensionsJson = objectMapper.writeValueAsString(extensions);

        // The extensions JSON goes in as a raw query value and is encoded once here; '+' is legal
        // in a query yet read back as a space, so the Base64 '+' is escaped after encoding.
        return URI.create(UriComponentsBuilder.fromUriString(baseUrl)
            .queryParam("workspace", "master")
            .queryParam("maxAge", "medium")
            .queryParam("appsEtag", "remove")
            .queryParam("domain", "store")
            .queryParam("locale", "es-EC")
            .queryParam("__bindingId", bindingId)
            .queryParam("operationName", "productSuggestions")
            .queryParam("variables", "{}")
            .queryParam("extensions", extensionsJson)
            .build()
            .encode()
            .toUriString()
            .replace("+", "%2B"));
    }

    /**
     * path() yields a missing node instead of null, so a reply without data.productSuggestions
     * gives totalFound 0 and an empty product list rather than an exception.
     */
    private Map<String, Object> parseResponse(String responseBody, String query) throws JsonProcessingException {
        JsonNode root = objectMapper.readTree(responseBody);
        JsonNode productSuggestions = root.path("data").path("productSuggestions");
        int totalFound = productSuggestions.path("count").asInt(0);
        JsonNode productsNode = productSuggestions.path("products");
        logger.info("ProductsNode: {}", productsNode);

        // Iterating a missing or non-array node yields nothing, so products is then empty.
        List<Map<String, Object>> products = StreamSupport.stream(productsNode.spliterator(), false)
                .map(this::mapProduct)
                .collect(Collectors.toList());

        // LinkedHashMap keeps the keys in this order. totalFound is the server's total while
        // returned is the size of this page; for example a count of 57 with 5 products gives 57
        // and 5.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("query", query);
        result.put("totalFound", totalFound);
        result.put("returned", products.size());
        result.put("products", products);

        return result;
    }

    /**
     * Reads only the first category, first item, first seller of that item and first image; the
     * rest are ignored.
     */
    private Map<String, Object> mapProduct(JsonNode p) {
        Map<String, Object> product = new LinkedHashMap<>();

        product.put("productId", p.path("productId").asText());
        product.put("name", p.path("productName").asText());
        product.put("brand", p.path("brand").asText());
        product.put("category", p.path("categories").has(0) ? p.path("categories").get(0).asText() : "");

        // With no items skuId is empty, yet the link still carries "?idsku=" with no value. The
        // UTM values are appended as they stand, without URL encoding.
        String skuId = p.path("items").has(0) ? p.path("items").get(0).path("itemId").asText("") : "";
        String productLink = storeUrl + p.path("link").asText() +
                "?idsku=" + skuId +
                "&utm_source=" + utmSource +
                "&utm_campaign=" + utmCampaign +
                "&utm_medium=" + utmMedium;

        product.put("link", productLink);

        // The prices stay 0.0 when there is no item or seller, so "price" and "listPrice" are
        // always present while skuId, spotPrice, installments and image may be absent.
        double finalPrice = 0.0;
        double finalListPrice = 0.0;
        double spotPrice = 0.0;

        JsonNode item0 = p.path("items").has(0) ? p.path("items").get(0) : null;
        if (item0 != null) {
            product.put("skuId", item0.path("itemId").asText());

            JsonNode seller0 = item0.path("sellers").has(0) ? item0.path("sellers").get(0) : null;
            if (seller0 != null) {
                JsonNode commertialOffer = seller0.path("commertialOffer");

                // The shown price includes tax: Price 100.0 with Tax 12.0 gives 112.0.
                finalPrice = commertialOffer.path("Price").asDouble(0.0) +
                        commertialOffer.path("Tax").asDouble(0.0);
                finalListPrice = commertialOffer.path("ListPrice").asDouble(0.0);
                spotPrice = commertialOffer.path("spotPrice").asDouble(0.0);

                // A missing or zero ListPrice falls back to PriceWithoutDiscount, which itself
                // defaults to 0.0.
                if (finalListPrice <= 0.0) {
                    finalListPrice = commertialOffer.path("PriceWithoutDiscount").asDouble(0.0);
                }

                product.put("spotPrice", spotPrice);

                JsonNode installments = commertialOffer.path("Installments");
                if (installments.has(0)) {
                    // Only the first installment option is kept, turned into a Map; with none the
                    // key is still set, to null.
                    product.put("installments", objectMapper.convertValue(installments.get(0), Map.class));
                } else {
                    product.put("installments", null);
                }
            }

            JsonNode images = item0.path("images");
            if (images.has(0)) {
                product.put("image", images.get(0).path("imageUrl").asText());
            }
        }

        product.put("price", finalPrice);
        product.put("listPrice", finalListPrice);

        // Specifications come only from the first group named "Especificaciones"; the break ends
        // the search there.
        JsonNode specificationGroups = p.path("specificationGroups");
        Map<String, String> specs = new HashMap<>();

        if (specificationGroups.isArray()) {
            for (JsonNode group : specificationGroups) {
                if ("Especificaciones".equals(group.path("name").asText())) {
                    JsonNode specifications = group.path("specifications");

                    if (specifications.isArray()) {
                        for (JsonNode spec : specifications) {
                            String name = spec.path("name").asText();
                            // Installment specifications are skipped because installment data is
                            // already reported separately above.
                            if ("Cuotas".equals(name) || "SC_cuotas".equals(name)) continue;

                            String value = spec.path("values").has(0) ? spec.path("values").get(0).asText() : "";
                            // A repeated spec name overwrites the earlier value, and HashMap does
                            // not keep the source order.
                            specs.put(name, value);
                        }
                    }
                    break;
                }
            }
        }

        product.put("specs", specs);
        logger.info("Product \n : {}", product);

        return product;
    }


}
