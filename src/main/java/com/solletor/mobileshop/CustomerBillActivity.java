/*
 * Shows saved customer bills from the local SQLite database in pages of 20. The user can search
 * them, tick customers into a Cart, delete them, share shop details through WhatsApp or an email
 * app, and send mail through the Gmail API. Every load takes a cursor from
 * dbHelper.getCustomersPagination and builds CustomerModel objects on an io thread, parsing the
 * rows' JSON product, shop address and tax columns; the main thread then fills arrayList and
 * notifies the adapter. The activity and RecyclerViewAdapder share that one arrayList object, plus
 * searchText and the paging fields offset, isLoading, previousTotal and isFirstScroll. A search
 * resets paging and replaces the list, while a downward scroll appends the next page.
 */
package com.solletor.mobileshop;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.GmailScopes;
import com.google.api.services.gmail.model.Message;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class CustomerBillActivity extends AppCompatActivity implements View.OnClickListener,
        SearchView.OnQueryTextListener {
    RecyclerView recyclerView;
    /**
     * Holds the customers on screen. The adapter keeps this same list object, so loads refill it
     * in place, and each insertion or removal must be followed by an adapter notify call.
     */
    ArrayList<CustomerModel> arrayList;
    DbHelper dbHelper;
    boolean isCheckedAll = false;
    /**
     * Lowercased query from the SearchView, empty at start. It is passed to every page query and
     * also looked up in each bound field to highlight the match.
     */
    String searchText = "";
    TextView text_select_all;
    /**
     * Collects the mobile numbers and emails of ticked customers; onDestroy empties it.
     */
    Cart cart = new Cart();
    Gson gson = new Gson();
    /**
     * Holds every io-thread load so onDestroy can drop those still running.
     */
    CompositeDisposable disposable = new CompositeDisposable();
    GoogleAccountCredential mCredential;
    /**
     * Request code for the account consent screen started from MakeRequestTask.onCancelled.
     */
    private static final int REQUEST_AUTHORIZATION = 37;
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    /**
     * The credential asks only for the Gmail send permission.
     */
    private final static String[] SCOPES = {GmailScopes.GMAIL_SEND};
    /**
     * Path of a file to attach to the next Gmail message; createEmail adds an attachment only when
     * this is not empty.
     */
    String fileName = "";
    MakeRequestTask makeRequestTask;
    LinearLayoutManager layoutManagerMain;
    String login_email;
    /**
     * Adapter index of the row most recently ticked; the select-all text scrolls back to it after
     * clearing the selection.
     */
    int endPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arow);
        getSupportActionBar().setTitle("Customers");

        dbHelper = DbHelper.getInstance(getApplicationContext());
        // This readable database is captured by the scroll listener and reused for every later
        // page query.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        FrameLayout container = findViewById(R.id.container_trial);
        Utils.trialHeader(dbHelper, container, this);

        // Both texts first get the activity as listener, but onClick acts only on the send button.
        // Each view holder later sets its own listener on text_select_all, replacing this one.
        findViewById(R.id.text_send_meaasge).setOnClickListener(this);
        (text_select_all = findViewById(R.id.text_select_all)).setOnClickListener(this);
        arrayList = new ArrayList<>();
        recyclerView = (RecyclerView) findViewById(R.id.recycler_customer_bill);
        login_email = SharedPrefManager.getInstance(getApplicationContext()).getAddOrSell(SharedPrefManager.PREF_ACCOUNT_NAME);
        // The Gmail credential is built only when an account name has been stored; otherwise
        // mCredential stays null.
        if (login_email != null) {
            mCredential = GoogleAccountCredential.usingOAuth2(
                    this, Arrays.asList(SCOPES))
                    .setBackOff(new ExponentialBackOff());
            mCredential.setSelectedAccountName(login_email);
        }
        // Tells the RecyclerView that its own size does not depend on the adapter's contents, so
        // item changes do not relayout the list view itself.
        recyclerView.setHasFixedSize(true);
        layoutManagerMain = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManagerMain);

        // Loads the next page of customers when the list is scrolled near its end
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // These counts live in fields, and onQueryTextChange resets them along with the
                // rest of the paging state.
                visibleItemCount = layoutManagerMain.getChildCount();
                totalItemCount = layoutManagerMain.getItemCount();
                pastVisibleItems = layoutManagerMain.findFirstVisibleItemPosition();

                // Only downward scrolls can trigger a load.
                if (dy > 0) {
                    // isLoading clears once the item count grows past previousTotal, which shows
                    // the last requested page arrived. Example: the first load brings 20 rows with
                    // previousTotal 0, so the first downward scroll sees 20 > 0, clears isLoading
                    // and stores 20. After the next request the count must exceed 20 again. An
                    // empty page leaves the count unchanged, so isLoading stays true and no
                    // further pages are requested.
                    if (isLoading) {
                        if (totalItemCount > previousTotal) {
                            isLoading = false;
                            previousTotal = totalItemCount;
                        }
                    }
                    // Loads only when no more than viewThreshold (20) rows remain below the
                    // visible ones. Example: 40 rows, 8 on screen, first visible 15: 40 - 8 = 32 <=
                    // 15 + 20, so the next page is fetched. isFirstScroll blocks a second request
                    // until the current page's observer sets it back.
                    if (!isLoading && (totalItemCount - visibleItemCount) <=
                            (pastVisibleItems + viewThreshold) && isFirstScroll) {
                        isFirstScroll = false;
                        // offset advances before the query, so the first scroll load asks for rows
                        // from offset 20, after the initial page at 0.
                        offset = offset + 20;
                        Cursor c = dbHelper.getCustomersPagination(searchText, searchText, searchText, searchText, searchText, String.valueOf(offset), db);
                        performPagination(c);
                        // Set after the request starts. It clears again only when the check above
                        // sees more items than previousTotal.
                        isLoading = true;
                    }
                }
            }

        });

        // The first page, at offset 0 with the empty starting searchText, is loaded when the
        // screen opens.
        Cursor c1 = dbHelper.getCustomersPagination(searchText, searchText, searchText, searchText, searchText, String.valueOf(offset), db);
        show_customer_bill(c1);

    }

    /**
     * Starts true, so a downward scroll must first see the initial page counted before it may
     * request another.
     */
    private boolean isLoading = true;
    /**
     * viewThreshold is the number of rows left below the visible ones at which the next page is
     * requested.
     */
    private int visibleItemCount, totalItemCount, pastVisibleItems, viewThreshold = 20;
    /**
     * Item count stored when isLoading was last cleared.
     */
    private int previousTotal = 0;
    /**
     * Row offset of the most recent page query. It grows by 20 per page and returns to 0 on each
     * search.
     */
    private int offset = 0;
    /**
     * Set on the io thread when a page has at least one row, and cleared in onNext after the rows
     * are added. An empty page leaves it false, so nothing is inserted.
     */
    boolean isInserted = false;
    /**
     * False while a page request is in flight; both onNext and onError of performPagination set it
     * back to true.
     */
    boolean isFirstScroll = true;

    /**
     * Reads the next page from the cursor on an io thread and closes it when all rows are read.
     * The list is extended and the adapter notified on the main thread.
     */
    private void performPagination(final Cursor c1) {

        // The progress bar is hidden again in both onNext and onError.
        Utils.showProgressBar(this);
        disposable.add(Observable.fromCallable(() -> {
            // The page is read into a list of its own; onNext adds it to the end of arrayList.
            ArrayList<CustomerModel> page = new ArrayList<>();
            // The cursor is read on the io thread and closed by this call, so the caller must not
            // touch it afterwards.
            while (c1.moveToNext()) {
                String customer_name = c1.getString(c1.getColumnIndex("cust_name"));
                String customer_mobile = c1.getString(c1.getColumnIndex("cust_mobile"));
                String customer_email = c1.getString(c1.getColumnIndex("cust_email"));
                String customer_address = c1.getString(c1.getColumnIndex("cust_address"));
                String date = c1.getString(c1.getColumnIndex("date"));
                String discount = c1.getString(c1.getColumnIndex("discount"));
                String id_incr = c1.getString(c1.getColumnIndex("id"));
                String product_list = c1.getString(c1.getColumnIndex("product_list"));
                String shop_address_list = c1.getString(c1.getColumnIndex("shopaddress_list"));
                String tax_list = c1.getString(c1.getColumnIndex("tax_list"));

                // Each JSON column is parsed into a typed list. The TypeToken subclasses keep the
                // element types that plain generics lose at runtime.
                Type type = new TypeToken<ArrayList<CartModel>>() {
                }.getType();
                ArrayList<CartModel> cartModelArrayList = gson.fromJson(product_list, type);
                Type type2 = new TypeToken<ArrayList<ShopAddrsModel>>() {
                }.getType();
                ArrayList<ShopAddrsModel> shopAddrsModelArrayList = gson.fromJson(shop_address_list, type2);
                Type type3 = new TypeToken<ArrayList<TaxModel>>() {
                }.getType();
                ArrayList<TaxModel> taxModelArrayList = gson.fromJson(tax_list, type3);

                CustomerModel customerModel = new CustomerModel();
                customerModel.setName(customer_name);
                customerModel.setMob_numb(customer_mobile);
                customerModel.setAddress(customer_address);
                customerModel.setEmail(customer_email);
                customerModel.setDiscount(discount);
                customerModel.setDate(date);
                customerModel.setId(id_incr);
                customerModel.setPro_list(cartModelArrayList);
                customerModel.setShopAddressList(shopAddrsModelArrayList);
                customerModel.setTaxList(taxModelArrayList);
                page.add(customerModel);
                // Logs the id, the name and the row's index counted from offset.
                Log.d("dataaaaaaaaa", " " + id_incr + " " + customer_name + " " + (offset + page.size() - 1));
                isInserted = true;

            }
            c1.close();
            return page;

        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                subscribeWith(new DisposableObserver<ArrayList<CustomerModel>>() {
                    @Override
                    public void onNext(ArrayList<CustomerModel> page) {
                        if (isInserted) {
                            // Announces as many rows as the page held; the last page may hold
                            // fewer than 20.
                            arrayList.addAll(page);
                            // Example: arrayList held 40 rows and the page brought 20. After
                            // addAll the size is 60, so rows 40 to 59 are announced.
                            recyclerViewAdapder.notifyItemRangeInserted(arrayList.size() - page.size(), page.size());
                            isInserted = false;
                        }
                        isFirstScroll = true;
                        Utils.hideProgressBar();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Reopening the gate lets a later scroll try again; offset has already
                        // advanced by 20.
                        isFirstScroll = true;
                        Utils.customMessage(CustomerBillActivity.this, "Something went wrong...");
                        Log.d("dataaaaaaaaa", " " + e.toString());
                        Utils.hideProgressBar();
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                })
        );


    }

    /**
     * An AsyncTask can be executed only once, so each send needs a fresh task built on the current
     * credential.
     */
    void makeReqObj() {
        makeRequestTask = new MakeRequestTask(this, mCredential);
    }

    @Override
    public void onClick(View v) {
        // Only the send button is handled. A click on the select-all text that reaches this method
        // does nothing.
        if (v.getId() == R.id.text_send_meaasge) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            AddUserDetailsDialogMessage addUserDetailsDialog = new AddUserDetailsDialogMessage(this);
            addUserDetailsDialog.show(transaction, "Auto update");
        }
    }

    /**
     * Sends one email through the Gmail API off the main thread and returns the sent message id.
     * Its three string arguments are a comma-separated recipient list, the subject and the body.
     * Any failure is stored in mLastError and the task cancels itself, so onCancelled reports it
     * instead of onPostExecute.
     */
    public class MakeRequestTask extends AsyncTask<String, Void, String> {
        private com.google.api.services.gmail.Gmail mService = null;
        private Exception mLastError = null;
        ProgressDialog progressDialog;
        private CustomerBillActivity activity;

        /**
         * The Gmail client is built once per task from the given credential, a compatible HTTP
         * transport and Jackson for JSON, and is named after the app.
         */
        MakeRequestTask(CustomerBillActivity activity, GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            mService = new com.google.api.services.gmail.Gmail.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName(getResources().getString(R.string.app_name))
                    .build();
            this.activity = activity;
        }

        /**
         * Background task to call Gmail API.
         *
         * @param params recipients, subject and body of the mail
         */
        @Override
        protected String doInBackground(String... params) {
            try {

                // params must hold at least three strings; otherwise the index error is caught
                // below and reported like any other failure.
                return getDataFromApi(params[0], params[1], params[2]);
            } catch (Exception e) {
                mLastError = e;
                cancel(true);
                return null;
            }
        }

        private String getDataFromApi(String recipient, String subject, String body) throws IOException {
            // "me" is the Gmail API alias for the account the credential belongs to.
            String user = "me";
            MimeMessage mimeMessage;
            // The From address is the stored account name, the same one chosen for the credential
            // in onCreate.
            String accountName = SharedPrefManager.getInstance(getApplicationContext()).getAddOrSell(SharedPrefManager.PREF_ACCOUNT_NAME);
            String sentMessagId = "";
            try {
                mimeMessage = createEmail(recipient, accountName, subject, body);
                // An IOException from sending is not caught here. It reaches doInBackground, which
                // records it and cancels.
                sentMessagId = sendMessage(mService, user, mimeMessage);
            } catch (MessagingException e) {
                // Reported like any other failure: onCancelled shows the error itself.
                mLastError = e;
                cancel(true);
            }
            return sentMessagId;
        }

        private String sendMessage(Gmail service,
                                   String userId,
                                   MimeMessage email)
                throws MessagingException, IOException {
            // send returns the stored message, and its id is what the task hands to onPostExecute.
            Message message = createMessageWithEmail(email);
            message = service.users().messages().send(userId, message).execute();

            System.out.println("Message id: " + message.getId());
            System.out.println(message.toPrettyString());
            return message.getId();
        }

        private MimeMessage createEmail(String to,
                                        String from,
                                        String subject,
                                        String bodyText)
                throws MessagingException {
            // The session is only needed to build the MIME message. The message is not sent
            // through it; the Gmail API carries it instead.
            Properties props = new Properties();
            Session session = Session.getDefaultInstance(props, null);

            MimeMessage email = new MimeMessage(session);

            email.setFrom(new InternetAddress(from));
            // InternetAddress.parse splits the comma-separated recipient string. Putting all
            // recipients in BCC keeps each of them from seeing the others.
            email.setRecipients(javax.mail.Message.RecipientType.BCC,
                    InternetAddress.parse(to));
            email.setSubject(subject);

            // The body text is the first part; a multipart is used even when there is no
            // attachment.
            Multipart multipart = new MimeMultipart();
            BodyPart body = new MimeBodyPart();
            body.setText(bodyText);
            multipart.addBodyPart(body);

            // The file at fileName is read when the message is written out, and that same full
            // path is used as the attachment's file name.
            if (!activity.fileName.equals("")) {
                body = new MimeBodyPart();
                String filename = activity.fileName;
                DataSource source = new FileDataSource(filename);
                body.setDataHandler(new DataHandler(source));
                body.setFileName(filename);
                multipart.addBodyPart(body);
            }

            email.setContent(multipart);
            return email;
        }

        private Message createMessageWithEmail(MimeMessage emailContent)
                throws MessagingException, IOException {
            // The whole MIME message, headers and parts, is written to bytes. It is then stored,
            // URL-safe base64 encoded, in the raw field, the form the Gmail send call accepts.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            emailContent.writeTo(byteArrayOutputStream);
            String encodedEmail = Base64.encodeBase64URLSafeString(byteArrayOutputStream.toByteArray());
            com.google.api.services.gmail.model.Message message = new com.google.api.services.gmail.model.Message();
            message.setRaw(encodedEmail);
            return message;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(CustomerBillActivity.this);
            progressDialog.setMessage("Sending mails...");
            // Back can close the dialog, but a touch outside it cannot.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

        }

        @Override
        protected void onPostExecute(String output) {
            progressDialog.dismiss();
            if (output == null || output.length() == 0) {
                Utils.customMessage(CustomerBillActivity.this, "No results returned.");
            } else {
                Utils.customMessage(CustomerBillActivity.this, "Sent!");
            }
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after cancel(true), so the dialog must be dismissed
            // here as well.
            progressDialog.dismiss();
            if (mLastError != null) {
                // Play Services problems get the platform's resolution dialog, and missing consent
                // starts the consent screen under REQUEST_AUTHORIZATION. Any other error is shown
                // as text. A null mLastError means the task was cancelled without an error.
                if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                    showGooglePlayServicesAvailabilityErrorDialog(
                            ((GooglePlayServicesAvailabilityIOException) mLastError)
                                    .getConnectionStatusCode());
                } else if (mLastError instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) mLastError).getIntent(),
                            CustomerBillActivity.REQUEST_AUTHORIZATION);
                } else {
                    Utils.customMessage(CustomerBillActivity.this, "The following error occurred:\n"
                            + mLastError);
                    Log.v("Error", "" + mLastError);
                }
            } else {
                Utils.customMessage(CustomerBillActivity.this, "Request Cancelled.");
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        MenuItem menuItemCart = menu.findItem(R.id.action_notifications);
        MenuItem menuItemSearch = menu.findItem(R.id.action_search);
        MenuItem menuItemSort = menu.findItem(R.id.action_sort);
        MenuItem menuItemFilter = menu.findItem(R.id.action_filter);
        MenuItem menuItemAdd = menu.findItem(R.id.action_add);

        // Of the menu items looked up here, only search stays visible on this screen.
        menuItemSort.setVisible(false);
        menuItemAdd.setVisible(false);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItemSearch);
        // Typing goes to onQueryTextChange, so the list is filtered on each keystroke.
        searchView.setOnQueryTextListener(this);

        menuItemCart.setVisible(false);
        menuItemFilter.setVisible(false);

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; the search has
        // already run as the text changed.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        searchText = query.toLowerCase();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Resets all paging state so the new search starts from the first page at offset 0.
        isLoading = true;
        pastVisibleItems = 0;
        visibleItemCount = 0;
        totalItemCount = 0;
        previousTotal = 0;
        offset = 0;
        // The same lowercased text fills all five filter arguments of the query.
        Cursor c1 = dbHelper.getCustomersPagination(searchText, searchText, searchText, searchText, searchText, String.valueOf(offset), db);
        // show_customer_bill replaces the whole list rather than appending to it.
        show_customer_bill(c1);
        return true;
    }

    /**
     * Loads one page for the current search into arrayList, replacing what was there, and creates
     * the adapter on first use. The cursor is read on an io thread and closed there after its last
     * row.
     */
    private void show_customer_bill(Cursor c1) {
        Utils.showProgressBar(this);
        disposable.add(Observable.fromCallable(() -> {
            // Rows are read into a list of this load's own. The adapter reads arrayList, which is
            // refilled from it on the main thread in onNext.
            ArrayList<CustomerModel> rows = new ArrayList<>();
            while (c1.moveToNext()) {
                String customer_name = c1.getString(c1.getColumnIndex("cust_name"));
                String customer_mobile = c1.getString(c1.getColumnIndex("cust_mobile"));
                String customer_email = c1.getString(c1.getColumnIndex("cust_email"));
                String customer_address = c1.getString(c1.getColumnIndex("cust_address"));
                String date = c1.getString(c1.getColumnIndex("date"));
                String discount = c1.getString(c1.getColumnIndex("discount"));
                String id_incr = c1.getString(c1.getColumnIndex("id"));
                String product_list = c1.getString(c1.getColumnIndex("product_list"));
                String shop_address_list = c1.getString(c1.getColumnIndex("shopaddress_list"));
                String tax_list = c1.getString(c1.getColumnIndex("tax_list"));

                Type type = new TypeToken<ArrayList<CartModel>>() {
                }.getType();
                ArrayList<CartModel> cartModelArrayList = gson.fromJson(product_list, type);
                Type type2 = new TypeToken<ArrayList<ShopAddrsModel>>() {
                }.getType();
                ArrayList<ShopAddrsModel> shopAddrsModelArrayList = gson.fromJson(shop_address_list, type2);
                Type type3 = new TypeToken<ArrayList<TaxModel>>() {
                }.getType();
                ArrayList<TaxModel> taxModelArrayList = gson.fromJson(tax_list, type3);

                CustomerModel customerModel = new CustomerModel();
                customerModel.setName(customer_name);
                customerModel.setMob_numb(customer_mobile);
                customerModel.setAddress(customer_address);
                customerModel.setEmail(customer_email);
                customerModel.setDiscount(discount);
                customerModel.setDate(date);
                customerModel.setId(id_incr);
                customerModel.setPro_list(cartModelArrayList);
                customerModel.setShopAddressList(shopAddrsModelArrayList);
                customerModel.setTaxList(taxModelArrayList);
                rows.add(customerModel);
            }
            c1.close();
            return rows;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                subscribeWith(new DisposableObserver<ArrayList<CustomerModel>>() {
                    @Override
                    public void onNext(ArrayList<CustomerModel> customerModels) {
                        // Clearing and refilling keeps the adapter's reference valid, since the
                        // adapter was built over this same list object.
                        arrayList.clear();
                        arrayList.addAll(customerModels);
                        // The first load to deliver creates and attaches the adapter, even when a
                        // search started before it did. Every later load reuses it and only
                        // refreshes it.
                        if (recyclerViewAdapder == null) {
                            recyclerViewAdapder = new RecyclerViewAdapder(CustomerBillActivity.this, arrayList);
                            recyclerView.setAdapter(recyclerViewAdapder);

                        } else {
                            recyclerViewAdapder.notifyDataSetChanged();
                        }
                        Utils.hideProgressBar();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the old list stays as it was, and only a message is shown.
                        Utils.customMessage(CustomerBillActivity.this, "Something went wrong...");
                        Utils.hideProgressBar();
                    }

                    @Override
                    public void onComplete() {

                    }
                }));

    }

    /**
     * Created by the first completed show_customer_bill load and reused afterwards; it is null
     * before then.
     */
    RecyclerViewAdapder recyclerViewAdapder;

    /**
     * Binds each customer row and wires its click, long-press delete, WhatsApp, email and tick
     * handlers. Binding highlights the search match in the row's fields, restores its tick from
     * sparseArray and fills a nested list of the bill's products. It works on the activity's
     * arrayList object and writes ticked numbers and emails into the activity's cart.
     */
    public class RecyclerViewAdapder extends RecyclerView.Adapter<RecyclerViewAdapder.MyViewHolder> {
        CustomerBillActivity billActivity;
        ArrayList<CustomerModel> arrayListAdptr;
        /**
         * Tick state keyed by numeric customer id rather than by position, so ticks survive row
         * recycling, new pages and removals. Ids must parse as integers.
         */
        private SparseBooleanArray sparseArray = new SparseBooleanArray();
        /**
         * When set, rows bound without an entry in sparseArray are stored as unticked; checkAll
         * does the same with ticked.
         */
        private boolean unCheckAll = false;
        private boolean checkAll = false;
        /**
         * Brings the target row to the top of the list when the select-all text scrolls back to
         * it.
         */
        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(CustomerBillActivity.this) {
            @Override
            protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };
        RecyclerNestedAdapter nestedAdapter;

        @Override
        public RecyclerViewAdapder.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_customer_bill, parent, false);
            return new MyViewHolder(listItem);
        }


        public RecyclerViewAdapder(CustomerBillActivity billActivity, ArrayList<CustomerModel> arrayList) {
            this.billActivity = billActivity;
            this.arrayListAdptr = arrayList;
        }


        @Override
        public void onBindViewHolder(RecyclerViewAdapder.MyViewHolder holder, int position) {
            final CustomerModel currentList = arrayListAdptr.get(position);
            // Records the row's current index in the model; the nested list's long-press delete
            // uses it to find the row.
            currentList.setCust_position(position);
            SpannableString text_String = new SpannableString(currentList.getName());
            // Both sides are lowercased, so the match ignores case. When the text is absent,
            // indexOf gives -1 and the string stays plain. Example: searching 98 in mobile
            // 9812345670 gives index 0, so its first two characters turn bold black.
            int indexOfKeyword = currentList.getName().toLowerCase().indexOf(searchText.toLowerCase());
            hightLightText(text_String, indexOfKeyword, searchText);
            holder.text_name.setText(text_String);

            SpannableString mobile_String = new SpannableString(currentList.getMob_numb());
            int indexOfKeywordMobile = currentList.getMob_numb().toLowerCase().indexOf(searchText.toLowerCase());
            hightLightText(mobile_String, indexOfKeywordMobile, searchText);
            holder.text_mob.setText(mobile_String);

            SpannableString customer_email_String = new SpannableString(currentList.getEmail());
            int indexOfKeywordCustEmail = currentList.getEmail().toLowerCase().indexOf(searchText.toLowerCase());
            hightLightText(customer_email_String, indexOfKeywordCustEmail, searchText);
            holder.text_customer_email.setText(customer_email_String);

            SpannableString address_String = new SpannableString(currentList.getAddress());
            int indexOfKeywordAddress = currentList.getAddress().toLowerCase().indexOf(searchText.toLowerCase());
            hightLightText(address_String, indexOfKeywordAddress, searchText);
            holder.text_address.setText(address_String);

            SpannableString date_String = new SpannableString(currentList.getDate());
            int indexOfKeywordDate = currentList.getDate().toLowerCase().indexOf(searchText.toLowerCase());
            hightLightText(date_String, indexOfKeywordDate, searchText);
            holder.text_date.setText(date_String);


            // Rows not yet in sparseArray take the state of the last select-all or clear-all
            // action; rows already there keep their own tick.
            if (checkAll && sparseArray.indexOfKey(Integer.parseInt(currentList.getId())) < 0)
                sparseArray.put(Integer.parseInt(currentList.getId()), true);

            if (unCheckAll && sparseArray.indexOfKey(Integer.parseInt(currentList.getId())) < 0)
                sparseArray.put(Integer.parseInt(currentList.getId()), false);

            // A row with no entry reads as unticked.
            if (!sparseArray.get(Integer.parseInt(currentList.getId()), false)) {
                holder.num_checkbox.setChecked(false);
            } else {
                holder.num_checkbox.setChecked(true);
            }

            // The holder's nested list is rebuilt on each bind because holders are reused for
            // other customers.
            holder.arraylist_nested.clear();
            for (CartModel cartModel : currentList.getPro_list()) {
                NestedMobModel nestedMobModel = new NestedMobModel();
                nestedMobModel.setHeadset_name(cartModel.getHeadset_name());
                nestedMobModel.setPrice(cartModel.getPrice());
                // Each product keeps a link to its customer, so the nested row's click and long
                // press act on the whole bill.
                nestedMobModel.setCustomerModel(currentList);
                holder.arraylist_nested.add(nestedMobModel);
            }


            // A new nested adapter is built over the rebuilt list on every bind, and the holder's
            // layout manager is attached here rather than in the holder.
            nestedAdapter = new RecyclerNestedAdapter(billActivity, holder.arraylist_nested);
            holder.rv_nested.setLayoutManager(holder.layoutManager_nested);
            holder.rv_nested.setAdapter(nestedAdapter);

            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(billActivity, GenerateBillActivity.class);
                // The whole CustomerModel is passed to the bill screen as an extra.
                intent.putExtra("CustomerModel", currentList);
                startActivity(intent);

            });

            holder.itemView.setOnLongClickListener(v -> {
                // position is the one captured at this bind. The rebinds that dialogue triggers
                // after a deletion refresh it for the rows that follow.
                dialogue(currentList.getId(), position);
                return false;
            });

        }

        /**
         * Adds the mobile number and email of every loaded customer to the cart on an io thread;
         * the result and any error are ignored.
         */
        private void backGroundTAsk() {
            disposable.add(Observable.fromCallable(() -> {
                for (int i = 0; i < billActivity.arrayList.size(); i++) {
                    cart.insert_number(arrayList.get(i).getMob_numb());
                    cart.insert_email(arrayList.get(i).getEmail());
                }
                return "success";
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                    subscribeWith(new DisposableObserver<String>() {
                        @Override
                        public void onComplete() {
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onNext(String s) {
                        }
                    }));
        }

        /**
         * Colours the searchText.length() characters starting at indexOfText black and makes them
         * bold. A negative index, meaning no match, leaves the string unchanged.
         */
        private void hightLightText(SpannableString string, int indexOfText, String searchText) {
            if (indexOfText >= 0) {
                string.setSpan(new ForegroundColorSpan(Color.BLACK), indexOfText, indexOfText + searchText.length(), 0);
                string.setSpan(new StyleSpan(Typeface.BOLD), indexOfText, indexOfText + searchText.length(), 0);
            }


        }

        @Override
        public int getItemCount() {
            return arrayListAdptr.size();
        }

        /**
         * Views of one customer row. Its click handlers are set once here and look the row up with
         * getAdapterPosition at click time, so they follow the row after insertions and removals.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            RecyclerNestedAdapter nestedAdapter;
            TextView text_name, text_mob, text_date, text_address;
            RecyclerView rv_nested;
            ArrayList<NestedMobModel> arraylist_nested;
            RecyclerView.LayoutManager layoutManager_nested;
            CheckBox num_checkbox;
            TextView text_customer_email;
            ImageView iv_watsApp, iv_email;

            public MyViewHolder(View customCardView) {
                super(customCardView);
                text_name = customCardView.findViewById(R.id.text_customer_name);
                text_mob = customCardView.findViewById(R.id.text_cust_mobile);
                text_date = customCardView.findViewById(R.id.text_date);
                text_address = customCardView.findViewById(R.id.text_address);
                rv_nested = customCardView.findViewById(R.id.rv_nested);
                arraylist_nested = new ArrayList<>();
                rv_nested.setAdapter(nestedAdapter);
                rv_nested.setHasFixedSize(true);
                layoutManager_nested = new LinearLayoutManager(billActivity);
                num_checkbox = customCardView.findViewById(R.id.num_checkbox);
                text_customer_email = customCardView.findViewById(R.id.text_customer_email);
                iv_watsApp = customCardView.findViewById(R.id.iv_watsapp);
                iv_email = customCardView.findViewById(R.id.iv_email);

                iv_watsApp.setOnClickListener(v -> {
                    // Shop details come from the first row of the settings table; the cursor is
                    // closed after either branch.
                    Cursor getCursorSettings = billActivity.dbHelper.getSettingsStatus(billActivity.dbHelper.getReadableDatabase());
                    if (getCursorSettings.moveToFirst()) {
                        String shop_address = getCursorSettings.getString(getCursorSettings.getColumnIndex("address"));
                        String shop_mobile = getCursorSettings.getString(getCursorSettings.getColumnIndex("mobile"));
                        String shop_email = getCursorSettings.getString(getCursorSettings.getColumnIndex("email"));
                        String shop_name = getCursorSettings.getString(getCursorSettings.getColumnIndex("shop_name"));
                        String shop_gstin = getCursorSettings.getString(getCursorSettings.getColumnIndex("gstin"));

                        // The message is two blank lines followed by the shop name, address,
                        // mobile and email, plus a GSTIN line only when one is stored. With no
                        // settings row, the text is empty.
                        sendToWhatsApp(arrayListAdptr.get(getAdapterPosition()).getMob_numb(), ("\n"
                                + "\n" + shop_name + "\n" + shop_address + "\n" +
                                shop_mobile + "\n" + shop_email) + (!shop_gstin.isEmpty() ? "\n" + "GSTIN: " + shop_gstin :
                                ""));
                    } else
                        sendToWhatsApp(arrayListAdptr.get(getAdapterPosition()).getMob_numb(), "");
                    getCursorSettings.close();
                });
                iv_email.setOnClickListener(v -> {
                    Cursor getCursorSettings = billActivity.dbHelper.getSettingsStatus(billActivity.dbHelper.getReadableDatabase());
                    if (getCursorSettings.moveToFirst()) {
                        String shop_address = getCursorSettings.getString(getCursorSettings.getColumnIndex("address"));
                        String shop_mobile = getCursorSettings.getString(getCursorSettings.getColumnIndex("mobile"));
                        String shop_email = getCursorSettings.getString(getCursorSettings.getColumnIndex("email"));
                        String shop_name = getCursorSettings.getString(getCursorSettings.getColumnIndex("shop_name"));
                        String shop_gstin = getCursorSettings.getString(getCursorSettings.getColumnIndex("gstin"));
                        // Without a settings row, the email app opens with empty shop fields.
                        sendEmailByClient(arrayListAdptr.get(getAdapterPosition()).getEmail(), shop_name, shop_address, shop_mobile, shop_email, shop_gstin);
                    } else
                        sendEmailByClient(arrayListAdptr.get(getAdapterPosition()).getEmail(), "", "", "", "", "");
                    getCursorSettings.close();
                });

                num_checkbox.setOnClickListener(v -> {
                    // The tick is decided from sparseArray, not from the checkbox's own state, and
                    // the checkbox is set to match. Ticking records endPosition and adds the
                    // number and email to the cart; unticking removes them.
                    if (!sparseArray.get(Integer.parseInt(arrayListAdptr.get(getAdapterPosition()).getId()), false)) {
                        endPosition = getAdapterPosition();
                        num_checkbox.setChecked(true);
                        sparseArray.put(Integer.parseInt(arrayListAdptr.get(getAdapterPosition()).getId()), true);
                        cart.insert_number(arrayListAdptr.get(getAdapterPosition()).getMob_numb());
                        cart.insert_email(arrayListAdptr.get(getAdapterPosition()).getEmail());
                    } else {
                        num_checkbox.setChecked(false);

                        sparseArray.put(Integer.parseInt(arrayListAdptr.get(getAdapterPosition()).getId()), false);
                        cart.remove_sngle(arrayListAdptr.get(getAdapterPosition()).getMob_numb());
                        cart.remove_sngle_email(arrayListAdptr.get(getAdapterPosition()).getEmail());
                    }

                });

                // Clears every selection and scrolls back to the last checked row
                billActivity.text_select_all.setOnClickListener(v -> {
                    // Each new holder sets this listener again, so the one from the most recent
                    // holder is active, acting on this one adapter. Clearing sparseArray and
                    // setting unCheckAll makes every row, visible or loaded later, bind unticked,
                    // and the cart's lists are emptied to match.
                    sparseArray.clear();
                    unCheckAll = true;
                    checkAll = false;
                    cart.contents_number().clear();
                    cart.contents_email().clear();
                    try {
                        // The scroll is wrapped so that a failure there still lets the list
                        // refresh below.
                        smoothScroller.setTargetPosition(endPosition);
                        billActivity.layoutManagerMain.startSmoothScroll(smoothScroller);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Rebinds the rows so every checkbox shows unticked.
                    notifyDataSetChanged();
                });

            }
        }

        /**
         * Lists the products of one bill as name and price rows. A click opens that bill, and a
         * long press offers to delete the whole customer from the outer list.
         */
        public class RecyclerNestedAdapter extends RecyclerView.Adapter<RecyclerNestedAdapter.MyViewHolder> {
            Context context;
            ArrayList<NestedMobModel> arrayListNestedAdptr;

            public RecyclerNestedAdapter(Context context, ArrayList<NestedMobModel> arraylist_nested) {
                this.context = context;
                this.arrayListNestedAdptr = arraylist_nested;
            }

            @Override
            public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nested_layout, parent, false);
                return new MyViewHolder(listItem);
            }

            @Override
            public void onBindViewHolder(MyViewHolder holder, int position) {
                final NestedMobModel currentList = arrayListNestedAdptr.get(position);
                holder.text_mob_name.setText(currentList.getHeadset_name());
                holder.text_price.setText(currentList.getPrice());

                holder.itemView.setOnClickListener(v -> {
                    Intent intent = new Intent(context, GenerateBillActivity.class);
                    // The parent customer goes to the bill screen, the same as a click on the
                    // outer row.
                    intent.putExtra("CustomerModel", currentList.getCustomerModel());
                    context.startActivity(intent);
                });

                holder.itemView.setOnLongClickListener(v -> {
                    dialogueNested(currentList.getCustomerModel().getId(), currentList.getCustomerModel().getCust_position());
                    return false;
                });
            }

            /**
             * cust_position is the index recorded at the outer row's last bind.
             */
            private void dialogueNested(final String id, int cust_position) {
                new AlertDialog.Builder(context).setMessage("Are you sure, you want to delete?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DbHelper dbHelper = DbHelper.getInstance(getApplicationContext());
                                SQLiteDatabase db = dbHelper.getWritableDatabase();
                                // The list changes only when the database reports a deleted row.
                                if (dbHelper.deletRowCustomer(db, id) > 0) {
                                    // arrayList is the outer adapter's list, so removing here and
                                    // notifying recyclerViewAdapder keeps the two in step. The
                                    // range change rebinds the following rows, so their stored
                                    // positions move down by one.
                                    arrayList.remove(cust_position);
                                    recyclerViewAdapder.notifyItemRemoved(cust_position);
                                    recyclerViewAdapder.notifyItemRangeChanged(cust_position, arrayList.size());
                                }
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }

            @Override
            public int getItemCount() {
                return arrayListNestedAdptr.size();
            }

            public class MyViewHolder extends RecyclerView.ViewHolder {
                TextView text_mob_name, text_price;

                public MyViewHolder(View itemView) {
                    super(itemView);
                    text_mob_name = itemView.findViewById(R.id.text_nested_headset_name);
                    text_price = itemView.findViewById(R.id.text_nested_price);

                }
            }
        }

        private void sendEmailByClient(String recipient, String shop_name, String shop_address,
                                       String shop_mobile, String shop_email, String shop_gstin) {
            // ACTION_SENDTO with a mailto URI limits the chooser to email apps.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", recipient, null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
            // Shop name, address, mobile and email on separate lines, plus a GSTIN line only when
            // one is given.
            String send_string = shop_name + "\n" + shop_address + "\n" +
                    shop_mobile + "\n" + shop_email + (!shop_gstin.isEmpty() ? "\n" + "GSTIN: " + shop_gstin : "");
            emailIntent.putExtra(Intent.EXTRA_TEXT,
                    send_string);
            try {
                billActivity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(billActivity, "There are no email clients installed.",
                        Toast.LENGTH_SHORT).show();
            }

        }

        /**
         * Asks for confirmation, then deletes the customer with this id and removes the row at
         * position. Nothing changes when the database deletes no row.
         */
        private void dialogue(final String id, int position) {
            new AlertDialog.Builder(billActivity).setMessage("Are you sure you want to delete?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            int s = dbHelper.deletRowCustomer(db, id);
                            if (s > 0) {
                                arrayListAdptr.remove(position);
                                notifyItemRemoved(position);
                                // Rebinding from position onward gives the following rows their
                                // new indexes, which their long-press handlers and cust_position
                                // rely on.
                                notifyItemRangeChanged(position, arrayListAdptr.size());
                            }
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            }).show();
        }

        /**
         * Opens a WhatsApp chat link for the number with the fixed prefix 91 before it and the
         * text URL-encoded as UTF-8. setPackage limits the intent to the com.whatsapp app. If that
         * app cannot take the intent, nothing is started, and any exception is shown as a toast.
         */
        private void sendToWhatsApp(String mob_num, String send_string) {
            PackageManager packageManager = billActivity.getPackageManager();
            Intent watsapp = new Intent(Intent.ACTION_VIEW);
            try {
                String url = "https://api.whatsapp.com/send?phone=" + "91" + mob_num + "&text=" + URLEncoder.encode(send_string, "UTF-8");
                watsapp.setPackage("com.whatsapp");
                watsapp.setData(Uri.parse(url));
                if (watsapp.resolveActivity(packageManager) != null) {
                    billActivity.startActivity(watsapp);
                }
            } catch (Exception e) {
                Toast.makeText(billActivity, "" + e.toString(), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Appends the given customers to the adapter's list, which is also the activity's
         * arrayList, and refreshes every row.
         */
        public void addCustomers(ArrayList<CustomerModel> list) {
            for (CustomerModel temp : list) {
                arrayListAdptr.add(temp);

            }
            notifyDataSetChanged();
        }


    }

    /**
     * Shows the Play Services dialog for the given status code; its outcome comes back under
     * REQUEST_GOOGLE_PLAY_SERVICES.
     */
    void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        Dialog dialog = apiAvailability.getErrorDialog(
                CustomerBillActivity.this, connectionStatusCode,
                REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Empties the cart's number and email lists, so ticks do not carry over once this screen
        // is gone.
        cart.contents_number().clear();
        cart.contents_email().clear();
        if (disposable != null) {
            // clear disposes every load still running, so no onNext reaches the destroyed
            // activity.
            if (!disposable.isDisposed())
                disposable.clear();
        }
        Utils.freeMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_notifications) {
            startActivity(new Intent(this, CartActivity.class));
        }
        // Up closes the screen. True is returned for every item, so none falls through to default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            super.onBackPressed();
        }
        return true;
    }


}
