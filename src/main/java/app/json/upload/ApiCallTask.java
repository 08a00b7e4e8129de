package app.json.upload;

import java.util.LinkedHashMap;
import java.util.Map;

import app.download.ResponseHandlerTask;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;
import okhttp3.Response;
import okhttp3.ResponseBody;
import rs.core.RsError;

/**
 * Calls a server url and reads its JSON answer. The request asks for a fresh answer unless the
 * cache may be used. An answer that is not JSON, or an object with "success": false, ends the
 * task with an error; an HTTP status outside 2xx ends it with an HttpError.
 */
public class ApiCallTask extends ResponseHandlerTask {
    private boolean useCache;
    private String jsonText;
    private JsonElement json;

    public ApiCallTask(String url) {
        this(url, false);
    }

    public ApiCallTask(String url, boolean useCache) {
        super(url);
        this.useCache = useCache;
    }

    public boolean getUseCache() {
        return useCache;
    }

    public void setUseCache(boolean value) {
        useCache = value;
    }

    public void setHeaders(Map<String, String> headers) {
        setRequestHeaders(headers);
    }

    /** The answer's text, once it has come. */
    public String getJsonText() {
        return jsonText;
    }

    public JsonElement getJson() {
        return json;
    }

    public JsonElement getResponseJson() {
        return json;
    }

    /** Null when the answer is not a JSON object. */
    public JsonObject getJsonObject() {
        return json instanceof JsonObject ? (JsonObject) json : null;
    }

    @Override
    protected void doStart() {
        if (!useCache) {
            Map<String, String> headers = new LinkedHashMap<>(getRequestHeaders());
            headers.put("Cache-Control", "no-cache");
            setRequestHeaders(headers);
        }
        super.doStart();
    }

    @Override
    protected void onResponse(Response response) throws Exception {
        ResponseBody body = response.body();
        jsonText = body == null ? "" : body.string();
        try {
            json = JsonHelper.parseElement(jsonText);
        } catch (IllegalArgumentException e) {
            throw new RsError("loadError", e, "Not a json answer, url=" + getUrl());
        }
        if (json instanceof JsonObject) {
            RsError error = validate((JsonObject) json);
            if (error != null) throw error;
        }
    }

    /**
     * The error that an API answer reports: an object with "success": false, with its "message"
     * when it has one. Null for any other answer.
     */
    public static RsError validate(JsonObject json) {
        JsonElement success = json.get("success");
        if (!(success instanceof JsonPrimitive) || !"false".equals(((JsonPrimitive) success).getContent())) {
            return null;
        }
        String message = JsonHelper.getString(json, "message");
        return new RsError("error", message == null ? "Error response" : message);
    }
}
