/*
 * Shows a complaint form whose image, when tapped, obtains camera and then storage permission
 * where the platform asks at run time, and opens the camera to write a photo into a new file.
 * setupContent sends the tap to requestPermissions on API 23 and up, or straight to launchCamera
 * below that. Each grant comes back through onRequestPermissionsResult, which calls launchCamera
 * again. launchCamera keeps the file path in imagePath and in preferences, and onActivityResult
 * reads it back and shows a downsampled bitmap in the image view.
 */
package com.obdarix.pos.teatime.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.util.FileDownloader;

import java.io.File;

public class CreateNewComplaintActivity extends BaseActivity {
	private LinearLayout dateLayout;
	private RelativeLayout rootView;
	private TextView dateText;
	private EditText titleInput, descriptionInput;
	private ImageView complaintImage;
	private String imagePath = "";
	

	/**
	 * Decodes in two passes: the first, with inJustDecodeBounds set, only reads the image size
	 * into options and allocates no pixels; the second decodes a subsampled copy to keep memory
	 * use down. decodeFile returns null when the file is missing or can't be decoded, and that
	 * null is passed back.
	 */
	public Bitmap loadScaledBitmap(String imagePath, int minimumThumbnailWidth,int minimumThumbnailHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		// Fixed downsampling; the requested width and height are not used
		options.inSampleSize = 5;
		// Must be false again, or the second decodeFile would also return only bounds and no
		// bitmap.
		options.inJustDecodeBounds = false;
		Bitmap decodedBitmap = BitmapFactory.decodeFile(imagePath, options);
		return decodedBitmap;
	}

	/**
	 * Requested one at a time by requestPermissions, each under its own request code.
	 */
	private static String[] CAMERA_PERMISSIONS = {
			Manifest.permission.CAMERA 
	};

	private static String[] STORAGE_PERMISSIONS = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE 
	};

	/**
	 * Asks for at most one permission per call, camera first under code 101, then storage under
	 * code 2, and opens the camera here only when both are already granted. A grant arrives in
	 * onRequestPermissionsResult, which calls launchCamera directly; launchCamera checks the
	 * camera permission again but not storage.
	 */
	public void requestPermissions(Activity activity) {

		int cameraPermissionStatus = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
		int storagePermissionStatus = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
		if (cameraPermissionStatus != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity,CAMERA_PERMISSIONS,101);

		} else if (storagePermissionStatus != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity,STORAGE_PERMISSIONS,2);

		} else {
			launchCamera();
		}
	}

	/**
	 * Swaps the normal header for the back-arrow header titled with the complaints string,
	 * disables the drawer, inflates the form and adds it to baseMiddleLayout filling the space.
	 */
	@Override
	public void setupContent() {
		headerLayout.setVisibility(View.GONE);
		headerArrowLayout.setVisibility(View.VISIBLE);
		arrowTitleView.setText(R.string.text_complaints);
		setDrawerEnabled(false);

		// Inflated with no parent, so its layout params come from the addView call at the end.
		rootView = (RelativeLayout) inflater.inflate(R.layout.activity_create_complaint, null);

		dateLayout = (LinearLayout) rootView.findViewById(R.id.llDate);
		dateText = (TextView) rootView.findViewById(R.id.tvDate);
		titleInput = (EditText) rootView.findViewById(R.id.etTitle);
		descriptionInput = (EditText) rootView.findViewById(R.id.etDesc);
		complaintImage=(ImageView)rootView.findViewById(R.id.ivComplImg);

		complaintImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// API 23 and above grant camera access at run time, so the permission chain runs
				// first; older versions grant it at install and go straight to the camera.
				if (Build.VERSION.SDK_INT > 22) {
					requestPermissions(CreateNewComplaintActivity.this);

				} else {
					launchCamera();
				}
			}
		});

		baseMiddleLayout.addView(rootView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Creates a new capture file, exposes it through FileProvider and starts the camera with
	 * request code 101 to write the photo there. If createCaptureFile returns null, nothing is
	 * launched and imagePath keeps its earlier value.
	 */
	public void launchCamera() 
	{
		Intent takePictureIntent = null;
		Uri photoUri = null;
		File imageFile;

		if (Build.VERSION.SDK_INT > 22) {
			String cameraPermission = Manifest.permission.CAMERA;
			// A denied camera permission shows an alert pointing to the app settings and returns
			// before any file is created.
			if (ActivityCompat.checkSelfPermission(this, cameraPermission ) != PackageManager.PERMISSION_GRANTED) {
				showAlert(this, "Alert",
						"You have denied the permission goto Setting->Apps->CDMS->Permissions and enable all the toggles", "Ok", "","AppPermission");
				return;
			} else {
				imageFile = FileDownloader.createCaptureFile("ProductPics");
				if (imageFile == null)
					return;

				imagePath = imageFile.getAbsolutePath();
				// The camera app gets a content URI, not a file path; the authority string must
				// match the provider declared for the app.
				photoUri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), imageFile);
				takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			}
		} else {
			imageFile = FileDownloader.createCaptureFile("ProductPics");
			if (imageFile == null)
				return;

			imagePath = imageFile.getAbsolutePath();
			photoUri = FileProvider.getUriForFile(this,getString(R.string.file_provider_authority), imageFile);
			takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		}

		// With EXTRA_OUTPUT set, the camera writes the full image to the URI and the result Intent
		// may carry no image, so the path has to be remembered here.
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		takePictureIntent.putExtra("fileName", imageFile.getName());
		takePictureIntent.putExtra("filePath", imageFile.getAbsolutePath());
		startActivityForResult(takePictureIntent, 101);

		// startActivityForResult returns at once, so this runs before any result; keeping the path
		// in preferences lets onActivityResult find it even if the activity was recreated while
		// the camera was in front.
		pref.putString(Preferences.CAPTURED_IMAGE_PATH, imagePath);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Code 101 here is the capture request from launchCamera; the same number used for the
		// camera permission arrives in onRequestPermissionsResult instead.
		if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
			
			try {
				Uri.parse(pref.getString(Preferences.CAPTURED_IMAGE_PATH, ""));
				// Read from preferences rather than the field, which recreation would have reset
				// to an empty string.
				imagePath = pref.getString(Preferences.CAPTURED_IMAGE_PATH, "");

				int Height=100;
				int Width=120;
				Bitmap Bm = loadScaledBitmap(imagePath,Width,Height);
				
				complaintImage.setImageBitmap(Bm);


			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (resultCode != Activity.RESULT_OK) {
			try {
				if (resultCode == Activity.RESULT_CANCELED) {
					// Only a cancel clears the in-memory path; the copy in preferences is left as
					// it was.
					imagePath = "";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


	}

	/**
	 * Code 2 is the storage request and 101 the camera request from requestPermissions; an empty
	 * grantResults, as when the dialog is interrupted, and a denial both end here with nothing
	 * further.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
		case 2:
			if (grantResults.length > 0) {
				int storagePermission = grantResults[0];
				if (storagePermission == PackageManager.PERMISSION_GRANTED) {
					launchCamera();
				}
			}

			break;

		case 101:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				launchCamera();

			}
			break;


		}
	}


}
