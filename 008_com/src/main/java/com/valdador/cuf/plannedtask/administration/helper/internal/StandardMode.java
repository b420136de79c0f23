package com.valdador.cuf.plannedtask.administration.helper.internal;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Import structure mode used when import runs in <i>standard</i> mode.
 * In {@code standard} mode unused elements are not removed, so the
 * {@link OverrideMode#removeUnusedElements} method has an empty body.
 *
 */
@Component("importStructureStandardMode")
@Scope("prototype")
public class StandardMode extends OverrideMode {

    /**
     * Left empty so unused elements stay in place. Prototype scope gives each lookup its own
     * instance.
     */
    @Override
    public void removeUnusedElements() {

    }
}
