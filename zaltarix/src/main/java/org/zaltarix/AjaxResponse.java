package org.zaltarix;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer to an AjaxRequest: its body, read once and kept as text.
 */
public class AjaxResponse {
    private AjaxRequest mReq;
    private InputStream mIn;
    private String mText;

    /**
     * Called once the request is connected. A status of 400 or more throws here, so the request
     * ends in onRequestError.
     */
    static AjaxResponse obtain(AjaxRequest req) throws IOException {
        AjaxResponse res = new AjaxResponse();
        res.mReq = req;
        res.mIn = req.getConnector().getInputStream();
        return res;
    }

    public synchronized String getText() {
        if (mText == null) {
            try {
                mText = Util.inputStreamToString(mIn, "UTF-8");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return mText;
    }

    public JSONObject getRaw() {
        try {
            return new JSONObject(getText());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public JsonDataSet getDataSet() {
        try {
            return new JsonDataSet(getRaw().getJSONArray("data"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Releases the body stream and the request's connection.
     */
    public void cycle() {
        try {
            mIn.close();
            mReq.getConnector().disconnect();
        } catch (IOException e) {
        }
    }
}
