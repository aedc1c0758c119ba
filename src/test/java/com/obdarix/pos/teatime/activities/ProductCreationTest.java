/*
 * Robolectric tests drive ProductsListActivity, ProductCreationActivity and ProductImagesActivity
 * against StandInServer, and each test starts from a home screen whose masters
 * AppTestSupport.openHomeWithMasters has loaded. Helpers open the products list with an optional
 * "from" extra, narrow it by search to one row and tap it, and fill the creation form, including a
 * TEA category picked from a dialog. masterProducts reads the server's products directly through
 * WebServiceClient.syncMasters to confirm what was saved. Alerts are read and dismissed with
 * ProductManagementTest.alert and pressOk. The tests cover creating a product and editing it after
 * a masters sync, refusal of a taken product code, and a photo upload that a reopened product then
 * shows.
 */
package com.obdarix.pos.teatime.activities;

import static com.obdarix.pos.teatime.activities.ProductManagementTest.alert;
import static com.obdarix.pos.teatime.activities.ProductManagementTest.pressOk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarix.pos.teatime.AppTestSupport;
import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.StandInServer;
import com.obdarix.pos.teatime.api.ServiceResponse;
import com.obdarix.pos.teatime.model.Category;
import com.obdarix.pos.teatime.model.MasterData;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.webservice.WebServiceClient;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The device's products: the searchable list, creating and editing a product, and uploading a
 * product's photo, against the stand-in back end.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductCreationTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start();
	}

	/**
	 * Set before each test; the create-and-edit test taps its sync tile and the photo test passes
	 * it to PromotionsTest.syncMasters.
	 */
	private OptionsActivity home;

	@Before
	public void deviceWithMasters() throws Exception {
		home = AppTestSupport.openHomeWithMasters();
	}

	/**
	 * The "from" extra is only put when not null, so null opens the list with no mode at all; the
	 * wait ends once the list has an adapter, which happens when the products are loaded.
	 */
	private static ProductsListActivity productsList(String from) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductsListActivity.class);
		if (from != null) intent.putExtra("from", from);
		ProductsListActivity list = Robolectric.buildActivity(ProductsListActivity.class, intent).setup().get();
		ListView view = list.findViewById(R.id.lvItemsSearch);
		AppTestSupport.idleUntil(() -> view.getAdapter() != null);
		return list;
	}

	/** Types into the search field and taps the only product left. */
	private static Intent searchAndTap(ProductsListActivity list, String text) throws Exception {
		((EditText) list.findViewById(R.id.etSearch)).setText(text);
		ListView view = list.findViewById(R.id.lvItemsSearch);
		// The test only moves on once the search leaves exactly one row.
		AppTestSupport.idleUntil(() -> view.getAdapter().getCount() == 1);
		// A null view at position 0 still fires the list's item listener for the first row.
		view.performItemClick(null, 0, 0);
		return shadowOf(list).getNextStartedActivity();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * alert returns null when no alert is up, and expected.equals(null) is false, so the wait
	 * lasts until this exact message shows.
	 */
	private static void submitAndWait(ProductCreationActivity form, String expected) throws Exception {
		form.findViewById(R.id.tvSubmit).performClick();
		AppTestSupport.idleUntil(() -> expected.equals(alert(form)));
	}

	private static ProductCreationActivity newProductForm() throws Exception {
		ProductsListActivity list = productsList("create");
		list.findViewById(R.id.tvCreate).performClick();
		// The form is built from the Intent the Create tap started, so it gets whatever extras the
		// list set in create mode.
		ProductCreationActivity form = Robolectric.buildActivity(ProductCreationActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		// Reads the private categories field by reflection; the category dialog that fillNew opens
		// lists these, so they must be loaded first.
		AppTestSupport.idleUntil(() -> !ReflectionHelpers.<ArrayList<Category>>getField(form, "categories").isEmpty());
		return form;
	}

	private static void fillNew(ProductCreationActivity form, String code, String name) {
		type(form, R.id.etProductCode, code);
		type(form, R.id.etProductName, name);
		type(form, R.id.etHsnCode, "0902");
		type(form, R.id.etCgst, "2.5");
		type(form, R.id.etSgst, "2.5");
		// Tapping llCategory opens a picker dialog, and the loop taps each of its rows whose
		// Category code is TEA.
		form.findViewById(R.id.llCategory).performClick();
		Dialog categories = ShadowDialog.getLatestDialog();
		ListView rows = categories.findViewById(R.id.lvItemsSearch);
		ListAdapter adapter = rows.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((Category) adapter.getItem(i)).code.equals("TEA")) rows.performItemClick(null, i, i);
		}
	}

	private static ArrayList<Product2> masterProducts() throws Exception {
		AppTestSupport.Result result = new AppTestSupport.Result();
		// The call must return true, and the reply then arrives through Result.await; asking the
		// server directly means the checks see what the server saved, not the device's copy.
		assertTrue(new WebServiceClient(RuntimeEnvironment.getApplication(), result)
				.syncMasters("101", "1", "1", "1", "", ""));
		ServiceResponse response = result.await();
		return ((MasterData) response.data).items;
	}

	@Test
	public void createdProductReachesTheDeviceAndCanBeEdited() throws Exception {
		ProductCreationActivity form = newProductForm();
		// Submitting the empty form first hits the product name check.
		form.findViewById(R.id.tvSubmit).performClick();
		assertEquals("Please Enter Product Name", alert(form));
		pressOk(form);

		fillNew(form, "I9-CARD", "I9 Cardamom Tea");
		assertEquals("TEA", ((TextView) form.findViewById(R.id.tvCategory)).getText().toString());
		submitAndWait(form, "Product Created or Updated Successfully");
		pressOk(form);
		// Pressing OK on the success alert finishes the form.
		assertTrue(form.isFinishing());

		// the home screen's sync brings it to the device; the list in create mode opens it to edit
		if (home.alertDialog != null) home.alertDialog.findViewById(R.id.tvCancel).performClick(); // update: later
		home.findViewById(R.id.llSyncRecords).performClick();
		AppTestSupport.idleUntil(() -> "Masters Synced Successfully.".equals(alert(home)));
		// The list opened in "create" mode starts the product editor when a row is tapped.
		Intent edit = searchAndTap(productsList("create"), "cardamom");
		ProductCreationActivity editor = Robolectric.buildActivity(ProductCreationActivity.class, edit).setup().get();
		assertEquals("I9 Cardamom Tea", ((EditText) editor.findViewById(R.id.etProductName)).getText().toString());
		// The code field is disabled when editing, so the barcode stays I9-CARD and the rename can
		// be matched by it below.
		assertFalse(editor.findViewById(R.id.etProductCode).isEnabled());
		type(editor, R.id.etProductName, "I9 Elaichi Tea");
		submitAndWait(editor, "Product Created or Updated Successfully");
		boolean renamed = false;
		for (Product2 p : masterProducts()) {
			// |= keeps renamed true once any product has both the new name and the original
			// barcode.
			renamed |= p.name.equals("I9 Elaichi Tea") && p.barcode.equals("I9-CARD");
		}
		assertTrue(renamed);
	}

	@Test
	public void serverRefusesATakenProductCode() throws Exception {
		ProductCreationActivity form = newProductForm();
		// The server already has a product with this code, so it answers with the refusal below.
		fillNew(form, "8906001000011", "I9 Copy Of Chai");
		submitAndWait(form, "Product code 8906001000011 already exists");
	}

	@Test
	public void capturedPhotoIsUploadedWithProgress() throws Exception {
		// Granted before the screen asks for them when the camera is used.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without a "from" extra, tapping a row of the list starts ProductImagesActivity.
		ProductsListActivity list = productsList(null);
		ProductImagesActivity photos = Robolectric.buildActivity(ProductImagesActivity.class,
				searchAndTap(list, "ginger")).setup().get();
		assertEquals("Ginger Tea", ((TextView) photos.findViewById(R.id.tvName)).getText().toString());

		// Update before any capture gives a refusal, not an upload.
		photos.findViewById(R.id.btnUpdate).performClick();
		assertEquals("Please Capture an image to upload", alert(photos));
		pressOk(photos);

		// FileProvider keeps the storage roots of the first test that asked (each test has its own)
		ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
		// the camera writes the photo to the file it was handed, and answers OK
		photos.findViewById(R.id.ivCamera).performClick();
		// The camera is never run; the test plays its part with the Intent the screen started for
		// a result.
		ShadowActivity.IntentForResult camera = shadowOf(photos).getNextStartedActivityForResult();
		// Writes a 40 by 30 JPEG to the path the screen put in the "filePath" extra.
		try (FileOutputStream out = new FileOutputStream(camera.intent.getStringExtra("filePath"))) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Hands RESULT_OK back with the camera Intent, as the camera would on a successful
		// capture.
		shadowOf(photos).receiveResult(camera.intent, Activity.RESULT_OK, null);

		photos.findViewById(R.id.btnUpdate).performClick();
		AppTestSupport.idleUntil(() -> "Image Uploaded Successfully".equals(alert(photos)));
		// The progress label reaches 100% once the upload is done.
		assertEquals("100%", ((TextView) photos.findViewById(R.id.txtPercentage)).getText().toString());
		String image = null;
		for (Product2 p : masterProducts()) {
			if (p.name.equals("Ginger Tea")) image = p.image;
		}
		// The server's image URL uses StandInServer's port and an /images/product_2_ prefix; the
		// message argument shows the actual value if the check fails.
		assertTrue(image, image.startsWith("http://127.0.0.1:" + StandInServer.PORT + "/images/product_2_"));

		// the products list, after a masters sync, opens the product with the uploaded photo
		PromotionsTest.syncMasters(home);
		ProductImagesActivity reopened = Robolectric.buildActivity(ProductImagesActivity.class,
				searchAndTap(productsList(null), "ginger")).setup().get();
		android.widget.ImageView photo = reopened.findViewById(R.id.ivCamera);
		// A bitmap 40 pixels wide matches the captured photo, so the reopened screen shows the
		// uploaded image and not some other drawable.
		AppTestSupport.idleUntil(() -> photo.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 40);
	}
}
