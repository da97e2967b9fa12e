// Stand-in for the Twitter kit (com.twitter.sdk.android, not served by any registry here). It never signs in.
// There is no Twitter server: every call of a service answers failure on its Callback argument.
package com.twitter.sdk.android.core;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class TwitterApiClient {
    private final TwitterSession session;

    public TwitterApiClient(TwitterSession session) {
        this.session = session;
    }

    @SuppressWarnings("unchecked")
    protected <T> T getService(Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] { service },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (args != null) {
                            for (Object arg : args) {
                                // A matching Callback gets its failure at once, on the caller's
                                // thread and inside the service call. The kit would answer later,
                                // once the network request ends.
                                if (arg instanceof Callback) {
                                    ((Callback<?>) arg).failure(new TwitterException("Twitter is not available"));
                                }
                            }
                        }
                        return null;
                    }
                });
    }
}
