/*
 * Exposes one expression object, url, to Thymeleaf templates by reading it from the current
 * servlet request, under the attribute name held in URLBrokerLauncherInterceptor.myTag; if nothing
 * set that attribute, the object is null.
 */
package com.calvalia.melos.web.dialect;

import com.calvalia.melos.web.url.URLBrokerLauncherInterceptor;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.thymeleaf.context.IExpressionContext;
import org.thymeleaf.context.WebEngineContext;
import org.thymeleaf.expression.IExpressionObjectFactory;

public class MelosObjectExpressionFactory implements IExpressionObjectFactory {
    public static final String URL_EXPRESSION_OBJECT_NAME = "url";
    protected static final Set<String> ALL_EXPRESSION_OBJECT_NAMES = Collections.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList(URL_EXPRESSION_OBJECT_NAME)));

    @Override
    public Set<String> getAllExpressionObjectNames() {
        return ALL_EXPRESSION_OBJECT_NAMES;
    }

    @Override
    public Object buildObject(IExpressionContext context, String expressionObjectName) {
        // Non-web contexts have no request to read from, so url resolves to null there.
        if (context instanceof WebEngineContext) {
            return ((WebEngineContext) context).getRequest().getAttribute(URLBrokerLauncherInterceptor.myTag);
        }
        return null;
    }


    @Override
    public boolean isCacheable(String expressionObjectName) {
        return true;
    }
}
