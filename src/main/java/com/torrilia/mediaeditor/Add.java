/*
 * Walks the user through picking a video, then an audio file, then an output name and container
 * extension, and runs FFmpeg on a background thread to write the combined file under
 * Documents/video-audio-mix. The field step decides which picker the single button opens, and
 * onActivityResult routes each pick by request code: 100 stores the video path and moves step to
 * 1, while 101 takes the audio path and opens the output dialog. Picks that cannot be resolved to
 * a file path are copied into the app's private media folder, which is emptied after each
 * conversion. Every entry point (onCreate, onActivityResult, onResume) first calls check(), which
 * waits for the subscription purchase query and sends the user to Subc when it returns false.
 */
package com.torrilia.mediaeditor;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.view.ViewGroup.LayoutParams;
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
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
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

public class Add extends AppCompatActivity {
    /**
     * Set only by the request-100 branch, either to the MediaStore DATA path or to the private
     * copy under files/media, and passed later as the second FFmpeg input.
     */
    String videoPath;
    /**
     * Value 0 means the button opens the video picker (request 100), and 1 means the audio picker
     * (request 101). It moves to 1 after a video path is obtained and back to 0 when OK is pressed
     * in the output dialog.
     */
    private int step = 0;
    /**
     * Shows the background-conversion notice while FFmpeg runs and is cleared when the session
     * ends.
     */
    TextView warn;
    /**
     * check() runs before the layout is inflated, and it waits for the purchase query to answer,
     * so onCreate does not go on until billing replies; a false result starts Subc and finishes
     * this activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(getSupportActionBar()).hide();
        if(check()) {
            setContentView(R.layout.add);
            warn=findViewById(R.id.warn);
            // On Android 13 and later the three READ_MEDIA_* permissions are requested, on 11 and
            // 12 READ_EXTERNAL_STORAGE, and below 11 WRITE_EXTERNAL_STORAGE. Permission results go
            // to onRequestPermissionsResult, so reusing code 101 here does not reach the audio
            // branch of onActivityResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_DENIED) || (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_DENIED) || (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_DENIED))) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}, 101);
                    } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
                    }
                }
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                }
            }
            final Button button = findViewById(R.id.choose);
            // The request code passed here picks the branch that handles the result in
            // onActivityResult.
            button.setOnClickListener(v -> {
                if (step == 0) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("video/*");
                    startActivityForResult(intent, 100);
                } else {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("audio/*");
                    startActivityForResult(intent, 101);
                }
            });
        }
        else
        {
            startActivity(new Intent(this,Subc.class));
            finish();
        }
    }

    /**
     * The subscription is checked again on every result. Results with any code other than
     * RESULT_OK are ignored, and step stays unchanged, so a cancelled audio pick leaves the button
     * on the audio stage.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(check()) {
            if (resultCode == RESULT_OK) {
                if (requestCode == 101) {
                    if (data != null) {
                        String filePath;
                        Uri uri = data.getData();
                        // Returns null for URIs whose provider exposes no DATA column, and in that
                        // case the stream is copied to private storage instead.
                        filePath = Add.getRealFilePath(this, data.getData());
                        if(filePath==null)
                        {
                            try
                            {
                                System.out.println(new File(getFilesDir().getPath() + File.separator + "media").mkdirs());
                                // pos indexes the last segment of the URI string split on the
                                // separator. For example, a last segment "audio%3A42" becomes
                                // "mediaaudio3A42" after preprocess, which prefixes "media" and
                                // drops the "%".
                                int pos = data.getData().toString().split(File.separator).length - 1;
                                // try-with-resources closes both streams even if the copy throws;
                                // the loop copies 8 KiB at a time until read returns -1.
                                try (InputStream inputStream=getContentResolver().openInputStream(uri); FileOutputStream fileOutputStream = new FileOutputStream(getFilesDir().getPath() + File.separator + "media" + File.separator + Add.this.preprocess(data.getData().toString().split(File.separator)[pos]))) {
                                    byte[] bytes=new byte[8192];
                                    for (int n; (n = inputStream.read(bytes)) != -1; ) fileOutputStream.write(bytes, 0, n);
                                }
                                // Assigned only after the copy finished, so on IOException
                                // filePath stays null and no dialog is shown.
                                filePath=getFilesDir().getPath() + File.separator + "media" + File.separator + Add.this.preprocess(data.getData().toString().split(File.separator)[pos]);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                Toast.makeText(this,"Could not read the chosen file",Toast.LENGTH_LONG).show();
                            }
                        }
                        final String finalPath = filePath;
                        if(finalPath!=null){
                        // The dialog content is built in code: a name field with the alphanumeric
                        // filter and a progress bar that stays hidden until the conversion starts.
                        LinearLayout layout=new LinearLayout(this);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1));
                        EditText editText=new EditText(this);
                        editText.setPadding(0,0,0,0);
                        editText.setHeight(LayoutParams.WRAP_CONTENT);
                        editText.setWidth(LayoutParams.MATCH_PARENT);
                        editText.setHint("Enter output filename");
                        // Inserted at index 0 so it runs ahead of any filters the EditText already
                        // carries.
                        InputFilter input=new AlphaNumericInputFilter();
                        ArrayList<InputFilter> filters = new ArrayList<>(Arrays.asList(editText.getFilters()));
                        filters.add(0, input);
                        editText.setFilters(filters.toArray(new InputFilter[filters.size()]));
                        layout.addView(editText);
                        RadioGroup rg = new RadioGroup(this);
                        rg.setOrientation(RadioGroup.HORIZONTAL);
                        // A one-element array so the dialog callbacks can overwrite the chosen
                        // extension; it starts as ".mp4", matching checked index 1 of
                        // setSingleChoiceItems below.
                        final CharSequence[] selection={".mp4"};
                        rg.canScrollHorizontally(1);
                        final CharSequence[] list={".mkv",".mp4",".webm",".mov"};
                        int id=1;
                        for(CharSequence el:list)
                        {
                            RadioButton rb = new RadioButton(this);
                            rb.setText(el);
                            rb.setWidth(LayoutParams.WRAP_CONTENT);
                            rb.setHeight(LayoutParams.WRAP_CONTENT);
                            rb.setId(id);
                            ++id;
                            rg.addView(rb);
                            if (el.equals(".mp3"))
                            {
                                rb.setChecked(true);
                            }
                        }
                        final RadioGroup.OnCheckedChangeListener listener=(group, checkedId) -> {
                            RadioButton radioButton=(RadioButton) group.getChildAt(checkedId);
                            selection[0]=radioButton.getText().toString();
                        };
                        rg.setOnCheckedChangeListener(listener);
                        ProgressBar progressBar=new ProgressBar(this);
                        progressBar.setIndeterminate(true);
                        layout.addView(progressBar);
                        progressBar.setVisibility(View.GONE);
                        // Tapping a single-choice item writes list[which] into selection, so the
                        // extension used is whichever item was tapped last. setCancelable(false)
                        // keeps back presses and outside touches from closing the dialog.
                        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Enter output filename").setView(layout).setSingleChoiceItems(list, 1, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        selection[0] = list[which];
                                    }
                                }).setCancelable(false).setPositiveButton("ok",(dialog1, which) -> {
                            // step and the button text are reset before the name is validated, so
                            // even an empty name or a clash sends the user back to picking a
                            // video.
                            step=0;
                            Button button=findViewById(R.id.choose);
                            button.setText(R.string.choose_video);
                            if(editText.getText().toString().equals(""))
                            {
                                Toast.makeText(this,"Please enter a valid output filename",Toast.LENGTH_LONG).show();
                            }
                            else {
                                // The output name is the typed text's last separator segment cut
                                // at its first dot, plus the extension. Because the filter already
                                // strips "/" and ".", typing "clip2" with ".mkv" selected gives
                                // Documents/video-audio-mix/clip2.mkv.
                                File file=new File(Environment.getExternalStorageDirectory().toString()+File.separator+Environment.DIRECTORY_DOCUMENTS+File.separator+"video-audio-mix"+File.separator+editText.getText().toString().split(File.separator)[editText.getText().toString().split(File.separator).length-1].split("\\.")[0]+selection[0]);
                                if(file.exists())
                                {
                                        Toast.makeText(this,"Output file path already exists",Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    ((AlertDialog) dialog1).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                                    // mkdirs prints false when the folder already exists, which is
                                    // harmless here.
                                    System.out.println(new File(Environment.getExternalStorageDirectory().toString()+File.separator+Environment.DIRECTORY_DOCUMENTS+File.separator+"video-audio-mix").mkdirs());
                                    progressBar.setVisibility(View.VISIBLE);
                                    warn.setText(R.string.Converting_file_in_background_DO_NOT_CLOSE_THE_APPLICATION);
                                    // FFmpeg blocks until the session ends, so it runs off the
                                    // main thread, and the toasts and view updates are posted back
                                    // with runOnUiThread.
                                    Thread thread=new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // paths are passed as separate arguments so quotes in file names cannot alter the command
                                            FFmpegSession session=FFmpegKit.executeWithArguments(new String[]{"-i", finalPath, "-i", videoPath, Environment.getExternalStorageDirectory().toString()+File.separator+Environment.DIRECTORY_DOCUMENTS+File.separator+"video-audio-mix"+File.separator+editText.getText().toString().split(File.separator)[editText.getText().toString().split(File.separator).length-1].split("\\.")[0]+ selection[0]});
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The session's return code chooses between the
                                                    // success, cancel and failure messages.
                                                    if (ReturnCode.isSuccess(session.getReturnCode())) {
                                                        Toast.makeText(Add.this,"Success, find the file inside DOCUMENTS/video-audio-mix",Toast.LENGTH_LONG).show();
                                                    } else if (ReturnCode.isCancel(session.getReturnCode())) {
                                                        Toast.makeText(Add.this,"Conversion canceled",Toast.LENGTH_LONG).show();
                                                    } else {
                                                        Toast.makeText(Add.this,"Conversion failed",Toast.LENGTH_LONG).show();
                                                    }
                                                    progressBar.setVisibility(View.GONE);
                                                    warn.setText("");
                                                    // Deletes every file in files/media, including
                                                    // copies made for both the video and the audio pick.
                                                    // The listFiles null check covers the case where the
                                                    // path is not a readable directory.
                                                    if(new File(getFilesDir().getPath()+File.separator+"media").exists() && new File(getFilesDir().getPath()+File.separator+"media").listFiles()!=null) {
                                                    for (File file : Objects.requireNonNull(new File(getFilesDir().getPath() + File.separator + "media").listFiles()))
                                                    {
                                                            System.out.println(file.delete());
                                                    }
                                                    }
                                                    dialog1.dismiss();
                                                }
                                            });
                                        }
                                    });
                                    thread.start();
                                }
                            }
                }).show();
                        dialog.setOnDismissListener(dialog2 -> {
                            ((ViewGroup) layout.getParent()).removeView(layout);
                        });
                    }}
                } else if (requestCode == 100) {
                    // Mirrors the audio branch, except that the copy keeps the URI's last segment
                    // as its name without passing it through preprocess.
                    if (null != data) {
                        String filePath;
                        Uri fileUri = data.getData();
                        filePath = Add.getRealFilePath(this, data.getData());
                        if(filePath==null)
                        {
                            try
                            {
                                System.out.println(new File(getFilesDir().getPath() + File.separator + "media").mkdirs());
                                int pos = data.getData().toString().split(File.separator).length - 1;
                                try (InputStream inputStream=getContentResolver().openInputStream(fileUri); FileOutputStream fileOutputStream = new FileOutputStream(getFilesDir().getPath() + File.separator + "media" + File.separator + data.getData().toString().split(File.separator)[pos])) {
                                    byte[] bytes=new byte[8192];
                                    for (int n; (n = inputStream.read(bytes)) != -1; ) fileOutputStream.write(bytes, 0, n);
                                }
                                filePath=getFilesDir().getPath() + File.separator + "media" + File.separator + data.getData().toString().split(File.separator)[pos];
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                Toast.makeText(this,"Could not read the chosen file",Toast.LENGTH_LONG).show();
                            }
                        }
                        // step advances only when a path was obtained, so a failed copy keeps the
                        // button on the video stage.
                        if(filePath!=null)
                        {
                            videoPath = filePath;
                            Button button = findViewById(R.id.choose);
                            button.setText(R.string.Choose_audio);
                            step = 1;
                        }
                    }
                }
            }
        }
        else
        {
            startActivity(new Intent(this,Subc.class));
            finish();
        }
    }
    /**
     * Repeats the subscription check each time the activity returns to the foreground, so a lapse
     * found while the user was away leads to Subc.
     */
    @Override
    protected void onResume(){
        super.onResume();
        if(!check())
        {
            startActivity(new Intent(this,Subc.class));
            finish();
        }
    }
    /**
     * Prefixes "media" and removes every character that is not an ASCII letter, digit or dot.
     * split("") yields one-character strings, and replace removes all copies of a rejected
     * character at once. For example, "a b(1).m4a" becomes "mediaab1.m4a".
     */
    private String preprocess(String input)
    {
        String range="qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM1234567890.";
        input="media"+input;
        for(String c:input.split("")) {
            if (!Arrays.asList(range.split("")).contains(c)) {
                input = input.replace(c, "");
            }
        }
        return input;
    }
    /**
     * Returns the URI path for file URIs and URIs with no scheme; for content URIs it reads the
     * MediaStore "_data" column. It returns null when the query gives no cursor, the cursor is
     * empty or the column is absent, and also for any other scheme.
     */
    public static String getRealFilePath(final Context context, final Uri uri){
        if (null == uri) return null;
        final String scheme = uri.getScheme();
        String data = null;
        if (scheme == null)
            data = uri.getPath();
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
                cursor.close();
            }
        }
        System.out.println(data);
        return data;
    }
    /**
     * Keeps only characters for which Character.isLetterOrDigit is true, which also admits
     * non-ASCII letters and digits.
     */
    public static class AlphaNumericInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder stringBuilder = new StringBuilder();
            // Building a new String containing only chars that are alphanumerical
            for (int i = start ; i < end; i++) {
                char currentChar = source.charAt(i);
                if (Character.isLetterOrDigit(currentChar)) {
                    stringBuilder.append(currentChar);
                }
            }
            // Keep the input unchanged (null) if every char was alphanumerical
            return stringBuilder.toString().length() == end - start ? null : stringBuilder.toString();
        }}
    /**
     * Connects the shared MainActivity.billingClient and, once setup reports OK, queries details
     * for the one subscription product and stores the list in MainActivity.p. An empty product
     * list starts the whole connection again, and a setup result other than OK leaves the product
     * details unqueried.
     */
    static void billing()//connect to billing api
    {
        final BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if(billingResult.getResponseCode()== BillingClient.BillingResponseCode.OK)
                {
                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(
                                            List.of(
                                                    QueryProductDetailsParams.Product.newBuilder()
                                                            .setProductId("torrilia.subscription")
                                                            .setProductType(BillingClient.ProductType.SUBS)
                                                            .build()))
                                    .build();
                    MainActivity.billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                            if(productDetailsList.size()==0)
                            {
                                billing();
                            }
                            else
                                MainActivity.p =productDetailsList;
                        }
                    });
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                try
                {
                    // Waits five seconds before reconnecting, so repeated disconnects retry at
                    // most once per five seconds.
                    Thread.sleep(5000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                billing();
            }
        };
        MainActivity.billingClient.startConnection(billingClientStateListener);
    }
    /**
     * Starts billing, queries the subscription purchases and blocks on the latch until the
     * callback answers. An OK response decides from the purchase list and stores "true" or "false"
     * through DBCheck on a separate thread. Any other response falls back to the stored value and
     * returns true only when it reads "true".
     */
    boolean check()
    {
        billing();//connect to billing api
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<Boolean> aBoolean=new AtomicReference<>();
        MainActivity.billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                (billingResult, list) -> {
                    if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK)
                    {
                        if(list.size()>0)
                        {
                            // Only the first purchase in the list is examined; it must be in the
                            // PURCHASED state for the result to be true.
                            if(list.get(0).getPurchaseState()==Purchase.PurchaseState.PURCHASED)
                            {
                                aBoolean.set(true);
                                Thread thread=new Thread(() -> {
                                    DBCheck dbCheck = new DBCheck(Add.this);
                                        if(dbCheck.read()==null)
                                        {
                                            dbCheck.insert("true");
                                        }
                                        else
                                        {
                                            dbCheck.update("true");
                                        }
                                        dbCheck.close();

                                });
                                thread.start();
                            }
                        else {
                            aBoolean.set(false);
                            Thread thread = new Thread(() -> {
                                DBCheck dbCheck = new DBCheck(this);
                                if (dbCheck.read() == null) {
                                    dbCheck.insert("false");
                                } else {
                                    dbCheck.update("false");
                                }
                                dbCheck.close();

                            });
                            thread.start();
                        }
                        }
                        else
                        {
                            aBoolean.set(false);
                            Thread thread=new Thread(() -> {
                                DBCheck dbCheck = new DBCheck(this);
                                if(dbCheck.read()==null)
                                {
                                    dbCheck.insert("false");
                                }
                                else
                                {
                                    dbCheck.update("false");
                                }
                                dbCheck.close();

                            });
                            thread.start();
                        }
                    }
                    else
                    {
                        // When the query itself fails, the last stored value is used, so a user
                        // who was once confirmed keeps access while the billing service is
                        // unreachable.
                        DBCheck dbCheck = new DBCheck(this);
                        if(dbCheck.read()!=null)
                        {
                            if(dbCheck.read().equals("true"))
                            {
                                aBoolean.set(true);
                            }
                            else
                            {
                                aBoolean.set(false);
                            }
                        }
                        else
                        {
                            aBoolean.set(false);
                        }
                        dbCheck.close();

                    }
                    // Reached on every branch after aBoolean is set, so the await below returns
                    // exactly once with a value present.
                    latch.countDown();
                }

        );
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Every branch of the callback sets aBoolean before counting down, so get() returns a
        // value here unless the wait was interrupted.
        return aBoolean.get();
    }
}
