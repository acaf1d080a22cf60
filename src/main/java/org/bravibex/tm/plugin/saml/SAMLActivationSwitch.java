package org.bravibex.tm.plugin.saml;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;

/**
 * Keeps the annotated class out of the context when 'saml.enabled' is false. SAML is on when the
 * property is not set.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@ConditionalOnProperty(name = "saml.enabled", havingValue = "true", matchIfMissing = true)
public @interface SAMLActivationSwitch {
}
