package com.dorralio.livesafesdk.base;

import com.dorralio.livesafesdk.common.Name;

import rx.functions.Action1;

/**
 * Copies a name onto the user, mapping null parts to "", then saves it; a null name changes
 * nothing.
 */
public class User$9 implements Action1 {

    final User user;

    public User$9(User user) {
        this.user = user;
    }

    @Override
    public void call(Object obj) {
        Name name = (Name) obj;
        if (name != null) {
            if (name.firstName == null) {
                user.firstName = "";
            } else {
                user.firstName = name.firstName;
            }
            if (name.lastName == null) {
                user.lastName = "";
            } else {
                user.lastName = name.lastName;
            }
            // Because saveUser skips empty names, a name cleared here stays stored until
            // preferences are cleared.
            User.saveUser(ZensaRixSDK.getInstance().getContext(), user);
        }
    }
}
