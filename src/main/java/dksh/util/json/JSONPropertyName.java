/*
 * A runtime-retained annotation for methods that carries a JSON property name in value().
 */
package dksh.util.json;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * JSONPropertyName 類別。
 * 指定JavaBean屬性名稱。
 * 
 * @see JSONObject
 * 
 */

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface JSONPropertyName {
	// No default is declared, so each use must supply a name.
	String value();
}
