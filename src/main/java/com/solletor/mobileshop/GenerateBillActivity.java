/*
 * Builds an on-screen bill for one customer from the CustomerModel passed in the launching intent,
 * then turns that screen into a PDF that can be printed or emailed; a separate button sends a
 * thank-you text through a messaging app. onCreate fills the header, item rows, tax rows,
 * discount, totals and notes, and then waits for the first layout pass. The print and email
 * buttons share one path: check storage permission and media state, snapshot ll_pdflayout into a
 * bitmap, write the PDF on a background thread, and then open or send it. The fields print_email,
 * bitmap and file_name carry state between those steps.
 */
package com.solletor.mobileshop;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfWriter;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Its inner adapter renders the item rows of the bill. The activity itself handles the three
 * action buttons through onClick.
 */
public class GenerateBillActivity extends AppCompatActivity implements View.OnClickListener {
    RecyclerView rv_headset_bill;
    /**
     * Holds one row per cart item, with the net price already worked out. The adapter reads this
     * same list object.
     */
    ArrayList<FinalBillHeadsetModel> arrayList;
    TextView tx_shop_name, tx_address,tx_bill_date,tx_customer_name,tx_bill_total;
    RecyclerView rv_notes;

    TextView text_note,tx_discounts_perc,tx_sgst_perc,tx_cgst_perc;
    LinearLayout ll_pdflayout;
    /**
     * Snapshot of ll_pdflayout taken on the main thread in ImageToPdfRx and read by ImgtoPdf on
     * the io thread, so it must be set before the PDF is written.
     */
    Bitmap  bitmap;
    CustomerModel customerModel;
    TextView tx_bill_sub_total,text_discount_rupee,text_sgst_rupee,text_cgst_rupee;
    LinearLayout discount_container,sgst_container,cgst_container;
    /**
     * file_name is set only inside ImgtoPdf, so openPdfToPrint and senEmailByClient can only find
     * the file after a successful generation.
     */
    String file_name,cust_name;
    /**
     * Gross sum of all cart prices, built up from 0 in onCreate. Taxes, discount and the sub-total
     * are all derived from it.
     */
    double total_price = 0;
    /**
     * Request code passed to requestPermissions and checked again in onRequestPermissionsResult.
     */
    private final static int REQUEST_STORAGE_PERMISSION = 13;
    /**
     * print_email selects what happens after the PDF is written: "print" opens it, "email" shares
     * it, and null does nothing. The shop fields are copied from the first shop address and reused
     * in the share messages.
     */
    String print_email = null,address,gstin,mob_number,email,shop_name,cust_mob_numb;
    /**
     * Kept so onDestroy can cancel an unfinished PDF job before its callback touches the finished
     * activity.
     */
    private Disposable disposable;
    /**
     * When this equals "success", the PDF is produced automatically once, and back navigation
     * returns to MainActivity instead of the previous screen.
     */
    String bill_intent = null;


