/*
 * Contract for producing the admin zone's server event handlers, keyed by event type, for a given
 * admin extension.
 */
package com.smartfoxserver.admin.services.eventhandling;

import com.smartfoxserver.admin.AdminExtension;
import com.smartfoxserver.core.SFSEventType;
import com.smartfoxserver.extensions.BaseServerEventHandler;

import java.util.Map;

public interface IEventHandlersSetupper
{
	Map<SFSEventType, BaseServerEventHandler> initAdminServerEventListeners(AdminExtension extension);
}
