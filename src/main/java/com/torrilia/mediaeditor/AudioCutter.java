/*
 * Lets a subscriber pick an audio file with the system document picker, preview it in a looping
 * VideoView, choose a start and end second on a range seek bar, and export that span with FFmpeg
 * to Documents/trimmed-video under a chosen extension. onCreate, onResume and onActivityResult
 * each first call check(), which restarts the billing connection, blocks on a latch until the
 * subscription query answers, records the answer through DBCheck, and sends the user to Subc when
 * it is false. When the picked content URI gives no file path, the file is copied into the app's
 * files/media folder, and that folder is emptied after each export except for the current input.
 * The preview's seekCheckTask lives in a field and is posted on a main-thread Handler, which keeps
 * playback inside the selected range.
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
import androidx.annotation.Nullable;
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
 * Audio Cutter, based on FFMPEG with file selection directly from the document explorer
 *
 * @apiNote FILE EXPLORER MIGHT RETURN A NULL PATH, IN THAT CASE FILE IS COPIED INTERNALLY TO APP'S MEDIA FILES FOLDER
 */
public class AudioCutter extends AppCompatActivity {

    /**
     * Stays disabled until onActivityResult has a usable path; each new selection replaces its
     * click listener with one bound to that selection's views and path.
     */
    Button export;
    /**
     * Shows the background-conversion notice while FFmpeg runs and is cleared when the session
     * returns.
     */
    TextView warn;

