/*
 * Scans barcodes with a ZXing camera view and routes the scanned text by the add/sell mode stored
 * in SharedPrefManager. In "add" mode any text goes to QrCodeResultActivity. In "sell" mode the
 * text must be a 15-digit number that DbHelper already holds before QrResultSellActivity opens;
 * otherwise the camera stops and an error dialog restarts it when dismissed. The camera starts in
 * onStart only after checkPermissions allows it, and stops in onStop. mFlash is the one flash
 * setting that every camera restart reapplies, and it is kept across recreation through the
 * saved-state bundle. A manual-entry button opens the add screen or the nested dialog fragment,
 * which reuses the host's dbHelper, scannerView and error dialog.
 */
package com.solletor.mobileshop;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QrCodeActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView scannerView;
    /**
     * Bundle key under which onSaveInstanceState stores mFlash and onCreate reads it back.
     */
    private static final String FLASH_STATE = "FLASH_STATE";
    private boolean mFlash;
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_CONTACTS = 2;
    /**
     * Used with String.matches, so the whole text must be digits; joined with a length check of 15
     * this is the IMEI test (a 15-digit text passes, "4901-5420" fails).
     */
    private String number_regex = "[0-9]+";
    /**
     * Read once in onCreate; handleResult acts only on "add" or "sell", while the manual button
     * treats anything but "add" as sell mode.
     */
    String add_sell;
    private DbHelper dbHelper;
    Button btn_flash;
    /**
     * Request code for the combined camera and contacts request made from the checkPermissions
     * dialog.
     */
    public static final int MULTIPLE_PERMISSIONS = 10;
    String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_CONTACTS};
    BackGroundContacts backGroundContacts;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_qr_code);
        scannerView = findViewById(R.id.zxing_scanner_view);
        btn_flash=findViewById(R.id.btn_flash);
        // Without a saved bundle (a fresh launch) the flash starts off.
        mFlash = state != null && state.getBoolean(FLASH_STATE, false);
        if (mFlash) btn_flash.setBackgroundResource(R.drawable.ic_flash_on);
        // Adds then clears the translucent flag, so what remains is a layout drawn under a
        // transparent status bar that the window paints itself.
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
        dbHelper = DbHelper.getInstance(getApplicationContext());
         backGroundContacts=new BackGroundContacts(this);
        // Fallback when the layout has no scanner view: a bare scanner view replaces the whole
        // content.
        if (scannerView == null) {
            scannerView = new ZXingScannerView(this);
            setContentView(scannerView);
        }
        add_sell = SharedPrefManager.getInstance(getApplicationContext()).getAddOrSell(SharedPrefManager.ADD_OR_SELL);
        btn_flash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Besides the restore in onCreate, only this toggle changes mFlash. onStart and the
                // error dialog apply the stored value again after a camera restart, because
                // stopCamera runs with the flash forced off.
                mFlash = !mFlash;
                scannerView.setFlash(mFlash);
                if (mFlash){
                    btn_flash.setBackgroundResource(R.drawable.ic_flash_on);
                }else {
                    btn_flash.setBackgroundResource(R.drawable.ic_flash_off);
                }
            }
        });
        findViewById(R.id.btn_imei_manually).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add mode opens the add form with no extra, so it starts with an empty IMEI; sell
                // mode asks for the IMEI in a dialog instead.
                if (add_sell.equals("add")){
                    Intent intent = new Intent(QrCodeActivity.this, QrCodeResultActivity.class);
                    startActivity(intent);
                }else {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft;
                    ft = fm.beginTransaction();
                    AddUserDetailsDialogQRImei addUserDetailsDialog = new AddUserDetailsDialogQRImei();
                    addUserDetailsDialog.show(ft, "ADD_UPDATE_DIALOG");
                }
            }
        });
    }


    //----------------------------------Runtime Permission------------------------------------
    private boolean checkPermissions() {
        int result;
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p : permissions) {
            result = ContextCompat.checkSelfPermission(this, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            int camerapermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if (camerapermission != PackageManager.PERMISSION_GRANTED) {
                final Activity activity = this;
                new AlertDialog.Builder(QrCodeActivity.this)
                        .setMessage("You must allow camera permission to scan barcode!")
                        .setCancelable(false)
                        .setPositiveButton("Okay", (dialog, which) -> ActivityCompat.requestPermissions(activity, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), MULTIPLE_PERMISSIONS))
                        .setNegativeButton("Cancel", (dialog, which) -> activity.finish())
                        .show();
                return false;
            } else {
                int contactPer = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
                if (contactPer != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CONTACTS);
                } else {
                    return true;
                }
            }
            return true;
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean(FLASH_STATE, mFlash);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The handler is registered before the camera starts so the first decoded frame already
        // reaches handleResult.
        scannerView.setResultHandler(this);
        if (checkPermissions()) {
            scannerView.startCamera();
            // Flash is applied after startCamera, since it needs a running camera.
            scannerView.setFlash(mFlash);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Flash is switched off before the camera is released. A granted camera permission is then
        // recorded as "given" under CAMERA_PER.
        scannerView.setFlash(false);
        scannerView.stopCamera();
        int camerapermission = ContextCompat.checkSelfPermission(QrCodeActivity.this, Manifest.permission.CAMERA);
        if (camerapermission == PackageManager.PERMISSION_GRANTED) {
            SharedPrefManager.getInstance(getApplicationContext()).setAddOrSell(SharedPrefManager.CAMERA_PER, "given");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.freeMemory();
    }

    @Override
    public void handleResult(Result rawResult) {
        // Add mode forwards the text unchecked; QrCodeResultActivity validates it and shows a
        // warning for non-IMEI text.
        if (add_sell.equals("add")) {
            Intent intent = new Intent(QrCodeActivity.this, QrCodeResultActivity.class);
            intent.putExtra("qr_result", rawResult.getText());
            startActivity(intent);
        }
        if (add_sell.equals("sell")) {
            // Same 15-digit test as the manual dialog; for example "12345" fails on length and
            // gets the "Not valid Imei" dialog.
            if (rawResult.getText().matches(number_regex) && rawResult.getText().length()==15) {
                SQLiteDatabase database = dbHelper.getReadableDatabase();
                if (dbHelper.isExistsAdd(rawResult.getText(), database)) {
                    Intent intent = new Intent(QrCodeActivity.this, QrResultSellActivity.class);
                    intent.putExtra("qr_result", rawResult.getText());
                    startActivity(intent);
                }else {
                    // The camera is stopped before the dialog so no more scans arrive while it is
                    // showing; the dialog's button restarts it.
                    scannerView.setFlash(false);
                    scannerView.stopCamera();
                    ErrorAlertDialogue("Data not found, please add before sell");
                }
            }else {
                scannerView.setFlash(false);
                scannerView.stopCamera();
                ErrorAlertDialogue("Not valid Imei, please scan valid barcode");
            }
        }
    }
    private void ErrorAlertDialogue(String msg) {
        AlertDialog.Builder alertDialogBuilder;

        // API 21 and above get the Material alert theme; older devices use the default dialog
        // theme.
        if (Build.VERSION.SDK_INT >= 21) {
            alertDialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            alertDialogBuilder = new AlertDialog.Builder(this);
        }
        alertDialogBuilder.setTitle("Error")
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The handler is registered again and the flash reapplied, because the
                        // camera was stopped with the flash forced off.
                        scannerView.setResultHandler(QrCodeActivity.this);
                        scannerView.startCamera();
                        scannerView.setFlash(mFlash);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .show();
    }
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each grant result is matched to its permission by index. A granted camera starts the
        // camera that onStart skipped, granted contacts start the loader, and a denied camera
        // closes the screen. An empty result array, as for a cancelled request, is ignored in both
        // switches.
        switch (requestCode) {
            case MULTIPLE_PERMISSIONS:
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            if (Manifest.permission.CAMERA.equals(permissions[i])) {
                                scannerView.startCamera();
                            }
                            if (Manifest.permission.READ_CONTACTS.equals(permissions[i])) {
                              contactLoader();
                            }
                        } else {
                            if (Manifest.permission.CAMERA.equals(permissions[i])) {
                                finish();
                                Toast.makeText(this, "Camera permission not granted", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                break;
        }
        switch (requestCode) {
            case REQUEST_CONTACTS: {
                // The contacts-only request holds a single permission, so only index 0 is checked.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  contactLoader();
                }
            }
            break;
        }
    }
    private void contactLoader() {
        // Starts loader id 1 with backGroundContacts as its callbacks; initLoader reuses an
        // existing loader with the same id instead of creating a new one.
        getLoaderManager().initLoader(1, null, backGroundContacts);
    }

    //----------------------------------Dialog Fragment------------------------------------
    public static class AddUserDetailsDialogQRImei extends DialogFragment implements View.OnClickListener {
        String imei;
        String addsell;
        String cart;
        protected View rootView;
        protected TextInputEditText edt_mob_name;
        protected TextInputEditText edt_imei;
        protected TextInputEditText edt_date;
        protected TextInputEditText edt_price;
        protected ImageView ivClose;
        protected Button btnSave;
        protected Button btn_delete;
        String number_regex = "[0-9]+";
        QrCodeActivity qrCodeActivity;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // Outside touches do not close the dialog; only the close icon or a successful submit
            // dismisses it.
            getDialog().setCanceledOnTouchOutside(false);
            View view = inflater.inflate(R.layout.add_users_dialog_layout_qr_imei, container, false);
            initView(view);
            return view;
        }

        @Override
        public void onClick(final View v) {
            if (v.getId() == R.id.iv_close) {
                dismiss();
            }
            if (v.getId() == R.id.btn_submit_imei) {
                String imei=edt_imei.getText().toString().trim();
                // Same 15-digit rule as the scanner; a failing value keeps the dialog open with an
                // error on the field.
                if (!edt_imei.getText().toString().trim().matches(number_regex) || !(edt_imei.getText().toString().trim().length()==15)) {
                    edt_imei.setError("Enter valid Imei!");
                    return;
                }
                // The dialog closes before the lookup. A miss stops the host's camera and shows
                // the host's error dialog, whose button resumes scanning.
                dismiss();
                SQLiteDatabase database = qrCodeActivity.dbHelper.getReadableDatabase();
                if (qrCodeActivity.dbHelper.isExistsAdd(imei, database)) {
                    Intent intent = new Intent(getContext(), QrResultSellActivity.class);
                    intent.putExtra("qr_result", edt_imei.getText().toString().trim());
                    startActivity(intent);
                }else {
                    qrCodeActivity.scannerView.setFlash(false);
                    qrCodeActivity.scannerView.stopCamera();
                    qrCodeActivity.ErrorAlertDialogue("Data not found, please add before sell.");
                }
            }
        }

        private void initView(View rootView) {
            ivClose = rootView.findViewById(R.id.iv_close);
            ivClose.setOnClickListener(this);
            edt_imei = rootView.findViewById(R.id.edt_imei);
            btnSave = rootView.findViewById(R.id.btn_submit_imei);
            btnSave.setOnClickListener(this);
            addsell = SharedPrefManager.getInstance(getContext()).getAddOrSell(SharedPrefManager.ADD_OR_SELL);
            // Assumes the host is QrCodeActivity. It is set during onCreateView, before any click
            // can reach onClick.
            qrCodeActivity = (QrCodeActivity) getActivity();
        }
        private boolean checkValidation() {
            return true;
        }
    }

}
