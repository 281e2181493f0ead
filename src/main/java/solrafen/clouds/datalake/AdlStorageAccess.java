/*
 * Describes access to an Azure Data Lake store as a cloud storage access that holds a storage
 * endpoint and nested client credentials. takeValuesFrom lets the parent process the URI and then
 * moves the container into the path. validate checks the type alias and then the credentials.
 * toSafeMap masks the client secret in a map before it is shown. Equality and hash codes cover the
 * parent's state plus the endpoint and the credentials, so two accesses that differ only in their
 * secret are unequal.
 */
package solrafen.clouds.datalake;

import solrafen.frameworks.remote.CloudStorageAccess;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class AdlStorageAccess extends CloudStorageAccess
{
    /**
     * validate requires getType() to match this string exactly.
     */
    public static final String ALIAS = "azure-datalake";

    private String                mStorageEndpoint;

    /**
     * AdlCredentials.validate accepts only CREDENTIAL_TYPE_CLIENT_CREDENTIAL; a credential typed
     * with the refresh-token constant is reported as illegal there.
     */
    public static final String    CREDENTIAL_TYPE_REFRESH_TOKEN      = "RefreshToken";
    public static final String    CREDENTIAL_TYPE_CLIENT_CREDENTIAL  = "ClientCredential";
    /**
     * toSafeMap masks the value stored under this key inside the "credentials" sub-map.
     */
    static final String           CLIENT_SECRET_KEY           = "client_secret";
    private AdlCredentials mCredentials;

    protected String getBucket()
    {
        return null;
    }

    /**
     * Writes the inherited mBucket field, which takeValuesFrom reads after the URI has been
     * processed.
     */
    protected void setBucket(String pContainer)
    {
        mBucket = pContainer;
    }

    @Override
    protected void takeValuesFrom(URI pUri)
    {
        // After the parent has processed the URI, a non-null mBucket is moved into the path:
        // bucket "data" with path "/x/y" gives "/data/x/y".
        super.takeValuesFrom(pUri);
        if (mBucket != null)
            setPath("/" + mBucket + getPath());
    }

    protected void validate() throws IllegalStateException
    {
        if (!ALIAS.equals(getType()))
            illegal("Illegal type [" + getType() + "]. Expecting [" + ALIAS + "]");
        // Missing credentials are replaced by an empty AdlCredentials, so the check below runs
        // against it and reports its null type instead of this method dereferencing null.
        if (mCredentials == null)
            mCredentials = new AdlCredentials();
        mCredentials.validate();
    }

    /**
     * Masks in place. If the "credentials" entry is present it must be a Map<String,Object>, and a
     * non-null client_secret in it is overwritten with "xxxxx". The same map object is returned,
     * so every holder of it sees the mask.
     */
    protected HashMap<String, Object> toSafeMap(HashMap<String, Object> pMap)
    {
        if (pMap.get("credentials") != null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> creds = (Map<String, Object>) pMap.get("credentials");
            if (creds.get(CLIENT_SECRET_KEY) != null)
                creds.put(CLIENT_SECRET_KEY, "xxxxx");
        }
        return pMap;
    }

    public String getStorageEndpoint()
    {
        return mStorageEndpoint;
    }

    public void setStorageEndpoint(String pEndpoint)
    {
        mStorageEndpoint = pEndpoint;
    }

    public AdlCredentials getCredentials()
    {
        return mCredentials;
    }

    public void setCredentials(AdlCredentials pCredentials)
    {
        mCredentials = pCredentials;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        // A null field contributes 0, which matches equals, where two nulls count as equal.
        result = prime * result + ((mCredentials == null) ? 0 : mCredentials.hashCode());
        result = prime * result + ((mStorageEndpoint == null) ? 0 : mStorageEndpoint.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        // The parent's state is compared first; the local fields are checked only if it matches.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        AdlStorageAccess other = (AdlStorageAccess) obj;
        if (mCredentials == null) {
            if (other.mCredentials != null)
                return false;
        }
        else if (!mCredentials.equals(other.mCredentials))
            return false;
        if (mStorageEndpoint == null) {
            if (other.mStorageEndpoint != null)
                return false;
        }
        else if (!mStorageEndpoint.equals(other.mStorageEndpoint))
            return false;
        return true;
    }

    /**
     * Inner, non-static class, so validate and notEmpty can call the enclosing access's illegal
     * helper. The setters are private, so values are set only from code inside AdlStorageAccess.
     */
    public class AdlCredentials
    {
        private String mType;
        private String mClientId;
        private String mRefreshUrl;
        private String mClientSecret;

        /**
         * Rejects both null and the empty string; whitespace-only values pass.
         */
        private void notEmpty(String pValue, String pAttribute)
        {
            if (pValue == null || pValue.isEmpty())
                illegal("'" + pAttribute + "' must not be bull or empty");
        }

        void validate() throws IllegalStateException
        {
            if (mType == null)
                illegal("Null credential type not allowed.");
            // Only the client-credential type passes; "RefreshToken" or any other value is
            // reported as illegal.
            if (!mType.equals(CREDENTIAL_TYPE_CLIENT_CREDENTIAL))
                illegal("Expecting credential type [" + CREDENTIAL_TYPE_CLIENT_CREDENTIAL
                        + "], not [" + mType + "]");
            notEmpty(mClientId, "client_id");
            notEmpty(mRefreshUrl, "refresh_url");
            // The secret is reported under the attribute name "credential", not client_secret.
            notEmpty(mClientSecret, "credential");
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            // All four fields take part, the same set that equals compares.
            result = prime * result + ((mClientId == null) ? 0 : mClientId.hashCode());
            result = prime * result + ((mClientSecret == null) ? 0 : mClientSecret.hashCode());
            result = prime * result + ((mRefreshUrl == null) ? 0 : mRefreshUrl.hashCode());
            result = prime * result + ((mType == null) ? 0 : mType.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            AdlCredentials other = (AdlCredentials) obj;
            if (mClientId == null) {
                if (other.mClientId != null)
                    return false;
            }
            else if (!mClientId.equals(other.mClientId))
                return false;
            if (mClientSecret == null) {
                if (other.mClientSecret != null)
                    return false;
            }
            else if (!mClientSecret.equals(other.mClientSecret))
                return false;
            if (mRefreshUrl == null) {
                if (other.mRefreshUrl != null)
                    return false;
            }
            else if (!mRefreshUrl.equals(other.mRefreshUrl))
                return false;
            if (mType == null) {
                if (other.mType != null)
                    return false;
            }
            else if (!mType.equals(other.mType))
                return false;
            return true;
        }

        public String getType()
        {
            return mType;
        }

        private void setType(String pType)
        {
            mType = pType;
        }

        public String getClientId()
        {
            return mClientId;
        }

        private void setClientId(String pClientId)
        {
            mClientId = pClientId;
        }

        public String getRefreshUrl()
        {
            return mRefreshUrl;
        }

        private void setRefreshUrl(String pRefreshUrl)
        {
            mRefreshUrl = pRefreshUrl;
        }

        public String getClientSecret()
        {
            return mClientSecret;
        }

        private void setClientSecret(String pClientSecret)
        {
            mClientSecret = pClientSecret;
        }
    }
}