    /**
     * Fills the bill only when the intent carries a CustomerModel; otherwise the screen stays
     * empty and none of the shop fields are set. The shop list and the tax list are both read at
     * index 0, so each must hold at least one entry.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generate_bill);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arow);
        getSupportActionBar().setTitle("Bill");


        rv_headset_bill = findViewById(R.id.rv_headset_bill);
        tx_shop_name = findViewById(R.id.tx_shop_name);
        tx_address = findViewById(R.id.tx_address);
        tx_bill_date = findViewById(R.id.tx_bill_date);
        tx_customer_name = findViewById(R.id.tx_customer_name);
        tx_bill_total = findViewById(R.id.tx_bill_total);
        tx_bill_sub_total = findViewById(R.id.tx_bill_sub_total);
        rv_notes = findViewById(R.id.rv_notes);
        text_note = findViewById(R.id.text_note);
        tx_discounts_perc = findViewById(R.id.tx_discounts_perc);
        tx_sgst_perc = findViewById(R.id.tx_sgst_perc);
        tx_cgst_perc = findViewById(R.id.tx_cgst_perc);
        ll_pdflayout = findViewById(R.id.ll_pdflayout);
        text_discount_rupee = findViewById(R.id.text_discount_rupee);
        text_sgst_rupee = findViewById(R.id.text_sgst_rupee);
        text_cgst_rupee = findViewById(R.id.text_cgst_rupee);
        discount_container = findViewById(R.id.discount_container);
        sgst_container = findViewById(R.id.sgst_container);
        cgst_container = findViewById(R.id.cgst_container);


        findViewById(R.id.btn_sent_to_watsapp).setOnClickListener(this);
        findViewById(R.id.btn_print).setOnClickListener(this);
        findViewById(R.id.btn_sent_to_email).setOnClickListener(this);

        arrayList = new ArrayList<>();

        DbHelper dbHelper = DbHelper.getInstance(getApplicationContext());

        // customerModel and bill_intent are stored in fields because the click handlers and the
        // layout listener read them later.
        final Intent get_intent = getIntent();
            customerModel = get_intent.getParcelableExtra("CustomerModel");
            bill_intent = get_intent.getStringExtra("bill_generated_intent");

            if(customerModel != null) {

                tx_customer_name.setText(customerModel.getName());
                tx_bill_date.setText(customerModel.getDate());

                 ArrayList<ShopAddrsModel> shopAddressListRow = customerModel.getShopAddressList();
                 address =  shopAddressListRow.get(0).getAdddress();
                 mob_number =  customerModel.getShopAddressList().get(0).getShopMobile();
                 email =  customerModel.getShopAddressList().get(0).getEmail();
                 shop_name =  customerModel.getShopAddressList().get(0).getShopName();
                 gstin =  customerModel.getShopAddressList().get(0).getGstIn();

                tx_shop_name.setText(shop_name);

                // The GSTIN line is added only when gstin is non-empty. It is called with
                // isEmpty(), so gstin must not be null.
                tx_address.setText(address + "\nMob: "+ mob_number  +"\n"+ email + (gstin.isEmpty() ? "" : "\nGSTIN: "+gstin));
                Log.d("mjjjjj"," "+ address + "\n"+ mob_number  +"\n"+ email + "\n\n"+ shop_name);
                cust_name = customerModel.getName();

                // Looks up the invoice number for this customer id. If the cursor has no row, the
                // invoice label keeps its layout text.
                Cursor cursor = dbHelper.getInvoiceNumber(customerModel.getId(),dbHelper.getReadableDatabase());
                if (cursor != null) {

                    if (cursor.moveToFirst()) {

                        TextView text_bill_invoice = findViewById(R.id.tx_bill_invoice);
                        String invoice = String.valueOf(cursor.getInt(cursor.getColumnIndex("invoice_number")));
                        text_bill_invoice.setText("Invoice no. "+ invoice);

                    }
                    cursor.close();
                }


                // Prices are stored as strings and parsed here. A value that is not a number
                // throws NumberFormatException and stops onCreate.
                for (CartModel cartModel: customerModel.getPro_list()) {
                    total_price = total_price + Double.parseDouble(cartModel.getPrice());
                }




                // Each tax amount is a percentage of the gross total. For example, with
                // total_price 2000 and sgst "9", 0.09 × 2000 gives 180.0, and the row is made
                // visible.
                String sgst =customerModel.getTaxList().get(0).getSgst();
                String cgst = customerModel.getTaxList().get(0).getCgst();

                if(!sgst.isEmpty()) {
                    double sgst_perc = (Double.parseDouble(sgst)/100) * total_price;
                    text_sgst_rupee.setText(decimalFormater(sgst_perc));
                    tx_sgst_perc.setText(sgst);
                    sgst_container.setVisibility(View.VISIBLE);
                }

                if(!cgst.isEmpty()) {
                    double cgst_perc = (Double.parseDouble(cgst)/100) * total_price;
                    text_cgst_rupee.setText(decimalFormater(cgst_perc));
                    tx_cgst_perc.setText(cgst);
                    cgst_container.setVisibility(View.VISIBLE);
                }


                int i = 0;
                for (CartModel cartModel: customerModel.getPro_list()) {
                    FinalBillHeadsetModel finalBillHeadsetModel = new FinalBillHeadsetModel();
                    finalBillHeadsetModel.setHeadset(cartModel.getHeadset_name());
                    finalBillHeadsetModel.setImei(cartModel.getImei());
                     // Each row's shown price is the cart price minus the applicable tax
                     // percentage of that same price. For example, price 1180 with sgst 9 and cgst
                     // 9 gives total_tax 18, then 1180 × 0.18 = 212.4, so the row shows 967.6.
                     if (!sgst.isEmpty() && !cgst.isEmpty()) {

                         double total_tax = Double.parseDouble(sgst) + Double.parseDouble(cgst);
                         double  gst_perc = (Double.parseDouble(cartModel.getPrice()) * (total_tax / 100));
                        finalBillHeadsetModel.setPrice(decimalFormater((Double.parseDouble(cartModel.getPrice()) - gst_perc)));

                    }else if(!cgst.isEmpty()){
                         // Only cgst is set. The price is reduced by cgst percent alone, so price
                         // 1000 with cgst 5 gives 950.0.
                         double  gst_perc = ((Double.parseDouble(cgst)/100) * Double.parseDouble(cartModel.getPrice()) );
                         finalBillHeadsetModel.setPrice(decimalFormater((Double.parseDouble(cartModel.getPrice()) - gst_perc)));

                    }else if(!sgst.isEmpty()){
                         // Only sgst is set; it works like the cgst-only branch with sgst as the
                         // rate.
                         double  gst_perc = ((Double.parseDouble(sgst)/100) * Double.parseDouble(cartModel.getPrice()) );
                         finalBillHeadsetModel.setPrice(decimalFormater((Double.parseDouble(cartModel.getPrice()) - gst_perc)));

                    }else {
                        // With no tax, the raw price is only normalised through Double, so "500"
                        // is shown as "500.0".
                        finalBillHeadsetModel.setPrice(String.valueOf(Double.parseDouble(cartModel.getPrice())));
                    }


                    // The pre-increment numbers the rows from 1.
                    finalBillHeadsetModel.setCount(++i);
                    arrayList.add(finalBillHeadsetModel);
                }


                // The adapter receives arrayList after it is fully built, so no change
                // notification is needed.
                rv_headset_bill.setHasFixedSize(true);
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
                rv_headset_bill.setLayoutManager(layoutManager);
                RecyclerViewAdapder viewAdapder = new RecyclerViewAdapder(this, arrayList);
                rv_headset_bill.setAdapter(viewAdapder);



                // The discount is a percentage of the gross total. For example, total 2000 with
                // discount "10" shows 1800.0 as the total and 200.0 as the discount amount.
                String discount = customerModel.getDiscount();
                if(discount == null || discount.isEmpty()){
                    tx_bill_total.setText(decimalFormater(total_price));

                }else {
                    try {
                        // If the discount does not parse, the exception is caught before any of
                        // these views are set. Only the toast appears, and the discount row stays
                        // hidden.
                        tx_bill_total.setText(decimalFormater(total_price - (Double.parseDouble(discount) * 0.01 * total_price)));
                        text_discount_rupee.setText(decimalFormater(Double.parseDouble(discount) * 0.01 * total_price));
                        tx_discounts_perc.setText(discount);
                        discount_container.setVisibility(View.VISIBLE);
                    }catch (Exception e){
                        Toast.makeText(this, "Discount may not be valid", Toast.LENGTH_LONG).show();
                    }
                }


                // The sub-total is always the gross total_price, before tax and discount are shown
                // separately.
                tx_bill_sub_total.setText(decimalFormater(total_price));

                    // All four strings come from the first tax entry and are called with isEmpty()
                    // or trim(), so each must be non-null.
                    String note1 = customerModel.getTaxList().get(0).getNote1();
                    String note2 = customerModel.getTaxList().get(0).getNote2();
                    String note3 = customerModel.getTaxList().get(0).getNote3();
                    String thnxMsg = customerModel.getTaxList().get(0).getThanxMsg();


                if(!thnxMsg.isEmpty()) {
                       TextView text_thnx_msg = findViewById(R.id.text_thnx_msg);
                        text_thnx_msg.setText(thnxMsg);
                 }


                    ArrayList<String> notelist = new ArrayList<>();
                    // Blank or whitespace-only notes are skipped, but a kept note is stored
                    // untrimmed.
                    if(!note1.trim().isEmpty())
                        notelist.add(note1);

                    if(!note2.trim().isEmpty())
                        notelist.add(note2);

                    if(!note3.trim().isEmpty())
                        notelist.add(note3);

                 if(!notelist.isEmpty()) {
                     text_note.setVisibility(View.VISIBLE);
                     int c=0;
                     ArrayList<NotesModel> arrayListNnote = new ArrayList<>();
                     for (String notes : notelist) {
                         NotesModel notesModel = new NotesModel();
                         notesModel.setNotes(notes);
                         // Note numbers are stored as strings starting from "1", in the order
                         // note1, note2, note3.
                         notesModel.setCount(String.valueOf(++c));
                         arrayListNnote.add(notesModel);
                     }

                     rv_notes.setHasFixedSize(true);
                     RecyclerView.LayoutManager layoutManager1 = new LinearLayoutManager(this);
                     rv_notes.setLayoutManager(layoutManager1);
                     RecyclerAdapterNotes adapderNotes = new RecyclerAdapterNotes(this, arrayListNnote);
                     rv_notes.setAdapter(adapderNotes);
                 }



                // The snapshot needs ll_pdflayout to have a real width and height, which exist
                // only after layout. The listener removes itself first, so the automatic PDF runs
                // at most once.
                ll_pdflayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // remove layout observer from the layout object
                        ll_pdflayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);



                            // This mirrors the print button. Without storage permission it only
                            // asks, and onRequestPermissionsResult later continues with the
                            // "print" mode set here.
                            if (bill_intent != null) {
                                if(bill_intent.equals("success")) {

                                   print_email = "print";
                                    boolean hasPermission = storagePermission();
                                    if (hasPermission) {
                                        if (isExternalStorage()) {
                                            ImageToPdfRx();

                                        } else {
                                            Utils.customMessage(GenerateBillActivity.this, "SD card not found");
                                        }
                                         } else {
                                                requestStoragePermission();
                                                 }
                                  }
                              }
                    }
                });

            }

    }

    /**
     * Each button is checked with its own if. Print and email run the same permission, storage and
     * generation steps and differ only in the print_email value read by onNext.
     */
    @Override
    public void onClick(View v) {

        // Sends the shop details to the customer's mobile number. gstin must be non-null here, as
        // it is in onCreate.
        if(v.getId() == R.id.btn_sent_to_watsapp){
            String msg = "Thank you for Shopping with us! \n"+shop_name+"\n"+ address +"\n"+ mob_number  +"\n"+ email + (gstin.isEmpty() ? "" : "\nGSTIN: "+gstin);
            sendToWhatsApp(customerModel.getMob_numb(), msg);
        }

        if(v.getId() == R.id.btn_print){
                print_email = "print";
                 boolean hasPermission = storagePermission();
                 if (hasPermission) {
                      if (isExternalStorage()) {
                          ImageToPdfRx();

                      } else {
                                Utils.customMessage(GenerateBillActivity.this,"SD card not found");
                            }
                 } else {
                       //Request permission
                      requestStoragePermission();

                 }
        }

        if(v.getId() == R.id.btn_sent_to_email){
                print_email = "email";
                boolean hasPermission = storagePermission();
                if (hasPermission) {
                    if (isExternalStorage()) {
                        ImageToPdfRx();
                    } else {
                        Utils.customMessage(GenerateBillActivity.this,"SD card not found");
                    }
                } else {
                    //Request permission
                    requestStoragePermission();

                }

        }
    }

