/*
 * Shows stored enquiries in pages of 20 rows from DbHelper.getFilteredEnquiry, filters them by a
 * search query, and sends mail to selected contacts through the Gmail API. fetchData fills the
 * first page, performPagination appends the page at offset when the scroll listener asks for it,
 * and filteredData replaces the list when the query changes. All three loaders read rows on an io
 * thread and change arrayList, which the adapter also holds, only on the main thread.
 * DialogEnquiry reads listEnquiry, login_email, disposable and the database from here, and calls
 * makeReqObj before executing makeRequestTask. mCredential is built in onCreate only when an
 * account name is stored.
 */
package com.solletor.mobileshop;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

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
import com.google.api.services.gmail.model.Message;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Implements OnQueryTextListener so every change to the toolbar search text reloads the list from
 * the first page.
 */
public class EnquiryActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    RecyclerView recyclerView;
    TextView text_select_all;
    DbHelper dbHelper;
    ArrayList<EnquiryModel> arrayList;
    RecyclerAdapterEnquiry adapterEnquiry;
    SQLiteDatabase database_read, database_write;
    /**
     * Chooses between creating the adapter and notifying the existing one when fetchData delivers.
     */
    boolean isFirstRv = true;
    String search_text = "";
    /**
     * Holds the contact selection that DialogEnquiry reads phone numbers and emails from.
     */
    ListEnquiry listEnquiry = new ListEnquiry();
    boolean onFirstAddUser = false;
    boolean onFirst = false;
    /**
     * Collects every load and the dialog's mail subscription so onDestroy can stop them together.
     */
    CompositeDisposable disposable = new CompositeDisposable();
    /**
     * An empty value means the mail is built without an attachment.
     */
    String fileName = "";

    //variables for pagination
    boolean isLoading = true;
    /**
     * previousTotal is the item count seen when the last page was armed; the others are refreshed
     * on each scroll event.
     */
    int pastVisibleItems, visibleItemCount, totalItemCount, previousTotal = 0;
    /**
     * viewThreshold is how close to the end, in items, a scroll must come to ask for a page;
     * offset is the row offset passed to getFilteredEnquiry and grows by 20 per page.
     */
    int viewThreshold = 20, offset = 0;
    /**
     * Lets only one page request run at a time; performPagination sets it back to true when its
     * load ends, with or without error.
     */
    boolean isFirstScroll = true;
    EditText edt_messages;
    /**
     * Account name from SharedPrefManager; null blocks the mail path in DialogEnquiry.
     */
    String login_email;

    /**
     * Stays null when no account name is stored.
     */
    GoogleAccountCredential mCredential;
    MakeRequestTask makeRequestTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enquiry);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arow);
        getSupportActionBar().setTitle("Enquiry");

        // The readable and writable handles come from the one shared helper.
        dbHelper = DbHelper.getInstance(getApplicationContext());
        database_read = dbHelper.getReadableDatabase();
        database_write = dbHelper.getWritableDatabase();
        text_select_all = findViewById(R.id.text_select_all);
        arrayList = new ArrayList<>();
        recyclerView = findViewById(R.id.rv_enquiry);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The progress bar is hidden by fetchData's onNext or onError.
        Utils.showProgressBar(this);
        // The first page is loaded with the empty search text at offset 0.
        fetchData(dbHelper.getFilteredEnquiry(search_text, String.valueOf(offset), database_read));

        login_email = SharedPrefManager.getInstance(getApplicationContext()).getAddOrSell(SharedPrefManager.PREF_ACCOUNT_NAME);
        if (login_email != null) {
            // Requests only the gmail.send scope, with exponential back-off on retries.
            mCredential = GoogleAccountCredential.usingOAuth2(this, Arrays.asList(SCOPES))
                    .setBackOff(new ExponentialBackOff());
            mCredential.setSelectedAccountName(login_email);
        }

        findViewById(R.id.text_send_add).setOnClickListener(v -> {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Passing this gives the dialog the activity directly, without waiting for onCreate.
            DialogFragment fragment_dialog = new DialogEnquiry(this);
            fragment_dialog.show(ft, "ADD_UPDATE_DIALOG");
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: 20 rows loaded, 8 on screen, first visible position 0. On a downward
                // scroll, 20 > previousTotal 0 arms loading and sets previousTotal to 20, and 20 -
                // 8 = 12 <= 0 + 20 asks for the page at offset 20. If a page adds no rows, the
                // total never exceeds previousTotal, so no further page is asked for until
                // onQueryTextChange resets the counters.
                visibleItemCount = recyclerView.getLayoutManager().getChildCount();
                totalItemCount = recyclerView.getLayoutManager().getItemCount();
                pastVisibleItems = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                // Only downward scrolls are considered.
                if (dy > 0) {
                    if (isLoading) {
                        if (totalItemCount > previousTotal) {
                            isLoading = false;
                            previousTotal = totalItemCount;
                        }
                    }

                    if (!isLoading) {
                        if ((totalItemCount - visibleItemCount) <= (pastVisibleItems + viewThreshold)) {
                            if (isFirstScroll) {
                                isFirstScroll = false;
                                // offset is raised before the load starts because
                                // performPagination reads it on the io thread.
                                offset += 20;
                                performPagination();
                                // Loading stays armed until the inserted rows raise totalItemCount
                                // above previousTotal.
                                isLoading = true;
                            }
                        }
                    }
                }
            }
        });
    }

    void makeReqObj() {
        // The credential is mCredential, which is non-null only when login_email was set in
        // onCreate.
        makeRequestTask = new MakeRequestTask(this, mCredential);
    }

    /**
     * Reads the cursor on an io thread and closes the cursor there, so the caller must not use it
     * afterwards. arrayList is cleared and refilled on the main thread once the rows are read.
     */
    public void fetchData(Cursor c) {
        disposable.add(Observable.fromCallable(() -> {
            ArrayList<EnquiryModel> rows = new ArrayList<>();
            while (c.moveToNext()) {
                EnquiryModel currentEnquiry = new EnquiryModel(c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("mobile")),
                        c.getString(c.getColumnIndex("email")), c.getString(c.getColumnIndex("date")),
                        c.getString(c.getColumnIndex("description")), c.getInt(c.getColumnIndex("id")));

                rows.add(currentEnquiry);
            }
            c.close();
            return rows;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ArrayList<EnquiryModel>>() {
                    @Override
                    public void onNext(ArrayList<EnquiryModel> data) {
                        if (!arrayList.isEmpty()) {
                            arrayList.clear();
                        }
                        arrayList.addAll(data);
                        // isFirstRv is never cleared, so every load builds a new adapter over
                        // arrayList itself.
                        if (isFirstRv) {
                            // The adapter keeps a reference to arrayList itself, so the later
                            // clear and addAll calls in the other loaders show once they notify
                            // it.
                            adapterEnquiry = new RecyclerAdapterEnquiry(EnquiryActivity.this, arrayList);
                            recyclerView.setAdapter(adapterEnquiry);
                            Utils.hideProgressBar();
                        } else {
                            adapterEnquiry.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Utils.hideProgressBar();
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem item_noti = menu.findItem(R.id.action_notifications);
        MenuItem item_search = menu.findItem(R.id.action_search);
        MenuItem item_sort = menu.findItem(R.id.action_sort);
        MenuItem item_filter = menu.findItem(R.id.action_filter);
        MenuItem item_add = menu.findItem(R.id.action_add);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item_search);
        // Query changes go to onQueryTextChange on this activity.
        searchView.setOnQueryTextListener(this);

        item_sort.setVisible(false);
        item_noti.setVisible(false);
        item_sort.setVisible(false);
        // item_add stays visible and is handled in onOptionsItemSelected.
        item_filter.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the dialog for adding an enquiry, with this activity passed in.
        if (item.getItemId() == R.id.action_add) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            DialogFragment fragment_dialog = new AddDialogEnquiry(this);
            fragment_dialog.show(ft, "tag");
        }

        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // true is returned for every item, handled or not.
        return true;
    }

    /**
     * Loads the page at offset on an io thread and appends its rows to arrayList on the main
     * thread.
     */
    public void performPagination() {
        Utils.showProgressBar(this);
        disposable.add(Observable.fromCallable(() -> {
            // search_text and offset are read when the callable runs on the io thread, not when
            // this method is called.
            Cursor c = dbHelper.getFilteredEnquiry(search_text, String.valueOf(offset), database_read);
            ArrayList<EnquiryModel> rows = new ArrayList<>();
            while (c.moveToNext()) {
                EnquiryModel currentEnquiry = new EnquiryModel(c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("mobile")),
                        c.getString(c.getColumnIndex("email")), c.getString(c.getColumnIndex("date")),
                        c.getString(c.getColumnIndex("description")), c.getInt(c.getColumnIndex("id")));

                rows.add(currentEnquiry);
            }
            c.close();
            return rows;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ArrayList<EnquiryModel>>() {
                    @Override
                    public void onNext(ArrayList<EnquiryModel> data) {
                        // The last page may hold fewer than 20 rows, or none.
                        arrayList.addAll(data);
                        // Example: with 20 rows shown and a page of 20, arrayList grows to 40 and
                        // positions 20 to 39 are reported as inserted; an empty page reports a
                        // range of size 0.
                        adapterEnquiry.notifyItemRangeInserted(arrayList.size() - data.size(), data.size());
                        // Lets the scroll listener ask for the next page again.
                        isFirstScroll = true;
                        Utils.hideProgressBar();
                    }

                    @Override
                    public void onError(Throwable e) {
                        isFirstScroll = true;
                        Utils.hideProgressBar();
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; the list already
        // follows each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String searchText) {
        // The lowered text is stored for performPagination, which reads search_text.
        search_text = searchText.toLowerCase();
        // Resetting the scroll counters and offset makes paging start over for the new query: with
        // previousTotal 0, the first page's rows arm loading again on the next downward scroll.
        isLoading = true;
        pastVisibleItems = 0;
        visibleItemCount = 0;
        totalItemCount = 0;
        previousTotal = 0;
        offset = 0;

        filteredData(search_text);
        return true;
    }

    public void filteredData(String searchText) {
        Utils.showProgressBar(this);

        // Old rows disappear at once while the new query loads; onNext below assumes fetchData has
        // already created adapterEnquiry.
        if (!arrayList.isEmpty()) {
            arrayList.clear();
            adapterEnquiry.notifyDataSetChanged();
        }

        disposable.add(Observable.fromCallable(() -> {
            // offset was reset to 0 by onQueryTextChange, so this reads the first page of the new
            // query.
            Cursor c = dbHelper.getFilteredEnquiry(searchText, String.valueOf(offset), database_read);
            ArrayList<EnquiryModel> rows = new ArrayList<>();
            while (c.moveToNext()) {
                EnquiryModel currentEnquiry = new EnquiryModel(c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("mobile")),
                        c.getString(c.getColumnIndex("email")), c.getString(c.getColumnIndex("date")),
                        c.getString(c.getColumnIndex("description")), c.getInt(c.getColumnIndex("id")));

                rows.add(currentEnquiry);
            }
            c.close();
            return rows;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ArrayList<EnquiryModel>>() {
                    @Override
                    public void onNext(ArrayList<EnquiryModel> data) {
                        // A search typed while this one loaded may have filled the list already.
                        arrayList.clear();
                        arrayList.addAll(data);
                        adapterEnquiry.notifyDataSetChanged();
                        Utils.hideProgressBar();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Utils.hideProgressBar();
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    /**
     * A non-static inner task, so it also reaches the outer activity's resources, preferences and
     * dialogs.
     */
    public class MakeRequestTask extends AsyncTask<String, Void, String> {
        private Gmail mService = null;
        private Exception mLastError = null;
        private EnquiryActivity activity;
        ProgressDialog progressDialog;

        MakeRequestTask(EnquiryActivity activity, GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            // The service is authorised with the credential passed in and is named after the
            // app_name string.
            mService = new Gmail.Builder(transport, jsonFactory, credential)
                    .setApplicationName(getResources().getString(R.string.app_name))
                    .build();
            this.activity = activity;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // The arguments arrive as recipient, subject, body, matching DialogEnquiry's
                // execute call.
                return getDataFromApi(strings[0], strings[1], strings[2]);
            } catch (Exception e) {
                mLastError = e;
                // cancel(true) makes the AsyncTask deliver to onCancelled instead of
                // onPostExecute, where mLastError picks the error handling.
                cancel(true);
                return null;
            }
        }

        private String getDataFromApi(String recipient, String subject, String message) throws IOException {
            // The sender is read again from the same preference key as login_email.
            String sender = SharedPrefManager.getInstance(getApplicationContext()).getAddOrSell(SharedPrefManager.PREF_ACCOUNT_NAME);
            String sent_message_id = "";

            try {
                MimeMessage mimeMessage = createEmail(recipient, sender, subject, message);
                sent_message_id = sendMessage(mService, "me", mimeMessage);
            } catch (MessagingException e) {
                e.printStackTrace();
            }

            return sent_message_id;
        }

        /**
         * Send an email from the user's mailbox to its recipient.
         *
         * @param service Authorized Gmail API instance.
         * @param userId  User's email address. The special value "me"
         *                can be used to indicate the authenticated user.
         * @param email   Email to be sent.
         */
        private String sendMessage(Gmail service,
                                   String userId,
                                   MimeMessage email)
                throws MessagingException, IOException {
            Message message = createMessageWithEmail(email);
            // execute() blocks on the network call, so this must run off the main thread, as it
            // does inside doInBackground.
            message = service.users().messages().send(userId, message).execute();

            System.out.println("Message id: " + message.getId());
            System.out.println(message.toPrettyString());
            // The id of the sent message becomes the task result that onPostExecute checks.
            return message.getId();
        }


        /**
         * Create a MimeMessage using the parameters provided.
         *
         * @param to       email address of the receiver
         * @param from     email address of the sender, the mailbox account
         * @param subject  subject of the email
         * @param bodyText body text of the email
         * @return the MimeMessage to be used to send email
         * @throws MessagingException
         */
        private MimeMessage createEmail(String to,
                                        String from,
                                        String subject,
                                        String bodyText) throws MessagingException {
            Properties props = new Properties();
            // The session only serves to build and serialise the message; sending goes through the
            // Gmail API, so no mail properties are set.
            Session session = Session.getDefaultInstance(props, null);

            MimeMessage email = new MimeMessage(session);

            email.setFrom(new InternetAddress(from));
            // Every recipient is placed in BCC, so no recipient sees the others;
            // InternetAddress.parse splits the comma-separated string into separate addresses.
            email.setRecipients(javax.mail.Message.RecipientType.BCC, InternetAddress.parse(to));
            email.setSubject(subject);

            Multipart multipart = new MimeMultipart();

            MimeBodyPart textBody = new MimeBodyPart();
            textBody.setText(bodyText);
            multipart.addBodyPart(textBody);

            // With a non-empty fileName, the file at that path is added as a second body part, and
            // the path is also used as its file name.
            if (!activity.fileName.equals("")) {
                MimeBodyPart attachmentPart = new MimeBodyPart();
                String file_path = activity.fileName;
                DataSource source = new FileDataSource(file_path);
                attachmentPart.setDataHandler(new DataHandler(source));
                attachmentPart.setFileName(file_path);
                multipart.addBodyPart(attachmentPart);
            }

            email.setContent(multipart);

            return email;
        }

        /**
         * Create a message from an email.
         *
         * @param email Email to be set to raw of message
         * @return Message containing base64url encoded email.
         * @throws IOException
         * @throws MessagingException
         */
        private Message createMessageWithEmail(MimeMessage email) throws MessagingException, IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole MIME message, headers and parts, is serialised before encoding.
            email.writeTo(bytes);
            // The Gmail API's raw field takes the message in URL-safe base64, which this
            // commons-codec call writes without padding.
            String encodedEmail = Base64.encodeBase64URLSafeString(bytes.toByteArray());
            Message message = new Message();
            message.setRaw(encodedEmail);
            return message;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground starts.
            progressDialog = new ProgressDialog(EnquiryActivity.this);
            progressDialog.setMessage("Sending mails...");
            // Back closes the progress dialog, but that does not cancel the task.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String output) {
            progressDialog.dismiss();
            // An empty id comes from the MessagingException path in getDataFromApi; a non-empty id
            // means Gmail accepted the message.
            if (output == null || output.length() == 0) {
                Utils.customMessage(EnquiryActivity.this, "No results returned.");
            } else {
                Utils.customMessage(EnquiryActivity.this, "Sent Successfully!");
            }
        }

        @Override
        protected void onCancelled() {
            progressDialog.dismiss();
            // mLastError is null when the task was cancelled by something other than
            // doInBackground's catch.
            if (mLastError != null) {
                if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                    // A Google Play services problem is handed to the error dialog below.
                    showGooglePlayServicesAvailabilityErrorDialog(
                            ((GooglePlayServicesAvailabilityIOException) mLastError)
                                    .getConnectionStatusCode());
                } else if (mLastError instanceof UserRecoverableAuthIOException) {
                    // The exception carries an intent that lets the user grant the gmail.send
                    // scope; it is started with REQUEST_AUTHORIZATION as the request code.
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) mLastError).getIntent(),
                            REQUEST_AUTHORIZATION);
                } else {
                    // Any other error is shown to the user and logged.
                    Utils.customMessage(EnquiryActivity.this, "The following error occurred:\n" + mLastError);
                    Log.v("Error", "" + mLastError);
                }
            } else {
                Utils.customMessage(EnquiryActivity.this, "Request Cancelled.");
            }
        }
    }

    /**
     * Request code used for the Play services error dialog.
     */
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    private static final int REQUEST_AUTHORIZATION = 37;
    private static final String[] SCOPES = {"https://www.googleapis.com/auth/gmail.send"};

    /**
     * Attempt to resolve a missing, out-of-date, invalid or disabled Google
     * Play Services installation via a user dialog, if possible.
     */
    void showGooglePlayServicesAvailabilityErrorDialog(int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // GoogleApiAvailability builds a dialog that lets the user resolve the given status code.
        Dialog dialog = apiAvailability.getErrorDialog(
                this,
                connectionStatusCode,
                REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // clear() disposes every pending load and mail subscription so none delivers to this
        // destroyed activity's views, and leaves the container usable.
        if (disposable != null) {
            if (!disposable.isDisposed()) {
                disposable.clear();
            }
        }
        Utils.freeMemory();
    }
}
