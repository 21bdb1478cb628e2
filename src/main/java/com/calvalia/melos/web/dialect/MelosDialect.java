/*
 * Registers the layout and contain processors for Thymeleaf under the prefix it passes in, at the
 * standard dialect's processor precedence, so es: attributes are handled alongside the standard
 * ones.
 */
package com.calvalia.melos.web.dialect;

import com.calvalia.melos.web.contain.ContainProcessor;
import com.calvalia.melos.web.layout.LayoutProcessor;

import java.util.HashSet;
import java.util.Set;

import org.thymeleaf.dialect.AbstractProcessorDialect;
import org.thymeleaf.processor.IProcessor;
import org.thymeleaf.standard.StandardDialect;

/**
 * The "es" dialect: es:layout (LayoutProcessor) and es:contain (ContainProcessor).
 */
public class MelosDialect extends AbstractProcessorDialect {

    public static final String PREFIX = "es";

    public MelosDialect() {
        super("Melos", PREFIX, StandardDialect.PROCESSOR_PRECEDENCE);
    }

    @Override
    public Set<IProcessor> getProcessors(String dialectPrefix) {
        // Each call builds a new set of new processors from the dialectPrefix argument, not
        // PREFIX, so the processors follow whatever prefix the caller gives.
        Set<IProcessor> processors = new HashSet<IProcessor>();
        processors.add(new LayoutProcessor(dialectPrefix));
        processors.add(new ContainProcessor(dialectPrefix));
        return processors;
    }
}
