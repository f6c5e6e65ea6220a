/*
 * Copies bill files from the app's All Bills folder on external storage into a new folder named
 * for a chosen date range. Only files whose names carry a date inside that range are copied. Two
 * date pickers set start_date and end_date together with their labels. The move button checks
 * storage permission, that both labels are filled, and that the start is not after the end.
 * makeDirToCopyFiles then builds the target folder and hands the listing to CopyRx, which parses
 * and copies on an io thread, reports on the main thread, and records the file it is handling in
 * error_file_name.
 */
package com.solletor.mobileshop;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

public class BillSateRangeActivity extends AppCompatActivity implements View.OnClickListener {

    TextView text_start_date, text_end_date;
    /**
     * Each of these views gets this activity as its click listener in onCreate, and onClick tells
     * them apart by id.
     */
    int[] view_ids = {
            R.id.btn_move_files,
            R.id.layout_start_date,
            R.id.layout_end_date
    };

    /**
     * Both hold a day as returned by Utils.convertStringToDate. onClick and CopyRx compare them,
     * and makeDirToCopyFiles turns them back into text for the folder name.
     */
    Date start_date, end_date;
    private static final int REQUEST_STORAGE_PERMISSION = 77;
    /**
     * Kept so onDestroy can dispose the copy subscription.
     */
    private Disposable disposable;
    /**
     * Set by the copy loop to each file name before that name is parsed, so after a failure it
     * names the file being handled. Read by onError and errorAlertDialogue.
     */
    private String error_file_name = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_sate_range);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arow);
        getSupportActionBar().setTitle("Generate Bill's Folder");

        text_start_date = findViewById(R.id.text_start_date);
        text_end_date= findViewById(R.id.text_end_date);

        // Both dates start at today. Going through text and back builds them the same way as the
        // pickers' values, which are also parsed from text.
        String date_today = Utils.convertDateToString(new Date());

        text_start_date.setText(date_today);
        text_end_date.setText(date_today);

        start_date= Utils.convertStringToDate(date_today);
        end_date= Utils.convertStringToDate(date_today);

        for (int id : view_ids) {
            findViewById(id).setOnClickListener(this);
        }

    }

    @Override
    public void onClick(View view) {

        // Checks run in this order: permission first (if it is missing, the app asks for it and
        // stops), then both labels non-empty, then start not after end. Equal dates pass and give
        // a one-day range.
        if (view.getId() == R.id.btn_move_files) {
            if (storagePermission()) {
                if (!text_start_date.getText().toString().isEmpty() && !text_end_date.getText().toString().isEmpty()) {
                    if (start_date.after(end_date)) {
                        Utils.customMessage(this,"Start date cannot be after end date");
                    } else {
                        makeDirToCopyFiles();
                    }
                }else{
                    Utils.customMessage(this,"Date cannot be empty");
                }
            } else {
                // The copy does not start here. onRequestPermissionsResult runs the same checks
                // and starts it once the grant comes back.
                requestStoragePermission();
            }
        }

        if (view.getId() == R.id.layout_start_date) {
            startDate();
        }

        if (view.getId() == R.id.layout_end_date) {
            endDate();
        }
    }

    private void startDate() {
        // The picker opens on today, not on the date already chosen.
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR); // current year
        int mMonth = c.get(Calendar.MONTH); // current month
        int mDay = c.get(Calendar.DAY_OF_MONTH); // current day

        DatePickerDialog datePickerDialog = new DatePickerDialog(BillSateRangeActivity.this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // DatePicker counts months from 0, hence month + 1. The fifth day with month 2
                // gives "5-3-" followed by the year.
                String input = String.valueOf(day) + "-" + String.valueOf(month + 1) + "-" + String.valueOf(year);
                // If parsing throws, neither start_date nor its label changes, so the two stay in
                // step.
                try {
                    start_date = Utils.convertStringToDate(input);
                    text_start_date.setText(input);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, mYear, mMonth, mDay);
        datePickerDialog.show();
    }

    /**
     * Works like startDate, but sets end_date and its label.
     */
    private void endDate() {
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR); // current year
        int mMonth = c.get(Calendar.MONTH); // current month
        int mDay = c.get(Calendar.DAY_OF_MONTH); // current day

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {

                String input = String.valueOf(day) + "-" + String.valueOf(month + 1) + "-" + String.valueOf(year);
                try {
                    end_date = Utils.convertStringToDate(input);
                    text_end_date.setText(input);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, mYear, mMonth, mDay);
        datePickerDialog.show();
    }

    /**
     * Builds the target as "<start> to <end>" inside a folder named by app_name under the external
     * storage root. An existing folder is reused, so copying again replaces files of the same
     * name. If mkdirs fails, success is false and nothing else runs, with no message.
     */
    private void makeDirToCopyFiles() {
        boolean success=true;

        //New BillFiles
        File file = new File(Environment.getExternalStorageDirectory() + File.separator
                + getResources().getString(R.string.app_name) + File.separator
                + Utils.convertDateToString(start_date) + " to " + Utils.convertDateToString(end_date));
        if (!file.exists()) {
            success = file.mkdirs();
        }

        //OldBillFiles
        if (success) {
            // The source is the All Bills folder beside the target folder.
            File billsDir = new File(Environment.getExternalStorageDirectory() + File.separator
                    + getResources().getString(R.string.app_name) + File.separator + "All Bills");

            if (billsDir.exists()) {
                File[] files = billsDir.listFiles();
                // An empty source gives a message and never shows the progress dialog.
                if (files.length > 0) {
                    CopyRx(files, file);
                }else{
                    Utils.customMessage(this,"No File to copy");
                }
            }else{
                Utils.customMessage(this,"File not found");
            }
        }

    }

    //Whole folder
    private void CopyRx(final File[] files, final File file) {

        // The progress dialog is hidden in onNext or onError, whichever ends the stream.
        Utils.showProgressDialog(this);

        // The callable runs on an io thread and its string result arrives on the main thread. This
        // is why all UI calls sit in the observer.
        disposable = Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {

                for (File one_file:files) {
                    // Recorded before parsing, so a name that fails to parse is the one onError
                    // reports.
                    error_file_name = one_file.getName();
                    String name = one_file.getName();
                    // A name is read as prefix_date followed by a space and more. The split on "_"
                    // takes the second part, and the split on a space keeps its first token. A
                    // name with no "_" throws ArrayIndexOutOfBoundsException here, which is not an
                    // IOException, so onError shows the dialog naming this file.
                    String[] parts = name.split("_");
                    String part2 = parts[1];

                    String[] dateParts = part2.split(" ");
                    String Onlydate = dateParts[0];

                    Date date = Utils.convertStringToDate(Onlydate);

                    // Both ends are inclusive, so a file dated equal to start_date or end_date is
                    // copied.
                    if ((date.after(start_date) || (date.equals(start_date))) && (date.before(end_date) || (date.equals(end_date)))) {
                        Log.d("outofdate", " " + Onlydate);
                        // Keeps the file's own name inside the target folder.
                        copyFiles(one_file, file.getPath() + File.separator + one_file.getName());
                    }

                    Log.d("splitttt", " " + Onlydate);

                }

                // Reached only when every name was parsed and every copy was written. A read or
                // write failure in copyFiles ends the loop in onError.
                return "File Copied Successfully";
            }

        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<String>() {
                    @Override
                    public void onNext(String s) {
                        Utils.hideProgressDialog();
                        Utils.customMessage(BillSateRangeActivity.this,s);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Utils.hideProgressDialog();
                        // Holds the last file name the loop reached. A failed copy is not a
                        // naming fault, so it gets the general message.
                        if (error_file_name != null && !(e instanceof IOException)) {
                            errorAlertDialogue();
                        } else
                            Utils.customMessage(BillSateRangeActivity.this,"Something went wrong...");

                    }

                    // Nothing to do here: fromCallable emits a single value, which onNext already
                    // handles.
                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * The dialog shows error_file_name as it stands when onError runs. Back and outside touches do
     * not cancel it, so only the yes button closes it.
     */
    private void errorAlertDialogue() {

        AlertDialog.Builder builder;
        // On Lollipop and later the builder uses the platform material alert theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(BillSateRangeActivity.this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(BillSateRangeActivity.this);
        }
        builder.setTitle("Error")
                .setMessage("The file name "+error_file_name+" is renamed or invalid in All Bills folder. " +
                        "Please delete it or rename it in proper format to copy all files successfully.")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .show();
    }

    /**
     * Checked on every tap, so a grant made later in system settings is seen without restarting
     * the screen.
     */
    private boolean storagePermission() {
        int result = ContextCompat.checkSelfPermission(BillSateRangeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private void requestStoragePermission() {
        // The result arrives in onRequestPermissionsResult under REQUEST_STORAGE_PERMISSION.
        ActivityCompat.requestPermissions(BillSateRangeActivity.this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_STORAGE_PERMISSION);
    }

    /**
     * Copies in 1 KB chunks. A read or write failure reaches the caller, so CopyRx stops there.
     */
    public void copyFiles(File source, String destPath) throws IOException {
        FileInputStream in = new FileInputStream(source);
        OutputStream out = new FileOutputStream(destPath);
        byte[] buf = new byte[1024];
        int len;
        // read returns -1 at end of file, which ends the loop. FileOutputStream replaces any
        // existing content at destPath.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        out.flush();
        out.close();
        in.close();
    }

    /**
     * Like copyFiles, this lets IOException reach the caller.
     */
    public void copyFile(File sourceFile, File destFile) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        is = new FileInputStream(sourceFile);
        // Opening this stream replaces any existing content of destFile.
        os = new FileOutputStream(destFile);
        byte[] buffer = new byte[1024];
        int length;
        while ((length = is.read(buffer)) > 0) {
            os.write(buffer, 0, length);
        }
        is.close();
        os.close();
    }

    /**
     * Recursively deletes directories that are empty when listed, and leaves files and unreadable
     * listings alone. A folder is checked once, before its children, so a folder emptied by
     * deleting its subfolders remains until a later call.
     */
    public void deleteEmptyFolder(File parentFolder) {
        if (!parentFolder.isDirectory()) return;

        File[] files = parentFolder.listFiles();
        if (files == null) return;

        if (files.length == 0)
            parentFolder.delete();
        else {
            for (File folder : files)
                deleteEmptyFolder(folder);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar back arrow closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Repeats onClick's checks so a grant goes straight on to the copy. A denial, or an empty
        // result as when the request is interrupted, shows a message instead.
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (!text_start_date.getText().toString().isEmpty() && !text_end_date.getText().toString().isEmpty()) {
                    if (start_date.after(end_date)) {
                        Utils.customMessage(this,"Start date cannot be after end date");
                    } else {
                        makeDirToCopyFiles();
                    }
                }else{
                    Utils.customMessage(this,"Date cannot be empty");
                }
            } else {
                Utils.customMessage(this,"storage permission not granted");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing keeps onNext and onError from running against a destroyed activity.
        if(disposable!=null && !disposable.isDisposed()){
            disposable.dispose();
        }
    }
}
