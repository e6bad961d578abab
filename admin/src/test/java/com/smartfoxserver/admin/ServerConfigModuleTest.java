/*
 * Tests the server configurator module. A local HTTPS server, shared by the whole class, serves a
 * gzipped geolocation file only at the path for today's date and answers 404 for any other path.
 * Its self-signed certificate is installed as the default for HttpsURLConnection, so the booted
 * server can download from it. Each test boots a fresh server, and both admins hold the
 * ServerConfigurator variable, so broadcast notices reach both of them. Keystore uploads carry the
 * store password encrypted with AES, using a key derived from the admin password.
 */
package com.smartfoxserver.admin;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.TestServer;
import com.smartfoxserver.config.ServerSettings;
import com.smartfoxserver.util.GeoLocationUtil;
import com.smartfoxserver.util.SHA256;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static com.smartfoxserver.TestServer.find;
import static com.smartfoxserver.TestServer.play;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

class ServerConfigModuleTest
{
	/**
	 * A fixed IV, used to encrypt the store password and also sent Base64-encoded in the __iv
	 * field.
	 */
	private static final byte[] IV = "0123456789abcdef".getBytes(UTF_8);
	private static HttpsServer https;
	private SmartFoxServer sfs;

	/** A local HTTPS server with a self-signed certificate for 127.0.0.1, which this test JVM trusts. */
	@BeforeAll
	static void localHttps(@TempDir Path dir) throws Exception
	{
		Path ks = dir.resolve("local.p12");
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "local",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", ks.toString(), "-storepass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());

