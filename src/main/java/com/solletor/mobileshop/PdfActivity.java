/*
 * When Print is tapped, renders the ll_pdflayout view into a bitmap and writes it as a one-page
 * PDF named test.pdf at the root of external storage. The page size is the screen size in pixels,
 * and the bitmap is stretched to fill it, so its aspect ratio may change.
 */
package com.solletor.mobileshop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PdfActivity extends AppCompatActivity {

    LinearLayout ll_pdflayout;
    Bitmap bitmap;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);

        ll_pdflayout = (LinearLayout) findViewById(R.id.ll_pdflayout);
        findViewById(R.id.print).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Uses the view's laid-out size at tap time. A zero width or height would make
                // Bitmap.createBitmap throw.
                bitmap = loadBitmapFromView(ll_pdflayout, ll_pdflayout.getWidth(), ll_pdflayout.getHeight());
                createPdf();
            }
        });
    }

    private void createPdf(){
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Page size follows the display in pixels; for example, a 1080x1920 screen gives a
        // 1080x1920 page.
        float hight = displaymetrics.heightPixels ;
        float width  = displaymetrics.widthPixels ;

        int convertHighet = (int) hight, convertWidth = (int) width;

        PdfDocument document = new PdfDocument();
        // Page number 1 of a single-page document.
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(convertWidth, convertHighet, 1).create();
        PdfDocument.Page page = document.startPage(pageInfo);

        Canvas canvas = page.getCanvas();

         Paint paint = new Paint();
        // A new Paint is opaque black by default, so the whole page is filled black before the
        // bitmap is drawn over it.
        canvas.drawPaint(paint);

        // Stretches the captured view to the page; for example, a 1080x800 view becomes 1080x1920,
        // tripling its height less a little.
        bitmap = Bitmap.createScaledBitmap(bitmap, convertWidth, convertHighet, true);

        paint.setColor(Color.BLUE);
        canvas.drawBitmap(bitmap, 0, 0 , null);
        document.finishPage(page);

        // write the document content

        File file = new File(Environment.getExternalStorageDirectory(), "test.pdf");
        // On a write failure the user sees a toast; the file and the document are closed on both
        // paths.
        try (FileOutputStream out = new FileOutputStream(file)) {
            document.writeTo(out);
        } catch (IOException e) {
            e.printStackTrace();

            Toast.makeText(this, "Something wrong: " + e.toString(), Toast.LENGTH_LONG).show();
        }

        // close the document
        document.close();

    }

    /**
     * Draws the view onto a new ARGB_8888 bitmap of the given size, at 4 bytes per pixel; a
     * 1080x800 capture takes about 3.5 MB.
     */
    public static Bitmap loadBitmapFromView(View v, int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        v.draw(c);

        return b;
    }
}
