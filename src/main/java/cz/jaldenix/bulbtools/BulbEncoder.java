/*
 * Walks a folder tree and rewrites every regular file from windows-1250 to UTF-8 in place,
 * counting the successes in a static counter that encode prints at the end. Each file is streamed
 * into a sibling file named with a "_tmp" suffix. Only when the copy and the writer's close both
 * succeed is the original deleted and the temporary file renamed onto its name; otherwise the
 * temporary file is removed. encode does not reset the counter, so repeated calls keep adding to
 * it.
 */
package cz.jaldenix.bulbtools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class BulbEncoder {

	private static final boolean WRITE_BOM = false;
	private static final String ANSI_CODE = "windows-1250";
	private static final Charset ANSI_CHARSET = Charset.forName(ANSI_CODE);
	private static final String UTF_CODE = "UTF8";
	private static final char BYTE_ORDER_MARK = '\uFEFF';
	private static final String PATH_SEP = "\\";
	
	 static int converted = 0;

	public static void encode(String folder) {
		File dir = new File(folder);
		analyzeFolder(dir);
		
		System.out.println(converted + " files converted");

	}

	private static void analyzeFolder(File file) {
		// listFiles gives null for a path that is not a readable directory, so the folder must
		// name one.
		for (File f : file.listFiles()) {
			if (f.isFile()) {
				convertFile(f);
			} else {
				analyzeFolder(f);
			}
		}
	}

	// Re-encodes the file from windows-1250 to UTF-8 via a temporary file that replaces the original
	private static void convertFile(File file) {
		File fileNew = new File(
				file.getAbsolutePath() + "_tmp");

		InputStreamReader in = null;
		OutputStreamWriter os = null;
		boolean done = false;

		try {
			fileNew.createNewFile();
			in = new InputStreamReader(new FileInputStream(file.getAbsoluteFile()), ANSI_CHARSET);
		
			os = new OutputStreamWriter(new FileOutputStream(fileNew.getAbsoluteFile()), UTF_CODE);

			char buffer[] = new char[1024];
			int next = 0;
			// read returns the number of chars filled, so only those are written: 2500 chars go
			// out as 1024, 1024 and 452.
			while ((next = in.read(buffer)) != -1){
			  os.write(buffer, 0 , next);
			}
			converted++;
			done = true;
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					// A failed close may leave buffered output unwritten, so the original file is
					// kept.
					done = false;
					e.printStackTrace();
				}
			}
			if (done) {
				// The delete and rename results are only printed, not checked.
				System.out.println(file.getName() + " deleted : " + file.delete());
				System.out.println(fileNew.getName() + " renamed : " + fileNew.renameTo(file));
			} else {
				fileNew.delete();
			}
		}

	}


}
