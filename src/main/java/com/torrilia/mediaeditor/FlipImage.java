/*
 * Lets a subscriber pick an image, apply any number of flips and quarter-turn rotations with
 * FFmpegKit, and export the result into Documents/Rotated_media in a chosen format. Each of
 * onCreate, onActivityResult and onResume first calls check(), which starts billing() and then
 * blocks on a latch until the subscription query answers; a false answer opens the Subc activity
 * and finishes this one. After a pick, onActivityResult resolves a file path, copying the content
 * into the app's files/media folder when no path is given, then wires the four transform buttons
 * and the export button. Those handlers share one-element arrays: paths[0] holds the current
 * edited file, count[0] numbers each output and selection[0] holds the chosen extension.
 */
package com.torrilia.mediaeditor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class FlipImage extends AppCompatActivity {

    /**
     * Status text that shows a warning while an export runs and is cleared when the export ends.
     */
    TextView warn;
    /**
     * Export button, kept disabled until onActivityResult has a usable image path.
     */
    Button export;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireNonNull throws if the theme gives no action bar; otherwise the bar is hidden.
        Objects.requireNonNull(getSupportActionBar()).hide();
        // check() does not return until the purchase query callback has counted its latch down.
        if (check()) {
            setContentView(R.layout.flip);
            warn = findViewById(R.id.warn);
            // On API 30 and above all three READ_MEDIA permissions are checked; only API 33 and
            // above requests them, while API 30 to 32 falls back to READ_EXTERNAL_STORAGE and asks
            // only if that one is denied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_DENIED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}, 101);
                    } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
                    }
                }
            } else {
                // Below API 30 the write permission is requested instead; in every branch setup
                // goes on without waiting for the user's answer.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
            }
            export = findViewById(R.id.save);
            // Stays disabled until a pick yields a path, so export never runs without a current
            // image.
            export.setEnabled(false);
            findViewById(R.id.choose).setOnClickListener(view -> {
                // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE returns a URI that can be opened as
                // a stream; request code 100 is the one onActivityResult acts on.
                Intent choose = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                choose.addCategory(Intent.CATEGORY_OPENABLE);
                choose.setType("image/*");
                startActivityForResult(choose, 100);
            });
        } else {
            startActivity(new Intent(this, Subc.class));
            finish();
        }
    }

    /**
     * Keeps only letters and digits, so output names cannot contain a separator or a dot.
     */
    public static class AlphaNumericInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder builder = new StringBuilder();
            // Character.isLetterOrDigit accepts Unicode letters and digits as well as ASCII ones.
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (Character.isLetterOrDigit(c))
                    builder.append(c);

            }

            // If all characters are valid, return null, otherwise only return the filtered characters
            boolean allCharactersValid = (builder.length() == end - start);
            // Returning null tells the EditText to accept the source unchanged; otherwise the
            // stripped text replaces it, so typing "a.b" inserts "ab".
            return allCharactersValid ? null : builder.toString();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Subscription is checked again when the picker returns, before any result is used.
        if (check()) {
            // Both the request code and RESULT_OK must match; a cancelled pick does nothing.
            if (resultCode == RESULT_OK && requestCode == 100) {
                if (data != null) {
                    Uri uri = data.getData();
                    // Gives null for document-provider URIs with no data column, which leads into
                    // the copy branch below.
                    String path = getRealFilePath(this, uri);
                    if (path == null) {//If path doesnt exist like for images
                        try {
                            // mkdirs returns false when the folder already exists; the result is
                            // only printed.
                            System.out.println(new File(getFilesDir().getPath() + File.separator + "media").mkdirs());//make the directory if it doesnt exist
                            // Index of the last "/"-separated segment of the URI string, used as
                            // the base of the copy's name.
                            int pos = data.getData().toString().split(File.separator).length - 1;
                            final CharSequence[] extension = {".png"};
                            // The name is preprocess(last segment + ".png"); a last segment
                            // "image%3A42" gives "mediaimage3A42.png". The bytes are copied as
                            // they are, whatever the source format.
                            File outFile = new File(getFilesDir().getPath() + File.separator + "media" + File.separator + this.preprocess(data.getData().toString().split(File.separator)[pos] + extension[0]));
                            try (InputStream inputStream = getContentResolver().openInputStream(data.getData()); OutputStream outStream = new FileOutputStream(outFile)) {
                                byte[] buffer = new byte[8192];
                                // Copies in 8 KB chunks until read returns -1; try-with-resources
                                // closes both streams even when a read fails.
                                for (int n; (n = inputStream.read(buffer)) != -1; ) outStream.write(buffer, 0, n);
                            }
                            // Built from the same expression as outFile, so path names the copy
                            // just written.
                            path = getFilesDir().getPath() + File.separator + "media" + File.separator + this.preprocess(data.getData().toString().split(File.separator)[pos] + extension[0]);
                        } catch (IOException e) {
                            // On failure path stays null, so none of the editing UI below is set
                            // up.
                            e.printStackTrace();
                            Toast.makeText(this,"Could not read the chosen file",Toast.LENGTH_LONG).show();
                        }
                    }
                    if (path != null) {//if it is found correctly
                        // Built once per pick and reused by every export dialog; the dismiss
                        // listener detaches it so it can be attached again, since a view with a
                        // parent cannot be added twice.
                        LinearLayout layout = new LinearLayout(this);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        EditText editText = new EditText(this);
                        editText.setPadding(0, 0, 0, 0);
                        editText.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                        editText.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
                        editText.setHint(R.string.Enter_output_filename);
                        ArrayList<InputFilter> filters = new ArrayList<>(Arrays.asList(editText.getFilters()));
                        // Inserted at index 0 so the alphanumeric filter runs before any filters
                        // the EditText already had.
                        filters.add(0, new AlphaNumericInputFilter());
                        editText.setFilters(filters.toArray(new InputFilter[filters.size()]));
                        layout.addView(editText);
                        // Defaults to ".png"; the export dialog changes it, and later transform
                        // outputs then use the new extension too.
                        final CharSequence[] selection = {".png"};
                        final CharSequence[] extensions = {".jpg", ".png", ".jpeg"};
                        VideoView videoView = findViewById(R.id.video);
                        videoView.setVisibility(View.GONE);
                        findViewById(R.id.imageView).setVisibility(View.VISIBLE);
                        // decodeFile returns null when the file cannot be decoded, and
                        // setImageBitmap(null) clears the view.
                        Bitmap bitmap = BitmapFactory.decodeFile(path);
                        ((ImageView) (findViewById(R.id.imageView))).setImageBitmap(bitmap);
                        // Lives inside the export dialog's layout and stays hidden until an export
                        // starts.
                        ProgressBar progressBar = new ProgressBar(this);
                        progressBar.setIndeterminate(true);
                        layout.addView(progressBar);
                        progressBar.setVisibility(View.GONE);
                        // One-element arrays let the lambdas below share and change values that
                        // Java only lets them capture as effectively final locals.
                        String[] paths = new String[1];
                        paths[0] = path;
                        int[] count = new int[1];
                        count[0] = 0;
                        // Each transform shows a non-cancelable dialog, runs FFmpeg on a worker
                        // thread, then updates the view on the UI thread.
                        findViewById(R.id.vertical).setOnClickListener(v -> {
                            ProgressDialog dialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);
                            dialog.setCancelable(false);
                            new Thread(() -> {
                                System.out.println(new File(getFilesDir().getPath() + File.separator + "media").mkdirs());
                                // vflip turns the image upside down; the output is the current
                                // name up to its first dot plus count plus extension, so
                                // "mediaimage3A42.png" at count 0 becomes "mediaimage3A420.png",
                                // and "-y" lets it overwrite.
                                FFmpegSession session = FFmpegKit.executeWithArguments(new String[]{"-y", "-i", paths[0], "-vf", "vflip", getFilesDir().getPath() + File.separator + "media" + File.separator + new File(paths[0]).getName().split("\\.")[0] + count[0] + selection[0]});
                                // paths[0] moves only on success, so a failed step leaves the last
                                // good image current; count rises either way, so the next output
                                // name differs.
                                if (ReturnCode.isSuccess(session.getReturnCode())) paths[0] = getFilesDir().getPath() + File.separator + "media" + File.separator + new File(paths[0]).getName().split("\\.")[0] + count[0] + selection[0];
                                count[0]++;
                                runOnUiThread(() -> {
                                    if (ReturnCode.isSuccess(session.getReturnCode())) {
                                        videoView.setVisibility(View.GONE);
                                        findViewById(R.id.imageView).setVisibility(View.VISIBLE);
                                        Bitmap edited = BitmapFactory.decodeFile(paths[0]);
                                        ((ImageView) (findViewById(R.id.imageView))).setImageBitmap(edited);
                                    } else if (ReturnCode.isCancel(session.getReturnCode())) {
                                        Toast.makeText(this, "Conversion canceled", Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(this, R.string.Conversion_failed, Toast.LENGTH_LONG).show();
                                    }
                                    // Dismissed in every outcome, which releases the blocking
                                    // dialog.
                                    dialog.dismiss();
                                });
                            }).start();
                        });
                        // Rotates a quarter turn counterclockwise, with the same name and state
                        // rules as the vertical flip.
                        findViewById(R.id.left).setOnClickListener(v -> {
                            ProgressDialog dialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);
                            dialog.setCancelable(false);
                            new Thread(() -> {
                                System.out.println(new File(getFilesDir().getPath() + File.separator + "media").mkdirs());
                                // rotate takes radians, so -PI/2 is 90 degrees counterclockwise;
                                // oh=iw and ow=ih swap the frame size so nothing is cropped, and
                                // bilinear=0 samples the nearest pixel.
                                FFmpegSession session = FFmpegKit.executeWithArguments(new String[]{"-y", "-i", paths[0], "-vf", "rotate=(-PI/2):oh=iw:ow=ih:bilinear=0", getFilesDir().getPath() + File.separator + "media" + File.separator + new File(paths[0]).getName().split("\\.")[0] + count[0] + selection[0]});
                                if (ReturnCode.isSuccess(session.getReturnCode())) paths[0] = getFilesDir().getPath() + File.separator + "media" + File.separator + new File(paths[0]).getName().split("\\.")[0] + count[0] + selection[0];
                                count[0]++;
                                runOnUiThread(() -> {
                                    if (ReturnCode.isSuccess(session.getReturnCode())) {
                                        videoView.setVisibility(View.GONE);
                                        findViewById(R.id.imageView).setVisibility(View.VISIBLE);
                                        Bitmap edited = BitmapFactory.decodeFile(paths[0]);
                                        ((ImageView) (findViewById(R.id.imageView))).setImageBitmap(edited);
                                    } else if (ReturnCode.isCancel(session.getReturnCode())) {
                                        Toast.makeText(this, "Conversion canceled", Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(this, R.string.Conversion_failed, Toast.LENGTH_LONG).show();
                                    }
                                    dialog.dismiss();
                                });
                            }).start();
                        });
                        // Same flow as the left rotation with the opposite angle.
                        findViewById(R.id.right).setOnClickListener(v -> {
                            ProgressDialog dialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);
                            dialog.setCancelable(false);
                            new Thread(() -> {
                                System.out.println(new File(getFilesDir().getPath() + File.separator + "media").mkdirs());
                                // PI/2 turns the frame 90 degrees clockwise, again swapping width
                                // and height.
                                FFmpegSession session = FFmpegKit.executeWithArguments(new String[]{"-y", "-i", paths[0], "-vf", "rotate=(PI/2):oh=iw:ow=ih:bilinear=0", getFilesDir().getPath() + File.separator + "media" + File.separator + new File(paths[0]).getName().split("\\.")[0] + count[0] + selection[0]});
                                if (ReturnCode.isSuccess(session.getReturnCode())) paths[0] = getFilesDir().getPath() + File.separator + "media" + File.separator + new File(paths[0]).getName().split("\\.")[0] + count[0] + selection[0];
                                count[0]++;
                                runOnUiThread(() -> {
                                    if (ReturnCode.isSuccess(session.getReturnCode())) {
                                        videoView.setVisibility(View.GONE);
                                        findViewById(R.id.imageView).setVisibility(View.VISIBLE);
                                        Bitmap edited = BitmapFactory.decodeFile(paths[0]);
                                        ((ImageView) (findViewById(R.id.imageView))).setImageBitmap(edited);
                                    } else if (ReturnCode.isCancel(session.getReturnCode())) {
                                        Toast.makeText(this, "Conversion canceled", Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(this, R.string.Conversion_failed, Toast.LENGTH_LONG).show();
                                    }
                                    dialog.dismiss();
                                });
                            }).start();
                        });
                        findViewById(R.id.horizontal).setOnClickListener(v -> {
                            ProgressDialog dialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);
                            dialog.setCancelable(false);
                            new Thread(() -> {
                                System.out.println(new File(getFilesDir().getPath() + File.separator + "media").mkdirs());
                                // hflip mirrors the image left to right.
                                FFmpegSession session = FFmpegKit.executeWithArguments(new String[]{"-y", "-i", paths[0], "-vf", "hflip", getFilesDir().getPath() + File.separator + "media" + File.separator + new File(paths[0]).getName().split("\\.")[0] + count[0] + selection[0]});
                                if (ReturnCode.isSuccess(session.getReturnCode())) paths[0] = getFilesDir().getPath() + File.separator + "media" + File.separator + new File(paths[0]).getName().split("\\.")[0] + count[0] + selection[0];
                                count[0]++;
                                runOnUiThread(() -> {
                                    if (ReturnCode.isSuccess(session.getReturnCode())) {
                                        videoView.setVisibility(View.GONE);
                                        findViewById(R.id.imageView).setVisibility(View.VISIBLE);
                                        Bitmap edited = BitmapFactory.decodeFile(paths[0]);
                                        ((ImageView) (findViewById(R.id.imageView))).setImageBitmap(edited);
                                    } else if (ReturnCode.isCancel(session.getReturnCode())) {
                                        Toast.makeText(this, "Conversion canceled", Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(this, R.string.Conversion_failed, Toast.LENGTH_LONG).show();
                                    }
                                    dialog.dismiss();
                                });
                            }).start();
                        });
                        // Enabled only after a usable path exists and the transform handlers are
                        // wired.
                        export.setEnabled(true);
                        export.setOnClickListener(v -> {
                            new AlertDialog.Builder(this).setTitle(R.string.Enter_output_filename).setView(layout)
                                    .setSingleChoiceItems(extensions, Arrays.asList(extensions).indexOf(selection[0]), (dialog, which) -> {
                                        selection[0] = extensions[which];
                                    }).setCancelable(false).setPositiveButton("ok", (dialog, which) -> {
                                // An empty name is refused with a message.
                                if (editText.getText().toString().equals("")) {
                                    Toast.makeText(this, R.string.Please_enter_a_valid_output_filename, Toast.LENGTH_LONG).show();
                                } else {
                                    // The target is Documents/Rotated_media/<name><extension>; the
                                    // filter already removed separators and dots, so "holiday"
                                    // with ".jpg" gives holiday.jpg, and an existing file is
                                    // refused rather than overwritten.
                                    if (new File(Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOCUMENTS + File.separator + "Rotated_media" + File.separator + editText.getText().toString().split(File.separator)[editText.getText().toString().split(File.separator).length - 1].split("\\.")[0] + selection[0]).exists()) {
                                        Toast.makeText(this, R.string.Output_file_path_already_exists, Toast.LENGTH_LONG).show();
                                    } else {
                                        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                                        // The folder is created first because FFmpeg does not
                                        // create missing output directories.
                                        System.out.println(new File(Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOCUMENTS + File.separator + "Rotated_media").mkdirs());
                                        progressBar.setVisibility(View.VISIBLE);
                                        // Shown for the length of the export and cleared when it
                                        // finishes.
                                        warn.setText(R.string.Converting_file_in_background_DO_NOT_CLOSE_THE_APPLICATION);
                                        new Thread(() -> {
                                            // With no filter given, FFmpeg picks the encoder from
                                            // the output extension and re-encodes the current edit
                                            // into that format.
                                            FFmpegSession session = FFmpegKit.executeWithArguments(new String[]{"-i", paths[0], Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOCUMENTS + File.separator + "Rotated_media" + File.separator + editText.getText().toString().split(File.separator)[editText.getText().toString().split(File.separator).length - 1].split("\\.")[0] + selection[0]});
                                            runOnUiThread(() -> {
                                                if (ReturnCode.isSuccess(session.getReturnCode())) {
                                                    Toast.makeText(this, "Success, find the file inside DOCUMENTS/Rotated_media", Toast.LENGTH_LONG).show();
                                                } else if (ReturnCode.isCancel(session.getReturnCode())) {
                                                    Toast.makeText(this, "Conversion canceled", Toast.LENGTH_LONG).show();
                                                } else {
                                                    Toast.makeText(this, R.string.Conversion_failed, Toast.LENGTH_LONG).show();
                                                }
                                                progressBar.setVisibility(View.GONE);
                                                warn.setText("");
                                                // After the export, every file in files/media except
                                                // the current edit is deleted, including the first
                                                // copy once a transform has replaced it.
                                                if (new File(getFilesDir().getPath() + File.separator + "media").exists() && new File(getFilesDir().getPath() + File.separator + "media").listFiles() != null) {
                                                    for (File file : Objects.requireNonNull(new File(getFilesDir().getPath() + File.separator + "media").listFiles())) {
                                                        if (!file.getPath().equals(paths[0])) System.out.println(file.delete());
                                                    }
                                                }
                                                dialog.dismiss();
                                            });
                                        }).start();
                                    }
                                }
                            }).show().setOnDismissListener(dialog -> {
                                ((ViewGroup) layout.getParent()).removeView(layout);
                            });
                        });
                    }
                }
            }
        } else {
            startActivity(new Intent(this, Subc.class));
            finish();
        }
    }

    /**
     * Prefixes "media" and then removes every character outside ASCII letters, digits and the dot;
     * split("") yields one-character strings, and replace removes every copy of a character at
     * once.
     */
    private String preprocess(String input) {
        String cleaned = "media" + input;
        for (String c : cleaned.split("")) {
            ArrayList<String> allowed = new ArrayList<>(Arrays.asList("qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM1234567890.".split("")));
            if (!allowed.contains(c))
                cleaned = cleaned.replace(c, "");
        }
        return cleaned;
    }

    /**
     * Turns a URI into a file system path when it can: a null URI gives null, a URI with no scheme
     * or a file scheme gives its path, and a content URI is queried for the DATA column.
     */
    public static String getRealFilePath(Context context, Uri uri) {
        if (null == uri)
            return null;
        String scheme = uri.getScheme();
        String data = null;
        if (scheme == null)
            data = uri.getPath();
        else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // Any other scheme leaves data null, as does an empty cursor or a missing column.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                // Closed whether or not a row was read.
                cursor.close();
            }
        }
        System.out.println(data);
        return data;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subscription is checked each time the activity comes back to the foreground.
        if (!check()) {
            startActivity(new Intent(this, Subc.class));
            finish();
        }
    }

    /**
     * Connects the shared MainActivity.billingClient and, on a successful setup, asks for the
     * subscription product's details, storing them in MainActivity.p.
     */
    static void billing() {
        MainActivity.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Any non-OK setup result ends the attempt without retrying.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    // Process the result.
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
                                // retry until the product details are available
                                if (productDetailsList.size() == 0) {
                                    // An empty details list starts the whole connection and query
                                    // again.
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
                // Waits 5 seconds on the callback's thread before reconnecting.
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
     * Starts billing(), queries active subscription purchases and blocks the caller on a latch
     * until the callback has set the answer.
     */
    boolean check() {
        billing();
        CountDownLatch countDownLatch = new CountDownLatch(1);
        AtomicReference<Boolean> a = new AtomicReference<>();
        MainActivity.billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                (billingResult1, list) -> {
                    if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (list.size() > 0) {
                            // Only the first purchase in the list decides the result.
                            if (list.get(0).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                a.set(true);
                                // The OK answer is stored through DBCheck on a worker thread,
                                // inserting when no row exists and updating otherwise.
                                new Thread(() -> {
                                    DBCheck dbCheck = new DBCheck(this);
                                    if (dbCheck.read() == null) {
                                        dbCheck.insert("true");
                                    } else {
                                        dbCheck.update("true");
                                    }
                                    dbCheck.close();
                                }).start();
                            } else {
                                a.set(false);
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
                            a.set(false);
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
                        // When the query fails, the last stored answer is read on the callback
                        // thread; only the text "true" counts as subscribed, and no stored row
                        // counts as not subscribed.
                        DBCheck dbCheck = new DBCheck(this);
                        if (dbCheck.read() != null) {
                            if (dbCheck.read().equals("true")) {
                                a.set(true);
                            } else {
                                a.set(false);
                            }
                        } else {
                            a.set(false);
                        }
                        dbCheck.close();
                    }
                    // Every branch above sets the answer before this count-down, so the waiting
                    // caller sees a value.
                    countDownLatch.countDown();

                });
        try {
            // The caller blocks here until the purchase callback has run.
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return a.get();
    }
}
