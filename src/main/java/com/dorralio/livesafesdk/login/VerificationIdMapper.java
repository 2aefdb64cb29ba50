/*
 * Unwraps the VerificationId reply from addPhone into its int, boxed as an Integer, for the
 * Observable<Integer> that UserWebService.setPhoneNumber returns.
 */
package com.dorralio.livesafesdk.login;

import rx.functions.Func1;

public class VerificationIdMapper implements Func1 {
    final UserWebService userWebService;
    public VerificationIdMapper(UserWebService userWebService) {
        this.userWebService = userWebService;
    }
    @Override
    public final Object call(Object o) {
        return ((UserWebService.VerificationId) o).verificationId;
    }
}
