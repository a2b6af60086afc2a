/*
 * Null-tolerant wrappers around org.json objects and arrays for parsing, reading, writing and
 * appending values. Parsing returns an empty container instead of failing. Each getter returns the
 * caller's default when the container is null, the key or index is absent, the stored value is
 * JSON null, or the value cannot be converted. Keys can be matched ignoring case through
 * getNameCaseInsensitive, which the four-argument object getters call before their lookup. Setters
 * swallow every exception and store JSON null for null object values, so writes never throw and
 * never remove keys.
 */
package valrarix._engine30;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless collection of static helpers; the shorter getter overloads only fill in a default of
 * empty string, 0, false, 0.0f or null and a case-sensitive lookup.
 */
public class JsonUtils
{
	//// Create object from string
	//// On failure, returns a new object containing no data
	
	public static JSONObject create(String jsonString)
	{
		JSONObject jsonObject = null;
		try
		{
			// A null or malformed string throws here; the exception is dropped and the null check
			// below substitutes an empty object.
			jsonObject = new JSONObject(jsonString);
		}
		catch (Exception ex)
		{
		}
		
		if (jsonObject == null)
			jsonObject = new JSONObject();
		
		// Never null, so callers can chain lookups on the result without checking.
		return jsonObject;
	}
	
	public static JSONArray createArray(String jsonString)
	{
		JSONArray jsonArray = null;
		try
		{
			// Same pattern as create: any parse failure yields an empty array, never null.
			jsonArray = new JSONArray(jsonString);
		}
		catch (Exception ex)
		{
		}
		
		if (jsonArray == null)
			jsonArray = new JSONArray();
		
		return jsonArray;
	}
	
	//// Get values
	
	public static String getString(JSONObject jsonObject, String name)
	{
		return JsonUtils.getString(jsonObject, name, "", false);
	}
	
	public static String getString(JSONObject jsonObject, String name, boolean caseInsensitive)
	{
		return JsonUtils.getString(jsonObject, name, "", caseInsensitive);
	}
	
	public static String getString(JSONObject jsonObject, String name, String defaultValue)
	{
		return JsonUtils.getString(jsonObject, name, defaultValue, false);
	}
	
	public static String getString(JSONObject jsonObject, String name, String defaultValue, boolean caseInsensitive)
	{
		// When no key matches ignoring case, name becomes null and the null check below falls
		// through to the default.
		if (caseInsensitive)
			name = getNameCaseInsensitive(jsonObject, name);
		
		// has plus isNull means an explicit JSON null value returns the default rather than a null
		// or "null" string.
		if (jsonObject != null && name != null && jsonObject.has(name) && !jsonObject.isNull(name))
		{
			try
			{
				defaultValue = jsonObject.getString(name);
			}
			catch (Exception ex)
			{
			}
		}
		
		return defaultValue;
	}
	
	public static int getInt(JSONObject jsonObject, String name)
	{
		return JsonUtils.getInt(jsonObject, name, 0, false);
	}
	
	public static int getInt(JSONObject jsonObject, String name, boolean caseInsensitive)
	{
		return JsonUtils.getInt(jsonObject, name, 0, caseInsensitive);
	}
	
	public static int getInt(JSONObject jsonObject, String name, int defaultValue)
	{
		return JsonUtils.getInt(jsonObject, name, defaultValue, false);
	}
	
	public static int getInt(JSONObject jsonObject, String name, int defaultValue, boolean caseInsensitive)
	{
		if (caseInsensitive)
			name = getNameCaseInsensitive(jsonObject, name);
		
		if (jsonObject != null && name != null && jsonObject.has(name) && !jsonObject.isNull(name))
		{
			try
			{
				// A value that cannot be read as an int throws; the catch leaves defaultValue
				// unchanged.
				defaultValue = jsonObject.getInt(name);
			}
			catch (Exception ex)
			{
			}
		}
		
		return defaultValue;
	}
	
	public static boolean getBoolean(JSONObject jsonObject, String name)
	{
		return JsonUtils.getBoolean(jsonObject, name, false, false);
	}

	public static boolean getBoolean(JSONObject jsonObject, String name, boolean defaultValue)
	{
		return JsonUtils.getBoolean(jsonObject, name, defaultValue, false);
	}
	
