/*
 * Lets a user photograph a product chosen on another screen and upload that photo to the server.
 * setupContent reads the product id, image URL and name from intent extras. The camera icon leads
 * through permission checks to launchCamera, which creates a capture file, saves its path in
 * preferences and starts the camera app. onActivityResult reads that path back and shows a scaled
 * preview. The update button runs UploadTask, which posts the file and a JSON description as a
 * multipart request, shows upload progress and reports the server reply in alerts; imagePath links
 * capture to upload, and upload is refused while it is empty.
 */
package com.obdarix.pos.teatime.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.api.ApiEndpoint;
import com.obdarix.pos.teatime.api.ApiUrls;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.images.ImageLoader;
import com.obdarix.pos.teatime.network.MultipartUploadEntity;
import com.obdarix.pos.teatime.util.FileDownloader;
import com.obdarix.pos.teatime.util.Logger;
import com.obdarix.pos.teatime.webservice.WebServiceClient;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class ProductImagesActivity extends BaseActivity implements View.OnClickListener {


    private LinearLayout contentView;
    private ExecutorService executor;
    private Preferences preferences;
    private Button updateButton;
    private ImageView cameraImageView;
    private WebServiceClient dialogHelper;

    private ProgressBar progressBar;
    private TextView countText, percentageText, nameText;
    private TextView noDataText;

    private LinearLayout progressContainer, minContentContainer;
    /**
     * Shown in the count text as "currentCount / 1"; the parse-failure branch of onPostExecute
     * sets it back to 1.
     */
    private int currentCount = 1;
    /**
     * Total size of the multipart body, set just before the post runs; the progress listener
     * divides by it to get a percentage.
     */
    long contentLength = 0L;
    /**
     * Absolute path of the latest capture file; an empty value makes the update button ask for a
     * capture instead of uploading, and a cancelled capture clears it.
     */
    private String imagePath = "";

    /**
     * 0 means no product was passed in, and both the camera icon and the update button then show
     * an alert instead of acting.
     */
    private int productId = 0;
    private String imageUrl = "";
    private String productName = "";

    /**
     * Requested with code 2 from requestCameraPermissions.
     */
    private static String[] storagePermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Requested with code 101, the same code onRequestPermissionsResult uses to relaunch the
     * camera.
     */
    private static String[] cameraPermissions = new String[]{
            Manifest.permission.CAMERA};

    // Decodes at a fixed 1/5 scale; width and height are not used.
    public Bitmap loadScaledBitmap(String path, int width, int height) {

        // The bounds-only pass fills outWidth and outHeight without allocating a bitmap; the
        // sample size below is set without looking at them.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // The decoder may round this down to a power of two, so a 4000x3000 photo comes back at
        // 1000x750 rather than 800x600.
        options.inSampleSize = 5;
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        return bitmap;
    }

    /**
     * Asks for one missing permission per call and calls launchCamera directly only when both
     * checks pass; after a grant under code 101 the camera is relaunched, while a grant under code
     * 2 needs another tap on the icon.
     */
    public void requestCameraPermissions(Activity context) {
        int hasWriteExternalPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        int hasCAMERAPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // hasWriteExternalPermission holds the CAMERA check, so a missing camera permission is
        // requested first, under code 101.
        if (hasWriteExternalPermission != PackageManager.PERMISSION_GRANTED) {
            //If required ask for permission else it will intiate onRequestPermissionsResult method
            ActivityCompat.requestPermissions(context, cameraPermissions, 101);
        } else {
            // hasCAMERAPermission holds the storage check, which is only reached once the camera
            // permission is granted.
            if (hasCAMERAPermission != PackageManager.PERMISSION_GRANTED) {
                //If required ask for permission else it will intiate onRequestPermissionsResult method
                ActivityCompat.requestPermissions(context, storagePermissions, 2);
            } else {
                launchCamera();
            }
        }
    }


    /**
     * Builds the screen inside baseMiddleLayout. Each extra replaces its default only when
     * present, so a missing "id" leaves productId at 0 and blocks both capture and upload.
     */
    @Override
    public void setupContent() {

        headerLayout.setVisibility(View.GONE);
        headerArrowLayout.setVisibility(View.VISIBLE);
        arrowTitleView.setText(R.string.text_product_images);
        setDrawerEnabled(false);

        contentView = (LinearLayout) inflater.inflate(R.layout.activity_prophotos, null);

        cameraImageView = (ImageView) contentView.findViewById(R.id.ivCamera);

        updateButton = (Button) contentView.findViewById(R.id.btnUpdate);
        progressBar = (ProgressBar) contentView.findViewById(R.id.progressBar);
        progressContainer = (LinearLayout) contentView.findViewById(R.id.llProgress);
        minContentContainer = (LinearLayout) contentView.findViewById(R.id.llMinContent);
        countText = (TextView) contentView.findViewById(R.id.tvCount);
        nameText = (TextView) contentView.findViewById(R.id.tvName);

        percentageText = (TextView) contentView.findViewById(R.id.txtPercentage);
        noDataText = (TextView) contentView.findViewById(R.id.tvNoDataAvail);

        executor = Executors.newSingleThreadExecutor();
        dialogHelper = new WebServiceClient(this, this);
        preferences = new Preferences(this);


        if (getIntent().hasExtra("id"))
            productId = getIntent().getIntExtra("id", 0);
        if (getIntent().hasExtra("image"))
            imageUrl = getIntent().getStringExtra("image");
        if (getIntent().hasExtra("name"))
            productName = getIntent().getStringExtra("name");

        if (productName != null && !productName.equalsIgnoreCase(""))
            nameText.setText(productName);

        if (imageUrl != null && !imageUrl.equalsIgnoreCase("")) {
            // Shows the product's current image, with the launcher icon as placeholder; the last
            // argument is 86,400,000 ms, one day.
            ImageLoader.load(cameraImageView, imageUrl, R.mipmap.ic_launcher_round, 24 * 60 * 60 * 1000L);

        }


        // Both clicks are handled by this activity's onClick, which tells them apart by view id.
        cameraImageView.setOnClickListener(this);
        updateButton.setOnClickListener(this);

        baseMiddleLayout.addView(contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }


    /**
     * On API 23 and up this checks the camera permission again, so a call arriving straight from
     * onClick or onRequestPermissionsResult still shows the settings alert when the permission is
     * missing. The camera app is given a content URI as EXTRA_OUTPUT and writes the full-size
     * photo to that file, so nothing is read from the returned Intent.
     */
    public void launchCamera() {
        Intent i;

        File destination = null;
        if (Build.VERSION.SDK_INT > 22) {

            int hasCameraPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

            if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
                destination = FileDownloader.createCaptureFile("ProductPics");
                // When no capture file can be made, the method returns before imagePath or the
                // stored preference change, so any earlier capture stays usable.
                if (destination == null) return;
                imagePath = destination.getAbsolutePath();
                Uri uri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), destination);
                i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                i.putExtra("fileName", destination.getName());
                i.putExtra("filePath", destination.getAbsolutePath());
                startActivityForResult(i, 101);

            } else {
                showAlert(ProductImagesActivity.this, "Alert", "You have denied the permission goto " +
                        "Setting->Apps->CDMS->Permissions and enable all the toggles", "Ok", "", "AppPermission");

                // Returning here also skips saving the path to preferences.
                return;
            }
        } else {
            destination = FileDownloader.createCaptureFile("ProductPics");
            if (destination == null) return;
            imagePath = destination.getAbsolutePath();
            Uri uri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), destination);
            i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            i.putExtra("fileName", destination.getName());
            i.putExtra("filePath", destination.getAbsolutePath());
            startActivityForResult(i, 101);
        }
        // onActivityResult reads the path from preferences rather than from the field, so the path
        // still reaches it if the activity is recreated while the camera is in front.
        preferences.putString(Preferences.IMAGE_PATH, imagePath);


    }

    /**
     * Any exception raised while decoding the preview is printed and swallowed, and the preview
     * keeps its old image.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {

            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case 101:

                        Uri imageUri = Uri.parse(preferences.getString(Preferences.IMAGE_PATH, ""));
                        imagePath = preferences.getString(Preferences.IMAGE_PATH, "");
                        Bitmap theImage = loadScaledBitmap(imagePath, 120, 100);
                        cameraImageView.setImageBitmap(theImage);
                        break;
                }
            } else if (resultCode == RESULT_CANCELED) {
                // Clearing the path makes the update button ask for a new capture, even if an
                // earlier photo was taken.
                imagePath = "";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * For the update button the product check comes before the image check, so with neither
     * present the user is only told to select an item.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivCamera:
                if (productId != 0) {
                    if (Build.VERSION.SDK_INT > 22)
                        requestCameraPermissions(this);
                    else
                        launchCamera();
                } else {
                    showAlert(ProductImagesActivity.this, "Alert!", "Please Select an item to Capture or Select an Image", "Ok", "", "");
                }
                break;
            case R.id.btnUpdate:
                if (productId == 0) {
                    showAlert(ProductImagesActivity.this, "Alert!", "Please Select an item to upload", "Ok", "", "");


                } else if (!imagePath.equalsIgnoreCase("")) {

                    int sdk = Build.VERSION.SDK_INT;
                    if (sdk >= Build.VERSION_CODES.HONEYCOMB) {
                        // Running on the thread pool keeps the upload from queuing behind other
                        // AsyncTasks on the serial default executor used by execute().
                        new UploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                    } else {
                        new UploadTask().execute();
                    }

                } else {
                    showAlert(ProductImagesActivity.this, "Alert!", "Please Capture an image to upload", "Ok", "", "");

                }

                break;
        }
    }


    /**
     * doInBackground performs the whole request and returns the reply body as a string;
     * onProgressUpdate and onPostExecute update the views on the UI thread.
     */
    private class UploadTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected void onPreExecute() {
            progressBar.setProgress(0);
            super.onPreExecute();
        }


        /**
         * Returns the response body, or "" when anything throws, including any status of 300 or
         * above, because BasicResponseHandler throws for those.
         */
        private String uploadImage() {
            // This runs on the background thread, so the view is updated through runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    countText.setText(currentCount + " / " + 1);
                }
            });

            JSONObject json = null;

            try {
                // Values missing from preferences are sent as empty strings; FilesCnt matches the
                // single file part added below.
                json = new JSONObject(); //request
                json.put("user_id", preferences.getString(Preferences.USER_ID, ""));
                json.put("state_id", preferences.getString(Preferences.STATE_ID, ""));
                json.put("vendor_id", preferences.getString(Preferences.VENDOR_ID, ""));
                json.put("store_id", preferences.getString(Preferences.STORE_ID, ""));
                json.put("uuid", preferences.getString(Preferences.UUID, ""));
                json.put("product_id", productId);
                json.put("FilesCnt", 1);

                Logger.logError("Transaction Req", "" + json.toString());


                try {

                    HttpClient httpClient = new DefaultHttpClient();
                    try {
                        Logger.logDebug("Url", ApiUrls.getUrl(ProductImagesActivity.this, ApiEndpoint.WS_SAVE_PRODUCTIMAGE));
                        HttpPost httppost = new HttpPost(ApiUrls.getUrl(ProductImagesActivity.this, ApiEndpoint.WS_SAVE_PRODUCTIMAGE));
                        // The listener gets the bytes written so far; with 150,000 of 600,000
                        // bytes sent it publishes 25. Dividing by a float keeps the percentage
                        // from staying 0 until the end, as integer division would.
                        MultipartUploadEntity reqEntity = new MultipartUploadEntity(HttpMultipartMode.BROWSER_COMPATIBLE, new MultipartUploadEntity.ProgressListener() {
                            @Override
                            public void onProgress(long progress) {
                                publishProgress((int) ((progress / (float) contentLength) * 100));

                            }
                        });

                        Logger.logDebug("selectedImagePath", "" + imagePath);

                        reqEntity.addPart("Files", new FileBody(new File(imagePath)));
                        reqEntity.addPart("saveprodimg", new StringBody(json.toString()));
                        // contentLength must be set before execute, because the listener reads it
                        // while the body is written; a 0 here would leave the percentage
                        // undefined.
                        contentLength = reqEntity.getContentLength();
                        httppost.setEntity(reqEntity);

                        HttpResponse response = httpClient.execute(httppost);

                        int statusCode = response.getStatusLine().getStatusCode();
                        ResponseHandler<String> responseHandler = new BasicResponseHandler();
                        // A failing status throws here and the catch below turns the result into
                        // "".
                        String resp = responseHandler.handleResponse(response);
                        return resp;

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The finally block shuts the connection manager down on both the return
                        // path and the exception path.
                        httpClient.getConnectionManager().shutdown();
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // onPostExecute treats "" like any reply: new JSONObject("") throws, which leads to
            // the generic error alert.
            return "";
        }


        @Override
        protected String doInBackground(Void... params) {
            return uploadImage();
        }

        /**
         * A "type" starting with "$200" shows a success alert tagged "Exit". For "$100" or "$300"
         * the text after the first "-" is shown, so "$100-Invalid product" shows "Invalid
         * product", and with no "-" indexOf gives -1 and the whole string is shown. Any other type
         * only hides the progress area.
         */
        @Override
        protected void onPostExecute(String response) {
            Logger.logError("PhotoUpload", "Response from server: " + response);
            super.onPostExecute(response);

            try {
                if (response == null || response == "0") {
                    progressContainer.setVisibility(View.GONE);
                    showAlert(ProductImagesActivity.this, "Alert!", "Something Went Wrong Please Try Again Later", "Ok", "", "");
                } else {
                    JSONObject jsonOBJ = new JSONObject(response);


                    if (jsonOBJ.getString("type").startsWith("$200")) {
                        showAlert(ProductImagesActivity.this, "Success!", "Image Uploaded Successfully", "Ok", "", "Exit");

                    } else if (jsonOBJ.getString("type").startsWith("$100")) {
                        String type = jsonOBJ.getString("type");
                        String result = type.substring(type.indexOf("-") + 1);
                        showAlert(ProductImagesActivity.this, "Alert!", result, "Ok", "", "");

                    } else if (jsonOBJ.getString("type").startsWith("$300")) {
                        String type = jsonOBJ.getString("type");
                        String result = type.substring(type.indexOf("-") + 1);
                        showAlert(ProductImagesActivity.this, "Alert!", result, "Ok", "", "");

                    }

                    progressContainer.setVisibility(View.GONE);

                }
            } catch (Exception e) {
                // Any parse or lookup failure, including a reply without "type", resets the count
                // and hides progress before the alert.
                currentCount = 1;
                progressContainer.setVisibility(View.GONE);
                showAlert(ProductImagesActivity.this, "Alert!", "Something Went Wrong Please Try Again Later", "Ok", "", "");
                e.printStackTrace();
            }
        }

        /**
         * The first update makes the progress area visible, and it stays visible until
         * onPostExecute hides it.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            progressContainer.setVisibility(View.VISIBLE);
            progressBar.setProgress(values[0]);

            percentageText.setText(values[0] + "%");

        }
    }

    /**
     * Only a grant of the first result under code 101 continues to launchCamera; under code 2 the
     * result is read but nothing follows.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0) {
                    int result = grantResults[0];
                }
                break;
            }
            case 101: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                }
                break;

            }

        }

    }



}
