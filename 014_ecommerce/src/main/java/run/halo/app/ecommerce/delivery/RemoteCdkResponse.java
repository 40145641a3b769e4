package run.halo.app.ecommerce.delivery;

import java.time.Instant;

/**
 * One key as a remote or replenishment server returns it.
 */
public record RemoteCdkResponse(String code, String secret, Integer capacity, Instant expireAt) {
}
