/*
 * Callback through which a file-manager handler receives the files one admin user uploaded,
 * together with extra string key-value data.
 */
package com.smartfoxserver.admin.handlers.requests;

import com.smartfoxserver.entities.User;
import com.smartfoxserver.util.UploadedFile;

import java.util.List;
import java.util.Map;

public interface IFileManagerModuleReqHandler
{
	public void onFilesUploaded(User sender, List<UploadedFile> fileList, Map<String, String> additionalData);
}
