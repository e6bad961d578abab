/*
 * Decides whether an administrator may log in and, if so, fills the login response with server
 * details. Four checks run in a fixed order: connection port, remote address, credentials, then
 * client version. The first check to fail throws SFSLoginException with an error message for the
 * client. Only after all of them pass is paramsOut packed with the server version and name,
 * uptime, process-control flags and the modules this admin may use. The remote admin settings are
 * read once, when the handler is built.
 */
package com.smartfoxserver.admin.handlers.events;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.admin.AdminExtension;
import com.smartfoxserver.admin.services.ServiceProvider;
import com.smartfoxserver.admin.services.adminsetup.AdminConfig;
import com.smartfoxserver.admin.utils.AdminUtils;
import com.smartfoxserver.bitswarm.core.security.IPV4Range;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.util.IPUtil;
import com.smartfoxserver.config.AdminUser;
import com.smartfoxserver.config.RemoteAdminSettings;
import com.smartfoxserver.core.ISFSEvent;
import com.smartfoxserver.core.SFSEventParam;
import com.smartfoxserver.entities.data.ISFSArray;
import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.entities.data.SFSArray;
import com.smartfoxserver.exceptions.SFSErrorCode;
import com.smartfoxserver.exceptions.SFSErrorData;
import com.smartfoxserver.exceptions.SFSException;
import com.smartfoxserver.exceptions.SFSLoginException;
import com.smartfoxserver.extensions.BaseServerEventHandler;
import com.smartfoxserver.util.SHA256;
import com.smartfoxserver.util.ServerUptime;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

public class LoginEvtHandler extends BaseServerEventHandler {

	/**
	 * These are the parts of the oldest accepted client version; getMinimumClientVersion packs
	 * them into one number.
	 */
	private final int MIN_CLIENT_MAJOR_VERSION = 3;
	private final int MIN_CLIENT_MINOR_VERSION = 0;
	private final int MIN_CLIENT_SUB_VERSION = 0;
	private final SmartFoxServer sfs = SmartFoxServer.getInstance();

	private final RemoteAdminSettings settings = ServiceProvider.getInstance().getRemoteAdminConfigAccessor().getRemoteAdminSettings();

