// Stand-in for the host server's session manager: the admin console exposes it; the code calls none of its members.
package com.smartfoxserver.bitswarm.sessions;

public class SessionManager
{
}
