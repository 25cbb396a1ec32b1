/*
 * Gates a video-to-image-frames screen behind a subscription check, then turns a chosen video
 * range into numbered image files with FFmpeg. onCreate, onResume and onActivityResult each call
 * check(), which starts billing() and blocks until a purchase query answers; a false result opens
 * Subc and finishes this activity. A picked video is resolved to a file path or copied into the
 * app's private media folder, then previewed in a VideoView whose range seek bar sets the start
 * and end times. A handler-driven runnable keeps playback inside that range, and the export dialog
 * runs FFmpeg on a worker thread and posts the outcome back to the UI thread.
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
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MediaController;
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
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.florescu.android.rangeseekbar.RangeSeekBar;

public class Grab extends AppCompatActivity {
    /**
     * Shows the background-conversion notice while FFmpeg runs and is cleared once the session's
     * result has been reported.
     */
    TextView warn;
    /**
     * Kept disabled until a picked video has been resolved to a readable path, because its click
     * handler needs that path.
     */
    Button export;
    /**
     * Null until the first prepare, then replaced on each prepare so only the newest range check
     * keeps reposting.
     */
    private Runnable seekRunnable = null;
    // new Handler() binds to the looper of the thread creating the activity, so seekRunnable runs
    // on the main thread.
    private final Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireNonNull throws if the theme gives this activity no action bar, so the layout
        // depends on a theme with one.
        Objects.requireNonNull(getSupportActionBar()).hide();
        // check() waits for the billing query to answer before returning, so the layout is built
        // only for a subscribed user.
        if (check()){
            setContentView(R.layout.grab);
            warn=findViewById(R.id.warn);
            // On API 30-32 the READ_MEDIA_* checks drive the branch, but only
            // READ_EXTERNAL_STORAGE is requested. The three READ_MEDIA_* permissions are requested
            // only from API 33. Below API 30 WRITE_EXTERNAL_STORAGE is requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // A denial of any one of the three media permissions is enough to enter the
                // request branch.
                if (ContextCompat.checkSelfPermission(Grab.this,
                        Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_DENIED ||
                        ContextCompat.checkSelfPermission(Grab.this,
                                Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_DENIED ||
                        ContextCompat.checkSelfPermission(Grab.this,
                                Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_DENIED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // All three media permissions are requested together under request code
                        // 101.
                        ActivityCompat.requestPermissions(Grab.this, new String[]
                                {Manifest.permission.READ_MEDIA_AUDIO,
                                        Manifest.permission.READ_MEDIA_IMAGES,
                                        Manifest.permission.READ_MEDIA_VIDEO}, 101);
                    } else {
                        if (ContextCompat.checkSelfPermission(Grab.this,
                                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                            ActivityCompat.requestPermissions(Grab.this, new String[]
                                            {Manifest.permission.READ_EXTERNAL_STORAGE},
                                    101);
                        }
                    }
                }
            } else {
                if (ContextCompat.checkSelfPermission(Grab.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(Grab.this, new String[]
                            {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);

                }
            }
            // Export stays off here, and only a successful pick in onActivityResult turns it on.
            export = findViewById(R.id.export);
            export.setEnabled(false);
            final Button choose = findViewById(R.id.choose);
            // Opens the system document picker limited to openable video content; the choice comes
            // back to onActivityResult with request code 100.
            choose.setOnClickListener(view -> {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("video/*");
                startActivityForResult(intent, 100);
            });

        }else {
            // Unsubscribed users are sent to Subc, and finish() removes this screen from the back
            // stack.
            startActivity(new Intent(Grab.this, Subc.class));
            finish();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Subscription is checked again on every result, so a lapsed subscription also redirects
        // here.
        if (check()){
            if (resultCode == RESULT_OK && requestCode == 100) {
                if (resultData != null) {
                    Uri uri = resultData.getData();
                    // Content URIs from the document picker often have no DATA column, and then a
                    // null return leads to the copy below.
                    String filepath = getRealFilePath(Grab.this, uri);
                    if (filepath==null){
                        // No direct path available: copy the content into the app's private media folder
                        try {
                            // mkdirs() returns false when the folder already exists; the printed
                            // value is only logged and the copy goes ahead either way.
                            System.out.println(new File(getFilesDir().getPath() + File.separator + "media")
                                    .mkdirs());
                            {
                                try (InputStream stream = getContentResolver().openInputStream(uri);
                                     FileOutputStream fos = new FileOutputStream(getFilesDir().getPath() + File.separator +
                                        "media" +
                                        File.separator +
                                        preprocess(uri.toString().split(File.separator)
                                                [uri.toString().
                                                split(File.separator).length - 1]))) {
                                    byte[] bytes = new byte[8192];
                                    // Copies in 8 KB chunks until read() returns -1 at end of
                                    // stream, writing only the n bytes actually read.
                                    for (int n; (n = stream.read(bytes)) != -1; ) fos.write(bytes, 0, n);
                                }
                                // Recomputes the same expression used for the output stream, so
                                // the path must stay in step with the written file name.
                                filepath =
                                        getFilesDir().getPath() + File.separator + "media" + File.separator + preprocess(uri.toString().split(File.separator)
                                                [uri.toString()
                                                .split(File.separator).length - 1]);
                            }
                        } catch (IOException e) {
                            // After an IOException filepath stays null, so the preview and export
                            // setup below are skipped.
                            e.printStackTrace();
                            Toast.makeText(Grab.this, "Could not read the chosen file", Toast.LENGTH_LONG).show();
                        }
                    }
                    if (filepath!=null){
                        VideoView videoView = findViewById(R.id.video);
                        // The preview plays from the original URI, while FFmpeg later reads
                        // finalFilepath.
                        videoView.setVideoURI(uri);
                        videoView.start();
                        RangeSeekBar<Integer> rangeSeekBar = findViewById(R.id.rangeSeekBar);
                        // Effectively final copy so the export lambdas can capture the resolved
                        // path.
                        String finalFilepath = filepath;
                        // Runs once the player has prepared, when the duration is known, and wires
                        // the range controls and loop check to this video.
                        videoView.setOnPreparedListener(mediaPlayer -> {
                            videoView.setMediaController(new MediaController(Grab.this));
                            // Duration is truncated to whole seconds: 125700 ms gives 125, shown
                            // as "00:02:05".
                            int duration = mediaPlayer.getDuration() / 1000;
                            ((TextView) findViewById(R.id.ss)).setText(getTime(0));
                            ((TextView) findViewById(R.id.to)).setText(getTime(mediaPlayer.getDuration() / 1000));
                            mediaPlayer.setLooping(true);
                            // The bar covers the whole video and starts fully selected, so an
                            // untouched export covers the full duration.
                            rangeSeekBar.setRangeValues(0, duration);
                            rangeSeekBar.setSelectedMinValue(0);
                            rangeSeekBar.setSelectedMaxValue(duration);
                            rangeSeekBar.setEnabled(true);
                            rangeSeekBar.setOnRangeSeekBarChangeListener((bar, minValue, maxValue) -> {
                                // Any thumb move seeks to the selected start; seconds are scaled
                                // to the milliseconds seekTo expects.
                                videoView.seekTo((Integer) minValue * 1000);
                                ((TextView) findViewById(R.id.ss))
                                        .setText(getTime((int) bar.getSelectedMinValue()));
                                ((TextView) findViewById(R.id.to))
                                        .setText(getTime((int) bar.getSelectedMaxValue()));
                            });
                            // sp and sm move the selected start up and down by the step; top and
                            // tom do the same for the selected end.
                            Button sp = findViewById(R.id.ssp);
                            Button sm = findViewById(R.id.ssm);
                            Button top = findViewById(R.id.top);
                            Button tom = findViewById(R.id.tom);
                            EditText step = findViewById(R.id.seekStep);
                            // Steps are whole seconds taken from seekStep. When the field is empty or
                            // not a number, Integer.parseInt throws and the range stays as it is.
                            sp.setOnClickListener(view -> {
                                try {
                                    // Adds the step to the current start, then refreshes the start
                                    // label so FFmpeg's -ss text matches the bar.
                                    rangeSeekBar.setSelectedMinValue(((int) rangeSeekBar.getSelectedMinValue()) +
                                            Integer.parseInt(step.getText().toString()));
                                    ((TextView) findViewById(R.id.ss)).setText(getTime((int) rangeSeekBar.getSelectedMinValue()));
                                } catch (NumberFormatException ignored) {}
                            });
                            sm.setOnClickListener(view -> {
                                try {
                                    // Subtracts the step from the current start and refreshes the
                                    // start label.
                                    rangeSeekBar.setSelectedMinValue(((int) rangeSeekBar.getSelectedMinValue()) -
                                            Integer.parseInt(step.getText().toString()));
                                    ((TextView) findViewById(R.id.ss)).setText(getTime((int) rangeSeekBar.getSelectedMinValue()));
                                } catch (NumberFormatException ignored) {}
                            });
                            top.setOnClickListener(view -> {
                                try {
                                    // Adds the step to the current end and refreshes the end label
                                    // read as FFmpeg's -to.
                                    rangeSeekBar.setSelectedMaxValue(((int) rangeSeekBar.getSelectedMaxValue()) +
                                            Integer.parseInt(step.getText().toString()));
                                    ((TextView) findViewById(R.id.to)).setText(getTime((int) rangeSeekBar.getSelectedMaxValue()));
                                } catch (NumberFormatException ignored) {}
                            });
                            tom.setOnClickListener(view -> {
                                try {
                                    // Subtracts the step from the current end and refreshes the
                                    // end label.
                                    rangeSeekBar.setSelectedMaxValue(((int) rangeSeekBar.getSelectedMaxValue()) -
                                            Integer.parseInt(step.getText().toString()));
                                    ((TextView) findViewById(R.id.to)).setText(getTime((int) rangeSeekBar.getSelectedMaxValue()));
                                } catch (NumberFormatException ignored) {}
                            });
                            // The check of an earlier prepare is removed before the new one starts.
                            handler.removeCallbacks(seekRunnable);
                            // Keeps playback looping inside the selected range, checked once per second
                            seekRunnable = () -> {
                                // Positions are in milliseconds and the bar in seconds: with an
                                // end of 10, any position at or past 10000 ms jumps back to the
                                // start.
                                if (videoView.getCurrentPosition() >= (int) rangeSeekBar.getSelectedMaxValue()*1000){
                                    videoView.seekTo((int) rangeSeekBar.getSelectedMinValue()*1000);
                                }
                                // Also pulls back positions before the start, such as after a
                                // manual seek through the media controller.
                                if (videoView.getCurrentPosition() <= (int) rangeSeekBar.getSelectedMinValue()*1000){
                                    videoView.seekTo((int) rangeSeekBar.getSelectedMinValue()*1000);
                                }
                                // The runnable reposts itself, so the check continues every second
                                // until it is removed for the next prepare or in onDestroy.
                                handler.postDelayed(seekRunnable, 1000);
                            };
                            // The first range check fires one second after prepare.
                            handler.postDelayed(seekRunnable, 1000);
                        });
                        // The dialog preselects the kept extension, ".png" until another is
                        // picked, so the shown choice and the extension agree.
                        final String[] extension = {".png"};
                        // Order here sets the dialog's indexes; the selected index is written
                        // straight into extension[0].
                        String[] extensions = {".jpg", ".png", ".jpeg"};
                        export.setEnabled(true);
                        // A fresh dialog is built per click, but extension[0] is captured once per
                        // picked video, so the last choice carries over between exports of that
                        // video.
                        export.setOnClickListener(view -> new AlertDialog.Builder(Grab.this)
                                .setTitle("Enter output filename")
                                .setSingleChoiceItems(extensions, Arrays.asList(extensions).indexOf(extension[0]),
                                        (dialogInterface, i) ->
                                                extension[0] = extensions[i]).setCancelable(false)
                                .setPositiveButton("ok", (dialogInterface, i) -> {
                                    ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                    // The output folder is named after the input's last path
                                    // segment; "/storage/emulated/0/Movies/clip.mp4" gives
                                    // Documents/Frame_Grabber/clip.mp4.
                                    File folder = new File(Environment.getExternalStorageDirectory().toString() + File.separator +
                                            Environment.DIRECTORY_DOCUMENTS + File.separator +
                                            "Frame_Grabber" + File.separator +
                                            finalFilepath.split(File.separator)
                                                    [finalFilepath.split(File.separator).length - 1]);
                                    // mkdirs() is false when the folder already exists or cannot
                                    // be made, so each input name exports once until its folder is
                                    // removed.
                                    if (folder.mkdirs()) {
                                        warn.setText(R.string.Converting_file_in_background_DO_NOT_CLOSE_THE_APPLICATION);
                                        // executeWithArguments runs synchronously, so FFmpeg is
                                        // kept off the UI thread.
                                        new Thread(() -> {
                                            // The start and end come from the HH:MM:SS label text,
                                            // and the output pattern "image-%d" plus the chosen
                                            // extension numbers the frames image-1, image-2 and so
                                            // on.
                                            FFmpegSession session =
                                                    FFmpegKit.executeWithArguments(new String[]{"-i", finalFilepath, "-ss",
                                                            ((TextView) findViewById(R.id.ss)).getText().toString(),
                                                            "-to", ((TextView) findViewById(R.id.to)).getText().toString(),
                                                            Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOCUMENTS + File.separator +
                                                            "Frame_Grabber" + File.separator +
                                                            finalFilepath.split(File.separator)
                                                                    [finalFilepath.split(File.separator).length - 1] +
                                                            File.separator + "image-%d" + extension[0]});
                                            // Toasts, the warning text and view changes must
                                            // happen on the UI thread, so the result is handed
                                            // back there.
                                            runOnUiThread(() -> {
                                                // Exactly one of three toasts is shown: success,
                                                // cancel, or any other return code as a failure.
                                                if (ReturnCode.isSuccess(session.getReturnCode())) {
                                                    Toast.makeText(this, "Success, " +
                                                                    "find the file inside " +
                                                                    "DOCUMENTS/Frame_Grabber",
                                                            Toast.LENGTH_LONG).show();
                                                } else if (ReturnCode.isCancel(session.getReturnCode())) {
                                                    Toast.makeText(this, "Conversion canceled",
                                                            Toast.LENGTH_LONG).show();
                                                } else {
                                                    Toast.makeText(this, "Conversion failed",
                                                            Toast.LENGTH_LONG).show();
                                                }
                                                // Clears the background notice whatever the outcome.
                                                warn.setText("");
                                                // Copied videos in the private media folder are
                                                // deleted after every export, whether it succeeded,
                                                // was cancelled or failed, except the copy of this
                                                // selection, which the next export still reads.
                                                if (new File(getFilesDir().getPath() + File.separator + "media").exists() && new File(getFilesDir().getPath() + File.separator + "media").listFiles() != null) {
                                                    // listFiles() is read again here; the null test
                                                    // above guards the requireNonNull in the common
                                                    // case.
                                                    for (File file : Objects.requireNonNull(new File(getFilesDir().getPath() + File.separator + "media").listFiles())) {
                                                        if (!file.getPath().equals(finalFilepath)) System.out.println(file.delete());
                                                    }
                                                }
                                                // Hides the preview and shows it again straight
                                                // after.
                                                videoView.setVisibility(View.GONE);
                                                videoView.setVisibility(View.VISIBLE);
                                                dialogInterface.dismiss();
                                            });
                                        }).start();
                                    } else {
                                        // Reached when the output folder could not be newly
                                        // created, so FFmpeg is not started.
                                        Toast.makeText(Grab.this, "Output folder already exists. Did we already grab the frames of the file?", Toast.LENGTH_LONG).show();
                                    }
                                }).show());
                    }
                }
            }
        }else {
            // Same redirect as onCreate when the subscription check fails.
            startActivity(new Intent(Grab.this, Subc.class));
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, including after the document picker closes, so
        // the subscription is checked again.
        if (!check()){
            startActivity(new Intent(Grab.this, Subc.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the once-a-second reposting so the loop check no longer runs against this
        // activity's views after it is destroyed.
        handler.removeCallbacks(seekRunnable);
    }

    /**
     * Returns the plain path for file URIs or URIs without a scheme, the DATA column for content
     * URIs, and null when neither yields a value.
     */
    public static String getRealFilePath(final Context context, final Uri uri) {
        if (null == uri) return null;
        final String scheme = uri.getScheme();
        String data = null;
        if (scheme == null)
            data = uri.getPath();
        else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // Asks only for the DATA column; providers that lack it give an index of -1 or no row,
            // leaving data null.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }
        }
        // The resolved path, or null, is printed for logging only.
        System.out.println(data);
        return data;
    }

    // Prefixes "media" and keeps only ASCII letters, digits and dots
    private String preprocess(String name) {
        // Only these characters survive; the dot keeps the file extension.
        String all = "qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM1234567890.";
        // split("") yields one string per character, giving a lookup list of single characters.
        List<String> allowed = Arrays.asList(all.split(""));
        String media = "media" + name;
        // Each disallowed character is removed everywhere it occurs: "media" + "clip (1).mp4"
        // becomes "mediaclip1.mp4".
        for (String str : media.split("")) {
            if (!allowed.contains(str)) {
                media = media.replace(str, "");
            }
        }
        return media;
    }

    /**
     * Formats whole seconds as HH:MM:SS, and hours are not wrapped at 24: 3725 gives 1 hour, 2
     * minutes and 5 seconds, "01:02:05".
     */
    private String getTime(int time) {
        int hours = time / 3600;
        int rem = time % 3600;
        int minutes = rem / 60;
        int seconds = rem % 60;
        // Locale.ENGLISH keeps the digits ASCII, so FFmpeg can parse the text later passed as -ss
        // and -to.
        return String.format(Locale.ENGLISH, "%02d", hours) + ":" + String.format(Locale.ENGLISH, "%02d", minutes) + ":" + String.format(Locale.ENGLISH, "%02d", seconds);
    }
    /**
     * Connects the shared billing client and loads the subscription product into
     * MainActivity.p. It retries indefinitely: immediately when the product list
     * comes back empty, and after a five-second sleep when the service disconnects.
     */
    static void billing(){
        // startConnection is called again on each retry, reusing the shared client held in
        // MainActivity.
        MainActivity.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // A setup result other than OK ends this attempt without querying or retrying.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(List.of(QueryProductDetailsParams.Product.newBuilder().setProductId("torrilia.subscription").setProductType(BillingClient.ProductType.SUBS).build()))
                                    .build();
                    MainActivity.billingClient.queryProductDetailsAsync(
                            queryProductDetailsParams,(result, productdetailslist) -> {
                                // An empty product list starts a new connection attempt at once.
                                if (productdetailslist.size()==0){
                                    billing();
                                }else {
                                    MainActivity.p = productdetailslist;
                                }
                            }
                    );}
            }
            @Override
            public void onBillingServiceDisconnected() {
                try {
                    // The retry delay sleeps on whatever thread delivered the disconnect callback.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                billing();
            }
        });
    }
    /**
     * Starts billing(), then waits on a latch until the purchase query answers, and returns its
     * result; the query outcome is also stored through DBCheck.
     */
    boolean check(){
        billing();
        // The latch turns the asynchronous purchase callback into a blocking return for the
        // caller.
        CountDownLatch latch = new CountDownLatch(1);
        // Holds the answer written inside the callback, where a local boolean could not be
        // assigned.
        AtomicReference<Boolean> atomicBoolean = new AtomicReference<>();
        MainActivity.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), (billingResult, list) -> {

            if (billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK) {
                // Only the first subscription purchase in the list decides the result.
                if (list.size() > 0) {
                    if (list.get(0).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        atomicBoolean.set(true);
                        // The "true" result is stored on a new thread, so the stored value can lag
                        // behind the value returned.
                        new Thread(() -> {
                            DBCheck dbCheck = new DBCheck(this);
                            // read() returning null means nothing is stored yet, so the first save
                            // inserts and later ones update.
                            if (dbCheck.read() == null) {
                                dbCheck.insert("true");
                            } else {
                                dbCheck.update("true");
                            }
                            dbCheck.close();
                        }).start();
                    } else {
                        // A purchase in any state other than PURCHASED counts as not subscribed
                        // and stores "false".
                        atomicBoolean.set(false);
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
                    // No subscription purchases at all also counts as not subscribed.
                    atomicBoolean.set(false);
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
                // Billing unavailable: fall back to the last stored subscription state
                DBCheck dbCheck = new DBCheck(this);
                // Unlike the other branches, this fallback reads DBCheck directly in the callback
                // before counting down.
                if (dbCheck.read() != null) {
                    // Only the exact stored text "true" grants access; any other stored value
                    // denies it.
                    if (dbCheck.read().equals("true")) {
                        atomicBoolean.set(true);
                    } else {
                        atomicBoolean.set(false);
                    }
                } else {
                    atomicBoolean.set(false);
                }
                dbCheck.close();
            }
            // Counted down after every branch, so await() returns once the callback has set a
            // value.
            latch.countDown();
        });
        try {
            // Blocks the calling thread, which in this activity is the one running onCreate,
            // onResume or onActivityResult.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return atomicBoolean.get();

    }
}
