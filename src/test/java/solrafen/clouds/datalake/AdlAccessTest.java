/*
 * Tests the data-lake session factory and access parser with URIs built from a known-good query.
 * One test checks that each query value reaches the service config, one checks the parsed path and
 * that toString leaves the secret out, and one checks that each broken variant is refused with
 * IllegalStateException.
 */
package solrafen.clouds.datalake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import solrafen.clouds.datalake.AdlConstants.TokenProviderType;
import solrafen.frameworks.remote.CloudStorageAccessParser;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AdlAccessTest {

	private static final String[] sGood = { "storage_endpoint=localhost:8443", "credentials.type=ClientCredential",
			"credentials.client_id=app", "credentials.refresh_url=https://localhost:8443/oauth2/token",
			"credentials.client_secret=s3cret" };

	/**
	 * The good query with the keys starting like pChange's key left out, then pChange added if it
	 * has a value.
	 */
	private static URI uri(String pPrefix, String pChange) {
		// The key is the text before the first '='. A change without '=' is a key alone, and an
		// empty change removes nothing.
		String key = pChange.split("=")[0];
		List<String> params = new ArrayList<>();
		for (String param : sGood) {
			// Matches by prefix, so "credentials" drops all four credentials.* entries.
			if (key.isEmpty() || !param.startsWith(key))
				params.add(param);
		}
		// A change without '=' only removes. "credentials.client_secret=" puts the key back with
		// an empty value.
		if (pChange.contains("="))
			params.add(pChange);
		return URI.create(pPrefix + "?" + String.join("&", params));
	}

	@Test
	public void createSessionPassesEndpointAndCredentials() throws Exception {
		AdlServiceConfig cfg = AdlSessionFactory.createSession(uri("azure-datalake://box/dir", "")).getServiceConfig();
		assertEquals("localhost:8443", cfg.getStorageEndpoint());
		assertEquals(TokenProviderType.ClientCredential, cfg.getTokenProviderType());
		assertEquals("app", cfg.getOAuth2ClientId());
		assertEquals("https://localhost:8443/oauth2/token", cfg.getOAuth2RefreshUrl());
		assertEquals("s3cret", cfg.getOAuth2ClientSecret());
	}

	@Test
	public void parseFoldsContainerIntoPathAndHidesSecret() throws Exception {
		CloudStorageAccessParser<AdlStorageAccess> parser = new CloudStorageAccessParser<>(AdlStorageAccess.class);
		assertEquals("/box/dir", parser.parse(uri("azure-datalake://box/dir", "")).getPath());
		// With an empty authority there is no container to fold in, so the path stays as given.
		assertEquals("/dir", parser.parse(uri("azure-datalake:///dir", "")).getPath());
		String text = parser.parse(uri("azure-datalake:///dir", "")).toString();
		assertFalse(text, text.contains("s3cret"));
		assertTrue(text, text.contains("app") && text.contains("localhost:8443"));
	}

	@Test
	public void createSessionRefusesWhatValidateRefuses() throws Exception {
		// The adl scheme is refused even with the good query.
		assertRefused(uri("adl:///dir", ""));
		for (String change : new String[] { "credentials.type=RefreshToken", "credentials.type", "credentials",
				"credentials.client_id", "credentials.refresh_url", "credentials.client_secret",
				"credentials.client_secret=" }) {
			assertRefused(uri("azure-datalake:///dir", change));
		}
	}

	private static void assertRefused(URI pUri) throws Exception {
		try {
			AdlSessionFactory.createSession(pUri);
			// fail throws an AssertionError, which the catch of IllegalStateException does not
			// swallow.
			fail(pUri.toString());
		} catch (IllegalStateException e) {
			// refused
		}
	}
}
