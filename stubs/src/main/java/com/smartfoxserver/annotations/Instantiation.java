// Stand-in for the host server's handler instantiation annotation.
package com.smartfoxserver.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Instantiation
{
	enum InstantiationMode { SINGLE_INSTANCE, NEW_INSTANCE }

	InstantiationMode value();
}
