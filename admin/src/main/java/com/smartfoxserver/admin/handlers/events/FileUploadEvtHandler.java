/*
 * Routes a server file-upload event to an admin module that can take files. It reads the uploading
 * user, the uploaded file list and the HTTP parameters from the event. It then picks a module
 * request handler from the parent AdminExtension by the "__module" parameter and hands everything
 * to it through IFileManagerModuleReqHandler. Uploads that arrive before the server has started
 * are dropped, and uploads that name no usable module are dropped with a warning.
 */
package com.smartfoxserver.admin.handlers.events;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.admin.AdminExtension;
import com.smartfoxserver.admin.handlers.requests.BaseAdminModuleReqHandler;
import com.smartfoxserver.admin.handlers.requests.IFileManagerModuleReqHandler;
import com.smartfoxserver.admin.handlers.requests.ServerConfigModuleReqHandler;
import com.smartfoxserver.admin.handlers.requests.UploaderModuleReqHandler;
import com.smartfoxserver.core.ISFSEvent;
import com.smartfoxserver.core.SFSEventParam;
import com.smartfoxserver.core.SFSEventType;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.exceptions.SFSException;
import com.smartfoxserver.extensions.BaseServerEventHandler;
import com.smartfoxserver.extensions.ExtensionLogLevel;
import com.smartfoxserver.util.UploadedFile;

import java.util.List;
import java.util.Map;

public class FileUploadEvtHandler extends BaseServerEventHandler {

	@SuppressWarnings("unchecked")
	public void handleServerEvent(ISFSEvent event) throws SFSException {
		// Events of any other type pass through without effect.
		if (event.getType().equals(SFSEventType.FILE_UPLOAD)) {
			// Until the server reports that it has started, uploads are dropped silently and no
			// warning is logged.
			if (SmartFoxServer.getInstance().isStarted()) {
				AdminExtension adminExt = (AdminExtension) getParentExtension();
				BaseAdminModuleReqHandler handler = null;
				IFileManagerModuleReqHandler fileManager = null;

				// get params
				User uploader = (User) event.getParameter(SFSEventParam.USER);
				List<UploadedFile> uploadedFiles = (List<UploadedFile>) event.getParameter(SFSEventParam.UPLOAD_FILE_LIST);
				Map<String, String> httpParams = (Map<String, String>) event.getParameter(SFSEventParam.UPLOAD_HTTP_PARAMS);

				// get module
				String moduleId = httpParams.get("__module");
				// The "__module" HTTP parameter picks the target. Only "Uploader" and
				// "ServerConfigurator" map to a handler; any other value leaves handler null, and
				// the upload ends in the warning below, as does a missing one.
				if ("Uploader".equals(moduleId)) {
					handler = adminExt.getModuleReqHandler(UploaderModuleReqHandler.class);
				} else if ("ServerConfigurator".equals(moduleId)) {
					handler = adminExt.getModuleReqHandler(ServerConfigModuleReqHandler.class);
				}
				// If a mapped module's handler does not implement the file-manager interface,
				// fileManager stays null, and the upload ends in the same warning as an unknown
				// module.
				if (handler != null && IFileManagerModuleReqHandler.class.isInstance(handler)) {
					fileManager = (IFileManagerModuleReqHandler) handler;
				}

				if (fileManager != null) {
					// The file list and HTTP parameters go to the module as they came from the
					// event; what becomes of the files is up to that handler.
					fileManager.onFilesUploaded(uploader, uploadedFiles, httpParams);
				} else {
					trace(ExtensionLogLevel.WARN, "File upload event received and ignored");
				}
			}
		}
	}
}
