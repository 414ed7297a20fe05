/*
 * Serializes a string map into a JSON object string entity. Both checked failures become
 * IllegalEntityException, which keeps only the message text.
 */
package uy.ixtera.multimedios.services;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonEntityHelper implements EntityHelper{

	@Override
	public StringEntity createEntity(Map<String, String> params,String encoding) throws IllegalEntityException {
		try {
			return doEntity(params, encoding);
		} catch (UnsupportedEncodingException e) {
			// Only the message is passed on and the original cause is dropped, as it also is for
			// the JSONException case below.
			throw new IllegalEntityException(e.getMessage());
		} catch (JSONException e) {
			throw new IllegalEntityException(e.getMessage());
		}
	}

	private StringEntity doEntity(Map<String,String> params,String encoding) throws JSONException,UnsupportedEncodingException {
		JSONObject o = new JSONObject();

		// A null map yields the body "{}".
		if (params != null) {
			Set<Entry<String, String>> paramSet = params.entrySet();
			for (Entry<String, String> pair : paramSet) {
				String key = pair.getKey();
				String value = pair.getValue();

				// putOpt drops null values, so null is stored explicitly as JSONObject.NULL to
				// keep the key; for example {b=null} becomes "b": null.
				if (value == null) {
					o.put(key, JSONObject.NULL);
				} else {
					o.putOpt(key, value);
				}

			}
		}
		// Pretty-prints the JSON with an indent of 4 spaces and encodes it using the given charset
		// name.
		return new StringEntity(o.toString(4), encoding);
	}

	



}
