/*
 * Shows a swipeable, pinch-zoomable gallery of the images passed in as a list and a start index,
 * with buttons to comment on, like, dislike, report and share the image in view. onCreate restores
 * the list and index from saved state or arguments, and onCreateView wires the buttons and the
 * ViewPager. currentPosition is the one cursor that every button handler reads; the page-change
 * listener updates it and then calls updateCurrentPage to refresh the title, comment count and
 * rating icons. Each page is built by the inner adapter, which loads the image through ImageLoader
 * and hands it to centerImageView; that method fits the image to its container and installs a
 * touch listener that pans and zooms it while turning the pager's scrolling on and off. Sharing
 * watermarks the displayed bitmap, writes it to a temporary JPEG and sends it through a chooser,
 * and onActivityResult deletes that file when the chooser returns.
 */
package com.torlano.funny.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torlano.funny.R;
import com.torlano.funny.activities.GenericActivity;
import com.torlano.funny.activities.MainActivity;
import com.torlano.funny.activities.SelectLoginActivity;
import com.torlano.funny.model.Model;
import com.torlano.funny.objects.InsoliteImage;
import com.torlano.funny.tools.ImageLoader;
import com.torlano.funny.tools.ImageViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class PagerFragment extends ParentFragment {

    /**
     * Page to open first, read from saved state or arguments. onCreate resets it to 0 when it is
     * past the end of the list; after the view exists, currentPosition is the value that changes
     * and gets saved.
     */
    public int indexImage;
    /**
     * One entry per pager page, in page order; onCreate replaces null with an empty list, so later
     * code never checks it for null.
     */
    public ArrayList<InsoliteImage> arrayListImages = null;
    //Views
    private ImageViewPager mViewPager;
    private ImageView cloud, like, dislike, report;
    /**
     * Mirror the rating of the image in view and are recomputed by updateCurrentPage on every page
     * change. A tap on a rating that is already set returns before any API call, and at most one
     * of the two is true at a time.
     */
    private boolean isLiked, isDisliked;
    private TextView textView;
    //Other
    private int layoutWidth, layoutHeight, xOffset;
    /**
     * Kept so the next configuration change can unregister the listener added by the previous one.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * JPEG written by shareCurrentImage; it stays set until onActivityResult deletes the file
     * successfully.
     */
    private File tempFile = null;
    /**
     * Created lazily by the first page the adapter builds, then shared by all pages.
     */
    private ImageLoader imageLoader;
    /**
     * Index of the page in view. The comment, rating, report and share actions all act on this
     * image.
     */
    private int currentPosition;
    /**
     * Matches the chooser launched in shareCurrentImage with the callback in onActivityResult.
     */
    private static int SHARE_REQUEST_CODE = 1991;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over arguments, so a recreated fragment reopens on the page
        // the user had reached: onSaveInstanceState stores currentPosition under the same key.
        if (savedInstanceState != null) {
            arrayListImages = savedInstanceState.getParcelableArrayList("LIST_IMAGE");
            indexImage = savedInstanceState.getInt("INDEX_IMAGE");
        } else if (getArguments() != null) {
            arrayListImages = getArguments().getParcelableArrayList("LIST_IMAGE");
            indexImage = getArguments().getInt("INDEX_IMAGE");
        }
        if (arrayListImages == null) arrayListImages = new ArrayList<>();
        // An index past the end falls back to the first page; for example, index 5 with 3 images
        // becomes 0.
        if (indexImage >= arrayListImages.size()) indexImage = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.pager, container, false);

        // Resetting to 0 makes the first layout after a later configuration change count as a size
        // change in the global layout listener.
        layoutWidth = 0;
        layoutHeight = 0;

        // On tablets the back and share buttons are made visible explicitly; on phones their
        // visibility is left as the parent set it.
        if (onTablet) {
            getBackImageView().setVisibility(View.VISIBLE);
            getRightButtonView().setVisibility(View.VISIBLE);
        }

        setRightImageResource(R.drawable.drawable_share);
        setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareCurrentImage();
            }
        });

        setBackImageView(R.drawable.drawable_back);

        if (!onTablet)
            setNoAds(true);


        // Both the cloud icon and the count open comments for currentPosition as it is at tap
        // time, not at the time the listener was created.
        cloud = view.findViewById(R.id.cloud);
        cloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intentToCommentFragment(currentPosition);
            }
        });

        textView = view.findViewById(R.id.nbComments);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intentToCommentFragment(currentPosition);
            }
        });

        // On a tablet that starts in landscape, toasts shift right by 136 dp; for example, density
        // 2 gives 272 px. onConfigurationChanged later uses 156 dp for the same case.
        if (onTablet && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            xOffset = (int)(136 * getDensity());


        like = view.findViewById(R.id.like);
        like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null model.me means a user is logged in; otherwise a dialog offers to open
                // the login screen.
                if (model.me != null) {
                    if (isLiked) return;

                    // The id is captured before the asynchronous call, so the callback records the
                    // like for the image that was tapped even if the user swipes before it
                    // answers.
                    final int imgId = arrayListImages.get(currentPosition).getId();
                    model.apiAddLike(imgId, 1, new Model.ApiOnCompletionListener() {
                        @Override
                        public void onCompletion(boolean success, Object d) {
                            // The callback can arrive after the fragment has been detached, and
                            // getContext and getResources need it to still be attached.
                            if (isAdded()) {
                                if (success) {
                                    // Recording the like in the model lets updateCurrentPage show
                                    // it again when the user comes back to this page.
                                    model.addImageLiked(imgId);

                                    like.setImageDrawable( ContextCompat.getDrawable(getContext(), R.drawable.like_full_white));
                                    dislike.setImageDrawable( ContextCompat.getDrawable(getContext(), R.drawable.dislike_empty_white));

                                    isLiked = true;
                                    isDisliked = false;

                                    Toast toast = Toast.makeText(getActivity() , getResources().getString(R.string.thank_you_rating), Toast.LENGTH_SHORT);
                                    // The toast sits at the bottom centre, raised by 50 dp and
                                    // shifted sideways by xOffset.
                                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, xOffset, (int)(50 * getDensity()));
                                    toast.show();

                                } else {
                                    displayNoConnectionAlert();
                                }
                            }
                        }
                    });

                } else {
                    // Login prompt; OK opens SelectLoginActivity, which slides in from the bottom.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.login)
                            .setMessage(R.string.connection_to_like_image)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(getActivity(), SelectLoginActivity.class);
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.slide_in_bottom, 0);
                                }
                            })
                            .show();
                }
            }
        });

        dislike = view.findViewById(R.id.dislike);
        dislike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (model.me != null) {
                    if (isDisliked) return;

                    final int imgId = arrayListImages.get(currentPosition).getId();
                    // Same flow as the like button, but it sends -1 instead of 1 and records a
                    // dislike.
                    model.apiAddLike(imgId, -1, new Model.ApiOnCompletionListener() {
                        @Override
                        public void onCompletion(boolean success, Object d) {
                            if (isAdded()) {
                                if (success) {
                                    model.addImageDisliked(imgId);

                                    dislike.setImageDrawable( ContextCompat.getDrawable(getContext(), R.drawable.dislike_full_white));
                                    like.setImageDrawable( ContextCompat.getDrawable(getContext(), R.drawable.like_empty_white));

                                    isDisliked = true;
                                    isLiked = false;

                                    Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.thank_you_rating), Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, xOffset, (int)(50 * getDensity()));
                                    toast.show();

                                } else {
                                    displayNoConnectionAlert();
                                }
                            }
                        }
                    });

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.login)
                            .setMessage(R.string.connection_to_like_image)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(getActivity(), SelectLoginActivity.class);
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.slide_in_bottom, 0);
                                }
                            })
                            .show();
                }
            }
        });

        report = view.findViewById(R.id.report);
        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (model.me != null) {
                    final int imgId = arrayListImages.get(currentPosition).getId();
                    final int userId = arrayListImages.get(currentPosition).getUserId();

                    // A user cannot report their own image; that case only shows an explanatory
                    // dialog.
                    if (model.me.getIdUser() != userId) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.report)
                                .setMessage(R.string.report_image_message)
                                .setNegativeButton(R.string.cancel, null)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        model.apiReportImage(model.me.getIdUser(), imgId, userId, new Model.ApiOnCompletionListener() {
                                            @Override
                                            public void onCompletion(boolean success, Object object) {
                                                if (isAdded()) {
                                                    // The report counts as successful only when the API
                                                    // reports success and returns a non-null object.
                                                    if (success && object != null) {
                                                        // OK, Tout s'est bien passé
                                                        new AlertDialog.Builder(getActivity())
                                                                .setTitle(R.string.thank_you)
                                                                .setMessage(R.string.report_done)
                                                                .setPositiveButton(R.string.ok, null)
                                                                .show();
                                                    } else {
                                                        // En cas d'erreur
                                                        int error = (object != null ? (int)object : 0);

                                                        if (error == 1) {
                                                            // User bloqué définitivement
                                                            new AlertDialog.Builder(getActivity())
                                                                    .setTitle(R.string.sorry)
                                                                    .setMessage(R.string.account_restricted_report)
                                                                    .setPositiveButton(R.string.ok, null)
                                                                    .show();
                                                        } else if (error == 2) {
                                                            // User bloqué temporairement
                                                            new AlertDialog.Builder(getActivity())
                                                                    .setTitle(R.string.sorry)
                                                                    .setMessage(R.string.account_temporarily_restricted_report)
                                                                    .setPositiveButton(R.string.ok, null)
                                                                    .show();
                                                        } else {
                                                            displayNoConnectionAlert();
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                    }
                                })
                                .show();

                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.sorry)
                                .setMessage(R.string.alert_report_my_image)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.login)
                            .setMessage(R.string.connection_to_report_image)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(getActivity(), SelectLoginActivity.class);
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.slide_in_bottom, 0);
                                }
                            })
                            .show();
                }
            }
        });

        mViewPager = view.findViewById(R.id.pager);
        // The page listener is added after setCurrentItem, so the initial page never reaches
        // onPageSelected; currentPosition and the bar are therefore set by hand here.
        mViewPager.setAdapter(new CustomPagerAdapter(getActivity()));
        mViewPager.setCurrentItem(indexImage);
        currentPosition = indexImage;
        updateCurrentPage();

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // This method will be invoked when a new page becomes selected.
            @Override
            public void onPageSelected(int position) {

                // The page being left is re-centred so that it comes back at its fitted scale.
                // centerImageView also installs a fresh touch listener, so that page's zoom state
                // starts over. The page is found by the tag set in instantiateItem.
                if (currentPosition != position) {
                    View v = mViewPager.findViewWithTag("itemPager" + currentPosition);
                    if (v != null) {
                        ImageView imageView = v.findViewById(R.id.imageView);
                        if (imageView != null && imageView.getDrawable() != null)
                            centerImageView(imageView, (ViewGroup) v);
                    }
                }
                currentPosition = position;
                updateCurrentPage();
            }

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}
        });

        return view;
    }


    private void updateCurrentPage() {
        // The title reads as position of total, 1-based; for example, currentPosition 2 of 10
        // images gives "3", the separator string, then "10".
        setBarTitle((currentPosition + 1) + " " + getResources().getString(R.string.nb_images_separator) + " " + arrayListImages.size());

        // With at least one comment, the filled cloud and the count are shown. INVISIBLE, rather
        // than GONE, keeps the count's space in the layout when it is hidden.
        if (arrayListImages.get(currentPosition).getNbComments() > 0) {
            int nbComments = arrayListImages.get(currentPosition).getNbComments();
            cloud.setImageDrawable( ContextCompat.getDrawable(getContext(), R.drawable.comment_plain));
            textView.setVisibility(View.VISIBLE);
            textView.setText("" + nbComments);
        } else {
            textView.setVisibility(View.INVISIBLE);
            cloud.setImageDrawable( ContextCompat.getDrawable(getContext(), R.drawable.comment_empty));
        }

        // Like / Dislike
        if (model.isImageLiked(arrayListImages.get(currentPosition).getId())) {
            like.setImageDrawable( ContextCompat.getDrawable(getContext(), R.drawable.like_full_white));
            isLiked = true;
        } else {
            like.setImageDrawable( ContextCompat.getDrawable(getContext(), R.drawable.like_empty_white));
            isLiked = false;
        }

        // A like takes precedence: the dislike icon is filled only when the image is not liked, so
        // the two flags never both end up true.
        if (!isLiked && model.isImageDisliked(arrayListImages.get(currentPosition).getId())) {
            dislike.setImageDrawable( ContextCompat.getDrawable(getContext(), R.drawable.dislike_full_white));
            isDisliked = true;
        } else {
            dislike.setImageDrawable( ContextCompat.getDrawable(getContext(), R.drawable.dislike_empty_white));
            isDisliked = false;
        }

    }

    /**
     * Builds one page per image from item_pager. Pages are tagged "itemPager" plus their position
     * so the fragment can find a page's view by index.
     */
    class CustomPagerAdapter extends PagerAdapter {

        Activity mContext;
        LayoutInflater mLayoutInflater;

        public CustomPagerAdapter(Activity context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return arrayListImages != null ? arrayListImages.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough here.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View itemView = mLayoutInflater.inflate(R.layout.item_pager, container, false);

            // The image is loaded and the page view is added to the container only when the file
            // name is non-empty; the tag is set in either case.
            if (arrayListImages.get(position).getFileName().length() > 0) {

                final ImageView imageView = itemView.findViewById(R.id.imageView);
                // MATRIX scale type makes the image follow the matrices set by centerImageView and
                // its touch listener, instead of a fixed fit.
                imageView.setScaleType(ImageView.ScaleType.MATRIX);

                if (imageLoader == null)
                    imageLoader = new ImageLoader(getActivity());

                // On a successful load the image is centred in the container. DisplayImage's
                // boolean result decides whether the delayed centring below also runs.
                boolean shownFromCache = imageLoader.DisplayImage(model.getImageURL(arrayListImages.get(position)), imageView, false, new ImageLoader.OnCompletionListener() {
                    @Override
                    public void onCompletion(boolean success, ImageView imageView) {
                        if (success && imageView != null) {
                            centerImageView(imageView, container);
                        }
                    }
                });

                // When DisplayImage returns true, the image is hidden, then centred and revealed
                // 100 ms later on the thread that built the page. centerImageView reads the
                // container's measured size, which can still be unset right after inflation.
                if (shownFromCache) {
                    imageView.setVisibility(View.INVISIBLE);
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            centerImageView(imageView, container);
                            imageView.setVisibility(View.VISIBLE);
                        }
                    }, 100);
                }

                if (container != null) {
                    container.addView(itemView);
                }
            }

            itemView.setTag("itemPager" + position);
            return itemView;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast assumes the root of item_pager is a RelativeLayout.
            container.removeView((RelativeLayout) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes notifyDataSetChanged rebuild all pages.
            // onConfigurationChanged relies on this to re-centre images for the new size.
            return PagerAdapter.POSITION_NONE;
        }
    }


    /**
     * Returns a new bitmap the size of the input, with the logo drawn at the top left at half
     * opacity and the text centred at quarter opacity. The input bitmap is only drawn from, and
     * null input gives null.
     */
    public Bitmap waterMarkImage(Bitmap mBitmap) {
        if (mBitmap == null)
            return null;

        // set bitmap width and height
        Bitmap bitmap = Bitmap.createBitmap(mBitmap.getWidth(),   mBitmap.getHeight(), mBitmap.getConfig());
        if (bitmap == null)
            return null;

        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(mBitmap, 0, 0, null);

        // The logo is decoded again on every call.
        Bitmap myLogo = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.momo_watermark);
        // semi-transparent paint for the logo
        Paint paint = new Paint();
        paint.setAlpha(127);

        // kx shrinks the logo so its width is at most 30% of the canvas width; the height is
        // checked only when the width already fits. For example, a 600 px wide logo on a 1000 px
        // canvas gives kx = 300 / 600 = 0.5.
        float kx = 1;
        if (myLogo.getWidth() > canvas.getWidth() * 0.3f) {
            kx = (canvas.getWidth() * 0.3f) / myLogo.getWidth();
        } else if (myLogo.getHeight() > canvas.getHeight() * 0.3f) {
            kx = (canvas.getHeight() * 0.3f) / myLogo.getHeight();
        }

        Rect src = new Rect(0, 0, myLogo.getWidth() - 1, myLogo.getHeight() - 1);
        // The logo is drawn 10 px below the top edge. For example, a 600x200 logo with kx 0.5
        // gives dst (0, 10, 299, 109).
        Rect dst = new Rect(0, 10, (int)(myLogo.getWidth() * kx) - 1, (int)(myLogo.getHeight() * kx) + 9);
        canvas.drawBitmap(myLogo, src, dst, paint);


        // paint the text centered on the same canvas
        String gText = getString(R.string.water_mark_text);
        //Calculate text width
        Paint textPaint = new Paint();
        Rect rectText= new Rect();
        textPaint.setColor(Color.WHITE);
        // Integer division gives alpha 63 out of 255.
        textPaint.setAlpha(255 / 4);
        textPaint.setTextSize(30);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.getTextBounds(gText, 0, gText.length(), rectText);
        // The text size shrinks by 10% each pass, truncated to an int, until the text is no wider
        // than the image; for example 30, then 27, then 24.
        while (rectText.width() > canvas.getWidth()) {
            textPaint.setTextSize((int)(textPaint.getTextSize() * 0.9f));
            textPaint.getTextBounds(gText, 0, gText.length(), rectText);
        }

        // x subtracts half the text width from the centre. y is the baseline, set half the text
        // height below the centre so the text sits roughly in the vertical middle.
        canvas.drawText(gText, canvas.getWidth() / 2 - rectText.width() / 2, canvas.getHeight() / 2 + rectText.height() / 2, textPaint);

        return bitmap;
    }


    private void shareCurrentImage() {

        // Shares the bitmap already shown on the current page, so nothing happens when that page's
        // view or image view is not found.
        View view = mViewPager.findViewWithTag("itemPager" + currentPosition);
        if (view != null) {
            ImageView imageView = view.findViewById(R.id.imageView);
            if (imageView != null) {
                BitmapDrawable bd = (BitmapDrawable) imageView.getDrawable();
                if (bd != null) {
                    Bitmap b = bd.getBitmap();

                    if (b != null) {
                        Bitmap bitmap = waterMarkImage(b);
                        if (bitmap != null) {
                            try {
                                // From Android N, the file goes to a uniquely named temp file in
                                // the app's external cache and is shared through FileProvider with
                                // the authority package name plus ".provider". Older versions use
                                // a fixed path in external storage and a file Uri, which Android N
                                // and later reject when passed to other apps.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    tempFile = File.createTempFile("image_", ".jpg", getActivity().getExternalCacheDir());

                                } else {
                                    String filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/image1az58x_85sf.jpg";
                                    tempFile = new File(filepath);
                                }

                                FileOutputStream fos = new FileOutputStream(tempFile);
                                // The stream is closed in finally, so it is released even if
                                // compress or flush throws; the exception still reaches the outer
                                // catch.
                                try {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                                    fos.flush();
                                } finally {
                                    fos.close();
                                }

                                Uri uri;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    uri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", tempFile);
                                } else {
                                    uri = Uri.fromFile(tempFile);
                                }

                                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("image/jpeg");

                                shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                                startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.msg_partage)), SHARE_REQUEST_CODE);
                                // Returning here skips the error dialog below. Any exception while
                                // writing or launching, and a null bitmap or watermark result, end
                                // in the share_error dialog instead.
                                return;
                            } catch (Exception e) { }
                        }
                    }
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.share)
                            .setMessage(R.string.share_error)
                            .setPositiveButton(R.string.ok, null)
                            .show();

                } else {
                    // share_error_image covers a page whose image view has no drawable yet.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.share)
                            .setMessage(R.string.share_error_image)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The temp file is deleted whatever the result code. The reference is cleared only when
        // deletion succeeds, so a failed delete is retried on the next share result.
        if (requestCode == SHARE_REQUEST_CODE && tempFile != null) {
            if (tempFile.delete()) {
                tempFile = null;
            }
        }
    }


    private void intentToCommentFragment(int position) {
        // On phones, comments open in GenericActivity, which receives the fragment class name and
        // the serialized image. On tablets, a CommentsFragment is handed to the host, which must
        // then be a MainActivity.
        if (!onTablet) {
            InsoliteImage insoliteImage = arrayListImages.get(position);
            Intent intent = new Intent(getActivity(), GenericActivity.class);
            intent.putExtra("CLASS", CommentsFragment.class.getName());
            intent.putExtra("INSOLITE_IMAGE", (Serializable) insoliteImage);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            CommentsFragment frag = new CommentsFragment();
            frag.insoliteImage = arrayListImages.get(position);
            ((MainActivity)getActivity()).ajouterFragmentMobile(frag);
        }
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

    }

    /** Determine the space between the first two fingers */
    private float spacing(MotionEvent event) {
        // Straight-line distance between pointers 0 and 1; for example, fingers at (0,0) and (3,4)
        // give 5. It needs at least two pointers down.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    /** Calculate the mid point of the first two fingers */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Fits the image inside the container and centres it, then installs a touch listener that pans
     * by drag and zooms by pinch between that fitted scale and four times it. It reads the
     * container's measured size, so it must run after the container has been measured.
     */
    private void centerImageView(final ImageView imageView, ViewGroup container) {

        final float density = getDensity();

        // Get image width for resizing
        imageView.measure(0, 0);
        final int imageWidth = imageView.getMeasuredWidth();
        final int imageHeight = imageView.getMeasuredHeight();

        // Scale matrix
        float scale;
        // An image that fits at density scale is shown at that scale and not enlarged further;
        // otherwise it is scaled down to fit. For example, a 400x300 image at density 2.625
        // becomes 1050x787 and fits a 1080x1920 container. A 1000x800 image does not, so it gets
        // min(1.08, 2.4) = 1.08.
        if (imageHeight * density < container.getMeasuredHeight() && imageWidth * density < container.getMeasuredWidth())
            scale = density;
        else
            scale = Math.min((float) container.getMeasuredWidth() / imageWidth, (float) container.getMeasuredHeight() / imageHeight);

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        // Place image in the middle of the screen
        float dx = (container.getMeasuredWidth() / 2) - ((scale * imageWidth) / 2);
        float dy = (container.getMeasuredHeight() / 2) - ((scale * imageHeight) / 2);
        matrix.postTranslate(dx, dy);

        final int NONE = 0, DRAG = 1, ZOOM = 2;
        // Zoom is capped at four times the fitted scale. The fitted scale and offsets also seed
        // the listener, so the first gesture starts from the centred state and zoom can never go
        // below fit.
        final float maxScale = 4 * scale;
        final float initialScale = scale;
        final float initialX = dx;
        final float initialY = dy;

        imageView.setImageMatrix(matrix);

        imageView.setOnTouchListener(new View.OnTouchListener() {

            int mode = NONE;
            PointF start = new PointF();
            PointF mid = new PointF();
            float oldDist;
            float startScale;
            float startX, startY;
            float currentX = initialX;
            float currentY = initialY;
            float currentScale = initialScale;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_MASK strips the pointer index, so a second finger arrives as
                // ACTION_POINTER_DOWN rather than as an unknown action.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // Records where the finger landed and the translation at that moment; a
                        // drag moves relative to both.
                        start.set(event.getX(), event.getY());
                        mode = DRAG;
                        startX = currentX;
                        startY = currentY;
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        oldDist = spacing(event);
                        // Fingers 5 px apart or less do not start a zoom. Otherwise the scale and
                        // translation at pinch start are saved, and pager scrolling is blocked so
                        // the pinch does not swipe pages.
                        if (oldDist > 5f) {
                            midPoint(mid, event);
                            mode = ZOOM;
                            startScale = currentScale;
                            startX = currentX;
                            startY = currentY;
                            mViewPager.setScrollDisabled(true);
                        }
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        // Lifting one finger stops both drag and zoom until the next ACTION_DOWN;
                        // pager scrolling stays blocked until the last finger is lifted.
                        mode = NONE;
                        break;

                    case MotionEvent.ACTION_UP:
                        mode = NONE;
                        mViewPager.setScrollDisabled(false);
                        break;

                    case MotionEvent.ACTION_MOVE:

                        // The scale follows the ratio of finger spacing to the spacing at pinch
                        // start and is clamped between fit and max. The ratio is then recomputed
                        // from the clamped scale so the translation stays in step with it. For
                        // example, start 1.08 with fingers moving from 200 to 400 px apart gives
                        // 2.16.
                        if (mode == ZOOM && event.getPointerCount() >= 2) {
                            float newDist = spacing(event);
                            float ratio = newDist / oldDist;

                            currentScale = startScale * ratio;

                            if (currentScale < initialScale) {
                                currentScale = initialScale;
                                ratio = initialScale / startScale;
                            }

                            if (currentScale > maxScale) {
                                currentScale = maxScale;
                                ratio = maxScale / startScale;
                            }

                            // marginWidth is how far the scaled image overflows the container.
                            // When it overflows, the image shifts left by half its added width so
                            // it grows around its own middle, not the fingers, and is clamped to
                            // [-margin, 0] to leave no gap at either edge. For example, width
                            // 1000, start 1.08, ratio 2 gives margin 1080 and currentX = 0 - 540 =
                            // -540.
                            float marginWidth = (imageWidth * currentScale) - container.getMeasuredWidth();
                            if (marginWidth > 0) {

                                currentX = startX - ((((imageWidth * startScale) * (ratio - 1))) / 2);
                                if (-currentX > marginWidth) {
                                    currentX = -marginWidth;
                                } else if (currentX > 0) {
                                    currentX = 0;
                                }

                            } else {
                                // When the image is narrower than the container, the margin is
                                // negative, so this yields a positive offset that keeps the image
                                // centred horizontally.
                                currentX = -(marginWidth / 2);
                            }


                            float marginHeight = (imageHeight * currentScale) - container.getMeasuredHeight();
                            if (marginHeight > 0) {

                                currentY = startY - ((((imageHeight * startScale) * (ratio - 1))) / 2);
                                if (-currentY > marginHeight) {
                                    currentY = -marginHeight;
                                } else if (currentY > 0) {
                                    currentY = 0;
                                }

                            } else {
                                currentY = -(marginHeight / 2);
                            }

                            // The matrix is rebuilt from scratch, scale then translate, in the
                            // same order as in centerImageView, so the offsets are in scaled
                            // pixels.
                            Matrix matrix1 = new Matrix();
                            matrix1.postScale(currentScale, currentScale);
                            matrix1.postTranslate(currentX, currentY);
                            imageView.setImageMatrix(matrix1);

                        } else if (mode == DRAG) {

                            // A drag moves the image by the finger's travel since ACTION_DOWN, but
                            // only along an axis where it overflows; an axis that fits stays
                            // centred.
                            float marginWidth = (imageWidth * currentScale) - container.getMeasuredWidth();
                            if (marginWidth > 0) {
                                currentX = startX + (event.getX() - start.x);
                                if (currentX > 0)
                                    currentX = 0;
                                else if (currentX < -marginWidth)
                                    currentX = -marginWidth;
                            } else {
                                currentX = -(marginWidth / 2);
                            }

                            float marginHeight = (imageHeight * currentScale) - container.getMeasuredHeight();
                            if (marginHeight > 0) {
                                currentY = startY + (event.getY() - start.y);
                                if (currentY > 0)
                                    currentY = 0;
                                else if (currentY < -marginHeight)
                                    currentY = -marginHeight;
                            } else {
                                currentY = -(marginHeight / 2);
                            }

                            Matrix matrix1 = new Matrix();
                            matrix1.postScale(currentScale, currentScale);
                            matrix1.postTranslate(currentX, currentY);
                            imageView.setImageMatrix(matrix1);

                            // When the image fits the width or is pinned at its left or right
                            // edge, pager scrolling is allowed so a further swipe changes page.
                            // Otherwise it is blocked so the drag pans the image.
                            if (marginWidth <= 0 || currentX == 0 || currentX == -marginWidth)
                                mViewPager.setScrollDisabled(false);
                            else
                                mViewPager.setScrollDisabled(true);
                        }

                        break;
                }
                // Every event is consumed, so the image view receives the whole gesture, including
                // the moves after ACTION_DOWN.
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList("LIST_IMAGE", arrayListImages);
        // currentPosition, not indexImage, is saved, so onCreate reopens on the page last in view.
        outState.putInt("INDEX_IMAGE", currentPosition);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onDetach() {
        // Clearing the adapter and the page listeners drops the pager's references to this
        // fragment's adapter and anonymous listener.
        mViewPager.setAdapter(null);
        mViewPager.clearOnPageChangeListeners();
        super.onDetach();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /** Called when the device's configuration changes. */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Each global layout compares the pager's size with the last size seen. Only a real change
        // triggers notifyDataSetChanged, and with POSITION_NONE that rebuilds and re-centres every
        // page for the new dimensions.
        final View pagerLayout = getView().findViewById(R.id.pagerLayout);
        ViewTreeObserver vto = pagerLayout.getViewTreeObserver();
        // The listener added on the previous configuration change is removed before a new one is
        // added; the size comparison makes extra calls do nothing.
        vto.removeOnGlobalLayoutListener(layoutListener);
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (pagerLayout != null) {
                    if (layoutWidth != pagerLayout.getMeasuredWidth() || layoutHeight != pagerLayout.getMeasuredHeight()) {
                        layoutWidth = pagerLayout.getMeasuredWidth();
                        layoutHeight = pagerLayout.getMeasuredHeight();

                        if (mViewPager != null && mViewPager.getAdapter() != null)
                            mViewPager.getAdapter().notifyDataSetChanged();
                    }
                }
            }
        };
        vto.addOnGlobalLayoutListener(layoutListener);

        // Portrait removes the toast offset and landscape tablets use 156 dp; landscape on a phone
        // leaves xOffset unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            xOffset = 0;
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            if (onTablet) {
                xOffset = (int) (156 * getDensity());
            }
        }
    }
}
