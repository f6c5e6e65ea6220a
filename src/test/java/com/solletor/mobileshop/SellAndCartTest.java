/*
 * Robolectric tests for the sell path. QrCodeActivity takes a scanned or typed IMEI and opens
 * QrResultSellActivity, which looks the phone up in stock and adds it to Cart. CartActivity then
 * lists cart items, totals their prices and deletes rows. setUp switches SharedPrefManager into
 * sell mode before any scanner starts and stocks two phones, one with a fractional price. Cart is
 * used through static methods, and the cart counters on MainActivity and QrResultSellActivity are
 * static fields, so the tests check that those counters move with the cart.
 */
package com.solletor.mobileshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SellAndCartTest {
    /**
     * Both test IMEIs are 15 digits and both are stocked in setUp.
     */
    private static final String IMEI = "490154203237518";
    private static final String IMEI2 = "356938035643809";

    @Before
    public void setUp() {
        TestSupport.reset();
        // Puts the scanner in sell mode, so a found IMEI opens the sell screen rather than the add
        // screen.
        SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).setAddOrSell("add_or_sell", "sell");
        stock("Galaxy S9", IMEI, "15000");
        // The fractional price makes the cart total 15000 + 8000.50 = 23000.5.
        stock("Redmi 7", IMEI2, "8000.50");
    }

    @Test
    public void scannedStockPhoneGoesIntoCartOnce() {
        QrCodeActivity scanner = scanner();
        // handleResult is fed a Result directly, so no camera is involved. A stocked IMEI must
        // start the sell screen.
        scanner.handleResult(new Result(IMEI, null, null, BarcodeFormat.QR_CODE));
        Intent toSell = shadowOf(scanner).getNextStartedActivity();
        assertEquals(QrResultSellActivity.class.getName(), toSell.getComponent().getClassName());
        // The sell screen is built from the captured intent, so it receives the IMEI extra the
        // scanner set.
        QrResultSellActivity sell = sellScreen(toSell);
        assertEquals("Galaxy S9", text(sell, R.id.edt_headset_name));
        assertEquals("15000", text(sell, R.id.edt_price));
        sell.findViewById(R.id.btn_add_to_Cart).performClick();
        assertEquals("Item Added to cart", ShadowToast.getTextOfLatestToast());
        // A second add of the same IMEI only shows a toast; the cart keeps one item.
        sell.findViewById(R.id.btn_add_to_Cart).performClick();
        assertEquals("Already in Cart", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Cart.getContents().size());
        CartModel item = Cart.getContents().get(0);
        // The item copies the stocked name and price and starts with quantity 1.
        assertEquals("Galaxy S9|" + IMEI + "|15000|1", item.getHeadset_name() + "|" + item.getImei() + "|" + item.getPrice() + "|" + item.getQuntity());
        // Both cart counters must read 1 after the single add.
        assertEquals(1, MainActivity.notificationCountCartMain);
        assertEquals(1, QrResultSellActivity.notificationCountCart);
    }

    @Test
    public void typedImeiDialogTakesFifteenDigitsOnly() {
        QrCodeActivity scanner = scanner();
        scanner.findViewById(R.id.btn_imei_manually).performClick();
        // Idling commits the dialog fragment, so it can be found by its "ADD_UPDATE_DIALOG" tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) scanner.getSupportFragmentManager().findFragmentByTag("ADD_UPDATE_DIALOG");
        EditText imei = dialog.getView().findViewById(R.id.edt_imei);
        // A 14-digit IMEI sets an error, keeps the dialog open and starts nothing. The 15-digit
        // IMEI2 then starts the sell screen with it as the "qr_result" extra.
        imei.setText("49015420323751");
        dialog.getView().findViewById(R.id.btn_submit_imei).performClick();
        assertEquals("Enter valid Imei!", String.valueOf(imei.getError()));
        assertTrue(dialog.getDialog().isShowing());
        assertNull(shadowOf(scanner).getNextStartedActivity());
        imei.setText(IMEI2);
        dialog.getView().findViewById(R.id.btn_submit_imei).performClick();
        Intent toSell = shadowOf(scanner).getNextStartedActivity();
        assertEquals(QrResultSellActivity.class.getName(), toSell.getComponent().getClassName());
        assertEquals(IMEI2, toSell.getStringExtra("qr_result"));
    }

    @Test
    public void unknownOrInvalidImeiIsNotSold() {
        QrCodeActivity scanner = scanner();
        // A valid 15-digit IMEI that is not in stock gets the not-found dialog. A 14-digit one
        // gets the invalid dialog, and neither starts the sell screen.
        scanner.handleResult(new Result("111111111111111", null, null, BarcodeFormat.QR_CODE));
        assertEquals("Data not found, please add before sell", latestDialogMessage());
        scanner.handleResult(new Result("49015420323751", null, null, BarcodeFormat.QR_CODE));
        assertEquals("Not valid Imei, please scan valid barcode", latestDialogMessage());
        assertNull(shadowOf(scanner).getNextStartedActivity());

        Intent unknown = new Intent().putExtra("qr_result", "111111111111111");
        // Opening the sell screen directly with an unknown IMEI shows a toast and finishes the
        // screen without touching the cart.
        QrResultSellActivity sell = sellScreen(unknown);
        assertEquals("Data not found", ShadowToast.getTextOfLatestToast());
        assertTrue(sell.isFinishing());
        assertTrue(Cart.getContents().isEmpty());
    }

    @Test
    public void cartListsItemsAndTotalAndDeletesRows() {
        // Each call builds its own sell screen, so the two phones are added in order.
        addToCart(IMEI);
        addToCart(IMEI2);
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        RecyclerView list = cart.findViewById(R.id.cart_recyclerview);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getItemCount());
        // Position 1 holds IMEI2, so the cart keeps insertion order.
        assertEquals(IMEI2, ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.text_imei)).getText().toString());
        assertEquals("23000.5", text(cart, R.id.text_total_price));

        // Deleting row 0 removes the first phone, leaving 8000.5 and a counter of 1.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_btn_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("8000.5", text(cart, R.id.text_total_price));
        assertEquals(IMEI2, Cart.getContents().get(0).getImei());
        assertEquals(1, MainActivity.notificationCountCartMain);

        // Deleting the last item shows "0.0", switches to the empty-cart layout and sets the
        // counter to 0.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_btn_delete).performClick();
        assertEquals("0.0", text(cart, R.id.text_total_price));
        assertTrue(Cart.getContents().isEmpty());
        assertEquals(0, QrResultSellActivity.notificationCountCart);
        assertEquals(View.VISIBLE, cart.findViewById(R.id.layout_empty_cart).getVisibility());
        assertEquals(View.GONE, cart.findViewById(R.id.layout_cart).getVisibility());
    }

    @Test
    public void cartMatchesByImeiSumsPricesAndRemovesTheMatchingItem() {
        // Drives Cart directly, without any screen.
        Cart.insert(item("A", "111", "100"));
        Cart.insert(item("B", "222", "250.25"));
        Cart.insert(item("C", "333", "49.75"));
        // isExists matches by IMEI alone: a renamed item with IMEI 222 is found, but item A under
        // another IMEI is not.
        assertTrue(Cart.isExists(item("renamed", "222", "1")));
        assertFalse(Cart.isExists(item("A", "999", "100")));
        // 100 + 250.25 + 49.75 = 400.0, compared with a small tolerance because the prices are
        // summed as doubles.
        assertEquals(400.0, Cart.total_price(), 1e-9);
        // Removal also matches by IMEI. The second call finds nothing and changes nothing, leaving
        // A and C in order with total 149.75.
        Cart.remove(item("other", "222", "0"));
        Cart.remove(item("other", "222", "0"));
        assertEquals("A C", Cart.getContents().get(0).getHeadset_name() + " " + Cart.getContents().get(1).getHeadset_name());
        assertEquals(149.75, Cart.total_price(), 1e-9);
    }

    private static void stock(String name, String imei, String price) {
        // Inserts a stock row for the phone; the sell screen finds it by its IMEI.
        TestSupport.db().insertAdd(name, imei, "01-03-2026 10:00:00", price, "2026-03-01", "1", TestSupport.write());
    }

    private static QrCodeActivity scanner() {
        return Robolectric.buildActivity(QrCodeActivity.class).setup().get();
    }

    private static void addToCart(String imei) {
        Intent intent = new Intent().putExtra("qr_result", imei);
        // Uses a fresh sell screen for each add and clicks its add-to-cart button once.
        sellScreen(intent).findViewById(R.id.btn_add_to_Cart).performClick();
    }

    private static QrResultSellActivity sellScreen(Intent intent) {
        return Robolectric.buildActivity(QrResultSellActivity.class, intent).setup().get();
    }

    private static CartModel item(String name, String imei, String price) {
        // Sets only name, IMEI and price; the Cart checks below rely only on IMEI and price.
        CartModel model = new CartModel();
        model.setHeadset_name(name);
        model.setImei(imei);
        model.setPrice(price);
        return model;
    }

    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads the message view of the latest dialog, where an AlertDialog shows its message
        // text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
