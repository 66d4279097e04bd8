/*
 * Copies data from a path String, File, FileDescriptor, InputStream or content Uri into a
 * destination File, and can pass it through CryptoUtils encryption or decryption on the way. Each
 * copy method first turns its Object input into a stream. It records whether it opened that stream
 * itself, so that it closes only what it owns, and then copies through a byte buffer into the
 * output. The New variants share copyCrypt, which writes step codes to a PrintStream and throws
 * when something fails. The WithProgress variants report to an AsyncTaskAdapter and only log
 * errors that happen during the copy. copyFromUri tries three ways to open the Uri and then hands
 * the stream to copyFromInputStream.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.channels.FileChannel;

/**
 * Holds only static helpers and no fields, so concurrent calls share nothing except the files and
 * streams passed in.
 */
public class FileCopier {

	/**
	 * Returns a new empty file with prefix tmp and the default .tmp suffix in the app's external
	 * cache directory, marked for deletion when the VM exits normally. It returns null on any
	 * failure, including getExternalCacheDir returning null, because the resulting
	 * NullPointerException is caught as well.
	 */
	public static File createTempCacheFile(final Context context) {
		File file = null;
		
		try {
			File directory = context.getExternalCacheDir();
			// If the directory still cannot be created, createTempFile throws and the catch turns
			// that into a null return.
			if (!directory.exists()) {
				directory.mkdirs();
			}
			
			file = File.createTempFile("tmp", null, directory);
			file.deleteOnExit();
		} catch (final Exception exc) {
			file = null;
		}
		
		return file;
	}

	public static void copyDecryptNew(final Object input, final File output, final String keyHex, final ActionStatusUpdate status, final PrintStream ps) {
		// Same input kinds as copyDecryptWithProgress. Steps go to ps as "[n]" lines, byte progress
		// to status; a failure is logged and thrown, and the partial output is removed.
		copyCrypt(input, output, keyHex, status, ps, false);
	}

