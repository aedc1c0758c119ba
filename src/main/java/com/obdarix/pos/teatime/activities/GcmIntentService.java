/*
 * Handles push messages as background work: a message whose JSON Type is not zero triggers a
 * blocking master-data sync request, and the reply is parsed into a MasterData batch written on a
 * separate thread, after which a notification shows the message's Title and Description.
 * onHandleWork must run first because it sets prefs, apiClient and context, which handleMessage
 * and parseMasterData read. The stored last sync time goes out with each request and is replaced
 * by the server's LastSyncTime after a successful parse. onEvent offers a second path for the same
 * WS_PROGRESS_MASTERS data when it comes through WebServiceClient.
 */
package com.obdarix.pos.teatime.activities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.api.ApiEndpoint;
import com.obdarix.pos.teatime.api.ApiUrls;
import com.obdarix.pos.teatime.api.HttpClient2;
import com.obdarix.pos.teatime.api.JsonRequests;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.api.ServiceResponse;
import com.obdarix.pos.teatime.webservice.BillingListener;
import com.obdarix.pos.teatime.webservice.WebServiceClient;
import com.obdarix.pos.teatime.data.SyncWriter;
import com.obdarix.pos.teatime.model.Brand;
import com.obdarix.pos.teatime.model.HsnStateMap;
import com.obdarix.pos.teatime.model.Item;
import com.obdarix.pos.teatime.model.MasterData;
import com.obdarix.pos.teatime.model.ProdItem;
import com.obdarix.pos.teatime.model.Product;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.model.Promo;
import com.obdarix.pos.teatime.model.PushResult;
import com.obdarix.pos.teatime.model.Stock;
import com.obdarix.pos.teatime.util.Logger;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.net.SocketTimeoutException;
import java.util.Random;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends JobIntentService implements BillingListener {

    /**
     * Last parsed push JSON; replaced on each handleMessage call.
     */
    private JSONObject payload;
    private Preferences prefs;
    private WebServiceClient apiClient;
    /**
     * Batch built by parseMasterData or received in onEvent; the thread started in onEvent reads
     * this field when it runs.
     */
    private MasterData masterData;
    /**
     * Holds the text after the first '-' of a $100 or $300 response type; onHandleWork uses a
     * local of the same name instead.
     */
    private String messageType;
    private Context context;
    /**
     * Last sync request body, set both in handleMessage and in postToServer.
     */
    private String requestBody;

    public GcmIntentService() {
        super();
    }

    public static String sanitizeJson(String paramString) {
        paramString = paramString.replace("\"", "\"");
        return paramString;
    }

    /**
     * Null or empty input is ignored. An exception from bad push JSON, a missing push key or a
     * null server reply is caught and printed, and then no notification appears.
     */
    private void handleMessage(String jsonData) {

        if (jsonData != null && jsonData.length() > 0) {

            try {

                payload = new JSONObject(sanitizeJson(jsonData));
                Logger.logError("GCM Message", payload + "-- this is the Message");
                // A Type of 0 ends handling with no sync and no notification; any other value does
                // both.
                int securityType = payload.getInt("Type");

                if (securityType != 0) {

                    // Details holds a JSON object encoded as a string, so it is parsed a second
                    // time.
                    JSONObject obj = new JSONObject(payload.getString("Details"));
                    final PushResult pushResult = new PushResult();
                    pushResult.status = obj.getString("Title");
                    pushResult.message = obj.getString("Description");

                    // Absent preference values go out as empty strings, including the last sync
                    // time on a first sync.
                    requestBody = JsonRequests.buildSyncJson(
                            prefs.getString(Preferences.USER_ID, ""),
                            prefs.getString(Preferences.STATE_ID, ""),
                            prefs.getString(Preferences.COMPANY_ID, ""),
                            prefs.getString(Preferences.STORE_ID, ""),
                            prefs.getString(Preferences.DEVICE_ID, ""),
                            prefs.getString(Preferences.LAST_SYNC_TIME, ""));

                    // Blocks this thread up to the timeouts set in postToServer; onHandleWork runs
                    // off the main thread, so a network call is allowed here.
                    String result = postToServer(context, requestBody);

                    // A quick substring test before parsing; parseMasterData checks again that the
                    // type field starts with $200.
                    if (result.contains("$200"))
                        parseMasterData(result);

                    // Shown once the sync attempt is over, whether or not it stored anything, as
                    // long as the reply was non-null.
                    showNotification(getApplicationContext(), pushResult.status, pushResult.message, null);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Expects a reply object whose type starts with a status such as $200 and whose text is a JSON
     * string. For $200 it reads nine arrays in a fixed order into the lists of a new MasterData; a
     * missing key or a non-numeric value where an int is read throws JSONException, which ends
     * parsing before the sync time is saved or anything is written.
     */
    private void parseMasterData(String result) {
        try {
            JSONObject rspText = new JSONObject(result);
            if (rspText.getString("type").startsWith("$200")) {
                masterData = new MasterData();

                JSONObject jsonMasterData = new JSONObject(rspText.getString("text"));
                // The server's LastSyncTime becomes the batch version and, at the end, the stored
                // last sync time.
                masterData.version = jsonMasterData.getString("LastSyncTime");

                JSONArray jsonStates = jsonMasterData.getJSONArray("States");
                for (int i = 0; i < jsonStates.length(); i++) {
                    JSONObject jsonState = jsonStates.getJSONObject(i);
                    // Each state is stored as a Brand in warehouses: name goes to brandCode, code
                    // to brandName and active to brandDescription.
                    Brand state = new Brand();
                    state.brandId = jsonState.getInt("state_id");
                    state.brandCode = jsonState.getString("name");
                    state.brandName = jsonState.getString("code");
                    state.brandDescription = jsonState.getString("active");
                    masterData.warehouses.add(state);
                }

                JSONArray jsonHsn = jsonMasterData.getJSONArray("HSNs");
                for (int i = 0; i < jsonHsn.length(); i++) {
                    JSONObject jsonHsns = jsonHsn.getJSONObject(i);
                    // HSN rows are stored as Product objects in products, with name in barcode,
                    // code in productName and active in unit.
                    Product hsn = new Product();
                    hsn.productId = jsonHsns.getInt("hsn_master_id");
                    hsn.barcode = jsonHsns.getString("name");
                    hsn.productName = jsonHsns.getString("code");
                    hsn.unit = jsonHsns.getString("active");
                    masterData.products.add(hsn);
                }

                JSONArray jsonhsnStateMap = jsonMasterData.getJSONArray("HSNStateMaps");
                for (int i = 0; i < jsonhsnStateMap.length(); i++) {
                    JSONObject jsonhsnStates = jsonhsnStateMap.getJSONObject(i);
                    // Tax rows per HSN and state go into categories; the percentages stay as
                    // strings.
                    HsnStateMap hsn = new HsnStateMap();
                    hsn.hsnStateMapId = jsonhsnStates.getInt("hsn_state_map_id");
                    hsn.hsnMasterId = jsonhsnStates.getInt("hsn_master_id");
                    hsn.stateId = jsonhsnStates.getInt("state_id");
                    hsn.taxPercent = jsonhsnStates.getString("tax_percent");
                    hsn.cgst = jsonhsnStates.getString("cgst");
                    hsn.sgst = jsonhsnStates.getString("sgst");
                    hsn.igst = jsonhsnStates.getString("igst");
                    hsn.active = jsonhsnStates.getString("active");

                    masterData.categories.add(hsn);
                }

                JSONArray jsonProducts = jsonMasterData.getJSONArray("Products");
                for (int i = 0; i < jsonProducts.length(); i++) {
                    JSONObject jsonProduct = jsonProducts.getJSONObject(i);
                    // Product rows carry their HSN, tax, promo and category IDs and go into items.
                    Product2 product = new Product2();
                    product.id = jsonProduct.getInt("product_id");
                    product.hsnMasterId = jsonProduct.getInt("hsn_master_id");
                    product.name = jsonProduct.getString("name");
                    product.barcode = jsonProduct.getString("code");
                    product.active = jsonProduct.getString("active");
                    product.description = jsonProduct.getString("description");
                    product.image = jsonProduct.getString("image");
                    product.price = jsonProduct.getString("price");
                    product.hsnCode = jsonProduct.getString("hsn");
                    product.taxPercent = jsonProduct.getString("tax_percent");
                    product.cgst = jsonProduct.getString("cgst");
                    product.sgst = jsonProduct.getString("sgst");
                    product.igst = jsonProduct.getString("igst");
                    product.promoId = jsonProduct.getInt("promo_id");
                    product.categoryId = jsonProduct.getInt("ctg_id");
                    product.cpp = jsonProduct.getString("cpp");

                    masterData.items.add(product);
                }

                JSONArray jsonPromos = jsonMasterData.getJSONArray("Promos");
                for (int i = 0; i < jsonPromos.length(); i++) {
                    JSONObject jsonPromo = jsonPromos.getJSONObject(i);
                    // Promo definitions go into combos.
                    Promo promo = new Promo();
                    promo.id = jsonPromo.getInt("promo_id");
                    promo.name = jsonPromo.getString("promo_name");
                    promo.promoCode = jsonPromo.getString("promo_code");
                    promo.value = jsonPromo.getString("promo_disc");
                    promo.maxDiscount = jsonPromo.getString("promo_max_disc");
                    promo.flatDiscount = jsonPromo.getString("is_flat_off");
                    promo.eligMinAmount = jsonPromo.getString("elig_min_amount");
                    promo.eligMinQty = jsonPromo.getInt("elig_min_qty");
                    promo.cartMinQty = jsonPromo.getInt("cart_min_qty");
                    promo.cartDiscQty = jsonPromo.getInt("cart_disc_qty");
                    promo.isBillPromo = jsonPromo.getString("is_bill_promo");
                    promo.expiryDate = jsonPromo.getString("expiry_date");
                    promo.active = jsonPromo.getString("active");
                    promo.promoType = jsonPromo.getInt("PromoType");
                    promo.fromDate = jsonPromo.getString("FromDate");
                    promo.toDate = jsonPromo.getString("ToDate");
                    promo.fromTime = jsonPromo.getString("FromTime");
                    promo.toTime = jsonPromo.getString("ToTime");
                    promo.specificDays = jsonPromo.getString("SelectedDays");
                    promo.isQtyOff = jsonPromo.getString("is_qty_off");

                    masterData.combos.add(promo);
                }


                JSONArray jsonProdPromos = jsonMasterData.getJSONArray("Prodpromo");
                for (int i = 0; i < jsonProdPromos.length(); i++) {
                    JSONObject jsonProdPromo = jsonProdPromos.getJSONObject(i);
                    // Product-to-promo links reuse Promo objects with prod_promo_id, product_id,
                    // Qty and store_id set, and go into promotions; several keys differ in case
                    // from the Promos array, for example Active and fromDate.
                    Promo promolatest = new Promo();
                    promolatest.prodPromoId = jsonProdPromo.getInt("prod_promo_id");
                    promolatest.id = jsonProdPromo.getInt("promo_id");
                    promolatest.productId = jsonProdPromo.getInt("product_id");
                    promolatest.promoCode = jsonProdPromo.getString("promo_code");
                    promolatest.qty = jsonProdPromo.getInt("Qty");
                    promolatest.storeId = jsonProdPromo.getInt("store_id");
                    promolatest.active = jsonProdPromo.getString("Active");
                    promolatest.fromDate = jsonProdPromo.getString("fromDate");
                    promolatest.toDate = jsonProdPromo.getString("toDate");
                    promolatest.fromTime = jsonProdPromo.getString("fromTime");
                    promolatest.toTime = jsonProdPromo.getString("toTime");
                    promolatest.specificDays = jsonProdPromo.getString("Days");

                    masterData.promotions.add(promolatest);
                }

                JSONArray jsonPaymentModes = jsonMasterData.getJSONArray("Pytm_Mode");
                for (int i = 0; i < jsonPaymentModes.length(); i++) {
                    JSONObject jsonPayment = jsonPaymentModes.getJSONObject(i);
                    // Payment modes are stored as Stock objects in customers: id in stockId, name
                    // in itemName, code in batchNo.
                    Stock stock = new Stock();
                    stock.stockId = jsonPayment.getInt("Pymt_mode_id");
                    stock.itemName = jsonPayment.getString("name");
                    stock.batchNo = jsonPayment.getString("code");
                    masterData.customers.add(stock);
                }

                JSONArray jsonItem = jsonMasterData.getJSONArray("Item");
                for (int i = 0; i < jsonItem.length(); i++) {
                    JSONObject jsonItems = jsonItem.getJSONObject(i);
                    // Item rows go into taxes.
                    Item item = new Item();
                    item.id = jsonItems.getInt("item_id");
                    item.name = jsonItems.getString("name");
                    item.inStock = jsonItems.getInt("instock");
                    item.uom = jsonItems.getString("uom");
                    item.active = jsonItems.getString("active");

                    masterData.taxes.add(item);
                }

                JSONArray jsonProditem = jsonMasterData.getJSONArray("ProdItem");
                for (int i = 0; i < jsonProditem.length(); i++) {
                    JSONObject jsonProdItem = jsonProditem.getJSONObject(i);
                    // Product-to-item quantities go into users.
                    ProdItem prodItem = new ProdItem();
                    prodItem.prodItemId = jsonProdItem.getInt("prod_item_id");
                    prodItem.itemId = jsonProdItem.getInt("item_id");
                    prodItem.productId = jsonProdItem.getInt("product_id");
                    prodItem.quantity = jsonProdItem.getInt("qnty");
                    prodItem.active = jsonProdItem.getString("active");

                    masterData.users.add(prodItem);
                }

                // Saved on this thread before the background write starts, so the stored time
                // moves forward even while the write is still running.
                prefs.putString(Preferences.LAST_SYNC_TIME, masterData.version);

                // A final local is needed by the anonymous Runnable and pins this batch for the
                // writer thread even if masterData is replaced later.
                final MasterData batch = masterData;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SyncWriter syncWriter = new SyncWriter();
                        syncWriter.writeBatch(batch);
                    }
                }).start();


            } else if (rspText.getString("type").startsWith("$100") || rspText.getString("type").startsWith("$300")) {

                // For $100 or $300 the text after the first '-' is kept, e.g. $100-Invalid user
                // gives Invalid user; with no '-', indexOf returns -1 and the whole type is kept.
                // Any other type is ignored.
                if (rspText.getString("type").startsWith("$100")) {
                    messageType = rspText.getString("type");
                    messageType = messageType.substring(messageType.indexOf("-") + 1);
                } else if (rspText.getString("type").startsWith("$300")) {
                    messageType = rspText.getString("type");
                    messageType = messageType.substring(messageType.indexOf("-") + 1);
                }
            }

        } catch (JSONException e) {
            // Only JSON errors are caught here; the notification in handleMessage still follows.
            e.printStackTrace();
        }
    }

    /**
     * Posts to the master-data endpoint and returns the response body, or null on any exception.
     */
    public String postToServer(Context context, String reqData) {
        String response = null;
        HttpClient2 client = new HttpClient2();
        // These fields are static, so the two-minute limits (120000 ms) are shared by every
        // HttpClient2 instance.
        HttpClient2.connectTimeout = 120000;
        HttpClient2.readTimeout = 120000;
        requestBody = reqData;
        try {
            // The URL for WS_PROGRESS_MASTERS comes from ApiUrls with the given context.
            response = client.post(reqData, ApiUrls.getUrl(context, ApiEndpoint.WS_PROGRESS_MASTERS));
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Posts a notification with the given title and text on channel infi_1.
     */
    public void showNotification(Context context, String title, String msg, Intent intent) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Random rnd = new Random();
        // nextInt(81) gives 0 to 80, so ids run from 20 to 100; a repeated id replaces the earlier
        // notification instead of adding one.
        int notificationId = 20 + rnd.nextInt(81);
        // Channels exist from Android 8.0; creating the same channel again on each call changes
        // nothing, and the builder uses the same infi_1 id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "infi_1";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Sample Academy", NotificationManager.IMPORTANCE_HIGH);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Auto-cancel removes the notification when tapped, and priority 0 is the default level
        // used before channels.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "infi_1").setSmallIcon(R.mipmap.ic_app)
                .setLargeIcon(BitmapFactory.decodeResource(this.getApplicationContext().getResources(), R.mipmap.ic_app))
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true)
                .setPriority(0)
                .setOngoing(false)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        Notification notification = mBuilder.build();
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Runs on a background thread. It sets prefs, apiClient and context before any handleMessage
     * call, then routes by GCM message type; other types and an empty extras bundle do nothing.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        prefs = new Preferences(this);
        apiClient = new WebServiceClient(this, this);
        context = this;

        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

                // This text is not JSON, so handleMessage's parse throws and the error is only
                // printed; the same holds for the deleted-messages case.
                handleMessage("Send error: " + extras.toString());

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

                handleMessage("Deleted messages on server: " + extras.toString());

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                Logger.logInfo("GCMDemo", "Completed work @ " + SystemClock.elapsedRealtime());

                String message = "";

                // The message extra is handled only for a logged-in user, one with a stored user
                // ID.
                if (!prefs.getString(Preferences.USER_ID, "").equalsIgnoreCase("")) {
                    message = extras.getString("message");
                    handleMessage(message);
                }

                // The notification body is handled in every case, so a push with both extras can
                // sync and notify twice; a missing extra gives null, which handleMessage ignores.
                message = extras.getString("gcm.notification.body");
                handleMessage(message);
            }
        }

        // Reached on every path, so the intent from GcmBroadcastReceiver is always completed.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Handles WS_PROGRESS_MASTERS replies delivered through WebServiceClient: saves the batch
     * version as the last sync time and writes the batch on a new thread; errors and other types
     * are ignored.
     */
    @Override
    public void onEvent(ServiceResponse response) {

        switch (response.type) {
            case WS_PROGRESS_MASTERS:
                if (!response.isError) {
                    masterData = (MasterData) response.data;
                    if (masterData != null) {

                        prefs.putString(Preferences.LAST_SYNC_TIME, masterData.version);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                SyncWriter syncWriter = new SyncWriter();
                                // Reads the masterData field when the thread runs, not a copy
                                // taken when it was started.
                                syncWriter.writeBatch(masterData);
                            }
                        }).start();
                    }
                }
                break;

            default:
                break;
        }

    }
}
