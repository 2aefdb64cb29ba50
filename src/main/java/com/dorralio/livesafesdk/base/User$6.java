package com.dorralio.livesafesdk.base;

import rx.functions.Func1;

/**
 * Ignores its input and always returns the captured user.
 */
public class User$6 implements Func1 {

    final User user;

    public User$6(User user) {
        this.user = user;
    }

    @Override
    public final Object call(Object obj) {
        return user;
    }
}
