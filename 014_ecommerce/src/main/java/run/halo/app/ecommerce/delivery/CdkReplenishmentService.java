/*
 * Counts a variant's available keys and, when there are too few, posts a request for a quantity to
 * the configured URL, then saves each returned key as available and marked replenished; without a
 * URL nothing is counted or requested.
 */
package run.halo.app.ecommerce.delivery;

import java.time.Clock;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Cdk;
import run.halo.app.ecommerce.model.CdkDeliveryConfig;
import run.halo.app.ecommerce.repository.CdkRepository;
import run.halo.app.ecommerce.service.CdkService;

/**
 * Tops up a variant's pool from the replenishment URL when its available keys run low.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class CdkReplenishmentService {

    private final CdkRepository cdkRepository;
    private final CdkService cdkService;
    private final RemoteCdkClient remoteCdkClient;

    private final Clock clock = Clock.systemUTC();

    /**
     * With nothing required, only the threshold decides.
     */
    public Mono<Void> replenishIfNeeded(Long productVariantId, CdkDeliveryConfig config) {
        return replenishIfNeeded(productVariantId, config, 0);
    }

    /**
     * Asks for enough keys to cover {@code required} units beyond what is available, and at least
     * the configured batch, when fewer than the threshold (or than required) keys are available.
     */
    public Mono<Void> replenishIfNeeded(Long productVariantId, CdkDeliveryConfig config,
        int required) {
        var rep = config.getReplenishmentConfig();
        if (rep == null || !StringUtils.hasText(rep.url())) {
            return Mono.empty();
        }
        // With no threshold and nothing required, available < 0 never holds, so nothing is
        // requested.
        int threshold = rep.threshold() != null ? rep.threshold() : 0;
        // A missing batch size means at least one key per request.
        int batch = rep.batchSize() != null ? rep.batchSize() : 1;
        // With threshold 10, required 3, batch 5 and 4 keys available, 4 < 10 triggers a request
        // for max(5, 3 - 4) = 5 keys. With threshold 2, required 8, batch 1 and 3 available, it
        // asks for max(1, 5) = 5.
        return cdkRepository.countByProductVariantIdAndStatus(productVariantId,
                Cdk.CdkStatus.AVAILABLE)
            .filter(available -> available < Math.max(threshold, required))
            .flatMap(available -> {
                // The count is a long, so the larger of batch and shortfall is cast back to int.
                int quantity = (int) Math.max(batch, required - available);
                log.info("Replenishing {} CDKs for variant {} ({} available)", quantity,
                    productVariantId, available);
                // Each returned key becomes an available key of this variant, stamped with the UTC
                // clock and given capacity 1 when none is set; the saved keys are then reduced to
                // plain completion.
                return remoteCdkClient.post(rep.url(), null,
                    Map.of("productVariantId", productVariantId, "quantity", quantity));
            })
            .flatMapMany(keys -> cdkService.saveAllCdks(keys.stream()
                .map(key -> Cdk.builder()
                    .productVariantId(productVariantId)
                    .code(key.code())
                    .secret(key.secret())
                    .capacity(key.capacity() != null ? key.capacity() : 1)
                    .expireAt(key.expireAt())
                    .status(Cdk.CdkStatus.AVAILABLE)
                    .createdAt(clock.instant())
                    .remark("replenished")
                    .build())
                .toList()))
            .then();
    }
}
