/*
 * Robolectric test of the push path, end to end. A product is first created on the server through
 * WebServiceClient. Then a GCM RECEIVE broadcast is sent, its receiver is expected to enqueue a
 * job for GcmIntentService, and the test runs that work itself. It then waits for the product to
 * appear in the local database and checks the notification's title and text, which come from the
 * message's nested Details JSON, along with promo 502's quantity-off flag.
 */
package com.obdarix.pos.teatime.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.obdarix.pos.teatime.AppTestSupport;
import com.obdarix.pos.teatime.StandInServer;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.webservice.WebServiceClient;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push message: the receiver hands it to the service, which syncs the masters and notifies. */
@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// StandInServer serves the back end for every test in the class, so it starts once before
		// any of them.
		StandInServer.start();
	}

	@Test
	public void aPushSyncsTheMastersAndShowsItsTitle() throws Exception {
		// Masters are downloaded first, so the device already holds data for the push sync to
		// update.
		AppTestSupport.openHomeWithMasters();
		Context context = RuntimeEnvironment.getApplication();
		Product2 product = new Product2();
		product.barcode = "TT-PUSH-1";
		product.name = "Lemon Tea";
		product.categoryId = 1;
		product.mrp = "25.00";
		product.retailerPrice = "25.00";
		product.hsnCode = "0902";
		product.active = "Y";
		AppTestSupport.Result created = new AppTestSupport.Result();
		// createOrUpdateProduct returning true only means the request was sent; the Result is
		// awaited for the server's answer, which must not be an error.
		assertTrue(new WebServiceClient(context, created).createOrUpdateProduct("1", "1", "1", "device-1", "1", product));
		assertFalse(created.await().isError);

		// Details is a JSON string inside the JSON message, so its quotes are escaped twice; the
		// notification's title and text must match its Title and Description.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName())
				.putExtra("message", "{\"Type\":1,\"Details\":\"{\\\"Title\\\":\\\"New products\\\",\\\"Description\\\":\\\"Lemon Tea is on the menu\\\"}\"}");
		context.sendBroadcast(push);
		// Draining the main looper delivers the broadcast, so the receiver has scheduled the job
		// before the check.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		assertEquals(GcmIntentService.class.getName(),
				jobs.getPendingJob(GcmBroadcastReceiver.JOB_ID).getService().getClassName());

		// the system runs the enqueued work on the service
		Robolectric.buildService(GcmIntentService.class).create().get().onHandleWork(push);

		// The sync runs in the background, so the test polls until the pushed barcode is stored
		// and only then reads the notification.
		AppTestSupport.idleUntil(() -> !new PosDataAccess().getProductByCode("TT-PUSH-1").isEmpty());
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification posted is the one checked.
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("New products", shadowOf(shown).getContentTitle().toString());
		assertEquals("Lemon Tea is on the menu", shadowOf(shown).getContentText().toString());
		// the buy-one-get-one promo keeps its quantity-off flag
		assertEquals("Y", new PosDataAccess().getPromo(502).isQtyOff);
	}
}
