/*
 * Lets a subscriber pick an image, shows it with its pixel size, and writes a resized copy to
 * Documents/Resized_media. FFmpeg scales the copy to a typed width and height and saves it in the
 * chosen format. Each entry point (onCreate, onActivityResult, onResume) first runs check. check
 * blocks on a purchase query against the shared MainActivity.billingClient, and a negative answer
 * sends the user to Subc. A picked document with no resolvable file path is first copied into a
 * private media folder, and that copy becomes the FFmpeg input. The conversion runs on a worker
 * thread and reports its result on the UI thread, then other copies in that folder are deleted.
 */
package com.torrilia.mediaeditor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class ImageResizer extends AppCompatActivity {
    /**
     * Shows the do-not-close notice while a conversion runs and is cleared when it ends.
     */
    TextView warn;
    /**
     * Save button that carries the export listener for the most recently loaded image.
     */
    Button export;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(getSupportActionBar()).hide();
        // check blocks until the purchase query answers. Without a subscription the layout is
        // never set, and the user is sent to Subc and this activity finishes.
        if(check()){
            setContentView(R.layout.resize);
            warn=findViewById(R.id.warn);
            // API 30 and up checks the three READ_MEDIA permissions. Only API 33 and up requests
            // them, while 30 to 32 request READ_EXTERNAL_STORAGE if that one is denied. Below API
            // 30 write access is requested instead, and every request uses code 101.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO)==PackageManager.PERMISSION_DENIED||ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO)==PackageManager.PERMISSION_DENIED||ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)==PackageManager.PERMISSION_DENIED) {
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_AUDIO,Manifest.permission.READ_MEDIA_IMAGES,Manifest.permission.READ_MEDIA_VIDEO}, 101);
                    } else {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
                        }
                    }
                }
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                }
            }
            export=findViewById(R.id.save);
            // Stays disabled until onActivityResult has decoded a picked image, so export is never
            // offered without a source path.
            export.setEnabled(false);
            findViewById(R.id.choose).setOnClickListener(view -> {
                // Storage access picker limited to openable images; its result comes back to
                // onActivityResult under request code 100.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(intent, 100);
            });
        } else {
            startActivity(new Intent(this, Subc.class));
            finish();
        }
    }
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The subscription is checked again before any result is handled, so a lapsed subscription
        // redirects to Subc even in the middle of a pick.
        if(check()){
            if(resultCode==RESULT_OK) {
                if(requestCode == 100) {
                    if (data != null) {
                        Uri uri = data.getData();
                        // A non-null path lets BitmapFactory and FFmpeg, which both take file
                        // paths, read the image in place. Null means the content has to be copied
                        // first.
                        String path = getRealFilePath(this, uri);
                        if (path == null) {
                            // No direct file path: copy the content into the app's private media folder
                            try {
                                // mkdirs reports false when the folder already exists, which is
                                // the normal case after the first copy.
                                System.out.println(new File(getFilesDir().getPath() + File.separator + "media").mkdirs());
                                // Index of the last URI segment: for a URI ending in
                                // /document/image%3A42, splitting on / gives image%3A42 as that
                                // segment.
                                int pos = uri.toString().split(File.separator).length - 1;
                                // Copies in 8 KB chunks until read returns -1, and
                                // try-with-resources closes both streams even if a write fails. An
                                // IOException leaves path null, so the whole preview and export
                                // setup below is skipped.
                                try (InputStream inputStream = getContentResolver().openInputStream(uri); OutputStream outStream = new FileOutputStream(getFilesDir().getPath() + File.separator + "media" + File.separator + preprocess(uri.toString().split(File.separator)[pos]))) {
                                    byte[] buffer = new byte[8192];
                                    for (int n; (n = inputStream.read(buffer)) != -1; ) outStream.write(buffer, 0, n);
                                }
                                // Must name the same file written above: the sanitized segment,
                                // for example mediaimage3A42 for image%3A42.
                                path = getFilesDir().getPath() + File.separator + "media" + File.separator + preprocess(uri.toString().split(File.separator)[pos]);
                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(this,"Could not read the chosen file",Toast.LENGTH_LONG).show();
                            }
                        }
                        if (path != null) {
                            // Built once per pick and reused by every export dialog for this
                            // image; it holds the filename field and the progress bar.
                            LinearLayout layout = new LinearLayout(this);
                            layout.setOrientation(LinearLayout.VERTICAL);
                            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                            EditText output = new EditText(this);
                            output.setPadding(0, 0, 0, 0);
                            output.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                            output.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
                            output.setHint("Enter output filename");
                            // The alphanumeric filter goes first, and any filters the field
                            // already had are kept after it.
                            ArrayList<InputFilter> inputFilters = new ArrayList<>(Arrays.asList(output.getFilters()));
                            inputFilters.add(0, new AlphaNumericInputFilter());
                            InputFilter[] newInputFilters = inputFilters.toArray(new InputFilter[inputFilters.size()]);
                            output.setFilters(newInputFilters);
                            layout.addView(output);
                            // One-element array so the dialog's choice listener can change it. It
                            // starts at .png, and the last choice is remembered across dialogs for
                            // the same pick.
                            final CharSequence[] selection = {".png"};
                            final CharSequence[] options = {".jpg", ".png", ".jpeg"};
                            findViewById(R.id.video).setVisibility(View.GONE);
                            findViewById(R.id.imageView).setVisibility(View.VISIBLE);
                            // Decodes the whole image at full size. Null means the file is not a
                            // decodable image, and the flow stops before export is enabled.
                            Bitmap bitmap = BitmapFactory.decodeFile(path);
                            if (bitmap == null) {
                                Toast.makeText(this,"Could not read the chosen file",Toast.LENGTH_LONG).show();
                                return;
                            }
                            ((ImageView) findViewById(R.id.imageView)).setImageBitmap(bitmap);
                            ((TextView) findViewById(R.id.ss)).setText(Integer.toString(bitmap.getWidth()));
                            ((TextView) findViewById(R.id.to)).setText(Integer.toString(bitmap.getHeight()));
                            // Indeterminate spinner placed inside the dialog layout, hidden until
                            // a conversion starts.
                            ProgressBar progressBar=new ProgressBar(this);
                            progressBar.setIndeterminate(true);
                            layout.addView(progressBar);
                            progressBar.setVisibility(View.GONE);
                            // Effectively final copy of path for the lambdas below, since path
                            // itself is reassigned.
                            String filePath = path;
                            export.setEnabled(true);
                            // Every new pick replaces this listener, so export always uses the
                            // latest filePath, layout and selection.
                            export.setOnClickListener(view -> {
                                try {
                                    // Both fields are parsed only to reject non-integers; the raw
                                    // text is what later goes into the scale filter. parseInt
                                    // accepts a leading minus sign, so a value such as -1 also
                                    // passes.
                                    Integer.parseInt(((EditText) findViewById(R.id.width)).getText().toString());
                                    Integer.parseInt(((EditText) findViewById(R.id.height)).getText().toString());
                                } catch (NumberFormatException ignore) {
                                    Toast.makeText(this, R.string.Invalid_width_or_height_specified, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                AlertDialog.Builder builder = new AlertDialog.Builder(ImageResizer.this);

                                // A View can have only one parent, so the dismiss listener added
                                // after show detaches layout, letting the next setView attach it
                                // again. Being non-cancelable, the dialog ignores back presses and
                                // outside touches.
                                builder
                                        .setTitle("Enter output filename")
                                        .setView(layout)
                                        .setSingleChoiceItems(options, Arrays.asList(options).indexOf(selection[0]), (dialog, which) -> selection[0] = options[which])
                                        .setCancelable(false)

                                        .setPositiveButton("ok", (dialog, id) -> {
                                            if (output.getText().toString().equals("")) {
                                                Toast.makeText(ImageResizer.this, R.string.Please_enter_a_valid_output_filename, Toast.LENGTH_LONG).show();
                                            } else {
                                                // The output name keeps only the text after the last
                                                // slash and before the first dot, then appends the
                                                // chosen extension. Typing holiday with .jpg
                                                // selected checks
                                                // Documents/Resized_media/holiday.jpg. An existing
                                                // file stops the export instead of being
                                                // overwritten.
                                                if (new File(Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOCUMENTS + File.separator + "Resized_media" + File.separator + output.getText().toString().split(File.separator)[output.getText().toString().split(File.separator).length - 1].split("\\.")[0] + selection[0]).exists()) {
                                                    Toast.makeText(ImageResizer.this, R.string.Output_file_path_already_exists, Toast.LENGTH_LONG).show();
                                                } else {
                                                    ((AlertDialog) dialog).getButton(
                                                            AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                                    // Creates the output folder before FFmpeg writes
                                                    // into it; false is printed when it already exists.
                                                    System.out.println(new File(Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOCUMENTS + File.separator + "Resized_media").mkdirs());
                                                    progressBar.setVisibility(View.VISIBLE);
                                                    warn.setText(R.string.Converting_file_in_background_DO_NOT_CLOSE_THE_APPLICATION);
                                                    new Thread(() -> {
                                                        // Runs synchronously on this worker thread. With
                                                        // width 640 and height 480 the filter argument is
                                                        // scale=640:480, and the output path is built
                                                        // exactly as in the existence check above.
                                                        FFmpegSession session = FFmpegKit.executeWithArguments(new String[]{"-i", filePath, "-vf", "scale=" + ((EditText) findViewById(R.id.width)).getText().toString() + ":" + ((EditText) findViewById(R.id.height)).getText().toString(), Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOCUMENTS + File.separator + "Resized_media" + File.separator + output.getText().toString().split(File.separator)[output.getText().toString().split(File.separator).length - 1].split("\\.")[0] + selection[0]});
                                                        // Toasts and view changes have to happen on the UI
                                                        // thread, so the result handling is posted back
                                                        // there.
                                                        runOnUiThread(() -> {
                                                            //handle the result
                                                            if (ReturnCode.isSuccess(session.getReturnCode())) {
                                                                Toast.makeText(ImageResizer.this, "Success, find the file inside DOCUMENTS/Resized_media", Toast.LENGTH_LONG).show();
                                                            } else if (ReturnCode.isCancel(session.getReturnCode())) {
                                                                Toast.makeText(ImageResizer.this, "Conversion canceled", Toast.LENGTH_LONG).show();
                                                            } else {
                                                                Toast.makeText(ImageResizer.this, R.string.Conversion_failed, Toast.LENGTH_LONG).show();
                                                            }
                                                            progressBar.setVisibility(View.GONE);
                                                            warn.setText("");
                                                            // Deletes every other copy in the private media
                                                            // folder but keeps the current source, so the same
                                                            // image can be exported again. listFiles is checked
                                                            // for null first because it returns null when the
                                                            // folder cannot be listed.
                                                            if (new File(getFilesDir().getPath() + File.separator + "media").exists()&&new File(getFilesDir().getPath() + File.separator + "media").listFiles()!=null) {
                                                                for (File f : Objects.requireNonNull(new File(getFilesDir().getPath() + File.separator + "media").listFiles())) {
                                                                    if (!f.getPath().equals(filePath)) System.out.println(f.delete());
                                                                }
                                                            }
                                                            // Closing the dialog also fires the dismiss listener
                                                            // that detaches layout.
                                                            dialog.dismiss();
                                                        });
                                                    }).start();
                                                }
                                            }
                                        }).show().setOnDismissListener(dialog -> ((ViewGroup) layout.getParent()).removeView(layout));
                            });
                        }
                    }
                }
            }
        } else {
            startActivity(new Intent(this, Subc.class));
            finish();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, including right after onCreate, so a fresh
        // launch runs check at least twice.
        if(!check()){
            startActivity(new Intent(this, Subc.class));
            finish();
        }
    }
    /**
     * Builds a file name for copied content by prefixing media and then removing every character
     * outside ASCII letters, digits and the dot. For example image%3A42 becomes mediaimage3A42.
     * Because of the prefix the result is never empty, even when every input character is dropped.
     */
    private String preprocess(String a) {
        a="media"+a;
        String[] chars = a.split("");
        List<String> allow = Arrays.asList("qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM1234567890.".split(""));
        for(String i: chars){
            // replace removes every occurrence of the character at once, so a repeated character
            // is fully handled on its first visit.
            if(!allow.contains(i)){
                a=a.replace(i,"");
            }
        }
        return a;
    }
    /**
     * Returns the URI's path when it has no scheme or the file scheme, and the DATA column of a
     * provider query for the content scheme. It returns null for a null URI, any other scheme, a
     * null cursor, an empty result or a missing column.
     */
    public static String getRealFilePath(final Context context, final Uri uri) {
        if (null == uri) return null;
        final String scheme = uri.getScheme();
        String data = null;
        if (scheme == null) data = uri.getPath();
        else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    // getColumnIndex returns -1 when the provider does not expose the DATA column.
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        System.out.println(data);
        return data;
    }
    /**
     * Keeps only characters for which Character.isLetterOrDigit is true, which includes non-ASCII
     * letters and digits. Dots, slashes and spaces therefore never reach the filename field.
     */
    public static class AlphaNumericInputFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            StringBuilder filtered = new StringBuilder();
            // Scans only the inserted range from start to end; dest is not consulted.
            for (int i = start; i < end; i++) {

                char character = source.charAt(i);

                if (!Character.isLetterOrDigit(character)) {
                    continue;
                }

                filtered.append(character);
            }
            // Nothing removed: keep the original input unchanged
            boolean unchanged = filtered.length() == end - start;
            // Returning null tells the framework to accept the input as typed; otherwise the
            // stripped text replaces it. Pasting ab-c gives 3 kept characters against 4 typed, so
            // abc is returned.
            return (unchanged) ? null : filtered.toString();
        }
    }
    /**
     * Connects the static client held in MainActivity, so MainActivity.onCreate must have built it
     * first. After an OK setup it queries details for the single subscription product and stores
     * them in MainActivity.p. An empty list starts a fresh connection, and a non-OK setup ends the
     * attempt.
     */
    static void billing(){
        MainActivity.billingClient.startConnection(new BillingClientStateListener(){
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(
                                            List.of(QueryProductDetailsParams.Product.newBuilder()
                                                    .setProductId("torrilia.subscription")
                                                    .setProductType(BillingClient.ProductType.SUBS)
                                                    .build()))
                                    .build();
                    MainActivity.billingClient.queryProductDetailsAsync(
                            queryProductDetailsParams,
                            (billingResult1, productDetailsList) -> {
                                if(productDetailsList.size()==0){
                                    billing();
                                } else {
                                    MainActivity.p = productDetailsList;
                                }
                            }
                    );
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                try {
                    // Waits five seconds on the callback thread before reconnecting, so a lost
                    // service keeps being retried at that pace.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                billing();
            }
        });
    }
    /**
     * Blocks the calling thread on the latch until the purchase query callback has run, then
     * returns its verdict. An OK response decides from the first purchase only, and the outcome is
     * also written to DBCheck as true or false on a new thread. Any other response code reads the
     * last stored value instead.
     */
    boolean check(){
        billing();
        CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<Boolean> b=new AtomicReference<>();
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();
        MainActivity.billingClient.queryPurchasesAsync(
                queryPurchasesParams,
                (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // An empty purchase list counts as not subscribed and overwrites any
                        // stored true.
                        if (purchases.size() > 0) {
                            if(purchases.get(0).getPurchaseState()== Purchase.PurchaseState.PURCHASED){
                                b.set(true);
                                new Thread(()->{
                                    DBCheck dbCheck=new DBCheck(this);
                                    if(dbCheck.read()==null){
                                        dbCheck.insert("true");
                                    } else {
                                        dbCheck.update("true");
                                    }
                                    dbCheck.close();
                                }).start();
                            } else {
                                b.set(false);
                                new Thread(()->{
                                    DBCheck dbCheck=new DBCheck(this);
                                    if(dbCheck.read()==null){
                                        dbCheck.insert("false");
                                    } else {
                                        dbCheck.update("false");
                                    }
                                    dbCheck.close();
                                }).start();
                            }
                        } else {
                            b.set(false);
                            new Thread(()->{
                                DBCheck dbCheck=new DBCheck(this);
                                if(dbCheck.read()==null){
                                    dbCheck.insert("false");
                                } else {
                                    dbCheck.update("false");
                                }
                                dbCheck.close();
                            }).start();
                        }
                    } else {
                        // Billing unavailable: fall back to the locally stored state
                        DBCheck dbCheck=new DBCheck(this);
                        // Only a stored value exactly equal to true counts; any other value, or
                        // none at all, means not subscribed.
                        if(dbCheck.read()!=null) {
                            if (dbCheck.read().equals("true")) {
                                b.set(true);
                            } else {
                                b.set(false);
                            }
                        } else {
                            b.set(false);
                        }
                        dbCheck.close();
                    }
                    // Reached on every branch, so the await below returns once the callback has
                    // decided.
                    latch.countDown();
                }
        );
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return b.get();
    }
}