	/**
	 * Shared body of both New variants. When encrypting, it reads the input as is and wraps the
	 * output file stream with encryptStream. When decrypting, it wraps the input with
	 * decryptStream and writes the output as is. Step codes are 41x for encryption and 51x for
	 * decryption: 0 on entry, 1 for an unsupported input, 2 before the streams are built and 3
	 * before the copy loop. Any exception deletes the output and reaches the caller as a
	 * RuntimeException, with checked exceptions wrapped.
	 */
	private static void copyCrypt(final Object input, final File output, final String keyHex, final ActionStatusUpdate status, final PrintStream ps, final boolean encrypt) {
		logStep(ps, encrypt ? 410 : 510);
		InputStream fis = null;
		boolean fis_opened = false;
		// The expected total, passed to status as the second argument. For stream and descriptor
		// inputs it is only available(), which can be smaller than the real length, so total may
		// go past it.
		long size = -1;
		try {
			if (input instanceof String || input instanceof File) {
				File file = input instanceof File ? (File) input : new File((String) input);
				size = file.length();
				fis = new FileInputStream(file);
				// The outer finally closes the stream only when it was opened here; an InputStream
				// from the caller stays open.
				fis_opened = true;
			} else if (input instanceof InputStream) {
				fis = (InputStream) input;
				size = fis.available();
			} else if (input instanceof FileDescriptor) {
				fis = new FileInputStream((FileDescriptor) input);
				fis_opened = true;
				size = fis.available();
			} else {
				// A null input also ends up here. The IOException is caught below, so the caller
				// receives it wrapped in a RuntimeException and the output is deleted.
				logStep(ps, encrypt ? 411 : 511);
				throw new IOException("Unsupported input " + (input == null ? "null" : input.getClass().getSimpleName()));
			}
			InputStream in = null;
			OutputStream out = null;
			try {
				logStep(ps, encrypt ? 412 : 512);
				in = encrypt ? fis : CryptoUtils.decryptStream(fis, keyHex);
				out = encrypt ? CryptoUtils.encryptStream(new FileOutputStream(output), keyHex) : new FileOutputStream(output);
				logStep(ps, encrypt ? 413 : 513);
				byte[] buf = new byte[8192];
				int len;
				long total = 0;
				// Each chunk is reported, not throttled. For example, a 20000-byte file read in
				// full 8192-byte chunks gives status calls of 8192, 16384 and 20000, each against
				// size 20000.
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
					total += len;
					if (status != null)
						status.updateItemProgress(total, size);
				}
				out.flush();
			} finally {
				// out is closed before in. When encrypting, in is the input stream itself, so it
				// is not closed here and is left to the outer finally.
				if (out != null)
					out.close();
				if (!encrypt && in != null)
					in.close();
			}
		} catch (Exception exc) {
			if (ps != null)
				try {
					ps.println("###FileCopier.copy" + (encrypt ? "Encrypt" : "Decrypt") + "New() failed " + exc);
				} catch (Exception ignore) {
				}
			// Removes the partial or empty destination; this also runs when the failure came
			// before output was opened.
			output.delete();
			throw exc instanceof RuntimeException ? (RuntimeException) exc : new RuntimeException(exc);
		} finally {
			if (fis != null && fis_opened)
				try {
					fis.close();
				} catch (Exception ignore) {
				}
		}
	}

	/**
	 * Prints the step as [n] on its own line. A null ps is skipped and println errors are ignored,
	 * so logging never stops a copy.
	 */
	private static void logStep(final PrintStream ps, final int step) {
		if (ps != null)
			try {
				ps.println("[" + step + "]");
			} catch (Exception ignore) {
			}
	}

	/**
	 * Decrypts input into output and reports (bytes written, expected size) to proc. Errors are
	 * logged, not thrown, so the caller cannot tell success from failure. Accepts a path String,
	 * File, FileDescriptor or caller-owned InputStream. Any other type, a missing path or a file
	 * that cannot be opened only produces a log entry.
	 */
	public static void copyDecryptWithProgress(final Object input, final File output, final String keyHex, final AsyncTaskAdapter<?, ?> proc) {
		InputStream fis = null;
		// true when the stream was opened here and has to be closed here
		boolean fis_opened = false;
		long size = -1;

		if (input instanceof String) {
			File file = new File((String) input);
			// File.length() is 0 for a missing file. A missing path leaves fis null, which leads
			// to the Unsupported input log below.
			size = file.length();
			if (file.exists()) {
				try {
					fis = new FileInputStream(file);
					fis_opened = true;
				} catch (Exception exc) {
					fis_opened = true;
					Log.w("meobuwarning", "MeobuFileTools.copyDecrypt(Object, File, String) ### Un-read-able String input. " + exc.getMessage());
				}
			} else {
				fis_opened = true;
			}
		} else if (input instanceof InputStream) {
			fis = (InputStream) input;
			
			try {
				size = fis.available();
			} catch (Exception exc) {
				size = -1;
			}
		} else if (input instanceof File) {
			size = ((File) input).length();

			try {
				fis = new FileInputStream((File) input);
				fis_opened = true;
			} catch (Exception exc) {
				fis_opened = true;
				Log.w("meobuwarning", "MeobuFileTools.copyDecrypt(Object, File, String) ### Un-read-able File input. " + exc.getMessage());
			}
		} else if (input instanceof FileDescriptor) {
			try {
				fis = new FileInputStream((FileDescriptor) input);
				fis_opened = true;
			} catch (Exception exc) {
				fis_opened = true;
				Log.w("meobuwarning", "MeobuFileTools.copyDecrypt(Object, File, String) ### Un-read-able FileDescriptor input. " + exc.getMessage());
			}

			try {
				// If the FileDescriptor constructor failed, fis is null; the NullPointerException
				// is caught here and size stays -1.
				size = fis.available();
			} catch (Exception exc) {
				size = -1;
			}
		}
		
		if (fis != null) {
			InputStream dis = null;
			OutputStream fos = null;
			
			try {
				dis = CryptoUtils.decryptStream(fis, keyHex);
				
				fos = new FileOutputStream(output);

				byte[] buf = new byte[1024];
				int len;
				long total;
				total = 0;

				long curtime = System.currentTimeMillis();
				while ((len = dis.read(buf)) != -1) {
					fos.write(buf, 0, len);
					total += len;
					// report progress at most once a second
					if ((System.currentTimeMillis() - curtime) > 1000) {
						curtime = System.currentTimeMillis();
						// Once total reaches the expected size, the bound drops to -1 for this
						// report and every later one; for example, size 5000 and total 5120 sends
						// (5120, -1). Both values are cast to int, so counts above
						// Integer.MAX_VALUE wrap.
						if (size > 0 && (total >= size)) {
							size = -1;
						}
						proc.updateProgress((int) total, (int) size);
					}
				}
				fos.flush();
				
			} catch (Exception exc) {
				// The error is only logged, and the partial output file stays on disk.
				Log.e("meobuerror", "MeobuFileTools.copyDecrypt(Object, File, String) ### Decrypt & Copy file failed. " + exc.getMessage());
				exc.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception exc) {
					}
				}
				if (dis != null) {
					try {
						dis.close();
					} catch (Exception exc) {
					}
				}
				
				// Only streams opened in this method are closed here.
				if ((fis != null) && fis_opened) {
					try {
						fis.close();
					} catch (Exception exc) {
					}
				}
			}
		} else {
			Log.e("meobuerror", "MeobuFileTools.copyDecrypt(Object, File, String) ### Unsupported input. " + (input == null ? "null" : input.getClass().getSimpleName()));
		}
	}

	/**
	 * Encrypts input into output through copyCrypt using step codes 410 to 413; a failure deletes
	 * output and throws.
	 */
	public static void copyEncryptNew(final Object input, final File output, final String keyHex, final ActionStatusUpdate status, final PrintStream ps) {
		copyCrypt(input, output, keyHex, status, ps, true);
	}

	/**
	 * Encrypts using the same input rules as copyDecryptWithProgress and also posts status codes
	 * to proc. The codes are 410 for a null input, 411 when no stream could be opened, 412 before
	 * the output is created and 413 before the copy loop. Failures during the copy are only
	 * logged.
	 */
	public static void copyEncryptWithProgress(final Object input, final File output, final String keyHex, final AsyncTaskAdapter<?, ?> proc) {
		if (input == null) {
			proc.updateStatus(410);
			Log.e("meobuerror", "MeobuFileTools.copyEncrypt(Object, File, String) ### Null input.");
		} else {
			long size = -1;
			InputStream fis = null;
			// true when the stream was opened here and has to be closed here
			boolean fis_opened = false;
			if (input instanceof String) {
				File file = new File((String) input);
				
				size = file.length();
				if (file.exists()) {
					try {
						fis = new FileInputStream(file);
						fis_opened = true;
					} catch (Exception exc) {
						fis_opened = true;
						Log.w("meobuwarning", "MeobuFileTools.copyEncrypt(Object, File, String) ### Un-read-able String input. " + exc.getMessage());
					}
				} else {
					fis_opened = true;
				}
			} else if (input instanceof InputStream) {
				fis = (InputStream) input;
				
				try {
					size = fis.available();
				} catch (Exception exc) {
					size = -1;
				}
			} else if (input instanceof File) {
				size = ((File) input).length();
				
				try {
					fis = new FileInputStream((File) input);
					fis_opened = true;
				} catch (Exception exc) {
					fis_opened = true;
					Log.w("meobuwarning", "MeobuFileTools.copyEncrypt(Object, File, String) ### Un-read-able File input. " + exc.getMessage());
				}
			} else if (input instanceof FileDescriptor) {
				try {
					fis = new FileInputStream((FileDescriptor) input);
					fis_opened = true;
				} catch (Exception exc) {
					fis_opened = true;
					Log.w("meobuwarning", "MeobuFileTools.copyEncrypt(Object, File, String) ### Un-read-able FileDescriptor input. " + exc.getMessage());
				}
				
				try {
					size = fis.available();
				} catch (Exception exc) {
					size = -1;
				}
			}
			
			// A missing path or a file that cannot be opened also ends up here, so 411 covers
			// unreadable inputs as well as unsupported types.
			if (fis == null) {
				proc.updateStatus(411);
				Log.e("meobuerror", "MeobuFileTools.copyEncrypt(Object, File, String) ### Unsupported input. " + input.getClass().getSimpleName());
			} else {
				OutputStream dos = null;
				OutputStream fos = null;
				
				try {
					proc.updateStatus(412);
					fos = new FileOutputStream(output);
					
					dos = CryptoUtils.encryptStream(fos, keyHex);
					
					byte[] buf = new byte[1024];
					int len;
					long total;
					total = 0;
					
					long curtime = System.currentTimeMillis();
					proc.updateStatus(413);
					// The input is read as is and written through the encrypting wrapper. size is
					// the length of that input, so total and size count the same bytes.
					while ((len = fis.read(buf)) != -1) {
						dos.write(buf, 0, len);
						total += len;
						// report progress at most once a second
						if ((System.currentTimeMillis() - curtime) > 1000) {
							curtime = System.currentTimeMillis();
							if ((size > 0) && (total >= size)) {
								size = -1;
							}
							proc.updateProgress((int) total, (int) size);
						}
					}
					dos.flush();
				} catch (Exception exc) {
					Log.e("meobuerror", "MeobuFileTools.copyEncrypt(Object, File, String) ### Copy & Encrypt file failed. " + exc.getMessage());
					exc.printStackTrace();
				} finally {
					// The wrapper is closed before fos, which lets it pass on anything it still
					// holds before fos is closed.
					if (dos != null) {
						try {
							dos.close();
						} catch (Exception exc) {
						}
					}
					if (fos != null) {
						try {
							fos.close();
						} catch (Exception exc) {
						}
					}
					if ((fis != null) && fis_opened) {
						try {
							fis.close();
						} catch (Exception exc) {
						}
					}
				}
			}
		}
	}

	/**
	 * Copies input to output byte for byte, with no encryption. Path, File and FileDescriptor
	 * inputs are opened here and copied with FileChannel.transferFrom. A FileInputStream from the
	 * caller is copied the same way but left open. Any other InputStream goes to copyStreamToFile.
	 * Errors are logged, never thrown.
	 */
	@SuppressWarnings("resource")
	public static void copyFile(final Object input, final File output) {
		FileInputStream in = null;
		FileChannel inChannel = null;
		// true when the stream was opened here and has to be closed here
		boolean in_opened = false;
		if (input instanceof String) {
			File file = new File((String) input);

			if (file.exists()) {
				try {
					in = new FileInputStream(file);
					in_opened = true;
				} catch (Exception exc) {
					in_opened = true;
					Log.w("meobuwarning", "MeobuFileTools.copy(Object, File) ### Un-read-able String input. " + exc.getMessage());
				}
			} else {
				in_opened = true;
			}
		} else if (input instanceof File) {
			try {
				in = new FileInputStream((File) input);
				in_opened = true;
			} catch (Exception exc) {
				in_opened = true;
				Log.w("meobuwarning", "MeobuFileTools.copy(Object, File) ### Un-read-able File input. " + exc.getMessage());
			}
		} else if (input instanceof FileDescriptor) {
			try {
				in = new FileInputStream((FileDescriptor) input);
				in_opened = true;
			} catch (Exception exc) {
				in_opened = true;
				Log.w("meobuwarning", "MeobuFileTools.copy(Object, File) ### Un-read-able FileDescriptor input. " + exc.getMessage());
			}
		} else if (input instanceof FileInputStream) {
			in = (FileInputStream) input;
		} else if (input instanceof InputStream) {
			// copyStreamToFile writes the output itself. in stays null, and the final else skips
			// the unsupported-input log for this case.
			copyStreamToFile((InputStream) input, output);
		}
		
		if (in != null) {
			FileOutputStream out = null;
			FileChannel outChannel = null;

			try {
				inChannel = in.getChannel();
				out = new FileOutputStream(output);
				outChannel = out.getChannel();

				// transferFrom copies up to inChannel.size() bytes, starting at the input
				// channel's current position, in a single call. Its return value, the number of
				// bytes actually moved, is not used.
				if ((outChannel != null) && (inChannel != null)) {
					@SuppressWarnings("unused")
					long res = outChannel.transferFrom(inChannel, 0, inChannel.size());
				}
			} catch (Exception exc) {
				Log.e("meobuerror", "MeobuFileTools.copy(Object, File) ### Copy file failed. " + exc.getMessage());
				exc.printStackTrace();
			} finally {
				try {
					// Closing the channel closes its stream too, so a caller's stream keeps both.
					if ((inChannel != null) && in_opened) {
						inChannel.close();
					}
				} catch (Exception exc) {
				}

				try {
					if ((in != null) && in_opened) {
						in.close();
					}
				} catch (Exception exc) {
				}

				// The output channel and stream are always closed, because output is opened in
				// this method.
				try {
					if (outChannel != null) {
						outChannel.close();
					}
				} catch (Exception exc) {
				}

				try {
					if (out != null) {
						out.close();
					}
				} catch (Exception exc) {
				}
			}
		} else if (!(input instanceof InputStream)) {
			Log.e("meobuerror", "MeobuFileTools.copy(Object, File) ### Unsupported input. " + (input == null ? "null" : input.getClass().getSimpleName()));
		}
	}

	/**
	 * Copies in to out and discards the success flag; in is not closed.
	 */
	public static void copyStreamToFile(final InputStream in, final File out) {
		copyFromInputStream(in, out, null);
	}

	/**
	 * Copies in to out through a buffer in reads of 1024 bytes and returns true only after every
	 * byte has been written and flushed. in is never closed here, because the caller owns it.
	 * Failures go to the Android log and, when detailps is given, to detailps with a stack trace.
	 * A null in returns false without touching out.
	 */
	public static boolean copyFromInputStream(final InputStream in, final File out, final PrintStream detailps) {
		boolean result = false;
		if (in != null) {
			FileOutputStream fos = null;
			OutputStream os = null;
			try {
				fos = new FileOutputStream(out);
				os = new BufferedOutputStream(fos);
			} catch (Exception exc) {
				Log.e("meobuerror", "MeobuFileTools.copyFromInputStream(InputStream, File) ### Copy file failed. " + exc.getMessage());
				exc.printStackTrace();
				if (detailps != null) {
					detailps.println("###MeobuFileTools.copyFromInputStream() . Copy file failed " + exc.getMessage());
					exc.printStackTrace(detailps);
				}

				if (os != null) {
					try {
						os.close();
					} catch (Exception exc2) {
					}
				}
				
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception exc2) {
					}
				}
				// The output could not be opened, so nothing has been read from in.
				return result;
			}
			
			try {
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) != -1) {
					os.write(buf, 0, len);
				}
				os.flush();
				result = true;
			} catch (Exception exc) {
				Log.e("meobuerror", "MeobuFileTools.copyFromInputStream(InputStream, File) ### Copy file failed. " + exc.getMessage());
				exc.printStackTrace();
				if (detailps != null) {
					detailps.println("###MeobuFileTools.copyFromInputStream() . Copy file failed " + exc.getMessage());
					exc.printStackTrace(detailps);
				}
				
				try {
					if (os != null) {
						os.close();
					}
					if (fos != null) {
						fos.close();
					}
				} catch (IOException exc2) {
					Log.e("meobuerror", "MeobuFileTools.copyFromInputStream(InputStream, File) ### Copy file failed. " + exc2.getMessage());
					exc2.printStackTrace();
					if (detailps != null) {
						detailps.println("###MeobuFileTools.copyFromInputStream() . Copy file failed " + exc2.getMessage());
						exc2.printStackTrace(detailps);
					}
				}
			} finally {
				// Runs after the catch branch may already have closed both streams, and any error
				// from closing them a second time is ignored.
				try {
					if (os != null) {
						os.close();
					}
				} catch (Exception exc2) {
				}

				try {
					if (fos != null) {
						fos.close();
					}
				} catch (Exception exc2) {
				}
			}
		}
		return result;
	}
	
	/**
	 * Copies the content behind uri into out. It opens the Uri in up to three ways, in order:
	 * openFileDescriptor, openAssetFileDescriptor, then openInputStream, each tried only when the
	 * previous attempt gave no stream. Returns true only when the copy succeeded and out is
	 * non-empty afterwards. Every failure is logged to logcat and to detailps; nothing is thrown.
	 */
	public static boolean copyFromUri(final Uri uri, final File out, final Context context, final PrintStream detailps) {
		boolean result = false;
		InputStream in = null;
		AssetFileDescriptor afd = null;
		ParcelFileDescriptor pfd = null;

		// first try: plain file descriptor
		try {
			// pfd stays open while in is read, because in reads through its descriptor; it is
			// closed only at the end of the method.
			pfd = context.getContentResolver().openFileDescriptor(uri, "r");
			in = new FileInputStream(pfd.getFileDescriptor());
		} catch (Exception e1) {
			Log.d("meobu", "###MeobuFileTools.copyFromUri() 1 try### " + e1.toString());
			e1.printStackTrace();
			if (detailps != null) {
				detailps.println("###MeobuFileTools.copyFromUri() 1 try### " + e1.toString());
				e1.printStackTrace(detailps);
			}
			
			if (pfd != null) {
				try {
					pfd.close();
				} catch (Exception exc2) {
				}
			}

			if (in != null) {
				try {
					in.close();
				} catch (Exception exc2) {
				}
			}
			in = null;
		}

		// second try: asset file descriptor
		if (in == null) {
			try {
				afd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
				in = new FileInputStream(afd.getFileDescriptor());
			} catch (Exception e1) {
				Log.d("meobu", "###MeobuFileTools.copyFromUri() 2 try### " + e1.toString());
				e1.printStackTrace();
				if (detailps != null) {
					detailps.println("###MeobuFileTools.copyFromUri() 2 try### " + e1.toString());
					e1.printStackTrace(detailps);
				}

				if (afd != null) {
					try {
						afd.close();
					} catch (Exception exc2) {
					}
				}

				if (in != null) {
					try {
						in.close();
					} catch (Exception exc2) {
					}
				}
				in = null;
			}
		}

		// third try: content resolver input stream
		if (in == null) {
			try {
				in = context.getContentResolver().openInputStream(uri);
			} catch (Exception exc) {
				Log.d("meobu", "###MeobuFileTools.copyFromUri() 3 try### " + exc.toString());
				exc.printStackTrace();
				if (detailps != null) {
					detailps.println("###MeobuFileTools.copyFromUri() 3 try### " + exc.toString());
					exc.printStackTrace(detailps);
				}

				if (afd != null) {
					try {
						afd.close();
					} catch (Exception exc2) {
					}
				}

				if (in != null) {
					try {
						in.close();
					} catch (Exception exc2) {
					}
				}
			}
		}
		
		if (in != null) {
			result = copyFromInputStream(in, out, detailps);
			if (result) {
				try {
					// an empty copy counts as a failure
					File verify_out = new File(out.getAbsolutePath());
					if (verify_out.length() <= 0) {
						result = false;
					}
				} catch (Exception exc) {
					Log.d("meobu", "[IGNORED]MeobuFileTools.copyFromUri() check### " + exc.toString());
					exc.printStackTrace();
					if (detailps != null) {
						detailps.println("[IGNORED]MeobuFileTools.copyFromUri() check### " + exc.toString());
						exc.printStackTrace(detailps);
					}
				}
			}
		}

		// The stream is closed first, then the descriptor it reads from.
		if (in != null) {
			try {
				in.close();
			} catch (Exception exc2) {
			}
		}

		if (pfd != null) {
			try {
				pfd.close();
			} catch (Exception exc2) {
			}
		}
		
		if (afd != null) {
			try {
				afd.close();
			} catch (Exception exc2) {
			}
		}
		
		return result;
	}
	
}
