/*
 * Robolectric tests that send WebServiceClient requests to the StandInServer, which is started
 * once for the class. Each request goes through the call helper, which gives the client a new
 * AppTestSupport.Result and returns the response taken from it. Each test starts from a fresh app
 * directory, so tests that need the master database first run downloadMasters. That helper takes
 * the URL from the getMasters response and saves the file with FileDownloader into
 * DisplayConfig.APP_DIRECTORY. PosDataAccess then reads that database, SyncWriter writes server
 * updates into it, and syncOrders sends its saved bills back to the server.
 */
package com.obdarix.pos.teatime.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.obdarix.pos.teatime.AppTestSupport;
import com.obdarix.pos.teatime.StandInServer;
import com.obdarix.pos.teatime.api.ServiceResponse;
import com.obdarix.pos.teatime.config.DisplayConfig;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.data.SyncWriter;
import com.obdarix.pos.teatime.model.Bill;
import com.obdarix.pos.teatime.model.MasterData;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.model.StatusInfo;
import com.obdarix.pos.teatime.model.UserDetails;
import com.obdarix.pos.teatime.util.FileDownloader;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

/**
 * The foundation's jobs against the stand-in back end: login, the master database and its
 * updates, and pushing the device's bills.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceClientTest {

	private Context context;

	/**
	 * Static and run once, so every test in the class talks to the same server instance.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start();
	}

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Runs before each test. aMissingMasterFileIsReportedAsAFailure asserts that no database
		// file exists, which holds only if no earlier test's download is left in the directory.
		AppTestSupport.freshAppDirectory();
	}

	/**
	 * The request lambda returns whether the client started a request. A false result fails the
	 * test here with a message, before result.await() is ever reached.
	 */
	private ServiceResponse call(java.util.function.Function<WebServiceClient, Boolean> request) throws Exception {
		AppTestSupport.Result result = new AppTestSupport.Result();
		assertTrue("no request was started", request.apply(new WebServiceClient(context, result)));
		return result.await();
	}

	@Test
	public void authenticateGivesTheUsersDetailsOrTheServersMessage() throws Exception {
		// The same user is tried with the right and the wrong password. On success data holds a
		// UserDetails, and on error it holds the server's message as a String.
		ServiceResponse ok = call(c -> c.authenticate("counter1", "chai@123", "regid", ""));
		assertFalse(ok.isError);
		UserDetails user = (UserDetails) ok.data;
		assertEquals("SOPR", user.userType);
		assertEquals("1", user.storeId);

		ServiceResponse wrong = call(c -> c.authenticate("counter1", "wrong", "regid", ""));
		assertTrue(wrong.isError);
		assertEquals("Invalid user name or password", wrong.data);
	}

	@Test
	public void offlineStartsNoRequest() {
		// Setting a null active network through the Robolectric shadow makes the device look
		// offline.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// No Result is awaited here, because authenticate returns false without starting a
		// request.
		assertFalse(new WebServiceClient(context, new AppTestSupport.Result()).authenticate("counter1", "chai@123", "", ""));
	}

	/** Downloads the master database as a first start does. */
	private void downloadMasters() throws Exception {
		ServiceResponse masters = call(c -> c.getMasters("1", "1", "1", "1", "device-1", ""));
		assertFalse(masters.isError);
		// In the getMasters response, the StatusInfo's statusName carries the URL of the master
		// archive to download.
		assertTrue(download(((StatusInfo) masters.data).statusName));
		assertTrue(new File(DisplayConfig.APP_DIRECTORY + DisplayConfig.DATABASE_NAME).isFile());
	}

	/** FileDownloader as the app calls it; true when it reports success. */
	private boolean download(String url) {
		// A one-element array lets the anonymous listener record a failure, since a captured local
		// variable cannot be reassigned.
		final boolean[] failed = {false};
		FileDownloader.ProgressListener progress = new FileDownloader.ProgressListener() {
			@Override
			public void onProgress(int percent) {
			}

			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure() {
				failed[0] = true;
			}
		};
		String saved = FileDownloader.downloadZip(url, DisplayConfig.APP_DIRECTORY, context, "teatime", progress);
		// Success needs both conditions: downloadZip returned a path, and the listener never saw
		// onFailure.
		return saved != null && !failed[0];
	}

	@Test
	public void aMissingMasterFileIsReportedAsAFailure() {
		// The server has no such file, so the download must fail and leave no database behind.
		assertFalse(download("http://127.0.0.1:" + StandInServer.PORT + "/files/missing.zip"));
		assertFalse(new File(DisplayConfig.APP_DIRECTORY + DisplayConfig.DATABASE_NAME).exists());
	}

	@Test
	public void mastersAreDownloadedThenUpdatedBySyncWriter() throws Exception {
		downloadMasters();
		assertFalse(new PosDataAccess().getActiveProductsWithCode().isEmpty());
		// The product is absent before the sync, so finding it afterwards shows that SyncWriter
		// wrote it from the server's update.
		assertTrue(new PosDataAccess().getProductByCode("TT-NEW-1").isEmpty());

		Product2 product = new Product2();
		product.barcode = "TT-NEW-1";
		product.name = "Masala Chai Large";
		product.categoryId = 1;
		product.mrp = "40.00";
		product.retailerPrice = "40.00";
		product.hsnCode = "0902";
		product.cgst = "2.5";
		product.sgst = "2.5";
		product.active = "Y";
		// The product is created only on the server; the local database learns of it only through
		// syncMasters.
		assertFalse(call(c -> c.createOrUpdateProduct("1", "1", "1", "device-1", "1", product)).isError);

		ServiceResponse update = call(c -> c.syncMasters("1", "1", "1", "1", "device-1", ""));
		assertFalse(update.isError);
		// Applies the MasterData batch from the update response to the local database.
		new SyncWriter().writeBatch((MasterData) update.data);

		ArrayList<Product2> found = new PosDataAccess().getProductByCode("TT-NEW-1");
		assertEquals(1, found.size());
		assertEquals("Masala Chai Large", found.get(0).name);
	}

	@Test
	public void syncOrdersGivesBackTheBillNumbersOfTheSavedBills() throws Exception {
		downloadMasters();
		PosDataAccess data = new PosDataAccess();
		// Takes the first active product from the downloaded masters and sets its quantity to 2,
		// then uses that same single line for both bills.
		Product2 tea = data.getActiveProductsWithCode().get(0);
		tea.quantity = 2;
		ArrayList<Product2> lines = new ArrayList<>();
		lines.add(tea);
		data.insertSaleDetailed("1", "B-0001", "Asha", "9800000001", "60.00", "3.00", "60.00", lines, 1, 2, 0,
				60, "CASH", "", 100, 0, 0);
		data.insertSaleDetailed("2", "B-0002", "Ravi", "9800000002", "30.00", "1.50", "30.00", lines, 1, 1, 0,
				30, "CASH", "", 50, 0, 1);
		// Both bills, B-0001 and B-0002, must come back from the local database, oldest first.
		ArrayList<Bill> bills = data.getSalesAscending();
		assertEquals(2, bills.size());

		ServiceResponse pushed = call(c -> c.syncOrders("1", "1", "1", "device-1", bills));
		assertFalse(pushed.isError);
		@SuppressWarnings("unchecked")
		ArrayList<Bill> confirmed = (ArrayList<Bill>) pushed.data;
		// The server confirms each pushed bill by its bill number in key, in the same order the
		// bills were sent.
		assertEquals(2, confirmed.size());
		assertEquals("B-0001", confirmed.get(0).key);
		assertEquals("B-0002", confirmed.get(1).key);
	}
}
