package solrafen.frameworks.remote;

import java.net.URI;
import java.util.HashMap;
import java.util.Objects;

/**
 * How to reach a cloud storage: the type (the URI scheme), a bucket (the URI host) and a path,
 * plus what a subclass adds (endpoint, credentials). CloudStorageAccessParser fills it from a URI
 * through its setters.
 */
public abstract class CloudStorageAccess
{
	private String		mType;
	protected String	mBucket;
	private String		mPath;

	public String getType()
	{
		return mType;
	}

	public String getPath()
	{
		return mPath;
	}

	public void setPath(String pPath)
	{
		mPath = pPath;
	}

	protected String getBucket()
	{
		return mBucket;
	}

	protected void setBucket(String pBucket)
	{
		mBucket = pBucket;
	}

	/**
	 * Type = scheme, bucket = host when there is one, path = the URI path ("/" when empty).
	 */
	protected void takeValuesFrom(URI pUri)
	{
		mType = pUri.getScheme();
		if (pUri.getHost() != null)
			setBucket(pUri.getHost());
		String path = pUri.getPath();
		setPath(path == null || path.isEmpty() ? "/" : path);
	}

	/**
	 * @throws IllegalStateException
	 *             (through illegal) when the access is not usable
	 */
	protected abstract void validate() throws IllegalStateException;

	protected void illegal(String pMessage) throws IllegalStateException
	{
		throw new IllegalStateException(pMessage);
	}

	/**
	 * The map toString shows; a subclass masks its secrets in it.
	 */
	protected HashMap<String, Object> toSafeMap(HashMap<String, Object> pMap)
	{
		return pMap;
	}

	@Override
	public String toString()
	{
		HashMap<String, Object> map;
		try
		{
			map = CloudStorageAccessParser.toMap(this);
		}
		catch (IllegalArgumentException e)
		{
			return getClass().getSimpleName() + " [type=" + mType + ", path=" + mPath + "]";
		}
		return String.valueOf(toSafeMap(map));
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(mType, mBucket, mPath);
	}

	@Override
	public boolean equals(Object pObj)
	{
		if (this == pObj)
			return true;
		if (pObj == null || getClass() != pObj.getClass())
			return false;
		CloudStorageAccess other = (CloudStorageAccess) pObj;
		return Objects.equals(mType, other.mType) && Objects.equals(mBucket, other.mBucket)
				&& Objects.equals(mPath, other.mPath);
	}
}
