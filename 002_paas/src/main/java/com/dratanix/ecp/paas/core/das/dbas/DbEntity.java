package com.dratanix.ecp.paas.core.das.dbas;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotation for define an entity in database.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface DbEntity {

    // Table name for the annotated class; required, since it has no default.
    public String name();
}
