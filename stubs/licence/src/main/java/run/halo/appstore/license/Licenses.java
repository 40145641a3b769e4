package run.halo.appstore.license;

/**
 * Stand-in for the app store's licence entry point, which is not served. It never has a licence
 * manager, so every licence check refuses.
 */
public final class Licenses {

	private Licenses() {
	}

	public static LicenseManager getLicenseManager() {
		return null;
	}

}
