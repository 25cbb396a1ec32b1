/*
 * Strips the audio track from a video the user picks, and lets a user in only while a subscription
 * check passes. Each entry point (onCreate, onActivityResult, onResume) first calls check(). It
 * starts a Play Billing connection through billing() and blocks until the purchase query answers,
 * falling back to a value cached through DBCheck when the query fails. A false result sends the
 * user to Subc. Once allowed, the chosen video is resolved to a path by getRealFilePath or copied
 * into app storage. A dialog then collects an output name and container, and FFmpegKit writes the
 * silent copy under Documents/mute-video on a worker thread.
 */
package com.torrilia.mediaeditor;

import static android.os.Environment.DIRECTORY_DOCUMENTS;

import android.Manifest;
import android.app.Activity;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class Remove extends AppCompatActivity {
    /**
     * Status line from the remove layout; it shows the do-not-close notice while a conversion runs
     * and is cleared when it finishes.
     */
    TextView warn;



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requireNonNull throws if the theme gives this activity no action bar.
        Objects.requireNonNull(this.getSupportActionBar()).hide();
        // The layout loads only when check() reports a live or cached subscription; otherwise the
        // else branch hands off to Subc and closes this screen.
        if (this.check()) {
            setContentView(R.layout.remove);
            warn = findViewById(R.id.warn);

            // On API 30 and above, all three READ_MEDIA_* permissions are requested together on
            // API 33+, and READ_EXTERNAL_STORAGE is requested in their place below that. Older
            // releases ask for WRITE_EXTERNAL_STORAGE. Every request uses code 101.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_DENIED) {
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
            // Opens the system document picker limited to video types; the result comes back
            // through onActivityResult.
            choose.setOnClickListener(view -> {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                // Filter to only show results that can be "opened", such as
                // a file (as opposed to a list of contacts or timezones)
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("video/*");
                // Request code 100 is the value onActivityResult matches before it handles the
                // picked video.
                startActivityForResult(intent, 100);
            });
        } else {
            startActivity(new Intent(this, Subc.class));
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The subscription is checked again before any processing, so losing it while the picker
        // was open still redirects to Subc.
        if (this.check()) {
            if (resultCode == Activity.RESULT_OK && requestCode == 100) {

                if (data != null) {
                    Uri mediauri = data.getData();
                    // A direct filesystem path is used when the provider exposes one; null means
                    // the content has to be copied into app storage first.
                    String mediapath = getRealFilePath(this, mediauri);

                    if (mediapath == null) {
                        try {
                            // Ensures the app-private media folder exists; mkdirs prints false
                            // when the folder was already there.
                            System.out.println(new File(getFilesDir().getPath() + File.separator + "media").mkdirs());
                            // Streams the picked content in 8 KB chunks into files/media, naming
                            // the copy from the last '/' segment of the Uri string after
                            // preprocess has cleaned it.
                            try (InputStream inputStream = getContentResolver().openInputStream(mediauri); FileOutputStream fileOutputStream = new FileOutputStream(getFilesDir().getPath() + File.separator + "media" + File.separator + this.preprocess((mediauri.toString().split(File.separator))[mediauri.toString().split(File.separator).length - 1]))) {
                                byte[] buffer = new byte[8192];
                                for (int n; (n = inputStream.read(buffer)) != -1; ) fileOutputStream.write(buffer, 0, n);
                            }
                            // Rebuilds the same name the copy was written to, so FFmpeg reads the
                            // local copy.
                            mediapath = getFilesDir().getPath() + File.separator + "media" + File.separator + this.preprocess((mediauri.toString().split(File.separator))[mediauri.toString().split(File.separator).length - 1]);

                        } catch (IOException e) {
                            // After a failed copy mediapath stays null, so no dialog is shown and
                            // nothing is converted.
                            e.printStackTrace();
                            Toast.makeText(this, "Could not read the chosen file", Toast.LENGTH_LONG).show();
                        }
                    }
                    // Effectively final copy so the worker thread's anonymous class can capture
                    // the input path.
                    String finalPath = mediapath;
                    if (mediapath != null) {
                        LinearLayout layout = new LinearLayout(this);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));


                        EditText outfilename = new EditText(this);
                        outfilename.setPadding(0, 0, 0, 0);
                        outfilename.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                        outfilename.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
                        outfilename.setHint("Enter output filename");
                        // The alphanumeric filter is put first, and the EditText's existing
                        // filters are kept after it.
                        ArrayList<InputFilter> filterlist = new ArrayList<>(Arrays.asList(outfilename.getFilters()));
                        filterlist.add(0, new AlphaNumericInputFilter());
                        outfilename.setFilters(filterlist.toArray(new InputFilter[filterlist.size()]));
                        layout.addView(outfilename);
                        int id = 1;
                        RadioGroup radioGroup = new RadioGroup(this);
                        radioGroup.setOrientation(LinearLayout.HORIZONTAL);
                        // One-element array so listeners in anonymous classes can replace the
                        // chosen extension; it starts as .mp4 to match item 1 preselected in the
                        // dialog list.
                        final CharSequence[] currentext = {".mp4"};
                        radioGroup.canScrollHorizontally(1);
                        // The same array labels the radio buttons and the dialog's single-choice
                        // list.
                        CharSequence[] extensions = {".mkv", ".mp4", ".webm", ".mov"};
                        for (CharSequence ext : extensions) {
                            RadioButton button = new RadioButton(this);
                            button.setText(ext);
                            button.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
                            button.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                            button.setId(id++);
                            radioGroup.addView(button);
                            if (ext.equals(".mp3")) {
                                button.setChecked(true);
                            }
                        }

                        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                                currentext[0] = ((RadioButton) radioGroup.getChildAt(i)).getText().toString();
                            }
                        });
                        ProgressBar progressBar = new ProgressBar(this);
                        progressBar.setIndeterminate(true);
                        layout.addView(progressBar);
                        progressBar.setVisibility(View.GONE);
                        AlertDialog.Builder alert = new AlertDialog.Builder(this);
                        alert.setTitle("Enter output filename");
                        alert.setView(layout);
                        // Item 1 (.mp4) starts checked; tapping an item stores extensions[which],
                        // so the entry picked here sets the output container.
                        alert.setSingleChoiceItems(extensions, 1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                currentext[0] = extensions[which];
                            }
                        });
                        // The dialog cannot be closed by back or outside taps; it closes only
                        // through dismiss once a conversion ends.
                        alert.setCancelable(false);
                        DialogInterface.OnClickListener ok = (dialog, which) -> {


                            // An empty name only shows a toast; the dialog stays open because the
                            // positive button's default dismissing handler is replaced below.
                            if (outfilename.getText().toString().equals("")) {
                                Toast.makeText(Remove.this, "Please enter a valid output filename", Toast.LENGTH_LONG).show();
                            } else {

                                // Only the last '/' segment of the typed name is kept, and only
                                // its part before the first '.'. For example, 'a/b.c' with .mkv
                                // becomes Documents/mute-video/b.mkv. The input filter already
                                // removes '/' and '.' while typing, so plain names such as
                                // 'holiday' pass unchanged.
                                File outfile = new File(Environment.getExternalStorageDirectory().toString() + File.separator + DIRECTORY_DOCUMENTS + File.separator + "mute-video" + File.separator + outfilename.getText().toString().split(File.separator)[(outfilename.getText().toString().split(File.separator)).length - 1].split("\\.")[0] + currentext[0]);
                                // An existing output is refused with a toast, and the user can
                                // type another name.
                                if (outfile.exists()) {
                                    Toast.makeText(Remove.this, "Output file path already exists", Toast.LENGTH_LONG).show();
                                } else {
                                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                    // With the positive button disabled, a second tap cannot start
                                    // another run. The output folder is created if absent, and
                                    // mkdirs prints false when it already exists.
                                    System.out.println(new File(Environment.getExternalStorageDirectory().toString() + File.separator + DIRECTORY_DOCUMENTS + File.separator + "mute-video").mkdirs());
                                    progressBar.setVisibility(View.VISIBLE);
                                    // The warning stays on screen until the UI-thread callback
                                    // clears it after FFmpeg returns.
                                    warn.setText(R.string.Converting_file_in_background_DO_NOT_CLOSE_THE_APPLICATION);
                                    new Thread(new Runnable() {


                                        // executeWithArguments blocks until FFmpeg finishes, which
                                        // is why it runs off the UI thread. '-an' drops every
                                        // audio stream, the container follows the extension, and
                                        // the output path is rebuilt from the same text as the one
                                        // checked for existence.
                                        @Override
                                        public void run() {
                                            // Paths are passed as separate arguments so quotes in file names cannot break the command
                                            FFmpegSession session = FFmpegKit.executeWithArguments(new String[]{"-i", finalPath, "-an", Environment.getExternalStorageDirectory().toString() + File.separator + DIRECTORY_DOCUMENTS + File.separator + "mute-video" + File.separator + outfilename.getText().toString().split(File.separator)[(outfilename.getText().toString().split(File.separator)).length - 1].split("\\.")[0] + currentext[0]});
                                            // Toasts and view changes are made on the UI thread
                                            // once the session has ended.
                                            runOnUiThread(new Runnable() {


                                                @Override
                                                public void run() {
                                                    // The session's return code selects one of three
                                                    // messages: success, cancel, or any other failure.
                                                    if (ReturnCode.isSuccess(session.getReturnCode())) {
                                                        Toast.makeText(Remove.this, "Success, find the file inside DOCUMENTS/mute-video", Toast.LENGTH_LONG).show();
                                                    } else if (ReturnCode.isCancel(session.getReturnCode())) {
                                                        Toast.makeText(Remove.this, "Conversion canceled", Toast.LENGTH_LONG).show();
                                                    } else {
                                                        Toast.makeText(Remove.this, "Conversion failed", Toast.LENGTH_LONG).show();
                                                    }
                                                    progressBar.setVisibility(View.GONE);
                                                    warn.setText("");
                                                    // Copies left in files/media are deleted after every
                                                    // outcome. listFiles is checked for null because it
                                                    // returns null when the path is not a readable
                                                    // directory.
                                                    if (new File(getFilesDir().getPath() + File.separator + "media").exists() && new File(getFilesDir().getPath() + File.separator + "media").listFiles() != null) {
                                                        for (File x : Objects.requireNonNull(new File(getFilesDir().getPath() + File.separator + "media").listFiles())) {
                                                            System.out.println(x.delete());
                                                        }
                                                    }
                                                    // Dismissing fires the dismiss listener set below,
                                                    // which detaches the custom layout.
                                                    dialog.dismiss();
                                                }
                                            });

                                        }
                                    }).start();
                                }
                            }
                        };
                        alert.setPositiveButton("ok", ok);
                        // show() has to run before getButton, because the dialog's buttons exist
                        // only once it is shown.
                        AlertDialog shown = alert.show();
                        // Detaches the custom layout from its parent view when the dialog closes.
                        shown.setOnDismissListener(dialog -> ((ViewGroup) layout.getParent()).removeView(layout));
                        // Overriding the click listener stops AlertDialog's automatic dismiss.
                        // Validation failures keep the dialog open, and it closes only at the
                        // dismiss call after conversion.
                        shown.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> ok.onClick(shown, AlertDialog.BUTTON_POSITIVE));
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
        // Every return to this screen re-runs the blocking subscription check and leaves for Subc
        // if it fails.
        if (!this.check()) {
            startActivity(new Intent(this, Subc.class));
            finish();
        }
    }

    /**
     * Resolves a picked Uri to a filesystem path. A null Uri gives null, and a missing or 'file'
     * scheme uses the Uri's path. A 'content' scheme queries the provider's DATA column and reads
     * the first row. Any other scheme, a null or empty cursor, or a missing column leaves the
     * result null, which the caller treats as a signal to copy the stream instead.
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
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                // The cursor is closed whenever the query returned one, whether or not a row or
                // column was found.
                cursor.close();
            }
        }
        System.out.println(data);
        return data;
    }

    /**
     * Builds a storage-friendly file name by prefixing 'media' and removing every character
     * outside ASCII letters, digits and '.'. For 'video%3A12' the '%' is removed, giving
     * 'mediavideo3A12'.
     */
    private String preprocess(String source) {
        String alphabets = "qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM1234567890.";
        source = "media" + source;
        // Each disallowed character found is removed with replace, which drops all of its
        // occurrences at once.
        for (String x : source.split("")) {
            if (!Arrays.asList(alphabets.split("")).contains(x)) {
                source = source.replace(x, "");
            }
        }
        return source;
    }

    /**
     * Input filter that keeps only characters Character.isLetterOrDigit accepts, so non-ASCII
     * letters and digits pass too.
     */
    public static class AlphaNumericInputFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // only allows alphabets and numbers...
            StringBuilder filtered = new StringBuilder();
            for (int i = start; i < end; i++) {
                char character = source.charAt(i);
                if (Character.isLetterOrDigit(character)) {
                    filtered.append(character);
                }
            }

            // Returning null accepts the edit unchanged. Returning the filtered text replaces the
            // inserted span, so pasting 'a.b/c' inserts 'abc'.
            boolean allCharactersValid = (filtered.length() == (end - start));
            if (allCharactersValid) {
                // let the system handle it...
                return null;
            } else {
                // create a new character sequence with only chars satisfying filter
                return filtered.toString();
            }
        }
    }

    /**
     * Connects the shared MainActivity.billingClient and, once setup succeeds, loads details for
     * the one subscription product into MainActivity.p. An empty details list restarts the whole
     * connect-and-query cycle. A disconnect waits five seconds and reconnects, so neither path has
     * a retry limit. A non-OK setup result leaves p untouched and does not retry.
     */
    static void billing() {
        MainActivity.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready.
                    QueryProductDetailsParams queryProductDetailsParams =

                            QueryProductDetailsParams.newBuilder().setProductList(List.of(QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId("torrilia.subscription")
                                            .setProductType("subs")
                                            .build()))
                                    .build();
                    MainActivity.billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult1, productDetailsList) -> {
                        if (productDetailsList.size() == 0) {
                            Remove.billing();
                        } else {
                            // Process the result.
                            MainActivity.p = productDetailsList;
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Retry the connection after a short delay.
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Remove.billing();
            }
        });
    }

    /**
     * Reports whether the user holds the subscription, blocking the calling thread until
     * queryPurchasesAsync answers. It calls billing() first to refresh product details, but the
     * purchase query is issued without waiting for that connection. With an OK response, only the
     * first purchase decides: PURCHASED gives true, and any other state or an empty list gives
     * false. The outcome is then stored through DBCheck on a new thread, inserted the first time
     * and updated afterwards.
     */
    boolean check() {
        Remove.billing();
        CountDownLatch latch = new CountDownLatch(1);
        // Each branch of the callback sets this before the latch is released, and the method reads
        // it only after await.
        AtomicReference<Boolean> returnVal = new AtomicReference<>();
        MainActivity.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), (billingResult, list) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (list.size() > 0) {
                    if (list.get(0).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        returnVal.set(true);
                        new Thread(() -> {
                            DBCheck dbCheck = new DBCheck(Remove.this);
                            if (dbCheck.read() == null) {
                                dbCheck.insert("true");
                            } else {
                                dbCheck.update("true");
                            }
                            dbCheck.close();
                        }).start();
                    } else {
                        returnVal.set(false);
                        new Thread(() -> {
                            DBCheck dbCheck = new DBCheck(Remove.this);
                            if (dbCheck.read() == null) {
                                dbCheck.insert("false");
                            } else {
                                dbCheck.update("false");
                            }
                            dbCheck.close();
                        }).start();
                    }
                } else {
                    returnVal.set(false);
                    new Thread(() -> {
                        DBCheck dbCheck = new DBCheck(Remove.this);
                        if (dbCheck.read() == null) {
                            dbCheck.insert("false");
                        } else {
                            dbCheck.update("false");
                        }
                        dbCheck.close();
                    }).start();
                }
            } else {
                // When the query fails, the last stored answer decides; only the exact string
                // "true" counts as subscribed, and a missing row counts as not subscribed.
                DBCheck dbCheck = new DBCheck(this);
                if (dbCheck.read() != null) {
                    if (dbCheck.read().equals("true")) {
                        returnVal.set(true);
                    } else {
                        returnVal.set(false);
                    }
                } else {
                    returnVal.set(false);
                }
                dbCheck.close();
            }
            latch.countDown();
        });
        try {
            // Waits until the billing callback counts the latch down.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return returnVal.get();
    }
}