    @Override
    protected void onCreate(Bundle savedInstance) {

        super.onCreate(savedInstance);

        // requireNonNull throws if the theme supplies no action bar, so this activity needs a
        // theme that has one.
        Objects.requireNonNull(getSupportActionBar()).hide();

        // check() does not return until the purchase callback counts down its latch, so the layout
        // is set only when a subscription is found or recorded as active.
        if (check()) {

            setContentView(R.layout.cutter);

            warn = findViewById(R.id.warn);

            // From API 30 the media read permissions are checked; below it only
            // WRITE_EXTERNAL_STORAGE is asked for. Every request uses code 101.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The READ_MEDIA permissions exist only from API 33, so on 30 to 32 they always read
                // as denied and the branch falls back to READ_EXTERNAL_STORAGE.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_DENIED
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_DENIED
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_DENIED) {
                    // On API 33 and above the three media permissions are requested together in
                    // one dialog.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.READ_MEDIA_AUDIO,
                                Manifest.permission.READ_MEDIA_IMAGES,
                                Manifest.permission.READ_MEDIA_VIDEO}, 101);
                    } else {
                        // On API 30 to 32 only READ_EXTERNAL_STORAGE is requested, and only if it
                        // is still denied.
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                            ActivityCompat.requestPermissions(this, new String[]{
                                    Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
                        }
                    }
                }
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                }
            }

            export = findViewById(R.id.export);
            // Disabled here so a tap before any file is chosen cannot reach a listener, because
            // the listener is only attached after a path is known.
            export.setEnabled(false);

            findViewById(R.id.choose).setOnClickListener(v -> {
                // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE returns a URI that openInputStream
                // can read, which the copy fallback depends on; the MIME filter limits the picker
                // to audio.
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("audio/*");
                // Request code 100 is the value onActivityResult matches before handling the
                // result.
                startActivityForResult(i, 100);
            });

        } else {
            // Users without a subscription go to Subc, and finish() removes this activity so Back
            // does not return to it.
            startActivity(new Intent(this, Subc.class));
            finish();
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on every resume, so a subscription that lapses while the app is in the
        // background closes the editor.
        if (!check()) {
            startActivity(new Intent(this, Subc.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the self-reposting preview task so the handler does not keep running it after the
        // activity is gone.
        handler.removeCallbacks(seekCheckTask);
    }

    /**
     * @param resultCode
     * resultCode is RESULT_OK (success) and requestCode is 100 (selected code)
     *
     * @implNote Starts choosing file, copies it internally if file path returns null, and starts the crop function. The output audio file is saved under Documents/trimmed-video
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Blocks again on the billing query before any result is handled.
        if (check()) {
            // 100 is the request code used by the choose button.
            if (resultCode == RESULT_OK)
                if (requestCode == 100) {
                    // data is null when the picker returns without a document, and then nothing is
                    // set up.
                    if (data != null) {
                        Uri uri = data.getData();
                        // Content URIs without a DATA column give null here, which sends the flow
                        // into the copy into files/media below.
                        String path = getRealFilePath(this, uri);
                        if (path == null) {

                            try {
                                //File can't be found in the given path (Resolver is returning null path from onActivityResult)

                                System.out.println(new File(getFilesDir().getPath() + File.separator + "media").mkdirs());

                                int pathsize = uri.toString().split(File.separator).length;
                                // try-with-resources closes both the input and the output stream
                                // even if a read or write fails midway.
                                try (InputStream inputStream = getContentResolver().openInputStream(uri); FileOutputStream fos = new FileOutputStream(getFilesDir().getPath() + File.separator
                                        + "media" + File.separator + preprocess(uri.toString().split(File.separator)[pathsize - 1]))) {
                                    byte[] buffer = new byte[8192];
                                    // Copies in 8 KiB chunks until read returns -1 at end of
                                    // stream.
                                    for (int n; (n = inputStream.read(buffer)) != -1; ) fos.write(buffer, 0, n);
                                }

                                // Built from the same expression as the output file, so path names
                                // the copy. If an IOException is thrown first, path stays null.
                                path = getFilesDir().getPath() + File.separator + "media" + File.separator + preprocess(uri.toString().split(File.separator)[pathsize - 1]);

                            } catch (IOException e) {
                                // After the toast, path is still null, so the check below skips
                                // setting up the preview and export.
                                e.printStackTrace();
                                Toast.makeText(this, "Could not read the chosen file", Toast.LENGTH_LONG).show();
                            }
                        }
                        // Everything below is built once for this selection and captured by the
                        // listeners attached here.
                        if (path != null) {

                            // This layout is reused by every export dialog for this selection; the
                            // dismiss listener detaches it so the next dialog can add it again,
                            // since a view has only one parent.
                            LinearLayout layout = new LinearLayout(this);
                            layout.setOrientation(LinearLayout.VERTICAL);
                            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

                            final EditText input = new EditText(this);
                            input.setPadding(0, 0, 0, 0);
                            input.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                            input.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
                            input.setHint("Enter output filename");

                            // The letter-or-digit filter is put at index 0 so it runs before the
                            // EditText's existing filters, which keeps separators and dots out of
                            // the name.
                            ArrayList<InputFilter> list = new ArrayList<>(Arrays.asList(input.getFilters()));
                            list.add(0, new AlphaNumericInputFilter());
                            input.setFilters(list.toArray(new InputFilter[list.size()]));

                            layout.addView(input);

                            // A one-element array lets the dialog's choice listener change the
                            // extension from inside a lambda. It starts as .mp3 and keeps the last
                            // choice across dialogs for this selection.
                            CharSequence[] selection = {".mp3"};
                            // The checked item is the index of selection[0] in this array, so the
                            // dialog reopens on the last extension picked.
                            final CharSequence[] extensions = {".m4a", ".mp3", ".ogg", ".wav"};

                            final String finalPath = path;
                            final VideoView videoView = findViewById(R.id.video);
                            final ProgressBar progressBar = new ProgressBar(this);
                            progressBar.setIndeterminate(true);
                            layout.addView(progressBar);
                            progressBar.setVisibility(View.GONE);
                            // The preview plays the picked URI directly, not finalPath, so it
                            // works the same whether or not a copy was made.
                            videoView.setVideoURI(uri);
                            videoView.start();
                            final RangeSeekBar<Integer> rangeSeekBar = findViewById(R.id.rangeSeekBar);
                            // Runs once the player knows the duration, so the range and labels are
                            // set only after that.
                            videoView.setOnPreparedListener(mediaPlayer -> {

                                videoView.setMediaController(new MediaController(this));

                                // Milliseconds are truncated to whole seconds, the unit of the
                                // range bar: 125400 ms gives 125, shown as 00:02:05.
                                int max = mediaPlayer.getDuration() / 1000;

                                ((TextView) findViewById(R.id.ss)).setText("00:00:00");
                                ((TextView) findViewById(R.id.to)).setText(getTime(mediaPlayer.getDuration() / 1000));
                                // Looping keeps the preview going so the check task can keep
                                // moving playback back into the range.
                                mediaPlayer.setLooping(true);

                                // The bar spans the whole file and starts fully selected, so an
                                // untouched export covers 00:00:00 to the full length.
                                rangeSeekBar.setRangeValues(0, max);
                                rangeSeekBar.setSelectedMinValue(0);
                                rangeSeekBar.setSelectedMaxValue(max);

                                rangeSeekBar.setEnabled(true);

                                // Dragging either thumb seeks the preview to the start in
                                // milliseconds and refreshes both labels. The export reads its -ss
                                // and -to times back from these labels.
                                rangeSeekBar.setOnRangeSeekBarChangeListener((bar, minValue, maxValue) -> {
                                    videoView.seekTo(minValue * 1000);
                                    ((TextView) findViewById(R.id.ss)).setText(getTime((Integer) bar.getSelectedMinValue()));
                                    ((TextView) findViewById(R.id.to)).setText(getTime((Integer) bar.getSelectedMaxValue()));
                                });

                                // ssp and ssm move the start, and top and tom move the end, by the
                                // number of seconds typed in seekStep. Text that is not a number,
                                // including empty text, is ignored through NumberFormatException.
                                Button plus1 = findViewById(R.id.ssp);
                                Button minus1 = findViewById(R.id.ssm);
                                Button plus2 = findViewById(R.id.top);
                                Button minus2 = findViewById(R.id.tom);
                                EditText edit = findViewById(R.id.seekStep);

                                plus1.setOnClickListener(view -> {
                                    try {
                                        // With a start of 10 and a step of 5 the start becomes 15,
                                        // and the label is rebuilt from the bar's value, giving
                                        // 00:00:15.
                                        rangeSeekBar.setSelectedMinValue(rangeSeekBar.getSelectedMinValue() + Integer.parseInt(edit.getText().toString()));
                                        ((TextView) findViewById(R.id.ss)).setText(getTime((rangeSeekBar.getSelectedMinValue())));
                                    } catch (NumberFormatException ignored) {}
                                });

                                minus1.setOnClickListener(view -> {
                                    try {
                                        rangeSeekBar.setSelectedMinValue(rangeSeekBar.getSelectedMinValue() - Integer.parseInt(edit.getText().toString()));
                                        ((TextView) findViewById(R.id.ss)).setText(getTime((rangeSeekBar.getSelectedMinValue())));
                                    } catch (NumberFormatException ignored) {}
                                });

                                plus2.setOnClickListener(view -> {
                                    try {
                                        rangeSeekBar.setSelectedMaxValue(rangeSeekBar.getSelectedMaxValue() + Integer.parseInt(edit.getText().toString()));
                                        ((TextView) findViewById(R.id.to)).setText(getTime((rangeSeekBar.getSelectedMaxValue())));
                                    } catch (NumberFormatException ignored) {}
                                });

                                minus2.setOnClickListener(view -> {
                                    try {
                                        rangeSeekBar.setSelectedMaxValue(rangeSeekBar.getSelectedMaxValue() - Integer.parseInt(edit.getText().toString()));

                                        ((TextView) findViewById(R.id.to)).setText(getTime((rangeSeekBar.getSelectedMaxValue())));
                                    } catch (NumberFormatException ignored) {}
                                });

                                // A check task from an earlier prepare is removed before the new one starts.
                                handler.removeCallbacks(seekCheckTask);
                                // Positions are in milliseconds and the bar is in seconds, hence
                                // the factor of 1000. With a range of 10 to 20 and the player at
                                // 21000, the first test seeks back to 10000; the second test also
                                // seeks to the start whenever playback is at or before it.
                                seekCheckTask = () -> {
                                    if (videoView.getCurrentPosition() >= rangeSeekBar.getSelectedMaxValue() * 1000)
                                        videoView.seekTo(rangeSeekBar.getSelectedMinValue() * 1000);
                                    if (videoView.getCurrentPosition() <= rangeSeekBar.getSelectedMinValue() * 1000)
                                        videoView.seekTo(rangeSeekBar.getSelectedMinValue() * 1000);

                                    handler.postDelayed(seekCheckTask, 1000); // re-run after one second
                                };
                                handler.postDelayed(seekCheckTask, 1000); // run the check task after one second

                            });


                            // Enabled only now, once a path and preview exist for this selection.
                            export.setEnabled(true);

                            // Each tap builds a fresh dialog around the shared layout.
                            // setCancelable(false) stops Back and outside taps from closing it,
                            // and the dismiss listener detaches the layout again.
                            export.setOnClickListener(view -> new AlertDialog.Builder(this)
                                    .setTitle("Enter output filename")
                                    .setView(layout)
                                    .setSingleChoiceItems(extensions, Arrays.asList(extensions).indexOf(selection[0]),
                                            (dia, i2) -> selection[0] = extensions[i2])
                                    .setCancelable(false)
                                    .setPositiveButton("ok", (dia, id) -> {

                                        // An empty name is rejected with a toast and no conversion
                                        // starts.
                                        if (input.getText().toString().equals("")) {
                                            Toast.makeText(this, "Please enter a valid output filename", Toast.LENGTH_LONG).show();
                                        } else
                                            //Check if file already exists
                                            if (new File(Environment.getExternalStorageDirectory().toString()
                                                    + File.separator + Environment.DIRECTORY_DOCUMENTS + File.separator +
                                                    "trimmed-video" + File.separator +
                                                    input.getText().toString().split(File.separator)[input.getText().toString().split(File.separator).length - 1].split("\\.")[0] +
                                                    selection[0]).exists()) {
                                                // Reached when the target file already exists: the
                                                // name is cut to its last separator segment and the
                                                // part before the first dot, so input song with .ogg
                                                // checks Documents/trimmed-video/song.ogg.
                                                Toast.makeText(this, "Output file path already exists", Toast.LENGTH_LONG).show();
                                            } else {
                                                // The OK button is disabled so a second tap cannot
                                                // start another conversion from this dialog.
                                                final AlertDialog alertDialog = ((AlertDialog) dia);
                                                Button btnOk = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                                btnOk.setEnabled(false);

                                                // Creates Documents/trimmed-video if needed; the
                                                // printed result is false when it already exists.
                                                System.out.println(new File(Environment.getExternalStorageDirectory().toString()
                                                        + File.separator + Environment.DIRECTORY_DOCUMENTS + File.separator + "trimmed-video").mkdirs());

                                                // The progress bar sits in the dialog layout, so it
                                                // shows only while that layout is attached.
                                                progressBar.setVisibility(View.VISIBLE);
                                                warn.setText(R.string.Converting_file_in_background_DO_NOT_CLOSE_THE_APPLICATION);

                                                // executeWithArguments runs synchronously, so it
                                                // goes on a worker thread. Placed after -i, -ss and
                                                // -to apply to the output and take the hh:mm:ss
                                                // label text, and FFmpeg picks the output format
                                                // from the file extension.
                                                new Thread(() -> {
                                                    // arguments are passed separately so quotes in file paths cannot break the command
                                                    FFmpegSession session = FFmpegKit.executeWithArguments(new String[]{
                                                            "-i", finalPath,
                                                            "-ss", ((TextView) findViewById(R.id.ss)).getText().toString(),
                                                            "-to", ((TextView) findViewById(R.id.to)).getText().toString(),
                                                            Environment.getExternalStorageDirectory().toString()
                                                            + File.separator + Environment.DIRECTORY_DOCUMENTS + File.separator + "trimmed-video" + File.separator +
                                                            input.getText().toString().split(File.separator)[input.getText().toString().split(File.separator).length - 1].split("\\.")[0] +
                                                            selection[0]});

                                                    // Toasts and view changes are posted back to the
                                                    // main thread.
                                                    runOnUiThread(() -> {

                                                        // Success, cancel and any other return code each get
                                                        // their own message; the cleanup below runs in all
                                                        // three cases.
                                                        if (ReturnCode.isSuccess(session.getReturnCode())) {
                                                            Toast.makeText(this, "Success, find the file inside DOCUMENTS/trimmed-video", Toast.LENGTH_LONG).show();
                                                        } else if (ReturnCode.isCancel(session.getReturnCode())) {
                                                            Toast.makeText(this, "Conversion canceled", Toast.LENGTH_LONG).show();
                                                        } else {
                                                            Toast.makeText(this, "Conversion failed", Toast.LENGTH_LONG).show();
                                                        }

                                                        progressBar.setVisibility(View.GONE);
                                                        warn.setText("");

                                                        // Deletes every file in the internal media folder
                                                        // after each export, whatever the outcome, except
                                                        // the input copied there for this selection, which
                                                        // the next export still reads.
                                                        if (new File(getFilesDir().getPath() + File.separator + "media").exists()) {
                                                            // listFiles returns null when the folder cannot be
                                                            // listed, which this test guards before the loop.
                                                            if (new File(getFilesDir().getPath() + File.separator + "media").listFiles() != null)
                                                                for (File file : Objects.requireNonNull(
                                                                        new File(getFilesDir().getPath() + File.separator + "media").listFiles()))
                                                                    if (!file.getPath().equals(finalPath)) System.out.println(file.delete());
                                                        }

                                                        // Dismissing fires the dismiss listener, which
                                                        // removes the shared layout from the dialog so the
                                                        // next export can reuse it.
                                                        dia.dismiss();
                                                    });
                                                }).start();
                                            }
                                    }).show().setOnDismissListener(dialogInterface -> ((ViewGroup) layout.getParent()).removeView(layout)));
                        }
                    }
                }
        } else {
            startActivity(new Intent(this, Subc.class));
            finish();
        }
    }


    /**
     * @param context
     * Context for getting resolver
     * @param uri
     * The file uri
     * @return the path for the given uri, either content path or absolute path, unless it returns null.
     * @implNote Gets path for selected file using resolver and cursor. If it can't find file with given file path, it retuns null
     */
    public static String getRealFilePath(final Context context, final Uri uri) {
        // A null URI, for example when the picker returns data with no URI, gives null, which
        // leads the caller into the copy fallback.
        if (uri == null) {
            return null;
        }

        String filePath = null;
        String scheme = uri.getScheme();
        // With no scheme or a file scheme, the URI's path part is the file path itself.
        if (scheme == null) {
            filePath = uri.getPath();
        } else {
            if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                filePath = uri.getPath();
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                // Asks the provider for the DATA column and reads only the first row. A missing
                // row, a missing column (index -1) or a null cursor all leave filePath null.
                Cursor cursor = context.getContentResolver().query(uri,
                        new String[]{MediaStore.MediaColumns.DATA}, null, null, null);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                        if (index > -1) {
                            filePath = cursor.getString(index);
                        }
                    }
                    // The cursor is closed only when one was returned, after its first row is
                    // read.
                    cursor.close();
                }
            }

        }
        System.out.println(filePath);
        return filePath;
    }

    /**
     * @param string
     * input string
     * @return clean string with letters, numbers and dots only, without any spaces
     */
    private String preprocess(String string) {
        // The media prefix keeps the name from being empty: an input of only removed characters,
        // such as %%, gives media.
        string = "media" + string;
        // Splitting on the empty string yields single characters, and each one outside this ASCII
        // letter, digit and dot set has every occurrence removed by replace.
        ArrayList<String> cleanchars = new ArrayList<>(Arrays.asList("qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM1234567890.".split("")));
        for (String i : string.split("")) {
            if (!cleanchars.contains(i)) {
                string = string.replace(i, "");
            }
        }
        return string;
    }

    /**
     * Holds the current preview runnable so the runnable can repost itself and onDestroy or a
     * later prepare can remove it.
     */
    private Runnable seekCheckTask = null;

    /**
     * The no-argument Handler binds to the looper of the thread that creates it, here the main
     * thread that creates the activity.
     */
    private final Handler handler = new Handler();

    /**
     * @param seconds
     * @return hh:mm:ss string format
     */
    private String getTime(int seconds) {
        // 3725 seconds gives 1 hour, 2 minutes and 5 seconds, that is 01:02:05. Hours are not
        // capped at two digits, so 360000 gives 100:00:00.
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        return String.format(Locale.ENGLISH, "%02d", hours) + ":" + String.format(Locale.ENGLISH, "%02d", minutes) + ":" +
                String.format(Locale.ENGLISH, "%02d", seconds);
    }

    /**
     * Connects the shared billing client and, on an OK setup, asks for the details of the
     * torrilia.subscription subscription product. An empty answer starts the connection again, and
     * a non-empty list is stored in MainActivity's static field.
     */
    static void billing() {
        MainActivity.billingClient.startConnection(new BillingClientStateListener() {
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

                    // This callback arrives asynchronously, after the setup callback has already
                    // returned.
                    MainActivity.billingClient.queryProductDetailsAsync(queryProductDetailsParams, (bobBillingResult, productDetailsList) -> {
                        // process returned productDetailsList

                        if (productDetailsList.size() == 0) {
                            billing();
                        } else {
                            // Only a non-empty list is stored, so the field keeps its last
                            // non-empty result between retries.
                            MainActivity.p = productDetailsList;
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Retry the connection after five seconds.
                try {
                    // Sleeps five seconds on the callback's own thread before reconnecting.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                billing();
            }
        });
    }

    /**
     * Returns true only when the billing query reports a purchased first subscription, or, when
     * the query fails, when DBCheck already holds true. A successful query writes its answer to
     * DBCheck as true or false.
     */
    boolean check() {
        billing();

        CountDownLatch countDownLatch = new CountDownLatch(1);

        AtomicReference<Boolean> value = new AtomicReference<>();

        MainActivity.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), (billingResult, list) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Only the first purchase in the list is looked at; an empty list counts as not
                // subscribed.
                if (list.size() > 0)
                    if (list.get(0).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        value.set(true);
                        // DBCheck is written on a new thread so the billing callback is not held
                        // up. A null read means there is no row yet, so it inserts; otherwise it
                        // updates.
                        new Thread(() -> {
                            DBCheck dbCheck = new DBCheck(AudioCutter.this);
                            if (dbCheck.read() == null) {
                                dbCheck.insert("true");
                            } else {
                                dbCheck.update("true");
                            }
                            dbCheck.close();
                        }).start();
                    } else {
                        value.set(false);
                        new Thread(() -> {
                            DBCheck dbCheck = new DBCheck(AudioCutter.this);
                            if (dbCheck.read() == null) {
                                dbCheck.insert("false");
                            } else {
                                dbCheck.update("false");
                            }
                            dbCheck.close();
                        }).start();

                    }
                else {
                    value.set(false);
                    new Thread(() -> {
                        DBCheck dbCheck = new DBCheck(AudioCutter.this);
                        if (dbCheck.read() == null) {
                            dbCheck.insert("false");
                        } else {
                            dbCheck.update("false");
                        }
                        dbCheck.close();
                    }).start();

                }
            } else {

                // When the query fails, the last recorded answer is read here synchronously, and
                // no stored value counts as false.
                DBCheck dbCheck = new DBCheck(this);
                if (dbCheck.read() != null) {
                    if (dbCheck.read().equals("true")) {
                        value.set(true);
                    } else {
                        value.set(false);
                    }
                } else {
                    value.set(false);
                }
                dbCheck.close();

            }
            // Counted down after every branch has set value, so the await below returns with a
            // result.
            countDownLatch.countDown();
        });
        try {
            // The calling thread waits here until the purchase callback has run.
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return value.get();
    }

    /**
     * Input filter that keeps only letters and digits.
     */
    public static class AlphaNumericInputFilter implements InputFilter {

        /**
         * Returns null to accept the typed or pasted text unchanged, or a copy without the
         * rejected characters. Pasting my song.mp3 gives mysongmp3, and non-ASCII letters such as
         * é pass because isLetterOrDigit accepts them.
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // only keep characters that are alphanumeric
            StringBuilder builder = new StringBuilder();
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (Character.isLetterOrDigit(c)) {
                    builder.append(c);
                }
            }

            // if all characters are valid, return null, otherwise only return the filtered characters
            boolean allCharactersValid = (builder.length() == end - start);
            // Comparing lengths tells whether anything was dropped: equal lengths mean every
            // character passed, so null keeps the original text.
            return allCharactersValid ? null : builder.toString();
        }
    }
}
