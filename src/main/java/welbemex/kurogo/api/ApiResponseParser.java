/*
 * Parses a JSON reply whose top-level object may hold a "response" object, several hash strings,
 * an unread message count and an "error" object. The "response" object goes to a caller-supplied
 * ContentParser. Each present, non-null hash or count is kept in a field here and also passed to
 * KurogoSite. An "error" object becomes a KurogoServerError in mParseError, and any exception
 * becomes a connection error there instead. The return value depends only on mParseError, which
 * this method sets but never clears.
 */
package welbemex.kurogo.api;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import welbemex.kurogo.error.KurogoConnectionError;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.error.KurogoServerError;
import welbemex.kurogo.site.KurogoSite;

public class ApiResponseParser {
    public final static String TAG = ApiResponseParser.class.getSimpleName();
    /**
     * Starts as an empty string and keeps the last value seen; volatile so a read on another
     * thread sees the latest write.
     */
    volatile String mStateHash = "";
    volatile String mDeployHash = "";
    volatile String mNavigationMenuAPIHash = "";
    volatile String mUserMenuAPIHash = "";
    volatile String mSiteConfigAPIHash = "";
    volatile String mUnreadMessageCount = "";
    volatile boolean mParseResult = false;
    volatile KurogoError mParseError = null;

    /**
     * Receives only the "response" object. Its boolean is stored in mParseResult and does not
     * change what parseResponseJSON returns.
     */
    public interface ContentParser {
        boolean parseResponse(JsonNode resp);
    }

    public final boolean parseResponseJSON(String json, ContentParser parser) {
        JsonNode rootNode;

        if (null == json) {
            return false;
        }

        try {
            // A new factory and mapper are built on each call. setCodec must come first, because
            // readValueAsTree needs a codec to build the JsonNode tree.
            JsonFactory jf = new JsonFactory();
            ObjectMapper jsonMapper = new ObjectMapper(jf);
            jf.setCodec(jsonMapper);
            JsonParser jp = jf.createParser(json);

            // Only an object at the root is examined. An array or scalar root skips every field
            // and returns true unless an error is already stored.
            if (jp.nextValue() == JsonToken.START_OBJECT) {
                rootNode = jp.readValueAsTree();

                // response
                JsonNode responseNode = rootNode.get("response");

                // The content parser runs only for an object. A string or array under "response"
                // leaves mParseResult unchanged.
                if (null != responseNode && !responseNode.isNull() && responseNode.isObject()) {
                     mParseResult = parser.parseResponse(responseNode);
                }

                // stateHash
                JsonNode stateHashNode = rootNode.get("stateHash");

                if (null != stateHashNode && !stateHashNode.isNull()) {
                    // asText gives a number's decimal form, for example 42 becomes "42", and gives
                    // an empty string for an object or array node.
                    mStateHash = stateHashNode.asText();
                    KurogoSite.setStateHash(mStateHash);
                }

                // deployHash
                JsonNode deployHashNode = rootNode.get("deployHash");

                if (null != deployHashNode && !deployHashNode.isNull()) {
                    mDeployHash = deployHashNode.asText();
                    KurogoSite.setDeployHash(mDeployHash);
                }

                // navigationMenuAPIHash
                JsonNode navigationMenuAPIHashNode = rootNode.get("navigationMenuAPIHash");

                if (null != navigationMenuAPIHashNode && !navigationMenuAPIHashNode.isNull()) {
                    mNavigationMenuAPIHash = navigationMenuAPIHashNode.asText();
                    KurogoSite.setNavigationMenuAPIHash(mNavigationMenuAPIHash);
                }

                // userMenuAPIHash
                JsonNode userMenuAPIHashNode = rootNode.get("userMenuAPIHash");

                if (null != userMenuAPIHashNode && !userMenuAPIHashNode.isNull()) {
                    mUserMenuAPIHash = userMenuAPIHashNode.asText();
                    KurogoSite.setUserMenuAPIHash(mUserMenuAPIHash);
                }

                // siteConfigAPIHash
                JsonNode siteConfigAPIHashNode = rootNode.get("siteConfigAPIHash");

                if (null != siteConfigAPIHashNode && !siteConfigAPIHashNode.isNull()) {
                    mSiteConfigAPIHash = siteConfigAPIHashNode.asText();
                    KurogoSite.setSiteConfigAPIHash(mSiteConfigAPIHash);
                }

                // unreadMessageCount
                JsonNode unreadMessageCountNode = rootNode.get("unreadMessageCount");

                if (null != unreadMessageCountNode && !unreadMessageCountNode.isNull()) {
                    mUnreadMessageCount = unreadMessageCountNode.asText();
                    KurogoSite.setUnreadMessageCount(mUnreadMessageCount);
                }

                // error
                JsonNode errorNode = rootNode.get("error");

                if (null != errorNode && !errorNode.isNull() && errorNode.isObject()) {
                    KurogoServerError error = null;

                    int code = 0;
                    JsonNode codeNode = errorNode.get("code");

                    if (null != codeNode && !codeNode.isNull()) {
                        // asInt(0) turns a numeric string such as "404" into 404 and a non-numeric
                        // one such as "abc" into 0.
                        code = codeNode.asInt(0);
                    }

                    String title = "";
                    JsonNode titleNode = errorNode.get("title");

                    if (null != titleNode && !titleNode.isNull()) {
                        title = titleNode.asText();
                    }

                    String message = "";
                    JsonNode messageNode = errorNode.get("message");

                    if (null != messageNode && !messageNode.isNull()) {
                        message = messageNode.asText();
                    }

                    // Stays null when absent, and only a non-empty string is copied into
                    // mUserData.
                    String data = null;
                    JsonNode dataNode = errorNode.get("data");

                    if (null != dataNode && !dataNode.isNull()) {
                        data = dataNode.asText();
                    }

                    if (errorNode != null) {
                        error = new KurogoServerError(code, title, message);

                        if (null != data && !data.isEmpty()) {
                            error.mUserData = data;
                        }
                    }

                    mParseError = error;
                }
            }

            return (null == mParseError);
        } catch (Exception e) {
            // Any exception ends here, including one thrown by the ContentParser or by a
            // KurogoSite setter.
            mParseError = KurogoConnectionError.fromJSONException(e);
            return false;
        }
    }
}
