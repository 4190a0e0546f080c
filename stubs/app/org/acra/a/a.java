/*
 * Stand-in for the crash-reporting library's configuration annotation (stubs/, not the library):
 * only the members that this app's code calls.
 */
package org.acra.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface a {
    /** form key */
    String a();

    /** URI that reports are posted to as a form */
    String b();

    /** names of SharedPreferences files added to reports besides the default one */
    String[] B() default {};

    /** string id of the toast shown after the crash dialog sends a report, 0 for none */
    int g() default 0;

    /** string id of the toast shown on a crash, 0 for none */
    int n() default 0;

    /** logcat arguments */
    String[] t() default {"-t", "100"};
}
