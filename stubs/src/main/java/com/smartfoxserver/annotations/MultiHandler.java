// Stand-in for the host server's marker of a handler that serves many commands under one prefix.
package com.smartfoxserver.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface MultiHandler
{
}
