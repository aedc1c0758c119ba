/*
 * Robolectric test that walks from the complaints list to the complaint form and through a camera
 * round trip. It checks that the list shows two complaints and that its create view starts
 * CreateNewComplaintActivity, then builds that activity from the captured intent and taps the
 * photo view to capture the image-capture request. The test plays the camera's part by writing a
 * JPEG to the file the request named, then feeds RESULT_OK back so the form loads the picture into
 * its ImageView.
 */
package com.obdarix.pos.teatime.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;

import com.obdarix.pos.teatime.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** The complaints list, and the complaint form's photo from the camera app. */
@RunWith(RobolectricTestRunner.class)
public class ComplaintsTest {

	@Test
	public void theFormTakesThePhotoTheCameraWroteThroughTheFileProvider() throws Exception {
		ComplaintsActivity list = Robolectric.buildActivity(ComplaintsActivity.class).setup().get();
		assertEquals(2, ((ListView) list.findViewById(R.id.lvComplaints)).getAdapter().getCount());
		list.findViewById(R.id.tvCreate).performClick();
		Intent form = shadowOf(list).getNextStartedActivity();
		assertEquals(CreateNewComplaintActivity.class.getName(), form.getComponent().getClassName());

		// Both permissions are granted before the form is built and the photo tapped, and the test
		// then expects the next started activity for result to be the camera request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		CreateNewComplaintActivity activity = Robolectric.buildActivity(CreateNewComplaintActivity.class, form).setup().get();
		ImageView photo = (ImageView) activity.findViewById(R.id.ivComplImg);
		photo.performClick();

		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The output URI must carry the app's file provider authority string, so the camera is
		// handed a content URI.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.file_provider_authority), output.getAuthority());

		// the camera app writes the picture into the file it was handed
		File picture = new File(camera.intent.getStringExtra("filePath"));
		// The "filePath" extra names the plain file behind that URI; a 600x500 ARGB bitmap
		// compressed as JPEG at quality 90 is written there.
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(600, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The view has no drawable yet, so a bitmap afterwards can only come from the result
		// handling.
		assertNull(photo.getDrawable());
		// The request intent comes back as the result with null data, so the form has to read the
		// image from the file it chose rather than from returned extras.
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertNotNull(((BitmapDrawable) photo.getDrawable()).getBitmap());
	}
}
