/*
 * Turns a chosen still image and a chosen audio file into a video file with FFmpeg, and only lets
 * subscribers use it. The button runs two steps. While step is 0 it opens an image picker (request
 * 100), which stores imagePath and sets step to 1. After that it opens an audio picker (request
 * 101), which shows a dialog asking for the output name and container extension. Picked URIs that
 * don't resolve to a filesystem path are copied into the app's files/media folder, and that folder
 * is emptied after each conversion. onCreate, onActivityResult and onResume each call check(),
 * which waits for the subscription purchase query; when it returns false the activity starts Subc
 * and finishes.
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
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class Headphone extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireNonNull throws NullPointerException when the theme gives the activity no action
        // bar.
        Objects.requireNonNull(getSupportActionBar()).hide();
        // check() waits for the purchase query result before any layout is set, so a
        // non-subscriber never sees this screen.
        if (check()){
            setContentView(R.layout.headphone);
            warn = findViewById(R.id.warn);
            // From API 30 (R) the three media permissions are checked, but they are only requested
            // from API 33 (TIRAMISU). Between 30 and 32 READ_EXTERNAL_STORAGE is requested
            // instead, if it is missing.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) ==PackageManager.PERMISSION_DENIED||ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) ==PackageManager.PERMISSION_DENIED||(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) ==PackageManager.PERMISSION_DENIED)){
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO},101);
                    }else {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
                        }
                    }
                }
            }else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==PackageManager.PERMISSION_DENIED){
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},101);
            }
            Button submit=findViewById(R.id.choose);
            submit.setOnClickListener(view -> {
                // Request code 100 marks an image pick and 101 an audio pick, and onActivityResult
                // branches on these codes.
                if (step==0){
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    startActivityForResult(i, 100);
                }else {
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("audio/*");
                    startActivityForResult(i, 101);
                }
            });
        }else {
            Intent i = new Intent(this, Subc.class);
            startActivity(i);
            finish();
        }
    }
    /**
     * Filesystem path of the chosen image, either the provider's DATA path or a copy under
     * files/media; the FFmpeg thread reads it as the second input.
     */
    String imagePath;
    /**
     * 0 means the next tap picks an image and 1 means it picks audio. It becomes 1 only after an
     * image path is obtained, and goes back to 0 whenever OK is pressed in the dialog.
     */
    private int step = 0;
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The subscription is checked again before any result is handled, and losing it redirects
        // to Subc without touching data.
        if (check()){
            if (resultCode == RESULT_OK) {
                if (requestCode == 101){
                    if (data!=null) {
                        Uri selectedfile = data.getData();
                        // A null result means the content URI exposed no DATA path, so the bytes
                        // are copied into private storage instead.
                        String realFilePath = getRealFilePath(this, selectedfile);
                        if (realFilePath == null) {
                            try {
                                System.out.println(new File(getFilesDir().getPath() + File.separator + "media").mkdirs());
                                // pos indexes the last '/'-separated segment of the URI string.
                                // For a last segment "audio%3A42", preprocess gives
                                // "mediaaudio3A42", and that becomes the copy's file name.
                                int pos = selectedfile.toString().split(File.separator).length - 1;
                                // try-with-resources closes both streams even when the copy
                                // throws. Writing exactly n bytes per read keeps the last, partial
                                // buffer from adding junk bytes.
                                try (InputStream input = getContentResolver().openInputStream(selectedfile); FileOutputStream fos = new FileOutputStream(getFilesDir().getPath() + File.separator + "media" + File.separator + preprocess(selectedfile.toString().split(File.separator)[pos]))) {
                                    byte[] buffer = new byte[8192];
                                    for (int n; (n = input.read(buffer)) != -1; ) fos.write(buffer, 0, n);
                                }
                                // The name is rebuilt with the same rule, so realFilePath points
                                // at the copy. It stays null if the copy threw, and then no dialog
                                // is shown.
                                realFilePath = getFilesDir().getPath() + File.separator + "media" + File.separator + preprocess(selectedfile.toString().split(File.separator)[pos]);
                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(this,"Could not read the chosen file",Toast.LENGTH_LONG).show();
                            }
                        }
                        String finalPath = realFilePath;
                        if (finalPath != null) {
                            LinearLayout layout = new LinearLayout(Headphone.this);
                            layout.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                            layout.setLayoutParams(params);
                            EditText editText = new EditText(Headphone.this);
                            editText.setPadding(0, 0, 0, 0);
                            editText.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                            editText.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                            editText.setHint("Enter output filename");
                            // The alphanumeric filter is put ahead of the EditText's existing
                            // filters, so those filters receive text that has already been
                            // stripped.
                            ArrayList<InputFilter> filters = new ArrayList<>(Arrays.asList(editText.getFilters()));
                            filters.add(0, new AlphaNumericInputFilter());
                            editText.setFilters(filters.toArray(new InputFilter[filters.size()]));
                            layout.addView(editText);
                            final RadioGroup radio = new RadioGroup(Headphone.this);
                            radio.setOrientation(RadioGroup.HORIZONTAL);
                            // A one-element array lets the listeners below change the chosen
                            // extension. ".mp4" matches index 1 of extensions, which
                            // setSingleChoiceItems pre-checks.
                            final CharSequence[] selection = {".mp4"};
                            radio.canScrollHorizontally(1);
                            int id = 1;
                            // The same four extensions label both the radio buttons and the
                            // dialog's single-choice list, and both listeners write selection[0].
                            final CharSequence[] extensions = {".mkv", ".mp4", ".webm", ".mov"};
                            for (CharSequence x : extensions) {
                                RadioButton rb = new RadioButton(Headphone.this);
                                rb.setText(x);
                                rb.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                                rb.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                                // Buttons get ids 1 to 4 in array order.
                                rb.setId(id++);
                                radio.addView(rb);
                                if (x.equals(".mp3")) {
                                    rb.setChecked(true);
                                }
                            }
                            radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup group, int checkedId) {
                                    RadioButton radioButton = (RadioButton) group.getChildAt(checkedId);
                                    selection[0] = radioButton.getText().toString();
                                }
                            });
                            final ProgressBar progress = new ProgressBar(Headphone.this);
                            progress.setIndeterminate(true);
                            layout.addView(progress);
                            // The indeterminate spinner sits in the dialog hidden and is shown
                            // only while FFmpeg runs.
                            progress.setVisibility(View.GONE);
                            // Because the dialog is not cancelable, back presses and outside
                            // touches leave it up; only the dismiss after conversion closes it.
                            AlertDialog.Builder builder = new AlertDialog.Builder(Headphone.this).setTitle("Enter output filename").setView(layout).setSingleChoiceItems (extensions, 1, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    selection[0] = extensions[which];
                                }
                            }).setCancelable(false);
                            // step and the button label are reset before validation, so the next
                            // tap on the main button starts again from an image even if this OK is
                            // rejected.
                            DialogInterface.OnClickListener ok = (dialog, which) -> {
                                step=0;
                                Button submit=findViewById(R.id.choose);
                                submit.setText(R.string.choose_image);
                                // An empty name is rejected. The input filter already keeps names
                                // to letters and digits.
                                if (editText.getText().toString().equals("")){
                                    Toast.makeText(Headphone.this, "Please enter a valid output filename", Toast.LENGTH_LONG).show();
                                }else if (new File(Environment.getExternalStorageDirectory().toString()+File.separator+Environment.DIRECTORY_DOCUMENTS+File.separator+"A2VConverter"+File.separator+editText.getText().toString().split(File.separator)[editText.getText().toString().split(File.separator).length-1].split("\\.")[0]+selection[0]).exists()){
                                    Toast.makeText(Headphone.this, "Output file path already exists", Toast.LENGTH_LONG).show();
                                }else {
                                    // Disabling OK keeps a second conversion from starting from
                                    // the same dialog while one is running.
                                    Button positiveButton = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                                    positiveButton.setEnabled(false);
                                    // mkdirs prints false when the folder already exists, which is
                                    // harmless here.
                                    System.out.println(new File(Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOCUMENTS + File.separator + "A2VConverter").mkdirs());
                                    progress.setVisibility(View.VISIBLE);
                                    warn.setText(R.string.Converting_file_in_background_DO_NOT_CLOSE_THE_APPLICATION);
                                    new Thread(new Runnable() {
                                        public void run() {
                                            // The output path is built by the same rule as the
                                            // existence check above.
                                            String outputPath = Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOCUMENTS + File.separator + "A2VConverter" + File.separator + editText.getText().toString().split(File.separator)[editText.getText().toString().split(File.separator).length - 1].split("\\.")[0] + selection[0];
                                            // executeWithArguments runs FFmpeg on this worker
                                            // thread and returns the finished session. The audio
                                            // is the first input and the image the second, and
                                            // -shortest ends the output when the shortest stream
                                            // ends.
                                            FFmpegSession session = FFmpegKit.executeWithArguments(new String[]{"-filter_complex", "loop=-1:1", "-i", finalPath, "-i", imagePath, "-shortest", outputPath});
                                            // Toasts and view updates are posted back to the UI
                                            // thread.
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    if (ReturnCode.isSuccess(session.getReturnCode())) {
                                                        Toast.makeText(Headphone.this, "Success, find the file inside DOCUMENTS/A2VConverter", Toast.LENGTH_LONG).show();
                                                    } else if (ReturnCode.isCancel(session.getReturnCode())) {
                                                        Toast.makeText(Headphone.this, "Conversion canceled", Toast.LENGTH_LONG).show();
                                                    } else {
                                                        Toast.makeText(Headphone.this, "Conversion failed", Toast.LENGTH_LONG).show();
                                                    }
                                                    progress.setVisibility(View.GONE);
                                                    warn.setText("");
                                                    // Every file in files/media is deleted whatever the
                                                    // outcome, including copied image and audio inputs.
                                                    // The listFiles null check covers the case where the
                                                    // folder can't be listed.
                                                    if (new File (getFilesDir().getPath() + File.separator + "media").exists() && new File (getFilesDir().getPath() + File.separator + "media").listFiles()!=null){
                                                        for (File x:Objects.requireNonNull(new File (getFilesDir().getPath() + File.separator + "media").listFiles())) {
                                                            System.out.println(x.delete());
                                                        }
                                                    }
                                                    // Dismissing fires the dismiss listener below, which
                                                    // detaches the layout.
                                                    dialog.dismiss();
                                                }
                                            });
                                        }
                                    }).start();
                                }
                            };
                            // show() wires the default positive handler, which would dismiss the
                            // dialog on every click.
                            AlertDialog shown = builder.setPositiveButton("ok", ok).show();
                            // Replacing the button's click listener after show() stops the
                            // automatic dismiss, so a rejected name leaves the dialog open for
                            // another try.
                            shown.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> ok.onClick(shown, AlertDialog.BUTTON_POSITIVE));
                            // On dismiss the custom layout is removed from the view it was
                            // attached to.
                            shown.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    ((ViewGroup) layout.getParent()).removeView(layout);
                                }
                            });
                        }
                    }
                }else if (requestCode == 100 && data!=null) {
                    // The image branch only needs non-null data; its result code was checked
                    // above.
                    Uri selectedfile = data.getData();
                    String realFilePath=getRealFilePath(this,selectedfile);
                    if (realFilePath==null){
                        try{
                            System.out.println(new File(getFilesDir().getPath()+File.separator+"media").mkdirs());
                            int pos=selectedfile.toString().split(File.separator).length-1;
                            // Unlike the audio copy, the image copy keeps the raw last URI segment
                            // as its file name, without preprocess.
                            try (InputStream input=getContentResolver().openInputStream(selectedfile); FileOutputStream fos = new FileOutputStream(getFilesDir().getPath()+File.separator+"media"+File.separator+selectedfile.toString().split(File.separator)[pos])) {
                                byte[] buffer=new byte[8192];
                                for (int n; (n = input.read(buffer)) != -1; ) fos.write(buffer, 0, n);
                            }
                            realFilePath=getFilesDir().getPath()+File.separator+"media"+File.separator+selectedfile.toString().split(File.separator)[pos];
                        }catch (IOException e){
                            e.printStackTrace();
                            Toast.makeText(this,"Could not read the chosen file",Toast.LENGTH_LONG).show();
                        }
                    }
                    // imagePath and step change only when a path was obtained, so a failed copy
                    // leaves the screen at the image step.
                    if (realFilePath!=null){
                        imagePath=realFilePath;
                        ImageView image=findViewById(R.id.image);
                        // decodeFile returns null for data it can't decode, and
                        // setImageBitmap(null) then shows an empty ImageView.
                        Bitmap bitMap=BitmapFactory.decodeFile(realFilePath);
                        image.setImageBitmap(bitMap);
                        Button submit=findViewById(R.id.choose);
                        submit.setText(R.string.Choose_audio);
                        step=1;
                    }
                }
            }
        }else {
            Intent i = new Intent(this, Subc.class);
            startActivity(i);
            finish();
        }
    }
    @Override
    protected  void onResume(){
        super.onResume();
        // onResume also runs right after onCreate, so the subscription is checked twice on launch.
        if (!check()){
            Intent i = new Intent(this, Subc.class);
            startActivity(i);
            finish();
        }
    }
    /**
     * Prefixes "media" and deletes every character that is not an ASCII letter, digit or dot. For
     * example, "a b%" becomes "mediaab".
     */
    private String preprocess(String text){
        text="media"+text;
        // Because the substitution is empty, disallowed characters are removed rather than
        // replaced.
        String substitutionChar="";
        String allowed="qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM1234567890.";
        // split("") yields one-character strings, so the set holds each allowed character.
        Set<String> set=new HashSet<>(Arrays.asList(allowed.split("")));
        // replace removes every occurrence of a disallowed character at once, so repeated
        // characters are handled on their first appearance.
        for(String x:text.split("")){
            if(!set.contains(x)){
                text=text.replace(x,substitutionChar);
            }
        }
        return text;
    }
    /**
     * Gives the URI path for a missing or file scheme, and for a content scheme the DATA column of
     * the first row. It returns null for a null URI, any other scheme, or a content query that
     * yields no DATA value.
     */
    public static String getRealFilePath(Context context, Uri uri ) {
        if ( null == uri ) return null;
        final String scheme = uri.getScheme();
        String data = null;
        if ( scheme == null )
            data = uri.getPath();
        else if ( ContentResolver.SCHEME_FILE.equals( scheme ) ) {
            data = uri.getPath();
        } else if ( ContentResolver.SCHEME_CONTENT.equals( scheme ) ) {
            // The Images DATA column name is asked of every content URI, audio included.
            Cursor cursor = context.getContentResolver().query( uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null );
            if ( null != cursor ) {
                if ( cursor.moveToFirst() ) {
                    int index = cursor.getColumnIndex( MediaStore.Images.ImageColumns.DATA );
                    // A negative index means the cursor lacks the column, and data stays null.
                    if ( index > -1 ) {
                        data = cursor.getString( index );
                    }
                }
                // The cursor is closed whether or not a row was read.
                cursor.close();
            }
        }
        System.out.println(data);
        return data;
    }
    /**
     * Status line that shows the conversion warning while FFmpeg runs and is cleared afterwards.
     */
    TextView warn;
    /**
     * Keeps only characters for which Character.isLetterOrDigit is true, so non-ASCII letters such
     * as "é" pass too.
     */
    public static class AlphaNumericInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder filtered = new StringBuilder();
            for (int i = start; i < end; i++) {
                char character = source.charAt(i);
                if (Character.isLetterOrDigit(character)) {
                    filtered.append(character);
                }
            }
            boolean keepOriginal = false;
            // Returning null tells Android to accept the insert unchanged. Otherwise the stripped
            // text replaces it: inserting "a-b" (start 0, end 3) filters to "ab", whose length 2
            // differs from 3.
            if (filtered.length() == (end - start)) {
                keepOriginal = true;
            }
            return keepOriginal ? null : filtered.toString();
        }
    }
    /**
     * Connects MainActivity.billingClient and, once connected, asks for details of the
     * "torrilia.subscription" subscription. An empty reply calls billing() again, and a disconnect
     * waits 5 seconds and then reconnects.
     */
    static void billing(){
        MainActivity.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The query carries one product of type SUBS.
                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(
                                            List.of(QueryProductDetailsParams.Product.newBuilder()
                                                    .setProductId("torrilia.subscription")
                                                    .setProductType(BillingClient.ProductType.SUBS)
                                                    .build())).build();
                    MainActivity.billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult1, productDetailsList) -> {
                        // An empty product list restarts the whole connection at once, with no
                        // delay.
                        if (productDetailsList.size()==0){
                            billing();
                        }else {
                            // A non-empty list is assigned to MainActivity.p.
                            MainActivity.p=productDetailsList;
                        }
                    });
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // The sleep blocks the thread that delivered the disconnect callback before it
                // reconnects.
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                billing();
            }
        });
    }
    // Blocks until the subscription state is known; falls back to the cached DBCheck value on billing errors.
    boolean check(){
        // billing() is started but not waited for; the purchase query below is sent on the same
        // client right away.
        billing();
        // The latch is counted down once at the end of the callback, on every branch.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Boolean> isused = new AtomicReference<>();
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();
        // Only subscription purchases are queried.
        MainActivity.billingClient.queryPurchasesAsync(
                queryPurchasesParams,
                (billingResult, list) -> {
                    if (billingResult.getResponseCode()== BillingClient.BillingResponseCode.OK){
                        // Only the first purchase in the list is examined.
                        if (list.size()>0){
                            if (list.get(0).getPurchaseState()== Purchase.PurchaseState.PURCHASED){
                                isused.set(true);
                                // The outcome is stored through DBCheck on a separate thread:
                                // insert when read() returns null, update otherwise. isused is
                                // already set, so the return does not wait for this write.
                                new Thread(() -> {
                                    DBCheck check = new DBCheck(Headphone.this);
                                    if (check.read()==null){
                                        check.insert("true");
                                    }else {
                                        check.update("true");
                                    }
                                    check.close();
                                }).start();
                            }else {
                                // A purchase that exists but is not in the PURCHASED state counts
                                // as no subscription, and "false" is stored.
                                isused.set(false);
                                new Thread(() -> {
                                    DBCheck check = new DBCheck(Headphone.this);
                                    if (check.read()==null){
                                        check.insert("false");
                                    }else {
                                        check.update("false");
                                    }
                                    check.close();
                                }).start();
                            }
                        }else {
                            // An empty purchase list is stored as "false".
                            isused.set(false);
                            new Thread(() -> {
                                DBCheck check = new DBCheck(Headphone.this);
                                if (check.read()==null){
                                    check.insert("false");
                                }else {
                                    check.update("false");
                                }
                                check.close();
                            }).start();
                        }
                    }else {
                        // When the billing call fails, DBCheck is read on the callback's own
                        // thread: "true" gives true, and any other value or null gives false.
                        DBCheck check = new DBCheck(Headphone.this);
                        if (check.read()!=null){
                            // read() is called a second time here, just for the comparison.
                            if (check.read().equals("true")){
                                isused.set(true);
                            }else {
                                isused.set(false);
                            }
                        }else {
                            isused.set(false);
                        }
                        check.close();
                    }
                    // Counting down releases the await in check().
                    latch.countDown();
                });
        try {
            // await waits until the callback above has counted down.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The Boolean set by the callback is unboxed to the method's boolean result.
        return isused.get();
    }
}