    private boolean isValidEmail(String email) {
        String EMAIL_ADDRESS_PATTERN =
                "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" +
                        "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern PATTERN = Pattern.compile(EMAIL_ADDRESS_PATTERN);
        Matcher matcher = PATTERN.matcher(email);
        return matcher.matches();
    }


    /**
     * Opens the generated PDF for viewing or printing through a chooser, granting read access to
     * its FileProvider content URI. If the folder or the file is missing, nothing happens.
     */
    private void openPdfToPrint() {
       File billsDir = new File(Environment.getExternalStorageDirectory() +
               File.separator + getResources().getString(R.string.app_name) +
                File.separator + "All Bills");

         if (billsDir.exists()) {
           File file = new File(billsDir, file_name);
          if (file.exists()) {
             Uri path = FileProvider.getUriForFile(this,"com.solletor.mobileshop.provider", file);
             Intent intent = new Intent(Intent.ACTION_VIEW);
                 // setDataAndType below replaces this type with the one taken from the file
                 // extension, which for a .pdf name is normally application/pdf. The fallback is
                 // text/plain.
                 intent.setType("image/png");
                 intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                 intent.putExtra(Intent.EXTRA_STREAM, path);
                String url = MimeTypeMap.getFileExtensionFromUrl(path.toString());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(url);
                if (null == mimeType) {
                    mimeType = "text/plain";
                }

                    intent.setDataAndType(path, mimeType);
          try {
               startActivity(Intent.createChooser(intent, "Print using"));
             } catch (Exception e) {
                 Toast.makeText(this, "Install Adobe Reader", Toast.LENGTH_SHORT).show();
             }
            }
        }
    }