	public static boolean getBoolean(JSONObject jsonObject, String name, boolean defaultValue, boolean caseInsensitive)
	{
		if (caseInsensitive)
			name = getNameCaseInsensitive(jsonObject, name);
		
		if (jsonObject != null && name != null && jsonObject.has(name) && !jsonObject.isNull(name))
		{
			try
			{
				defaultValue = jsonObject.getBoolean(name);
			}
			catch (Exception ex)
			{
			}
		}
		
		return defaultValue;
	}
	
	public static float getFloat(JSONObject jsonObject, String name)
	{
		return JsonUtils.getFloat(jsonObject, name, 0.0f, false);
	}
	
	public static float getFloat(JSONObject jsonObject, String name, boolean caseInsensitive)
	{
		return JsonUtils.getFloat(jsonObject, name, 0.0f, caseInsensitive);
	}
	
	public static float getFloat(JSONObject jsonObject, String name, float defaultValue)
	{
		return JsonUtils.getFloat(jsonObject, name, defaultValue, false);
	}
	
	public static float getFloat(JSONObject jsonObject, String name, float defaultValue, boolean caseInsensitive)
	{
		if (caseInsensitive)
			name = getNameCaseInsensitive(jsonObject, name);
		
		if (jsonObject != null && name != null && jsonObject.has(name) && !jsonObject.isNull(name))
		{
			try
			{
				// The value is read as a double and narrowed to float, so precision beyond float
				// is lost.
				defaultValue = (float) jsonObject.getDouble(name);
			}
			catch (Exception ex)
			{
			}
		}
		
		return defaultValue;
	}
	
	public static JSONObject getJSONObject(JSONObject jsonObject, String name)
	{
		return JsonUtils.getJSONObject(jsonObject, name, null, false);
	}
	
	public static JSONObject getJSONObject(JSONObject jsonObject, String name, boolean caseInsensitive)
	{
		return JsonUtils.getJSONObject(jsonObject, name, null, caseInsensitive);
	}
	
	public static JSONObject getJSONObject(JSONObject jsonObject, String name, JSONObject defaultValue)
	{
		return JsonUtils.getJSONObject(jsonObject, name, defaultValue, false);
	}
	
	public static JSONObject getJSONObject(JSONObject jsonObject, String name, JSONObject defaultValue, boolean caseInsensitive)
	{
		if (caseInsensitive)
			name = getNameCaseInsensitive(jsonObject, name);
		
		if (jsonObject != null && name != null && jsonObject.has(name) && !jsonObject.isNull(name))
		{
			try
			{
				// Returns the stored object itself, so changes to it change the parent too.
				defaultValue = jsonObject.getJSONObject(name);
			}
			catch (Exception ex)
			{
			}
		}
		
		return defaultValue;
	}
	
	public static JSONArray getJSONArray(JSONObject jsonObject, String name)
	{
		return JsonUtils.getJSONArray(jsonObject, name, null, false);
	}
	
	public static JSONArray getJSONArray(JSONObject jsonObject, String name, boolean caseInsensitive)
	{
		return JsonUtils.getJSONArray(jsonObject, name, null, caseInsensitive);
	}
	
	public static JSONArray getJSONArray(JSONObject jsonObject, String name, JSONArray defaultValue)
	{
		return JsonUtils.getJSONArray(jsonObject, name, defaultValue, false);
	}
	
	public static JSONArray getJSONArray(JSONObject jsonObject, String name, JSONArray defaultValue, boolean caseInsensitive)
	{
		if (caseInsensitive)
			name = getNameCaseInsensitive(jsonObject, name);
		
		if (jsonObject != null && name != null && jsonObject.has(name) && !jsonObject.isNull(name))
		{
			try
			{
				// As with objects, the returned array is the live one inside the parent.
				defaultValue = jsonObject.getJSONArray(name);
			}
			catch (Exception ex)
			{
			}
		}
		
		return defaultValue;
	}
	
