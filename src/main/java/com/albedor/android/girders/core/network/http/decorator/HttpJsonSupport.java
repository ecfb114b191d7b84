package com.albedor.android.girders.core.network.http.decorator;

import com.albedor.android.girders.core.network.http.model.Response;
import com.albedor.android.girders.core.serialization.json.JsonSerializationException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * JSON support for {@link Response}s.
 */
public final class HttpJsonSupport {

    private static final String DEFAULT_CHARSET = "UTF-8";

    private HttpJsonSupport() {
        // just to prevent instantiation
    }

    /**
     * Parses the data of <code>response</code> as a JSON object and sets it as the response object.
     *
     * @param response the response holding JSON data
     * @param charset  the charset of the data, <code>null</code> reads UTF-8
     * @return <code>response</code>, whose {@link Response#getResponseObject()} is the {@link JSONObject}
     * @throws JsonSerializationException if the data is missing or is not a JSON object
     */
    public static Response deserializeResponseIntoJson(Response response, String charset) throws JsonSerializationException {
        byte[] data = response.getResponseData();
        if (data == null) {
            throw new JsonSerializationException("Response has no data to deserialize");
        }
        try {
            String json = new String(data, charset == null ? DEFAULT_CHARSET : charset);
            response.setResponseObject(new JSONObject(json));
        } catch (UnsupportedEncodingException e) {
            throw new JsonSerializationException("Unsupported charset " + charset, e);
        } catch (JSONException e) {
            throw new JsonSerializationException("Response data is not a JSON object", e);
        }
        return response;
    }
}