    /**
     * Opens the messaging app through its public send link, with the number and the URL-encoded
     * text. If no activity can handle the intent, nothing is shown; any exception is reported in a
     * toast.
     */
    private void sendToWhatsApp(String number, String msg){

        PackageManager pm = getPackageManager();
        Intent waIntent = new Intent(Intent.ACTION_VIEW);
        String url = null;
        try {
            // The literal 91 is concatenated before the number as digits, so "9876543210" becomes
            // phone=919876543210.
            url = "https://api.whatsapp.com/send?phone="+91+number+"&text=" + URLEncoder.encode(msg, "UTF-8");
            waIntent.setPackage("com.whatsapp");
            waIntent.setData(Uri.parse(url));

            if (waIntent.resolveActivity(pm) != null) {
                startActivity(waIntent);
            }
        }catch (Exception e){
        e.printStackTrace();
        Toast.makeText(GenerateBillActivity.this,""+e.toString(),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The toolbar Up arrow follows the same rule as onBackPressed. Returning true marks the item
     * as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if(id == android.R.id.home){
        if(bill_intent != null){
            if(bill_intent.equals("success")){
                startActivity(new Intent(GenerateBillActivity.this, MainActivity.class));
                overridePendingTransition(R.anim.enter_from_left,R.anim.exit_from_right);
                finish();
                return true;
              }
        }

                finish();
                return true;

            }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shares the generated PDF with an app that handles ACTION_SEND, addressed to the customer's
     * email, with the shop details as body text. It requires file_name from a finished ImgtoPdf
     * run.
     */
    private void senEmailByClient(){

        File billsDir = new File(Environment.getExternalStorageDirectory() +
                File.separator + getResources().getString(R.string.app_name) +
                File.separator + "All Bills");

        if (billsDir.exists()) {
            File file = new File(billsDir, file_name);
            if (file.exists()) {
                Uri path = FileProvider.getUriForFile(this,"com.solletor.mobileshop.provider", file);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("application/pdf");

                String me = "Thank you for Shopping with us! \n"+shop_name+"\n"+ address +"\n"+ mob_number  +"\n"+ email + (gstin.isEmpty() ? "" : "\nGSTIN: "+gstin);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { customerModel.getEmail()});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Bill");
                intent.putExtra(Intent.EXTRA_TEXT, me);
                intent.putExtra(Intent.EXTRA_STREAM, path);
                try {
                    startActivity(Intent.createChooser(intent, "Send mail..."));
                }catch (ActivityNotFoundException ex){
                    Toast.makeText(GenerateBillActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }else {
                Toast.makeText(GenerateBillActivity.this, "file not found", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Draws the current bitmap at the top-left of a single page the size of the display in pixels
     * and writes it to a fixed path. The document is closed even when the write fails.
     */
    private void createPdf(){


        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        wm.getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        float hight = displaymetrics.heightPixels ;
        float width = displaymetrics.widthPixels ;


        PdfDocument pdfDocument = new PdfDocument();

        // The page size is truncated to int pixels, and a bitmap larger than the display is
        // clipped at the page edge.
        PdfDocument.PageInfo mPageInfo = new PdfDocument.PageInfo.Builder((int) width, (int) hight, 1).create();
        PdfDocument.Page mPage = pdfDocument.startPage(mPageInfo);

        Canvas canvas = mPage.getCanvas();
        Paint paint = new Paint();
        canvas.drawPaint(paint);

        paint.setColor(Color.BLUE);
        canvas.drawBitmap(bitmap, 0, 0 , null);
        pdfDocument.finishPage(mPage);

        File myFile = new File("/sdcard/test.pdf");

        try {
            pdfDocument.writeTo(new FileOutputStream(myFile));
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Something wrong: " + e.toString(), Toast.LENGTH_LONG).show();
        }

        // close the document

        pdfDocument.close();
    }

    /**
     * Renders the view into a new ARGB_8888 bitmap of the given size. A width or height of 0 makes
     * createBitmap throw IllegalArgumentException, which is why callers wait for layout.
     */
    public static Bitmap loadBitmapFromView(View v, int width, int height) {


        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        return b;

    }


/**
 * Shows the progress dialog before starting. Every path through onNext and onError hides it again.
 */
private void ImageToPdfRx(){
    Utils.showProgressDialog(GenerateBillActivity.this);
    // The view is drawn on the main thread, which owns it, and the PDF written on the io
    // scheduler. The result comes back on the main thread, because the follow-up starts
    // activities and updates the dialog. The empty string only signals that the work has finished.
    bitmap = loadBitmapFromView(ll_pdflayout, ll_pdflayout.getWidth(), ll_pdflayout.getHeight());
    // Exceptions from ImgtoPdf, such as a file that cannot be opened, reach onError instead of
    // crashing the thread.
    disposable = Observable.fromCallable(() -> {
          ImgtoPdf();
          return "";

    }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(new DisposableObserver<String>() {
                // Runs once, on the main thread, after the PDF file has been closed, so file_name
                // is already set for the follow-up.
                @Override
                public void onNext(String value) {
                    Utils.hideProgressDialog();
                    // Any print_email value other than "print" or "email" writes the file and does
                    // nothing more.
                    if (print_email != null){
                        if(print_email.equals("print"))
                            openPdfToPrint();
                        if(print_email.equals("email"))
                            senEmailByClient();
                    }

                }

                // Hides the dialog and shows the exception text. No follow-up action is taken.
                @Override
                public void onError(Throwable e) {
                    Utils.hideProgressDialog();
                    Toast.makeText(GenerateBillActivity.this, "err "+e.toString() , Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onComplete() {
                }
            });


}

 /**
  * Writes one PDF page whose size equals the bitmap, with the bitmap compressed losslessly to PNG
  * at quality 100 and embedded as an iText image. The folder is created when absent. If mkdirs
  * fails, no file is written, and onNext still runs its follow-up.
  */
 private void ImgtoPdf() throws DocumentException, FileNotFoundException {
     Document document = new Document();


     File billsDir = new File(Environment.getExternalStorageDirectory() +
             File.separator + getResources().getString(R.string.app_name) +
             File.separator + "All Bills");
     // The folder sits under the external storage root, inside a directory named after the app
     // name resource.
     if (billsDir.exists() ? true : billsDir.mkdirs()) {

         // The name is built only from the customer name and the date, so a second bill for
         // the same customer on the same date overwrites the earlier file. A file that cannot be
         // opened ends the generation in onError.
         file_name = cust_name + "_" + customerModel.getDate() + ".pdf";

         // The writer must be attached before document.open(). The FileOutputStream is closed when
         // document.close() runs.
         PdfWriter.getInstance(document, new FileOutputStream(billsDir + "/" + file_name));

         document.open();

         Image img = null;
         try {

             ByteArrayOutputStream stream = new ByteArrayOutputStream();
             // PNG ignores the quality argument, so the image stays lossless.
             bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
             img = Image.getInstance(stream.toByteArray());


         } catch (BadElementException e) {
             e.printStackTrace();
         } catch (IOException e) {
             e.printStackTrace();
         }
         //Give space to image

         document.setPageSize(img);
         document.newPage();

         // The image is scaled to fit between the default side margins of Document, which are 36
         // points each. For example, a 1080-wide image gives a 1080-wide page, leaving 1008
         // points, and a scale of 1008 / 1080 × 100 ≈ 93.3 percent.
         float offset = 0;
         offset = document.getPageSize().getWidth()-
                 document.leftMargin() -
                 document.rightMargin() -
                 offset;
        /* Scale to new height and new width of image*/
         float percentage = offset / img.getWidth();
         percentage = percentage * 100;
         img.scalePercent(percentage);
         img.setAlignment(Image.MIDDLE | Image.TEXTWRAP);

         img.scalePercent(percentage);
         try {
             //Add to document
             document.add(img);

         } catch (DocumentException e) {
             e.printStackTrace();
         }
         //Close document
         document.close();
     }
 }

    /**
     * Reports only whether WRITE_EXTERNAL_STORAGE is currently granted; it does not ask for it.
     */
    private boolean storagePermission(){
        boolean flag = false;
        int result = ContextCompat.checkSelfPermission(GenerateBillActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(result == PackageManager.PERMISSION_GRANTED)
            flag = true;

        return flag;
    }

    /**
     * The answer arrives asynchronously in onRequestPermissionsResult under
     * REQUEST_STORAGE_PERMISSION.
     */
    private void requestStoragePermission(){
        ActivityCompat.requestPermissions(GenerateBillActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
    }

    /**
     * Returns the current Unix time in whole seconds as a decimal string.
     */
    private String timeMilis(){
        return Long.valueOf(System.currentTimeMillis()/1000).toString();
    }

    /**
     * True only for MEDIA_MOUNTED, which means readable and writable; read-only media returns
     * false.
     */
    private boolean isExternalStorage() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * On a grant, generation resumes with whatever print_email the button or auto-print path set
     * before asking. A denial, an empty result or another request code shows the message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == REQUEST_STORAGE_PERMISSION && grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                ImageToPdfRx();
        }else{
                Utils.customMessage(GenerateBillActivity.this,"Permission not granted");
        }
    }

    /**
     * Adapter that displays FinalBillHeadsetModel rows. It keeps a reference to the list it is
     * given and does not copy it.
     */
    public class RecyclerViewAdapder extends RecyclerView.Adapter<RecyclerViewAdapder.MyViewHolder>{
        Context context;
        ArrayList<FinalBillHeadsetModel> arrayListAdptr;

        public RecyclerViewAdapder(Context context, ArrayList<FinalBillHeadsetModel> arrayListAdptr) {
            this.context = context;
            this.arrayListAdptr = arrayListAdptr;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_final_bill, viewGroup, false);
            return  new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int i) {
            FinalBillHeadsetModel finalBillHeadsetModel = arrayListAdptr.get(i);
            // The item name and IMEI are shown on two lines of one text view, with the net price
            // and the 1-based serial number beside them.
            holder.text_headset.setText(finalBillHeadsetModel.getHeadset()+"\n"+finalBillHeadsetModel.getImei());
            holder.text_price.setText(finalBillHeadsetModel.getPrice());
            holder.tx_serial_no.setText(String.valueOf(finalBillHeadsetModel.getCount()));

        }

        @Override
        public int getItemCount() {
            return arrayListAdptr.size();
        }

        /**
         * Caches the three row views once, so binding does not repeat findViewById.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder{
            TextView text_headset,text_price,tx_serial_no;

            public MyViewHolder(View itemView) {
                super(itemView);
                 text_headset = itemView.findViewById(R.id.tx_headset_name);
                 text_price = itemView.findViewById(R.id.tx_headset_price);
                 tx_serial_no = itemView.findViewById(R.id.tx_serial_no);
            }
        }
    }

    /**
     * Rounds to at most two decimals, then reparses the result so the text always uses Double
     * formatting. For example, 3.14159 becomes "3.14" and then "3.14", and 5.0 becomes "5" and
     * then "5.0".
     */
    private String decimalFormater(double total_rate){
        DecimalFormat df = new DecimalFormat("##.##");
        String price = df.format(total_rate);
        return String.valueOf(Double.parseDouble(price));
    }

    /**
     * Disposing stops the pending onNext or onError from starting activities or showing toasts
     * after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(disposable != null)
            disposable.dispose();

        Utils.freeMemory();
    }

    /**
     * After a freshly generated bill (bill_intent "success"), Back opens MainActivity with a slide
     * animation and finishes this screen. Otherwise the default back behaviour applies.
     */
    @Override
    public void onBackPressed() {

        if(bill_intent != null){
            if(bill_intent.equals("success")){
                startActivity(new Intent(GenerateBillActivity.this, MainActivity.class));
                overridePendingTransition(R.anim.enter_from_left,R.anim.exit_from_right);
                finish();
                return;
            }
        }
        super.onBackPressed();
    }
}
