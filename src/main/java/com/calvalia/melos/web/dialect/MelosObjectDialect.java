/*
 * Registers a Thymeleaf dialect named MelosObject whose sole contribution is an expression-object
 * factory, built once per dialect instance and returned on every lookup.
 */
package com.calvalia.melos.web.dialect;

import org.thymeleaf.dialect.AbstractDialect;
import org.thymeleaf.dialect.IExpressionObjectDialect;
import org.thymeleaf.expression.IExpressionObjectFactory;

public class MelosObjectDialect extends AbstractDialect implements IExpressionObjectDialect {
    private final IExpressionObjectFactory EXPRESSION_OBJECTS_FACTORY = new MelosObjectExpressionFactory();

    public MelosObjectDialect() {
        super("MelosObject");
    }

    @Override
    public IExpressionObjectFactory getExpressionObjectFactory() {
        return EXPRESSION_OBJECTS_FACTORY;
    }
}
