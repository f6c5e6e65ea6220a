/*
 * Background job that uploads the whole SQLite database file to Firebase Storage under
 * Database/<shop_name>.db. onStartJob starts JobExecuterTask and returns true to keep the job
 * open. The task reads shop_name from the first getNav row and streams the file. The upload's
 * completion listener calls jobFinished and, on success, saves the uploaded size through
 * setBackgroungBackup.
 */
package com.solletor.mobileshop;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class MJobScheduler extends JobService {


    private JobExecuterTask mJobExecuterTask;
    private StorageReference storageReference;
    private String shop_name;
    private long backup_size;
    private long fileSizeInBytes;

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        backup_size= SharedPrefManager.getInstance(getApplicationContext()).getBackgroungBackup();
        mJobExecuterTask=new JobExecuterTask();
        mJobExecuterTask.execute(jobParameters);
        // Returning true means the work continues asynchronously, and the job stays open until
        // jobFinished is called from the upload listener.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        if(mJobExecuterTask!=null){
            mJobExecuterTask.cancel(true);
        }
        // Returning true asks the system to reschedule the job after it has been stopped.
        return true;
    }


    public class JobExecuterTask extends AsyncTask<JobParameters, Void, Void> {
        @Override
        protected Void doInBackground(JobParameters... jobParameters) {
            // putStream returns at once, so doInBackground ends before the upload does; the
            // listener finishes the job later.
            dbToFirebase(jobParameters[0]);
            return null;
        }
    }

    private String dbToFirebase(final JobParameters jobParameters){
        storageReference=FirebaseStorage.getInstance().getReference();
        DbHelper dbHelper = DbHelper.getInstance(getApplicationContext());
        SQLiteDatabase sqLiteDatabase=dbHelper.getReadableDatabase();
        Cursor cursor_nav=dbHelper.getNav(sqLiteDatabase);
        if(cursor_nav!=null&&cursor_nav.getCount()>0)
            if(cursor_nav.moveToFirst()){
                // Only the first profile row supplies the shop name that becomes the file name.
                shop_name=cursor_nav.getString(cursor_nav.getColumnIndex("shop_name"));

            }
        cursor_nav.close();

        String src = getDatabasePath(DbHelper.DATABASE_NAME).toString();
        File file = new File(src);
        // The size is taken before the upload starts and is stored only when the upload succeeds.
        fileSizeInBytes = file.length();
        try {
            FileInputStream fis = new FileInputStream(file);
            // The object is named by the shop, so each upload replaces the earlier backup for that
            // shop name.
            StorageReference fileRef = storageReference.child("Database").child(shop_name+".db");

            fileRef.putStream(fis).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                    // false means no reschedule; the job is closed on both success and failure,
                    // and the task reference is dropped.
                    jobFinished(jobParameters,false);
                    mJobExecuterTask=null;
                    if(task.isSuccessful())
                        SharedPrefManager.getInstance(getApplicationContext()).setBackgroungBackup(fileSizeInBytes);
                }
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

}
