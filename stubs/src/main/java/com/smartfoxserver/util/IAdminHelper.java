// Stand-in for the host server's admin helper marker: an object the settings screens read through the binding engine.
package com.smartfoxserver.util;

public interface IAdminHelper
{
}
