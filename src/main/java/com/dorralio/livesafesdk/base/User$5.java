package com.dorralio.livesafesdk.base;

import rx.functions.Action1;

/**
 * Error handler that only prints the stack trace.
 */
public class User$5 implements Action1 {

    final User user;

    public User$5(User user) {
        this.user = user;
    }

    @Override
    public void call(Object obj) {
        ((Throwable) obj).printStackTrace();
    }
}
