package welbemex.kurogo.application;

/**
 * Fixed values shared by the shell.
 */
public class Constants {

    /**
     * Prefix of the in-app login return URL. Its scheme is the app's package name, which
     * OKLoginFragment.LoadLoginPage takes as the login callback.
     */
    public static final String PLAIN_URL_NO_TABS = "welbemex.kurogo://auth/";
}
