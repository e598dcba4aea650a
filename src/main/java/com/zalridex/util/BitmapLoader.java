/*
 * Copies an image from a content Uri into app-private storage, decodes it at reduced size, rotates
 * and rescales it, and writes the result back as a PNG. The steps fit together through file names:
 * copyUriToFile writes the file, decodeSampled reads it, rescale reads its EXIF orientation, and
 * saveToFile writes a new file. Every file access goes through the Context held in contextHolder,
 * and each public method returns null or false instead of throwing when that context is gone or an
 * operation fails. The cancelled flag is shared by all steps: once it is set, the next
 * checkCancelled throws, and each public method catches that and returns its failure result.
 */
package com.zalridex.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zalridex.util.reference.ContextWrappers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BitmapLoader
{
	public static enum ResizeMode
	{
		RESIZE_FIT,
		RESIZE_FILL,
		RESIZE_STRETCH
	}

	/**
	 * The Context is kept only through the wrapper, and every method that needs it calls get() and
	 * gives up with null, false or 0 when that returns null.
	 */
	public BitmapLoader(Context context, Uri uri)
	{
		contextHolder = new ContextWrappers.AppContexts.OptionalAppContext.DefaultOptionalAppContext(context);
		this.uri = uri;
	}

	/**
	 * InterruptedException is thrown here only as a signal; every caller in this class catches it
	 * along with other exceptions.
	 */
	private void checkCancelled() throws InterruptedException
	{
		if (cancelled.get())
		{
			throw new InterruptedException("Image load cancelled");
		}
	}

	/**
	 * Checking both before and after the wait means a cancel that arrives during the sleep is seen
	 * as soon as the thread wakes. A delay of zero or less only yields the thread.
	 */
	private void throttle(long delayMs) throws InterruptedException
	{
		checkCancelled();
		if (delayMs <= 0)
		{
			Thread.yield();
		}
		else
		{
			SystemClock.sleep(delayMs);
		}
		checkCancelled();
	}

	/**
	 * Returns the clockwise rotation in degrees, or 0 when nothing usable is found. The
	 * app-private file's EXIF tag is tried first, and only normal, 90, 180 and 270 map to a value.
	 * Any other tag value, a missing file or an exception falls through to the Uri's "orientation"
	 * column. Errors there, including cancellation, also give 0.
	 */
	private float getRotation(String filename)
	{
		Context context = this.contextHolder.get();
		if (context == null)
		{
			return 0;
		}

		try
		{
			if (!TextUtils.isEmpty(filename))
			{
				checkCancelled();
				File currentFile = context.getFileStreamPath(filename);

				ExifInterface exif = new ExifInterface(currentFile.getAbsolutePath());
				int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

				if (rotation != ExifInterface.ORIENTATION_UNDEFINED)
				{
					switch (rotation)
					{
						case ExifInterface.ORIENTATION_NORMAL:
							return 0;

						case ExifInterface.ORIENTATION_ROTATE_90:
							return 90;

						case ExifInterface.ORIENTATION_ROTATE_180:
							return 180;

						case ExifInterface.ORIENTATION_ROTATE_270:
							return 270;

						default:
							break;
					}
				}
			}
		}
		catch (Exception ex)
		{
			// fall back to the content resolver below
		}

		try
		{
			checkCancelled();
			Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
			if (cursor == null)
			{
				return 0;
			}
			// An empty result, or a result without an orientation column, means no rotation, and
			// the cursor is closed on each of these exits.
			if (!cursor.moveToFirst())
			{
				cursor.close();
				return 0;
			}
			int orientationColumn = cursor.getColumnIndex("orientation");
			if (orientationColumn < 0)
			{
				cursor.close();
				return 0;
			}

			int orientation = cursor.getInt(orientationColumn);

			cursor.close();

			return orientation;
		}
		catch (Exception ex)
		{
			return 0;
		}
	}

	public final Bitmap rescale(Bitmap originalCopy, String filename, float width, float height, ResizeMode fitMode)
	{
		try
		{
			checkCancelled();
			Matrix transform = new Matrix();
			transform.reset();
			// Rotation is applied first, but preScale puts the scale before it in the matrix, so
			// the ratios below are computed from the unrotated width and height.
			transform.postRotate(getRotation(filename));
			float xRatio, yRatio;

			float imageWidth = originalCopy.getWidth();
			float imageHeight = originalCopy.getHeight();

			switch (fitMode)
			{
				// Uniform scale by the smaller of the two ratios, so the image fits inside: 4000x3000
				// into 1000x1000 gives 0.25, so 1000x750. Equal ratios use height.
				case RESIZE_FIT:
				{
					if (width / imageWidth < height / imageHeight)
					{
						xRatio = width / imageWidth;
						yRatio = xRatio;
					}
					else
					{
						xRatio = height / imageHeight;
						yRatio = xRatio;
					}
				}
				break;

				// Each axis scales on its own, so 4000x3000 into 1000x1000 gives 0.25 by 0.333 and
				// the aspect ratio is lost.
				case RESIZE_STRETCH:
				{
					xRatio = width / imageWidth;
					yRatio = height / imageHeight;
				}
				break;

				// Uniform scale by the larger of the two ratios, so the image covers the target:
				// 4000x3000 into 1000x1000 gives 1/3, about 1333x1000.
				case RESIZE_FILL:
				{
					if (width / imageWidth > height / imageHeight)
					{
						xRatio = width / imageWidth;
						yRatio = xRatio;
					}
					else
					{
						xRatio = height / imageHeight;
						yRatio = xRatio;
					}
				}
				break;

				default:
					xRatio = 1.0f;
					yRatio = 1.0f;
					break;
			}
			transform.preScale(xRatio, yRatio);
			// The matrix covers the whole source and filtering is on. The output size is the
			// scaled size after rotation, so a 90 degree rotation swaps width and height.
			Bitmap scaledBitmap = Bitmap.createBitmap(originalCopy, 0, 0, (int) imageWidth, (int) imageHeight, transform, true);

			return scaledBitmap;
		}
		catch (Exception ex)
		{
			// rescaling failed or was cancelled
		}

		return null;
	}

	/**
	 * Writes the bitmap as PNG into a private app file, replacing any existing file of that name,
	 * and returns what compress reports.
	 */
	public final boolean saveToFile(Bitmap bitmapToSave, String filename)
	{
		if (TextUtils.isEmpty(filename))
		{
			return false;
		}

		Context context = this.contextHolder.get();
		if (context == null)
		{
			return false;
		}

		try
		{
			checkCancelled();
			OutputStream output = new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
			try
			{
				boolean status = bitmapToSave.compress(Bitmap.CompressFormat.PNG, 100, output);
				output.flush();

				return status;
			}
			finally
			{
				output.close();
			}
		}
		catch (Exception ex)
		{
			// saving failed or was cancelled
		}

		return false;
	}

	/**
	 * Streams the Uri's bytes into a private app file, checking for cancellation before every read
	 * and write. Returns true only when at least one byte was copied. An empty source, a null
	 * descriptor, cancellation or an I/O error all give false.
	 */
	public final boolean copyUriToFile(String filename)
	{
		// The content resolver is called under this process's identity rather than the incoming
		// binder caller's, and the finally block at the end restores the caller's identity on
		// every exit path.
		final long ident = Binder.clearCallingIdentity();
		try
		{
			Context context = this.contextHolder.get();
			if (context == null)
			{
				return false;
			}

			if (context.getPackageManager() == null)
			{
				return false;
			}

			ContentResolver cr = context.getContentResolver();
			if (cr == null)
			{
				return false;
			}

			int readCount = 0;
			InputStream input = null;
			OutputStream output = null;
			try
			{
				throttle(0);

				final ParcelFileDescriptor fd = cr.openFileDescriptor(uri, "r");
				if (fd != null)
				{
					// Wrapped before the wait, so a cancel during it still closes the descriptor.
					input = new BufferedInputStream(new ParcelFileDescriptor.AutoCloseInputStream(fd));

					// Waits half a second after opening the source, and the wait can end early
					// through cancellation.
					throttle(500);

					output = new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
					byte[] buf = new byte[4096];
					while (true)
					{
						throttle(0);
						int readNum = input.read(buf);
						if (readNum > 0)
						{
							readCount += readNum;
							throttle(0);
							output.write(buf, 0, readNum);
							continue;
						}
						// A negative count is end of stream and ends the loop, while a count of
						// zero reads again.
						if (readNum != 0)
						{
							break;
						}
						throttle(0);
					}
					output.flush();

					return readCount > 0;
				}
			}
			catch (Exception ex)
			{
				// copy failed or was cancelled
			}
			finally
			{
				if (output != null)
				{
					try
					{
						output.close();
					}
					catch (IOException ex)
					{
						// close failures are ignored
					}
				}
				if (input != null)
				{
					try
					{
						input.close();
					}
					catch (IOException ex)
					{
						// close failures are ignored
					}
				}
			}
		}
		finally
		{
			Binder.restoreCallingIdentity(ident);
		}

		return false;
	}

	/**
	 * Decodes a stored image in two passes: the first reads only the dimensions, and the second
	 * returns the first decode that succeeds. Returns null for an empty name, a missing context,
	 * an unreadable file or an image without positive size.
	 */
	public final Bitmap decodeSampled(String filename)
	{
		if (TextUtils.isEmpty(filename))
		{
			return null;
		}

		Context context = this.contextHolder.get();
		if (context == null)
		{
			return null;
		}

		int imageWidth = 0;
		int imageHeight = 0;

		try
		{
			checkCancelled();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream stream = new BufferedInputStream(context.openFileInput(filename));
			BitmapFactory.decodeStream(stream, null, options);
			imageWidth = options.outWidth;
			imageHeight = options.outHeight;

			stream.close();
		}
		catch (Exception ex)
		{
			return null;
		}

		if (imageWidth <= 0 || imageHeight <= 0)
		{
			return null;
		}

		// Tries the smallest and cheapest result first: a 4000x3000 file is first decoded as
		// RGB_565 at about 1000x750, then 2000x1500, then full size, and only then are the same
		// sizes tried in ARGB_8888. Once cancelled, every remaining attempt fails at once and the
		// method returns null.
		for (Bitmap.Config config : preferredConfigs)
		{
			for (int sampleSize : sampleSizes)
			{
				try
				{
					checkCancelled();
					InputStream stream = new BufferedInputStream(context.openFileInput(filename));
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = config;
					options.inSampleSize = sampleSize;

					Bitmap result = BitmapFactory.decodeStream(stream, null, options);

					stream.close();

					if (result != null)
					{
						return result;
					}
				}
				catch (Exception ex)
				{
					// try the next config and sample size
				}
			}
		}

		return null;
	}

	private final Uri uri;
	public ContextWrappers.AppContexts.OptionalAppContext.DefaultOptionalAppContext contextHolder = null;
	/**
	 * Shared across threads: setting it to true stops whichever step is running at its next check.
	 * Nothing here sets it back to false.
	 */
	public final AtomicBoolean cancelled = new AtomicBoolean(false);

	private static final Bitmap.Config[] preferredConfigs = new Bitmap.Config[]{Bitmap.Config.RGB_565, Bitmap.Config.ARGB_8888};
	private static final int[] sampleSizes = new int[]{4, 2, 1};
}
