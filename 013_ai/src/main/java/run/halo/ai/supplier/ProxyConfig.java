/*
 * Plain proxy settings bean; when unset, enabled stays false and proxyPort stays 0.
 */
package run.halo.ai.supplier;

import lombok.Data;

@Data
public class ProxyConfig {

    private boolean enabled;

    private String proxyHost;

    private int proxyPort;

}
