/*
 * Shows the terms text and, when it is accepted, records the acceptance in shared preferences,
 * opens MainActivity and closes itself. toActivity does this inside an RxJava callable on an io
 * thread while a progress dialog shows. showBackupPopUpDialog offers the same acceptance from a
 * dialog that cannot be dismissed. onDestroy hides the progress dialog and disposes the
 * subscription.
 */
package com.solletor.mobileshop;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

public class TandCActivity extends AppCompatActivity {

    private Disposable disposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tand_c);


        // Tapping the accept text is the only path to toActivity in onCreate.
        findViewById(R.id.text_accept_tc).setOnClickListener(v -> toActivity());

        // onCreate already runs on the main thread, so runOnUiThread executes this at once.
        runOnUiThread(() -> ((TextView) findViewById(R.id.text_tc)).setText(getString(R.string.TC)));

    }

    private void toActivity() {
        Utils.showProgressDialog(this);
        // The callable writes the flag, starts MainActivity and finishes on the io thread. onNext
        // and onComplete do nothing, so the progress dialog is hidden on error or in onDestroy,
        // which follows finish.
        disposable = Observable
                .fromCallable(() -> {
                    SharedPrefManager.getInstance(getApplicationContext()).setAddOrSell(SharedPrefManager.TANDC, "accepted");
                    startActivity(new Intent(TandCActivity.this, MainActivity.class));
                    finish();
                    return "success";
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<String>() {
                    @Override
                    public void onNext(String s) {

                    }

                    @Override
                    public void onError(Throwable e) {

                        Utils.hideProgressDialog();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    public void showBackupPopUpDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside touches cannot close it, so only the back-up text dismisses it, after
        // writing the same accepted flag.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.backup_popup);
        TextView text_back_up = dialog.findViewById(R.id.text_back_up_popup);
        text_back_up.setOnClickListener(v -> {
            SharedPrefManager.getInstance(getApplicationContext()).setAddOrSell(SharedPrefManager.TANDC, "accepted");
            dialog.dismiss();
            startActivity(new Intent(TandCActivity.this, MainActivity.class));
            finish();


        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.show();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides the progress dialog that toActivity leaves open on success.
        Utils.hideProgressDialog();
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }

    }
}
