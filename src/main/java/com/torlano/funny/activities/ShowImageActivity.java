package com.torlano.funny.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.torlano.funny.R;
import com.torlano.funny.tools.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Full-screen viewer for the image named by the "imagePath" extra, with pinch zoom, drag and a
 * save/share popup. Zoom and pan state lives in the touch listener that centerImageView installs.
 */
public class ShowImageActivity extends ParentActivity{

	private ImageView imageViewImg;
	private String imagePath = "";
	private int containerWidth;
	private int containerHeight;
	private File tempFile = null;
	private static int SHARE_REQUEST_CODE = 1991;
	private static int WRITE_PERMISSION_REQUEST_CODE = 1992;
	private float initialScale;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if(getIntent() != null){
			imagePath = getIntent().getStringExtra("imagePath");
		}

		if(!onTablet){
			// On phones the screen is locked to portrait on every API level except 26 (O). Tablets
			// keep the orientation they have.
			if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O){
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		setContentView(R.layout.show_image_activity);

		final View container = findViewById(R.id.containerImage);
		imageViewImg = findViewById(R.id.img);
		imageViewImg.setScaleType(ImageView.ScaleType.MATRIX);
		ImageView imageViewBack = findViewById(R.id.imageViewBack);
		imageViewBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowImageActivity.this.onBackPressed();
			}
		});

		final ImageView imageViewSave = findViewById(R.id.imageViewSave);
		imageViewSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				BitmapDrawable drawable = (BitmapDrawable) imageViewImg.getDrawable();
				if(drawable != null) {
					final Bitmap bitmap = drawable.getBitmap();

					if (bitmap != null) {
						PopupMenu popupMenu = new PopupMenu(ShowImageActivity.this, imageViewSave);
						popupMenu.inflate(R.menu.popup_save_share);
						popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {

								if (item.getItemId() == R.id.save) {
									int permissionCheck = ContextCompat.checkSelfPermission(ShowImageActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
									if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
										String url = android.provider.MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "img", null);
										if (url != null) {
											Toast.makeText(ShowImageActivity.this, R.string.image_saved, Toast.LENGTH_SHORT).show();
										}
									} else {
										// Saving after the grant happens in
										// onRequestPermissionsResult, which reads the bitmap again
										// from the view.
										ActivityCompat.requestPermissions(ShowImageActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ShowImageActivity.WRITE_PERMISSION_REQUEST_CODE);
									}
								} else if (item.getItemId() == R.id.share) {

									try {
										String appId = getApplicationContext().getPackageName();
										String path = "";
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
											// From API 24 (N) the temp file goes in the external
											// cache dir and is shared through FileProvider. Its
											// authority, package name plus ".provider", must match
											// a declared provider or getUriForFile throws.
											ShowImageActivity.this.tempFile = File.createTempFile("image_", ".jpg", getExternalCacheDir());
										} else {
											path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/image1az58x_85sf.jpg";
											tempFile = new File(path);
										}
										// try-with-resources closes the stream even when compress
										// throws. JPEG quality is 80.
										try (FileOutputStream fos = new FileOutputStream(tempFile)) {
											bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
											fos.flush();
										}
										Uri uri;
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
											uri = FileProvider.getUriForFile(ShowImageActivity.this, appId + ".provider", tempFile);
										} else {
											uri = Uri.fromFile(tempFile);
										}
										Intent sendIntent = new Intent(Intent.ACTION_SEND);
										sendIntent.setType("image/jpeg");
										sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
										// Started for a result so onActivityResult can delete the
										// temp file once the chooser returns.
										startActivityForResult(Intent.createChooser(sendIntent, getString(R.string.msg_partage)), SHARE_REQUEST_CODE);
									} catch (Exception e) {
										new AlertDialog.Builder(ShowImageActivity.this)
												.setTitle(R.string.share)
												.setMessage(R.string.share_error)
												.setPositiveButton(R.string.ok, null)
												.show();
									}
								}

								return true;
							}
						});

						popupMenu.show();
					} else {
						new AlertDialog.Builder(ShowImageActivity.this)
								.setTitle(R.string.share)
								.setMessage(R.string.share_error)
								.setPositiveButton(R.string.ok, null)
								.show();
					}
				} else {
					new AlertDialog.Builder(ShowImageActivity.this)
							.setTitle(R.string.share)
							.setMessage(R.string.share_error_image)
							.setPositiveButton(R.string.ok, null)
							.show();
				}
			}
		});

		ImageLoader il = new ImageLoader(ShowImageActivity.this);
		// Centering runs right away when DisplayImage returns true, otherwise from the completion
		// callback on success. Either way centerImageView does nothing until the container has
		// been measured.
		boolean loaded = il.DisplayImage(model.getMessageImageURLFromFileName(imagePath), imageViewImg, false, new ImageLoader.OnCompletionListener(){
					@Override
					public void onCompletion(boolean success, ImageView img) {
						if (success && img != null) {
							centerImageView(img);
						}
					}
		});
		if(loaded){
			centerImageView(imageViewImg);
		}

		ViewTreeObserver vto = container.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// Global layout fires on every layout pass. Recentering only when the container
				// size changes keeps the user's zoom and pan, since each recenter resets them.
				if(containerWidth == container.getMeasuredWidth() && containerHeight == container.getMeasuredHeight()){
					return;
				}
				containerWidth = container.getMeasuredWidth();
				containerHeight = container.getMeasuredHeight();

				centerImageView(imageViewImg);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SHARE_REQUEST_CODE) {
			// The reference is cleared only if the delete succeeds.
			if (this.tempFile != null) {
				if (this.tempFile.delete()) {
					this.tempFile = null;
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(requestCode == WRITE_PERMISSION_REQUEST_CODE){
			// Permission is checked again here rather than read from grantResults.
			int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if(permissionCheck == PackageManager.PERMISSION_GRANTED){
				BitmapDrawable drawable = (BitmapDrawable) imageViewImg.getDrawable();
				if(drawable != null){
					final Bitmap bitmap = drawable.getBitmap();
					if(bitmap != null){
						String url = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "img", null);
						if (url != null) {
							Toast.makeText(ShowImageActivity.this, R.string.image_saved, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.no_move, R.anim.activity_scale_close_center);
	}

	/**
	 * Calcul l'échelle et les coordonnées pour que l'image soit centrée sur imageView
	 */
	private void centerImageView(ImageView imageView){
		// Before the first layout the container size is 0. The global layout listener calls this
		// again once it is known.
		if(containerWidth == 0 || containerHeight == 0){
			return;
		}

		float scrDensity = getDensity();

		imageView.measure(0, 0);
		int w = imageView.getMeasuredWidth();
		int h = imageView.getMeasuredHeight();
		// An image that fits at screen density is shown at that scale, otherwise it is fitted.
		// Example: container 1000x800, image 500x200, density 3: 1500 >= 1000, so the scale is
		// min(2, 4) = 2, which gives initialX 0 and initialY 200.
		if(h * scrDensity < containerHeight && w * scrDensity < containerWidth){
			//L'image sera en grandeur réelle
			initialScale = scrDensity;
		}
		else{
			float factorX = (float) containerWidth / w;
			float factorY = (float) containerHeight / h;
			initialScale = Math.min(factorX, factorY);
		}

		Matrix matrix = new Matrix();
		matrix.postScale(initialScale, initialScale);
		final float initialX = containerWidth / 2 - (w * initialScale) / 2;
		final float initialY = containerHeight / 2 - (h * initialScale) / 2;
		matrix.postTranslate(initialX, initialY);//placement au centre de son ImageView

		//Affectation des paramètres du mouvement
		final float scaleMin = initialScale;
		// Zoom is bounded between the fitted scale and 4 times it.
		final float scaleMax = initialScale * 4;//grossissement maximal de 4

		imageView.setImageMatrix(matrix);

		//Gestion du mouvement de l'image selon les gestes
		imageView.setOnTouchListener(new View.OnTouchListener() {

			PointF start = new PointF();
			// These fields persist across touch events. Each centerImageView call installs a new
			// listener, which resets the zoom to initialScale.
			int mode = NONE;

			// remember some things for zooming
			float oldDist;
			float scale = initialScale;
			float startScale;
			float startX;
			float startY;
			float currentX = initialX;
			float currentY = initialY;

			static final int NONE = 0;
			static final int DRAG = 1;
			static final int ZOOM = 2;

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				int action = event.getAction();
				switch (action & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						start.set(event.getX(), event.getY());
						mode = DRAG;//Première touche posée
						startX = currentX;
						startY = currentY;
						break;
					case MotionEvent.ACTION_POINTER_DOWN:
						oldDist = spacing(event);
						// Two fingers closer than 5 px are ignored and the current mode stays.
						// This also keeps oldDist away from near-zero divisors.
						if (oldDist > 5f) {
							//Distance des deux points de contacts suffisants
							//On ne saura rien que sur le déplacement des doigts
							mode = ZOOM;//Deuxième doigt posé
							startScale = scale;
							startX = currentX;
							startY = currentY;
						}
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_UP:
						mode = NONE;//Une touche relevée
						break;
					case MotionEvent.ACTION_MOVE:
						// spacing reads pointer index 1, so zooming needs at least two pointers.
						if (mode == ZOOM && event.getPointerCount() >= 2) {
							float newDist = spacing(event);
							float factor = newDist / oldDist;
							scale = startScale * factor;//Nouvelle échelle
							//Le facteur doit être dans l'intervalle défini par la définition des paramètres de ce mouvement
							if (scale < scaleMin) {
								scale = scaleMin;
								// The factor is recomputed from the clamped scale so the offset
								// below matches the scale actually applied.
								factor = scaleMin / startScale;
							} else if (scale > scaleMax) {
								scale = scaleMax;
								factor = scaleMax / startScale;
							}

							//Calcul des coordonnées en fonction de l'échelle calculée

							float widthDelta = w * scale - containerWidth;
							if(widthDelta > 0){//l'image est plus large que son conteneur
								// Shifting by half the width growth keeps the image's horizontal
								// midpoint fixed. The result is then clamped to [-widthDelta, 0]
								// so no gap shows at either edge.
								currentX = startX - (w * startScale * (factor - 1)/2);

								if(-currentX > widthDelta){//déplacemant à gauche supérieur au max
									currentX = -widthDelta;
								}
								else if(currentX > 0){//déplacemant à droite supérieur au max
									currentX = 0;
								}
							}
							else{//s'il rétrécit le centrage à droite et à gauche devient le comportement par défaut
								// widthDelta is zero or negative here, so this centers the image
								// horizontally.
								currentX = -widthDelta / 2;
							}

							float heightDelta = h * scale - containerHeight;
							if(heightDelta > 0){//l'image est plus haute que son conteneur
								currentY = startY - (h * startScale * (factor - 1)/2);

								if(-currentY > heightDelta){//déplacemant vers le haut supérieur au max
									currentY = -heightDelta;
								}
								else if(currentY > 0){//déplacemant vers le bas supérieur au max
									currentY = 0;
								}
							}
							else{//s'il rétrécit le centrage en haut et en bas devient le comportement par défaut
								currentY = -heightDelta / 2;
							}

							Matrix matrix = new Matrix();
							matrix.postScale(scale, scale);
							matrix.postTranslate(currentX, currentY);
							imageView.setImageMatrix(matrix);//display the transformation on screen

						} else if (mode == DRAG) {
							float widthDelta = w * scale - containerWidth;
							if(widthDelta > 0){//l'image est plus large que son conteneur
								//On compare deux longueurs correspondant à des déplacements en écran (scale == 1)
								currentX = startX + event.getX() - start.x;//nouvelles coordonnées
								if(currentX > 0){//on ne peut pas aller à droite plus que le bord gauche
									currentX = 0;
								}
								else{
									if(currentX < -widthDelta){//déplacemant à gauche supérieur au max
										currentX = -widthDelta;
									}
								}
							}
							else{//s'il rétrécit le centrage à droite et à gauche devient le comportement par défaut
								currentX = -widthDelta / 2;
							}

							float heightDelta = h * scale - containerHeight;
							if(heightDelta > 0){//l'image est plus haute que son conteneur
								//On compare deux longueurs correspondant à des déplacements en écran (scale == 1)
								currentY = startY + event.getY() - start.y;//nouvelles coordonnées
								if(currentY > 0){//on ne peut pas aller en bas plus que le bord haut
									currentY = 0;
								}
								else{
									if(currentY < -heightDelta){//déplacemant vers le haut supérieur au max
										currentY = -heightDelta;
									}
								}
							}
							else{//s'il rétrécit le centrage en haut et en bas devient le comportement par défaut
								currentY = -heightDelta / 2;
							}

							Matrix matrix = new Matrix();
							matrix.postScale(scale, scale);
							matrix.postTranslate(currentX, currentY);
							imageView.setImageMatrix(matrix);//display the transformation on screen
						}
						break;
				}
				return true;
			}
		});
	}

	/**
	 * Requires at least two pointers in the event.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(onTablet){
			//Il ne peut pas y avoir de rotation!!!
			//Par défaut l'activité a la taille de l'écran, donc d'une tablette.
		}
	}
}