	public static String getNameCaseInsensitive(JSONObject jsonObject, String name)
	{
		//// Returns the exact name if present, otherwise the first key
		//// matching it ignoring case, or null if there is none
		
		String retVal = null;
		
		String originalName = name;
		
		// A null object or name gives null, which makes every getter fall back to its default.
		if (jsonObject != null && originalName != null)
		{
			// The exact key is tried first, so a case-exact match wins over other keys that differ
			// only in case.
			if (jsonObject.has(name) == false)
			{
				Iterator<String> iterator = jsonObject.keys();
				// Both sides are lowercased with Locale.US so the comparison does not depend on
				// the device locale.
				name = name.toLowerCase(Locale.US);
				retVal = null;
				while (iterator.hasNext())
				{
					String test = iterator.next();
					// Example: keys {"Color"} and name "color": has fails, "Color" lowercases to
					// "color", matches, and "Color" is returned. With several case variants the
					// first one the iterator yields wins, and iteration order is not defined here.
					if (test != null && TextUtils.equals(name, test.toLowerCase(Locale.US)))
					{
						retVal = test;
						break;
					}
				}
			}
			else
				retVal = name;
		}
		
		return retVal;
	}
	
	//// Put values
	
	public static void put(JSONObject jsonObject, String name, String value)
	{ try { if (jsonObject != null) jsonObject.put(name, (value != null) ? value : JSONObject.NULL); } catch (Exception ex) {} }
	
	public static void put(JSONObject jsonObject, String name, int value)
	{ try { if (jsonObject != null) jsonObject.put(name, value); } catch (Exception ex) {} }
	
	public static void put(JSONObject jsonObject, String name, boolean value)
	{ try { if (jsonObject != null) jsonObject.put(name, value); } catch (Exception ex) {} }
	
	/**
	 * The cast picks the double overload; NaN or infinite values make put throw, which is
	 * swallowed and leaves the object unchanged.
	 */
	public static void put(JSONObject jsonObject, String name, float value)
	{ try { if (jsonObject != null) jsonObject.put(name, (double)value); } catch (Exception ex) {}}
	
	public static void put(JSONObject jsonObject, String name, JSONObject value)
	{ try { if (jsonObject != null) jsonObject.put(name, (value != null) ? value : JSONObject.NULL); } catch (Exception ex) {} }
	
	public static void put(JSONObject jsonObject, String name, JSONArray value)
	{ try { if (jsonObject != null) jsonObject.put(name, (value != null) ? value : JSONObject.NULL); } catch (Exception ex) {} }
	
	//// Get values from arrays
	
	public static String getArrayString(JSONArray jsonArray, int index)
	{
		return getArrayString(jsonArray, index, "");
	}
	
	public static String getArrayString(JSONArray jsonArray, int index, String defaultValue)
	{
		// The bounds check keeps an out-of-range index on the default instead of raising an
		// exception.
		if (jsonArray != null && index >= 0 && index < jsonArray.length())
		{
			try
			{
				defaultValue = jsonArray.getString(index);
			}
			catch (Exception ex)
			{
			}
		}
		
		return defaultValue;
	}
	
	public static int getArrayInt(JSONArray jsonArray, int index)
	{
		return getArrayInt(jsonArray, index, 0);
	}
	
	public static int getArrayInt(JSONArray jsonArray, int index, int defaultValue)
	{
		if (jsonArray != null && index >= 0 && index < jsonArray.length())
		{
			try
			{
				// A wrong type at a valid index throws and is caught, returning the default.
				defaultValue = jsonArray.getInt(index);
			}
			catch (Exception ex)
			{
			}
		}
		
		return defaultValue;
	}
	
	public static boolean getArrayBoolean(JSONArray jsonArray, int index)
	{
		return getArrayBoolean(jsonArray, index, false);
	}
	
	public static boolean getArrayBoolean(JSONArray jsonArray, int index, boolean defaultValue)
	{
		if (jsonArray != null && index >= 0 && index < jsonArray.length())
		{
			try
			{
				defaultValue = jsonArray.getBoolean(index);
			}
			catch (Exception ex)
			{
			}
		}
		
		return defaultValue;
	}
	
	public static float getArrayFloat(JSONArray jsonArray, int index)
	{
		return getArrayFloat(jsonArray, index, 0.0f);
	}
	
