/*
 * Shared constants for the ADL classes: block sizes, the replication factor reported to callers,
 * the token provider types, and the property keys under which endpoint and OAuth2 settings are
 * loaded, saved and passed to the Hadoop configuration.
 */
package solrafen.clouds.datalake;

public interface AdlConstants
{
	static final String						ADLS_PROPERTIES_FILENAME			=	"adl.properties";
	static final String						ADLS_SCHEME							= "adl";
	static final int							DATA_LAKE_BLOCK_SIZE				= 256*1024*1024;
	static final int							DATA_LAKE_MIN_BLOCK_SIZE			= 1024*1024;
	static final int							DATA_LAKE_DUMMY_REPLICATION_FACTOR	= 3;
	
	/**
	 * The configured strings must match these names exactly, since they are parsed with valueOf.
	 */
	public enum TokenProviderType
	{
		RefreshToken,
		ClientCredential,
		Custom
	};
	
	String													AZURE_AD_ENDPOINT_PROP						= "solrafen.adl.endpoint";
	String													AZURE_AD_TOKEN_PROVIDER_TYPE_KEY_PROP		= "dfs.adls.oauth2.access.token.provider.type";
	String													AZURE_AD_TOKEN_PROVIDER_TYPE_KEY_DEF		= null; 
	String													AZURE_AD_CLIENT_ID_KEY_PROP					= "dfs.adls.oauth2.client.id";
	String													AZURE_AD_REFRESH_URL_KEY_PROP				= "dfs.adls.oauth2.refresh.url";
	String													AZURE_AD_CLIENT_SECRET_KEY_PROP				= "dfs.adls.oauth2.credential";
			
	String													AZURE_AD_REFRESH_TOKEN_KEY_PROP				= "dfs.adls.oauth2.refresh.token";

}
