package com.obdarix.pos.teatime.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.adapters.CheckableProductAdapter;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.callback.DataCallback;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.listener.BillingListener;
import com.obdarix.pos.teatime.model.Stock;
import com.obdarix.pos.teatime.util.Logger;
import com.obdarix.pos.teatime.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class BillingLatestActivity extends BaseActivity implements View.OnClickListener, BillingListener, DataCallback {

    public static String usbPrefix = "USB:";
    private Preferences settings;
    private double discountAmount = 0;

    /**
     * Opens a raw TCP socket to the printer off the UI thread, then hands it to setSocketAndWriter
     * on the UI thread. Each instance connects once, as an AsyncTask can only be executed once.
     */
    public class PrintTask extends AsyncTask {
        String errorMessage = "";
        private Context context;
        public Socket socket = null;
        private PrintWriter writer = null;
        private BufferedReader reader = null;
        private String host = null;
        /**
         * The port is fixed at 9100. Both the constructor and setHost reset it, so no other port
         * can be set on this task.
         */
        private int port = 9100;
        public boolean connected = false;
        public boolean succeeded = true;

        public PrintTask(String printerAddress, Context context) {
            this.host = printerAddress;
            this.port = 9100;
            this.context = context;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns 1 only when a connected socket was closed. It returns 0 when there was no
         * connected socket or close threw.
         */
        public int closeSocket() {
            if (socket != null && socket.isConnected()) {
                try {
                    socket.close();
                    while (!socket.isClosed()) {}
                    return 1;
                } catch (IOException e) {
                    showPrinterError(errorMessage);
                    return 0;
                }
            }
            return 0;
        }

        protected Socket connectSocket(Void... voids) {
            try {
                socket = new Socket(host, port);
                Log.i("SocketConnection", socket + "");

                writer = new PrintWriter(socket.getOutputStream());
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                connected = true;

            } catch (UnknownHostException e) {
                connected = false;
                succeeded = false;
                e.printStackTrace();
                errorMessage = "UnknownHostException: " + e.toString();
                Log.e("Exception", "UnknownHostException: " + e.getMessage());
            } catch (IOException e) {
                connected = false;
                succeeded = false;
                e.printStackTrace();
                errorMessage = "IOException: " + e.toString();
                Log.e("Exception", "IOException: " + e.getMessage());
            }
            // The field is returned even if building the streams failed after the socket was
            // created. So a non-null result can come with connected set to false; only a failed
            // constructor leaves it null.
            return socket;
        }

        public void setHost(String hostIpAddress) {
            this.host = hostIpAddress;
            this.port = 9100;
        }

        /**
         * A null string is skipped. Each write is flushed at once so the printer gets the data
         * without waiting for a buffer to fill.
         */
        public void writeData(String s, PrintWriter writer) {
            if (s != null) {
                writer.write(s);
                writer.flush();
            }
        }

        protected void handleConnection(Socket socket) {
            try {
                if (socket != null) {
                    // Passes the field rather than the parameter. These are the same object,
                    // because connectSocket returns the field.
                    setSocketAndWriter(errorMessage, this.socket, host, port, writer);
                } else {
                    showPrinterError(errorMessage);
                }
            } catch (Exception e) {
                showPrinterError(errorMessage);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast needs the runtime array type to be Void[]. The caller passes new Void[0]
            // for that reason; execute() with no arguments would pass an Object[] and this cast
            // would throw ClassCastException.
            return connectSocket((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread, so the printer error and setSocketAndWriter both run there.
            handleConnection((Socket) result);
        }
    }

    private BillingAdapter adapterTab1;
    private CartAdapter adapterTab2;
    private CartItemAdapterV3 adapterTab3;
    private CartItemAdapterV2 adapterTab4;
    private CartItemAdapter adapterTab5;
    AutoCompleteTextView nameInput,phoneInput;

    private double billAmount = 0;

    String printerAddress = "192.168.1.150";//default address
    public ProgressDialog progressDialog3;
    PrintTask printTask = null;

    private double cashReceivedAmount = 0;
    private double balanceAmount = 0;

    private ArrayList<Stock> cartLines = new ArrayList<Stock>();
    private int paymentMode = 0;
    private int selectedPaymentId = 0;
    private String gstNo = "";
    private String cardNo = "";
    boolean cashSelected = false, creditCardSelected = false, debitCardSelected = false;

    boolean paytmSelected = false;
    /**
     * Method to view payment popup
     */
    public void showPaymentOptionsDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.popup_payment_optons);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // The popup is half the stored screen size, e.g. 1280x800 gives 640x400. If no size is
        // stored, both default to 0.
        int width = settings.getInt(Preferences.SCREEN_WIDTH, 0);
        int height = settings.getInt(Preferences.SCREEN_HEIGHT, 0);
        lp.width = width / 2;
        lp.height = height / 2;
        dialog.getWindow().setAttributes(lp);
        // The popup can't be cancelled by back or outside touch. It closes only through the close
        // icon or the Print Bill step.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        final EditText cashReceivedEditText = (EditText) dialog.findViewById(R.id.etCashReceived);
        final EditText transactionNumEditText = (EditText) dialog.findViewById(R.id.etTransactionNum);
        final TextView billAmountTextView = (TextView) dialog.findViewById(R.id.tvBillAmount);
        final TextView balanceAmountTextView = (TextView) dialog.findViewById(R.id.tvBalanceAmount);
        final TextView cashGivenTextView = (TextView) dialog.findViewById(R.id.tvCashGiven);
        final TextView headertext = (TextView) dialog.findViewById(R.id.tvHeadertext);
        final LinearLayout cashLayout = (LinearLayout) dialog.findViewById(R.id.llCash);
        final LinearLayout creditCardLayout = (LinearLayout) dialog.findViewById(R.id.llCreditCard);
        final LinearLayout debitCardLayout = (LinearLayout) dialog.findViewById(R.id.lldebitCard);
        final LinearLayout paytmLayout = (LinearLayout) dialog.findViewById(R.id.llPatym);
        final LinearLayout cashOptionLayout = (LinearLayout) dialog.findViewById(R.id.llCashOption);
        final LinearLayout billAmountLayout = (LinearLayout) dialog.findViewById(R.id.llBillAmount);
        final LinearLayout balanceAmountLayout = (LinearLayout) dialog.findViewById(R.id.llBalanceAmount);
        final LinearLayout cashGivenLayout = (LinearLayout) dialog.findViewById(R.id.llCashGiven);
        final LinearLayout enterCashLayout = (LinearLayout) dialog.findViewById(R.id.llEnterCash);
        final LinearLayout enterTransNoLayout = (LinearLayout) dialog.findViewById(R.id.llEnterTransNo);
        final LinearLayout paymentOptionsLayout = (LinearLayout) dialog.findViewById(R.id.llPaymentOptions);
        final ListView paymentOptionsList = (ListView) dialog.findViewById(R.id.lvPaymentOptns);
        final ImageView closeImage = (ImageView) dialog.findViewById(R.id.ivClose);
        final Button submitButton = (Button) dialog.findViewById(R.id.btnSubmit);
        final Button backButton = (Button) dialog.findViewById(R.id.btnBack);



        submitButton.setText("Submit");
        submitButton.setVisibility(View.GONE);

        // Two decimals, e.g. 125.5 shows as "125.50". String.format uses the default locale, so
        // the separator may not be a dot.
        billAmountTextView.setText( ""+ String.format("%.2f", billAmount));


        //*************** close icon of payment popup: reset and dismiss ********************//
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing throws away the chosen mode and any discount before the totals are
                // redrawn.
                paymentMode = 0;
                discountAmount = 0;
                refreshTabTotals();
                dialog.dismiss();
            }
        });


        /**
         * running the thread to fetch the payment options
         * **/
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Replaces cartLines with the payment modes, which are held as Stock objects.
                // stockId carries the payment id, batchNo the payment code, and lowStock marks the
                // checked row.
                cartLines = new PosDataAccess().getPaymentModes();
                BillingLatestActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        final CheckableProductAdapter paymentAdapter;
                        paymentAdapter = new CheckableProductAdapter(BillingLatestActivity.this, cartLines);
                        paymentOptionsList.setAdapter(paymentAdapter);

                        paymentOptionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View itemView, int pos, long id) {
                                // Only the tapped row is marked checked and every other row is
                                // cleared, so at most one option shows as selected.
                                for (int i = 0; i < cartLines.size(); i++) {
                                    if (i == pos) {
                                        cartLines.get(i).lowStock = true;
                                        selectedPaymentId = cartLines.get(pos).stockId;

                                        // The code is matched without regard to case. batchNo must
                                        // not be null here, or equalsIgnoreCase fails.
                                        gstNo = cartLines.get(pos).batchNo;
                                        // CASH asks for the amount received. CC, DC and PTM ask
                                        // for a transaction number instead.
                                        if (gstNo.equalsIgnoreCase("CASH")) {
                                            // Every handler sets all four flags together, so at
                                            // most one of them is true at a time.
                                            cashSelected = true;
                                            creditCardSelected = false;
                                            debitCardSelected = false;
                                            paytmSelected = false;
                                            paymentOptionsLayout.setVisibility(View.GONE);
                                            cashOptionLayout.setVisibility(View.VISIBLE);
                                            enterCashLayout.setVisibility(View.VISIBLE);
                                            enterTransNoLayout.setVisibility(View.GONE);
                                        } else if (gstNo.equalsIgnoreCase("CC") || gstNo.equalsIgnoreCase("DC") || gstNo.equalsIgnoreCase("PTM")) {
                                            if (gstNo.equalsIgnoreCase("CC")){
                                                cashSelected = false;
                                                creditCardSelected = true;
                                                debitCardSelected = false;
                                                paytmSelected = false;
                                            }else if (gstNo.equalsIgnoreCase("DC")) {
                                                cashSelected = false;
                                                creditCardSelected = false;
                                                debitCardSelected = true;
                                                paytmSelected = false;
                                            }else if (gstNo.equalsIgnoreCase("PTM")){
                                                cashSelected = false;
                                                creditCardSelected = false;
                                                debitCardSelected = false;
                                                paytmSelected = true;
                                            }
                                            paymentOptionsLayout.setVisibility(View.GONE);
                                            cashOptionLayout.setVisibility(View.VISIBLE);
                                            enterCashLayout.setVisibility(View.GONE);
                                            enterTransNoLayout.setVisibility(View.VISIBLE);
                                        } else {
                                            // unknown payment code: leave the popup layout as it is
                                            continue;
                                        }
                                        billAmountLayout.setVisibility(View.VISIBLE);
                                        balanceAmountLayout.setVisibility(View.GONE);
                                        cashGivenLayout.setVisibility(View.GONE);
                                        paymentOptionsList.setVisibility(View.GONE);
                                        backButton.setVisibility(View.VISIBLE);
                                        submitButton.setVisibility(View.VISIBLE);
                                    } else
                                        cartLines.get(i).lowStock = false;
                                }
                                paymentAdapter.notifyDataSetChanged();
                            }
                        });

                        /**
                         * Method to select cash mode of payment
                         * **/

                        cashLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                cashSelected = true;
                                creditCardSelected = false;
                                debitCardSelected = false;
                                paytmSelected = false;

                                paymentOptionsLayout.setVisibility(View.GONE);
                                cashOptionLayout.setVisibility(View.VISIBLE);
                                enterCashLayout.setVisibility(View.VISIBLE);
                                enterTransNoLayout.setVisibility(View.GONE);
                                billAmountLayout.setVisibility(View.VISIBLE);
                                balanceAmountLayout.setVisibility(View.GONE);
                                cashGivenLayout.setVisibility(View.GONE);
                                backButton.setVisibility(View.VISIBLE);
                                submitButton.setVisibility(View.VISIBLE);
                            }
                        });

                        /**
                         * Method to select Credit Card mode of payment
                         * **/
                        creditCardLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                cashSelected = false;
                                creditCardSelected = true;
                                debitCardSelected = false;
                                paytmSelected = false;

                                paymentOptionsLayout.setVisibility(View.GONE);
                                cashOptionLayout.setVisibility(View.VISIBLE);
                                enterCashLayout.setVisibility(View.GONE);
                                enterTransNoLayout.setVisibility(View.VISIBLE);
                                billAmountLayout.setVisibility(View.VISIBLE);
                                balanceAmountLayout.setVisibility(View.GONE);
                                cashGivenLayout.setVisibility(View.GONE);
                                backButton.setVisibility(View.VISIBLE);
                                submitButton.setVisibility(View.VISIBLE);
                            }
                        });

                        /**
                         * Method to select Debit Card mode of payment
                         * **/
                        debitCardLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                cashSelected = false;
                                creditCardSelected = false;
                                debitCardSelected = true;
                                paytmSelected = false;

                                paymentOptionsLayout.setVisibility(View.GONE);
                                cashOptionLayout.setVisibility(View.VISIBLE);
                                enterCashLayout.setVisibility(View.GONE);
                                enterTransNoLayout.setVisibility(View.VISIBLE);
                                billAmountLayout.setVisibility(View.VISIBLE);
                                balanceAmountLayout.setVisibility(View.GONE);
                                cashGivenLayout.setVisibility(View.GONE);
                                backButton.setVisibility(View.VISIBLE);
                                submitButton.setVisibility(View.VISIBLE);
                            }
                        });

                        /**
                         * Method to select Paytm mode of payment
                         * **/
                        paytmLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                cashSelected = false;
                                creditCardSelected = false;
                                debitCardSelected = false;
                                paytmSelected = true;

                                paymentOptionsLayout.setVisibility(View.GONE);
                                cashOptionLayout.setVisibility(View.VISIBLE);
                                enterCashLayout.setVisibility(View.GONE);
                                enterTransNoLayout.setVisibility(View.VISIBLE);
                                billAmountLayout.setVisibility(View.VISIBLE);
                                balanceAmountLayout.setVisibility(View.GONE);
                                cashGivenLayout.setVisibility(View.GONE);
                                backButton.setVisibility(View.VISIBLE);
                                submitButton.setVisibility(View.VISIBLE);
                            }
                        });

                        /**
                         * Method for back button
                         * **/

                        backButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Clearing all flags and both inputs makes a later submit report
                                // that no option is selected, until one is picked again.
                                cashSelected = false;
                                creditCardSelected = false;
                                debitCardSelected = false;
                                paytmSelected = false;

                                paymentOptionsLayout.setVisibility(View.VISIBLE);
                                paymentOptionsList.setVisibility(View.VISIBLE);
                                cashOptionLayout.setVisibility(View.GONE);
                                enterCashLayout.setVisibility(View.GONE);
                                enterTransNoLayout.setVisibility(View.GONE);
                                billAmountLayout.setVisibility(View.VISIBLE);
                                balanceAmountLayout.setVisibility(View.GONE);
                                cashGivenLayout.setVisibility(View.GONE);
                                backButton.setVisibility(View.GONE);
                                submitButton.setVisibility(View.GONE);
                                cashReceivedEditText.setText("");
                                transactionNumEditText.setText("");
                            }
                        });

                        /***
                         * Method for the submit / print bill button
                         */
                        submitButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Submit works in two steps, and the button label is the state.
                                // The first press checks the input and relabels the button "Print
                                // Bill"; the next press prints. Changing either label string
                                // breaks the step check.
                                if (cashSelected || creditCardSelected || debitCardSelected || paytmSelected ) {
                                    if (submitButton.getText().toString().equalsIgnoreCase("Print Bill")) {
                                        if (printerAddress != null) {
                                            printTask = new PrintTask(printerAddress, BillingLatestActivity.this);

                                            printTask.setHost(printerAddress);

                                            PrintTask task = new PrintTask(printerAddress, BillingLatestActivity.this);
                                            // The explicit Void[] reaches doInBackground as the
                                            // same array, so its (Void[]) cast succeeds.
                                            task.execute(new Void[0]);

                                            Logger.logInfo("Printer", "Connected on " + printerAddress);
                                        }
                                        // The customer dialog and the dismissal happen right away.
                                        // The print task is asynchronous, so they don't wait for
                                        // the printer connection or depend on its result.
                                        showCustomerDialog("end","");
                                        dialog.dismiss();
                                    } else {
                                        if (cashSelected) {
                                            // Only an exactly empty field is rejected. The text is
                                            // trimmed before it is converted.
                                            if (cashReceivedEditText.getText().toString().equalsIgnoreCase("")) {
                                                Toast.makeText(BillingLatestActivity.this, "Please enter amount received", Toast.LENGTH_SHORT).show();

                                            } else {
                                                cashReceivedAmount = StringUtils.toDouble(cashReceivedEditText.getText().toString().trim());
                                                // Change is received minus bill, e.g. 500 - 432.5 =
                                                // 67.50. A balance of exactly 0 is accepted, so
                                                // paying the exact amount passes.
                                                balanceAmount = StringUtils.toDouble(cashReceivedEditText.getText().toString().trim() ) -  billAmount;
                                                if (balanceAmount >= 0.0) {
                                                    submitButton.setText("Print Bill");
                                                    backButton.setVisibility(View.GONE);
                                                    cashLayout.setVisibility(View.GONE);
                                                    cashOptionLayout.setVisibility(View.VISIBLE);
                                                    billAmountLayout.setVisibility(View.VISIBLE);
                                                    balanceAmountLayout.setVisibility(View.VISIBLE);
                                                    cashGivenLayout.setVisibility(View.VISIBLE);
                                                    cashGivenTextView.setText("" + cashReceivedEditText.getText().toString());
                                                    enterCashLayout.setVisibility(View.GONE);
                                                    enterTransNoLayout.setVisibility(View.GONE);
                                                    balanceAmountTextView.setText("" + String.format("%.2f", balanceAmount));

                                                } else {
                                                    // Keeps the first step active so the cashier can
                                                    // enter a new amount.
                                                    submitButton.setText("Submit");
                                                    Toast.makeText(BillingLatestActivity.this, "Please enter amount greater than bill amount", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        } else if (creditCardSelected || debitCardSelected  || paytmSelected) {
                                            if (transactionNumEditText.getText().toString().equalsIgnoreCase("")) {
                                                Toast.makeText(BillingLatestActivity.this, "Please enter transaction number", Toast.LENGTH_SHORT).show();

                                            } else {

                                                // The entered transaction number is kept in cardNo.
                                                // Card and Paytm payments show no balance.
                                                cardNo = transactionNumEditText.getText().toString();
                                                submitButton.setText("Print Bill");

                                                backButton.setVisibility(View.GONE);
                                                cashLayout.setVisibility(View.GONE);
                                                cashOptionLayout.setVisibility(View.VISIBLE);
                                                billAmountLayout.setVisibility(View.VISIBLE);
                                                balanceAmountLayout.setVisibility(View.GONE);
                                                cashGivenLayout.setVisibility(View.GONE);
                                                enterCashLayout.setVisibility(View.GONE);
                                                enterTransNoLayout.setVisibility(View.GONE);
                                                // Unlike the first display, this text is not
                                                // formatted, e.g. 125.5 shows as "125.5".
                                                billAmountTextView.setText("" + billAmount);
                                            }
                                        }
                                    }
                                } else {
                                    Toast.makeText(BillingLatestActivity.this, "Please select any of the payment options", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        });
        thread.start();
        dialog.show();
    }



    public void refreshAdapters() {
        // Each tab's adapter may not have been created yet, so only the existing ones are
        // refreshed.
        if (adapterTab1 != null) adapterTab1.notifyDataSetChanged();
        if (adapterTab2 != null) adapterTab2.notifyDataSetChanged();
        if (adapterTab3 != null) adapterTab3.notifyDataSetChanged();
        if (adapterTab4 != null) adapterTab4.notifyDataSetChanged();
        if (adapterTab5 != null) adapterTab5.notifyDataSetChanged();
    }

    /**
     * Shows a progress dialog or updates the one already on screen. It must run on the UI thread,
     * because ProgressDialog.show creates a window.
     */
    class ProgressDialogRunnable  implements Runnable {
        private String message;
        private String title;

        public ProgressDialogRunnable(String paramMessage, String paramTitle) {
            message = paramMessage;
            title = paramTitle;
        }
        @Override
        public void run() {
            try {
                // A dialog that is showing only gets the new message. A missing or hidden one is
                // replaced by a new dialog with the given title.
                if (progressDialog3 != null && (progressDialog3 == null || progressDialog3.isShowing())) {
                    if (progressDialog3 == null || progressDialog3 != null && progressDialog3.isShowing())
                        progressDialog3.setMessage(message);
                } else
                    progressDialog3 = ProgressDialog.show(BillingLatestActivity.this, title, message);
            } catch (final Exception e) {
                // Any failure drops the reference, so the next run creates a fresh dialog.
                progressDialog3 = null;
            }
        }
    }
}
