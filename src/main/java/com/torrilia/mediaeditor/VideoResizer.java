/*
 * Lets a subscribed user pick a video, preview it, enter a target width and height, and re-encode
 * it with FFmpeg into a scaled copy under Documents/Resized_media. Each entry point (onCreate,
 * onActivityResult, onResume) first runs check(), which starts billing setup and blocks on a latch
 * until the subscription query answers, sending unsubscribed users to Subc. A chosen file's path
 * comes from getRealFilePath or, failing that, from copying the content into the app's private
 * media folder under a name built by preprocess. The export button then validates the dimensions,
 * asks for an output name and container in a dialog, and runs FFmpeg on a background thread,
 * reporting on the UI thread and deleting other copies in the media folder.
 */
package com.torrilia.mediaeditor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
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
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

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

public class VideoResizer extends AppCompatActivity {

    /**
     * Shows the do-not-close message while a conversion runs and is cleared when it ends.
     */
    TextView warn;
    /**
     * Stays disabled until onActivityResult has resolved a readable path and attached the export
     * listener.
     */
    Button export;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(getSupportActionBar()).hide();
        // check() does not return until the purchase query callback has counted down its latch, so
        // layout setup waits on the billing answer.
        if(check()) {
            setContentView(R.layout.resize);
            warn=findViewById(R.id.warn);
            // From API 30, the media permissions are requested only on API 33 and up; on 30 to 32,
            // READ_EXTERNAL_STORAGE is requested if still denied. Below API 30,
            // WRITE_EXTERNAL_STORAGE is requested. All requests use code 101.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_DENIED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_DENIED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_DENIED) {
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}, 101);
                    else if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
                }

            } else if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_DENIED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
            export=findViewById(R.id.save);
            // Disabled until a video is chosen, because the export listener needs the resolved
            // path captured in onActivityResult.
            export.setEnabled(false);
            findViewById(R.id.choose).setOnClickListener(view -> {
                Intent chooseFile = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
                chooseFile.setType("video/*");
                // Request code 100 is the one onActivityResult matches before handling the picked
                // URI.
                startActivityForResult(chooseFile,100);
            });
        }else{
            // Finishing after starting Subc removes this activity from the back stack, so back
            // does not return to the editor.
            startActivity(new Intent(this,Subc.class));
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // The subscription is checked again on every result, so a lapsed subscription cannot
        // finish an export started earlier.
        if(check()) {
            if (resultCode == RESULT_OK)
                if (requestCode == 100 && data != null) {
                    final Uri uri = data.getData();
                    // Null when the URI has a content scheme without a usable DATA column, or an
                    // unrecognised scheme, which triggers the copy below.
                    String realPath = getRealFilePath(VideoResizer.this, uri);
                    if (realPath == null) {
                        // No direct file path available: copy the content into the app's private media folder
                        try {
                            // Prints the mkdirs result, which is false when the folder already
                            // exists; the copy works either way.
                            System.out.println(new File(getFilesDir().getPath() + File.separator + "media").mkdirs());
                            try (InputStream inputStream = getContentResolver().openInputStream(uri); FileOutputStream fileOutputStream = new FileOutputStream(getFilesDir().getPath() + File.separator + "media" + File.separator + preprocess(uri.toString().split("\\" + File.separator)[uri.toString().split("\\" + File.separator).length - 1]))) {
                                byte[] buffer = new byte[8192];
                                // Copies in 8192-byte chunks until read returns -1 at end of
                                // stream.
                                for (int n; (n = inputStream.read(buffer)) != -1; ) fileOutputStream.write(buffer, 0, n);
                            }
                            realPath = getFilesDir().getPath() + File.separator + "media" + File.separator + preprocess(uri.toString().split("\\" + File.separator)[uri.toString().split("\\" + File.separator).length - 1]);
                        } catch (IOException e) {
                            // On failure realPath stays null, so the preview and export setup
                            // below are skipped.
                            e.printStackTrace();
                            Toast.makeText(VideoResizer.this,"Could not read the chosen file",Toast.LENGTH_LONG).show();
                        }
                    }
                    // Effectively final copy so the preview, dialog and conversion lambdas can
                    // capture the path.
                    final String finalPath = realPath;
                    if (finalPath != null) {
                        // Built once per chosen file and reused by every export dialog; the
                        // dismiss listener detaches it so the next dialog can attach it again.
                        LinearLayout linearLayout = new LinearLayout(this);
                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                        final EditText editText = new EditText(this);
                        editText.setPadding(0, 0, 0, 0);
                        editText.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                        editText.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                        editText.setHint(R.string.Enter_output_filename);
                        // AlphaNumericInputFilter goes first so typed names hold only letters and
                        // digits; dots and separators cannot be typed, and the extension comes
                        // from the format list instead.
                        ArrayList<InputFilter> list = new ArrayList<>(Arrays.asList(editText.getFilters()));
                        list.add(0, new AlphaNumericInputFilter());
                        editText.setFilters(list.toArray(new InputFilter[list.size()]));
                        linearLayout.addView(editText);
                        // A one-element array lets the dialog's choice lambda change the
                        // extension; ".mp4" starts selected, which is index 1 in formats.
                        CharSequence[] selection = {".mp4"};
                        CharSequence[] formats = {".mkv", ".mp4", ".webm", ".mov"};
                        findViewById(R.id.imageView).setVisibility(View.GONE);
                        VideoView videoView = findViewById(R.id.video);
                        videoView.setVisibility(View.VISIBLE);
                        videoView.setVideoURI(uri);
                        videoView.start();
                        // Once prepared, the source width and height are written into the views
                        // with ids ss and to, and playback loops.
                        videoView.setOnPreparedListener((mp) -> {
                            videoView.setMediaController(new MediaController(this));
                            ((TextView) findViewById(R.id.ss)).setText(Integer.toString(mp.getVideoWidth()));
                            ((TextView) findViewById(R.id.to)).setText(Integer.toString(mp.getVideoHeight()));
                            mp.setLooping(true);
                        });
                        // Indeterminate because FFmpeg progress is not tracked; it stays hidden
                        // until a conversion starts.
                        final ProgressBar progressBar = new ProgressBar(this);
                        progressBar.setIndeterminate(true);
                        linearLayout.addView(progressBar);
                        progressBar.setVisibility(View.GONE);
                        // A new listener replaces the previous one each time a file is picked, so
                        // exports use the latest finalPath.
                        export.setEnabled(true);
                        export.setOnClickListener((view) -> {
                            try {
                                // Parsing only validates: any text that is not an integer aborts
                                // with a toast, and the command later reads the fields again as
                                // raw text.
                                Integer.parseInt(((EditText) findViewById(R.id.width)).getText().toString());
                                Integer.parseInt(((EditText) findViewById(R.id.height)).getText().toString());
                            } catch (NumberFormatException e) {
                                Toast.makeText(VideoResizer.this, R.string.Invalid_width_or_height_specified, Toast.LENGTH_LONG).show();
                                return;
                            }
                            // Not cancelable, so the dialog closes only through its positive
                            // button.
                            new AlertDialog.Builder(VideoResizer.this)
                                    .setTitle("Enter output filename")
                                    .setView(linearLayout)
                                    .setSingleChoiceItems(formats, Arrays.asList(formats).indexOf(selection[0]), (dialog, which) -> selection[0] = formats[which])
                                    .setCancelable(false)
                                    .setPositiveButton("ok", (dialog, which) -> {
                                        // An empty name is refused with a toast and nothing is
                                        // converted.
                                        if (editText.getText().toString().equals("")) {
                                            Toast.makeText(VideoResizer.this, R.string.Please_enter_a_valid_output_filename, Toast.LENGTH_LONG).show();
                                        } else if (new File(Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOCUMENTS + File.separator + "Resized_media" + File.separator + editText.getText().toString().split("\\" + File.separator)[editText.getText().toString().split("\\" + File.separator).length - 1].split("\\.")[0] + selection[0]).exists()) {
                                            Toast.makeText(VideoResizer.this, R.string.Output_file_path_already_exists, Toast.LENGTH_LONG).show();
                                        } else {
                                            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                            // Creates the output folder; the printed result is
                                            // false when it already exists.
                                            System.out.println(new File(Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOCUMENTS + File.separator + "Resized_media").mkdirs());
                                            // The positive button was disabled just above, so a
                                            // second tap cannot start a parallel conversion while
                                            // this one runs.
                                            progressBar.setVisibility(View.VISIBLE);
                                            warn.setText(R.string.Converting_file_in_background_DO_NOT_CLOSE_THE_APPLICATION);
                                            // FFmpegKit.executeWithArguments runs synchronously,
                                            // so it needs its own thread to keep the UI
                                            // responsive.
                                            new Thread(() -> {
                                                // Paths are passed as separate arguments so quotes in file names cannot break the command
                                                FFmpegSession session = FFmpegKit.executeWithArguments(new String[]{"-i", finalPath, "-vf", "scale=" + ((EditText) findViewById(R.id.width)).getText().toString() + ":" + ((EditText) findViewById(R.id.height)).getText().toString(), Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOCUMENTS + File.separator + "Resized_media" + File.separator + editText.getText().toString().split("\\" + File.separator)[editText.getText().toString().split("\\" + File.separator).length - 1].split("\\.")[0] + selection[0]});
                                                // Toasts and view changes must happen on the UI
                                                // thread, so the session result is handled there.
                                                runOnUiThread(() -> {
                                                    // Success, cancel and all other return codes each
                                                    // get their own message.
                                                    if (ReturnCode.isSuccess(session.getReturnCode())) {
                                                        Toast.makeText(VideoResizer.this, "Success, find the file inside DOCUMENTS/Resized_media", Toast.LENGTH_LONG).show();
                                                    } else if (ReturnCode.isCancel(session.getReturnCode())) {
                                                        Toast.makeText(VideoResizer.this, "Conversion canceled", Toast.LENGTH_LONG).show();
                                                    } else {
                                                        Toast.makeText(VideoResizer.this, R.string.Conversion_failed, Toast.LENGTH_LONG).show();
                                                    }
                                                    progressBar.setVisibility(View.GONE);
                                                    warn.setText("");
                                                    // Deletes every copy in the private media folder
                                                    // except the file just converted, so copies from
                                                    // earlier picks do not pile up while the current one
                                                    // can still be exported again.
                                                    if (new File(getFilesDir().getPath() + File.separator + "media").exists() && new File(getFilesDir().getPath() + File.separator + "media").listFiles() != null)
                                                        for (File file : Objects.requireNonNull(new File(getFilesDir().getPath() + File.separator + "media").listFiles())) {
                                                            if (!file.getPath().equals(finalPath)) System.out.println(file.delete());
                                                        }
                                                    // Dismissal fires the listener that detaches
                                                    // linearLayout, so a later dialog can reuse it.
                                                    dialog.dismiss();
                                                });
                                            }).start();
                                        }
                                    }).show()
                                    .setOnDismissListener((dialog) -> ((ViewGroup) linearLayout.getParent()).removeView(linearLayout));
                        });
                    }
                }
        }else{
            startActivity(new Intent(this,Subc.class));
            finish();
        }
    }

    /**
     * Rechecks the subscription each time the activity returns to the foreground, e.g. after
     * visiting Subc.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(!check()){
            startActivity(new Intent(this,Subc.class));
            finish();
        }
    }

    /**
     * Prefixes "media", then removes every character that is not an ASCII letter, digit or dot.
     * split("") gives single characters, and replace drops every occurrence of each one, e.g. "a
     * b%.mp4" becomes "mediaab.mp4". The prefix keeps the name non-empty when nothing in s
     * survives.
     */
    private String preprocess(String s) {
        String cleaned=("media"+s);
        for(String next:("media"+s).split("")){
            if(!Arrays.asList("qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM1234567890.".split("")).contains(next)){
                cleaned=cleaned.replace(next,"");
            }
        }
        return cleaned;
    }

    /**
     * Uses Character.isLetterOrDigit, so non-ASCII letters and digits are also kept, unlike
     * preprocess.
     */
    public static class AlphaNumericInputFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // only keep characters that are either alphabets or digits
            StringBuilder filteredStringBuilder = new StringBuilder();
            // Only the inserted range start to end is examined; text already in dest is left
            // alone.
            for (int i = start; i < end; i++) {
                char currentChar = source.charAt(i);
                if (Character.isLetterOrDigit(currentChar)) {
                    filteredStringBuilder.append(currentChar);
                }
            }
            // Returning null accepts the input as typed; otherwise the stripped text replaces it,
            // so pasting "a b" inserts "ab".
            return filteredStringBuilder.length() == end - start ? null : filteredStringBuilder.toString();
        }
    }

    /**
     * Gives the URI's path for a missing or file scheme, and for a content scheme the DATA column
     * of the first row from the content resolver. A null URI, any other scheme, an empty cursor or
     * a missing column gives null.
     */
    public static String getRealFilePath(final Context context, final Uri uri ) {
        if ( null == uri ) return null;
        String data = null;
        if (uri.getScheme() == null) data = uri.getPath();
        else if (ContentResolver.SCHEME_FILE.equals( uri.getScheme() )) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals( uri.getScheme() )) {
            Cursor cursor = context.getContentResolver().query( uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null );
            if ( null != cursor ) {
                if ( cursor.moveToFirst() ) {
                    int index = cursor.getColumnIndex( MediaStore.Images.ImageColumns.DATA );
                    if ( index > -1 ) {
                        data = cursor.getString( index );
                    }
                }
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }
        }
        System.out.println(data);
        return data;
    }

    /**
     * Connects the billing client shared through MainActivity and, once setup returns OK, queries
     * details for the subscription product, storing a non-empty result in a static field of
     * MainActivity. A non-OK setup result ends with no query and no retry.
     */
    static void billing() {
        MainActivity.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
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

                    MainActivity.billingClient.queryProductDetailsAsync(
                            queryProductDetailsParams,
                            (billingResult1, productDetailsList) -> {
                                    // An empty product list starts a new connection at once, with
                                    // no delay, and repeats until details arrive.
                                    if(productDetailsList.size()==0){
                                        billing();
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
                    // Waits five seconds on the callback thread before reconnecting after a lost
                    // connection.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                billing();
            }
        });
    }

    /**
     * Returns whether the first subscription purchase is in the PURCHASED state, blocking the
     * caller until the async query answers. Each result is saved as "true" or "false" through
     * DBCheck on a separate thread; when billing answers with an error, the saved value is used
     * instead.
     */
    boolean check(){
        billing();
        CountDownLatch countDownLatch=new CountDownLatch(1);
        AtomicReference<Boolean> b1=new AtomicReference<>();
        MainActivity.billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                (billingResult,purchases)->{
                    // Only an OK response is trusted; any other code falls to the stored value.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (purchases.size() > 0) {
                            // Only the first purchase in the list is examined; a pending or other
                            // state counts as not subscribed.
                            if (purchases.get(0).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                b1.set(true);
                                new Thread(() -> {
                                    DBCheck dbCheck = new DBCheck(this);
                                    if (dbCheck.read() == null)
                                        dbCheck.insert("true");
                                    else
                                        dbCheck.update("true");
                                    dbCheck.close();
                                }).start();
                            }
                            else {
                                b1.set(false);
                                new Thread(() -> {
                                    DBCheck dbCheck = new DBCheck(this);
                                    if (dbCheck.read() == null)
                                        dbCheck.insert("false");
                                    else
                                        dbCheck.update("false");
                                    dbCheck.close();
                                }).start();
                            }
                        } else {
                            // No subscription purchases at all counts as not subscribed and is
                            // saved as such.
                            b1.set(false);
                            new Thread(() -> {
                                DBCheck dbCheck = new DBCheck(this);
                                if (dbCheck.read() == null)
                                    dbCheck.insert("false");
                                else
                                    dbCheck.update("false");
                                dbCheck.close();
                            }).start();
                        }
                    } else {
                        // Billing unavailable: fall back to the last stored subscription state
                        DBCheck dbCheck = new DBCheck(this);
                        // With no stored value yet, for example on a first launch without billing,
                        // the user is treated as not subscribed.
                        if (dbCheck.read() != null) {
                            if (dbCheck.read().equals("true"))
                                b1.set(true);
                            else
                                b1.set(false);
                        } else
                            b1.set(false);
                        dbCheck.close();
                    }
                    // Every branch has set b1 by here, so counting down lets check() return a
                    // value.
                    countDownLatch.countDown();
                });
        try {
            // Blocks the calling thread until the purchase callback has run.
            countDownLatch.await();
        }catch (InterruptedException e){
            e.printStackTrace();
        }
        // Unboxes the Boolean set in the callback.
        return b1.get();
    }
}
