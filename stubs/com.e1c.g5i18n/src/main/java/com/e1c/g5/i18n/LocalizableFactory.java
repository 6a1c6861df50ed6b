// Stand-in for the server's localization library: builds an interface of messages from its
// @RuString patterns.
package com.e1c.g5.i18n;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;

public final class LocalizableFactory {

    private LocalizableFactory() {
    }

    /**
     * Every method of the returned proxy formats its @RuString pattern with its arguments; {0} is
     * the first argument.
     */
    public static <T> T create(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(
                type.getClassLoader(),
                new Class<?>[] {type},
                (proxy, method, args) -> MessageFormat.format(method.getAnnotation(RuString.class).value(), args)
        ));
    }
}
