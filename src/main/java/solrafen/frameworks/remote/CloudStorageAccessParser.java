package solrafen.frameworks.remote;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;

/**
 * Reads a CloudStorageAccess from a URI. The query is the access document: each key names a
 * property in snake case after its setter (setStorageEndpoint: storage_endpoint), a dotted key
 * names a property of a nested object (credentials.client_id), and an unknown key is an error.
 * Setters of any visibility are used, fields never.
 */
public class CloudStorageAccessParser<T extends CloudStorageAccess>
{
	private static final ObjectMapper sMapper = createMapper();

	private static final TypeReference<HashMap<String, Object>> sMapType = new TypeReference<HashMap<String, Object>>() {};

	private static ObjectMapper createMapper()
	{
		ObjectMapper result = new ObjectMapper();
		result.setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE);
		result.setVisibility(PropertyAccessor.SETTER, Visibility.ANY);
		result.setVisibility(PropertyAccessor.FIELD, Visibility.NONE);
		result.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
		result.setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL);
		return result;
	}

	/**
	 * The properties of an access as a map (nulls left out), by the names the parser reads.
	 */
	static HashMap<String, Object> toMap(CloudStorageAccess pAccess)
	{
		return sMapper.convertValue(pAccess, sMapType);
	}

	private final Class<T> mClass;

	public CloudStorageAccessParser(Class<T> pClass)
	{
		mClass = pClass;
	}

	/**
	 * A new access with the values of the query, then type, bucket and path from the URI, then
	 * validated.
	 * 
	 * @throws IllegalArgumentException
	 *             on an unknown key or a value that does not fit
	 * @throws IllegalStateException
	 *             when the access does not validate
	 */
	public T parse(URI pUri) throws Exception
	{
		if (pUri == null)
			throw new IllegalArgumentException("Null URI not allowed.");
		T result = sMapper.convertValue(toDocument(pUri), mClass);
		result.takeValuesFrom(pUri);
		result.validate();
		return result;
	}

	/**
	 * The query as nested maps: "a.b=1&c=2" gives {a={b=1}, c=2}.
	 */
	static Map<String, Object> toDocument(URI pUri)
	{
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		if (pUri.getRawQuery() == null)
			return result;
		for (String pair : pUri.getRawQuery().split("&"))
		{
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = QueryOptions.decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : QueryOptions.decode(pair.substring(eq + 1));
			put(result, key, value);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static void put(Map<String, Object> pDocument, String pKey, String pValue)
	{
		String[] names = pKey.split("\\.", -1);
		Map<String, Object> node = pDocument;
		for (int i = 0; i < names.length - 1; i++)
		{
			Object child = node.get(names[i]);
			if (child == null)
			{
				child = new LinkedHashMap<String, Object>();
				node.put(names[i], child);
			}
			else if (!(child instanceof Map))
			{
				throw new IllegalArgumentException("Key [" + pKey + "] nests under [" + names[i] + "], which has a value");
			}
			node = (Map<String, Object>) child;
		}
		String last = names[names.length - 1];
		if (node.get(last) instanceof Map)
			throw new IllegalArgumentException("Key [" + pKey + "] has a value and nested keys");
		node.put(last, pValue);
	}
}
