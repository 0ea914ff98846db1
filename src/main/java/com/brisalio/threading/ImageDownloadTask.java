/*
 * Shows a stored image file in a view once FileDownloadTask has found or downloaded it. The
 * handler uses the main looper, so onFileDownloaded runs on the UI thread. The view is emptied
 * when the task is built and held only weakly, so a view that has been collected is skipped. A
 * FileImageView is handed the file, even when it is null. Any other view gets a bitmap decoded at
 * the chosen scale, 1024x1024 unless setScale changes it.
 */
package com.brisalio.threading;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.brisalio.util.GraphicsUtil;
import com.brisalio.util.ObjectSupplier;
import com.brisalio.widget.FileImageView;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Downloads an image file and shows it in an {@link ImageView}.
 * <p>As a {@link ICancellableTask}, it can be <b>cancelled</b>.
 */
public class ImageDownloadTask extends FileDownloadTask {

	public static GraphicsUtil.Scale largestSafeScale() {
		return GraphicsUtil.Scale.SCALE_1024x1024;
	}

	private GraphicsUtil.Scale scale = largestSafeScale();
	private final WeakReference<ImageView> imageView;

	public ImageDownloadTask(ImageView imageView, long uid) {
		super(new Handler(Looper.getMainLooper()), uid);
		this.imageView = new WeakReference<ImageView>(imageView);
		imageView.setImageDrawable(null);
	}

	public ImageDownloadTask(ImageView imageView, String name) {
		super(new Handler(Looper.getMainLooper()), name);
		this.imageView = new WeakReference<ImageView>(imageView);
		imageView.setImageDrawable(null);
	}

	public ImageDownloadTask setScale(GraphicsUtil.Scale scale) {
		this.scale = scale;
		return this;
	}

	@Override
	protected void onFileDownloaded(File file) {
		ImageView view = imageView.get();
		if (view != null) {
			if (view instanceof FileImageView) {
				((FileImageView)view).setFile(new ObjectSupplier<File>(file));
			} else {
				if (file == null)
					return;

				Bitmap image = GraphicsUtil.getScaledBitmap(view.getContext(), file, scale);
				if (image != null)
					view.setImageBitmap(image);
			}
			imageView.clear();
		}
	}

}
