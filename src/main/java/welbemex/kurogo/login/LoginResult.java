/*
 * Parses a JSON login or logout response string into public fields, and copies any top-level hash
 * values and the unread message count into KurogoSite as a side effect. The constructor does all
 * the work. The KurogoSite setters run before the nested "response" object is read, so they take
 * effect even if a later field fails to parse. Parse and decoding errors are caught and printed,
 * so fields not yet reached stay null.
 */
package welbemex.kurogo.login;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import welbemex.kurogo.site.KurogoSite;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResult {
    public static final String TAG = "LoginResult";

    public String mLoginToken;
    public String mReturnUrl;
    /**
     * Stays null when the response has neither "login" nor "logout", so a missing outcome can be
     * told apart from a false one.
     */
    public Boolean mStatus = null;
    public String mAction;
    public String mUser;
    public String mAuthority;

    public LoginResult(String input) {
        try {
            JSONObject json = new JSONObject(input);

            if (json.has("deployHash")) {
                KurogoSite.setDeployHash(json.getString("deployHash"));
            }

            if (json.has("stateHash")) {
                KurogoSite.setStateHash(json.getString("stateHash"));
            }

            if (json.has("navigationMenuAPIHash")) {
                KurogoSite.setNavigationMenuAPIHash(json.getString("navigationMenuAPIHash"));
            }

            if (json.has("userMenuAPIHash")) {
                KurogoSite.setUserMenuAPIHash(json.getString("userMenuAPIHash"));
            }

            if (json.has("siteConfigAPIHash")) {
                KurogoSite.setSiteConfigAPIHash(json.getString("siteConfigAPIHash"));
            }

            // The unread count is passed on as the string read from JSON and is not parsed into a
            // number here.
            if (json.has("unreadMessageCount")) {
                KurogoSite.setUnreadMessageCount(json.getString("unreadMessageCount"));
            }

            if (json.has("response")) {
                JSONObject response = json.getJSONObject("response");
                // If both keys are present, "login" wins. getBoolean throws JSONException for a
                // non-boolean value, which ends the parse and leaves authority, user, return URL
                // and token unset.
                if (response.has("login")) {
                    // Site was user login
                    mAction = "login";
                    mStatus = response.getBoolean("login");
                } else if (response.has("logout")) {
                    // Site was user logout
                    mAction = "logout";
                    mStatus = response.getBoolean("logout");
                }

                if (response.has("authority")) {
                    mAuthority = response.getString("authority");
                }

                if (response.has("userId")) {
                    mUser = response.getString("userId");
                }

                if (response.has("returnURL")) {
                    // The return URL and token arrive URL-encoded, so decoding turns "%2Fhome"
                    // into "/home" and "+" into a space.
                    mReturnUrl = URLDecoder.decode(response.getString("returnURL"), "utf-8");
                }

                if (response.has("loginTokenAPI")) {
                    mLoginToken = URLDecoder.decode(response.getString("loginTokenAPI"), "utf-8");
                }

            }
        } catch (JSONException e) {
            // Nothing is rethrown, so a malformed input still yields an instance with only the
            // fields set before the failure.
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

}
