/*
 * Lets a subscriber pick a video, mark a start and end second on a range bar while playback loops
 * inside that span, and export the trimmed span with FFmpegKit into Documents/trimmed-video under
 * a chosen name and container extension. Each of onCreate, onResume and onActivityResult first
 * calls check(), which starts billing() and then blocks on a latch until a subscription purchase
 * query answers, falling back to a flag stored through DBCheck when the query fails; a false
 * result opens the Subc activity and finishes this one. When the picked URI yields no file path,
 * its content is copied into a media folder under the app's files directory, and after each export
 * every file in that folder except the current input is deleted. The ss and to TextViews hold
 * HH:MM:SS times that the seek bar and step buttons write and the export reads back as FFmpeg
 * arguments.
 */
package com.torrilia.mediaeditor;

import android.Manifest;
import android.annotation.SuppressLint;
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

/**
 * Single screen whose state lives mostly in lambdas built once per picked video, so picking
 * another video rebuilds the dialog layout, listeners and looping ticker.
 */
public class VideoCutter extends AppCompatActivity {
    /**
     * Shows the "do not close" notice while an export runs and is cleared when the export
     * finishes.
     */
    TextView warn;
    /**
     * Stays disabled until onActivityResult has a usable input path.
     */
    Button export;

    /**
     * Holds the runnable that keeps playback inside the range, so it can reschedule itself and be
     * removed before a new one is posted and in onDestroy; null until a video is prepared.
     */
    private Runnable playbackTicker = null;
    /**
     * The no-argument Handler binds to the creating thread's looper, the main thread here, so the
     * ticker runs on the UI thread and may touch the VideoView.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireNonNull throws if the theme supplies no action bar.
        Objects.requireNonNull(getSupportActionBar()).hide();
        // check() blocks this thread until the purchase query callback counts down its latch.
        if (!check()){
            startActivity(new Intent(this, Subc.class));
            // finish() removes this screen, so going back from Subc does not return here.
            finish();
        } else {
            setContentView(R.layout.cutter);
            warn = findViewById(R.id.warn);
            // On Android 11 and newer, if any of the three media permissions is denied, Android 13
            // and newer asks for all three while 11 and 12 fall through to READ_EXTERNAL_STORAGE
            // only.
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
                // Below Android 11 asks for write access, which covers writing the export into the
                // shared Documents folder.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                }
                //for Android 10 and lower
            }
            export = findViewById(R.id.export);
            // Enabled again only after a picked video resolves to a path.
            export.setEnabled(false);
            // Request code 100 ties this picker to the matching branch in onActivityResult.
            findViewById(R.id.choose).setOnClickListener(v -> {
                // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the picker to video documents
                // that can be opened as a stream.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("video/*");
                startActivityForResult(intent, 100);
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!check()){
            startActivity(new Intent(this, Subc.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the self-reposting ticker, which otherwise keeps posting itself every second after
        // the screen is gone.
        handler.removeCallbacks(playbackTicker);
    }

    /**
     * Handles the picked video: resolves or copies it to a file path, starts playback, sets up the
     * range controls once the player is prepared, and arms the export button with a filename
     * dialog that runs FFmpeg.
     */
    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent resultData
    ) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // The check repeats here because the picker can return after the subscription state has
        // changed.
        if (!check()){
            startActivity(new Intent(this, Subc.class));
            finish();
        } else {
            // A cancelled pick leaves the screen as it was.
            if (resultCode == RESULT_OK) {
                if (requestCode == 100) { //RequestCode for choose button
                    if (resultData != null) {
                        // The document selected by the user won"t be returned in the intent.
                        // Instead, a URI to that document will be contained in the return intent
                        // provided to this method as a parameter.  Pull that uri using "resultData.getData()"
                        Uri uri = resultData.getData();
                        // Non-null only for file URIs, URIs without a scheme, or content URIs
                        // whose provider exposes a DATA column.
                        String fullPath = getRealFilePath(this, uri);
                        if (fullPath == null) {
                            // No usable file path, so copy the content into app storage
                            try {
                                // Prints whether mkdirs created the folder; it prints false when
                                // the folder already exists.
                                System.out.println(new File(this.getFilesDir().getPath() + File.separator + "media").mkdirs());
                                int slashpos = uri.toString().split(File.separator).length - 1;
                                // The copy takes the cleaned last segment as its name, and
                                // try-with-resources closes both streams even when the copy
                                // throws.
                                try (InputStream in = this.getContentResolver().openInputStream(uri); FileOutputStream out = new FileOutputStream(this.getFilesDir().getPath() + File.separator + "media" + File.separator + preprocess(uri.toString().split(File.separator)[slashpos]))) {
                                    byte[] buffer = new byte[8192];
                                    // Copies in 8 KB chunks until read returns -1 at end of
                                    // stream.
                                    for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                                }
                                // fullPath is set only after the copy completes, so a failed copy
                                // leaves it null and the rest of the setup is skipped.
                                fullPath = this.getFilesDir().getPath() + File.separator + "media" + File.separator + preprocess(uri.toString().split(File.separator)[slashpos]);
                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(this, "Could not read the chosen file", Toast.LENGTH_LONG).show();
                            }
                        }
                        // Effectively final copy so the player, dialog and FFmpeg lambdas can
                        // capture it.
                        final String path = fullPath;
                        if (path != null) {
                            // Built once per picked video and reused as the view of every export
                            // dialog; the dismiss listener detaches it so the next dialog can
                            // attach it again.
                            final LinearLayout layout = new LinearLayout(this);
                            layout.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    1.0f
                            );
                            layout.setLayoutParams(layoutParams);
                            EditText input = new EditText(VideoCutter.this);
                            input.setPadding(0,0,0,0);
                            input.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                            input.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                            input.setHint("Enter output filename");
                            // Puts AlphaNumericInputFilter ahead of any existing filters, so the
                            // typed name keeps only letters and digits.
                            ArrayList<InputFilter> filters = new ArrayList<>(Arrays.asList(input.getFilters()));
                            filters.add(0, new AlphaNumericInputFilter());
                            input.setFilters(filters.toArray(new InputFilter[filters.size()]));
                            layout.addView(input);
                            // A one-element array lets the dialog's choice lambda change the
                            // extension; it defaults to ".mp4", index 1 of choices.
                            final CharSequence[] selection = new CharSequence[]{".mp4"};
                            final CharSequence[] choices = {".mkv", ".mp4", ".webm", ".mov"};
                            // Indeterminate spinner inside the dialog layout, shown only while
                            // FFmpeg runs.
                            ProgressBar progressBar = new ProgressBar(VideoCutter.this);
                            progressBar.setIndeterminate(true);
                            layout.addView(progressBar);
                            progressBar.setVisibility(View.GONE);
                            VideoView videoView = findViewById(R.id.video);
                            // Playback starts at once; the range controls are set up only when the
                            // prepared listener fires.
                            videoView.setVideoURI(uri);
                            videoView.start();
                            RangeSeekBar<Integer> rangeSeekBar = findViewById(R.id.rangeSeekBar);
                            videoView.setOnPreparedListener(mp -> {
                                videoView.setMediaController(new MediaController(VideoCutter.this));
                                // Integer division truncates, so a 125700 ms video gives 125 and
                                // the last partial second falls outside the selectable range.
                                int totalDuration = mp.getDuration()/1000;
                                ((TextView) findViewById(R.id.ss)).setText("00:00:00");
                                ((TextView) findViewById(R.id.to)).setText(getTime(mp.getDuration()/1000));
                                // Looping brings playback back from the end of the file; the
                                // ticker below narrows that to the selected range.
                                mp.setLooping(true);
                                // Range values are whole seconds from 0 to the truncated duration,
                                // and the full span is selected by default.
                                rangeSeekBar.setRangeValues(0, totalDuration);
                                rangeSeekBar.setSelectedMinValue(0);
                                rangeSeekBar.setSelectedMaxValue(totalDuration);
                                rangeSeekBar.setEnabled(true);
                                // Dragging either thumb seeks to the start thumb and refreshes
                                // both labels, so the preview always restarts at the chosen start.
                                rangeSeekBar.setOnRangeSeekBarChangeListener((bar, minValue, maxValue) -> {
                                    // Seconds times 1000 gives the millisecond position that
                                    // seekTo expects; for example a start of 12 seeks to 12000.
                                    videoView.seekTo((int) minValue * 1000);
                                    ((TextView) findViewById(R.id.ss)).setText(getTime((Integer) bar.getSelectedMinValue()));
                                    ((TextView) findViewById(R.id.to)).setText(getTime((Integer) bar.getSelectedMaxValue()));
                                });
                                Button ssp = findViewById(R.id.ssp);
                                Button ssm = findViewById(R.id.ssm);
                                Button top = findViewById(R.id.top);
                                Button tom = findViewById(R.id.tom);
                                // Step size in whole seconds for the four buttons below; an empty
                                // or non-numeric step makes parseInt throw and the press is
                                // ignored.
                                EditText step = findViewById(R.id.seekStep);
                                ssp.setOnClickListener(v -> {
                                    try {
                                        // Start plus step; the label shows whatever value the bar
                                        // reports after the set, and playback is not moved here,
                                        // so the ticker applies the new start within a second.
                                        rangeSeekBar.setSelectedMinValue(rangeSeekBar.getSelectedMinValue() + Integer.parseInt(step.getText().toString()));
                                        ((TextView) findViewById(R.id.ss)).setText(getTime(rangeSeekBar.getSelectedMinValue()));
                                    } catch (NumberFormatException ignored) {}
                                });
                                ssm.setOnClickListener(v -> {
                                    try {
                                        // Start minus step, with the label refreshed from the bar
                                        // the same way.
                                        rangeSeekBar.setSelectedMinValue(rangeSeekBar.getSelectedMinValue() - Integer.parseInt(step.getText().toString()));
                                        ((TextView) findViewById(R.id.ss)).setText(getTime(rangeSeekBar.getSelectedMinValue()));
                                    } catch (NumberFormatException ignored) {}
                                });
                                top.setOnClickListener(v -> {
                                    try {
                                        // End plus step; the to label, which the export passes as
                                        // -to, follows the value the bar reports.
                                        rangeSeekBar.setSelectedMaxValue(rangeSeekBar.getSelectedMaxValue() + Integer.parseInt(step.getText().toString()));
                                        ((TextView) findViewById(R.id.to)).setText(getTime(rangeSeekBar.getSelectedMaxValue()));
                                    } catch (NumberFormatException ignored) {}
                                });
                                tom.setOnClickListener(v -> {
                                    try {
                                        // End minus step, refreshed the same way.
                                        rangeSeekBar.setSelectedMaxValue(rangeSeekBar.getSelectedMaxValue() - Integer.parseInt(step.getText().toString()));
                                        ((TextView) findViewById(R.id.to)).setText(getTime(rangeSeekBar.getSelectedMaxValue()));
                                    } catch (NumberFormatException ignored) {}
                                });
                                // Keeps playback looping inside the selected range
                                handler.removeCallbacks(playbackTicker);
                                // Assigning inside the call stores the runnable in the field, so
                                // it can repost itself and be removed; the removeCallbacks above
                                // stops a second ticker from running when another video is
                                // prepared.
                                handler.postDelayed(playbackTicker = () -> {
                                    // Once playback reaches the end second it jumps back to the
                                    // start; for a range of 10 to 20, a position of 20400 ms is at
                                    // least 20000, so it seeks to 10000.
                                    if (videoView.getCurrentPosition() >= rangeSeekBar.getSelectedMaxValue() * 1000) {
                                        videoView.seekTo(rangeSeekBar.getSelectedMinValue() * 1000);
                                    }
                                    // A position at or before the start is also sent to the start,
                                    // so playback never lingers before the range, for example
                                    // after the start was moved forward.
                                    if (videoView.getCurrentPosition() <= rangeSeekBar.getSelectedMinValue() * 1000) {
                                        videoView.seekTo(rangeSeekBar.getSelectedMinValue() * 1000);
                                    }

                                    // Reposts itself every 1000 ms, so range changes take effect
                                    // within about a second.
                                    handler.postDelayed(playbackTicker, 1000);
                                }, 1000);
                            });
                            // Enabled only once a path exists, so the FFmpeg input is never null.
                            export.setEnabled(true);
                            export.setOnClickListener(v -> {

                                // A new dialog is built on each click, but it shares the same
                                // layout, input, progress bar and extension selection.
                                final AlertDialog dialog = new AlertDialog.Builder(this)
                                        .setTitle("Enter output filename")
                                        .setView(layout)
                                        .setSingleChoiceItems(choices, Arrays.asList(choices).indexOf(selection[0]), (dialogInterface, i) -> {
                                            selection[0] = choices[i];
                                        })
                                        .setCancelable(false)
                                        .setPositiveButton("ok", (dialogInterface, i) -> {
                                            // An empty name is refused with a toast and no export
                                            // starts.
                                            if (input.getText().toString().equals("")) {
                                                Toast.makeText(this, "Please enter a valid output filename", Toast.LENGTH_LONG).show();
                                            } else {
                                                // The output is Documents/trimmed-video/<name before
                                                // its first dot><extension>; the input filter
                                                // already strips separators and dots, so typing
                                                // "clip" with ".mkv" checks for
                                                // trimmed-video/clip.mkv, and an existing file is
                                                // never overwritten.
                                                if (new File(Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOCUMENTS + File.separator + "trimmed-video" + File.separator + input.getText().toString().split(File.separator)[input.getText().toString().split(File.separator).length - 1].split("\\.")[0] + selection[0]).exists()) {
                                                    Toast.makeText(this, "Output file path already exists", Toast.LENGTH_LONG).show();
                                                } else {
                                                    ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                                    // Creates the output folder if needed; the printed
                                                    // result is false when it already exists.
                                                    System.out.println(new File(Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOCUMENTS + File.separator + "trimmed-video").mkdirs());
                                                    progressBar.setVisibility(View.VISIBLE);
                                                    warn.setText(R.string.Converting_file_in_background_DO_NOT_CLOSE_THE_APPLICATION);
                                                    // FFmpegKit.executeWithArguments runs synchronously,
                                                    // so it runs on a worker thread to keep the UI
                                                    // responsive.
                                                    new Thread(() -> {
                                                        // Passes -ss and -to after -i with the HH:MM:SS
                                                        // label text, and gives no codec options, so FFmpeg
                                                        // picks the output container from the extension and
                                                        // uses its default encoders for it.
                                                        FFmpegSession session = FFmpegKit.executeWithArguments(new String[]{"-i", path, "-ss", ((TextView) findViewById(R.id.ss)).getText().toString(), "-to", ((TextView) findViewById(R.id.to)).getText().toString(), Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOCUMENTS + File.separator + "trimmed-video" + File.separator + input.getText().toString().split(File.separator)[input.getText().toString().split(File.separator).length - 1].split("\\.")[0] + selection[0]});

                                                        // Toasts, the progress bar and the notice must be
                                                        // updated on the UI thread.
                                                        runOnUiThread(() -> {
                                                            // Success, cancel and any other return code each get
                                                            // a separate message.
                                                            if (ReturnCode.isSuccess(session.getReturnCode())) {
                                                                // SUCCESS
                                                                Toast.makeText(this, "Success, find the file inside DOCUMENTS/trimmed-video", Toast.LENGTH_LONG).show();
                                                            } else if (ReturnCode.isCancel(session.getReturnCode())) {
                                                                Toast.makeText(this, "Conversion canceled", Toast.LENGTH_LONG).show();
                                                            } else {
                                                                // FAILURE
                                                                Toast.makeText(this, "Conversion failed", Toast.LENGTH_LONG).show();
                                                            }
                                                            progressBar.setVisibility(View.GONE);
                                                            warn.setText("");
                                                            // Deletes every copied file in the media folder
                                                            // except the current input, so it stays usable for
                                                            // another export; listFiles returns null when the
                                                            // folder cannot be listed, which the null check
                                                            // skips.
                                                            if (new File(getFilesDir().getPath() + File.separator + "media").exists() && new File(getFilesDir().getPath() + File.separator + "media").listFiles() != null) {
                                                                for (File f : Objects.requireNonNull(new File(getFilesDir().getPath() + File.separator + "media").listFiles())) {
                                                                    if (!f.getPath().equals(path)) System.out.println(f.delete());
                                                                }
                                                            }
                                                            // Dismissing fires the listener below, which
                                                            // detaches the shared layout.
                                                            dialogInterface.dismiss();
                                                        });
                                                    }).start();
                                                }
                                            }
                                        })
                                        .show();
                                // A view can have only one parent, so the layout is removed from
                                // this dialog's container before the next export dialog sets it as
                                // its view.
                                dialog.setOnDismissListener(dialog1 -> ((ViewGroup) layout.getParent()).removeView(layout));
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a filesystem path: the URI path for a file URI or a URI without a scheme, the DATA
     * column of the first row for a content URI, and null for a null URI, any other scheme, or a
     * provider that returns no row or no such column.
     */
    public static String getRealFilePath(final Context context, final Uri uri) {
        if (null == uri) {
            return null;
        }
        final String scheme = uri.getScheme();
        String data = null;
        if (scheme == null) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // The lint suppression covers the cursor warning; the cursor is closed by hand after
            // the first row is read.
            @SuppressLint("Recycle") Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Files.FileColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        // Prints the resolved path, or null, to standard output.
        System.out.println(data);
        return data;
    }
    /**
     * Prefixes "media" and removes every character that is not an ASCII letter, digit or dot; the
     * prefix keeps the name from ending up empty, for example "%%%" becomes "media".
     */
    private String preprocess (String input) {
        input = "media" + input;
        // split("") yields one string per character, and replace removes every occurrence of a
        // rejected character at once.
        for (String i : input.split("")) {
            if (!Arrays.asList("qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM1234567890.".split("")).contains(i)) {
                input = input.replace(i, "");
            }
        }
        return input;
    }
    /**
     * Converts whole seconds to zero-padded HH:MM:SS; for example 3725 gives 1 hour, 125 left, 2
     * minutes and 5 seconds, so "01:02:05", and 100 hours or more print three digits.
     */
    private String getTime(int seconds) {
        int hr = seconds/3600;
        seconds %= 3600;
        int min = seconds/60;
        seconds %= 60;
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale, so FFmpeg can parse
        // the text.
        return (String.format(Locale.ENGLISH,"%02d",hr) + ":" +
                String.format(Locale.ENGLISH,"%02d",min) + ":" +
                String.format(Locale.ENGLISH,"%02d",seconds));
    }

    /**
     * Connects MainActivity.billingClient and, on an OK setup, queries details for the
     * "torrilia.subscription" product, storing a non-empty result in MainActivity.p; a setup that
     * is not OK does nothing further.
     */
    static void billing() {
        MainActivity.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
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
                                // An empty details list restarts the whole connect-and-query
                                // cycle, with no limit on retries.
                                if (productDetailsList.size() == 0){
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
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
                try {
                    // The five-second sleep blocks whichever thread delivers the disconnect
                    // callback before reconnecting.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                billing();
            }
        });
    }

    /**
     * Starts billing(), queries subscription purchases, and blocks the caller until the callback
     * sets the result; OK with a first purchase in PURCHASED state gives true, any other OK answer
     * gives false, and a failed query falls back to the stored flag.
     */
    boolean check() {
        billing();
        CountDownLatch countDownLatch = new CountDownLatch(1);
        // Carries the result from the callback thread to the waiting thread; countDown after the
        // set makes the value visible once await returns.
        final AtomicReference<Boolean> bool = new AtomicReference<>();
        MainActivity.billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                (billingResult, list) -> {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        if (list.size() > 0) {
                            // Only the first purchase in the list decides the result.
                            if (list.get(0).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                bool.set(true);
                                // The stored flag is written on its own thread, so the callback
                                // reaches countDown without waiting; it inserts when no row exists
                                // and updates otherwise.
                                new Thread(() -> {
                                    DBCheck dbCheck = new DBCheck(VideoCutter.this);
                                    if (dbCheck.read() == null) {
                                        dbCheck.insert("true");
                                    } else {
                                        dbCheck.update("true");
                                    }
                                    dbCheck.close();
                                }).start();
                            } else {
                                bool.set(false);
                                // Same write as above, storing "false" for a purchase in any state
                                // other than PURCHASED.
                                new Thread(() -> {
                                    DBCheck dbCheck = new DBCheck(VideoCutter.this);
                                    if (dbCheck.read() == null) {
                                        dbCheck.insert("false");
                                    } else {
                                        dbCheck.update("false");
                                    }
                                    dbCheck.close();
                                }).start();
                            }
                        } else {
                            bool.set(false);
                            // An empty purchase list on an OK response also stores "false".
                            new Thread(() -> {
                                DBCheck dbCheck = new DBCheck(VideoCutter.this);
                                if (dbCheck.read() == null) {
                                    dbCheck.insert("false");
                                } else {
                                    dbCheck.update("false");
                                }
                                dbCheck.close();
                            }).start();
                        }
                    } else {
                        // Fall back to the stored subscription state
                        DBCheck dbCheck = new DBCheck(VideoCutter.this);
                        // Only a stored value equal to "true" passes; any other value or no stored
                        // row gives false.
                        if (dbCheck.read() != null) {
                            if (dbCheck.read().equals("true")) {
                                bool.set(true);
                            } else {
                                bool.set(false);
                            }
                        } else {
                            bool.set(false);
                        }
                        dbCheck.close();
                    }
                    // Reached on every branch, so await always gets released once the callback
                    // runs.
                    countDownLatch.countDown();
                }
        );
        try {
            // Blocks until the purchase callback counts down the latch.
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return bool.get();
    }

    /**
     * Accepts only characters for which Character.isLetterOrDigit is true, which includes
     * non-ASCII letters and digits, unlike preprocess.
     */
    public static class AlphaNumericInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder filtered = new StringBuilder();
            // Walks only the inserted range start to end of the source, keeping the characters
            // that pass.
            for (int i = start; i < end; i++) {
                char character = source.charAt(i);
                if (Character.isLetterOrDigit(character)) {
                    filtered.append(character);
                }
            }
            // Returning null accepts the insertion unchanged; otherwise the kept characters
            // replace it, so pasting "a.b" keeps 2 of 3 characters and inserts "ab".
            return filtered.length() == end - start ? null : filtered.toString();
        }
    }
}
