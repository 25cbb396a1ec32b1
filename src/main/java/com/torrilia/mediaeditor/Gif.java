/*
 * Lets the user pick a video, preview a start-to-end range of it on a loop, and convert that range
 * to a GIF with FFmpegKit, written to Documents/V2Gif. Access depends on a subscription: onCreate,
 * onResume and onActivityResult each call check() first, and when it returns false they open Subc
 * and finish. check() starts the shared billing connection through billing() and queries
 * subscription purchases. It waits on a latch for the answer and stores it through DBCheck,
 * falling back to the stored answer when the query fails. A picked content URI with no file path
 * is copied into files/media under a sanitized name, and after each conversion every other file in
 * that folder is deleted.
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
import android.os.Handler;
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
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.florescu.android.rangeseekbar.RangeSeekBar;

public class Gif extends AppCompatActivity {

    /**
     * Stays disabled until a picked video has a usable path, so an export can never run without an
     * input file.
     */
    Button export;
    /**
     * Shows the "converting" message while FFmpeg runs and is cleared when the session ends.
     */
    TextView warn;
    /**
     * Holds the range-checking runnable that is posted now, so it can be removed before a new one
     * is posted and in onDestroy.
     */
    private Runnable rangeLoop=null;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so the range loop runs where VideoView may be touched.
     */
    private final Handler handler=new Handler();
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws if the theme gives no action bar.
        Objects.requireNonNull(getSupportActionBar()).hide();
        // check() blocks this thread until the purchase query callback counts down its latch.
        if(check()) {
            setContentView(R.layout.gif);
            warn = findViewById(R.id.warn);
            // On API 30 and up, if any of the three media permissions is denied, API 33+ asks for
            // all three, and API 30–32 asks only for read storage when that is denied. Below API
            // 30, write storage is requested instead. Every request uses code 101.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_DENIED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}, 101);
                    else{
                        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_DENIED)
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
                    }
                }
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
            export = findViewById(R.id.export);
            export.setEnabled(false);
            // Opens the system document picker for videos; its result arrives in onActivityResult
            // with request code 100.
            findViewById(R.id.choose).setOnClickListener(view -> {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("video/*");
                startActivityForResult(intent, 100);
            });
        }
        else{
            // No active subscription, so the user is sent to Subc and this screen closes.
            startActivity(new Intent(this,Subc.class));
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checked on every resume, so a lapsed subscription closes the screen even after it has
        // been open.
        if(!check()){
            startActivity(new Intent(this,Subc.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the once-per-second range loop so it stops seeking a VideoView whose activity is
        // gone.
        handler.removeCallbacks(rangeLoop);
    }

    @SuppressLint({"SetTextI18n", "Range"})
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if(check()) {
            // Only a successful pick for request 100 is handled; a cancelled picker leaves the
            // screen as it was.
            if (resultCode == RESULT_OK && requestCode == 100 && intent != null) {
                Uri uri = intent.getData();
                // Resolves the URI to a filesystem path; this gives null for content URIs whose
                // provider has no data column.
                String realFilePath = getRealFilePath(this, uri);
                if (realFilePath == null) {
                    try {
                        // The printed value is false also when the folder already exists, which is
                        // harmless.
                        System.out.println(new File(getFilesDir().getPath() + File.separator + "media").mkdirs());
                        // The copy's name is the last "/"-separated part of the URI string, passed
                        // through preprocess; for example "clip 1.mp4" becomes "mediaclip1.mp4".
                        try (InputStream iStream = getContentResolver().openInputStream(uri); FileOutputStream fos = new FileOutputStream(getFilesDir().getPath() + File.separator + "media" + File.separator + preprocess(uri.toString().split(File.separator)[uri.toString().split(File.separator).length - 1]))) {
                            byte[] buffer = new byte[8192];
                            for (int n; (n = iStream.read(buffer)) != -1; ) fos.write(buffer, 0, n);
                        }
                        // Built the same way as the name used when writing, so it points at the
                        // copy just made.
                        realFilePath = getFilesDir().getPath() + File.separator + "media" + File.separator + preprocess(uri.toString().split(File.separator)[uri.toString().split(File.separator).length - 1]);
                    } catch (IOException e) {
                        // realFilePath stays null here, so the preview and export setup below is
                        // skipped.
                        e.printStackTrace();
                        Toast.makeText(Gif.this,"Could not read the chosen file",Toast.LENGTH_LONG).show();
                    }
                }
                // An effectively final copy is needed because the lambdas and anonymous classes
                // below capture it.
                String finalPath = realFilePath;
                if (finalPath != null) {
                    // Built once per picked video and reused by every export dialog; the dismiss
                    // listener detaches it so a later dialog can attach it again.
                    LinearLayout layout = new LinearLayout(this);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                    EditText input = new EditText(this);
                    input.setPadding(0, 0, 0, 0);
                    input.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                    input.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
                    input.setHint("Enter output filename");
                    // The alphanumeric filter goes first, so text it strips never reaches the
                    // view's existing filters.
                    ArrayList<InputFilter> list = new ArrayList<>(Arrays.asList(input.getFilters()));
                    list.add(0, new AlphaNumericInputFilter());
                    input.setFilters(list.toArray(new InputFilter[list.size()]));
                    layout.addView(input);
                    // Stays hidden until a conversion starts.
                    final ProgressBar progressBar = new ProgressBar(this);
                    progressBar.setIndeterminate(true);
                    layout.addView(progressBar);
                    progressBar.setVisibility(View.GONE);
                    VideoView videoView = findViewById(R.id.video);
                    // The preview plays the picked URI, while FFmpeg reads finalPath, which may be
                    // the local copy.
                    videoView.setVideoURI(uri);
                    videoView.start();
                    RangeSeekBar rangeSeekBar = findViewById(R.id.rangeSeekBar);
                    videoView.setOnPreparedListener(player -> {
                        MediaController mediaController = new MediaController(this);
                        videoView.setMediaController(mediaController);
                        // Whole seconds, truncated: a 65400 ms video gives 65, so the end label
                        // reads "00:01:05".
                        int dur = player.getDuration() / 1000;
                        ((TextView) findViewById(R.id.ss)).setText("00:00:00");
                        ((TextView) findViewById(R.id.to)).setText(getTime(player.getDuration() / 1000));
                        // Looping restarts playback at the end of the video; the range loop below
                        // keeps it inside the selection.
                        player.setLooping(true);
                        // The bar works in seconds from 0 to the truncated duration, and the loop
                        // multiplies by 1000 to seek.
                        rangeSeekBar.setRangeValues(0, dur);
                        rangeSeekBar.setSelectedMinValue(0);
                        rangeSeekBar.setSelectedMaxValue(dur);
                        rangeSeekBar.setEnabled(true);
                        // Dragging moves the preview to the new start and rewrites both labels;
                        // the export later reads those labels as -ss and -to.
                        rangeSeekBar.setOnRangeSeekBarChangeListener((bar, minValue, maxValue) -> {
                            videoView.seekTo((int) minValue * 1000);
                            ((TextView) findViewById(R.id.ss)).setText(getTime((int) bar.getSelectedMinValue()));
                            ((TextView) findViewById(R.id.to)).setText(getTime((int) bar.getSelectedMaxValue()));
                        });
                        // ssp and ssm move the start, and top and tom move the end, each by the
                        // whole number of seconds in seekStep. A blank or non-numeric step is
                        // ignored by the catch blocks.
                        Button ssp = findViewById(R.id.ssp), ssm = findViewById(R.id.ssm), top = findViewById(R.id.top), tom = findViewById(R.id.tom);
                        EditText seekStep = findViewById(R.id.seekStep);
                        ssp.setOnClickListener(new View.OnClickListener() {
                            @SuppressLint("SetTextI18n")
                            @Override
                            public void onClick(View view) {
                                try {
                                    rangeSeekBar.setSelectedMinValue((int) rangeSeekBar.getSelectedMinValue() + Integer.parseInt(seekStep.getText().toString()));
                                    ((TextView) findViewById(R.id.ss)).setText(getTime((int) rangeSeekBar.getSelectedMinValue()));
                                } catch (NumberFormatException ignored) {}
                            }
                        });
                        ssm.setOnClickListener(new View.OnClickListener() {
                            @SuppressLint("SetTextI18n")
                            @Override
                            public void onClick(View view) {
                                try {
                                    rangeSeekBar.setSelectedMinValue((int) rangeSeekBar.getSelectedMinValue() - Integer.parseInt(seekStep.getText().toString()));
                                    ((TextView) findViewById(R.id.ss)).setText(getTime((int) rangeSeekBar.getSelectedMinValue()));
                                } catch (NumberFormatException ignored) {}
                            }
                        });
                        top.setOnClickListener(new View.OnClickListener() {
                            @SuppressLint("SetTextI18n")
                            @Override
                            public void onClick(View view) {
                                try {
                                    rangeSeekBar.setSelectedMaxValue((int) rangeSeekBar.getSelectedMaxValue() + Integer.parseInt(seekStep.getText().toString()));
                                    ((TextView) findViewById(R.id.to)).setText(getTime((int) rangeSeekBar.getSelectedMaxValue()));
                                } catch (NumberFormatException ignored) {}
                            }
                        });
                        tom.setOnClickListener(new View.OnClickListener() {
                            @SuppressLint("SetTextI18n")
                            @Override
                            public void onClick(View view) {
                                try {
                                    rangeSeekBar.setSelectedMaxValue((int) rangeSeekBar.getSelectedMaxValue() - Integer.parseInt(seekStep.getText().toString()));
                                    ((TextView) findViewById(R.id.to)).setText(getTime((int) rangeSeekBar.getSelectedMaxValue()));
                                } catch (NumberFormatException ignored) {}
                            }
                        });
                        // Drops any loop from an earlier prepare so that loops do not stack when
                        // the video is prepared again.
                        handler.removeCallbacks(rangeLoop);
                        // Keeps playback looping inside the selected range, checked once per second
                        handler.postDelayed(rangeLoop = new Runnable() {
                            @Override
                            public void run() {
                                // Example with range 10–20 s: at 20500 ms, 20500 ≥ 20000, so
                                // playback jumps back to 10000 ms.
                                if (videoView.getCurrentPosition() >= (int) rangeSeekBar.getSelectedMaxValue() * 1000) {
                                    videoView.seekTo((int) rangeSeekBar.getSelectedMinValue() * 1000);
                                }
                                // Also pulls playback forward when it is before the start, for
                                // example just after the video wraps to 0 at its own end.
                                if (videoView.getCurrentPosition() <= (int) rangeSeekBar.getSelectedMinValue() * 1000) {
                                    videoView.seekTo((int) rangeSeekBar.getSelectedMinValue() * 1000);
                                }
                                // Reposts itself, so the check runs each second until removed here
                                // or in onDestroy.
                                handler.postDelayed(rangeLoop, 1000);
                            }
                        }, 1000);

                    });
                    // Each new pick adds a fresh listener, bound to that pick's path, layout and
                    // input.
                    export.setEnabled(true);
                    export.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The dialog can't be cancelled; the OK handler checks the name and
                            // then starts the conversion.
                            AlertDialog alertDialog = new AlertDialog.Builder(Gif.this).setTitle("Enter output filename").setView(layout).setCancelable(false).setPositiveButton("ok", (dialog, which) -> {
                                // The input filter allows only letters and digits, and the path
                                // code keeps the last "/" part and the text before the first dot.
                                // So "clip" maps to Documents/V2Gif/clip.gif, and an existing file
                                // of that name is refused.
                                if (input.getText().toString().equals(""))
                                    Toast.makeText(Gif.this, "Please enter a valid output filename", Toast.LENGTH_LONG).show();
                                 else if (new File(Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOCUMENTS + File.separator + "V2Gif" + File.separator + input.getText().toString().split(File.separator)[input.getText().toString().split(File.separator).length - 1].split("\\.")[0] + ".gif").exists())
                                    Toast.makeText(Gif.this, "Output file path already exists", Toast.LENGTH_LONG).show();
                                 else {
                                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                    // Creates the output folder; false is printed when it already
                                    // exists.
                                    System.out.println(new File(Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOCUMENTS + File.separator + "V2Gif").mkdirs());
                                    progressBar.setVisibility(View.VISIBLE);
                                    warn.setText(R.string.Converting_file_in_background_DO_NOT_CLOSE_THE_APPLICATION);
                                    // FFmpegKit.executeWithArguments runs synchronously, so it
                                    // runs on a worker thread to keep the UI responsive.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The frame rate is passed only if the text parses as
                                            // an int: "12" adds "-r 12", while "" or "12.5" leaves
                                            // the source rate.
                                            String fps = null;
                                            try{
                                                EditText fps_v = findViewById(R.id.fps);
                                                Integer.parseInt(fps_v.getText().toString());
                                                fps=fps_v.getText().toString();
                                            } catch (NumberFormatException ignored){}
                                            // Arguments are passed separately so that quotes in paths cannot break the command
                                            List<String> arguments = new ArrayList<>(Arrays.asList("-i", finalPath, "-ss", ((TextView) findViewById(R.id.ss)).getText().toString(), "-to", ((TextView) findViewById(R.id.to)).getText().toString()));
                                            if (fps != null) {
                                                arguments.add("-r");
                                                arguments.add(fps);
                                            }
                                            // The ".gif" extension makes FFmpeg choose GIF output;
                                            // the name is built the same way as in the exists
                                            // check above.
                                            arguments.add(Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOCUMENTS + File.separator + "V2Gif" + File.separator + input.getText().toString().split(File.separator)[input.getText().toString().split(File.separator).length - 1].split("\\.")[0] + ".gif");
                                            // Returns only when FFmpeg finishes, so the session's
                                            // return code is final here.
                                            FFmpegSession session=FFmpegKit.executeWithArguments(arguments.toArray(new String[0]));
                                            // Toasts and view changes must run on the main thread.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if(ReturnCode.isSuccess(session.getReturnCode())) Toast.makeText(Gif.this,"Success, find the file inside DOCUMENTS/V2Gif",Toast.LENGTH_LONG).show();
                                                    else if(ReturnCode.isCancel(session.getReturnCode())) Toast.makeText(Gif.this,"Conversion canceled",Toast.LENGTH_LONG).show();
                                                    else Toast.makeText(Gif.this,"Conversion failed",Toast.LENGTH_LONG).show();
                                                    progressBar.setVisibility(View.GONE);
                                                    warn.setText("");
                                                    // Clears earlier copies from files/media but keeps
                                                    // this video's, so the same pick can be exported
                                                    // again.
                                                    if (new File(getFilesDir().getPath() + File.separator + "media").exists() && new File(getFilesDir().getPath() + File.separator + "media").listFiles() != null) {
                                                        for (File file : Objects.requireNonNull(new File(getFilesDir().getPath() + File.separator + "media").listFiles()))
                                                            if (!file.getPath().equals(finalPath)) System.out.println(file.delete());
                                                    }
                                                    // Hiding and showing the video view again refreshes
                                                    // it after the conversion.
                                                    videoView.setVisibility(View.GONE);
                                                    videoView.setVisibility(View.VISIBLE);
                                                    // Closes the dialog, which fires the dismiss
                                                    // listener that detaches the shared layout.
                                                    dialog.dismiss();
                                                }
                                            });
                                        }
                                    }).start();
                                }
                            }).show();
                            // A view can have only one parent, so the layout is removed from the
                            // dialog on dismiss, or the next export dialog would fail to add it.
                            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    ((ViewGroup) layout.getParent()).removeView(layout);
                                }
                            });
                        }
                    });
                }
            }
        }
        else{
            startActivity(new Intent(this,Subc.class));
            finish();
        }
    }

    /**
     * A null scheme or the file scheme gives the URI's path directly. A content URI is queried for
     * its data column, which yields null when the cursor is null, has no rows or lacks the column.
     * Any other scheme gives null.
     */
    @SuppressLint({"Range"})
    public static String getRealFilePath(final Context context, final Uri uri ) {
        if ( null == uri ) return null;
        final String scheme = uri.getScheme();
        String data = null;
        if ( scheme == null )
            data = uri.getPath();
        else if ( ContentResolver.SCHEME_FILE.equals( scheme ) ) {
            data = uri.getPath();
        } else if ( ContentResolver.SCHEME_CONTENT.equals( scheme ) ) {
            Cursor cursor = context.getContentResolver().query( uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null );
            if ( null != cursor ) {
                if ( cursor.moveToFirst() ) {
                    int index = cursor.getColumnIndex( MediaStore.Images.ImageColumns.DATA );
                    if ( index > -1 ) {
                        data = cursor.getString( index );
                    }
                }
                cursor.close();
            }
        }
        // Logs the resolved path, which is null when no path was found.
        System.out.println(data);
        return data;
    }

    private String preprocess(String s) {
        // Prefixes the name with "media" and removes every character that is not an ASCII letter, digit or dot
        s="media"+s;
        // split("") gives each character as a string, and replace removes every occurrence of one
        // that is not allowed, so "media" + "clip 1.mp4" ends as "mediaclip1.mp4".
        for(String i:s.split("")){
            if(!Arrays.asList("qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM1234567890.".split("")).contains(i))
                s=s.replace(i,"");
        }
        return s;
    }
    /**
     * Example: 3725 s gives h=1, with 125 left; m=2, with 5 left; so the result is "01:02:05".
     * Hours above 99 print with more digits.
     */
    private String getTime(int sec) {
        int h = sec / 3600;
        sec = sec % 3600;
        int m = sec / 60;
        sec = sec % 60;
        return String.format(Locale.ENGLISH, "%02d", h) + ":" + String.format(Locale.ENGLISH, "%02d", m) + ":" + String.format(Locale.ENGLISH, "%02d", sec);
    }
    /**
     * Character.isLetterOrDigit also accepts non-ASCII letters and digits, so "é" passes while
     * ".", "/" and spaces are dropped.
     */
    public static class AlphaNumericInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source,
                                   int start,
                                   int end,
                                   Spanned dest,
                                   int dstart,
                                   int dend)
        {
            StringBuilder sb = new StringBuilder();

            // Checks only the incoming text from start to end; text already in the field is never
            // re-filtered.
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);

                if (Character.isLetterOrDigit(c)) {
                    sb.append(c);
                }
            }

            // Returning null tells Android to accept the input unchanged; otherwise the stripped
            // text replaces it, so typing "a.b" inserts "ab".
            boolean keepOriginal = sb.length() == end - start;

            if (keepOriginal) {
                return null;
            } else {
                return sb.toString();
            }
        }
    }

    /**
     * Connects the shared MainActivity.billingClient and loads the subscription's product details
     * into MainActivity.p. Every failure path shown calls billing() again, but a setup result
     * other than OK does nothing further.
     */
    static void billing(){
        BillingClientStateListener billingClientStateListener=new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Waits 5 seconds on the callback's thread before reconnecting, so a lost service
                // is not retried in a tight loop.
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                billing();
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Product details are queried only after setup succeeds.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(List.of(QueryProductDetailsParams.Product.newBuilder().setProductId("torrilia.subscription").setProductType(BillingClient.ProductType.SUBS).build()))
                                    .build();
                    MainActivity.billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult1, productDetailsList) -> {
                        // An empty product list starts the whole connection and query again, so
                        // MainActivity.p is set only from a non-empty list.
                        if(productDetailsList.size()==0) billing();
                        else MainActivity.p=productDetailsList;
                    });
                }
            }
        };
        MainActivity.billingClient.startConnection(billingClientStateListener);
    }

    /**
     * Returns true only when the query succeeds and the first subscription purchase is PURCHASED,
     * or when the query fails and the stored value is "true". Every other case returns false.
     */
    boolean check() {
        billing();
        CountDownLatch countDownLatch=new CountDownLatch(1);
        AtomicReference<Boolean> ref=new AtomicReference<>();
        // Only the first purchase in the list is checked.
        MainActivity.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), (billingResult, list) -> {
            if(billingResult.getResponseCode()== BillingClient.BillingResponseCode.OK){
                if(list.size()>0){
                    if(list.get(0).getPurchaseState()==Purchase.PurchaseState.PURCHASED) {
                        ref.set(true);
                        // The fresh result is saved on a separate thread: inserted when nothing is
                        // stored yet, updated otherwise. The return value comes from ref, not from
                        // this write.
                        new Thread(()->{
                            DBCheck dbCheck=new DBCheck(this);
                            if(dbCheck.read()==null) dbCheck.insert("true");
                            else dbCheck.update("true");
                            dbCheck.close();
                        }).start();
                    }
                    else {
                        ref.set(false);
                        new Thread(()->{
                            DBCheck dbCheck=new DBCheck(this);
                            if(dbCheck.read()==null) dbCheck.insert("false");
                            else dbCheck.update("false");
                            dbCheck.close();
                        }).start();
                    }
                }
                else {
                    ref.set(false);
                    new Thread(()->{
                        DBCheck dbCheck=new DBCheck(this);
                        if(dbCheck.read()==null)
                            dbCheck.insert("false");
                        else
                            dbCheck.update("false");
                        dbCheck.close();
                    }).start();
                }
            }
            else{
                // When the query fails, the stored value is read on the callback's thread so that
                // ref is set before the latch opens.
                DBCheck dbCheck=new DBCheck(this);
                if(dbCheck.read()!=null){
                    // Any stored value other than "true" counts as not subscribed.
                    if(dbCheck.read().equals("true")) ref.set(true);
                    else ref.set(false);
                }
                else ref.set(false);
                dbCheck.close();
            }
            // Every branch reaches this countdown, so the await below returns once the callback
            // has run.
            countDownLatch.countDown();
        });
        try {
            // Blocks the calling thread until the purchase query callback runs.
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ref.get();
    }
}
