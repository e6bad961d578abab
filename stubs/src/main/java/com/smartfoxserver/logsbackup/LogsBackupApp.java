// Stand-in for the log backup app (lib/logs-backup-app.jar), the outside program the admin log viewer starts:
// java -jar lib/logs-backup-app.jar <type> <source> <target> <isFolderZip> zips the runtime log file, or the whole
// logs folder, into <target>/<type>_<date and time>.zip. Exit codes: 0 done, 10 source not found, 20 I/O error,
// 30 done but one or more files of the folder could not be read.
package com.smartfoxserver.logsbackup;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogsBackupApp
{
	public static void main(String[] args)
	{
		if (args.length != 4)
		{
			System.out.println("Usage: <type> <source> <target> <isFolderZip>");
			System.exit(20);
		}

		Path zip = null;
		try
		{
			Path source = Path.of(args[1]);
			boolean isFolderZip = Boolean.parseBoolean(args[3]);
			if (isFolderZip ? !Files.isDirectory(source) : !Files.isRegularFile(source))
				throw new FileNotFoundException((isFolderZip ? "Logs folder" : "Log file") + " not found: " + source);

			Path target = Files.createDirectories(Path.of(args[2]));
			zip = target.resolve(args[0] + "_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".zip");
			int failed = 0;

			try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zipOut = new ZipOutputStream(out))
			{
				List<Path> files;
				try (Stream<Path> walk = isFolderZip ? Files.walk(source) : Stream.of(source))
				{
					files = walk.filter(p -> !Files.isDirectory(p)).sorted().toList();
				}

				for (Path file : files)
				{
					String name = (isFolderZip ? source.getFileName().resolve(source.relativize(file)) : file.getFileName()).toString().replace('\\', '/');
					try (InputStream in = Files.newInputStream(file))
					{
						zipOut.putNextEntry(new ZipEntry(name));
						in.transferTo(zipOut);
						zipOut.closeEntry();
						System.out.println("Added " + name);
					}
					catch (IOException e)
					{
						if (!isFolderZip)
							throw e;

						failed++;
						System.out.println("Skipped " + name + ": " + e);
					}
				}
			}

			System.out.println("Backup written: " + zip + (failed > 0 ? " (" + failed + " file(s) skipped)" : ""));
			System.exit(failed > 0 ? 30 : 0);
		}
		catch (FileNotFoundException e)
		{
			System.out.println(e.getMessage());
			System.exit(10);
		}
		catch (IOException e)
		{
			System.out.println("Backup failed: " + e);
			try
			{
				if (zip != null)
					Files.deleteIfExists(zip);
			}
			catch (IOException ignored)
			{
			}
			System.exit(20);
		}
	}
}