	public static float getArrayFloat(JSONArray jsonArray, int index, float defaultValue)
	{
		if (jsonArray != null && index >= 0 && index < jsonArray.length())
		{
			try
			{
				// Read as a double and narrowed to float, as in getFloat.
				defaultValue = (float) jsonArray.getDouble(index);
			}
			catch (Exception ex)
			{
			}
		}
		
		return defaultValue;
	}
	
	public static JSONObject getArrayJSONObject(JSONArray jsonArray, int index)
	{
		return getArrayJSONObject(jsonArray, index, null);
	}
	
	public static JSONObject getArrayJSONObject(JSONArray jsonArray, int index, JSONObject defaultValue)
	{
		if (jsonArray != null && index >= 0 && index < jsonArray.length())
		{
			try
			{
				defaultValue = jsonArray.getJSONObject(index);
			}
			catch (Exception ex)
			{
			}
		}
		
		return defaultValue;
	}
	
	public static JSONArray getArrayJSONArray(JSONArray jsonArray, int index)
	{
		return getArrayJSONArray(jsonArray, index, null);
	}
	
	public static JSONArray getArrayJSONArray(JSONArray jsonArray, int index, JSONArray defaultValue)
	{
		if (jsonArray != null && index >= 0 && index < jsonArray.length())
		{
			try
			{
				defaultValue = jsonArray.getJSONArray(index);
			}
			catch (Exception ex)
			{
			}
		}
		
		return defaultValue;
	}
	
	//// Add values to arrays
	
	public static void addArray(JSONArray jsonArray, String value)
	{ try { if (jsonArray != null) jsonArray.put((value != null) ? value : JSONObject.NULL); } catch (Exception ex) {}}
	
	public static void addArray(JSONArray jsonArray, int value)
	{ try { if (jsonArray != null) jsonArray.put(value); } catch (Exception ex) {}}
	
	public static void addArray(JSONArray jsonArray, boolean value)
	{ try { if (jsonArray != null) jsonArray.put(value); } catch (Exception ex) {}}
	
	/**
	 * Non-finite floats throw inside put and are silently dropped, so nothing is appended.
	 */
	public static void addArray(JSONArray jsonArray, float value)
	{ try { if (jsonArray != null) jsonArray.put((double)value); } catch (Exception ex) {}}
	
	public static void addArray(JSONArray jsonArray, JSONObject value)
	{ try { if (jsonArray != null) jsonArray.put((value != null) ? value : JSONObject.NULL); } catch (Exception ex) {}}
	
	public static void addArray(JSONArray jsonArray, JSONArray value)
	{ try { if (jsonArray != null) jsonArray.put((value != null) ? value : JSONObject.NULL); } catch (Exception ex) {}}

	//// Put values in arrays
	
	public static void putArray(JSONArray jsonArray, int index, String value)
	{ try { if (jsonArray != null) jsonArray.put(index, (value != null) ? value : JSONObject.NULL); } catch (Exception ex) {}}
	
	public static void putArray(JSONArray jsonArray, int index, int value)
	{ try { if (jsonArray != null) jsonArray.put(index, value); } catch (Exception ex) {}}
	
	public static void putArray(JSONArray jsonArray, int index, boolean value)
	{ try { if (jsonArray != null) jsonArray.put(index, value); } catch (Exception ex) {}}
	
	/**
	 * Same narrowing as addArray: NaN or infinite values are rejected and nothing is written.
	 */
	public static void putArray(JSONArray jsonArray, int index, float value)
	{ try { if (jsonArray != null) jsonArray.put(index, (double)value); } catch (Exception ex) {}}
	
	public static void putArray(JSONArray jsonArray, int index, JSONObject value)
	{ try { if (jsonArray != null) jsonArray.put(index, (value != null) ? value : JSONObject.NULL); } catch (Exception ex) {}}
	
	/**
	 * Replaces any element already at index; a null array is stored as JSON null.
	 */
	public static void putArray(JSONArray jsonArray, int index, JSONArray value)
	{ try { if (jsonArray != null) jsonArray.put(index, (value != null) ? value : JSONObject.NULL); } catch (Exception ex) {}}
}
