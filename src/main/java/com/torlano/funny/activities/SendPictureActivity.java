package com.torlano.funny.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.torlano.funny.R;
import com.torlano.funny.model.Model;

import java.io.File;

/**
 * Adds a picture to the signed-in user's profile: the picture is taken with the camera or chosen
 * in the gallery, turned upright, scaled to fit 1024 x 1024 and sent with Model.uploadFile. It then
 * waits for a moderator, so the screen closes with that message.
 */
public class SendPictureActivity extends ParentActivity {
    private static final int SELECT_PICTURE_OR_CAMERA = 1;

    /**
     * This is the absolute path of the file the camera writes to. It stays null until a capture is
     * started, or if no file could be made.
     */
    private String mCurrentPhotoPath;
    /**
     * This is the resized bitmap that sendPicture uploads. It is null until a picture has been
     * picked.
     */
    private Bitmap picture;
    private ImageView imageViewPicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (onTablet) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) (500 * getDensity()), (int) (500 * getDensity()));
            setContentView(getLayoutInflater().inflate(R.layout.send_picture_activity, null), params);
        } else {
            setContentView(R.layout.send_picture_activity);

            //On force le mode portrait, sauf sous Android 8.0
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // The camera writes to this file while this activity may be recreated.
        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
        }

        ImageView imageViewBack = findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imageViewPicture = findViewById(R.id.imageViewPicture);
        imageViewPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePicture();
            }
        });

        Button btnSendPicture = findViewById(R.id.btnSendPicture);
        btnSendPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPicture();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A null path is saved and read back as null, so an empty camera result then shows the
        // format alert.
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
        super.onSaveInstanceState(outState);
    }

    /**
     * Offers the camera or the gallery; without a camera app the gallery opens directly.
     */
    private void choosePicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (intent.resolveActivity(getPackageManager()) != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final CharSequence[] items = new CharSequence[]{getString(R.string.camera_title), getString(R.string.library_title)};
            // Item 0 starts checked. Tapping an item acts at once, with no OK button.
            builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Index 0 is the camera and index 1 the library, in the order of items.
                    if (which == 0) {
                        makeCameraIntent();
                    } else if (which == 1) {
                        makeLibraryIntent();
                    }
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(R.string.cancel, null);
            builder.setTitle(getString(R.string.send_picture_title));
            builder.setCancelable(true);
            builder.show();
        } else {
            makeLibraryIntent();
        }
    }

    /**
     * The camera writes the full-size photo to a temporary file shared through the app's
     * FileProvider; its path is kept to read it back in onActivityResult.
     */
    private void makeCameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File photoFile = model.createTempImageFile();
        if (photoFile != null) {
            mCurrentPhotoPath = photoFile.getAbsolutePath();

            // The authority must equal the one declared for the FileProvider, or getUriForFile
            // throws IllegalArgumentException.
            Uri photoUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", photoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // These flags let the camera app read and write this one Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // Without a camera app nothing opens, but the path stays set.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, SELECT_PICTURE_OR_CAMERA);
            }
        } else {
            // An older path is cleared so that a later empty result cannot show a previous photo.
            mCurrentPhotoPath = null;
        }
    }

    private void makeLibraryIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        // Any image type is accepted. CATEGORY_OPENABLE keeps to items that open as a stream,
        // which getBitmap reads.
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, SELECT_PICTURE_OR_CAMERA);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick, or any other request code, leaves the current picture as it is.
        if (requestCode != SELECT_PICTURE_OR_CAMERA || resultCode != Activity.RESULT_OK)
            return;

        // Camera and gallery share one request code, so the result is told apart by its shape: no
        // intent or an empty one (a camera writing to EXTRA_OUTPUT), a data Uri, or a Uri or bitmap
        // in the extras.
        if (data == null || (data.getData() == null && data.getExtras() == null)) {
            if (mCurrentPhotoPath != null) {
                showPicture(model.loadBitmapfromFile(mCurrentPhotoPath));
            } else {
                alert(R.string.image_format);
            }
        } else if (data.getData() != null) {
            showPicture(data.getData());
        } else if (data.getExtras() != null) {
            // Cameras report the image under different extras; each known key is tried in turn.
            Object rawImage = data.getExtras().get("data");
            if (rawImage == null) {
                rawImage = data.getExtras().get(MediaStore.EXTRA_OUTPUT);
                if (rawImage == null) {
                    rawImage = data.getExtras().get("android.hardware.action.NEW_PICTURE");
                    if (rawImage == null) {
                        rawImage = data.getExtras().get("com.android.camera.NEW_PICTURE");
                    }
                }
            }

            if (rawImage instanceof Uri) {
                showPicture((Uri) rawImage);
            } else if (rawImage instanceof Bitmap && mCurrentPhotoPath != null) {
                // The bitmap extra is a thumbnail; the full-size photo is in the file.
                showPicture(model.loadBitmapfromFile(mCurrentPhotoPath));
            } else {
                alert(R.string.image_format);
            }
        } else {
            alert(R.string.image_format);
        }
    }

    /**
     * Decodes a picked image and turns it upright from the orientation of its file.
     */
    private void showPicture(Uri imgUri) {
        Bitmap bitmap = null;

        try {
            // Any access or decoding error leaves bitmap null, and showPicture(Bitmap) then shows
            // the format alert.
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imgUri);
        } catch (Exception exception) {
        }

        if (bitmap != null) {
            bitmap = model.rotateBitmapIfNeeded(bitmap, getPathFromGalerie(imgUri));
        }

        showPicture(bitmap);
    }

    /**
     * Scales the upright picture to fit 1024 x 1024 and shows it; that bitmap is the one sent.
     */
    private void showPicture(Bitmap bitmap) {
        if (bitmap == null) {
            alert(R.string.image_format);
            return;
        }

        // The bitmap sent is this resized one, not the original, which bounds the upload size.
        Bitmap resized = model.resizeBitmap(bitmap, 1024, 1024);
        if (resized == null) {
            alert(R.string.bitmap_null);
            return;
        }

        picture = resized;
        imageViewPicture.setImageBitmap(picture);
    }

    private void sendPicture() {
        if (picture == null) {
            alert(R.string.select_picture_first);
            return;
        }

        final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.uploading_file), true);

        model.uploadFile(picture, new Model.ApiOnCompletionListener() {
            @Override
            public void onCompletion(boolean success, Object result) {
                // The answer can come back after the screen has closed.
                if (isFinishing() || isDestroyedCompat())
                    return;

                dismissDialogSafely(dialog);

                if (success) {
                    // The picture shows on the profile, pending, once a moderator accepts it.
                    Toast.makeText(SendPictureActivity.this, R.string.picture_waiting_validation, Toast.LENGTH_LONG).show();
                    finish();
                } else if (result != null) {
                    // The server refused the picture and said why with a code.
                    alert(R.string.picture_not_accepted);
                } else {
                    displayNoConnectionAlert();
                }
            }
        });
    }

    /**
     * File path of a picked image, to read its orientation; null when the provider gives none.
     */
    private String getPathFromGalerie(Uri contentUri) {
        if (contentUri == null)
            return null;

        // file Uris carry their path themselves. content Uris need the DATA column.
        if ("file".equals(contentUri.getScheme()))
            return contentUri.getPath();

        // A provider that lacks DATA, or throws on the query, makes this method return null.
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // getColumnIndex returns -1 when the column is absent.
                if (columnIndex >= 0)
                    return cursor.getString(columnIndex);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * The message is a string resource id. The title is always R.string.sorry.
     */
    private void alert(int message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.sorry)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    @Override
    public void finish() {
        super.finish();
        // This must come after finish: there is no enter animation beneath, and this screen slides
        // down.
        overridePendingTransition(0, R.anim.slide_out_bottom);
    }
}
