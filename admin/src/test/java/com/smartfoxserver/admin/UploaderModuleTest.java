/*
 * Tests the uploader module. Both admins hold the Uploader variable, so fileAdded and fileDeleted
 * notices reach both of them, while errors go only to the requester. Some outcomes produce no
 * reply line at all, such as blocked uploads and extension reloads. For these, a ListAppender on
 * the root logger captures the log messages, and logged searches them. Each boot writes MyExt.jar,
 * 9 bytes long, in the server folder as the source file for uploads.
 */
package com.smartfoxserver.admin;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.smartfoxserver.TestServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static com.smartfoxserver.TestServer.find;
import static com.smartfoxserver.TestServer.play;
import static org.junit.jupiter.api.Assertions.*;

class UploaderModuleTest
{
	private final ListAppender<ILoggingEvent> log = new ListAppender<>();

	@BeforeEach
	void boot() throws Exception
	{
		TestServer.boot();
		// A logback appender that has not been started drops events, so it is started before it is
		// attached.
		log.start();
		((Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).addAppender(log);
		play("login admin sfsadmin sfsadmin", "var sfsadmin mod Uploader", "login admin moderator moderator", "var moderator mod Uploader");
		Files.writeString(Path.of("MyExt.jar"), "jar bytes");
	}

	private boolean logged(String text)
	{
		return log.list.stream().anyMatch(e -> e.getFormattedMessage().contains(text));
	}

	@Test
	void initAnswersTheModuleSettings()
	{
		// init gives the shared extensions folder name, the path separator and the module id.
		assertEquals(List.of("sfsadmin <- uploader.init {\"extShared\":\"_shared\",\"sep\":\"/\",\"modId\":\"Uploader\"}"), play("send sfsadmin uploader.init {}"));
	}

	@Test
	void getFilesListsBothFoldersOrOneByType()
	{
		// With no type given, the reply holds both trees: extensions under "extensions" and www
		// under "servlets", with each entry's size and its path from the server folder.
		String both = find(play("send sfsadmin uploader.getFiles {}"), "sfsadmin <- uploader.files ");
		assertTrue(both.startsWith("sfsadmin <- uploader.files {\"extensions\":{\"name\":\"extensions\",\"path\":\"extensions\",\"dir\":true,"), both);
		assertTrue(both.contains("{\"name\":\"README.txt\",\"path\":\"extensions/_shared/README.txt\",\"dir\":false,\"size\":69,"), both);
		assertTrue(both.contains("\"servlets\":{\"name\":\"www\",\"path\":\"www\",\"dir\":true,") && both.contains("\"path\":\"www/ROOT/index.html\""), both);

		// Type ext or srv limits the reply to that one tree.
		String ext = find(play("send sfsadmin uploader.getFiles {\"type\":\"ext\"}"), "sfsadmin <- uploader.files ");
		assertTrue(ext.contains("\"extensions\":") && !ext.contains("\"servlets\":"), ext);
		String srv = find(play("send sfsadmin uploader.getFiles {\"type\":\"srv\"}"), "sfsadmin <- uploader.files ");
		assertTrue(!srv.contains("\"extensions\":") && srv.contains("\"servlets\":"), srv);
	}

	@Test
	void createFolderAndDeleteFileWorkInsideTheFolders()
	{
		List<String> out = play("send sfsadmin uploader.createFolder {\"type\":\"ext\",\"folder\":\"extensions/MyExt\"}");
		// The requester's line comes first; the second line is moderator's fileAdded notice for
		// the new, empty folder, with isUpload false.
		assertEquals(2, out.size(), out.toString());
		assertTrue(out.get(1).startsWith("moderator <- uploader.fileAdded {\"type\":\"ext\",\"file\":{\"name\":\"MyExt\",\"path\":\"extensions/MyExt\",\"dir\":true,"), out.get(1));
		assertTrue(out.get(1).endsWith(",\"files\":[]},\"parent\":\"extensions\",\"isUpload\":false,\"user\":\"sfsadmin\"}"), out.get(1));
		assertTrue(new File("extensions/MyExt").isDirectory());

		out = play("send sfsadmin uploader.createFolder {\"type\":\"ext\",\"folder\":\"extensions/MyExt\"}");
		// Creating a folder that already exists answers uploader.error to the requester only.
		assertEquals(List.of("sfsadmin <- uploader.error {\"error\":\"Unable to create folder; a folder with the same name already exists.\"}"), out);

		String deleted = "uploader.fileDeleted {\"type\":\"srv\",\"file\":\"www/ROOT\",\"user\":\"sfsadmin\"}";
		// Deleting www/ROOT removes the whole folder and notifies both users.
		assertEquals(List.of("sfsadmin <- " + deleted, "moderator <- " + deleted), play("send sfsadmin uploader.deleteFile {\"type\":\"srv\",\"file\":\"www/ROOT\"}"));
		assertFalse(new File("www/ROOT").exists());
	}

	@Test
	void pathsOutsideTheFoldersOrHoldingDotsAreRefused()
	{
		String noFolder = "sfsadmin <- error {\"error\":\"Unable to create target folder: invalid name or path\"}";
		String noDelete = "sfsadmin <- error {\"error\":\"Unable to delete file: invalid name or path\"}";
		// Refused: a folder outside the type's root, a name with "..", a folder of the other type,
		// and the root's parent; each answers the generic error command.
		assertEquals(List.of(noFolder, noFolder, noDelete, noDelete), play(
				"send sfsadmin uploader.createFolder {\"type\":\"ext\",\"folder\":\"config/evil\"}",
				"send sfsadmin uploader.createFolder {\"type\":\"ext\",\"folder\":\"extensions/../evil\"}",
				"send sfsadmin uploader.deleteFile {\"type\":\"srv\",\"file\":\"extensions/_shared\"}",
				"send sfsadmin uploader.deleteFile {\"type\":\"srv\",\"file\":\"www/..\"}"));
		assertFalse(new File("config/evil").exists() || new File("evil").exists());
		assertTrue(new File("extensions/_shared").exists() && new File("www").exists());

		// An upload to a bad target sends no reply and is only logged.
		assertEquals(List.of(), play("upload sfsadmin MyExt.jar __module=Uploader __type=ext __target=extensions/../config"));
		assertFalse(new File("config/MyExt.jar").exists());
		assertTrue(logged("File uploading attempted to invalid target folder 'extensions/../config'"));
	}

	@Test
	void reloadExtReloadsTheNamedExtension()
	{
		// reloadExt sends no reply; the reload shows up only in the log.
		assertEquals(List.of(), play("send sfsadmin uploader.reloadExt {\"extension\":\"BasicExtension\"}"));
		assertTrue(logged("Reloading extension BasicExtension"));
	}

	@Test
	void uploadCopiesTheFilesIntoTheTarget() throws Exception
	{
		List<String> out = play("upload sfsadmin MyExt.jar __module=Uploader __type=ext __target=extensions/_shared");
		assertEquals(2, out.size(), out.toString());
		// The upload source is 9 bytes ("jar bytes"), which matches the size reported here, and
		// isUpload is true.
		assertTrue(out.get(0).startsWith("sfsadmin <- uploader.fileAdded {\"type\":\"ext\",\"file\":{\"name\":\"MyExt.jar\",\"path\":\"extensions/_shared/MyExt.jar\",\"dir\":false,\"size\":9,"), out.get(0));
		assertTrue(out.get(0).endsWith("},\"parent\":\"extensions/_shared\",\"isUpload\":true,\"user\":\"sfsadmin\"}"), out.get(0));
		assertEquals("jar bytes", Files.readString(Path.of("extensions/_shared/MyExt.jar")));
	}

	@Test
	void everyRequestAnswersLockWhileTheLockFileExists() throws Exception
	{
		Files.writeString(Path.of("config/UploadsLock.txt"), "");
		// While the lock file exists, every request answers uploader.lock and changes nothing on
		// disk.
		List<String> out = play("send sfsadmin uploader.init {}", "send sfsadmin uploader.getFiles {}",
				"send sfsadmin uploader.createFolder {\"type\":\"ext\",\"folder\":\"extensions/MyExt\"}", "send sfsadmin uploader.deleteFile {\"type\":\"srv\",\"file\":\"www/ROOT\"}");
		assertEquals(List.of("sfsadmin <- uploader.lock {}", "sfsadmin <- uploader.lock {}", "sfsadmin <- uploader.lock {}", "sfsadmin <- uploader.lock {}"), out);
		assertFalse(new File("extensions/MyExt").exists());
		assertTrue(new File("www/ROOT").exists());

		// A locked upload sends no reply; the log names the file to remove.
		assertEquals(List.of(), play("upload sfsadmin MyExt.jar __module=Uploader __type=ext __target=extensions/_shared"));
		assertFalse(new File("extensions/_shared/MyExt.jar").exists());
		assertTrue(logged("File upload prevented; remove file config/UploadsLock.txt to enable uploads"));
	}

	@Test
	void anUploadForAnotherModuleIsIgnoredWithAWarning()
	{
		// An upload addressed to another module is not handled here: nothing is written and the
		// log records that it was ignored.
		assertEquals(List.of(), play("upload sfsadmin MyExt.jar __module=Dashboard __target=extensions/_shared __type=ext"));
		assertFalse(new File("extensions/_shared/MyExt.jar").exists());
		assertTrue(logged("File upload event received and ignored"));
	}
}
