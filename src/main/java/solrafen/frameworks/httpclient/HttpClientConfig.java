package solrafen.frameworks.httpclient;

/**
 * Settings of an HTTP client; the storages here have none.
 */
public class HttpClientConfig
{
}