		KeyStore store = KeyStore.getInstance(ks.toFile(), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The key store also serves as the trust store, so the self-signed certificate is trusted.
		tmf.init(store);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// This sets the default socket factory for the whole JVM, so it also applies to HTTPS
		// connections made by the server under test.
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

		// Port 0 lets the system pick a free port; the tests read it back from getAddress().
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", ex -> {
			byte[] body = null;
			// LocalDate prints as yyyy-MM-dd, matching the downloadPath template once <yyyy>, <mm>
			// and <dd> are filled in.
			if (ex.getRequestURI().getPath().equals("/geo/" + LocalDate.now() + ".txt.gz"))
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (GZIPOutputStream gz = new GZIPOutputStream(bytes))
				{
					gz.write("10.0.0.0/8 NL Netherlands\n".getBytes(UTF_8));
				}
				body = bytes.toByteArray();
			}
			// A length of -1 sends the 404 with no body.
			ex.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			if (body != null)
				ex.getResponseBody().write(body);
			ex.close();
		});
		https.start();
	}

	@AfterAll
	static void stopHttps()
	{
		https.stop(0);
	}

	@BeforeEach
	void boot() throws Exception
	{
		sfs = TestServer.boot();
		play("login admin sfsadmin sfsadmin", "var sfsadmin mod ServerConfigurator", "login admin moderator moderator", "var moderator mod ServerConfigurator");
	}

	@Test
	void initAnswersTheLockFlag() throws Exception
	{
		// The lock flag shows whether config/UploadsLock.txt exists.
		assertEquals(List.of("sfsadmin <- serverConfig.init {\"modId\":\"ServerConfigurator\",\"lock\":false}"), play("send sfsadmin serverConfig.init {}"));
		Files.writeString(Path.of("config/UploadsLock.txt"), "");
		assertEquals(List.of("sfsadmin <- serverConfig.init {\"modId\":\"ServerConfigurator\",\"lock\":true}"), play("send sfsadmin serverConfig.init {}"));
	}

	@Test
	void getConfigBindsTheDescriptorToTheLiveSettings()
	{
		String reply = find(play("send sfsadmin serverConfig.getConfig {}"), "sfsadmin <- serverConfig.config {\"settings\":[{");
		assertNotNull(reply);
		for (String part : List.of("\"value\":\"Test Server\"", "\"value\":[\"-Xmx1g\",\"-Dfile.encoding=UTF-8\"]", "\"value\":[\"lib\",\"extensions/_shared\"]",
				"0.0.0.0", "ServerConfigurator,Uploader", "\"value\":\"geo-2026-01-01.txt\"", "\"value\":-1}", "\"value\":false",
				"{\"login\":\"moderator\",\"password\":\"moderator\",\"allowHalt\":false}"))
			assertTrue(reply.contains(part), part + " in " + reply);

		// The next reply shows the changed in-memory value, so getConfig reads the live settings
		// at request time.
		sfs.getConfigurator().getServerSettings().serverName = "Live";
		assertTrue(find(play("send sfsadmin serverConfig.getConfig {}"), "sfsadmin <- serverConfig.config").contains("\"value\":\"Live\""));
	}

	@Test
	void updConfigSavesSettingsHashesPasswordsAndWritesBothVmOptionsFiles() throws Exception
	{
		// Kept so it can be compared with the .backup file written by the update.
		List<String> original = Files.readAllLines(Path.of("sfs3-service.vmoptions"));
		play("send sfsadmin serverConfig.getConfig {}");
		// Settings are addressed by dotted field names, and the configUpdate notice goes to both
		// module users.
		List<String> out = play("send sfsadmin serverConfig.updConfig {\"backup\":true,\"settings\":[{\"name\":\"serverName\",\"value\":\"Renamed\"},"
				+ "{\"name\":\"remoteAdmin.hashPasswords\",\"value\":true},{\"name\":\"adminHelper.vmOptions\",\"value\":[\"-Xmx2g\",\" XX:+UseG1GC\"]}]}");
		assertEquals(List.of("sfsadmin <- serverConfig.configUpdate {\"user\":\"sfsadmin\"}", "moderator <- serverConfig.configUpdate {\"user\":\"sfsadmin\"}"), out);

		ServerSettings settings = sfs.getConfigurator().getServerSettings();
		assertEquals("Renamed", settings.serverName);
		String xml = Files.readString(Path.of("config/server.xml"));
		assertTrue(xml.contains("<serverName>Renamed</serverName>") && xml.contains("<hashPasswords>true</hashPasswords>"), xml);
		// With hashing turned on, the saved admin password is the SHA-256 hash of the plain
		// password.
		assertTrue(xml.contains("<password>" + SHA256.newInstance().getHash("sfsadmin") + "</password>"), xml);
		assertTrue(Files.readString(Path.of("config/server.xml.backup")).contains("<serverName>Test Server</serverName>"));

		List<String> expected = Files.readAllLines(Path.of("config/templates/vmoptions.txt"));
		// The expected file is the template lines, then a classpath line with the folders joined
		// by ':', then the options; " XX:+UseG1GC" is saved as "-XX:+UseG1GC".
		expected.addAll(List.of("-classpath/p lib:extensions/_shared", "-Xmx2g", "-XX:+UseG1GC"));
		assertEquals(expected, Files.readAllLines(Path.of("sfs3-service.vmoptions")));
		assertEquals(expected, Files.readAllLines(Path.of("sfs3-standalone.vmoptions")));
		assertEquals(original, Files.readAllLines(Path.of("sfs3-service.vmoptions.backup")));

		play("logout moderator");
		// moderator can still log in with the plain password after the stored passwords are
		// hashed.
		assertNotNull(find(play("login admin moderator moderator"), "moderator <- login"));
	}

	@Test
	void aBadSettingAnswersErrorAndSavesNothing() throws Exception
	{
		String xml = Files.readString(Path.of("config/server.xml"));
		List<String> out = play("send sfsadmin serverConfig.updConfig {\"backup\":false,\"settings\":[{\"name\":\"noSuch.field\",\"value\":1}]}");
		// The error names only the first segment of the dotted name, and server.xml stays byte for
		// byte the same.
		assertEquals(List.of("sfsadmin <- error {\"error\":\"Field 'noSuch' not found. Also no public getter found\"}"), out);
		assertEquals(xml, Files.readString(Path.of("config/server.xml")));
	}

	@Test
	void updGeoDbDownloadsUnpacksAndReplacesTheDatabase()
	{
		ServerSettings.GeoLocationDBSettings geo = sfs.getConfigurator().getServerSettings().geolocationDB;
		geo.downloadDomain = "127.0.0.1:" + https.getAddress().getPort();
		geo.downloadPath = "/geo/<yyyy>-<mm>-<dd>.txt.gz";

		List<String> out = play("send sfsadmin serverConfig.updGeoDb {}");
		String name = LocalDate.now() + ".txt";
		String update = "serverConfig.geoDbUpdate {\"success\":true,\"user\":\"sfsadmin\",\"newDbName\":\"" + name + "\"}";
		assertEquals(List.of("sfsadmin <- " + update, "moderator <- " + update), out);
		// The new database takes the download's name without .gz, it answers lookups at once, and
		// the old database file is deleted.
		assertEquals(name, GeoLocationUtil.getInstance().getDbFile().getName());
		assertEquals("NL", GeoLocationUtil.getInstance().locateIP("10.1.2.3").getIsoCode());
		assertFalse(new File("data/geolocation/geo-2026-01-01.txt").exists());
	}

	@Test
	void aFailedDownloadTellsTheRequesterAndKeepsTheDatabase()
	{
		ServerSettings.GeoLocationDBSettings geo = sfs.getConfigurator().getServerSettings().geolocationDB;
		geo.downloadDomain = "127.0.0.1:" + https.getAddress().getPort();
		geo.downloadPath = "/geo/missing.txt.gz";

		List<String> out = play("send sfsadmin serverConfig.updGeoDb {}");
		// Only the requester is told about the failure, and the current database file and name
		// stay in place.
		assertEquals(List.of("sfsadmin <- serverConfig.geoDbUpdate {\"success\":false,\"error\":\"Download of the geolocation database failed; make sure the database URL is correct\"}"), out);
		assertEquals("geo-2026-01-01.txt", GeoLocationUtil.getInstance().getDbFile().getName());
		assertTrue(new File("data/geolocation/geo-2026-01-01.txt").exists());
	}

	private static String encrypt(String adminPassword, String secret) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The key is the 32-byte SHA-256 digest of the admin password, used for AES in CBC mode
		// with PKCS5 padding and the fixed IV.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(adminPassword.getBytes(UTF_8)), "AES"), new IvParameterSpec(IV));
		return Base64.getEncoder().encodeToString(cipher.doFinal(secret.getBytes(UTF_8)));
	}

	private List<String> uploadKeystore(String adminPassword) throws Exception
	{
		Files.writeString(Path.of("new.jks"), "new keystore");
		// The upload names the module and passes the encrypted store password and the IV, both
		// Base64-encoded, as fields.
		return play("upload sfsadmin new.jks __module=ServerConfigurator __password=" + encrypt(adminPassword, "storepass") + " __iv=" + Base64.getEncoder().encodeToString(IV));
	}

	@Test
	void sslUploadInstallsTheKeystoreKeepsTheOldOneAndSetsTheWebServerCertificate() throws Exception
	{
		Files.writeString(Path.of("config/keystore.jks"), "old keystore");
		assertEquals(List.of("sfsadmin <- serverConfig.sslUpload {\"user\":\"sfsadmin\"}", "moderator <- serverConfig.sslUpload {\"user\":\"sfsadmin\"}"), uploadKeystore("sfsadmin"));
		assertEquals("new keystore", Files.readString(Path.of("config/keystore.jks")));
		// The previous keystore is kept as keystore.jks.bak, and tomcat-ssl.properties gets the
		// store password and a path relative to its own folder.
		assertEquals("old keystore", Files.readString(Path.of("config/keystore.jks.bak")));
		String tomcat = Files.readString(Path.of("config/tomcat-ssl.properties"));
		assertTrue(tomcat.contains("keystorePass=storepass") && tomcat.contains("keystoreFile=../../config/keystore.jks"), tomcat);

		sfs.getConfigurator().getServerSettings().remoteAdmin.hashPasswords = true;
		// After the stored admin passwords are hashed, an upload made with the plain password
		// still succeeds.
		sfs.getConfigurator().getServerSettings().remoteAdmin.hashPasswords();
		assertNotNull(find(uploadKeystore("sfsadmin"), "sfsadmin <- serverConfig.sslUpload "));
	}

	@Test
	void sslUploadWithAWrongAdminPasswordAnswersSslUploadErrorAndKeepsTheKeystore() throws Exception
	{
		Files.writeString(Path.of("config/keystore.jks"), "old keystore");
		// A key built from the wrong password does not decrypt the store password, so only the
		// requester gets an error and nothing is installed.
		assertEquals(List.of("sfsadmin <- serverConfig.sslUploadError {\"error\":\"Unable to complete SSL certificate file uploading due to wrong admin password\"}"), uploadKeystore("wrong"));
		assertEquals("old keystore", Files.readString(Path.of("config/keystore.jks")));
		assertFalse(new File("config/tomcat-ssl.properties").exists());
	}

	@Test
	void nothingIsInstalledWhileTheLockFileExists() throws Exception
	{
		Files.writeString(Path.of("config/UploadsLock.txt"), "");
		// While the lock file exists, an upload produces no reply at all and installs nothing.
		assertEquals(List.of(), uploadKeystore("sfsadmin"));
		assertFalse(new File("config/keystore.jks").exists());
		assertFalse(new File("config/tomcat-ssl.properties").exists());
	}
}
