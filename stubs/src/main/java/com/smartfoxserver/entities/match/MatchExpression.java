// Stand-in for the host server's match expression: one condition on a user variable or a room property.
package com.smartfoxserver.entities.match;

import com.smartfoxserver.entities.Room;
import com.smartfoxserver.entities.SFSUser;
import com.smartfoxserver.entities.data.ISFSArray;
import com.smartfoxserver.entities.variables.UserVariable;

public class MatchExpression
{
	private final String varName;
	private final StringMatch condition;
	private final String value;

	public MatchExpression(String varName, StringMatch condition, String value)
	{
		this.varName = varName;
		this.condition = condition;
		this.value = value;
	}

	// The array form: [varName, condition, value], the condition by its StringMatch name, e.g. ["name", "CONTAINS", "Lobby"]
	public static MatchExpression fromSFSArray(ISFSArray array)
	{
		return new MatchExpression((String) array.getElementAt(0), StringMatch.valueOf((String) array.getElementAt(1)), String.valueOf(array.getElementAt(2)));
	}

	public boolean matches(Object target)
	{
		Object actual = null;

		if (target instanceof SFSUser user)
		{
			UserVariable var = user.getVariable(varName);
			actual = var != null ? var.getValue() : null;
		}
		else if (target instanceof Room room)
			actual = switch (varName) { case "name" -> room.getName(); case "groupId" -> room.getGroupId(); default -> null; };

		if (actual == null)
			return false;

		String text = actual.toString();
		return switch (condition)
		{
			case EQUALS -> text.equals(value);
			case NOT_EQUALS -> !text.equals(value);
			case CONTAINS -> text.contains(value);
			case STARTS_WITH -> text.startsWith(value);
			case ENDS_WITH -> text.endsWith(value);
		};
	}
}
