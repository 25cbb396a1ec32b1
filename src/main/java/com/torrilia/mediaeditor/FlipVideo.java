/*
 * Gates a video editor behind a subscription check, lets the user pick a video, applies flips and
 * quarter-turn rotations to it with FFmpeg, and exports the result under Documents/Rotated_media.
 * onCreate and onResume call check(), which starts billing() and blocks until the purchase query
 * answers; users without a subscription are sent to Subc. After a pick, onActivityResult resolves
 * the video to a file path or copies it into private storage. It then wires the four transform
 * buttons and the export button to one shared working path, counter and extension. Each transform
 * writes a new file from the current working file on a background thread and, on success, makes
 * that file the new working file, so edits accumulate until export.
 */
package com.torrilia.mediaeditor;

import static com.arthenica.ffmpegkit.ReturnCode.isCancel;
import static com.arthenica.ffmpegkit.ReturnCode.isSuccess;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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

public class FlipVideo extends AppCompatActivity {
    /**
     * Shows the do-not-close notice while an export runs and is cleared when the export ends.
     */
    TextView warn;
    Button export;
    /**
     * Runs the subscription gate before inflating the layout; when it fails, the return leaves the
     * method so no view lookups run against a layout that was never set.
     */
    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        // requireNonNull makes a missing action bar fail at once with a NullPointerException
        // rather than at the hide call.
        Objects.requireNonNull(getSupportActionBar()).hide();
        if (check()) setContentView(R.layout.flip);
        else {
            Intent in = new Intent(this, Subc.class);
            startActivity(in);
            finish(); return;
        }
        warn = findViewById(R.id.warn);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 33 the three media permissions are requested. On 30 to 32,
            // READ_EXTERNAL_STORAGE is requested instead, and below 30 WRITE_EXTERNAL_STORAGE is
            // requested.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_DENIED) {
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_AUDIO,Manifest.permission.READ_MEDIA_IMAGES,Manifest.permission.READ_MEDIA_VIDEO}, 101);
                else if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
            }
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
        export = findViewById(R.id.save);
        // Export stays off until onActivityResult has a usable working path and attaches its click
        // listener.
        export.setEnabled(false);
        findViewById(R.id.choose).setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("video/*");
            startActivityForResult(i, 100);
        });
    }

    /**
     * Handles the picked video. It re-runs the subscription gate, turns the chosen Uri into a
     * readable file path, previews it, and attaches the transform and export handlers that share
     * filePath, count and extension. Because the handlers are set again on every pick, a new pick
     * replaces the previous handlers and starts a fresh counter and working path.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The gate runs again on every result, so a lapsed subscription sends the user to Subc
        // before any part of the result is used.
        if (check()) {
        } else {
            Intent in = new Intent(this, Subc.class);
            startActivity(in);
            finish();
            return;
        }
        // Only a successful result for request 100 that carries data is handled; a canceled picker
        // leaves the screen unchanged.
        if (resultCode == Activity.RESULT_OK)
            if (requestCode == 100) {
                if (data != null) {
                    // A one-element array lets the lambdas below, which may only capture
                    // effectively final locals, still replace the working path.
                    final String[] filePath = {null};
                    Uri chosenVideoUri = data.getData();

                    // A path comes back only for file Uris, Uris without a scheme, or content Uris
                    // whose provider exposes a DATA column; in every other case the copy below
                    // supplies one.
                    String realFilePath = getRealFilePath(this, chosenVideoUri);
                    // No direct file path: copy the picked content into app storage
                    if (realFilePath == null)
                        try {
                            // The media directory must exist before FileOutputStream opens a file
                            // in it; mkdirs returns false when it already exists, which does not
                            // stop the copy.
                            System.out.println(new File(getFilesDir().getPath() + File.separator + "media").mkdirs());
                            int pos = chosenVideoUri.toString().split(File.separator).length - 1;
                            // The copy always gets .mp4 appended to its name, whatever the source
                            // container is.
                            String[] extension = new String[]{".mp4"};
                            // The stream is copied in chunks until it ends; both streams are closed
                            // whether or not the copy succeeds.
                            try (InputStream in = getContentResolver().openInputStream(chosenVideoUri); FileOutputStream fout = new FileOutputStream(getFilesDir().getPath() + File.separator + "media" + File.separator + preprocess(chosenVideoUri.toString().split(File.separator)[pos] + extension[0]))) {
                                byte[] buffer = new byte[8192];
                                for (int n; (n = in.read(buffer)) != -1; ) fout.write(buffer, 0, n);
                            }
                            // The copy was written with ".mp4" appended, so the path names that
                            // file.
                            realFilePath = getFilesDir().getPath() + File.separator + "media" + File.separator + preprocess(chosenVideoUri.toString().split(File.separator)[pos] + extension[0]);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(FlipVideo.this,"Could not read the chosen file",Toast.LENGTH_LONG).show();
                        }
                    if (realFilePath != null) {
                        LinearLayout linearLayout = new LinearLayout(this);
                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                        final EditText et = new EditText(this);
                        et.setPadding(0, 0, 0, 0);
                        et.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                        et.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
                        et.setHint(R.string.Enter_output_filename);
                        // The letter-and-digit filter is placed first so it runs before the
                        // field's existing filters, and the entered name can hold neither dots nor
                        // separators.
                        ArrayList<InputFilter> editFilters = new ArrayList<>(Arrays.asList(et.getFilters()));
                        editFilters.add(0, new AlphaNumericInputFilter());
                        et.setFilters(editFilters.toArray(new InputFilter[editFilters.size()]));
                        linearLayout.addView(et);
                        // This extension is shared by the transform buttons and the export dialog.
                        // Intermediate files use whatever container was last chosen there, and
                        // ".mp4" until then. The dialog preselects whichever of items it holds.
                        CharSequence[] extension = new CharSequence[]{".mp4"};
                        CharSequence[] items = new CharSequence[]{".mkv", ".mp4", ".webm", ".mov"};
                        // The placeholder image is hidden and the picked Uri is previewed
                        // directly, even when a private copy was made.
                        findViewById(R.id.imageView).setVisibility(View.GONE);
                        VideoView videoView = findViewById(R.id.video);
                        videoView.setVisibility(View.VISIBLE);
                        videoView.setVideoURI(chosenVideoUri);
                        videoView.start();
                        // The media controller is attached only once playback is prepared, and
                        // looping keeps the preview running.
                        videoView.setOnPreparedListener(mp -> {
                            videoView.setMediaController(new MediaController(this));
                            mp.setLooping(true);
                        });
                        // Spinner shown inside the export dialog while an export runs; it starts
                        // hidden.
                        ProgressBar pb = new ProgressBar(this);
                        pb.setIndeterminate(true);
                        linearLayout.addView(pb);
                        pb.setVisibility(View.GONE);
                        // The working path starts at the picked file or its private copy, and each
                        // successful transform replaces it.
                        filePath[0] = realFilePath;
                        // Counter appended to each transform's output name so that successive
                        // outputs get distinct names; all four buttons share it.
                        int[] count = {0};
                        findViewById(R.id.vertical).setOnClickListener(v -> {
                            // The non-cancelable dialog keeps the user from starting another
                            // transform until this one's UI update dismisses it.
                            ProgressDialog progressDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);
                            progressDialog.setCancelable(false);
                            // executeWithArguments runs FFmpeg synchronously, so the work stays
                            // off the UI thread and only view changes go back through
                            // runOnUiThread.
                            new Thread(() -> {
                                System.out.println(new File(getFilesDir().getPath() + File.separator + "media").mkdirs());
                                // Each transform reads the current working file and writes a new
                                // one named after its base name (the text before the first dot),
                                // followed by the counter and the current extension. For example,
                                // mediaclip.mp4 with count=0 becomes mediaclip0.mp4, and the next step
                                // gives mediaclip01.mp4. Because of -y, an existing file of that
                                // name is overwritten.
                                FFmpegSession session = FFmpegKit.executeWithArguments(new String[]{"-y", "-i", filePath[0], "-vf", "vflip", getFilesDir().getPath() + File.separator + "media" + File.separator + new File(filePath[0]).getName().split("\\.")[0] + count[0] + extension[0]});
                                // On success filePath[0] now points at the output, so the next button
                                // press builds on the result of this one and transforms stack.
                                if (isSuccess(session.getReturnCode())) filePath[0] = getFilesDir().getPath() + File.separator + "media" + File.separator + new File(filePath[0]).getName().split("\\.")[0] + count[0] + extension[0];
                                // The counter advances even when FFmpeg fails, so the next attempt
                                // writes under a new name.
                                count[0] += 1;
                                // On success the preview switches to the new working file; on
                                // cancel or failure the preview and working path stay as they
                                // were. The dialog is dismissed in every case.
                                runOnUiThread(() -> {
                                    if (isSuccess(session.getReturnCode())) {
                                        findViewById(R.id.imageView).setVisibility(View.GONE);
                                        videoView.setVisibility(View.VISIBLE);
                                        // setVideoPath reloads the preview from the new working
                                        // file, and the prepared listener re-attaches the
                                        // controller and looping for it.
                                        videoView.setVideoPath(filePath[0]);
                                        videoView.start();
                                        videoView.setOnPreparedListener(mp -> {
                                            videoView.setMediaController(new MediaController(this));
                                            mp.setLooping(true);
                                        });
                                    } else if (isCancel(session.getReturnCode()))
                                        Toast.makeText(this, "Conversion canceled", Toast.LENGTH_LONG).show();
                                    else Toast.makeText(FlipVideo.this, R.string.Conversion_failed, Toast.LENGTH_LONG).show();
                                    progressDialog.dismiss();
                                });
                            }).start();
                        });
                        // Follows the same flow as the vertical button, with a rotate filter in
                        // place of vflip.
                        findViewById(R.id.left).setOnClickListener(v -> {
                            ProgressDialog progressDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);
                            progressDialog.setCancelable(false);
                            new Thread(() -> {
                                System.out.println(new File(getFilesDir().getPath() + File.separator + "media").mkdirs());
                                // rotate by -PI/2 turns the frame a quarter turn counterclockwise.
                                // oh=iw and ow=ih swap the output size, so a 1920x1080 input
                                // becomes 1080x1920 without cropping, and bilinear=0 turns off
                                // bilinear interpolation.
                                FFmpegSession session = FFmpegKit.executeWithArguments(new String[]{"-y", "-i", filePath[0], "-vf", "rotate=(-PI/2):oh=iw:ow=ih:bilinear=0", getFilesDir().getPath() + File.separator + "media" + File.separator + new File(filePath[0]).getName().split("\\.")[0] + count[0] + extension[0]});
                                if (isSuccess(session.getReturnCode())) filePath[0] = getFilesDir().getPath() + File.separator + "media" + File.separator + new File(filePath[0]).getName().split("\\.")[0] + count[0] + extension[0];
                                count[0] += 1;
                                runOnUiThread(() -> {
                                    if (isSuccess(session.getReturnCode())) {
                                        findViewById(R.id.imageView).setVisibility(View.GONE);
                                        videoView.setVisibility(View.VISIBLE);
                                        videoView.setVideoPath(filePath[0]);
                                        videoView.start();
                                        videoView.setOnPreparedListener(mp -> {
                                            videoView.setMediaController(new MediaController(this));
                                            mp.setLooping(true);
                                        });
                                    } else if (isCancel(session.getReturnCode()))
                                        Toast.makeText(this, "Conversion canceled", Toast.LENGTH_LONG).show();
                                    else Toast.makeText(FlipVideo.this, R.string.Conversion_failed, Toast.LENGTH_LONG).show();
                                    progressDialog.dismiss();
                                });
                            }).start();
                        });
                        findViewById(R.id.right).setOnClickListener(v -> {
                            ProgressDialog progressDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);
                            progressDialog.setCancelable(false);
                            new Thread(() -> {
                                System.out.println(new File(getFilesDir().getPath() + File.separator + "media").mkdirs());
                                // A positive PI/2 turns the frame a quarter turn clockwise, the
                                // opposite of the left button, with the same size swap.
                                FFmpegSession session = FFmpegKit.executeWithArguments(new String[]{"-y", "-i", filePath[0], "-vf", "rotate=(PI/2):oh=iw:ow=ih:bilinear=0", getFilesDir().getPath() + File.separator + "media" + File.separator + new File(filePath[0]).getName().split("\\.")[0] + count[0] + extension[0]});
                                if (isSuccess(session.getReturnCode())) filePath[0] = getFilesDir().getPath() + File.separator + "media" + File.separator + new File(filePath[0]).getName().split("\\.")[0] + count[0] + extension[0];
                                count[0] += 1;
                                runOnUiThread(() -> {
                                    if (isSuccess(session.getReturnCode())) {
                                        findViewById(R.id.imageView).setVisibility(View.GONE);
                                        videoView.setVisibility(View.VISIBLE);
                                        videoView.setVideoPath(filePath[0]);
                                        videoView.start();
                                        videoView.setOnPreparedListener(mp -> {
                                            videoView.setMediaController(new MediaController(this));
                                            mp.setLooping(true);
                                        });
                                    } else if (isCancel(session.getReturnCode()))
                                        Toast.makeText(this, "Conversion canceled", Toast.LENGTH_LONG).show();
                                    else Toast.makeText(FlipVideo.this, R.string.Conversion_failed, Toast.LENGTH_LONG).show();
                                    progressDialog.dismiss();
                                });
                            }).start();
                        });
                        findViewById(R.id.horizontal).setOnClickListener(v -> {
                            ProgressDialog progressDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);
                            progressDialog.setCancelable(false);
                            new Thread(() -> {
                                System.out.println(new File(getFilesDir().getPath() + File.separator + "media").mkdirs());
                                // hflip mirrors the frame left to right; output naming and the
                                // working-path update match the other three buttons.
                                FFmpegSession session = FFmpegKit.executeWithArguments(new String[]{"-y", "-i", filePath[0], "-vf", "hflip", getFilesDir().getPath() + File.separator + "media" + File.separator + new File(filePath[0]).getName().split("\\.")[0] + count[0] + extension[0]});
                                if (isSuccess(session.getReturnCode())) filePath[0] = getFilesDir().getPath() + File.separator + "media" + File.separator + new File(filePath[0]).getName().split("\\.")[0] + count[0] + extension[0];
                                count[0] += 1;
                                this.runOnUiThread(() -> {
                                    if (isSuccess(session.getReturnCode())) {
                                        findViewById(R.id.imageView).setVisibility(View.GONE);
                                        videoView.setVisibility(View.VISIBLE);
                                        videoView.setVideoPath(filePath[0]);
                                        videoView.start();
                                        videoView.setOnPreparedListener(mp -> {
                                            videoView.setMediaController(new MediaController(this));
                                            mp.setLooping(true);
                                        });
                                    } else if (isCancel(session.getReturnCode()))
                                        Toast.makeText(this, "Conversion canceled", Toast.LENGTH_LONG).show();
                                    else Toast.makeText(FlipVideo.this, R.string.Conversion_failed, Toast.LENGTH_LONG).show();
                                    progressDialog.dismiss();
                                });
                            }).start();
                        });
                        // Export becomes available only now that a working file exists.
                        export.setEnabled(true);
                        // The dialog reuses linearLayout with the filename field and spinner. The
                        // list preselects the index of the current extension, which is 1 (.mp4) at
                        // first, and a tap stores the chosen item in extension[0], which later
                        // transforms also use. The dismiss listener detaches linearLayout from its
                        // dialog, because a view can have only one parent and the next dialog's
                        // setView could not add it otherwise.
                        export.setOnClickListener(v -> new AlertDialog.Builder(FlipVideo.this).setTitle(R.string.Enter_output_filename).setView(linearLayout).setSingleChoiceItems(items, Arrays.asList(items).indexOf(extension[0]), (dialog, which) -> extension[0] = items[which]).setCancelable(false).setPositiveButton("ok", (dialog, which) -> {
                            // An empty name is rejected. The exists check builds the same path as
                            // the FFmpeg call below: the text after the last separator, cut at its
                            // first dot, plus extension[0]. For name clip with .mkv chosen, that
                            // is Documents/Rotated_media/clip.mkv, and an existing file there
                            // blocks the export.
                            if (et.getText().toString().equals(""))
                                Toast.makeText(FlipVideo.this, R.string.Please_enter_a_valid_output_filename, Toast.LENGTH_LONG).show();
                            else if (new File(Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOCUMENTS + File.separator + "Rotated_media" + File.separator + et.getText().toString().split(File.separator)[et.getText().toString().split(File.separator).length - 1].split("\\.")[0] + extension[0]).exists())
                                Toast.makeText(FlipVideo.this, R.string.Output_file_path_already_exists, Toast.LENGTH_LONG).show();
                            else {
                                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                // Creates the export directory in shared storage before FFmpeg
                                // writes into it; the positive button was disabled just before
                                // this, so a second tap cannot start a second export.
                                System.out.println(new File(Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOCUMENTS + File.separator + "Rotated_media").mkdirs());
                                pb.setVisibility(View.VISIBLE);
                                warn.setText(R.string.Converting_file_in_background_DO_NOT_CLOSE_THE_APPLICATION);
                                new Thread(() -> {
                                    // With no codec options given, FFmpeg picks the container and
                                    // its default codecs from the output extension.
                                    FFmpegSession session = FFmpegKit.executeWithArguments(new String[]{"-i", filePath[0], Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOCUMENTS + File.separator + "Rotated_media" + File.separator + et.getText().toString().split(File.separator)[et.getText().toString().split(File.separator).length - 1].split("\\.")[0] + extension[0]});
                                    runOnUiThread(() -> {
                                        if (isSuccess(session.getReturnCode()))
                                            Toast.makeText(FlipVideo.this, "Success, find the file inside DOCUMENTS/Rotated_media", Toast.LENGTH_LONG).show();
                                        else if (isCancel(session.getReturnCode()))
                                            Toast.makeText(this, "Conversion canceled", Toast.LENGTH_LONG).show();
                                        else Toast.makeText(FlipVideo.this, R.string.Conversion_failed, Toast.LENGTH_LONG).show();
                                        // Runs after every outcome, hiding the spinner and
                                        // clearing the warning that was set when the export began.
                                        pb.setVisibility(View.GONE);
                                        warn.setText("");
                                        // Once export ends, whatever the outcome, every file in
                                        // the private media directory is deleted but the current
                                        // working file, which later transforms and exports use.
                                        if (new File(getFilesDir().getPath() + File.separator + "media").exists() && new File(getFilesDir().getPath() + File.separator + "media").listFiles() != null)
                                            for (File f : Objects.requireNonNull(new File(getFilesDir().getPath() + File.separator + "media").listFiles()))
                                                if (!f.getPath().equals(filePath[0])) System.out.println(f.delete());
                                        // Dismissing the dialog fires the listener that detaches
                                        // linearLayout, ready for the next export dialog.
                                        dialog.dismiss();
                                    });
                                }).start();
                            }
                        }).show().setOnDismissListener(dialog -> ((ViewGroup) linearLayout.getParent()).removeView(linearLayout)));
                    }
                }
            }
    }

    /**
     * Re-runs the gate whenever the activity returns to the foreground, leaving for Subc when the
     * gate fails.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(!check()) {
            Intent in = new Intent(this, Subc.class);
            startActivity(in);
            finish();
        }
    }

    /**
     * Builds a file name from s by prefixing media and deleting every character other than ASCII
     * letters, digits and dots. For document%3A42.mp4 the result is mediadocument3A42.mp4. The
     * prefix keeps the name from being empty even when every character of s is removed.
     */
    private String preprocess(String s) {
        String cleaned = "media" + s;
        // split("") yields one string per character, and replace removes every occurrence of a
        // rejected character at once, so later repeats of it find nothing left to remove.
        for (String c : cleaned.split("")) {
            if (!Arrays.asList("qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM1234567890.".split("")).contains(c)) {
                cleaned = cleaned.replace(c, "");
            }
        }
        return cleaned;
    }

    /**
     * Tries to turn uri into a filesystem path. File Uris and Uris with no scheme give their own
     * path, and content Uris give their DATA column. The result is null for a null Uri, any other
     * scheme, a missing cursor, an empty result or a provider without that column.
     */
    public static String getRealFilePath(final Context context, final Uri uri) {
        if (null == uri) return null;
        final String scheme = uri.getScheme();
        String data = null;
        if (scheme == null) data = uri.getPath();
        else if (ContentResolver.SCHEME_FILE.equals(scheme)) data = uri.getPath();
        else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // Only the DATA column is requested; the images constant names the same DATA column
            // that the other media tables share.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) data = cursor.getString(index);
                }
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }
        }
        System.out.println(data);
        return data;
    }

    /**
     * Input filter for the output filename that keeps only characters Character.isLetterOrDigit
     * accepts, which includes non-ASCII letters and digits.
     */
    public static class AlphaNumericInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder filtered = new StringBuilder();
            for (int i = start; i < end; i++) {
                char character = source.charAt(i);
                if (Character.isLetterOrDigit(character)) filtered.append(character);
            }
            // Returning null accepts the inserted text unchanged; otherwise the shorter filtered
            // string replaces it. Pasting my-clip.v2 therefore yields myclipv2.
            return filtered.length() == end - start ? null : filtered.toString();
        }
    }

    /**
     * Connects the shared billing client and, once setup succeeds, asks for the details of the
     * torrilia.subscription subscription product. Setup response codes other than OK match no
     * case, so no product query runs for them.
     */
    static void billing() {
        MainActivity.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                switch (billingResult.getResponseCode()) {
                    case BillingClient.BillingResponseCode.OK: {
                        QueryProductDetailsParams queryProductDetailsParams =
                                QueryProductDetailsParams.newBuilder()
                                        .setProductList(
                                                List.of(
                                                        QueryProductDetailsParams.Product.newBuilder()
                                                                .setProductId("torrilia.subscription")
                                                                .setProductType(BillingClient.ProductType.SUBS)
                                                                .build()))
                                        .build();
                        MainActivity.billingClient.queryProductDetailsAsync(queryProductDetailsParams, (subscriptionBillingResult, list) -> {
                            // An empty product list starts the whole connect-and-query cycle
                            // again; a non-empty list is stored on MainActivity.
                            if (list.size() == 0) billing();
                            else MainActivity.p = list;
                        });
                    }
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
                billing();
            }
        });
    }

    /**
     * Reports whether the user holds a subscription. It starts billing(), then blocks the calling
     * thread on a latch until the purchase query answers, and returns that answer. A successful
     * query also records the outcome through DBCheck as "true" or "false" on a separate thread;
     * any other response code reads the last recorded value instead.
     */
    boolean check() {
        billing();
        CountDownLatch downLatch = new CountDownLatch(1);
        // The AtomicReference carries the answer from the callback to the waiting thread, and
        // every branch sets it before the latch is released.
        final AtomicReference<Boolean> result= new AtomicReference<>();
        MainActivity.billingClient.queryPurchasesAsync(QueryPurchasesParams
                .newBuilder().setProductType(BillingClient.ProductType.SUBS)
                .build(),(subscriptionBillingResult, list) -> {
            switch (subscriptionBillingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.OK: {
                    if(list.size()>0) {
                        // Only the first purchase in the list is inspected: PURCHASED gives true,
                        // and any other state gives false.
                        if(list.get(0).getPurchaseState()== Purchase.PurchaseState.PURCHASED) {
                            result.set(true);
                            // The stored state is written on its own thread; read decides between
                            // insert for a first record and update for every later one.
                            new Thread(()->{
                                 DBCheck dbCheck = new DBCheck(this);
                                 if (dbCheck.read() == null)
                                    dbCheck.insert("true");
                                else
                                    dbCheck.update("true");
                                 dbCheck.close();
                            }).start();
                        }
                        else {
                            result.set(false);
                            new Thread(()->{
                                 DBCheck dbCheck=new DBCheck(this);
                                 if (dbCheck.read() == null)
                                    dbCheck.insert("false");
                                else
                                    dbCheck.update("false");
                                 dbCheck.close();
                            }).start();
                        }
                    }
                    else {
                        result.set(false);
                        new Thread(()->{
                            DBCheck dbCheck =new DBCheck(this);
                            if (dbCheck.read() == null)
                                dbCheck.insert("false");
                            else
                                dbCheck.update("false");
                            dbCheck.close();
                        }).start();
                    }
                }
                break;
                default:
                    // Billing unavailable: fall back to the last stored state
                    DBCheck dbCheck =new DBCheck(this);
                    // A stored "true" yields true; any other stored value, or no record at all,
                    // yields false.
                    if(dbCheck.read()!=null) {
                        if(dbCheck.read().equals("true"))
                            result.set(true);
                        else
                            result.set(false);
                    }
                    else
                        result.set(false);
                    dbCheck.close();
            }
            // Counted down after every response code, so the await below returns once the callback
            // has run.
            downLatch.countDown();
        });
        try {
            downLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result.get();
    }
}
