// Stand-in for the host server's string conditions of a match expression.
package com.smartfoxserver.entities.match;

public enum StringMatch
{
	EQUALS, NOT_EQUALS, CONTAINS, STARTS_WITH, ENDS_WITH
}
