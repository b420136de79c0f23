/*
 * Manages feature licenses on top of the shared LicenseAccessor data. Loading decrypts a feature
 * key from a resource, adds it to that data and returns a handle whose remove drops the key again.
 * hasFeature and checkFeature only query the same shared data.
 */
package com.valdador.pwfl.license;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.license.exceptions.LicenseInvalidException;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service("licenseService")
@Provides(LicenseService.class)
public class LicenseServiceImpl implements LicenseService {

	@Autowired
	private LicenseDecrypter decrypter;

	@Override
	public FeatureLicense loadFeatureLicense(Resource resource) throws Exception {
		// The key is added only if decryption succeeds; the stream is closed quietly either way.
		InputStream is = resource.getInputStream();
		try {
			String key = decrypter.decrypt(is);
			LicenseAccessor.getInstance().addFeature(key);
			return new LicenseFeatureImpl(key);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	public void unloadFeatureLicense(String featureKey) {
		LicenseAccessor.getInstance().removeFeature(featureKey);
	}

	/**
	 * Same test as hasFeature, but a missing feature throws instead of returning false.
	 */
	public void checkFeature(String featureKey) throws LicenseInvalidException {
		if (!hasFeature(featureKey)) {
			throw new LicenseInvalidException("There is no licence for feature '" + featureKey + "'");
		}
	}
	
	public boolean hasFeature(String featureKey){
		 LicenseData ld = LicenseAccessor.getInstance();
		return ld.containsFeature(featureKey);
	}

	/**
	 * Non-static so that remove can call the outer unloadFeatureLicense with the key it was
	 * created for.
	 */
	private class LicenseFeatureImpl implements FeatureLicense {

		private String key;

		public LicenseFeatureImpl(String key) {
			this.key = key;
		}

		@Override
		public void remove() {
			unloadFeatureLicense(this.key);
		}

	}

}