	public void handleServerEvent(ISFSEvent event) throws SFSException {
		String name = (String) event.getParameter(SFSEventParam.LOGIN_NAME);
		String pass = (String) event.getParameter(SFSEventParam.LOGIN_PASSWORD);
		ISession session = (ISession) event.getParameter(SFSEventParam.SESSION);
		ISFSObject paramsIn = (ISFSObject) event.getParameter(SFSEventParam.LOGIN_IN_DATA);
		ISFSObject paramsOut = (ISFSObject) event.getParameter(SFSEventParam.LOGIN_OUT_DATA);

		/*
		 * ------------------------------------------------ LOGIN CHECK PROCEDURE ------------------------------------------------
		 */

		// Check 1: if enabled, we make sure that the administrator is connecting to the allotted Remote Admin port
		if ((settings.adminTcpPort > -1) && (session.getServerPort() != settings.adminTcpPort)) {
			SFSErrorData data = new SFSErrorData(SFSErrorCode.GENERIC_ERROR);
			data.addParameter("Invalid administration port");

			throw new SFSLoginException("Admin login refused to user '" + name + "': invalid port", data);
		}

		// Check 2: if an allowed addresses list is configured, we refuse the connection if the remote address is not in it
		if ((settings.allowedRemoteAddresses != null) && (settings.allowedRemoteAddresses.size() > 0)) {
			boolean isValid = false;

			for (String allowAddr : settings.allowedRemoteAddresses) {
				// An entry without a slash must equal the session address as a string, while an
				// entry with a slash is read as an IPv4 range; the loop stops at the first match.
				if (allowAddr.indexOf("/") == -1) {
					isValid = session.getAddress().equals(allowAddr);
				} else {
					isValid = IPUtil.isInRange(session.getAddress(), new IPV4Range(allowAddr));
				}

				if (isValid) {
					break;
				}
			}

			if (!isValid) {
				SFSErrorData data = new SFSErrorData(SFSErrorCode.GENERIC_ERROR);
				data.addParameter("Client is not allowed to administer server; invalid remote IP address");

				throw new SFSLoginException("Admin login refused to user '" + name + "': invalid remote IP address", data);
			}
		}

		// Check 3: verify user password
		AdminUser adminUser = AdminUtils.getAdminByName(name);
		// An unknown name leaves success false, so it is refused with the same message as a wrong
		// password.
		boolean success = (adminUser != null);

		if (success) {
			// With hashing on, the plain "password" value from the login data is SHA-256 hashed
			// and compared with the stored value, ignoring case. Otherwise the framework's
			// secure-password check compares the stored value with the login password for this
			// session.
			if (settings.hashPasswords) {
				String clearPass = paramsIn.getString("password");

				try {
					success = success && (SHA256.newInstance().getHash(clearPass).equalsIgnoreCase(adminUser.password));
				} catch (NoSuchAlgorithmException e) {
					throw new SFSException(e);
				}
			} else {
				success = success && getApi().checkSecurePassword(session, adminUser.password, pass);
			}
		}

		if (!success) {
			SFSErrorData data = new SFSErrorData(SFSErrorCode.GENERIC_ERROR);
			data.addParameter("Invalid administrator username or password");

			throw new SFSLoginException("Admin login refused to user '" + name + "': invalid credentials", data);
		}

		// Check 4: Client Version - only the minimum client version or above is supported
		if (paramsIn.getInt("clientVer") < getMinimumClientVersion()) {
			SFSErrorData data = new SFSErrorData(SFSErrorCode.GENERIC_ERROR);
			data.addParameter("Invalid AdminTool version; minimum valid version is " + MIN_CLIENT_MAJOR_VERSION + ".0.0");

			throw new SFSLoginException("Admin login refused to user '" + name + "': invalid client version", data);
		}

		/*
		 * ------------------------------------------------ PACKING DATA PROCEDURE ------------------------------------------------
		 */
		paramsOut.putString("serverVer", SmartFoxServer.getInstance().getVersion());
		paramsOut.putString("serverName", SmartFoxServer.getInstance().getConfigurator().getServerSettings().serverName);

		// send uptime info
		ServerUptime sut = sfs.getUptime();
		// Uptime is sent as four integers in the order days, hours, minutes, seconds.
		paramsOut.putIntArray("uptime", Arrays.asList(sut.getDays(), sut.getHours(), sut.getMinutes(), sut.getSeconds()));

		// admin process control allowed
		paramsOut.putBool("procCtrl", SmartFoxServer.getInstance().isProcessControlAllowed());
		paramsOut.putBool("allowHalt", adminUser.allowHalt);

		// send modules loaded
		ISFSArray modules = new SFSArray();
		List<String> activeModules = ((AdminExtension) getParentExtension()).getModuleIDs();
		List<AdminConfig.ModuleConfig> configuredModules = ((AdminExtension) getParentExtension()).getModulesConfig();

		// Modules are listed in configuration order, and each must be both loaded by the extension
		// and not disabled for this admin. With no configuration, the array is sent empty.
		if (configuredModules != null) {
			for (AdminConfig.ModuleConfig mod : configuredModules) {

				// module must be loaded and enabled for this admin
				if (activeModules.contains(mod.id)) {
					if (!adminUser.disabledModules.contains(mod.id)) {
						modules.addSFSObject(mod.toSFSObject());
					}
				}
			}
		}

		paramsOut.putSFSArray("modules", modules);

		// check if the client version update check has been disabled by the server
		paramsOut.putBool("disVerChk", ((AdminExtension) getParentExtension()).isVersionCheckDisabled());
	}

	/**
	 * Builds the minimum from the major digits followed by minor and sub, each padded to two
	 * digits: 3, 0, 0 gives "3" + "00" + "00", parsed as 30000. A part of 10 or more gets no
	 * padding, and a part of 100 or more would take three digits and shift the parts after it.
	 */
	private int getMinimumClientVersion() {
		String version = Integer.toString(MIN_CLIENT_MAJOR_VERSION);
		version += (MIN_CLIENT_MINOR_VERSION < 10 ? "0" : "") + Integer.toString(MIN_CLIENT_MINOR_VERSION);
		version += (MIN_CLIENT_SUB_VERSION < 10 ? "0" : "") + Integer.toString(MIN_CLIENT_SUB_VERSION);

		return Integer.parseInt(version);
	}
}
