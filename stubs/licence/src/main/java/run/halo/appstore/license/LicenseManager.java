package run.halo.appstore.license;

import java.util.Optional;

/**
 * Stand-in for the app store's licence manager type; no instance of it is ever handed out here.
 */
public interface LicenseManager {

	Optional<String> getLicenseCode(String appId);

}
