// Stand-in for Realm 0.80.1's io.realm.annotations.PrimaryKey: marks the field that
// copyToRealmOrUpdate looks rows up by.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
