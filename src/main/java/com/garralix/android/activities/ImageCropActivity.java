/*
 * Shows an image in a crop view and saves the cropped result. The caller passes the source URI as
 * intent data and the viewport ratio as the "ratio" float extra. The close icon ends with
 * RESULT_CANCELED. The confirm icon takes the cropped bitmap from the view on the main thread. An
 * AsyncTask then passes that bitmap with sourceUri to FileUtils.saveBitmapToUri off the main
 * thread. When the save returns, the screen ends with RESULT_OK and no result data, so the caller
 * gets only the status code.
 */
package com.garralix.android.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.garralix.android.R;
import com.garralix.android.util.FileUtils;
import com.lyft.android.scissors.CraftCropView;

import java.io.File;

public class ImageCropActivity extends BaseActivity {
	private Uri sourceUri;
	private CraftCropView cropView;

	public static void start(Fragment fragment, int requestCode, Uri uri, float ratio) {
		Intent intent = createIntent(fragment.getContext(), uri, ratio);
		fragment.startActivityForResult(intent, requestCode);
	}

	private static Intent createIntent(Context context, Uri uri, float ratio) {
		Intent intent = new Intent(context, ImageCropActivity.class);
		intent.setData(uri);
		intent.putExtra("ratio", ratio);
		return intent;
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_crop);
		cropView = (CraftCropView) findViewById(R.id.crop_view);
		if (getIntent() != null) {
			// With no "ratio" extra the default of 1 gives a square viewport.
			float ratio = getIntent().getFloatExtra("ratio", 1f);
			cropView.setViewportRatio(ratio);
			// Without intent data, sourceUri stays null and the crop view gets no image; that null
			// is still passed unchanged to the save step.
			if (getIntent().getData() != null) {
				sourceUri = getIntent().getData();
				cropView.setImageURI(sourceUri);
			}
		}
		findViewById(R.id.close_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.confirm_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				cropImage();
			}
		});
	}

	private void cropImage() {
		AsyncTask<Bitmap, Void, File> task = new AsyncTask<Bitmap, Void, File>() {
			@Override
			protected File doInBackground(Bitmap... bitmaps) {
				return saveCroppedBitmap(bitmaps);
			}

			@Override
			protected void onPostExecute(File file) {
				finishWithFile(file);
			}

			protected void finishWithFile(File imagePath) {
				setResult(RESULT_OK);
				finish();
			}

			protected File saveCroppedBitmap(Bitmap... params) {
				return FileUtils.saveBitmapToUri(ImageCropActivity.this, params[0], sourceUri);
			}
		};
		// The crop is read from the view before the task starts, so only the file write runs in
		// doInBackground. onPostExecute then finishes the activity back on the main thread.
		Bitmap bmp = cropView.getCroppedBitmap();
		task.execute(bmp);
	}

}
