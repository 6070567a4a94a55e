// Stand-in for the Brilabex platform, the host program that loads this extension and cannot be had here:
// its JSON reading, on org.json.
package com.brilabex.common.utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class JSONUtilities
{
    public static JSONObject readJSON(String json) throws JSONException
    {
        return new JSONObject(json);
    }
}
