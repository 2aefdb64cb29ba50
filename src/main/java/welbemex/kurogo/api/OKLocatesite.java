/*
 * Sends the locatesite request and, when the reply carries a prompt object, shows it as an alert
 * through DialogUtils.parseAlertDialog. handleResponse reads the body and passes it, with this
 * object, to a new ApiResponseParser; parseResponse receives the decoded JSON and copies each
 * non-null prompt field into promptData as text. The static sUserInputFlag suppresses the dialog
 * and is cleared when handleResponse reaches its end.
 */
package welbemex.kurogo.api;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.utils.DialogUtils;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class OKLocatesite extends OKRequest {
    public static final String TAG = OKLocatesite.class.getSimpleName();

    private volatile HashMap<String, String> promptData = new HashMap<>();
    public static volatile boolean sUserInputFlag = false;

    public OKLocatesite() {
        super("kurogo", "locatesite");
    }

    /**
     * Returns true whenever prompt is present, even if none of its fields is kept; a reply without
     * prompt returns false.
     */
    @Override
    public final boolean parseResponse(JsonNode locatesiteJson) {
        JsonNode promptJson = locatesiteJson.get("prompt");

        if (promptJson != null && !promptJson.isNull()) {
            JsonNode jsonValue;
            Iterator<Map.Entry<String, JsonNode>> promptFields = promptJson.fields();
            Map.Entry<String, JsonNode> promptField;
            while (promptFields.hasNext()) {
                promptField = promptFields.next();
                if (promptField != null && promptField.getKey() != null && promptField.getValue() != null && !promptField.getValue().isNull()) {
                    // Stored via asText, so a number such as 5 becomes "5".
                    promptData.put(promptField.getKey(), promptField.getValue().asText());
                }
            }

            jsonValue = locatesiteJson.get("summary");
            if (jsonValue != null && !jsonValue.isNull()) {

            }

            return true;
        }

        return false;
    }

    public final void handleResponse(Response response) throws IOException {
        mParser = new ApiResponseParser();
        if (OKGoInterceptor.cancelResponse(response)) {
            return;
        }
        if (response.isSuccessful() && response.body() != null) {
            ResponseBody body = response.body();
            String responseString = body.string();
            mParser.parseResponseJSON(responseString, this);
            boolean success = mParser.mParseResult;

            // Nothing is shown without a current activity or after a failed parse; these early
            // returns leave sUserInputFlag unchanged.
            if (KurogoApplication.getApplication().sCurrentActivity == null || !success) {
                return;
            }
            if (!sUserInputFlag && !promptData.isEmpty()) {
                DialogUtils.parseAlertDialog(promptData);
            }
        }

        sUserInputFlag = false;
        response.close();

    }
}
