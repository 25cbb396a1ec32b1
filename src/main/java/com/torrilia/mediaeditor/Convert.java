/*
 * Converts a media file the user picks into another format with FFmpegKit, but only while a
 * subscription check passes. onCreate, onResume and onActivityResult each call check(), which
 * starts the shared billing connection, asks for subscription purchases and blocks on a latch
 * until the answer arrives. The answer is cached in DBCheck, and whenever check() returns false
 * the activity opens Subc and finishes. A picked document is resolved to a file path by
 * getRealFilePath, or else its bytes are copied into a private "media" folder. A dialog then asks
 * for an output name, ffmpeg writes to Documents/IAVConverter on a worker thread, and the UI
 * thread reports the outcome and empties the media folder.
 */
package com.torrilia.mediaeditor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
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
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings({"deprecation", "ResultOfMethodCallIgnored"})
public class Convert extends AppCompatActivity {

    // Status line that shows the do-not-close message while ffmpeg runs and is cleared when it
    // ends; it is assigned only when check() passes in onCreate.
    TextView warn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireNonNull throws if the theme supplies no action bar, so this activity assumes one
        // exists.
        Objects.requireNonNull(getSupportActionBar()).hide();
        // check() blocks until the purchase query answers; on false no layout is set, and the user
        // is sent to Subc instead.
        if (check()) {

            setContentView(R.layout.convert);

            warn = findViewById(R.id.warn);

            // API 33 and up asks for all three READ_MEDIA permissions; API 30 to 32 falls back to
            // READ_EXTERNAL_STORAGE; older versions ask for WRITE_EXTERNAL_STORAGE. Every request
            // uses code 101.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_DENIED ||
                        ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_DENIED ||
                        ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_DENIED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}, 101);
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

            Button choose = findViewById(R.id.choose);

            // Opens the system document picker for any MIME type; the chosen item comes back to
            // onActivityResult under request code 100.
            choose.setOnClickListener(view -> {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(i, 100);
            });
        } else {
            startActivity(new Intent(this, Subc.class));
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the subscription check on every resume, so a lapsed subscription redirects even
        // if the activity was already open.
        if (!check()) {
            startActivity(new Intent(this, Subc.class));
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);
        if (check()) {
            // Only a successful result of the picker request (code 100) with a non-null intent is
            // handled; cancellations fall through silently.
            if (resultCode == RESULT_OK && requestCode == 100 && i != null) {
                Uri uri = Objects.requireNonNull(i).getData();

                // null here means the provider exposes no _data column, or the scheme is neither
                // file nor content, so the content must be copied locally instead.
                String path = getRealFilePath(this, uri);

                if (path == null) {

                    try {
                        // mkdirs returns false when the folder already exists, which is harmless;
                        // the result is only printed.
                        System.out.println(new File(getFilesDir().getPath() + File.separator + "media").mkdirs());

                        int pos = Objects.requireNonNull(uri).toString().split(File.separator).length - 1;

                        // Both streams close automatically; the copy is named by preprocess, so
                        // the segment above becomes "mediac3Aclip.mp4".
                        try (InputStream inputStream = Objects.requireNonNull(getContentResolver().openInputStream(uri)); FileOutputStream fileOutputStream = new FileOutputStream(getFilesDir().getPath() + File.separator + "media" + File.separator + preprocess(uri.toString().split(File.separator)[pos]))) {

                            byte[] buffer = new byte[8192];

                            // Copies in 8 KB chunks until read returns -1 at end of stream.
                            for (int n; (n = inputStream.read(buffer)) != -1; ) fileOutputStream.write(buffer, 0, n);
                        }

                        // Rebuilt from the same expression as the output stream, so path names
                        // exactly the file just written.
                        path = getFilesDir().getPath() + File.separator + "media" + File.separator + preprocess(uri.toString().split(File.separator)[pos]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Could not read the chosen file", Toast.LENGTH_LONG).show();
                    }
                }

                if (path != null) {

                    LinearLayout layout = new LinearLayout(this);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1f));

                    EditText editText = new EditText(this);
                    editText.setPadding(0, 0, 0, 0);
                    editText.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    editText.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                    editText.setHint("Enter output filename with extension");

                    // Existing filters are kept, and AlphaNumericInputFilter is placed first, so
                    // typed or pasted text is reduced to letters, digits and dots before the
                    // others run.
                    ArrayList<InputFilter> filters = new ArrayList<>(Arrays.asList(editText.getFilters()));

                    filters.add(0, new AlphaNumericInputFilter());

                    editText.setFilters(filters.toArray(new InputFilter[filters.size()]));

                    layout.addView(editText);

                    // Effectively final copy so the click listener and worker thread lambdas can
                    // capture the path.
                    String finalPath = path;

                    ProgressBar progressBar = new ProgressBar(this);

                    progressBar.setIndeterminate(true);

                    layout.addView(progressBar);

                    // Hidden until a conversion actually starts.
                    progressBar.setVisibility(View.GONE);

                    // Runs on every OK press; because the button's own click listener is replaced
                    // below, failed validation leaves the dialog open for another try.
                    DialogInterface.OnClickListener ok = (dialogInterface, which) -> {
                        // An empty name is rejected with a toast and nothing else happens.
                        if (editText.getText().toString().equals("")) {
                            Toast.makeText(this, "Please enter a valid output filename", Toast.LENGTH_LONG).show();
                        } else {
                            // The output is Documents/IAVConverter/ plus the last separator-split
                            // segment of the typed name; an existing file there is never
                            // overwritten, only reported.
                            if (new File(Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOCUMENTS + File.separator + "IAVConverter" + File.separator + editText.getText().toString().split(File.separator)[editText.getText().toString().split(File.separator).length - 1]).exists()) {
                                Toast.makeText(this, "Output file path already exists", Toast.LENGTH_LONG).show();
                            } else {

                                ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

                                // Ensures the output folder exists before ffmpeg tries to write
                                // into it.
                                System.out.println(new File(Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOCUMENTS + File.separator + "IAVConverter").mkdirs());

                                progressBar.setVisibility(View.VISIBLE);

                                warn.setText(R.string.Converting_file_in_background_DO_NOT_CLOSE_THE_APPLICATION);

                                // executeWithArguments runs synchronously and returns once ffmpeg
                                // finishes, so it runs on its own thread to keep the UI
                                // responsive.
                                new Thread(() -> {

                                    // Paths are passed as separate arguments so quotes in file names cannot break the command
                                    FFmpegSession session = FFmpegKit.executeWithArguments(new String[]{"-i", finalPath, Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOCUMENTS + File.separator + "IAVConverter" + File.separator + editText.getText().toString().split(File.separator)[editText.getText().toString().split(File.separator).length - 1]});

                                    // Toasts, the progress bar and the status line are views, so
                                    // the result is handled back on the UI thread.
                                    runOnUiThread(() -> {

                                        // Success, cancel and every other return code each get
                                        // their own message.
                                        if (ReturnCode.isSuccess(session.getReturnCode())) {
                                            Toast.makeText(this, "Success, find the file inside DOCUMENTS/IAVConverter", Toast.LENGTH_LONG).show();
                                        } else if (ReturnCode.isCancel(session.getReturnCode())) {
                                            Toast.makeText(this, "Conversion canceled", Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(this, "Conversion failed", Toast.LENGTH_LONG).show();
                                        }

                                        progressBar.setVisibility(View.GONE);
                                        warn.setText("");

                                        // Deletes every file in the private media folder,
                                        // including the copy made above; listFiles returns null if
                                        // the path is not a readable directory, hence the guard.
                                        if(new File(getFilesDir().getPath() + File.separator + "media").exists()){
                                            if(new File(getFilesDir().getPath() + File.separator + "media").listFiles() != null){
                                                for(File f : Objects.requireNonNull(new File(getFilesDir().getPath() + File.separator + "media").listFiles())){
                                                    System.out.println(f.delete());
                                                }
                                            }
                                        }

                                        // Closing here is the only way the dialog ends, and it
                                        // fires the dismiss listener below.
                                        dialogInterface.dismiss();
                                    });

                                }).start();

                            }
                        }
                    };

                    // Not cancelable, so back presses and outside taps leave it open; the positive
                    // button is declared here so it exists for the override below.
                    AlertDialog dialog = new AlertDialog.Builder(this).setMessage("Enter output filename with extension").setView(layout).setCancelable(false).setPositiveButton("ok", ok).show();

                    // Replacing the button's listener stops AlertDialog from dismissing on each
                    // click, leaving dismissal to the conversion callback.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> ok.onClick(dialog, DialogInterface.BUTTON_POSITIVE));

                    // Detaches the custom layout from its parent once the dialog closes.
                    dialog.setOnDismissListener(f -> {
                        ((ViewGroup) layout.getParent()).removeView(layout);
                    });
                }
            }
        } else {
            startActivity(new Intent(this, Subc.class));
            finish();
        }
    }

    // Prefixes "media" and then removes every occurrence of any character that is not an ASCII
    // letter, digit or dot; split("") walks the string one character at a time, and the prefix
    // keeps the result non-empty even if everything else is removed.
    private String preprocess(String s) {

        s = "media" + s;

        for (String i : s.split("")) {
            if (!Arrays.asList("qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM1234567890.".split("")).contains(i)) {
                s = s.replace(i, "");
            }
        }

        return s;
    }

    // Returns a filesystem path for a URI: null for a null URI, the URI path for a missing or file
    // scheme, the _data column of the first row for a content scheme, and null for anything else.
    public static String getRealFilePath(final Context context, final Uri uri) {
        if (null == uri) return null;
        final String scheme = uri.getScheme();
        String data = null;
        if (scheme == null)
            data = uri.getPath();
        else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // The provider may return no cursor, or no _data column (index -1); in both cases data
            // stays null.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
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

    // Connects the shared MainActivity.billingClient and, once setup reports OK, asks for the
    // subscription product's details, storing a non-empty result in MainActivity.p. An empty list
    // makes it call itself to reconnect and query again, and a lost connection retries after five
    // seconds, with no limit on attempts.
    static void billing() {
        MainActivity.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(
                                            List.of(
                                                    QueryProductDetailsParams.Product.newBuilder()
                                                            .setProductId("torrilia.subscription")
                                                            .setProductType(BillingClient.ProductType.SUBS)
                                                            .build()))
                                    .build();

                    ProductDetailsResponseListener productDetailsResponseListener = (billingResult1, list) -> {
                        if (list.size() == 0) {
                            billing();
                        } else {
                            MainActivity.p = list;
                        }
                    };

                    MainActivity.billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                try {
                    // Waits five seconds on the callback's thread before reconnecting.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                billing();
            }
        });
    }

    // Starts billing(), queries subscription purchases and blocks the calling thread on the latch
    // until the listener has set bool, then returns it. An OK answer decides from the first
    // purchase and caches "true" or "false" in DBCheck on a background thread; any other response
    // code falls back to the last cached value, with "true" giving true and anything else or
    // nothing giving false.
    boolean check() {
        billing();
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Boolean> bool = new AtomicReference<>();
        PurchasesResponseListener purchasesResponseListener = (billingResult, list) -> {

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (list.size() > 0) {
                    // Only the first purchase in the list is examined; any other state than
                    // PURCHASED counts as not subscribed.
                    if (list.get(0).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        bool.set(true);
                        new Thread(() -> {
                            DBCheck dbCheck = new DBCheck(this);
                            if (dbCheck.read() == null) {
                                dbCheck.insert("true");
                            } else {
                                dbCheck.update("true");
                            }
                            dbCheck.close();
                        }).start();
                    } else {
                        bool.set(false);
                        new Thread(() -> {
                            DBCheck dbCheck = new DBCheck(this);
                            if (dbCheck.read() == null) {
                                dbCheck.insert("false");
                            } else {
                                dbCheck.update("false");
                            }
                            dbCheck.close();
                        }).start();
                    }
                } else {
                    // An OK answer with no purchases counts as not subscribed and is cached as
                    // such.
                    bool.set(false);
                    new Thread(() -> {
                        DBCheck dbCheck = new DBCheck(this);
                        if (dbCheck.read() == null) {
                            dbCheck.insert("false");
                        } else {
                            dbCheck.update("false");
                        }
                        dbCheck.close();
                    }).start();
                }
            } else {
                // The fallback reads the cache directly on the listener's thread, since the answer
                // is needed before the latch is released.
                DBCheck dbCheck = new DBCheck(this);
                if (dbCheck.read() != null) {
                    if (Objects.equals(dbCheck.read(), "true")) {
                        bool.set(true);
                    } else {
                        bool.set(false);
                    }
                } else {
                    bool.set(false);
                }
                dbCheck.close();
            }
            // Every branch sets bool before this point, so the value is set when await below
            // returns.
            latch.countDown();
        };

        MainActivity.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), purchasesResponseListener);

        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return bool.get();
    }

    // Keeps only letters, digits and dots from each edit; for example, pasting "my file/v2.mp4"
    // inserts "myfilev2.mp4".
    public static class AlphaNumericInputFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            StringBuilder sb = new StringBuilder();

            for (int i = start; i < end; i++) {

                char c = source.charAt(i);

                if (Character.isLetterOrDigit(c) || c == '.') {

                    sb.append(c);
                }
            }

            // null tells the framework to accept the edit unchanged, which is done only when no
            // character was dropped; otherwise the filtered text replaces the insertion.
            boolean isDone = sb.length() == end - start;
            if (isDone) {
                return null;
            } else {
                return sb.toString();
            }
        }
    }
}
