/*
 * VerifyPhoneNumberActivity.onSubmitName uses it after updateName, whose Void reply carries no
 * data, so the Name that reaches User.NameSaver is built from the fields fixed at construction.
 */
package com.dorralio.livesafesdk.login;

import com.dorralio.livesafesdk.common.Name;

import rx.functions.Func1;

// Replaces the name update response with the name that was sent
public class NameMapper implements Func1 {
    final UserWebService userWebService;
    final String firstName;
    final String lastName;
    public NameMapper(UserWebService userWebService, String firstName, String lastName) {
        this.userWebService = userWebService;
        this.firstName = firstName;
        this.lastName = lastName;
    }
    @Override
    public final Object call(Object o) {
        return new Name(firstName, lastName);
    }
}
