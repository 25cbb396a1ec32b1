/*
 * Turns a video the user picks into an audio file with FFmpeg, but only for users with a
 * subscription. onCreate, onActivityResult and onResume each call check(). That method starts a
 * billing connection and blocks until a subscription-purchase query answers; on false the user is
 * sent to Subc and the activity finishes. A picked document is turned into a file path by
 * getRealFilePath, or else copied into the app's private media folder under a name cleaned by
 * preprocess. A dialog then collects an output name and extension, and a worker thread runs FFmpeg
 * into Documents/Video2Audio, reports on the UI thread and empties the media folder.
 * MainActivity.billingClient, MainActivity.p and the DBCheck store are shared with the rest of the
 * app.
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
import android.os.Bundle;
import android.os.Environment;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class VideoAudio extends AppCompatActivity {
        /**
         * Status line for the conversion notice. It is only bound when check() passes in onCreate,
         * it is set when a conversion starts, and it is cleared when that conversion reports back.
         */
        TextView warn;
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Objects.requireNonNull(getSupportActionBar()).hide();
            // Subscription gate runs before any layout is inflated. On false, the view is never
            // set and the user is redirected to Subc instead.
            if(check()) {
                setContentView(R.layout.videoaudio);
                warn = findViewById(R.id.warn);
                // From API 33 the three media permissions are requested. On API 30 to 32,
                // READ_EXTERNAL_STORAGE is requested instead. Below API 30, WRITE_EXTERNAL_STORAGE
                // is requested.
                if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.R){
                    // The request branches below only run when at least one of the three
                    // media-read permissions is reported denied.
                    if((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO)==PackageManager.PERMISSION_DENIED)||(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO)==PackageManager.PERMISSION_DENIED)||(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)==PackageManager.PERMISSION_DENIED)){
                        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.TIRAMISU)
                            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO},101);
                        else if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_DENIED){
                            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},101);
                        }
                    }
                }else if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_DENIED){
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},101);
                }

                Button choose = findViewById(R.id.choose);
                // Opens the system document picker limited to video MIME types. The chosen
                // document comes back to onActivityResult under request code 100, which is the
                // only code that method acts on.
                choose.setOnClickListener(v -> {
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("video/*");
                    startActivityForResult(i,100);
                });
            }else{
                startActivity(new Intent(VideoAudio.this,Subc.class));
                finish();
            }
        }
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent i){
            super.onActivityResult(requestCode, resultCode, i);
            // Re-checks the subscription on each returned result, so a lapsed subscription ends
            // the activity before any file is touched.
            if(check()) {
                //checks that user selects a file and the required code is what it expects
                if (resultCode == RESULT_OK && requestCode == 100 && i != null) {
                    //gets the value of the file as a uri
                    Uri uri = i.getData();
                    // A null path means no usable DATA column was found for the URI, so the
                    // content is streamed into app-private storage instead.
                    String path = getRealFilePath(this, uri);
                    if (path == null) {
                        try {
                            // mkdirs returns false when the folder already exists, which is
                            // harmless here; the boolean is only printed.
                            System.out.println(new File(getFilesDir().getPath() + File.separator + "media").mkdirs());
                            // Destination name is the last separator-split segment of the URI
                            // string, passed through preprocess. For example, a segment
                            // "video%3A42" becomes "mediavideo3A42". Try-with-resources closes
                            // both streams even when the copy throws.
                            try (InputStream stream = getContentResolver().openInputStream(uri); FileOutputStream output = new FileOutputStream(getFilesDir().getPath() + File.separator + "media" + File.separator + preprocess(uri.toString().split(File.separator)[uri.toString().split(File.separator).length - 1]))) {
                                byte[] buffer = new byte[8192];
                                // Copies in 8192-byte chunks until read returns -1, writing only
                                // the n bytes actually read each time.
                                for (int n; (n = stream.read(buffer)) != -1; ) output.write(buffer, 0, n);
                            }
                            // Rebuilds exactly the destination expression used above, so the two
                            // must stay identical or path will name a file that was never written.
                            path = getFilesDir().getPath() + File.separator + "media" + File.separator + preprocess(uri.toString().split(File.separator)[uri.toString().split(File.separator).length - 1]);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure path stays null, so the dialog below is skipped entirely.
                            Toast.makeText(this, "Could not read the chosen file", Toast.LENGTH_LONG).show();
                        }
                    }
                    // Effectively-final copy so the dialog and thread lambdas can capture the
                    // input path.
                    String finalPath = path;
                    if (finalPath != null) {
                        //prompt the user for file name
                        LinearLayout box = new LinearLayout(this);
                        box.setOrientation(LinearLayout.VERTICAL);
                        box.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                        EditText editText = new EditText(this);
                        editText.setPadding(0, 0, 0, 0);
                        editText.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                        editText.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                        editText.setHint("Enter output filename");
                        // The alphanumeric filter is inserted at index 0 so it runs before the
                        // EditText's existing filters. Typed output names therefore hold only
                        // letters and digits, with no separators or dots.
                        ArrayList<InputFilter> filters = new ArrayList<>(Arrays.asList(editText.getFilters()));
                        filters.add(0, new AlphaNumericInputFilter());
                        editText.setFilters(filters.toArray(new InputFilter[filters.size()]));
                        box.addView(editText);

                        final RadioGroup group = new RadioGroup(this);
                        group.setOrientation(RadioGroup.HORIZONTAL);
                        CharSequence[] items = new CharSequence[]{
                                ".m4a", ".mp3", ".ogg", ".wav"
                        };
                        // Single-element array so the listeners can change the extension the OK
                        // handler later reads. It starts as ".mp3", matching the preselected
                        // button.
                        final CharSequence[] curr_ext = new CharSequence[]{".mp3"};
                        group.canScrollHorizontally(1);
                        int i1 = 1;
                        for (CharSequence v : items) {
                            RadioButton button = new RadioButton(this);
                            button.setText(v);
                            button.setWidth(RadioGroup.LayoutParams.WRAP_CONTENT);
                            button.setHeight(RadioGroup.LayoutParams.WRAP_CONTENT);
                            // Buttons get ids 1 to 4 in the order of items.
                            button.setId(i1);
                            i1++;
                            group.addView(button);
                            if (v.equals(".mp3"))
                                button.setChecked(true);

                        }
                        // Both this radio group and the dialog's single-choice list write
                        // curr_ext, so whichever was touched last decides the output extension.
                        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup rg, int id) {
                                curr_ext[0] = ((RadioButton) group.getChildAt(id)).getText().toString();
                            }
                        });
                        ProgressBar progressBar = new ProgressBar(this);
                        progressBar.setIndeterminate(true);
                        box.addView(progressBar);
                        // Hidden until a conversion starts; made visible by the OK handler and
                        // hidden again when the result arrives.
                        progressBar.setVisibility(View.GONE);
                        //create a dialog box
                        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                                .setTitle("Enter output filename")
                                .setView(box).setSingleChoiceItems(items, 1,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // The list starts checked at index 1, which is
                                                // ".mp3", consistent with the default in curr_ext.
                                                curr_ext[0] = items[i];
                                            }
                                        })
                                .setCancelable(false);
                        // Validates, then starts the job. An empty name only shows a toast. If the
                        // target exists, another toast appears and the dialog stays open.
                        // Otherwise the OK button is disabled so a second tap cannot launch a
                        // parallel conversion. The target is the name's last separator segment cut
                        // at its first dot plus curr_ext, so "clip" with ".wav" gives
                        // Documents/Video2Audio/clip.wav.
                        DialogInterface.OnClickListener ok = (dialog, which) -> {
                                    if (editText.getText().toString().equals(""))
                                        Toast.makeText(VideoAudio.this, "Please enter a valid output filename", Toast.LENGTH_LONG).show();
                                    else if (new File(Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOCUMENTS + File.separator + "Video2Audio" + File.separator + editText.getText().toString().split(File.separator)[editText.getText().toString().split(File.separator).length - 1].split("\\.")[0] + curr_ext[0]).
                                            exists())
                                        Toast.makeText(VideoAudio.this, "Output file path already exists", Toast.LENGTH_LONG).show();
                                    else {
                                        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                        // Makes sure the output folder exists before FFmpeg writes
                                        // into it; false just means it is already there.
                                        System.out.println(new File(Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOCUMENTS + File.separator + "Video2Audio").mkdirs());
                                        progressBar.setVisibility(View.VISIBLE);
                                        warn.setText(R.string.Converting_file_in_background_DO_NOT_CLOSE_THE_APPLICATION);
                                        Thread thread = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // arguments are passed separately so quotes in paths cannot alter the command
                                                FFmpegSession session = FFmpegKit.executeWithArguments(new String[]{"-i", finalPath, "-vn", Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOCUMENTS + File.separator + "Video2Audio" + File.separator + editText.getText().toString().split(File.separator)[editText.getText().toString().split(File.separator).length - 1].split("\\.")[0] + curr_ext[0]});
                                                // executeWithArguments runs synchronously on this
                                                // worker thread, so results and view changes are
                                                // posted back to the main thread, where views may be
                                                // touched.
                                                VideoAudio.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Three outcomes are distinguished: success,
                                                        // cancellation and any other return code as failure.
                                                        if (ReturnCode.isSuccess(session.getReturnCode())) {
                                                            Toast.makeText(VideoAudio.this, "Success, find the file inside DOCUMENTS/Video2Audio", Toast.LENGTH_LONG).show();
                                                        } else if (ReturnCode.isCancel(session.getReturnCode())) {
                                                            Toast.makeText(VideoAudio.this, "Conversion canceled", Toast.LENGTH_LONG).show();
                                                        } else {
                                                            Toast.makeText(VideoAudio.this, "Conversion failed", Toast.LENGTH_LONG).show();
                                                            Toast.makeText(VideoAudio.this, "Conversion failed", Toast.LENGTH_LONG).show();
                                                        }
                                                        progressBar.setVisibility(View.GONE);
                                                        warn.setText("");
                                                        // Deletes every file in the private media folder,
                                                        // including any copy made in onActivityResult. The
                                                        // listFiles null check covers the case where the
                                                        // directory cannot be listed.
                                                        if (new File(getFilesDir().getPath() + File.separator + "media").exists() && new File(getFilesDir().getPath() + File.separator + "media").listFiles() != null) {
                                                            for (File file : Objects.requireNonNull(new File(getFilesDir().getPath() + File.separator + "media").listFiles())) {
                                                                System.out.println(file.delete());
                                                            }
                                                        }
                                                        // Dismissing here is what closes the dialog after a
                                                        // conversion, and it fires the dismiss listener
                                                        // below.
                                                        dialog.dismiss();
                                                    }
                                                });
                                            }
                                        });
                                        thread.start();
                                    }
                                };
                        // Shows the dialog with a placeholder positive handler that is replaced on
                        // the next line.
                        AlertDialog shown = builder.setPositiveButton("ok", ok).show();
                        // Overrides the button after show() so a click no longer auto-dismisses
                        // the dialog. Validation failures keep the dialog open, and only the
                        // completion callback dismisses it.
                        shown.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> ok.onClick(shown, AlertDialog.BUTTON_POSITIVE));
                        // On dismissal the content box is detached from its parent view.
                        shown.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                ((ViewGroup) box.getParent()).removeView(box);
                            }
                        });

                    }
                }
            }else{
                startActivity(new Intent(VideoAudio.this,Subc.class));
                finish();
            }
        }
        @Override
        protected void onResume(){
            super.onResume();
            // Re-checks the subscription whenever the activity returns to the foreground.
            if(!check()){
                startActivity(new Intent(VideoAudio.this,Subc.class));
                finish();
            }
        }
    /**
     * Builds a storage-safe file name. It prefixes "media", so the result is never empty, then
     * removes every occurrence of any character other than ASCII letters, digits and '.'. For
     * example, "a b%.mp4" becomes "mediaab.mp4".
     */
    private String preprocess(String name){
        String cleaned = "media"+name;
        String[] chars = cleaned.split("");
        for(String c:chars){
            if(!Arrays.asList("qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM1234567890.".split("")).contains(c)){
                cleaned = cleaned.replace(c,"");
            }
        }
        return cleaned;
    }
    /**
     * Maps a URI to a filesystem path. A null URI gives null. A URI with no scheme or the file
     * scheme gives its path. A content URI gives the DATA column of the first row. Any other
     * scheme, an empty cursor or a missing column gives null, which callers treat as "copy the
     * stream instead".
     */
    public static String getRealFilePath( final Context context, final Uri uri ) {

        if ( null == uri ) return null;

        final String scheme = uri.getScheme();

        String data = null;

        if ( scheme == null )

            data = uri.getPath();

        else if ( ContentResolver.SCHEME_FILE.equals( scheme ) ) {

            data = uri.getPath();

        } else if ( ContentResolver.SCHEME_CONTENT.equals( scheme ) ) {

            // Queries only the MediaStore DATA column. The provider may return a null cursor,
            // which is handled below.
            Cursor cursor = context.getContentResolver().query( uri, new String[] { android.provider.MediaStore.Images.ImageColumns.DATA }, null, null, null );

            if ( null != cursor ) {
                if ( cursor.moveToFirst() ) {
                    int index = cursor.getColumnIndex( android.provider.MediaStore.Images.ImageColumns.DATA );
                    if ( index > -1 ) {
                        data = cursor.getString( index );
                    }
                }
                // Closed once the first row has been read, or after no row was found.
                cursor.close();
            }
        }
        System.out.println(data);
        return data;
    }
    /**
     * Connects the shared billing client and, once setup reports OK, requests details for the
     * subscription product. An empty details list restarts the whole connect-and-query sequence,
     * and a non-empty one is stored in MainActivity.p for other screens. A disconnect waits five
     * seconds and reconnects, so attempts repeat for as long as the service keeps dropping.
     */
    static void billing() {
        MainActivity.billingClient.startConnection(new BillingClientStateListener() {
                                                       @Override
                                                       public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                                                           if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                                                               QueryProductDetailsParams queryProductDetailsParams =
                                                                       QueryProductDetailsParams.newBuilder()
                                                                               .setProductList(
                                                                                       List.of(
                                                                                               QueryProductDetailsParams.Product.newBuilder()
                                                                                                       .setProductId("torrilia.subscription")
                                                                                                       .setProductType(BillingClient.ProductType.SUBS)
                                                                                                       .build()))
                                                                               .build();
                                                               MainActivity.billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                                                                       (billingResult1,productDetailsList) -> {
                                                                           // Retries until the product query returns at least
                                                                           // one entry; results are only published when
                                                                           // non-empty.
                                                                           if(productDetailsList.size() == 0){
                                                                               VideoAudio.billing();
                                                                           }else {
                                                                               MainActivity.p = productDetailsList;
                                                                           }
                                                                       }
                                                               );
                                                           }
                                                       }
                                                       @Override
                                                       public void onBillingServiceDisconnected() {
                                                           try {
                                                               Thread.sleep(5000);
                                                           } catch (InterruptedException e) {
                                                               e.printStackTrace();
                                                           }
                                                           billing();
                                                       }
                                                   });

    }
    /**
     * Returns whether a subscription is active. It first fires billing(), then queries
     * subscription purchases and blocks the calling thread on a latch until the callback has set
     * r. Each branch sets r before countDown, so the unboxed result is defined. Only an OK
     * response whose first purchase is PURCHASED yields true.
     */
    boolean check(){
        billing();
        // Count of 1, released once at the end of the purchase callback, after r has been set.
        CountDownLatch CDL = new CountDownLatch(1);
        AtomicReference<Boolean> r = new AtomicReference<>();
        MainActivity.billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                (billingResult, list) -> {
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                        if(list.size() > 0){
                            // Only the first purchase in the list is inspected.
                            if(list.get(0).getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                                r.set(true);
                                // The state is persisted on a separate thread, so the stored value
                                // may be written after check() has already returned. If no row
                                // exists, one is inserted; otherwise the existing row is updated.
                                new Thread(()->{
                                    DBCheck db = new DBCheck(this);
                                    if(db.read() == null){
                                        db.insert("true");
                                    }else{
                                        db.update("true");
                                    }
                                    db.close();
                                }).start();
                            }else{
                                r.set(false);
                                new Thread(()->{
                                    DBCheck db = new DBCheck(this);
                                    if(db.read() == null){
                                        db.insert("false");
                                    }else{
                                        db.update("false");
                                    }
                                    db.close();
                                }).start();
                            }
                        }else{
                            // An OK response with no purchases counts as not subscribed and is
                            // stored as "false".
                            r.set(false);
                            new Thread(()->{
                                DBCheck db = new DBCheck(this);
                                if(db.read() == null){
                                    db.insert("false");
                                }else{
                                    db.update("false");
                                }
                                db.close();
                            }).start();
                        }
                    }else{
                        // fall back to the last stored subscription state
                        DBCheck db = new DBCheck(this);
                        // When billing is unavailable, the last stored value decides. Exactly
                        // "true" gives true; any other stored string or no row gives false.
                        if(db.read() != null) {
                            if (db.read().equals("true")) {
                                r.set(true);
                            } else{
                                r.set(false);
                            }
                        }else{
                            r.set(false);
                        }
                        db.close();
                    }
                    CDL.countDown();
                }
        );
        try {
            CDL.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return r.get();
    }
    /**
     * Input filter that keeps only characters for which Character.isLetterOrDigit is true,
     * including non-ASCII letters and digits. Under the InputFilter contract, returning null
     * accepts the typed range unchanged, and returning a string replaces it. For example, pasting
     * "my-clip.v2" is inserted as "myclipv2".
     */
    public static class AlphaNumericInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String filtered = "";
            StringBuilder builder = new StringBuilder();
            char character;
            for (int i = start; i < end; i++) {
                character = source.charAt(i);
                if (Character.isLetterOrDigit(character)) {
                    builder.append(character);
                }
            }
            // Equal lengths mean nothing was dropped, so null is returned and the edit keeps its
            // original text and spans.
            if (builder.toString().length() == end - start) {
                // If all characters are valid, return null, otherwise a filtered string
                return null;
            } else {
                filtered = builder.toString();
                // Only the letters and digits of the input are kept
                return filtered;
            }
        }
    }
}
